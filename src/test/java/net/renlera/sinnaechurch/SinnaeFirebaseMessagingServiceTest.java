package net.renlera.sinnaechurch;

import static net.renlera.sinnaechurch.SinnaeFirebaseMessagingService.sanitizeRoute;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.security.Security;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.AndroidKeyStoreProvider;
import standin.AppServer;

@RunWith(RobolectricTestRunner.class)
public class SinnaeFirebaseMessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private SinnaeFirebaseMessagingService service;

    @Before
    public void setUp() {
        service = Robolectric.buildService(SinnaeFirebaseMessagingService.class).create().get();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    // A message as Firebase hands it over; "gcm.n.*" keys make its notification payload.
    private static RemoteMessage message(String... keysAndValues) {
        Bundle bundle = new Bundle();
        // Arguments are read as key/value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    private Notification post(RemoteMessage message) {
        // Clearing first lets one test post several messages and still check only the newest.
        notifications.cancelAll();
        service.onMessageReceived(message);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    private static void assertShows(Notification notification, String title, String body) {
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        // The text is read as a CharSequence and converted, since it may be styled text rather
        // than a String.
        assertEquals(body, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void pushMessageShowsANotification() {
        // "gcm.n.e" set to "1" marks a notification payload, and its title wins over the data
        // "title".
        Notification shown = post(message("gcm.n.e", "1", "gcm.n.title", "Notice", "gcm.n.body", "Body",
            "title", "Data title"));
        // Notifications must go to the sinnae_updates channel.
        assertEquals("sinnae_updates", shown.getChannelId());
        assertShows(shown, "Notice", "Body");
    }

    @Test
    public void titleAndBodyFallBackToDataThenDefaults() {
        // Without a notification payload the data title is used, trimmed.
        assertShows(post(message("title", " Data title ", "body", "Data body")), "Data title", "Data body");
        // A blank notification title and an empty data body both give way to the fixed default
        // title and body.
        assertShows(post(message("gcm.n.e", "1", "gcm.n.title", " ", "body", "")), "한빛교회", "새 소식이 도착했습니다.");
    }

    @Test
    public void nothingIsShownWithoutNotificationPermission() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With permission denied, even a message with a title shows nothing.
        service.onMessageReceived(message("title", "Notice"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void routeIsKeptToAnAppPath() {
        // Surrounding spaces are trimmed and a query string is kept.
        assertEquals("/app/news?id=1", sanitizeRoute(" /app/news?id=1 "));
        assertEquals("/app?tab=2", sanitizeRoute("/app?tab=2"));
        for (String route : new String[] {
            null, " ", "/application", "/other", "/app/x\ny", "/app/x\ry", "https://evil.example/app/x", "/app/https://e"
        }) {
            // Anything that isn't /app, a path under /app/ or /app with a query falls back to
            // /app. This covers null, blanks, /application, other paths, CR or LF characters,
            // absolute URLs and a path holding a URL scheme.
            assertEquals("/app", sanitizeRoute(route));
        }
    }

    @Test
    public void tappedNotificationOpensItsRoute() {
        Notification shown = post(message("title", "Notice", "route", "/app/news/7"));
        // getSavedIntent gives the intent that the notification's PendingIntent would start.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();

        // The app is open: the tap reaches it through onNewIntent; an intent without a route
        // changes nothing.
        ActivityController<SinnaeAppActivity> open = Robolectric.buildActivity(SinnaeAppActivity.class).setup();
        // An intent without a route leaves the open page on home.
        open.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals("https://app.example/app", lastLoadedUrl(open.get()));
        open.newIntent(tap);
        assertEquals("https://app.example/app/news/7", lastLoadedUrl(open.get()));

        // The app was closed: the tap starts it.
        SinnaeAppActivity started = Robolectric.buildActivity(SinnaeAppActivity.class, tap).setup().get();
        assertEquals("https://app.example/app/news/7", lastLoadedUrl(started));
    }

    private static String lastLoadedUrl(SinnaeAppActivity activity) {
        return shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
    }

    @Test
    public void newTokenIsRegisteredOnlyWithAStoredAccessCode() throws Exception {
        Security.addProvider(new AndroidKeyStoreProvider());
        AppServer server = new AppServer("code-1", 0);
        try {
            service.onNewToken("token-0");
            // With no stored access code the token is not sent at all.
            assertEquals(0, server.requests.get());

            new SecureCredentialStore(app).write("code-1");
            service.onNewToken(" token-1 ");
            // The token is trimmed before it is sent.
            assertEquals(List.of("token-1"), server.tokens);

            // The server refuses another code; the service goes on without throwing.
            new SecureCredentialStore(app).write("code-2");
            service.onNewToken("token-2");
            // The server refused code-2 with 401, so the second request is counted but no token is
            // added, and onNewToken still returned normally.
            assertEquals(2, server.requests.get());
            assertEquals(List.of("token-1"), server.tokens);
        } finally {
            server.stop();
        }
    }
}
