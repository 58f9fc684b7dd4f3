// Stand-in for Capacitor's com.getcapacitor.BridgeActivity, which can't be built here (see README):
// only the members that this app calls. onCreate makes the Bridge and shows its WebView.
package com.getcapacitor;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

public class BridgeActivity extends ComponentActivity {
    private Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this);
        setContentView(bridge.getWebView());
    }

    public Bridge getBridge() {
        return bridge;
    }
}
