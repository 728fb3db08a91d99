/*
 * Checks a GitHub releases feed for a newer version, records the chosen release in private
 * preferences, and drives the download, verification and install steps. check() parses the feed,
 * picks the highest eligible tag, vets its first APK-named asset and saves the result as
 * "candidate" with a timestamp. download() starts UpdateService only while that saved candidate
 * still matches the requested version and is fresh. UpdateService writes the "state", "message"
 * and "verified" keys that state() and install() read back. install() re-runs validate() on the
 * stored file before handing UpdateProvider's content URI to the system installer.
 */
package dev.melnevio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class UpdateManager {
    /**
     * Asks for at most 20 releases; check() reads the response with a 1 MiB cap.
     */
    static final String FEED = "https://api.github.com/repos/example-owner/pi-console/releases?per_page=20";
    /**
     * All update state lives in this one private preferences file, which UpdateService and
     * UpdateProvider also read and write.
     */
    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("updates", Context.MODE_PRIVATE); }
    /**
     * The installed versionName is the baseline for newer(); if it does not parse as a semantic
     * version, newer() is false for every tag and no update is ever offered.
     */
    static String current(Context c) throws Exception { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; }

    /**
     * Example: current "1.2.0" with tags v1.3.0-beta.1 (prerelease), v1.2.5 and v1.1.0; the stable
     * channel skips the beta and v1.1.0 is not newer, so best is v1.2.5. With prerelease true,
     * best is v1.3.0-beta.1, because core 1.3.0 outranks 1.2.5. Network or JSON failures throw
     * before anything is saved.
     */
    static JSONObject check(Context c, boolean prerelease) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new UpdateTransport().copy(FEED, b, 1024 * 1024);
        JSONArray releases = new JSONArray(new String(b.toByteArray(), "UTF-8"));
        String current = current(c); JSONObject best = null;
        for (int i = 0; i < releases.length(); i++) {
            JSONObject r = releases.getJSONObject(i); if (r.optBoolean("draft") || (r.optBoolean("prerelease") && !prerelease)) continue;
            // A malformed tag makes newer() return false, so it is skipped instead of aborting the
            // loop.
            String v = r.optString("tag_name"); if (UpdateRules.newer(v, current) && (best == null || UpdateRules.newer(v, best.optString("tag_name")))) best = r;
        }
        // "downloadable" stays false unless the asset's URL, digest and size all pass below.
        JSONObject out = new JSONObject().put("current", current).put("available", best != null)
                .put("channel", prerelease ? "prerelease" : "stable").put("source", FEED);
        if (best != null) {
            out.put("version", best.getString("tag_name")).put("notes", best.optString("body", "")).put("downloadable", false);
            // A release without an "assets" array throws here, so the whole check fails and
            // nothing is saved.
            JSONArray assets = best.getJSONArray("assets");
            // Only the first asset with a matching APK name is considered
            for (int i = 0; i < assets.length(); i++) {
                JSONObject a = assets.getJSONObject(i); if (!UpdateRules.apkName(a.optString("name"))) continue;
                // Any failure in this block stores its message under "blocked" and leaves
                // downloadable false.
                try {
                    // url() enforces HTTPS and the host allowlist; the prefix test then pins the
                    // asset to this repository's release download path.
                    String url = a.getString("browser_download_url"); UpdateRules.url(url); if (!url.startsWith("https://github.com/example-owner/pi-console/releases/download/")) throw new IOException("资源不属于官方发布");
                    // The digest must read "sha256:" followed by 64 hex characters; a missing
                    // digest or another algorithm throws and is recorded as blocked.
                    String sha = UpdateRules.digest(a.optString("digest", null)); long size = a.getLong("size");
                    if (size <= 0 || size > UpdateRules.MAX_APK) throw new IOException("APK 大小无效");
                    out.put("url", url).put("sha256", sha).put("bytes", size).put("downloadable", true);
                } catch (Exception e) { out.put("blocked", e.getMessage()); }
                break;
            }
            // A release with no APK-named asset gets a generic reason, while one whose asset
            // failed keeps that failure's own message.
            if (!out.getBoolean("downloadable") && !out.has("blocked")) out.put("blocked", "此发布尚未提供可验证的 Android APK");
        }
        // commit() writes synchronously and reports success, so a failed write throws here rather
        // than leaving download() to read an older candidate.
        if (!prefs(c).edit().putString("candidate", out.toString()).putLong("checked_at", System.currentTimeMillis()).commit()) throw new IOException("保存更新信息失败");
        return out;
    }
    /**
     * Without any recorded state the result is "idle" with an empty message.
     */
    static JSONObject state(Context c) throws Exception {
        JSONObject o = new JSONObject().put("current", current(c)).put("state", prefs(c).getString("state", "idle")).put("message", prefs(c).getString("message", ""));
        // A saved "downloading" with the running flag clear means no worker is alive in this
        // process, so it is reported as interrupted; the stored value itself is left unchanged.
        if (o.getString("state").equals("downloading") && !UpdateService.running.get()) o.put("state", "interrupted").put("message", "上次下载已中断，请重新下载");
        return o;
    }
    static void download(Context c, String version) throws Exception {
        // The stored candidate must match the requested version and be at most one day old
        JSONObject candidate = new JSONObject(prefs(c).getString("candidate", "{}")); if (!candidate.optBoolean("downloadable") || !version.equals(candidate.optString("version")) || System.currentTimeMillis()-prefs(c).getLong("checked_at", 0) > 24*60*60*1000L) throw new IOException("请先重新检查官方更新");
        // The version must equal the stored tag exactly, including any leading "v". A missing
        // checked_at defaults to 0 and is always older than the 86,400,000 ms limit. This running
        // test rejects a second download early, and UpdateService's compareAndSet also refuses to
        // start a second worker.
        if (UpdateService.running.get()) throw new IOException("已有更新下载进行中");
        // The candidate travels as a JSON string in the intent extra, so the service works from
        // this snapshot.
        c.startForegroundService(new Intent(c, UpdateService.class).putExtra("candidate", candidate.toString()));
    }
    /**
     * Fixed path in app-private storage: UpdateService renames the checked download to it, and
     * UpdateProvider serves it.
     */
    static File apk(Context c) { return new File(c.getFilesDir(), "verified-update.apk"); }
    /**
     * Maps each certificate to a 64-character lowercase hex SHA-256 fingerprint so signers() can
     * compare plain strings; null input yields an empty array, which signers() treats as unsigned.
     */
    static String[] certs(Signature[] signatures) throws Exception { if (signatures == null) return new String[0]; List<String> out = new ArrayList<>(); for (Signature s : signatures) { byte[] d = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()); StringBuilder x = new StringBuilder(); for (byte by : d) x.append(String.format(Locale.ROOT, "%02x", by & 255)); out.add(x.toString()); } return out.toArray(new String[0]); }
    /**
     * Checks, in order: exact byte size, SHA-256 of the contents, package name, a strictly higher
     * version code, a minSdk this device meets, then signer compatibility; the first failure
     * throws. Both the service (before the rename) and install() call it.
     */
    static void validate(Context c, File f, JSONObject candidate) throws Exception {
        if (f.length() != candidate.getLong("bytes")) throw new IOException("更新文件大小不符");
        MessageDigest sha = MessageDigest.getInstance("SHA-256"); try (InputStream in = new FileInputStream(f)) { byte[] b=new byte[32768]; int n; while((n=in.read(b))!=-1) sha.update(b,0,n);}
        StringBuilder x=new StringBuilder(); for(byte b:sha.digest()) x.append(String.format(Locale.ROOT,"%02x",b&255)); if(!x.toString().equals(candidate.getString("sha256"))) throw new IOException("更新 SHA256 校验失败");
        // From API 28 onward signer data comes through signingInfo; older releases fill the
        // signatures field instead.
        PackageManager pm = c.getPackageManager(); int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo p = pm.getPackageArchiveInfo(f.getAbsolutePath(), flags), cur = pm.getPackageInfo(c.getPackageName(), flags);
        if (p == null || !c.getPackageName().equals(p.packageName)) throw new IOException("更新 APK 包名不匹配");
        // An equal version code is rejected too, so reinstalling the same build fails.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? p.getLongVersionCode() : p.versionCode) <= (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? cur.getLongVersionCode() : cur.versionCode)) throw new IOException("更新版本号必须高于当前版本");
        if (p.applicationInfo == null || p.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) throw new IOException("更新不支持此 Android 版本");
        // Signing history is only usable for rotation when the archive has a single signer
        boolean signed; if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P) { if (p.signingInfo==null||cur.signingInfo==null) throw new IOException("更新签名缺失"); signed=UpdateRules.signers(certs(cur.signingInfo.getApkContentsSigners()), certs(p.signingInfo.getApkContentsSigners()), certs(p.signingInfo.hasMultipleSigners()?null:p.signingInfo.getSigningCertificateHistory())); } else signed=UpdateRules.signers(certs(cur.signatures), certs(p.signatures), new String[0]);
        // On API 28 and later, the archive's signers must match the installed ones, or its signing
        // history must contain the installed signer. Before API 28 there is no history, so an
        // exact match is required.
        if (!signed) throw new IOException("更新签名与当前安装不兼容；请保留原签名或有效签名轮换证明");
    }
    /**
     * install() requires state "ready" and no running download, then re-validates the file against
     * the saved "verified" snapshot. If installs from this app are not yet allowed, it opens that
     * settings screen and throws so the user taps again. Otherwise it sends ACTION_VIEW on the
     * content URI at authority package-name plus ".updates", with a read grant.
     */
    static void install(Activity a) throws Exception { if(!prefs(a).getString("state","").equals("ready")||UpdateService.running.get()) throw new IOException("请先完成更新下载与校验"); validate(a, apk(a), new JSONObject(prefs(a).getString("verified","{}"))); if(!a.getPackageManager().canRequestPackageInstalls()){a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:"+a.getPackageName()))); throw new IOException("请允许此 App 安装更新，然后再次点击安装");} Uri u=Uri.parse("content://"+a.getPackageName()+".updates/apk"); a.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(u,"application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)); }
}
