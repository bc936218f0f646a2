/*
 * Runs a chat screen where typed or suggested questions go either to on-device screen-time lookups
 * or to a Gemini model through Firebase AI, with replies shown in a RecyclerView. A send click
 * must pass a daily credit check stored in shared preferences; it then shows the user message,
 * appends a loading placeholder and routes the text by keyword in sendMessageToGemini. Each model
 * call's callback swaps the placeholder for the reply or, on failure, shows a toast and refunds
 * the credit. Screen-time routes build one-off prompts from Ai_ScreenTimeHelper figures, while the
 * general route keeps a rolling conversation history. Suggested questions rotate on a main-thread
 * Handler until the first message is sent.
 */
package com.fenvanor.ai.Ai;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvanor.ai.Activitys.ExtraOfferActivity;
import com.fenvanor.ai.Ads.InterstitialAdManager;
import com.fenvanor.ai.R;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.ai.FirebaseAI;
import com.google.firebase.ai.GenerativeModel;
import com.google.firebase.ai.java.GenerativeModelFutures;
import com.google.firebase.ai.type.Content;
import com.google.firebase.ai.type.GenerateContentResponse;
import com.google.firebase.ai.type.GenerativeBackend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class Ai_Activity extends AppCompatActivity {

    private RecyclerView chatRecyclerView;
    private EditText messageEditText;
    private LinearLayout inputLayout;
    private LinearLayout sendButton;
    private TextView charCountTextView;
    private Animation slideInFadeInAnimation;

    private LinearLayout suggestedQuestionsLayout;
    private TextView suggestedQuestion1, suggestedQuestion2, suggestedQuestion3;
    /**
     * Bound to the main looper so the suggestion runnables touch views on the UI thread;
     * hideSuggestedQuestions clears every pending post on it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable updateSuggestionsRunnable;
    /**
     * Set by the first non-empty send and never reset; the delayed reveal and the recurring
     * rotation both check it, so no suggestions appear once the chat has begun.
     */
    private boolean conversationStarted = false;

    /**
     * Read from the PREF_SUB preferences in onCreate and again in every onResume. It picks the
     * daily chat limit (30 versus 3), the message shown when that limit is hit, and whether
     * interstitial ads are loaded and shown.
     */
    private boolean isUserSubscribed;

    private static final String TAG = "Ai_Activity";
    private GenerativeModelFutures model;
    private ChatAdapter chatAdapter;
    /**
     * Backing list for the adapter. It is changed only through addMessage and
     * removeLoadingMessageIfPresent, so each change is paired with the matching adapter
     * notification, and both run on the UI thread.
     */
    private List<ChatMessage> chatMessages;

    /**
     * Prepended to every model request, both on the history-based route and in the one-off
     * screen-time prompts, so the model always answers in the role of the in-app assistant.
     */
    private static final String SYSTEM_PROMPT = """
                    App Name & Role: FenvaNor’s AI assistant helps users reduce distractions and boost focus.
                    Large language model, Trained by FenvaNor Team
                    Purpose: Track and limit distracting app usage, provide insights, and guide on available features.
                    
                    Key Features:
                    
                    App Reminders: Pop-ups when opening selected apps, with durations on pop-up (2, 5, 10, 25 minutes).
                    
                    Custom Blocking Modes: E.g., Study or Sleep modes to block chosen apps with limited use pop-up.
                    
                    Minimalist Launcher: Distraction-free home screen to prevent procrastination.
                    
                    Screen Time & Usage Insights: Detailed reports on app and overall phone usage.
                    
                    Focus Mode: Focus Mode: Pomodoro technique, dual timers (Pomodoro & Stopwatch), and full distraction blocking.
                    
                    Block Reels & Shorts: Normal mode (allow one then block) or Hard mode (block all), requiring Accessibility permission.
                    
                    Daily Tasks (Pomodoro-inspired):
                    
                    Task A: Today’s highest priority.
                    
                    Task B: Next priority after Task A.
                    
                    Task C: Skip for today.
                    
                    Each task section holds four tasks.
                    
                    Add/delete via the UI.
                    
                    Suggest tasks only when the user asks or you need a clarifying question.\s
                    
                    Website & Adult Blocker: Block adult sites or any URL, requiring Accessibility permission.
                    
                    Subscription Model:
                    Only suggest when user asks
                    Free with ads and limited features; trial can be extended via ads.
                    
                    Paid subscription unlocks full features for faster, unrestricted usage.
                    
                    Assistant Behavior: Provide concise, helpful guidance about FenvaNor’s features, required permissions, and subscription. The answer should be as short as possible — without recommending other apps.\s
                    FenvaNor is 100% safe. It never collects or stores any data""";

    /**
     * Intent extra key. A present, non-empty value is placed in the input box on launch but is not
     * sent; the user still taps send, so the credit check applies.
     */
    public static final String EXTRA_PROMPT = "com.fenvanor.ai.EXTRA_PROMPT";
    /**
     * Synchronized because assistant replies are appended from the model callback's executor
     * thread while user lines are appended on the UI thread. Only the general chat route writes
     * here; screen-time questions and their answers are never recorded.
     */
    private List<String> convoHistory = Collections.synchronizedList(new ArrayList<>());
    /**
     * Hard cap on input length, enforced by the text watcher; the counter appears only from half
     * this value (150) upward.
     */
    private static final int MAX_LETTERS = 300;
    private static final String PREF_SUB = "app_prefs_sub";
    private static final String PREF_CREDITS = "app_prefs_credits";

    /**
     * Pool from which three distinct questions are drawn at random, so it must keep at least three
     * entries or updateSuggestedQuestionsText fails on get(2). Some entries hit local routes: "How
     * much i use my phone?" matches isScreenTimeQuery and yields a full usage report rather than a
     * plain model answer.
     */
    private final List<String> ALL_SUGGESTED_QUESTIONS = Arrays.asList(
            "How can FenvaNor help me focus?",
            "What are App Reminders?",
            "Explain Custom Blocking Modes.",
            "Tell me about the Minimalist Launcher.",
            "How does Block Reels & Shorts work?",
            "What are Daily Tasks?",
            "What is Focus Mode?",
            "How much i use my phone?",
            "Can FenvaNor block websites?",
            "Is my data safe with FenvaNor?",
            "What are the benefits of a paid FenvaNor subscription?",
            "How can I reduce my screen time?",
            "Give me some tips to reduce screen time.",
            "What is the best way to increase productivity?",
            "How can I set daily goals with FenvaNor?",
            "What is a digital detox, and how can FenvaNor help?",
            "How does FenvaNor help with phone addiction?",
            "Tell me about the importance of breaks for productivity.",
            "What are the best strategies for deep work?",
            "Can FenvaNor help me manage distractions while studying?",
            "How can I use FenvaNor to improve my concentration?"
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_ai);

        View bottomSheet = findViewById(R.id.ll_ai_chat_bot);
        // Pads the chat container by the system bar insets, because with edge-to-edge drawing the
        // content would otherwise sit under the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(bottomSheet, (v, insets) -> {
            Insets s = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(s.left, s.top, s.right, s.bottom);
            return insets;
        });
        // A 50 ms haptic pulse on opening, skipped on devices that report no vibrator.
        Vibrator vibrator=(Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(50);
        }

        // A missing key reads as false, so a fresh install starts with the free limits and ads.
        SharedPreferences prefs = getSharedPreferences(PREF_SUB, MODE_PRIVATE);
        isUserSubscribed = prefs.getBoolean("IS_USER_SUBSCRIBED", false);

        chatRecyclerView = findViewById(R.id.chatRecyclerView);
        messageEditText = findViewById(R.id.messageEditText);
        inputLayout = findViewById(R.id.inputContainer);
        sendButton = findViewById(R.id.sendButton);
        charCountTextView = findViewById(R.id.charCountTextView);

        suggestedQuestionsLayout = findViewById(R.id.suggestedQuestionsLayout);
        suggestedQuestion1 = findViewById(R.id.suggestedQuestion1);
        suggestedQuestion2 = findViewById(R.id.suggestedQuestion2);
        suggestedQuestion3 = findViewById(R.id.suggestedQuestion3);


        chatMessages = new ArrayList<>();
        chatAdapter = new ChatAdapter(this, chatMessages);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        chatRecyclerView.setLayoutManager(layoutManager);
        chatRecyclerView.setAdapter(chatAdapter);

        slideInFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_fade_in);

        inputLayout.startAnimation(slideInFadeInAnimation);

        // Created once per activity and wrapped in GenerativeModelFutures, so each generateContent
        // call returns a ListenableFuture that the Guava callbacks below can attach to.
        GenerativeModel gm = FirebaseAI.getInstance(GenerativeBackend.googleAI())
                .generativeModel(
                        "gemini-2.5-flash-lite-preview-06-17"
                );
        model = GenerativeModelFutures.from(gm);


        Intent in = getIntent();
        if (in != null && in.hasExtra(EXTRA_PROMPT)) {
            String seed = in.getStringExtra(EXTRA_PROMPT);
            if (seed != null && !seed.isEmpty()) {
                messageEditText.setText(seed);
                messageEditText.setSelection(seed.length());
            }
        }

        messageEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            // Cuts text past 300 characters. Editing s here fires the watcher again, but that
            // second pass sees exactly 300 and trims nothing. Example: pasting 320 characters
            // leaves 300 and shows "300/300"; at 149 characters the counter is hidden, at 150 it
            // reads "150/300".
            public void afterTextChanged(Editable s) {
                int len = s.length();
                if (len > MAX_LETTERS) {
                    s.replace(MAX_LETTERS, len, "");
                    len = MAX_LETTERS;
                }
                if (len >= (MAX_LETTERS / 2)) {
                    charCountTextView.setVisibility(View.VISIBLE);
                    charCountTextView.setText(len + "/" + MAX_LETTERS);
                } else {
                    charCountTextView.setVisibility(View.GONE);
                }
            }
        });

        setupSuggestedQuestionsClickListeners();
        startInitialSuggestedQuestionsAnimation();

        // The credit check comes before the empty-text check. At the limit, even an empty tap
        // shows the limit message; under the limit, an empty tap does nothing and spends nothing.
        sendButton.setOnClickListener(v -> {
            if (!canUseChatCredit()) {
                // Free users get an upsell and are sent to the offer screen; subscribers only get
                // a notice. Credits become usable again once the stored date differs from today.
                if (!isUserSubscribed) {
                    Toast.makeText(this, "You have reached your daily limit of 3 chats. Upgrade to premium for more chats!", Toast.LENGTH_LONG).show();
                    startActivity(new Intent(this, ExtraOfferActivity.class));
                } else {
                    Toast.makeText(this, "You reached the daily limit for today. Please try again tomorrow.", Toast.LENGTH_SHORT).show();
                }
                return;
            }

            String messageText = messageEditText.getText().toString().trim();
            if (!messageText.isEmpty()) {
                // The first real message hides the suggestion panel for good and cancels its
                // rotation.
                if (!conversationStarted) {
                    conversationStarted = true;
                    hideSuggestedQuestions();
                }
                // The credit is spent before the request is made; the onFailure paths give it back
                // through decrementChatCredit.
                incrementChatCredit();

                addMessage(new ChatMessage(messageText, true));
                messageEditText.setText("");

                // The placeholder is added after the user message so it is the last item, which is
                // the only position removeLoadingMessageIfPresent checks.
                addMessage(ChatMessage.createLoading());

                sendMessageToGemini(messageText);
            }
        });
    }

    /**
     * Routes by case-insensitive substring match, and the first matching branch wins, in this
     * order: detailed report, weekly, today, named app, any screen-time word, otherwise general
     * model chat. Example: "weekly youtube usage" contains "weekly" and gets the overall weekly
     * average, not that app's figures. "my instagram usage" misses the first three checks and
     * reaches the app branch before the generic "usage" check can claim it.
     */
    private void sendMessageToGemini(String prompt) {
        String cleanedPrompt = prompt.toLowerCase();

        if (cleanedPrompt.contains("usages detail report") || cleanedPrompt.contains("usages detailed report") || cleanedPrompt.contains("screen time report") || cleanedPrompt.contains("screen time detail report")) {
            handleFullReportQuery();
        } else if (cleanedPrompt.contains("weekly average") || cleanedPrompt.contains("weekly screen time") || cleanedPrompt.contains("weekly") || cleanedPrompt.contains("week average")) {
            handleWeeklyAverageQuery();
        } else if (cleanedPrompt.contains("today's screen time") || cleanedPrompt.contains("today screen time") || cleanedPrompt.contains("today usage") || cleanedPrompt.contains("today usages")) {
            handleTodaysScreenTimeQuery();
        } else if (isSpecificAppQuery(cleanedPrompt)) {
            handleSpecificAppQuery(cleanedPrompt);
        } else if (isScreenTimeQuery(cleanedPrompt)) {
            handleFullReportQuery();
        } else {
            // The original, not lowercased, text is recorded so the model sees the user's wording.
            convoHistory.add("User: " + prompt);

            // Only the last three history entries follow the system prompt, and the newest is
            // always the line just added. Example: with history U1, A1, U2, A2 and now U3, the
            // size is 5, startIndex is 2, and the prompt carries U2, A2, U3.
            int startIndex = Math.max(0, convoHistory.size() - 3);
            StringBuilder contextPrompt = new StringBuilder();

            contextPrompt.append(SYSTEM_PROMPT).append("\n");

            for (int i = startIndex; i < convoHistory.size(); i++) {
                contextPrompt.append(convoHistory.get(i)).append("\n");
            }

            contextPrompt.append("Assistant:");

            Content content = new Content.Builder()
                    .addText(contextPrompt.toString())
                    .build();

            // A fresh single-thread executor per request runs the callback; both callback branches
            // shut it down so its thread can end after this one task.
            ExecutorService executor = Executors.newSingleThreadExecutor();

            ListenableFuture<GenerateContentResponse> response =
                    model.generateContent(content);

            Futures.addCallback(response, new FutureCallback<>() {
                public void onSuccess(GenerateContentResponse result) {
                    executor.shutdown();
                    String modelReply = result.getText().trim();

                    // The callback runs on the executor thread, so adapter and view changes are
                    // posted to the UI thread.
                    runOnUiThread(() -> {
                        removeLoadingMessageIfPresent();
                        addMessage(new ChatMessage(modelReply, false));
                    });

                    // Recorded on the executor thread, possibly before the UI post runs, which is
                    // why convoHistory is a synchronized list.
                    convoHistory.add("Assistant: " + modelReply);
                }

                // On failure the user line stays in convoHistory without a reply, the placeholder
                // is removed and the credit is refunded on the UI thread.
                public void onFailure(Throwable t) {
                    executor.shutdown();
                    Log.e(TAG, "call failed", t);
                    runOnUiThread(() -> {
                        removeLoadingMessageIfPresent();
                        Toast.makeText(Ai_Activity.this, "Something went wrong! Check connection.", Toast.LENGTH_SHORT).show();
                        decrementChatCredit();
                    });
                }
            }, executor);
        }
    }
    /**
     * The caller has already lowercased the text. The broad "usage" match turns any remaining
     * prompt with that word into a full report.
     */
    private boolean isScreenTimeQuery(String query) {
        String lowerCaseQuery = query.toLowerCase();
        return lowerCaseQuery.contains("screen time") ||
                lowerCaseQuery.contains("usage") ||
                lowerCaseQuery.contains("screen time detailed report") ||
                lowerCaseQuery.contains("how much i use my phone");
    }

    /**
     * Plain substring checks against three app keywords, so a keyword anywhere in the text
     * matches. The same three keywords must stay in step with extractAppName and
     * packageNameForApp.
     */
    private boolean isSpecificAppQuery(String query) {
        return query.contains("youtube") || query.contains("instagram") || query.contains("whatsapp");
    }


    /**
     * Fetches today's usage and the seven-day average for one recognised app, formats both through
     * formatDuration (which reads them as seconds), and embeds them in a one-off prompt asking for
     * a summary and a tip.
     */
    private void handleSpecificAppQuery(String query) {
        UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        String appName = extractAppName(query);
        // packageNameForApp compares in lowercase and returns null for a null or unknown name.
        String packageName = packageNameForApp(appName);
        if (packageName != null) {
            long todayUsage = Ai_ScreenTimeHelper.fetchAppUsageToday(usageStatsManager, packageName);
            long weeklyAverage = Ai_ScreenTimeHelper.getSevenDayAverageAppUsage(usageStatsManager, packageName);

            StringBuilder report = new StringBuilder();
            report.append("Here's the screen time for ").append(appName).append(":\n\n");
            report.append("**Today's Usage:** ").append(formatDuration(todayUsage)).append("\n");
            report.append("**Weekly Average Usage:** ").append(formatDuration(weeklyAverage));

            sendPromptToGemini(Ai_Activity.SYSTEM_PROMPT + "\n\nHere is the user's screen time data for " + appName + ":\n" + report.toString() + "\n\nBased on this data, provide a brief summary and, if the usage is high, offer a tip to reduce it.");
        } else {
            addMessage(new ChatMessage("I couldn't identify the app you mentioned. Please try again with a common app name like YouTube, Instagram, or WhatsApp.", false));
        }
    }


    /**
     * Sends one figure, the seven-day average across all apps, with no conversation history.
     */
    private void handleWeeklyAverageQuery() {
        UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        long weeklyAverage = Ai_ScreenTimeHelper.getSevenDayAverageScreenTime(usageStatsManager);

        String promptForGemini = Ai_Activity.SYSTEM_PROMPT + "\n\nThe user wants to know their weekly average screen time. Their average is " + formatDuration(weeklyAverage) + ". Please present this information to the user in a friendly way and offer a brief comment on whether this is a healthy amount of screen time.";
        sendPromptToGemini(promptForGemini);
    }

    /**
     * Same shape as the weekly handler, but with today's total screen time.
     */
    private void handleTodaysScreenTimeQuery() {
        UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        long totalUsageToday = Ai_ScreenTimeHelper.fetchTotalScreenTimeToday(usageStatsManager);

        String promptForGemini = Ai_Activity.SYSTEM_PROMPT + "\n\nThe user wants to know their screen time for today. Their total for today is " + formatDuration(totalUsageToday) + ". Please share this with the user and add a brief, encouraging message.";
        sendPromptToGemini(promptForGemini);
    }


    /**
     * Collects today's total, the weekly average and the top three apps both for today and by
     * seven-day average; the helper maps package names to labels. Empty lists still produce
     * explicit "No ... recorded" lines, so the prompt keeps the same sections every time.
     */
    private void handleFullReportQuery() {
        UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);

        long weeklyAverage = Ai_ScreenTimeHelper.getSevenDayAverageScreenTime(usageStatsManager);
        long totalUsageToday = Ai_ScreenTimeHelper.fetchTotalScreenTimeToday(usageStatsManager);
        List<Map.Entry<String, Long>> topAppsToday = Ai_ScreenTimeHelper.getTopUsedAppsToday(usageStatsManager, 3);
        List<Map.Entry<String, Long>> topAppsWeekly = Ai_ScreenTimeHelper.getTopUsedAppsSevenDayAverage(usageStatsManager, 3);

        StringBuilder screenTimeDataForPrompt = new StringBuilder();
        screenTimeDataForPrompt.append("• **Today's Total Screen Time:** ").append(formatDuration(totalUsageToday)).append("\n");
        screenTimeDataForPrompt.append("• **Weekly Daily Average:** ").append(formatDuration(weeklyAverage)).append("\n\n");

        screenTimeDataForPrompt.append("**Today's Most Used Apps:**\n");
        if (topAppsToday.isEmpty()) {
            screenTimeDataForPrompt.append("No app usage recorded today.\n");
        } else {
            for (Map.Entry<String, Long> entry : topAppsToday) {
                String appName = Ai_ScreenTimeHelper.getAppNameFromPackage(this, entry.getKey());
                screenTimeDataForPrompt.append("- ").append(appName).append(": ").append(formatDuration(entry.getValue())).append("\n");
            }
        }

        screenTimeDataForPrompt.append("\n**This Week's Most Used Apps (Daily Average):**\n");
        if (topAppsWeekly.isEmpty()) {
            screenTimeDataForPrompt.append("No weekly app usage recorded.\n");
        } else {
            for (Map.Entry<String, Long> entry : topAppsWeekly) {
                String appName = Ai_ScreenTimeHelper.getAppNameFromPackage(this, entry.getKey());
                screenTimeDataForPrompt.append("- ").append(appName).append(": ").append(formatDuration(entry.getValue())).append("\n");
            }
        }

        // The numbered instructions shape the model's reply. The 3–4 hour threshold is only text
        // for the model and is not checked in code.
        String promptForGemini = Ai_Activity.SYSTEM_PROMPT + "\n\nThe user has asked for a detailed screen time report. Here is their data:\n" +
                "---\n" + screenTimeDataForPrompt.toString() + "---\n\n" +
                "**Your Task:**\n" +
                "1.  **Analyze and Summarize:** Start by presenting the key data points (today's total and weekly average) in a friendly, conversational way.\n" +
                "2.  **Compare:** Briefly compare today's usage with the weekly average. Is it higher or lower?\n" +
                "3.  **Identify Top Apps:** Point out the top used apps for today and the week.\n" +
                "4.  **Assess Health:** Based on the data (e.g., if total screen time exceeds 3-4 hours), determine if the screen time is high. State this clearly.\n" +
                "5.  **Provide Actionable Tips:** If the screen time is high, provide at least 2-3 personalized, actionable tips for reduction. " +
                "The tips should be directly related to the user's most used apps.";

        sendPromptToGemini(promptForGemini);
    }


    /**
     * One-shot request without history. It uses the same placeholder swap and credit refund as the
     * general route, but the reply is never added to convoHistory.
     */
    private void sendPromptToGemini(String prompt) {
        Content content = new Content.Builder()
                .addText(prompt)
                .build();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        ListenableFuture<GenerateContentResponse> response = model.generateContent(content);

        Futures.addCallback(response, new FutureCallback<>() {
            @Override
            public void onSuccess(GenerateContentResponse result) {
                executor.shutdown();
                String modelReply = result.getText().trim();
                runOnUiThread(() -> {
                    removeLoadingMessageIfPresent();
                    addMessage(new ChatMessage(modelReply, false));
                });
            }

            @Override
            public void onFailure(Throwable t) {
                executor.shutdown();
                Log.e(TAG, "call failed", t);
                runOnUiThread(() -> {
                    removeLoadingMessageIfPresent();
                    Toast.makeText(Ai_Activity.this, "Something went wrong! Check connection.", Toast.LENGTH_SHORT).show();
                    decrementChatCredit();
                });
            }
        }, executor);
    }


    /**
     * Checks run in this fixed order, so when a prompt names more than one app, the first keyword
     * checked wins regardless of where it appears in the sentence.
     */
    private String extractAppName(String query) {
        if (query.contains("youtube")) return "YouTube";
        if (query.contains("instagram")) return "Instagram";
        if (query.contains("whatsapp")) return "WhatsApp";
        return null;
    }

    /**
     * Turns the display name from extractAppName into the app's platform package id.
     */
    private String packageNameForApp(String appName) {
        if (appName == null) return null;
        switch (appName.toLowerCase()) {
            case "youtube":
                return "com.google.android.youtube";
            case "instagram":
                return "com.instagram.android";
            case "whatsapp":
                return "com.whatsapp";
            default:
                return null;
        }
    }

    /**
     * Example: 3725 s gives toHours 1 and toMinutes 62 % 60 = 2, so "1h 02m". Leftover seconds are
     * dropped and hours are not capped: 90000 s gives "25h 00m".
     */
    private String formatDuration(long seconds) {
        return String.format(Locale.getDefault(), "%dh %02dm",
                TimeUnit.SECONDS.toHours(seconds),
                TimeUnit.SECONDS.toMinutes(seconds) % 60);
    }

    /**
     * Appends, notifies only the new position and scrolls to it, so it must be called on the UI
     * thread.
     */
    private void addMessage(ChatMessage message) {
        chatMessages.add(message);
        chatAdapter.notifyItemInserted(chatMessages.size() - 1);
        chatRecyclerView.scrollToPosition(chatMessages.size() - 1);
    }

    /**
     * Removes the item only when the last message is a loading placeholder; an empty list or any
     * other last item leaves the list unchanged.
     */
    private void removeLoadingMessageIfPresent() {
        int lastIndex = chatMessages.size() - 1;
        if (lastIndex >= 0 && chatMessages.get(lastIndex).isLoading()) {
            chatMessages.remove(lastIndex);
            chatAdapter.notifyItemRemoved(lastIndex);
        }
    }

    /**
     * Tapping a suggestion fills the input and clicks send, so it goes through the same credit
     * check, routing and panel hiding as typed text.
     */
    private void setupSuggestedQuestionsClickListeners() {
        View.OnClickListener listener = v -> {
            TextView clickedTextView = (TextView) v;
            String questionText = clickedTextView.getText().toString();
            messageEditText.setText(questionText);
            sendButton.performClick();
        };

        suggestedQuestion1.setOnClickListener(listener);
        suggestedQuestion2.setOnClickListener(listener);
        suggestedQuestion3.setOnClickListener(listener);
    }

    /**
     * Shuffles a copy so the constant pool keeps its order; taking the first three shuffled
     * entries gives three distinct questions.
     */
    private void updateSuggestedQuestionsText() {
        List<String> shuffledQuestions = new ArrayList<>(ALL_SUGGESTED_QUESTIONS);
        Collections.shuffle(shuffledQuestions);

        suggestedQuestion1.setText(shuffledQuestions.get(0));
        suggestedQuestion2.setText(shuffledQuestions.get(1));
        suggestedQuestion3.setText(shuffledQuestions.get(2));
    }

    /**
     * 800 ms after onCreate, reveals three fresh suggestions, unless a message was sent in that
     * window, then starts the 10-second rotation.
     */
    private void startInitialSuggestedQuestionsAnimation() {
        handler.postDelayed(() -> {
            if (!conversationStarted) {
                suggestedQuestionsLayout.setVisibility(View.VISIBLE);
                updateSuggestedQuestionsText();

                suggestedQuestion3.setVisibility(View.VISIBLE);
                suggestedQuestion3.startAnimation(slideInFadeInAnimation);

                if (!conversationStarted) {
                    suggestedQuestion2.setVisibility(View.VISIBLE);
                    suggestedQuestion2.startAnimation(slideInFadeInAnimation);
                }

                if (!conversationStarted) {
                    suggestedQuestion1.setVisibility(View.VISIBLE);
                    suggestedQuestion1.startAnimation(slideInFadeInAnimation);
                    startRecurringSuggestedQuestionsUpdates();
                }
            }
        }, 800);
    }

    /**
     * The runnable is built once and reused. It refreshes the three questions and posts itself
     * again every 10 s for as long as no conversation has started.
     */
    private void startRecurringSuggestedQuestionsUpdates() {
        if (updateSuggestionsRunnable == null) {
            updateSuggestionsRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!conversationStarted) {
                        updateSuggestedQuestionsText();
                        suggestedQuestion1.setVisibility(View.VISIBLE);
                        suggestedQuestion2.setVisibility(View.VISIBLE);
                        suggestedQuestion3.setVisibility(View.VISIBLE);
                        handler.postDelayed(this, 10000);
                    }
                }
            };
        }
        handler.postDelayed(updateSuggestionsRunnable, 10000);
    }

    /**
     * removeCallbacksAndMessages(null) also drops the pending 800 ms reveal, so sending before it
     * fires keeps the panel hidden.
     */
    private void hideSuggestedQuestions() {
        suggestedQuestionsLayout.setVisibility(View.GONE);
        if (updateSuggestionsRunnable != null) {
            handler.removeCallbacks(updateSuggestionsRunnable);
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Stops the rotation loop so it does not keep re-posting itself after the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (updateSuggestionsRunnable != null) {
            handler.removeCallbacks(updateSuggestionsRunnable);
        }
    }

    /**
     * The count is stored together with a day string in yyyy-MM-dd form under the default locale;
     * a missing or different date counts as zero used. Example: stored yesterday with count 3
     * gives used 0, so the chat is allowed; stored today with count 3 for a free user gives 3 < 3,
     * false.
     */
    private boolean canUseChatCredit() {
        SharedPreferences prefs = getSharedPreferences(PREF_CREDITS, MODE_PRIVATE);
        String lastDate = prefs.getString("credit_date", "");
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(new Date());
        int used = today.equals(lastDate)
                ? prefs.getInt("credit_count", 0)
                : 0;
        int limit = isUserSubscribed ? 30 : 3;
        return used < limit;
    }

    /**
     * Writes today's date next to the new count, which also resets a stale day: yesterday's 3
     * becomes today's 1.
     */
    private void incrementChatCredit() {
        SharedPreferences prefs = getSharedPreferences(PREF_CREDITS, MODE_PRIVATE);
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(new Date());
        String lastDate = prefs.getString("credit_date", "");
        int used = today.equals(lastDate)
                ? prefs.getInt("credit_count", 0)
                : 0;
        prefs.edit()
                .putString("credit_date", today)
                .putInt("credit_count", used + 1)
                .apply();
    }

    /**
     * A refund applies only within the same day and never goes below zero, so a failure that
     * arrives after midnight leaves the new day's count alone.
     */
    private void decrementChatCredit() {
        SharedPreferences prefs = getSharedPreferences(PREF_CREDITS, MODE_PRIVATE);
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        String lastDate = prefs.getString("credit_date", "");
        if (today.equals(lastDate)) {
            int used = prefs.getInt("credit_count", 0);
            if (used > 0) {
                prefs.edit().putInt("credit_count", used - 1).apply();
            }
        }
    }

    /**
     * The ad is attempted after back navigation has started, and only for non-subscribers.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (!isUserSubscribed) {
            InterstitialAdManager.showIfReady(this);
        }
    }

    @Override
    protected void onResume() {
        // Re-reads the subscription flag each time the screen returns, so a change made while it
        // was paused takes effect for limits and ads.
        super.onResume();

        isUserSubscribed = getSharedPreferences(PREF_SUB, MODE_PRIVATE)
                .getBoolean("IS_USER_SUBSCRIBED", false);

        if (!isUserSubscribed) {
            InterstitialAdManager.loadAll(this);
        }
    }
}
