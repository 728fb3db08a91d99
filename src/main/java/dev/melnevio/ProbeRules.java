/*
 * Classifies the outcome of a server probe or an API call into short category keys, then turns
 * those keys into user-facing Chinese title and detail text. identity judges a response body, http
 * judges a status code and failure judges a thrown exception. title and detail both map the same
 * key set. apiError joins these pieces for ordinary calls and passes HttpFailure messages through
 * unchanged.
 */
package dev.melnevio;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

final class ProbeRules {
    /**
     * Carries the HTTP status along with a message chosen once, at construction. When pairing is
     * set, 401 and 429 get the pairing-specific wording from pairingError. Otherwise 401, 429, any
     * 3xx code and all other codes each get their own generic message.
     */
    static final class HttpFailure extends Exception {
        final int status;

        HttpFailure(int status, boolean pairing) {
            super((pairing && (status == 401 || status == 429)) ? pairingError(status)
                : status == 401 ? "请先配对当前服务器"
                    : status == 429 ? "操作过快，请稍后重试"
                        : status >= 300 && status < 400 ? "服务器返回重定向，请填写最终 HTTPS 地址"
                            : "请求失败（" + status + "），请检查服务器状态");
            this.status = status;
        }
    }


    private static final String SPACE =
        "[ \\t\\r\\n]*";
    private static final String APP =
        "\"app\"" + SPACE + ":" + SPACE +
            "\"pi-console\"";
    /**
     * Protocol accepts 0, or a number of up to nine digits with no leading zero, so the value
     * always fits in an int.
     */
    private static final String PROTOCOL =
        "\"protocol\"" + SPACE + ":" + SPACE +
            "(0|[1-9][0-9]{0,8})";
    // Whole body must be exactly {app, protocol} in either order.
    private static final Pattern HANDSHAKE = Pattern.compile(
        "\\A" + SPACE +
            "\\{" + SPACE +
            "(?:" + APP + SPACE + "," + SPACE + PROTOCOL + "|" +
            PROTOCOL + SPACE + "," + SPACE + APP + ")" +
            SPACE + "\\}" + SPACE +
            "\\z");

    static String identity(String type, String body) {
        if (type == null)
            return "response";
        // Keeps only the media type before any parameters, so "application/json; charset=utf-8"
        // still counts as JSON, and case is ignored.
        String mime = type.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        // Bodies longer than 8192 chars are refused before the regex runs.
        if (!mime.equals("application/json") || body == null || body.length() > 8192)
            return "response";
        Matcher m = HANDSHAKE.matcher(body);
        if (!m.matches())
            return "response";
        // Only one alternative of HANDSHAKE can match, so the protocol sits in group 1 when app
        // comes first and in group 2 otherwise. Only protocol 1 passes; any other well-formed
        // number, such as 2, yields "version".
        String protocol = m.group(1) == null ? m.group(2) : m.group(1);
        return "1".equals(protocol) ? "ok" : "version";
    }

    /**
     * Maps a status code to a category key. 403 shares "denied" with 401, and codes such as 500 or
     * 201 fall through to "http".
     */
    static String http(int status) {
        if (status == 200)
            return "inspect";
        if (status >= 300 && status < 400)
            return "redirect";
        if (status == 404)
            return "missing";
        if (status == 401 || status == 403)
            return "denied";
        if (status == 429)
            return "rate";
        if (status == 502 || status == 503 || status == 504)
            return "upstream";
        return "http";
    }

    // Walks at most 8 levels of the cause chain.
    static String failure(Throwable error) {
        Throwable cause = error;
        // The outermost level whose class matches decides the category, not the innermost cause. A
        // chain with no match, or one whose matching cause lies beyond the eighth level, yields
        // "network".
        for (int i = 0; cause != null && i < 8; i++, cause = cause.getCause()) {
            if (cause instanceof SSLException)
                return "tls";
            if (cause instanceof UnknownHostException)
                return "dns";
            if (cause instanceof SocketTimeoutException)
                return "timeout";
            if (cause instanceof ConnectException)
                return "connect";
        }
        return "network";
    }

    static String apiError(Exception error) {
        if (error instanceof HttpFailure)
            return error.getMessage();
        String category = failure(error);
        // The generic "network" case gets its own longer message; every other category becomes its
        // title, a Chinese full stop, then its detail.
        return category.equals("network") ? "服务器响应无法读取，请检查完整 API 地址、后端版本和网络"
            : title(category) + "。" + detail(category);
    }

    /**
     * Keys with no case of their own, including "network", fall to the default text.
     */
    static String title(String code) {
        switch (code) {
            case "ok":
                return "服务器可以连接";
            case "version":
                return "检测接口版本不兼容";
            case "response":
                return "响应不是 Pi Console 检测结果";
            case "address":
                return "地址格式需要调整";
            case "redirect":
                return "地址发生了跳转";
            case "denied":
                return "访问被服务器拦截";
            case "missing":
                return "未找到连接检测接口";
            case "upstream":
                return "代理无法连接后端";
            case "rate":
                return "请求过于频繁";
            case "http":
                return "服务器返回异常状态";
            case "dns":
                return "找不到服务器地址";
            case "timeout":
                return "连接超时";
            case "connect":
                return "无法建立连接";
            case "tls":
                return "HTTPS 证书校验失败";
            default:
                return "网络连接未完成";
        }
    }

    static String detail(String code) {
        switch (code) {
            case "ok":
                return "HTTPS 校验与后端身份检测通过。此检测不会保存地址或发送配对凭据。";
            case "version":
                return "请核对 App 与后端版本，并按项目发布说明升级。";
            case "response":
                return "可能填成了网站首页或其他服务地址；请检查完整 API 路径。";
            case "address":
                return "填写完整 HTTPS API 地址；不要附带账号、查询参数或页面片段。";
            case "redirect":
                return "填写跳转后的最终 HTTPS API 地址，保留正确的后端路径。";
            case "denied":
                return "检查代理登录要求、来源地址限制或防火墙；检测不会携带任何登录凭据。";
            case "missing":
                return "检查 /pi-console 等路径是否正确。旧版后端没有此接口，可升级后端，或继续手动保存和配对。";
            case "upstream":
                return "在服务器检查后端是否运行，以及反向代理的目标地址和端口。";
            case "rate":
                return "稍等后重试；同时检查代理的请求频率限制。";
            case "dns":
                return "检查域名拼写及手机 DNS；使用私网域名时确认已连接对应网络或 VPN。";
            case "timeout":
                return "检查手机网络、VPN 和服务器响应；网络恢复后可重新检测。";
            case "connect":
                return "检查地址和端口，以及服务器、反向代理和防火墙是否允许手机访问。";
            case "tls":
                return "检查手机时间、证书有效期、域名匹配及完整证书链。证书须受手机系统信任。";
            default:
                return "检查网络与服务器配置后重试；检测不会改变已有地址或配对。";
        }
    }

    /**
     * Any status other than 401 or 429 gets a generic pairing failure message, though HttpFailure
     * only calls this for those two.
     */
    static String pairingError(int status) {
        if (status == 401)
            return "配对码无效或已过期，请在后端项目目录重新生成";
        if (status == 429)
            return "配对尝试过多，请等待一分钟再试";
        return "配对失败，请检查服务器状态";
    }
}
