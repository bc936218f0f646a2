/*
 * Screen where the user manages website blocking. A switch saves the built-in list setting through
 * WebsiteBlockerManager on every toggle. Typed URLs are reduced to a bare host, stored, and the
 * list is rebuilt from storage. A permission panel opens a dialog that sends the user to system
 * accessibility settings, then polls until this app's service is active and hides the panel.
 * Support and privacy options open external apps, and when the subscription flag is false, ads are
 * loaded in onResume and shown on back navigation.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvanor.ai.Adapters.UserWebsiteAdapter;
import com.fenvanor.ai.Ads.InterstitialAdManager;
import com.fenvanor.ai.Class.Utils.VibrationUtil;
import com.fenvanor.ai.Others.WebsiteBlockerManager;
import com.fenvanor.ai.R;
import com.fenvanor.ai.Service.AppAccessibilityService;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Set;

public class WebsiteBlockerActivity extends AppCompatActivity {

    private RecyclerView recyclerViewUser;
    private SwitchCompat switchBuiltIn;
    private EditText editTextUserWebsite;
    private LinearLayout buttonAddUserWebsite;
    private UserWebsiteAdapter userWebsiteAdapter;

    private LinearLayout ll_back;
    /**
     * Read from preferences in every onResume and false until then; it decides whether ads are
     * loaded and shown.
     */
    private boolean isUserSubscribed;
    /**
     * Panel asking for accessibility access; the code only ever hides it, and only when the
     * service is detected as enabled.
     */
    private LinearLayout ll_permission;

    private TextView btnHelp;
    private TextView btn_privacy_policy;

    /**
     * Milliseconds between two polls of the accessibility state while the user is in system
     * settings.
     */
    private static final int ACCESSIBILITY_CHECK_DELAY = 1000;
    /**
     * Keeps a second polling loop from starting; it is never reset, so each activity instance runs
     * at most one loop.
     */
    private boolean isCheckingAccessibility = false;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_website_blocker);

        // EdgeToEdge lets content draw behind the status and navigation bars, so the root view is
        // padded by their insets to keep controls reachable.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        LinearLayout ll_accessibilityPermission = findViewById(R.id.ll_accessibilityPermission);



        ll_permission = findViewById(R.id.ll_permission);
        ll_back=findViewById(R.id.ll_back);

        btnHelp = findViewById(R.id.btn_help_support);
        btn_privacy_policy=findViewById(R.id.btn_privacy_policy);

        recyclerViewUser = findViewById(R.id.recyclerViewUser);
        switchBuiltIn = findViewById(R.id.switchBuiltIn);
        editTextUserWebsite = findViewById(R.id.editTextUserWebsite);
        buttonAddUserWebsite = findViewById(R.id.buttonAddUserWebsite);

        // Set up switch for built-in list
        switchBuiltIn.setChecked(WebsiteBlockerManager.isBuiltInEnabled(this));
        // The listener is attached after the stored state is restored by setChecked, so restoring
        // does not write the value back; each later toggle is saved at once.
        switchBuiltIn.setOnCheckedChangeListener((buttonView, isChecked) ->
                WebsiteBlockerManager.setBuiltInEnabled(this, isChecked));

        // Setup user recycler
        recyclerViewUser.setLayoutManager(new LinearLayoutManager(this));
        // Shows the already stored domains as soon as the screen opens.
        updateUserList();

        // Add button logic
        buttonAddUserWebsite.setOnClickListener(v -> {
            // Input is trimmed, and blank input is ignored without any message.
            String rawInput = editTextUserWebsite.getText().toString().trim();
            if (!rawInput.isEmpty()) {
                String domain = extractDomain(rawInput);
                if (domain != null) {
                    WebsiteBlockerManager.addUserWebsite(this, domain);
                    editTextUserWebsite.setText("");
                    // The list is rebuilt from storage so the new domain appears and the shown
                    // list matches what was saved.
                    updateUserList();
                } else {
                    Toast.makeText(this, "Invalid URL", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Hides the permission panel right away if the service was enabled before this screen
        // opened.
        checkAccessibilityPermission();

        // Show the permission dialog unless the service is already enabled
        ll_accessibilityPermission.setOnClickListener(v -> {
            // The state is read again on each tap because the user can change it in system
            // settings at any time.
            if (isAccessibilityServiceEnabled(this, AppAccessibilityService.class)) {
                ll_permission.setVisibility(LinearLayout.GONE);
                Toast.makeText(this, "Accessibility Permission is already granted!", Toast.LENGTH_SHORT).show();
            } else {
                showAccessibilityDialog();
            }
        });

        ll_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
                // The ad is requested after the back navigation has started, and only for
                // non-subscribers.
                if (!isUserSubscribed) {
                    InterstitialAdManager.showIfReady(WebsiteBlockerActivity.this);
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
                // If no app can handle the link, startActivity throws ActivityNotFoundException,
                // which is caught below and shown as a toast.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://policy.example/privacy/"));
                startActivity(intent);

            } catch (ActivityNotFoundException e) {

                Toast.makeText(this, "something went wrong!", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        });
    }


    private String extractDomain(String urlOrDomain) {
        try {
            // A bare domain has no scheme, so the URI would have no host
            String input = urlOrDomain.contains("://") ? urlOrDomain : "http://" + urlOrDomain;
            java.net.URI uri = new java.net.URI(input);
            String domain = uri.getHost();
            // getHost can be null even when parsing succeeds, for example with an underscore in
            // the name such as "my_site.com", so null passes through to the caller.
            if (domain != null && domain.startsWith("www.")) {
                domain = domain.substring(4);
            }
            return domain;
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A new adapter is made on each call from a list copy of the stored set, so row order follows
     * the set's iteration order.
     */
    private void updateUserList() {
        Set<String> userWebsites = WebsiteBlockerManager.getUserWebsites(this);
        userWebsiteAdapter = new UserWebsiteAdapter(new ArrayList<>(userWebsites), this);
        recyclerViewUser.setAdapter(userWebsiteAdapter);
    }

    private void showAccessibilityDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_accessibility_permission);

        // getWindow may be null; when it is present, the dialog is widened to full width and its
        // default background is cleared so only the layout's own background shows.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
            );
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        Button btnCancel = dialog.findViewById(R.id.btn_cancel);
        Button btnAgreeContinue = dialog.findViewById(R.id.btn_agree_continue);
        ImageView imageView = dialog.findViewById(R.id.guideImage_aps);
        Glide.with(this)
                .load(R.drawable.accessibility_perm)
                .into(imageView);

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        // Confirming vibrates for 50 ms, closes the dialog, then opens system settings and starts
        // polling.
        btnAgreeContinue.setOnClickListener(v -> {
            VibrationUtil.vibrate(this, 50L);
            dialog.dismiss();
            requestAccessibilityPermission();
        });

        TextView tvDialogPrivacy = dialog.findViewById(R.id.tv_dialog_privacy);
        String fullText = "FenvaNor is 100% secure and does not collect or store any personal data. Your privacy is our top priority. Learn more in our Privacy Policy.";

        SpannableString spannable = new SpannableString(fullText);
        String clickable = "Privacy Policy";
        // The span bounds come from the same literal text, so they cover exactly the phrase
        // "Privacy Policy".
        int start = fullText.indexOf(clickable);
        int end = start + clickable.length();

// Make "Privacy Policy" clickable
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/privacy/"));
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false); // Remove underline
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

// Color the link text
        spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#30BBFF")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvDialogPrivacy.setText(spannable);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan, so the
        // link would not react.
        tvDialogPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
        tvDialogPrivacy.setHighlightColor(Color.TRANSPARENT);  // Avoid tap highlight



        dialog.show();
    }

    private void showSupportBottomSheet() {
        // Support options appear in a bottom sheet, and each option closes the sheet before
        // launching its external app.
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);

        View view = LayoutInflater.from(this).inflate(R.layout.customer_support, null);
        bottomSheetDialog.setContentView(view);

        // The sheet's container view is looked up to clear its default background so the inflated
        // layout's own background shows instead.
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            bottomSheet.setBackground(null); // Remove default rounded white background
        }

        view.findViewById(R.id.option_email).setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            sendHelpEmail();
        });

        view.findViewById(R.id.option_whatsapp).setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            openWhatsAppSupport();
        });

        bottomSheetDialog.show();
    }

    /**
     * Opens a chat with a prefilled message only when the package lookup succeeds; a missing app
     * is reported with a toast instead of launching the link.
     */
    private void openWhatsAppSupport() {
        PackageManager packageManager = this.getPackageManager();
        try {
            // Throws if WhatsApp is not installed
            packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);

            // Uri.encode turns the spaces in the message into %20 so the text survives as one
            // query parameter.
            String url = "https://api.whatsapp.com/send?phone=10000000000&text="
                    + Uri.encode("I have a problem in Adult Content Blocker");

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(this, "WhatsApp not installed", Toast.LENGTH_SHORT).show();
        }
    }

    private void sendHelpEmail() {
        String recipient = "support@mail.example";
        String subject = "I have a problem in Adult Content Blocker";

        // A mailto URI with ACTION_SENDTO limits handlers to email apps; the subject is encoded so
        // its spaces stay valid in the query.
        Uri uri = Uri.parse("mailto:" + recipient + "?subject=" + Uri.encode(subject));

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(uri);

        // If no email app exists, the exception is only logged and the user sees nothing.
        try {
            startActivity(Intent.createChooser(intent, "Choose an Email client:"));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * This only hides the panel; when the service is off, the panel keeps the visibility set in
     * the layout.
     */
    private void checkAccessibilityPermission() {
        if (isAccessibilityServiceEnabled(this, AppAccessibilityService.class)) {
            if (ll_permission != null) {
                ll_permission.setVisibility(LinearLayout.GONE);
            }
        }
    }

    private void requestAccessibilityPermission() {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        // Settings are opened in a new task, and polling starts right after, while the settings
        // screen is in front.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        // Poll until the service is enabled
        startAccessibilityPermissionChecker();
    }


    /**
     * Reads the secure ENABLED_ACCESSIBILITY_SERVICES setting, a colon-separated list of flattened
     * component names, and compares each entry case-insensitively with this service's
     * "package/class" name. A match counts only when the global ACCESSIBILITY_ENABLED flag is 1.
     * For example, "x.y/x.y.S:" followed by this service's name matches on the second entry.
     */
    private boolean isAccessibilityServiceEnabled(Context context, Class<? extends AppAccessibilityService> service) {
        String expectedComponent = new ComponentName(context, service).flattenToString();
        String enabledServices = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // Defaults to 0 when the setting is absent, which counts as disabled.
        int accessibilityEnabled = Settings.Secure.getInt(context.getContentResolver(),
                Settings.Secure.ACCESSIBILITY_ENABLED, 0);

        if (accessibilityEnabled == 1 && enabledServices != null) {
            for (String enabledService : enabledServices.split(":")) {
                if (enabledService.equalsIgnoreCase(expectedComponent)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Checks once right away, then again every ACCESSIBILITY_CHECK_DELAY ms on the main thread.
     * Rescheduling stops once the service is found enabled or the screen is destroyed.
     */
    private void startAccessibilityPermissionChecker() {
        if (isCheckingAccessibility) {
            // Already started
            return;
        }
        isCheckingAccessibility = true;

        // A Handler built here posts to the main looper, so the Runnable below may touch views
        // directly.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The first check runs as soon as the posted Runnable executes, and each later
                // check runs one delay after the previous one.
                if (isAccessibilityServiceEnabled(WebsiteBlockerActivity.this, AppAccessibilityService.class)) {
                    // Service is enabled, hide the layout
                    if (ll_permission != null) {
                        ll_permission.setVisibility(LinearLayout.GONE);
                    }
                    // No transition animation
                    overridePendingTransition(0, 0);
                } else if (!isDestroyed()) {
                    // Still not enabled, check again after delay
                    handler.postDelayed(this, ACCESSIBILITY_CHECK_DELAY);
                }

            }
        });
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // For non-subscribers, an interstitial is shown after back navigation, if one has finished
        // loading.
        if (!isUserSubscribed) {
            InterstitialAdManager.showIfReady(WebsiteBlockerActivity.this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The subscription flag is read again on each resume, so a change made on another screen
        // applies when the user returns here.
        SharedPreferences prefs = getSharedPreferences("app_prefs_sub", MODE_PRIVATE);
        isUserSubscribed = prefs.getBoolean("IS_USER_SUBSCRIBED", false);
        if (!isUserSubscribed) {
            // Ads are loaded again on each resume for non-subscribers, so one may be ready when
            // the user navigates back.
            InterstitialAdManager.loadAll(this);
        }
    }
}
