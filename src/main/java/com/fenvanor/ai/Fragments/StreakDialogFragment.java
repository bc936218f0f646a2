/*
 * Shows a full-screen celebration dialog for a streak length passed in through the newInstance
 * arguments. onViewCreated slides in the count, and when that animation ends it plays a sound and
 * a vibration pattern, while a main-thread Handler types out a percentile message one character at
 * a time. The share button draws the dialog window into a PNG in the cache directory and hands it
 * to a share chooser through a FileProvider URI. The rate button opens the app's store listing.
 * The MediaPlayer field is shared between the animation callback and onDestroyView, which releases
 * it when the view goes away.
 */
package com.fenvanor.ai.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.fenvanor.ai.Class.WindowInsetsHelper;
import com.fenvanor.ai.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A DialogFragment that shows a full-page celebration for a given streak.
 * Uses a MediaPlayer to play a completion sound.
 */
public class StreakDialogFragment extends DialogFragment {

    /**
     * Bundle key under which newInstance stores the streak and onViewCreated reads it back, so
     * both must use this same key.
     */
    private static final String ARG_STREAK = "arg_streak";

    /**
     * Milliseconds between typed characters, so an 80-character message takes about 80 × 30 = 2400
     * ms to finish.
     */
    private static final long TYPING_DELAY = 30;
    /**
     * Bound to the main looper so each typing step runs on the UI thread and can touch the
     * TextView.
     */
    private Handler typingHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the current typing loop so typeText can cancel a previous run before it starts a new
     * one.
     */
    private Runnable typingRunnable;

    /**
     * MediaPlayer for the completion sound.
     */
    private MediaPlayer mp;

    // Hard-coded percentile mappings
    private static final Map<Integer, String> STREAK_PERCENTILES = new HashMap<>();
    static {
        // Lookup is by exact key, so only these listed streak lengths get their own figure, and
        // any other length, such as 8, falls back to the default used in onViewCreated.
        STREAK_PERCENTILES.put(3,   "50%");
        STREAK_PERCENTILES.put(7,   "30%");
        STREAK_PERCENTILES.put(14,  "20%");
        STREAK_PERCENTILES.put(21,  "10%");
        STREAK_PERCENTILES.put(30,  "5%");
        STREAK_PERCENTILES.put(45,  "3%");
        STREAK_PERCENTILES.put(60,  "2%");
        STREAK_PERCENTILES.put(75,  "1.5%");
        STREAK_PERCENTILES.put(90,  "1%");
        STREAK_PERCENTILES.put(105, "0.8%");
        STREAK_PERCENTILES.put(120, "0.5%");
        STREAK_PERCENTILES.put(150, "0.2%");
        STREAK_PERCENTILES.put(180, "0.1%");
        STREAK_PERCENTILES.put(210, "0.05%");
        STREAK_PERCENTILES.put(240, "0.04%");
        STREAK_PERCENTILES.put(270, "0.03%");
        STREAK_PERCENTILES.put(300, "0.02%");
        STREAK_PERCENTILES.put(330, "0.02%");
        STREAK_PERCENTILES.put(365, "0.01%");
        STREAK_PERCENTILES.put(547, "0.006%");
        STREAK_PERCENTILES.put(730, "0.005%");
        STREAK_PERCENTILES.put(912, "0.002%");
        STREAK_PERCENTILES.put(1095,"0.001%");
    }

    /**
     * Factory method to create a new instance of this fragment.
     */
    public static StreakDialogFragment newInstance(int streak) {
        // The streak goes through arguments rather than a constructor so it survives fragment
        // re-creation, because the framework restores arguments and builds the fragment with the
        // public no-argument constructor.
        Bundle args = new Bundle();
        args.putInt(ARG_STREAK, streak);
        StreakDialogFragment fragment = new StreakDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The style has to be set in onCreate, before the dialog is created, for the fullscreen
        // overlay theme to take effect.
        super.onCreate(savedInstanceState);
        // Use a theme that makes it full-screen with no title background
        setStyle(STYLE_NORMAL, R.style.FullscreenOverlayTheme);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate your “full-page” layout
        return inflater.inflate(R.layout.dialog_streak_fullscreen, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Get the streak from arguments
        int streak = requireArguments().getInt(ARG_STREAK);

        // Close icon
        View ivClose = view.findViewById(R.id.ivClose);
        ivClose.setOnClickListener(v -> dismiss());

        LinearLayout linearLayout = view.findViewById(R.id.card);
        WindowInsetsHelper.applyWindowInsets(linearLayout);

        TextView tvStreakCount = view.findViewById(R.id.tvStreakCount);
        tvStreakCount.setText(String.valueOf(streak));

        // Animation listener
        Animation animSlideDown = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_down);
        // Sound and vibration wait for the slide-down to finish, so they start once the count has
        // settled into place.
        animSlideDown.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation) {
                Context context = requireContext();
                // MediaPlayer.create returns a player that is already prepared, so start can
                // follow right away, and the completion listener frees the player once the sound
                // ends.
                mp = MediaPlayer.create(context, R.raw.complete_notification);
                mp.setOnCompletionListener(MediaPlayer::release);
                mp.start();

                Vibrator vibrator;
                // API 31 and later get the default vibrator through VibratorManager, and older
                // releases use the single vibrator service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    VibratorManager vibratorManager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                    vibrator = (vibratorManager == null) ? null : vibratorManager.getDefaultVibrator();
                } else {
                    vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                }

                if (vibrator != null && vibrator.hasVibrator()) {
                    // Timings and amplitudes pair up index by index, each holding its amplitude
                    // for that many milliseconds with 0 as a pause, so the pattern runs 1100 ms in
                    // total and peaks at 255.
                    long[] timings = {50, 580, 20, 100, 10, 40, 40, 80,170, 10};
                    int[] amplitudes = {0, 150, 0, 200, 0, 255, 0, 200,0, 150};
                    // A repeat index of -1 plays the waveform once.
                    VibrationEffect effect = VibrationEffect.createWaveform(timings, amplitudes, -1);
                    vibrator.vibrate(effect);
                }
            }
            @Override public void onAnimationRepeat(Animation animation) {}
        });
        tvStreakCount.startAnimation(animSlideDown);

        // “Among the top X% of users…” with typing
        TextView tvPercentileDesc = view.findViewById(R.id.tvPercentile);
        // Example: a streak of 7 shows "30%", while 8 has no entry and shows "0.01%".
        String topX = STREAK_PERCENTILES.getOrDefault(streak, "0.01%");
        String fullText = "Congratulations! You’re among the " + topX +
                " of users who’ve completed a " + streak + "-day streak.";
        typeText(tvPercentileDesc, fullText);

        // Share Button
        View btnShare = view.findViewById(R.id.btnShare);
        btnShare.setOnClickListener(v -> {
            try {
                // getUriForFile accepts the file only if the "<package>.fileprovider" authority
                // and a path covering the screen_shots cache folder are declared in the provider
                // configuration.
                File screenshot = captureDialogScreenshot();
                // Get the URI through the app's FileProvider
                Uri imageUri = FileProvider.getUriForFile(
                        requireContext(),
                        requireContext().getPackageName() + ".fileprovider",
                        screenshot
                );
                // Build the share intent
                String playStoreUrl = "https://play.google.com/store/apps/details?id=" +
                        requireContext().getPackageName();
                String shareText = "Celebrating my Minimalistic Phone streak today! 🎉\n\n" +
                        "With less time on my phone, I’m enjoying more of life.\n" +
                        "You can try it too:\n" + playStoreUrl;
                // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI of
                // the cache file, which it could not open by path.
                Intent shareIntent = new Intent(Intent.ACTION_SEND)
                        .setType("image/png")
                        .putExtra(Intent.EXTRA_STREAM, imageUri)
                        .putExtra(Intent.EXTRA_TEXT, shareText)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startActivity(Intent.createChooser(shareIntent, "Share your streak"));
            } catch (IOException e) {
                // Only an IOException from writing the PNG is caught here, and the toast shows its
                // message.
                Toast.makeText(getContext(), "Something went wrong! Error: " + e.getMessage(),
                        Toast.LENGTH_SHORT).show();
            }
        });

        // Rate the App
        View btnRate = view.findViewById(R.id.btnRate);
        // The market: scheme targets an installed store app, and when no activity resolves it the
        // https listing page is opened instead.
        btnRate.setOnClickListener(v -> {
            final String appPackageName = requireContext().getPackageName();
            // Deep link to the Play Store
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackageName));

            // Check if the Play Store app is available
            if (intent.resolveActivity(requireContext().getPackageManager()) == null) {
                // If no Play Store app is found, open in a web browser
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
            }
            startActivity(intent);
        });
    }

    /**
     * Types out a String character by character in the given TextView.
     */
    private void typeText(final TextView textView, final String textToType) {
        // If we already have a typing runnable in progress, cancel it
        if (typingRunnable != null) {
            // Removing the callbacks stops the old loop, because each step posts itself again and
            // would otherwise keep appending to the view.
            typingHandler.removeCallbacks(typingRunnable);
        }

        // A one-element array lets the anonymous Runnable advance the index across runs, since
        // captured locals must be effectively final.
        final int[] index = {0};
        textView.setText(""); // Start empty

        typingRunnable = new Runnable() {
            @Override
            public void run() {
                // The loop ends by not posting itself again once every character has been
                // appended.
                if (index[0] < textToType.length()) {
                    textView.append(Character.toString(textToType.charAt(index[0])));
                    index[0]++;
                    typingHandler.postDelayed(this, TYPING_DELAY);
                }
            }
        };

        // The first character appears on the next main-thread cycle, and each later one follows
        // after TYPING_DELAY ms.
        typingHandler.post(typingRunnable);
    }

    /**
     * Ensures this dialog is truly full screen.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // Setting MATCH_PARENT after super.onStart, once the dialog window exists, makes the
        // window fill the screen's width and height.
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Captures a screenshot of the current dialog, returning a File.
     */
    private File captureDialogScreenshot() throws IOException {
        View root = getDialog().getWindow().getDecorView();
        // ARGB_8888 uses 4 bytes per pixel, so a 1080 × 2400 window takes about 10.4 MB of memory
        // for this bitmap.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // Drawing the decor view renders the whole dialog window, as it is currently displayed,
        // into the bitmap.
        root.draw(canvas);

        // Save to cache
        File cacheDir = new File(requireContext().getCacheDir(), "screen_shots");
        // The mkdirs result is not checked, so a folder that cannot be created surfaces as an
        // IOException when the stream opens.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        // The timestamp gives each share its own file name, so earlier screenshots remain in the
        // cache folder.
        File file = new File(cacheDir, "streak_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the field after release means a later call here finds null and does not release
        // the same player again.
        if (mp != null) {
            mp.release();
            mp = null;
        }
    }
}
