/*
 * Checks the Room time-block DAO end to end. A forever observer on the LiveData list collects
 * every list it delivers. Writes run off the main thread through offMain, and awaitLast pumps the
 * main looper until the newest delivered list has the expected size. tearDown calls
 * Host.resetDatabase after each test.
 */
package com.fenvanor.ai.Class;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenvanor.ai.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

    @After
    public void tearDown() {
        Host.resetDatabase();
    }

    @Test
    public void timeBlocksGoThroughTheDaoAndReachObservers() throws Exception {
        TimeBlockDao dao = AppDatabase.getInstance(Host.context()).timeBlockDao();
        List<List<TimeBlockEntity>> seen = new ArrayList<>();
        // Observes without a lifecycle, so every delivered list is added to seen until the test
        // ends.
        dao.getAllTimeBlocks().observeForever(seen::add);

        // The app calls the DAO off the main thread, as Room requires; so does the test.
        offMain(() -> dao.insertTimeBlock(
                new TimeBlockEntity("Work Focus", "09:00", "12:00", false, "", 3, "Mon - Fri", "💼")));
        // Waits until a one-row list has been delivered.
        awaitLast(seen, 1);
        TimeBlockEntity stored = seen.get(seen.size() - 1).get(0);
        assertEquals("Mon - Fri", stored.getDays());
        assertEquals(3, stored.getEmergencyUses());

        stored.setActive(true);
        stored.setRemainingTime("1h left");
        offMain(() -> {
            dao.updateTimeBlock(stored);
            // A separate query sets the emergency count to 1, replacing the 3 the entity was
            // created with.
            dao.updateEmergencyCount(stored.getId(), 1);
        });
        // Reads back synchronously, off the main thread, to see both updates.
        TimeBlockEntity updated = offMain(() -> dao.getAllTimeBlocksSync().get(0));
        assertTrue(updated.isActive());
        assertEquals("1h left", updated.getRemainingTime());
        assertEquals(1, updated.getEmergencyUses());

        // A blank entity carrying only the id deletes the row, as AddTimeBlockActivity does.
        TimeBlockEntity byId = new TimeBlockEntity("", "", "", false, "", 0, "", "");
        byId.setId(stored.getId());
        offMain(() -> dao.deleteTimeBlock(byId));
        awaitLast(seen, 0);
    }

    private static <T> T offMain(java.util.concurrent.Callable<T> work) throws Exception {
        // Each call uses a new single-thread executor; get blocks until the work is done and
        // rethrows any failure wrapped in an ExecutionException.
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    private static void offMain(Runnable work) throws Exception {
        Executors.newSingleThreadExecutor().submit(work).get();
    }

    /** LiveData is computed on Room's executor and delivered on the main looper. */
    private static void awaitLast(List<List<TimeBlockEntity>> seen, int size) throws InterruptedException {
        // Up to 200 rounds of a 10 ms sleep plus a looper drain, about two seconds, until the last
        // list has the wanted size.
        for (int i = 0; i < 200 && (seen.isEmpty() || seen.get(seen.size() - 1).size() != size); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(size, seen.get(seen.size() - 1).size());
    }
}
