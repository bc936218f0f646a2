package com.fenvanor.ai;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the activity of the category given by -Dstart.category (LAUNCHER by
 * default, HOME for the launcher screen) as the system would, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Host.registerClips();
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory("android.intent.category." + System.getProperty("start.category", "LAUNCHER"))
                .setPackage("com.fenvanor.ai")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity activity = Host.launch(intent);
        String screen = Host.screen(activity);
        System.out.println(screen);
        assertTrue(screen, screen.contains("\""));
    }
}
