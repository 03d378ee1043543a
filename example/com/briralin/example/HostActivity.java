/*
 * Example host: stands in for the game engine's player activity, which is not rebuilt here. It gives
 * itself to each bridge's SetContext, as the engine's scripts do before their static calls. It extends
 * the old WebView bridge so that the answer to that bridge's storage-permission request, which Android
 * hands to the activity that asked, reaches the bridge's onRequestPermissionsResult.
 */
package com.briralin.example;

import android.os.Bundle;

import com.briralin.wins10sim.BattaryManager;

public class HostActivity extends com.briralin.wins_10_simulator.AndroidWebView {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // appcompat's AlertDialog, used by both MediaCheckers, needs an AppCompat theme.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        com.eltaro.wins10lib.webview.AndroidWebView.SetContext(this);
        com.eltaro.wins10lib.helpers.MediaAccess.SetContext(this);
        com.briralin.wins_10_simulator.AndroidWebView.SetContext(this);
        com.briralin.wins_10_simulator.MediaAccess.SetContext(this);
        BattaryManager.SetContext(this);
    }
}
