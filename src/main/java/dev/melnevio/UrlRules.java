package dev.melnevio;

import java.net.URI;

final class UrlRules {
    /**
     * Accepts an http or https address with a host and no account part, and returns it in its
     * normalised form.
     */
    static String validate(String value) {
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(java.util.Locale.ROOT);
            if (value.length() > 2048 || !value.equals(value.trim()) || uri.getHost() == null
                    || uri.getRawUserInfo() != null || !(scheme.equals("http") || scheme.equals("https"))) {
                throw new Exception();
            }
            return uri.normalize().toString();
        } catch (Exception ignored) {
            throw new IllegalArgumentException("应用地址需为不含账号的 HTTP 或 HTTPS 地址");
        }
    }
}
