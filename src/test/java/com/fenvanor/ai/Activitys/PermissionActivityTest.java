/*
 * Checks PermissionActivity's three done marks. The screen starts with usage access ignored,
 * overlays denied and battery optimisation not ignored; each permission is then granted in turn,
 * and a pause and resume must reveal only that permission's mark. After all three, Continue starts
 * MainActivity and finishes the screen.
 */
package com.fenvanor.ai.Activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;

import com.fenvanor.ai.Host;
import com.fenvanor.ai.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    @Test
    public void eachDoneMarkAppearsOnceItsPermissionIsGrantedAndContinueGoesHome() {
        AppOpsManager appOps = Host.context().getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
                Host.context().getPackageName(), AppOpsManager.MODE_IGNORED);
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class).setup();
        PermissionActivity activity = controller.get();
        assertMarks(activity, View.GONE, View.GONE, View.GONE);

        // Each grant happens in a settings screen; the user comes back to this one.
        Host.grantUsageAccess();
        // Grants are picked up only on resume, which is why every grant is followed by a pause and
        // a resume.
        controller.pause().resume();
        assertMarks(activity, View.VISIBLE, View.GONE, View.GONE);

        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        assertMarks(activity, View.VISIBLE, View.VISIBLE, View.GONE);

        // Battery is granted last, through the PowerManager shadow for this package.
        shadowOf(activity.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        controller.pause().resume();
        assertMarks(activity, View.VISIBLE, View.VISIBLE, View.VISIBLE);

        activity.findViewById(R.id.btnContinue).performClick();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /**
     * The expected visibilities come in the order usage access, display over apps, battery
     * optimisation.
     */
    private static void assertMarks(PermissionActivity activity, int usage, int overlay, int battery) {
        assertEquals(usage, activity.findViewById(R.id.tvUsagePermissionDone).getVisibility());
        assertEquals(overlay, activity.findViewById(R.id.tvDisplayOverAppsDone).getVisibility());
        assertEquals(battery, activity.findViewById(R.id.tvBatteryOptimizationDone).getVisibility());
    }
}
