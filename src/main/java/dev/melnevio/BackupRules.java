/*
 * The allowed page settings, alert thresholds and backup size, shared by the page settings,
 * export and import. Each check throws with a Chinese message when a value is out of range.
 */
package dev.melnevio;

import java.util.Arrays;

final class BackupRules {
    static final int MAX_BYTES = 64 * 1024;

    static void ui(String theme, int frequency) {
        if (!Arrays.asList("dark", "light", "system").contains(theme)) throw new IllegalArgumentException("主题无效");
        if (frequency < 1 || frequency > 60) throw new IllegalArgumentException("刷新频率需为 1 到 60 秒");
    }

    static void thresholds(double temperature, double memory, double disk) {
        if (!(temperature >= 30 && temperature <= 110)) throw new IllegalArgumentException("温度阈值需为 30 到 110 ℃");
        if (!(memory >= 1 && memory <= 100) || !(disk >= 1 && disk <= 100)) {
            throw new IllegalArgumentException("内存和磁盘阈值需为 1% 到 100%");
        }
    }

    static void encodedSize(int bytes) {
        if (bytes > MAX_BYTES) throw new IllegalArgumentException("备份文件不能超过 64 KiB");
    }
}
