/*
 * Holds stateless checks used across the update flow: asset-name and URL allowlists, digest
 * parsing, semantic-version ordering and signer matching. url(), digest() and version() report
 * failure by throwing, while apkName(), newer() and signers() return false.
 */
package dev.melnevio;

import java.math.BigInteger;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

final class UpdateRules {
    /**
     * 128 MiB is 134,217,728 bytes: the size ceiling in check() and the download cap in
     * UpdateService.
     */
    static final long MAX_APK = 128L * 1024 * 1024;
    /**
     * Accepts "pi-console.apk", "pi-console-release.apk" or "pi-console-1.2.3.apk", optionally
     * with a suffix such as "-beta.1"; matches() must cover the whole name.
     */
    static boolean apkName(String n) { return n != null && n.matches("pi-console(?:-release|-[0-9]+\\.[0-9]+\\.[0-9]+(?:-[0-9A-Za-z.-]+)?)?\\.apk"); }
    /**
     * Applied to the feed, each asset URL and every redirect hop; the host is compared
     * case-insensitively, and a port other than 443 is rejected.
     */
    static URL url(String s) throws Exception { URI u = new URI(s); String h = u.getHost(); if (s.length()>4096||!"https".equals(u.getScheme())||u.getRawUserInfo()!=null||u.getFragment()!=null||(u.getPort()!=-1&&u.getPort()!=443)||h==null||!Arrays.asList("api.github.com","github.com","release-assets.githubusercontent.com","objects.githubusercontent.com").contains(h.toLowerCase(Locale.ROOT))) throw new IllegalArgumentException("更新地址必须为官方 GitHub HTTPS 资源"); return u.toURL(); }
    /**
     * substring(7) drops the seven-character "sha256:" prefix; lowercasing matches the hex
     * produced by the transport and validate().
     */
    static String digest(String d) { if (d==null||!d.matches("sha256:[a-fA-F0-9]{64}")) throw new IllegalArgumentException("发布资源缺少 SHA256，暂不能安全下载"); return d.substring(7).toLowerCase(Locale.ROOT); }
    static boolean newer(String a, String b) { try { return compare(a,b)>0; } catch(Exception e){return false;} }
    /**
     * Example: "v1.4.0-rc.2+build.7" loses the "v" and the build metadata after "+", then splits
     * at the first "-" into ["1.4.0", "rc.2"]; a version with no suffix gives one element.
     */
    private static String[] version(String s) { if (s==null||s.length()>100||!s.matches("v?[0-9]+\\.[0-9]+\\.[0-9]+(?:-[0-9A-Za-z.-]+)?(?:\\+[0-9A-Za-z.-]+)?")) throw new IllegalArgumentException(); return s.replaceFirst("^v","").split("\\+",2)[0].split("-",2); }
    // Semantic-version ordering: a version without a pre-release suffix ranks above one with it
    private static int compare(String a, String b) { String[] x=version(a), y=version(b); String[] ax=x[0].split("\\."), ay=y[0].split("\\."); for (int i=0;i<3;i++) { int c=new BigInteger(ax[i]).compareTo(new BigInteger(ay[i])); if (c!=0) return c; } if (x.length==1||y.length==1) return Integer.compare(y.length,x.length); String[] ap=x[1].split("\\."), bp=y[1].split("\\."); for (int i=0;i<Math.min(ap.length,bp.length);i++){boolean an=ap[i].matches("[0-9]+"), bn=bp[i].matches("[0-9]+"); int c=an&&bn? new BigInteger(ap[i]).compareTo(new BigInteger(bp[i])):an!=bn?(an?-1:1):ap[i].compareTo(bp[i]); if(c!=0)return c;} return Integer.compare(ap.length,bp.length); }
    /**
     * When either side has several signers, the sets must be equal, ignoring order and duplicates,
     * and history is not used. With one signer each, a direct match or the installed fingerprint
     * in the candidate's history passes. An empty side fails.
     */
    static boolean signers(String[] installed, String[] candidate, String[] history) {
        if (installed.length==0||candidate.length==0) return false; if (installed.length>1||candidate.length>1) return new HashSet<>(Arrays.asList(installed)).equals(new HashSet<>(Arrays.asList(candidate))); return installed[0].equals(candidate[0]) || Arrays.asList(history).contains(installed[0]);
    }
}
