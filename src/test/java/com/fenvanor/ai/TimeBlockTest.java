/*
 * Exercises the time blocks through MainActivity's list and AddTimeBlockActivity's form under
 * Robolectric, checking each change both on screen and in the Room table. Saves and list refreshes
 * happen in the background, so each check polls with Host.waitFor for up to 3 s. Database reads go
 * through onDatabase because Room refuses the main thread. The second test swaps
 * ArchTaskExecutor's delegate to hold Room's background work while the home screen returns, and
 * tearDown undoes that swap before anything else.
 */
package com.fenvanor.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.arch.core.executor.DefaultTaskExecutor;
import androidx.arch.core.executor.TaskExecutor;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvanor.ai.Activitys.AddTimeBlockActivity;
import com.fenvanor.ai.Activitys.MainActivity;
import com.fenvanor.ai.Class.AppDatabase;
import com.fenvanor.ai.Class.TimeBlockEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/** The time blocks ("seasons") of the home list and AddTimeBlockActivity. */
@RunWith(RobolectricTestRunner.class)
public class TimeBlockTest {
    /**
     * Duration handed to every Host.waitFor call here, alongside its 3000 limit.
     */
    private static final Duration TICK = Duration.ofMillis(10);
    private final Context context = Host.context();
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Only the second test sets this; tearDown takes it through pause, stop and destroy.
     */
    private ActivityController<MainActivity> home;

    @Before
    public void setUp() {
        Host.registerClips();
    }

    @After
    public void tearDown() {
        // Cleared first, so a test that fails while IO work is held doesn't leave the swapped
        // delegate in place for later tests.
        ArchTaskExecutor.getInstance().setDelegate(null);
        if (home != null) home.pause().stop().destroy();
        Host.closeLaunched();
        Host.resetDatabase();
        TimeZone.setDefault(zone);
    }

    @Test
    public void aBlockAddedFromTheHomeIsSavedListedEditedAndDeleted() {
        Activity main = Host.launch(new Intent(context, MainActivity.class));
        main.findViewById(R.id.btnAddBlock).performClick();
        AddTimeBlockActivity form = open(AddTimeBlockActivity.class);
        ((EditText) form.findViewById(R.id.etBlockTitle)).setText("Reading");
        pickTime(form, R.id.btnStartTime, 21, 30);
        pickTime(form, R.id.btnEndTime, 22, 45);
        // These clicks untick Saturday and Sunday, which leaves the days saved as "Mon - Fri".
        form.findViewById(R.id.cbSaturday).performClick();
        form.findViewById(R.id.cbSunday).performClick();
        // One press of decrease gives the 3 emergency uses checked below.
        form.findViewById(R.id.btnDecreaseUse).performClick();
        form.findViewById(R.id.btnSaveBlock).performClick();
        assertTrue(form.isFinishing());

        // The save runs in the background, so the row may not be in the table yet when the form
        // finishes.
        Host.waitFor(TICK, 3000, () -> find("Reading") != null);
        TimeBlockEntity saved = find("Reading");
        assertEquals("21:30", saved.getStartTime());
        assertEquals("22:45", saved.getEndTime());
        assertEquals("Mon - Fri", saved.getDays());
        assertEquals(3, saved.getEmergencyUses());

        // The list refreshes separately from the table write, so it is polled on its own.
        Host.waitFor(TICK, 3000, () -> row(main, "Reading") != null);
        View row = row(main, "Reading");
        assertEquals("21:30 - 22:45", text(row, R.id.tvTimeRange));
        row.performClick();
        AddTimeBlockActivity edit = open(AddTimeBlockActivity.class);
        int[] days = {R.id.cbMonday, R.id.cbTuesday, R.id.cbWednesday, R.id.cbThursday, R.id.cbFriday,
                R.id.cbSaturday, R.id.cbSunday};
        for (int i = 0; i < days.length; i++) {
            // When editing, the first five boxes (Monday to Friday) are ticked and the weekend
            // boxes are not.
            assertEquals("day " + i, i < 5, ((CheckBox) edit.findViewById(days[i])).isChecked());
        }
        // Read through the decor view because text() takes a View, not an Activity.
        assertEquals("3", text(edit.getWindow().getDecorView(), R.id.etEmergencyUses));
        ((EditText) edit.findViewById(R.id.etBlockTitle)).setText("Evening reading");
        edit.findViewById(R.id.btnSaveBlock).performClick();

        Host.waitFor(TICK, 3000, () -> find("Evening reading") != null);
        TimeBlockEntity updated = find("Evening reading");
        // Same id and the old title gone: saving an edit updates the row in place rather than
        // adding a second one.
        assertEquals(saved.getId(), updated.getId());
        assertEquals("Mon - Fri", updated.getDays());
        assertNull(find("Reading"));

        Host.waitFor(TICK, 3000, () -> row(main, "Evening reading") != null);
        row(main, "Evening reading").performClick();
        // The form opened from the row offers delete, which removes the row from the table.
        open(AddTimeBlockActivity.class).findViewById(R.id.btnDeleteBlock).performClick();
        Host.waitFor(TICK, 3000, () -> find("Evening reading") == null);
    }

    @Test
    public void anEditMadeWhileTheHomeIsAwaySurvivesItsReturn() {
        // The wall clock reads 10:00:01 today, inside the block.
        long now = Host.wallClockAtTen();
        TimeBlockEntity block = new TimeBlockEntity("Deep Work", "09:30", "11:00", false, "", 2, "All days", "");
        // A reset date of today, in the form yyyy-MM-dd.
        block.setLastResetDate(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(now));
        onDatabase(() -> {
            AppDatabase.getInstance(context).timeBlockDao().insertTimeBlock(block);
            return null;
        });
        // Reads the first row, which is this test's only block.
        Callable<TimeBlockEntity> stored = () -> AppDatabase.getInstance(context).timeBlockDao().getAllTimeBlocksSync().get(0);

        home = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)).setup();
        Host.waitFor(TICK, 3000, () -> row(home.get(), "Deep Work") != null);
        row(home.get(), "Deep Work").performClick();
        // The home screen is stopped before the edit, so its list still holds the old copy of the
        // block.
        home.pause().stop();
        AddTimeBlockActivity edit = open(AddTimeBlockActivity.class);
        ((EditText) edit.findViewById(R.id.etBlockTitle)).setText("Deep Work AM");
        pickTime(edit, R.id.btnEndTime, 11, 30);
        edit.findViewById(R.id.btnSaveBlock).performClick();
        Host.waitFor(TICK, 3000, () -> find("Deep Work AM") != null);

        // Room's background work, which brings the changed row to the home tab, waits until the tab is back.
        List<Runnable> held = new CopyOnWriteArrayList<>();
        // Main-thread posting and thread checks go to a plain DefaultTaskExecutor; only disk IO is
        // held back.
        TaskExecutor main = new DefaultTaskExecutor();
        ArchTaskExecutor.getInstance().setDelegate(new TaskExecutor() {
            @Override
            public void executeOnDiskIO(Runnable runnable) {
                // Held instead of run, so Room can't push the changed row to the home tab yet.
                held.add(runnable);
            }

            @Override
            public void postToMainThread(Runnable runnable) {
                main.postToMainThread(runnable);
            }

            @Override
            public boolean isMainThread() {
                return main.isMainThread();
            }
        });
        home.restart().resume();
        // The status refresh has written the block once its countdown is stored.
        Host.waitFor(TICK, 3000, () -> !onDatabase(stored).getRemainingTime().isEmpty());
        TimeBlockEntity afterReturn = onDatabase(stored);
        // That write kept the edited title and end time instead of writing back the home screen's
        // stale copy.
        assertEquals("Deep Work AM", afterReturn.getTitle());
        assertEquals("11:30", afterReturn.getEndTime());

        ArchTaskExecutor.getInstance().setDelegate(null);
        // With the delegate cleared, the held work runs on the real IO executor, and the list then
        // catches up to the new title.
        held.forEach(ArchTaskExecutor.getIOThreadExecutor()::execute);
        Host.waitFor(TICK, 3000, () -> row(home.get(), "Deep Work AM") != null);
    }

    private static void pickTime(Activity form, int button, int hour, int minute) {
        form.findViewById(button).performClick();
        // The button opens a TimePickerDialog, taken as the latest dialog; its time is set and
        // then confirmed with the positive button.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static <T extends Activity> T open(Class<T> type) {
        // Pops the next started activity and checks its class before building it through setup,
        // which runs create, start and resume.
        Intent intent = shadowOf((Application) Host.context()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private TimeBlockEntity find(String title) {
        return onDatabase(() -> {
            for (TimeBlockEntity block : AppDatabase.getInstance(context).timeBlockDao().getAllTimeBlocksSync()) {
                // Returns the first row with this title, or null when no row has it.
                if (title.equals(block.getTitle())) return block;
            }
            return null;
        });
    }

    /** Room refuses the main thread. */
    private static <T> T onDatabase(Callable<T> work) {
        try {
            // A new single-thread executor per call; get() blocks until the work finishes and any
            // failure becomes an AssertionError.
            return Executors.newSingleThreadExecutor().submit(work).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static View row(Activity main, String title) {
        RecyclerView list = main.findViewById(R.id.rvTimeBlocks);
        // Only rows the RecyclerView has laid out as children are searched, so a row outside them
        // returns null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(text(list.getChildAt(i), R.id.tvBlockTitle))) return list.getChildAt(i);
        }
        return null;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
