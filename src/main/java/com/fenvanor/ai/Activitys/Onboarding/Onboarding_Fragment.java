package com.fenvanor.ai.Activitys.Onboarding;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fenvanor.ai.Class.Utils.VibrationUtil;
import com.fenvanor.ai.R;

/**
 * ===| Onboarding
 * The entry point for the app's onboarding process.
 * 1. Prompt users to enable usage permissions during a guided onboarding flow.
 * 2. Display instructions and trigger the permission request when the onboarding starts.
 * 3. Check again whether the permission was granted when the user returns and navigate to the calculate us.
 */
public class Onboarding_Fragment extends Fragment {
    private TextView first_text; // Holds the text displayed on the screen.
    private Button continueButton; // Button that allows the user to continue with the next step.
    private ImageView audioToggleButton; // Button to toggle the audio on/off.
    private MediaPlayer mediaPlayer; // MediaPlayer used to handle the audio playback.
    private boolean isAudioEnabled; // Flag to track whether the audio is enabled or muted.
    private Handler pollingHandler = new Handler(); // Handler to schedule repeated tasks
    /**
     * Runs the typing and button-reveal callbacks; all of them are cleared in onDestroyView
     * because they touch this view's widgets.
     */
    private Handler handler = new Handler();
    private Runnable checkPermissionRunnable = null;
    private Dialog permissionDialog; // The usage access popup, dismissed with the view.
    private boolean isPermissionRequested = false; // Set when the settings screen is opened from the popup.


    private Runnable typingRunnable;  // Runnable for simulating typing effect with delay
    private Runnable buttonRunnable;

    // Array of messages to display sequentially.
    private String[] texts = {
            "Hey, FenvaNor! On average, users reduce their screen time by 2-3 hours daily.",
            "First, help us calculate your screen time."
    };

    /**
     * Only ever 0 or 1. It picks the message and what the button does; onResume moves on only at
     * 1, after the settings screen was opened.
     */
    private int textIndex = 0; // Tracks the current index of the text being displayed.
    /**
     * A 40-character message takes about 2 seconds to type.
     */
    private long typingDelay = 50L; // Delay between showing each character in the animation (in milliseconds).
    private boolean isTyping = false; // Flag to track whether the typing animation is in progress.

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_onboarding, container, false);

        // Initialize UI components
        first_text = view.findViewById(R.id.first_text);
        continueButton = view.findViewById(R.id.continue_Onboarding);
        audioToggleButton = view.findViewById(R.id.sound_tutorial_img);

        // Retrieve audio enabled state from SharedPreferences
        SharedPreferences preferences = getContext().getSharedPreferences("onboarding_prefs", Context.MODE_PRIVATE);
        // Defaults to on until the user first toggles it; the choice is kept across launches.
        isAudioEnabled = preferences.getBoolean("audio_enabled", true);  // default is true
        updateAudioToggleButtonIcon();

        // Set up the toggle button for audio control
        audioToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getContext() is null once the fragment is detached, so taps arriving then are
                // ignored.
                if(isAdded()) {
                    isAudioEnabled = !isAudioEnabled; // Toggle audio state
                    updateAudioToggleButtonIcon(); // Update button icon

                    // Save the new audio state to SharedPreferences
                    SharedPreferences preferences = getContext().getSharedPreferences("onboarding_prefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("audio_enabled", isAudioEnabled);
                    editor.apply();

                    // If audio is not enabled, stop the current audio
                    if (!isAudioEnabled) {

                        stopAudio();
                    }

                }
            }
        });

        // Stays hidden until buttonRunnable reveals it.
        continueButton.setVisibility(View.GONE);
        // Reset displayed text
        first_text.setText("");

        // Start the typing animation with the current text and its button text
        startTypingAnimation(texts[textIndex], textIndex == 0 ? "Let's Start" : "Calculate",
                textIndex == 0 ? R.raw.hey_fenvanor : R.raw.first_help_us);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded()){
                    Context context = getContext();
                    if (context == null) return;

                    VibrationUtil.vibrate(context, 50);  // Vibrate for 50ms

                    stopAudio();  // Stop any currently playing audio

                    // Remove both typing and button runnables from the handler
                    if (typingRunnable != null) {
                        handler.removeCallbacks(typingRunnable);
                    }

                    // Remove button-related callbacks to prevent delayed button showing
                    if (buttonRunnable != null) {
                        handler.removeCallbacks(buttonRunnable);
                    }

                    // Hiding the button until the next reveal stops a quick second tap from
                    // skipping a step.
                    hideButton();

                    // Handle screen flow based on text index
                    if (textIndex == 0) {
                        // Move to the next instruction text and start its typing animation
                        textIndex++;
                        startTypingAnimation(texts[textIndex], "Calculate", R.raw.first_help_us);
                    } else if (textIndex == 1) {
                        // Check if usage stats permission is already granted
                        if (isUsageStatsPermissionGranted()) {
                            navigateToCalculateUSActivity(); // Navigate directly to Calculate_US_Activity
                        } else {
                            // Show permission popup  request permission to access usage stats
                            showPermissionPopup();
                        }
                    }
                }
            }
        });

        return view;
    }

    /**
     * Starts the typing animation for a given text.
     * @param text The text to display with a typing effect.
     * @param buttonText The text to set for the "Continue" button.
     * @param audioResId Audio resource to play during the animation.
     */
    private void startTypingAnimation(String text, final String buttonText, int audioResId) {
        // Releases the previous player before the field is overwritten, so only one player exists
        // at a time.
        stopAudio(); // Stop any currently playing audio

        // Start playing the audio for the current text if enabled
        if (isAudioEnabled) {
            mediaPlayer = MediaPlayer.create(getContext(), audioResId);
            mediaPlayer.start();
        }

        isTyping = true; // Start typing animation
        first_text.setText(""); // Clear previous text

        // Remove any pending callbacks to avoid glitches
        if (typingRunnable != null) {
            // Without this, characters from the previous message would keep being appended
            // alongside the new one.
            handler.removeCallbacks(typingRunnable);
        }
        if (buttonRunnable != null) {
            handler.removeCallbacks(buttonRunnable);
        }

        // Anonymous classes can only capture effectively final locals; a one-element array lets
        // the counter change between runs.
        final int[] index = {0}; // Tracks character position in the text

        // Runnable to animate the text character by character
        typingRunnable = new Runnable() {
            @Override
            public void run() {
                if (index[0] < text.length()) {
                    first_text.append(String.valueOf(text.charAt(index[0]))); // Add next character
                    index[0]++;
                    // Reposts the same instance, so removeCallbacks(typingRunnable) cancels the
                    // whole chain at any point.
                    handler.postDelayed(this, typingDelay); // Schedule next character
                } else {
                    isTyping = false; // Typing finished
                }
            }
        };

        // Start the typing animation
        handler.postDelayed(typingRunnable, typingDelay);

        // Runnable to show the button after a fixed delay
        buttonRunnable = new Runnable() {
            @Override
            public void run() {
                showButtonWithAnimation(buttonText); // Show the button with animation
            }
        };

        // Delay for showing the button
        handler.postDelayed(buttonRunnable, 1000);
    }

    /**
     * Shows the "Continue" button with a fade-in animation.
     * @param buttonText Text to set on the button.
     */
    private void showButtonWithAnimation(String buttonText) {
        continueButton.setText(buttonText);
        continueButton.setVisibility(View.VISIBLE);

        // Apply a fade-in animation to the button
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(500);
        continueButton.startAnimation(fadeIn);
    }

    /**
     * Hides the "Continue" button.
     */
    private void hideButton() {
        continueButton.setVisibility(View.GONE);
    }

    /**
     * Stops any currently playing audio and releases the MediaPlayer resources.
     */
    private void stopAudio() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            // Nulled after release so a repeated call does nothing, instead of calling isPlaying()
            // on a released player.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Updates the audio toggle button icon based on the audio enable state.
     */
    private void updateAudioToggleButtonIcon() {
        if (isAudioEnabled) {
            audioToggleButton.setImageResource(R.drawable.volume);
        }else {
            audioToggleButton.setImageResource(R.drawable.volume_mute);
        }

    }

    /**
     * Requests the usage stats permission from the user by navigating to the system settings screen.
     */
    private void requestUsageStatsPermission() {
        if (!isAdded()) return;

        Context context = getContext();
        if (context == null) return;

        isPermissionRequested = true;
        try {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            // The package URI asks for this app's own entry. If starting it throws, the catch
            // opens the general list instead.
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Ensure the Intent starts from a non-activity context

            // Start the settings screen for usage stats permission
            context.startActivity(intent);
        } catch (Exception e) {
            // Fallback to generic usage access settings if specific app permissions screen fails
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            // No catch here: if this also fails, the exception leaves the click handler.
            context.startActivity(intent);
        }
    }

    /**
     * Checks if the usage stats permission is granted by the user.
     * @return True if usage stats permission is granted, false otherwise.
     */
    private boolean isUsageStatsPermissionGranted() {
        if (!isAdded()) return false;

        Context context = getContext();
        FragmentActivity activity = getActivity();

        if (context == null || activity == null) return false;

        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow returns a mode instead of throwing when the op is denied.
        int mode = appOps.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(),
                activity.getPackageName()
        );
        // Only MODE_ALLOWED counts; MODE_DEFAULT and every other mode are treated as not granted.
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Navigates to Calculate_US_Activity after permission is granted.
     */
    private void navigateToCalculateUSActivity() {
        if (!isAdded()) return;

        FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;

        stopAudio();
        // Calculate_US_Activity is that screen.
        startActivity(new Intent(activity, Calculate_US_Activity.class));
    }

    /**
     * Lifecycle method triggered when the fragment resumes.
     * Checks for permission again after the settings screen and navigates if granted.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Check permission again when returning to the fragment
        if (isPermissionRequested && textIndex == 1 && isUsageStatsPermissionGranted()) {
            isPermissionRequested = false;
            navigateToCalculateUSActivity();
        }
    }

    /**
     * Lifecycle method triggered when the fragment's view is destroyed.
     * Cleans up any ongoing handlers and callbacks, the voice and the permission popup.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Remove all pending callbacks to prevent memory leaks
        handler.removeCallbacksAndMessages(null);
        stopAudio();
        if (permissionDialog != null) {
            permissionDialog.dismiss();
        }

        // Stop any ongoing polling
        if (pollingHandler != null && checkPermissionRunnable != null) {
            pollingHandler.removeCallbacks(checkPermissionRunnable);
        }
    }


    /**
     * Shows a custom popup explaining and requesting usage stats permission.
     */
    private void showPermissionPopup() {

        Context ctx = getContext();
        if (ctx == null) return;

        // Inflate the custom popup layout
        View popupView = LayoutInflater.from(ctx).inflate(R.layout.popup_usages_permission, null, false);

        // Create a dialog with full-screen layout
        Dialog dialog = new Dialog(ctx);
        permissionDialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(popupView);
        // The window fills the screen and its background is cleared, so the popup layout draws its
        // own backdrop.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Handle popup content clicks (no dismissal)
        popupView.findViewById(R.id.ll_popup).setOnClickListener(v -> {});

        // Handle "Allow" button click - vibrate and request permission
        popupView.findViewById(R.id.btnAllow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded()) {  // Check if the fragment is added before using getContext()
                    VibrationUtil.vibrate(requireContext(), 50);  // Vibrate for 50 milliseconds
                }
                // Runs even when the vibration was skipped; requestUsageStatsPermission does its
                // own isAdded check.
                requestUsageStatsPermission();
                dialog.dismiss();
            }
        });

        // Handle privacy link tap to open privacy policy in browser
        popupView.findViewById(R.id.tvPrivacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Create an intent to open the privacy policy URL in a browser
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://sites.example/privacy-policy/"));
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException error) {
                    // Uses the context captured when the popup was built, not a fresh
                    // getContext().
                    Toast.makeText(ctx, "something went wrong!", Toast.LENGTH_SHORT).show();
                    error.printStackTrace();
                }
            }
        });


        // Display the popup
        dialog.show();
    }


}
