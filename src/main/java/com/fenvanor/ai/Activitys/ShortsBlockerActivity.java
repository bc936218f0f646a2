/*
 * Hosts a screen that lists two blockable content types, each with a toggle that saves its on/off
 * state through AppSettings, but only after the app's accessibility service is found enabled in
 * the system settings. A permission banner is hidden once that service is detected: at creation,
 * when the banner row is tapped, and by a once-per-second poll that starts after an explanatory
 * dialog sends the user to accessibility settings. A voice prompt plays on the first visit, gated
 * by flags in the onboarding preferences. The subscription flag, re-read in onResume, decides
 * whether interstitial ads are loaded and shown on back navigation. Help and privacy actions open
 * email, WhatsApp or a browser.
 */
package com.fenvanor.ai.Activitys;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvanor.ai.Adapters.BlockerAdapter;
import com.fenvanor.ai.Ads.InterstitialAdManager;
import com.fenvanor.ai.Class.Utils.VibrationUtil;
import com.fenvanor.ai.Model.BlockerItem;
import com.fenvanor.ai.R;
import com.fenvanor.ai.Service.AppAccessibilityService;
import com.fenvanor.ai.SharedPreferences.AppSettings;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

public class ShortsBlockerActivity extends AppCompatActivity {

    LinearLayout ll_back, ll_permission;
    TextView btnHelp, btn_privacy_policy;
    /**
     * Set when the poll loop starts, so later calls to startAccessibilityPermissionChecker return
     * at once instead of starting a second loop.
     */
    boolean isCheckingAccessibility = false;
    /**
     * Delay in milliseconds between two polls of the accessibility settings.
     */
    private static final int ACCESSIBILITY_CHECK_DELAY = 1000;

    /**
     * Holds the voice prompt only while it plays; it is nulled on completion or in onDestroy, so
     * the player is released just once.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Read from onboarding_prefs in onCreate with a default of true; together with hasAudioPlayed
     * (default false) it decides whether the prompt plays.
     */
    private boolean isAudioEnabled;
    private boolean hasAudioPlayed;
    /**
     * Re-read on every onResume; while false, ads are loaded on resume and shown on back
     * navigation.
     */
    private boolean isUserSubscribed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_shorts_blocker);
        // EdgeToEdge draws behind the system bars, so the root view is padded by their insets to
        // keep content clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        LinearLayout ll_accessibilityPermission = findViewById(R.id.ll_accessibilityPermission);
        ll_permission = findViewById(R.id.ll_permission);
        ll_back = findViewById(R.id.ll_back);
        btnHelp = findViewById(R.id.btn_help_support);
        btn_privacy_policy = findViewById(R.id.btn_privacy_policy);

        RecyclerView rv_shorts_content_items = findViewById(R.id.rv_shorts_content_items);
        rv_shorts_content_items.setLayoutManager(new LinearLayoutManager(this));
        List<BlockerItem> blockerItems = new ArrayList<>();
        // Each item starts from its saved enabled state and saved mode, both looked up by the same
        // display name that the toggle callback below matches on.
        blockerItems.add(new BlockerItem("YouTube Shorts", R.drawable.youtube_shorts_icon, AppSettings.isYouTubeShortsEnabled(this), AppSettings.getItemMode(this, "YouTube Shorts")));
        blockerItems.add(new BlockerItem("Instagram Reels", R.drawable.instagram_reel_icon, AppSettings.isInstagramReelsEnabled(this), AppSettings.getItemMode(this, "Instagram Reels")));

        BlockerAdapter shortsContentItemAdapter = new BlockerAdapter(blockerItems,
                (item, isEnabled) -> {
                    // Checked on every toggle; if the service is off, the item and the stored
                    // setting stay unchanged and only a toast is shown.
                    boolean isServiceEnabled = isAccessibilityServiceEnabled(this, AppAccessibilityService.class);

                    if (!isServiceEnabled) {
                        Toast.makeText(this, "Allow Accessibility permission to make it work!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    item.setEnabled(isEnabled);

                    // The setting is chosen by exact name match; an item with any other name
                    // changes only in memory and is not saved.
                    if ("YouTube Shorts".equals(item.getName())) {
                        AppSettings.setYouTubeShortsEnabled(this, isEnabled);
                    } else if ("Instagram Reels".equals(item.getName())) {
                        AppSettings.setInstagramReelsEnabled(this, isEnabled);
                    }
                }
        );
        rv_shorts_content_items.setAdapter(shortsContentItemAdapter);


        // Hides the banner at once if the service is already on; otherwise the banner keeps the
        // visibility set in the layout.
        checkAccessibilityPermission();

        // A tap on the banner re-checks the service, so a service enabled while the screen was
        // open still hides the banner.
        ll_accessibilityPermission.setOnClickListener(v -> {
            if (isAccessibilityServiceEnabled(this, AppAccessibilityService.class)) {
                ll_permission.setVisibility(View.GONE);
                Toast.makeText(this, "Accessibility Permission is already granted!", Toast.LENGTH_SHORT).show();
            } else {
                showAccessibilityDialog();
            }
        });

        ll_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShortsBlockerActivity.this.onBackPressed();
                if (!isUserSubscribed) {
                    InterstitialAdManager.showIfReady(ShortsBlockerActivity.this);
                }
            }
        });

        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSupportBottomSheet();
            }
        });

        btn_privacy_policy.setOnClickListener(v -> {
            try {
                // Opens the policy page in any app that handles view intents;
                // ActivityNotFoundException is thrown when none exists and is reported with a
                // toast.
                Intent openURL = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/privacy/"));
                startActivity(openURL);
            } catch (android.content.ActivityNotFoundException anfe) {
                Toast.makeText(ShortsBlockerActivity.this, "something went wrong!", Toast.LENGTH_SHORT).show();
                anfe.printStackTrace();
            }
        });

        SharedPreferences onPrefs = getSharedPreferences("onboarding_prefs", MODE_PRIVATE);
        isAudioEnabled = onPrefs.getBoolean("audio_enabled", true);
        hasAudioPlayed = onPrefs.getBoolean("audio_played_need_accessibility", false);
        // The flag is saved right after playback starts, so the prompt is not repeated on a later
        // visit even if this screen closes mid-playback; apply writes in the background.
        if (isAudioEnabled && !hasAudioPlayed) {
            playSound();

            SharedPreferences.Editor editor = onPrefs.edit();
            editor.putBoolean("audio_played_need_accessibility", true);
            editor.apply();
        }
    }

    /**
     * Agree vibrates for 50 ms, dismisses the dialog and calls requestAccessibilityPermission;
     * cancel only dismisses.
     */
    private void showAccessibilityDialog() {
        Dialog accessibilityDialog = new Dialog(this);
        accessibilityDialog.setContentView(R.layout.dialog_accessibility_permission);
        if (accessibilityDialog.getWindow() != null) {
            accessibilityDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A transparent window background means only the inflated layout's own background is
            // drawn, at full width and content height.
            accessibilityDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        Button btn_cancel = accessibilityDialog.findViewById(R.id.btn_cancel);
        Button btn_agree = accessibilityDialog.findViewById(R.id.btn_agree_continue);
        ImageView guideImage = accessibilityDialog.findViewById(R.id.guideImage_aps);

        Glide.with(this).load(R.drawable.accessibility_perm).into(guideImage);

        btn_cancel.setOnClickListener(v -> {
            accessibilityDialog.dismiss();
        });

        btn_agree.setOnClickListener(v -> {
            VibrationUtil.vibrate(this, 50);
            accessibilityDialog.dismiss();
            requestAccessibilityPermission();
        });

        TextView tvPrivacy = accessibilityDialog.findViewById(R.id.tv_dialog_privacy);

        String fullText = "FenvaNor is 100% secure and does not collect or store any personal data. Your privacy is our top priority. Learn more in our Privacy Policy.";
        SpannableString spannable = new SpannableString(fullText);

        // The link bounds come from locating the phrase in fullText; the phrase has 14 characters,
        // so endIndex is startIndex + 14. If the sentence stops containing the phrase, indexOf
        // returns -1 and setSpan rejects the range.
        int startIndex = fullText.indexOf("Privacy Policy");
        int endIndex = startIndex + "Privacy Policy".length();

        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/privacy/"));
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the default link drawing but removes the underline; the colour comes from
                // the ForegroundColorSpan added next.
                ds.setUnderlineText(false);
            }
        }, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#30BBFF")), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvPrivacy.setText(spannable);
        // LinkMovementMethod is what routes taps to the ClickableSpan, and the transparent
        // highlight stops the pressed span from being tinted.
        tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
        tvPrivacy.setHighlightColor(Color.TRANSPARENT);

        accessibilityDialog.show();
    }

    private void showSupportBottomSheet() {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        View bottomSheetView = LayoutInflater.from(this).inflate(R.layout.customer_support, null);
        bottomSheetDialog.setContentView(bottomSheetView);
        // design_bottom_sheet is the Material container that wraps the content; clearing its
        // background leaves only the inflated view's background visible.
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            bottomSheet.setBackground(null);
        }

        bottomSheetView.findViewById(R.id.option_email).setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            sendHelpEmail();
        });

        bottomSheetView.findViewById(R.id.option_whatsapp).setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            openWhatsAppSupport();
        });

        bottomSheetDialog.show();
    }

    private void openWhatsAppSupport() {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which is how
            // a missing WhatsApp is detected before the link is opened; the text is URL-encoded
            // into the query.
            getPackageManager().getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
            String text = "I have a problem in Block Shorts";
            String url = "https://api.whatsapp.com/send?phone=15555550123&text=" + Uri.encode(text);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(this, "WhatsApp not installed", Toast.LENGTH_SHORT).show();
        }
    }

    private void sendHelpEmail() {
        String subject = "I have a problem in Block Shorts";
        // ACTION_SENDTO with a mailto URI restricts the choice to mail apps, and the subject is
        // encoded so its spaces become %20.
        String uriText = "mailto:support@example.com?subject=" + Uri.encode(subject);
        Uri uri = Uri.parse(uriText);
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(uri);
        try {
            startActivity(Intent.createChooser(emailIntent, "Choose an Email client:"));
        } catch (android.content.ActivityNotFoundException anfe) {
            anfe.printStackTrace();
        }
    }

    private void checkAccessibilityPermission() {
        if (isAccessibilityServiceEnabled(this, AppAccessibilityService.class)) {
            if (ll_permission != null) {
                ll_permission.setVisibility(View.GONE);
            }
        }
    }

    private void requestAccessibilityPermission() {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        // FLAG_ACTIVITY_NEW_TASK opens the system settings screen in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // Polling starts right away, so the banner hides while the user is still in settings, as
        // soon as the service appears in the list.
        startAccessibilityPermissionChecker();
    }

    // Looks for the service's component name in the system's list of enabled accessibility services
    private boolean isAccessibilityServiceEnabled(Context context, Class<? extends AppAccessibilityService> service) {
        ComponentName expectedService = new ComponentName(context, service);
        // The colon-separated list of component names that are enabled, such as
        // "pkg/pkg.SvcA:other/other.SvcB"; it can be null.
        String settingValue = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        int accessibilityEnabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0);

        // Both the global switch (1 = on, 0 as default when unset) and the list entry must hold;
        // each split entry is compared, ignoring case, with the flattened "package/class" form.
        if (accessibilityEnabled == 1 && settingValue != null) {
            String[] services = settingValue.split(":");
            for (String service_package : services) {
                if (service_package.equalsIgnoreCase(expectedService.flattenToString())) {
                    return true;
                }
            }
        }
        return false;
    }

    // Polls every second until the user has turned the accessibility service on
    private void startAccessibilityPermissionChecker() {
        if (isCheckingAccessibility) return;
        isCheckingAccessibility = true;

        // Created on the main thread, so each run executes there and may change view visibility
        // directly.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Once the service is found, the runnable is not posted again, which ends the
                // loop.
                if (isAccessibilityServiceEnabled(ShortsBlockerActivity.this, AppAccessibilityService.class)){
                    if (ll_permission != null) {
                        ll_permission.setVisibility(View.GONE);
                    }
                    ShortsBlockerActivity.this.overridePendingTransition(0, 0);
                } else if (!isDestroyed()) {
                    // Reposts every ACCESSIBILITY_CHECK_DELAY ms (1000 ms) until the service is
                    // found or the screen is destroyed.
                    handler.postDelayed(this, ACCESSIBILITY_CHECK_DELAY);
                }
            }
        };
        // The first check runs on the next pass of the message loop, then every
        // ACCESSIBILITY_CHECK_DELAY ms.
        handler.post(runnable);
    }

    private void playSound() {
        mediaPlayer = MediaPlayer.create(this, R.raw.need_accessibility_permission);
        mediaPlayer.start();
        // Releasing in the completion listener and nulling the field keeps onDestroy from
        // releasing the same player again.
        mediaPlayer.setOnCompletionListener(mp -> {
            mp.release();
            mediaPlayer = null;
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Runs after super.onBackPressed has started closing the screen; subscribers skip the ad.
        if (!isUserSubscribed) {
            InterstitialAdManager.showIfReady(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences sharedPreferences = getSharedPreferences("app_prefs_sub", Context.MODE_PRIVATE);
        // Re-read here rather than once in onCreate, so a change made while the screen was hidden
        // takes effect on return.
        isUserSubscribed = sharedPreferences.getBoolean("IS_USER_SUBSCRIBED", false);

        if (!isUserSubscribed) {
            InterstitialAdManager.loadAll(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The first-time voice may still be playing.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
