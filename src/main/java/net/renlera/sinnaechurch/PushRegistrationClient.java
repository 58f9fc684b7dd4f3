package net.renlera.sinnaechurch;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Sends the push token to the app's server: one form-encoded POST of "token" to
 * {origin}/api/push/register, with the app access code as a Bearer token.
 */
final class PushRegistrationClient {
    private static final String REGISTER_PATH = "/api/push/register";
    private static final int TIMEOUT_MS = 15000;

    private PushRegistrationClient() {
    }

    // Runs on the caller's thread. Firebase calls onNewToken off the main thread, and the caller
    // catches nothing, so every failure ends here; Firebase hands out the token again later.
    static void register(String appOrigin, String appAccessCode, String token) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(appOrigin + REGISTER_PATH).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + appAccessCode);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            byte[] body = ("token=" + URLEncoder.encode(token, "UTF-8")).getBytes(StandardCharsets.UTF_8);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            connection.getResponseCode();
        } catch (Exception ignored) {
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
