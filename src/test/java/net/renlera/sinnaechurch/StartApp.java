/*
 * Starts the app once under Robolectric, the way the launcher would, and prints the started
 * activity class, the WebView's last loaded URL and whether the SinnaeAndroid interface is
 * registered. It asserts nothing, so it fails only if startup throws.
 */
package net.renlera.sinnaechurch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AndroidKeyStoreProvider;

/** Starts the app in Robolectric from the manifest's launcher entry and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Security.addProvider(new AndroidKeyStoreProvider());
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launched =
            Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launched, launcher).setup().get();
        // The cast requires the launched activity to extend BridgeActivity.
        WebView webView = ((BridgeActivity) activity).getBridge().getWebView();
        System.out.println("started: " + activity.getClass().getName());
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("SinnaeAndroid bridge: "
            + (shadowOf(webView).getJavascriptInterface("SinnaeAndroid") != null ? "present" : "missing"));
    }
}
