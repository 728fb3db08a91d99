/*
 * Sends HTTPS requests to a snapshot's endpoint, with the snapshot's credential as a bearer token
 * when paired; redirects are not followed, time and body size are bounded, and any status other
 * than 200 throws ProbeRules.HttpFailure.
 */
package dev.melnevio;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Opens one HTTPS connection per request to the snapshot's host, port and path, sends an optional
 * JSON body, and returns the reply as UTF-8 text. pair makes the same kind of request without the
 * bearer token, and the token in its reply is kept for the profile.
 */
final class StatusClient {
    private static final int MAX_BODY = 1024 * 1024;

    static String request(ServerSettings.Snapshot snapshot, String method, String path, String body) throws Exception {
        return request(snapshot, method, path, body, false);
    }

    private static String request(ServerSettings.Snapshot snapshot, String method, String path, String body,
                                  boolean pairing) throws Exception {
        ServerEndpoint endpoint = snapshot.endpoint;
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https", endpoint.host, endpoint.port,
                endpoint.path(path)).openConnection();
        try {
            // Redirects are not followed, so a redirect status is not 200 and fails below instead
            // of leaving the endpoint.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(method);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(15000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            // While pairing, no bearer token is sent, even if the profile still holds one.
            if (!snapshot.token.isEmpty() && !pairing) {
                connection.setRequestProperty("Authorization", "Bearer " + snapshot.token);
            }
            // A null or empty body, as GET calls pass, sends neither a body nor a Content-Type
            // header.
            if (body != null && !body.isEmpty()) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // HttpFailure carries the status and the pairing flag, so a caller can tell, for
            // instance, a 429 apart from other failures.
            if (status != 200) throw new ProbeRules.HttpFailure(status, pairing);
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    // The size check runs before each write, so the reply never grows past
                    // MAX_BODY (1 MiB). For example, with 1,044,480 bytes held, a further 8192
                    // would make 1,052,672 and throw.
                    if (output.size() + read > MAX_BODY) throw new IOException("服务器响应过大");
                    output.write(chunk, 0, read);
                }
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // disconnect runs even when a status or size check throws.
            connection.disconnect();
        }
    }

    /**
     * Exchanges the pairing code for a token and keeps it encrypted for the snapshot's profile.
     */
    static void pair(Context context, ServerSettings.Snapshot snapshot, String code) throws Exception {
        String token = new JSONObject(request(snapshot, "POST", "/api/pair",
                new JSONObject().put("code", code).toString(), true)).getString("token");
        // A reply that lacks token throws in getString, and an empty token is refused here, so no
        // empty credential is ever saved.
        if (token.isEmpty()) throw new IOException("服务器未返回配对凭证");
        // The token is kept for the snapshot's profile, which was fixed when the request began.
        SecretStore.save(context, snapshot.profile, token);
    }
}
