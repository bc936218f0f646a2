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
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Executors;

/** The time blocks ("seasons") of the home list and AddTimeBlockActivity. */
@RunWith(RobolectricTestRunner.class)
public class TimeBlockTest {
    private static final Duration TICK = Duration.ofMillis(10);
    private final Context context = Host.context();

    @Before
    public void setUp() {
        Host.registerClips();
    }

    @After
    public void tearDown() {
        Host.closeLaunched();
        Host.resetDatabase();
    }

    @Test
    public void aBlockAddedFromTheHomeIsSavedListedEditedAndDeleted() {
        Activity main = Host.launch(new Intent(context, MainActivity.class));
        main.findViewById(R.id.btnAddBlock).performClick();
        AddTimeBlockActivity form = open(AddTimeBlockActivity.class);
        ((EditText) form.findViewById(R.id.etBlockTitle)).setText("Reading");
        pickTime(form, R.id.btnStartTime, 21, 30);
        pickTime(form, R.id.btnEndTime, 22, 45);
        form.findViewById(R.id.cbSaturday).performClick();
        form.findViewById(R.id.cbSunday).performClick();
        form.findViewById(R.id.btnDecreaseUse).performClick();
        form.findViewById(R.id.btnSaveBlock).performClick();
        assertTrue(form.isFinishing());

        Host.waitFor(TICK, 3000, () -> find("Reading") != null);
        TimeBlockEntity saved = find("Reading");
        assertEquals("21:30", saved.getStartTime());
        assertEquals("22:45", saved.getEndTime());
        assertEquals("Mon - Fri", saved.getDays());
        assertEquals(3, saved.getEmergencyUses());

        Host.waitFor(TICK, 3000, () -> row(main, "Reading") != null);
        View row = row(main, "Reading");
        assertEquals("21:30 - 22:45", text(row, R.id.tvTimeRange));
        row.performClick();
        AddTimeBlockActivity edit = open(AddTimeBlockActivity.class);
        int[] days = {R.id.cbMonday, R.id.cbTuesday, R.id.cbWednesday, R.id.cbThursday, R.id.cbFriday,
                R.id.cbSaturday, R.id.cbSunday};
        for (int i = 0; i < days.length; i++) {
            assertEquals("day " + i, i < 5, ((CheckBox) edit.findViewById(days[i])).isChecked());
        }
        assertEquals("3", text(edit.getWindow().getDecorView(), R.id.etEmergencyUses));
        ((EditText) edit.findViewById(R.id.etBlockTitle)).setText("Evening reading");
        edit.findViewById(R.id.btnSaveBlock).performClick();

        Host.waitFor(TICK, 3000, () -> find("Evening reading") != null);
        TimeBlockEntity updated = find("Evening reading");
        assertEquals(saved.getId(), updated.getId());
        assertEquals("Mon - Fri", updated.getDays());
        assertNull(find("Reading"));

        Host.waitFor(TICK, 3000, () -> row(main, "Evening reading") != null);
        row(main, "Evening reading").performClick();
        open(AddTimeBlockActivity.class).findViewById(R.id.btnDeleteBlock).performClick();
        Host.waitFor(TICK, 3000, () -> find("Evening reading") == null);
    }

    private static void pickTime(Activity form, int button, int hour, int minute) {
        form.findViewById(button).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static <T extends Activity> T open(Class<T> type) {
        Intent intent = shadowOf((Application) Host.context()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private TimeBlockEntity find(String title) {
        try {
            // Room refuses the main thread.
            return Executors.newSingleThreadExecutor().submit(() -> {
                for (TimeBlockEntity block : AppDatabase.getInstance(context).timeBlockDao().getAllTimeBlocksSync()) {
                    if (title.equals(block.getTitle())) return block;
                }
                return null;
            }).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static View row(Activity main, String title) {
        RecyclerView list = main.findViewById(R.id.rvTimeBlocks);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(text(list.getChildAt(i), R.id.tvBlockTitle))) return list.getChildAt(i);
        }
        return null;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
