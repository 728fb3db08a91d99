/*
 * Tests whether an address reaches a compatible server, and always returns a JSON result instead
 * of throwing for probe failures. The address is parsed with ServerEndpoint, then an HTTPS GET is
 * sent to /api/connection with redirects off. The status code is classified by ProbeRules, and
 * when the status calls for it, a body of at most 8192 bytes is read and checked. Each result
 * carries a code, a title and detail text from ProbeRules, the HTTP status, and the elapsed time
 * in milliseconds.
 */
package dev.melnevio;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class ConnectionProbe {
    static JSONObject run(String address) throws Exception {
        long started = System.nanoTime();
        ServerEndpoint endpoint;
        try { endpoint = ServerEndpoint.parse(address); }
        catch (IllegalArgumentException ignored) { return result("address", 0, started); }
        int status = 0;
        String code = "response";
        // A daemon timer thread does not keep the process alive, and the finally block cancels the
        // timer on every path.
        Timer timer = new Timer("pi-console-probe", true);
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(endpoint.canonical + "/api/connection").openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            HttpsURLConnection active = connection;
            // Hard deadline for the whole request, on top of the socket timeouts
            timer.schedule(new TimerTask() { @Override public void run() { active.disconnect(); } }, 10000);
            status = connection.getResponseCode();
            String verdict = ProbeRules.http(status);
            if (!verdict.equals("inspect")) {
                code = verdict;
            } else if (connection.getContentLengthLong() <= 8192) {
                try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[1024]; int read;
                    while ((read = input.read(chunk)) != -1 && output.size() + read <= 8192) output.write(chunk, 0, read);
                    if (read == -1) {
                        // The decoder is set to report errors, so malformed UTF-8 raises
                        // CharacterCodingException and the catch below keeps the code as
                        // "response".
                        String body = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                                .decode(ByteBuffer.wrap(output.toByteArray())).toString();
                        code = ProbeRules.identity(connection.getContentType(), body);
                    }
                }
            }
        } catch (CharacterCodingException ignored) {
            code = "response";
        } catch (Exception error) {
            code = ProbeRules.failure(error);
            // A network error that happens after at least 9900 ms is reported as a timeout. This
            // covers the timer's forced disconnect at 10000 ms, which surfaces as an ordinary
            // connection error.
            if ((System.nanoTime() - started) / 1_000_000 >= 9900 && code.equals("network")) {
                code = "timeout";
            }
        } finally {
            timer.cancel();
            if (connection != null) connection.disconnect();
        }
        return result(code, status, started);
    }

    private static JSONObject result(String code, int status, long started) throws Exception {
        return new JSONObject().put("ok", code.equals("ok")).put("code", code)
                .put("title", ProbeRules.title(code)).put("detail", ProbeRules.detail(code))
                .put("http_status", status)
                .put("elapsed_ms", Math.max(0L, (System.nanoTime() - started) / 1_000_000));
    }
}
