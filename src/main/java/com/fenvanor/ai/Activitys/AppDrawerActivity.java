/*
 * Shows a searchable, alphabetically sorted list of launcher entries and acts on taps and long
 * presses. onCreate reads a subscription flag to decide whether to load a banner ad. It then runs
 * loadApps, setupRecyclerView and setupSearchView in that order, because the adapter wraps appList
 * after it is filled and the search listener calls that adapter. A tap starts the package's launch
 * intent. A long press opens a small dialog that either opens the system app-details screen or
 * stores the package in one of three work-slot keys in default SharedPreferences. Launch and
 * settings failures are reported by toast and log instead of being thrown.
 */
package com.fenvanor.ai.Activitys;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvanor.ai.Adapters.AppAdapter;
import com.fenvanor.ai.Ads.Banner_AdMob;
import com.fenvanor.ai.Model.AppInfo;
import com.fenvanor.ai.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements both adapter listener interfaces, so the activity itself is passed to the adapter as
 * its click and long-click handler.
 */
public class AppDrawerActivity extends AppCompatActivity implements AppAdapter.OnItemClickListener, AppAdapter.OnItemLongClickListener {

    private static final String TAG = "AppDrawerActivity";

    private RecyclerView recyclerViewApps;
    private SearchView searchViewApps;
    private AppAdapter appAdapter;
    private List<AppInfo> appList;
    private PackageManager packageManager;
    /**
     * Read once in onCreate; it only decides whether the banner ad is loaded.
     */
    private boolean isUserSubscribed;
    private ImageButton imageButtonSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_app_drawer);
        // EdgeToEdge lets content draw under the system bars, so the root view is padded by their
        // insets to keep it visible.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        SharedPreferences sharedPreferences_sub = getSharedPreferences("app_prefs_sub", MODE_PRIVATE);
        // A missing key reads as false, so the banner is shown until the flag is stored as true.
        isUserSubscribed = sharedPreferences_sub.getBoolean("IS_USER_SUBSCRIBED", false); // Default to false

        if (!isUserSubscribed) {
            LinearLayout bannerAdContainer = findViewById(R.id.banner);
            Banner_AdMob.loadBanner(bannerAdContainer, this);
        }

        recyclerViewApps = findViewById(R.id.recyclerViewApps);
        searchViewApps = findViewById(R.id.searchViewApps);

        packageManager = getPackageManager();
        appList = new ArrayList<>();

        getWindow().setNavigationBarColor(getResources().getColor(R.color.black));

        imageButtonSettings = findViewById(R.id.imageButtonSettings);
        imageButtonSettings.setOnClickListener(v -> {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            // Checking that some activity handles ACTION_SETTINGS before starting it avoids an
            // ActivityNotFoundException and shows a toast instead.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Toast.makeText(this, "Unable to open Settings", Toast.LENGTH_SHORT).show();
            }
        });

        loadApps();
        setupRecyclerView();
        setupSearchView();
    }

    /**
     * Clearing first keeps a repeated call from duplicating entries. Each activity answering MAIN
     * plus LAUNCHER becomes one AppInfo, so a package with two launcher activities appears twice
     * under the same packageName. Sorting compares labels ignoring case, so "zoom", "Alarm",
     * "clock" end up as Alarm, clock, zoom.
     */
    private void loadApps() {
        appList.clear();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);

        for (ResolveInfo resolveInfo : resolveInfos) {
            AppInfo app = new AppInfo(
                    resolveInfo.loadLabel(packageManager),
                    resolveInfo.activityInfo.packageName,
                    null // Pass null instead of loading icon here
            );
            appList.add(app);
        }

        // Sort apps alphabetically by name
        Collections.sort(appList, (app1, app2) ->
                app1.label.toString().compareToIgnoreCase(app2.label.toString()));
    }

    private void setupRecyclerView() {
        // The adapter gets the same list instance that loadApps filled, and the activity is passed
        // twice, once as the click listener and once as the long-click listener.
        appAdapter = new AppAdapter(this, appList, this, this);
        recyclerViewApps.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewApps.setAdapter(appAdapter);
    }

    private void setupSearchView() {
        searchViewApps.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling, since
                // filtering already happens as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on every keystroke; clearing the field passes an empty string to the
                // filter.
                appAdapter.getFilter().filter(newText);
                return true;
            }
        });
    }

    @Override
    public void onItemClick(AppInfo app) {
        // Only the package name is used, so the package's default launch activity starts, not
        // necessarily the exact activity that was listed.
        launchApp(app.packageName);
    }

    @Override
    public void onItemLongClick(AppInfo app, View anchor) {
        showAppOptionsDialog(app, anchor);
    }

    private void launchApp(String packageName) {
        // Returns null when the package has no launchable entry, for example if it was removed
        // after the list was loaded.
        Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);

        if (launchIntent != null) {
            try {
                startActivity(launchIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "App could not be launched", Toast.LENGTH_SHORT).show();
                Log.e(TAG, "Error launching app: " + packageName, e);
            }
        } else {
            Toast.makeText(this, "App not found or cannot be launched", Toast.LENGTH_SHORT).show();
            Log.w(TAG, "No launch intent found for: " + packageName);
        }
    }

    private void showAppOptionsDialog(AppInfo app, View itemView) {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent because the AlertDialog supplies the container; the annotation
        // silences the lint warning about that.
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.dialog_app_context_mini, null);

        LinearLayout optionAppInfo = dialogView.findViewById(R.id.option_app_info);
        LinearLayout optionAddToWork = dialogView.findViewById(R.id.option_add_to_work);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Each option dismisses the dialog after running its action.
        optionAppInfo.setOnClickListener(v -> {
            openAppInfo(app.packageName);
            dialog.dismiss();
        });

        optionAddToWork.setOnClickListener(v -> {
            addAppToWorkSection(app.packageName);
            dialog.dismiss();
        });

        dialog.show();
    }

    // Saves the app into the first free Work section slot in SharedPreferences
    private void addAppToWorkSection(String packageName) {
        // Slots live in the default SharedPreferences, not in the "app_prefs_sub" file read in
        // onCreate.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Work section slot keys
        String[] workAppKeys = {"pref_work_app_1", "pref_work_app_2", "pref_work_app_3"};

        // 1. Check if the app is already in the work section
        boolean alreadyExists = false;
        // The duplicate check runs over all three slots before a free one is sought, so a package
        // cannot take two slots. With slots [A, empty, B], adding B stops here, while adding C
        // fills slot 2.
        for (String key : workAppKeys) {
            String existingPackage = sharedPreferences.getString(key, null);
            if (packageName.equals(existingPackage)) {
                alreadyExists = true;
                break;
            }
        }

        if (alreadyExists) {
            Toast.makeText(this, "App already in Work section", Toast.LENGTH_SHORT).show();
            return; // Exit
        }

        // 2. Find the first empty slot
        boolean added = false;
        for (String key : workAppKeys) {
            // Check if the preference for this key is null or empty
            String currentPackage = sharedPreferences.getString(key, null);
            // A slot holding an empty string counts as free, the same as a missing key.
            if (currentPackage == null || currentPackage.isEmpty()) {
                editor.putString(key, packageName); // Save to the empty slot
                // apply writes asynchronously, and only the first free key is written before the
                // loop breaks.
                editor.apply(); // Save changes asynchronously
                Toast.makeText(this, "App added to Work section", Toast.LENGTH_SHORT).show();
                added = true;
                break; // Exit the loop once added
            }
        }

        // 3. If loop finished and no slot was found
        if (!added) {
            // Reached only when all three slots hold non-empty package names that differ from this
            // one.
            Toast.makeText(this, "Work section is full (Max 3 apps)", Toast.LENGTH_LONG).show();
        }
    }

    private void openAppInfo(String packageName) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Builds a "package:<name>" URI, which points the app-details screen at that single
            // package.
            Uri uri = Uri.fromParts("package", packageName, null);
            intent.setData(uri);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Could not open app info", Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Could not open app details settings for: " + packageName, e);
        }
    }

}
