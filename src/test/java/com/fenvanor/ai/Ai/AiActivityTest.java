/*
 * Drives the AI chat screen under Robolectric. Each test launches Ai_Activity through Host, types
 * into the message field and taps send through send, then reads the newest bot line from
 * Host.screen through awaitBotAnswer. Usage questions are answered from fake events fed to
 * Robolectric's ShadowUsageStatsManager. The daily quota is checked and rewritten through the
 * "app_prefs_credits" preferences. Tests that change the default time zone depend on
 * restoreTimeZone running after each test, so the change does not leak into later tests.
 */
package com.fenvanor.ai.Ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.SpannedString;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvanor.ai.Activitys.ExtraOfferActivity;
import com.fenvanor.ai.Host;
import com.fenvanor.ai.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/** The AI chat: usage questions answered from the phone's usage, free questions through the model, the daily quota. */
@RunWith(RobolectricTestRunner.class)
public class AiActivityTest {
    /**
     * The zone in force when the test instance is built, kept so restoreTimeZone can put it back.
     */
    private final TimeZone timeZone = TimeZone.getDefault();

    @After
    public void restoreTimeZone() {
        // Runs after every test and undoes the TimeZone.setDefault calls made by the usage tests.
        TimeZone.setDefault(timeZone);
    }

    @Test
    public void usageQuestionIsAnsweredWithTheHoursOfTheDay() throws InterruptedException {
        // The usage lies between two hours and half an hour ago: a zone where it is now about noon keeps it in today.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%+03d:00",
                12 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY))));
        // Worked example of the zone above: if the UTC hour is 20, then 12 - 20 = -8 and the
        // format gives "GMT-08:00". Local time is then 12:xx, so events from 120 to 10 minutes ago
        // fall between about 10:00 and 12:00 of the same local day.
        long now = System.currentTimeMillis();
        UsageStatsManager usm = Host.context().getSystemService(UsageStatsManager.class);
        // Resumed 120 minutes ago and paused 30 minutes ago gives 90 minutes of use, which the
        // answer must show as 1h 30m.
        addEvent(usm, "com.google.android.youtube", now - Duration.ofMinutes(120).toMillis(), UsageEvents.Event.ACTIVITY_RESUMED);
        addEvent(usm, "com.google.android.youtube", now - Duration.ofMinutes(30).toMillis(), UsageEvents.Event.ACTIVITY_PAUSED);
        // A 10-minute session of another app inside that window, which the YouTube answer must
        // leave out.
        addEvent(usm, "com.whatsapp", now - Duration.ofMinutes(20).toMillis(), UsageEvents.Event.ACTIVITY_RESUMED);
        addEvent(usm, "com.whatsapp", now - Duration.ofMinutes(10).toMillis(), UsageEvents.Event.ACTIVITY_PAUSED);
        Activity activity = Host.launch(new Intent(Host.context(), Ai_Activity.class));

        send(activity, "How long did I use YouTube today?");

        // YouTube's 1h 30m today, and over the week a daily average of 5400 s / 7 = 0h 12m; WhatsApp's minutes not counted.
        String answer = awaitBotAnswer(activity, "0h 12m");
        // awaitBotAnswer only waited for the weekly figure; this checks that the day's total comes
        // just before it, joined by a comma.
        assertTrue(answer, answer.contains("1h 30m, 0h 12m"));
    }

    @Test
    public void screenTimeReportIsAnsweredForAnAppWhoseLabelIsStyledText() throws InterruptedException {
        // Same noon-centred zone as the first test, so the one-hour session stays inside today.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%+03d:00",
                12 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY))));
        long now = System.currentTimeMillis();
        // An app may give its label as styled text rather than a plain string.
        Host.installApp("com.example.video", new SpannedString("Video"));
        UsageStatsManager usm = Host.context().getSystemService(UsageStatsManager.class);
        // Resumed 90 minutes ago and paused 30 minutes ago is one hour, shown as 1h 00m for the
        // app with the styled label.
        addEvent(usm, "com.example.video", now - Duration.ofMinutes(90).toMillis(), UsageEvents.Event.ACTIVITY_RESUMED);
        addEvent(usm, "com.example.video", now - Duration.ofMinutes(30).toMillis(), UsageEvents.Event.ACTIVITY_PAUSED);
        Activity activity = Host.launch(new Intent(Host.context(), Ai_Activity.class));

        // A report request that names no app.
        send(activity, "Show my screen time report");

        awaitBotAnswer(activity, "1h 00m");
    }

    @Test
    public void freeQuestionIsAnsweredByTheModelFromItsPrompt() throws InterruptedException {
        Activity activity = Host.launch(new Intent(Host.context(), Ai_Activity.class));

        // The expected echo has one space after the colon, so the leading spaces must be trimmed
        // before the text reaches the model; the trimmed question is 4 words long.
        send(activity, "  What is Focus Mode?  ");

        String answer = awaitBotAnswer(activity, "You asked: What is Focus Mode?");
        assertTrue(answer, answer.contains("4 words"));
        // One answered free question spends exactly one credit.
        assertEquals(1, credits().getInt("credit_count", 0));
    }

    @Test
    public void emptyMessageSendsNothing() {
        Activity activity = Host.launch(new Intent(Host.context(), Ai_Activity.class));

        // Whitespace only, which must count as empty.
        send(activity, "   ");

        RecyclerView chat = activity.findViewById(R.id.chatRecyclerView);
        // Nothing reaches the chat, no credit is spent and no offer screen is started.
        assertEquals(0, chat.getAdapter().getItemCount());
        assertEquals(0, credits().getInt("credit_count", 0));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void fourthChatOfTheDayOpensTheOfferAndANewDayRestoresTheCredits() throws InterruptedException {
        Activity activity = Host.launch(new Intent(Host.context(), Ai_Activity.class));
        // Three answered questions use up the day's credits; each adds a user row and a bot row,
        // which gives six items.
        for (int i = 1; i <= 3; i++) {
            send(activity, "Question number " + i);
            awaitBotAnswer(activity, "You asked: Question number " + i);
        }
        RecyclerView chat = activity.findViewById(R.id.chatRecyclerView);
        assertEquals(6, chat.getAdapter().getItemCount());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With the quota spent, the fourth send starts the offer screen instead of answering; the
        // chat stays at six items and the count stays at three.
        send(activity, "Question number 4");

        Intent offer = shadowOf(activity).getNextStartedActivity();
        assertNotNull(offer);
        assertEquals(ExtraOfferActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals(6, chat.getAdapter().getItemCount());
        assertEquals(3, credits().getInt("credit_count", 0));

        // The next day: the stored count belongs to another date.
        credits().edit().putString("credit_date", "2000-01-01").commit();
        // A stored date that is not today resets the count, so this question is answered and the
        // count starts again at one.
        send(activity, "Question number 5");

        awaitBotAnswer(activity, "You asked: Question number 5");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, credits().getInt("credit_count", 0));
    }

    /**
     * The preferences holding the chat quota: "credit_count" is the number of questions used and
     * "credit_date" the day that count belongs to.
     */
    private static SharedPreferences credits() {
        return Host.context().getSharedPreferences("app_prefs_credits", Context.MODE_PRIVATE);
    }

    /**
     * Sets the field, taps send, then drains the main looper so the click's immediate work (the
     * user row, any started activity) is done before the caller checks.
     */
    private static void send(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.messageEditText)).setText(text);
        activity.findViewById(R.id.sendButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The model answers on a worker thread and types its answer out: waits (bounded) for the typed answer. */
    private static String awaitBotAnswer(Activity activity, String expected) throws InterruptedException {
        // Starts empty so the loop runs at least once.
        String answer = "";
        RecyclerView chat = activity.findViewById(R.id.chatRecyclerView);
        // Each round sleeps 5 ms of real time for the model's worker thread, then moves the looper
        // clock 200 ms so the typing advances; 300 rounds allow up to 60 s of looper time.
        for (int i = 0; i < 300 && !answer.contains(expected); i++) {
            Thread.sleep(5);
            // Scrolling to the last item keeps the newest message bound, so it appears in the
            // screen dump.
            chat.scrollToPosition(chat.getAdapter().getItemCount() - 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            answer = "";
            // Keeps the last line tagged as a bot message, which is the newest reply.
            for (String line : Host.screen(activity).split("\n")) {
                if (line.contains("#botMessage")) answer = line;
            }
        }
        // On failure the message is the whole screen dump.
        assertTrue(Host.screen(activity), answer.contains(expected));
        return answer;
    }

    /**
     * The event's class name is built from the package, so each app gets a distinct activity
     * component.
     */
    private static void addEvent(UsageStatsManager usm, String packageName, long time, int type) {
        shadowOf(usm).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent()
                .setPackage(packageName).setClass(packageName + ".Main").setTimeStamp(time).setEventType(type).build());
    }
}
