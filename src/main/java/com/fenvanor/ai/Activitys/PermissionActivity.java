/*
 * Shows the state of three grants: usage access, drawing over other apps, and ignoring battery
 * optimizations. Each grant is left to its system settings screen: the buttons only open those
 * screens, and onResume reads the grants again when the user returns.
 * isUsageStatsPermissionGranted is package-visible, which lets MainActivity use the same check to
 * decide whether onboarding is needed.
 */
package com.fenvanor.ai.Activitys;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.fenvanor.ai.Class.WindowInsetsHelper;
import com.fenvanor.ai.R;

/**
 * The last onboarding step: each permission the app's jobs need, with a button that opens its
 * settings screen and a done mark once it is granted; continue leads to MainActivity.
 */
public class PermissionActivity extends AppCompatActivity {

    /**
     * The done marks, looked up once in onCreate and set visible or gone in onResume.
     */
    private View tvUsagePermissionDone, tvDisplayOverAppsDone, tvBatteryOptimizationDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_permission);
        WindowInsetsHelper.applyWindowInsets(findViewById(R.id.main));

        tvUsagePermissionDone = findViewById(R.id.tvUsagePermissionDone);
        tvDisplayOverAppsDone = findViewById(R.id.tvDisplayOverAppsDone);
        tvBatteryOptimizationDone = findViewById(R.id.tvBatteryOptimizationDone);

        findViewById(R.id.btnUsagePermission).setOnClickListener(v ->
                openSettings(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        findViewById(R.id.btnDisplayOverApps).setOnClickListener(v ->
                openSettings(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
        findViewById(R.id.btnBatteryOptimization).setOnClickListener(v ->
                openSettings(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS));
        findViewById(R.id.btnContinue).setOnClickListener(v -> {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The user comes back from each settings screen here, so the marks are checked again.
        tvUsagePermissionDone.setVisibility(isUsageStatsPermissionGranted(this) ? View.VISIBLE : View.GONE);
        tvDisplayOverAppsDone.setVisibility(Settings.canDrawOverlays(this) ? View.VISIBLE : View.GONE);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // True means the app is already exempt from battery optimization, so its mark shows.
        tvBatteryOptimizationDone.setVisibility(
                powerManager.isIgnoringBatteryOptimizations(getPackageName()) ? View.VISIBLE : View.GONE);
    }

    /** Opens this app's own entry; if that screen is missing, the general list. */
    private void openSettings(String action) {
        try {
            // If no activity can take the "package:" data, startActivity throws
            // ActivityNotFoundException, and the catch retries the same action with no data.
            startActivity(new Intent(action, Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            startActivity(new Intent(action));
        }
    }

    static boolean isUsageStatsPermissionGranted(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow reports the op's mode for this process's uid and package instead of
        // throwing. Only MODE_ALLOWED counts, so MODE_DEFAULT, MODE_IGNORED or MODE_ERRORED all
        // read as not granted.
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }
}
