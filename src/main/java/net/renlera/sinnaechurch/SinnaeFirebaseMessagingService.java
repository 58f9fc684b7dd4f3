/*
 * Handles Firebase Cloud Messaging callbacks for the app. A new token is sent to
 * PushRegistrationClient together with the access code decrypted from SecureCredentialStore, and
 * nothing is sent while no code is stored. An incoming message becomes a system notification whose
 * tap intent opens SinnaeAppActivity with a sanitized route extra. sanitizeRoute and
 * ensureNotificationChannel are static so other classes, including the activity, can use them.
 */
package net.renlera.sinnaechurch;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class SinnaeFirebaseMessagingService extends FirebaseMessagingService {
    static final String CHANNEL_ID = "sinnae_updates";
    /**
     * SinnaeAppActivity reads this extra in openNotificationRoute when a notification is tapped.
     */
    static final String ROUTE_EXTRA = "sinnae_route";

    private static final String CHANNEL_NAME = "한빛교회 알림";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        if (token == null || token.trim().isEmpty()) {
            return;
        }

        SecureCredentialStore credentialStore = new SecureCredentialStore(this);
        // read returns null when no code is stored or it cannot be decrypted, and then no
        // registration is attempted here.
        String appAccessCode = credentialStore.read();
        String appOrigin = "https://app.example".trim();

        if (appAccessCode == null || appAccessCode.trim().isEmpty() || appOrigin.isEmpty()) {
            return;
        }

        // The token is trimmed first, so a token with surrounding spaces registers the same as one
        // without them.
        PushRegistrationClient.register(appOrigin, appAccessCode, token.trim());
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        RemoteMessage.Notification notification = message.getNotification();
        Map<String, String> data = message.getData();
        // Fields from the notification payload win. Blank ones fall back to data "title" and
        // "body", then to fixed defaults, so a message with neither still shows text.
        String title = notification != null ? notification.getTitle() : null;
        String body = notification != null ? notification.getBody() : null;

        if (title == null || title.trim().isEmpty()) {
            title = data.get("title");
        }
        if (body == null || body.trim().isEmpty()) {
            body = data.get("body");
        }
        if (title == null || title.trim().isEmpty()) {
            title = "한빛교회";
        }
        if (body == null || body.trim().isEmpty()) {
            body = "새 소식이 도착했습니다.";
        }

        // A missing or rejected data route becomes "/app", so every notification carries a route.
        String route = sanitizeRoute(data.get("route"));
        showNotification(title.trim(), body.trim(), route);
    }

    static void ensureNotificationChannel(Context context) {
        // Channels exist only from API 26. Creating a channel with an existing ID is allowed, so
        // this can run before every notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }

        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_DEFAULT
        );
        manager.createNotificationChannel(channel);
    }

    private void showNotification(String title, String body, String route) {
        // On API 33 and later, a message arriving without the POST_NOTIFICATIONS grant is dropped
        // silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }

        ensureNotificationChannel(this);

        Intent intent = new Intent(this, SinnaeAppActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running activity, so a tap reaches onNewIntent
        // instead of starting a second instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(ROUTE_EXTRA, route);

        // Masking with Integer.MAX_VALUE clears the sign bit, giving a non-negative code. Distinct
        // codes keep each PendingIntent and its route apart under FLAG_UPDATE_CURRENT, and as the
        // notification ID they stop notifications replacing each other.
        int requestCode = (int) (System.currentTimeMillis() & Integer.MAX_VALUE);
        // Android 12 and later require an explicit mutability flag, and FLAG_IMMUTABLE stops
        // receivers changing the route extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Before API 26 there is no channel, so priority is set on the builder instead.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL_ID)
            : new Notification.Builder(this).setPriority(Notification.PRIORITY_DEFAULT);

        Notification notification = builder
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build();

        try {
            // A SecurityException from notify is swallowed so a refused post cannot crash the
            // service.
            manager.notify(requestCode, notification);
        } catch (SecurityException ignored) {
        }
    }

    static String sanitizeRoute(String route) {
        if (route == null) {
            return "/app";
        }

        String trimmed = route.trim();
        // Line breaks and "://" are rejected even after an /app prefix, so "/app/\nx" also becomes
        // "/app".
        if (
            trimmed.isEmpty() ||
            trimmed.contains("\n") ||
            trimmed.contains("\r") ||
            trimmed.contains("://")
        ) {
            return "/app";
        }

        if (
            trimmed.equals("/app") ||
            trimmed.startsWith("/app/") ||
            trimmed.startsWith("/app?")
        ) {
            return trimmed;
        }

        return "/app";
    }
}
