package com.alteria.hr;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Capacitor host activity whose only addition is the local punch plugin.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Local plugins must be registered before the bridge is created.
        registerPlugin(PhonePunchPlugin.class);
        // The bridge is built here, so registering the plugin after this line is too late.
        super.onCreate(savedInstanceState);
    }
}
