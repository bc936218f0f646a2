/*
 * Shows an intro screen whose button vibrates briefly, reveals the hidden fragment container and
 * loads Onboarding_Fragment into it. Later screens are pushed with navigateToFragment, which adds
 * each replacement to the back stack. The activity also exposes a public usage-access check.
 */
package com.fenvanor.ai.Activitys.Onboarding;

import android.app.AppOpsManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.fenvanor.ai.Class.Utils.VibrationUtil;
import com.fenvanor.ai.Class.WindowInsetsHelper;
import com.fenvanor.ai.R;

public class OnboardingActivity extends AppCompatActivity {

    private Button button;
    private FrameLayout fragmentContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        button=findViewById(R.id.button_next);
        fragmentContainer=findViewById(R.id.fragment_container);

        WindowInsetsHelper.applyWindowInsets(fragmentContainer);

        // Kept hidden until the first press so the intro layout shows on its own.
        fragmentContainer.setVisibility(View.GONE);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VibrationUtil.vibrate(OnboardingActivity.this, 50L);

                // Make the container visible
                fragmentContainer.setVisibility(View.VISIBLE);

                Onboarding_Fragment fragment = new Onboarding_Fragment();

                // This first replace is not added to the back stack, so Back from the first
                // fragment leaves the activity instead of returning to an empty container.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, fragment)
                        .commit();
            }
        });

        makeStatusbarTransparent();
    }

    /**
     * Sets the status bar to solid black; the system-bar-backgrounds flag is needed for
     * setStatusBarColor to take effect.
     */
    private void makeStatusbarTransparent() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.BLACK);

    }

    /**
     * Unlike the first load, each call is added to the back stack, so Back returns to the previous
     * fragment.
     */
    public void navigateToFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Public so other screens can call it; returns true only when the usage-stats op mode is
     * MODE_ALLOWED.
     */
    public boolean isUsageStatsPermissionGranted() {
        AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }
}
