/*
 * Starts the Capacitor bridge with StepCounterPlugin registered. It then repaints the status and
 * navigation bars from the colours kept in the nova_ui preferences, so colours chosen in one run
 * hold at the next launch.
 */
package com.ralledor.fitness;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;

import com.getcapacitor.BridgeActivity;

/**
 * The app's start: Capacitor's bridge with the NovaSteps plug-in, under the bar colours that
 * setBarColors saved for later launches.
 */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plug-ins are registered before the bridge is made in super.onCreate.
        registerPlugin(StepCounterPlugin.class);
        super.onCreate(savedInstanceState);
        SharedPreferences p = getSharedPreferences("nova_ui", Context.MODE_PRIVATE);
        // With none saved, setBarColors' default #06100B.
        paintBars(getWindow(), p.getInt("barTop", 0xFF06100B), p.getInt("barBottom", 0xFF06100B));
    }

    /** Top colours the status bar, bottom the navigation bar. */
    static void paintBars(Window window, int top, int bottom) {
        // Both values are ARGB ints, so the caller supplies the alpha byte, as the 0xFF defaults
        // do.
        window.setStatusBarColor(top);
        window.setNavigationBarColor(bottom);
    }
}
