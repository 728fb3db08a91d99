/*
 * Validates a user-entered HTTPS server address and normalizes it into a host, a port, a canonical
 * URL and a path prefix, then builds request paths under that prefix.
 */
package dev.melnevio;

import java.net.URI;
import java.util.Locale;

final class ServerEndpoint {
    final String host;
    final int port;
    final String canonical;
    final String prefix;

    private ServerEndpoint(String host, int port, String canonical, String prefix) {
        this.host = host;
        this.port = port;
        this.canonical = canonical;
        this.prefix = prefix;
    }

    static ServerEndpoint parse(String input) {
        try {
            // Input longer than 2048 chars, or with leading or trailing whitespace, fails before
            // any parsing.
            if (input == null || input.length() > 2048 || !input.equals(input.trim()))
                throw new Exception();
            URI uri = new URI(input);
            String host = uri.getHost();
            String path = uri.getRawPath();
            if (path == null)
                path = "";
            int parsedPort = uri.getPort();
            // Raw path segments may only use letters, digits, underscore and hyphen, so
            // percent-escapes and dots are rejected; an absent port arrives as -1.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || host.isEmpty()
                || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null
                || parsedPort == 0 || parsedPort > 65535 || parsedPort < -1
                || !path.matches("(?:/[A-Za-z0-9_-]+)*/?")
            )
                throw new Exception();
            if (path.endsWith("/"))
                path = path.substring(0, path.length() - 1);
            String normalizedHost = host.toLowerCase(Locale.ROOT);
            // Port 443, whether explicit or absent, is left out of canonical. For example, an
            // upper-case host with path /a/ and no port yields a lower-cased host, port 443,
            // prefix /a, and a canonical URL with no port and no trailing slash.
            int effectivePort = parsedPort == -1 ? 443 : parsedPort;
            String authority = normalizedHost + (effectivePort == 443 ? "" : ":" + effectivePort);
            return new ServerEndpoint(normalizedHost, effectivePort,
                "https://" + authority + path, path);
        } catch (Exception ignored) {
            // Every failure, including URI syntax errors, becomes the same
            // IllegalArgumentException.
            throw new IllegalArgumentException(
                "请输入有效的 HTTPS 地址，不含账号、参数、片段或转义路径");
        }
    }

    String path(String suffix) {
        if (suffix == null || !suffix.matches("/api/[a-zA-Z0-9/?=&-]{1,160}")
            || suffix.contains("//") || suffix.contains(".."))
            throw new IllegalArgumentException("无效 API 路径");
        // For prefix /a and suffix /api/status the result is /a/api/status; with an empty prefix,
        // the suffix alone is returned.
        return prefix + suffix;
    }

}
