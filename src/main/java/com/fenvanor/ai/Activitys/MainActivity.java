/*
 * Decides the app's first screen and then routes between its tabs. onCreate checks usage access
 * before inflating anything, wires the bottom bar, the drawer and the back button, and picks the
 * starting tab from the intent's "openFragment" extra, falling back to home. onNewIntent repeats
 * that extra check when the running activity receives a new intent. Every tab change goes through
 * showFragment, which replaces whatever is in the frame, so one tab fragment is shown at a time.
 * The offer fragment lives in a separate container and is added only on a fresh start.
 */
package com.fenvanor.ai.Activitys;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.fenvanor.ai.Activitys.Onboarding.OnboardingActivity;
import com.fenvanor.ai.Ai.Ai_Activity;
import com.fenvanor.ai.Fragments.ExtraOfferFragment;
import com.fenvanor.ai.Fragments.Home_Fragment;
import com.fenvanor.ai.Fragments.ToDo_Task_Fragment;
import com.fenvanor.ai.Fragments.Usage_Fragment;
import com.fenvanor.ai.Others.InAppReviews;
import com.fenvanor.ai.R;
import com.fenvanor.ai.Service.OverlayService;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

/**
 * The app's main screen: the home, usage and to-do tabs over a bottom navigation, and a side
 * drawer. Without usage access the user is sent into onboarding instead.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request code passed with the notification permission prompt in onCreate.
     */
    private static final int REQUEST_NOTIFICATIONS = 1;

    /**
     * Kept as fields because the back callback, openDrawer and navigateToFragment use them after
     * onCreate has returned.
     */
    private DrawerLayout drawerLayout;
    private BottomNavigationView bottomNavigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs before EdgeToEdge and setContentView, so without usage access no layout is
        // inflated, no field is set and the service is not started. finish plus return leaves
        // onboarding as the only screen.
        if (!PermissionActivity.isUsageStatsPermissionGranted(this)) {
            startActivity(new Intent(this, OnboardingActivity.class));
            finish();
            return;
        }
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);

        drawerLayout = findViewById(R.id.drawerLayout);
        bottomNavigationView = findViewById(R.id.btmnav);
        NavigationView navigationView = findViewById(R.id.nav_view);

        // Returning true lets the bar mark the tapped item; an id matching no branch also returns
        // true and leaves the fragment as it was.
        bottomNavigationView.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.nav_home) {
                showFragment(new Home_Fragment());
            } else if (id == R.id.nav_usage) {
                showFragment(new Usage_Fragment());
            } else if (id == R.id.nav_todo_task) {
                showFragment(new ToDo_Task_Fragment());
            } else if (id == R.id.nav_ai_assistant) {
                // The assistant is its own screen, so the selected tab stays as it was.
                startActivity(new Intent(this, Ai_Activity.class));
                return false;
            }
            return true;
        });
        navigationView.setNavigationItemSelectedListener(this::onDrawerItemSelected);

        // Back closes an open drawer first; otherwise the activity finishes, since showFragment
        // puts nothing on the fragment back stack to pop.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    finish();
                }
            }
        });

        // Only on a fresh start: after a recreation the fragment manager restores the shown tab
        // and the offer, and adding them again would replace the restored ones. The notification
        // prompt is also not repeated.
        if (savedInstanceState == null) {
            if (!openRequestedFragment(getIntent())) {
                showFragment(new Home_Fragment());
            }
            showOfferIfDue();
            // OverlayService posts the block notifications only with this permission (asked at run time from API 33).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
            }
        }

        // The reminder service watches the foreground app for the popups and the time blocks.
        ContextCompat.startForegroundService(this, new Intent(this, OverlayService.class));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent rather than the one that first
        // started the activity. An extra naming no tab leaves the current tab in place.
        setIntent(intent);
        openRequestedFragment(intent);
    }

    /** The "openFragment" extra: "todo_task" or "screen_usage_fg". False when it names no tab. */
    private boolean openRequestedFragment(Intent intent) {
        // Example: "screen_usage_fg" shows Usage_Fragment and checks nav_usage. A missing extra
        // gives null, which equals neither string, so the method returns false and onCreate falls
        // back to home.
        String openFragment = intent.getStringExtra("openFragment");
        if ("todo_task".equals(openFragment)) {
            navigateToFragment(new ToDo_Task_Fragment(), R.id.nav_todo_task);
        } else if ("screen_usage_fg".equals(openFragment)) {
            navigateToFragment(new Usage_Fragment(), R.id.nav_usage);
        } else {
            return false;
        }
        return true;
    }

    /**
     * The subscription flag is read first, so shouldShow is only asked for users who are not
     * subscribed. The offer goes into its own container and leaves the tab frame alone.
     */
    private void showOfferIfDue() {
        SharedPreferences prefs = getSharedPreferences("app_prefs_sub", MODE_PRIVATE);
        if (!prefs.getBoolean("IS_USER_SUBSCRIBED", false) && ExtraOfferFragment.shouldShow(this)) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.offer_fragment_container, new ExtraOfferFragment())
                    .commit();
        }
    }

    private void showFragment(Fragment fragment) {
        // replace without addToBackStack drops the previous tab fragment instead of keeping it for
        // back navigation.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frameLayout, fragment)
                .commit();
    }

    /** Shows the fragment and marks its bottom item, without running the item's listener. */
    public void navigateToFragment(Fragment fragment, int navItemId) {
        showFragment(fragment);
        // An id that is not in this menu gives null; then only the fragment changes and the marks
        // stay as they were.
        MenuItem item = bottomNavigationView.getMenu().findItem(navItemId);
        if (item != null) {
            item.setChecked(true);
        }
    }

    public void openDrawer() {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    /** MainActivity plays no voice clip of its own, so there is nothing to stop. */
    public void stopAudio() {
    }

    /**
     * Each drawer item starts its action, and the drawer then closes whichever item was tapped.
     * Returning true shows the tapped item as selected in the drawer.
     */
    private boolean onDrawerItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_rate_us) {
            new InAppReviews().askUserForReview(this);
        } else if (id == R.id.nav_privacy_policy) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/privacy/")));
        } else if (id == R.id.nav_share) {
            // The store link is built from this app's package name, so it matches whatever package
            // the app is installed under.
            String playStoreUrl = "https://play.google.com/store/apps/details?id=" + getPackageName();
            Intent shareIntent = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "I spend less time on my phone with FenvaNor. You can try it too:\n" + playStoreUrl);
            startActivity(Intent.createChooser(shareIntent, "Share FenvaNor"));
        } else if (id == R.id.nav_SupportUs) {
            // ACTION_SENDTO with a mailto URI limits the chooser to mail apps; the subject is
            // URI-encoded so its spaces survive in the query.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                    Uri.parse("mailto:support@example.com?subject=" + Uri.encode("I have a problem in FenvaNor")));
            startActivity(Intent.createChooser(emailIntent, "Choose an Email client:"));
        }
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }
}
