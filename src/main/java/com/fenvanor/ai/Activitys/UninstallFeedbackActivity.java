/*
 * Shows an exit feedback form whose prompt is typed out one character at a time. Send passes
 * non-empty text plus the device model to WhatsApp as a prefilled message; skip opens this app's
 * system App info page; a close control, revealed after 3 seconds, returns to MainActivity and
 * finishes this screen. The subscription flag, read once in onCreate, decides whether ads are
 * loaded and shown on skip. The shared handler field runs the typing animation by posting the same
 * runnable again after each character.
 */
package com.fenvanor.ai.Activitys;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.fenvanor.ai.Ads.InterstitialAdManager;
import com.fenvanor.ai.R;

public class UninstallFeedbackActivity extends AppCompatActivity {

    private EditText etFeedback;
    private TextView tv_feedback_message;
    /**
     * Created along with the activity on the main thread, so the typing runnable may append to the
     * TextView directly.
     */
    private Handler handler = new Handler();
    /**
     * Milliseconds per character; for example, a 120-character prompt takes about 3 seconds to
     * type out.
     */
    private long typingDelay = 25;
    private LinearLayout ll_close_un;

    private boolean isUserSubscribed;

    private Runnable waitingRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_uninstall_feedback_);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        SharedPreferences sharedPreferences = getSharedPreferences("app_prefs_sub", Context.MODE_PRIVATE);
        isUserSubscribed = sharedPreferences.getBoolean("IS_USER_SUBSCRIBED", false);

        if (!isUserSubscribed) {
            InterstitialAdManager.loadAll(this);
        }

        etFeedback = findViewById(R.id.et_feedback);
        ll_close_un = findViewById(R.id.ll_close_un);

        tv_feedback_message = findViewById(R.id.tv_feedback_message);

        LinearLayout btnSend = findViewById(R.id.btn_send_uninstall);
        LinearLayout btnSkip = findViewById(R.id.btn_skip_uninstall);

        // The close control appears only after 3000 ms.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ll_close_un.setVisibility(View.VISIBLE);
            }
        }, 3000);

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimming makes whitespace-only input count as empty, which shows a toast instead
                // of sending.
                String feedback = etFeedback.getText().toString().trim();
                if (!feedback.isEmpty()) {
                    sendFeedbackToWhatsApp(feedback);
                } else {
                    Toast.makeText(UninstallFeedbackActivity.this, "Please enter your feedback", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // App info is opened first; the ad, if one is ready, is shown on top of it.
                openAppInfo();

                if (!isUserSubscribed) {
                    InterstitialAdManager.showIfReady(UninstallFeedbackActivity.this);
                }
            }
        });

        ll_close_un.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(UninstallFeedbackActivity.this, MainActivity.class);
                    startActivity(intent);
                    // Finishing removes this screen from the back stack, so back from MainActivity
                    // does not return here.
                    finish();
                } catch (android.content.ActivityNotFoundException anfe) {
                    Toast.makeText(UninstallFeedbackActivity.this, "something went wrong!", Toast.LENGTH_SHORT).show();
                    anfe.printStackTrace();
                }
            }
        });

        // animateText advances by Java char, so the escaped surrogate pair in this text is
        // appended in two steps.
        animateText(tv_feedback_message,
                "FenvaNor’s feeling a little lonely \uD83E\uDD7A right now... Care to drop us a line before you go? We promise we’ll use it for good!");
    }

    private void sendFeedbackToWhatsApp(String feedback) {
        String device = android.os.Build.MODEL;
        // Produces e.g. "Device: <model>\nFeedback: <text>"; Uri.encode later turns the newline
        // into %0A for the link.
        String message = "Device: " + device + "\nFeedback: " + feedback;

        try {
            getPackageManager().getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
            String url = "https://api.whatsapp.com/send?phone=15555550123&text=" + Uri.encode(message);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(this, "WhatsApp not installed", Toast.LENGTH_SHORT).show();
        }
    }

    private void openAppInfo() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Builds a "package:<this app's package name>" URI so the settings page opens for this
        // app.
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    // Types the text into the view one character at a time
    private void animateText(final TextView tv, final String fullText) {
        tv.setText("");
        // A one-element array lets the anonymous Runnable update the position, since captured
        // locals must be effectively final.
        final int[] index = {0};

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Each run appends one char and posts itself again; it stops when the index
                // reaches the length, and an empty string appends nothing.
                if (index[0] < fullText.length()) {
                    tv.append(String.valueOf(fullText.charAt(index[0])));
                    index[0]++;
                    handler.postDelayed(this, typingDelay);
                }
            }
        };
        handler.post(runnable);
    }
}
