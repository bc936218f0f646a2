package com.fenvanor.ai.Activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fenvanor.ai.Activitys.Onboarding.OnboardingActivity;
import com.fenvanor.ai.Ai.Ai_Activity;
import com.fenvanor.ai.Fragments.Home_Fragment;
import com.fenvanor.ai.Fragments.ToDo_Task_Fragment;
import com.fenvanor.ai.Fragments.Usage_Fragment;
import com.fenvanor.ai.Host;
import com.fenvanor.ai.R;
import com.fenvanor.ai.Service.OverlayService;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Host.registerClips();
    }

    @After
    public void tearDown() {
        Host.resetDatabase();
    }

    private static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.fenvanor.ai");
    }

    private static Fragment shown(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.frameLayout);
    }

    @Test
    public void withoutUsageAccessTheLauncherLeadsIntoOnboarding() {
        shadowOf(Host.context().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), Host.context().getPackageName(), AppOpsManager.MODE_IGNORED);
        assertTrue(Host.launch(launcherIntent()) instanceof OnboardingActivity);
    }

    @Test
    public void theLauncherShowsHomeStartsTheReminderServiceAndTheTabsSwitch() {
        Activity main = Host.launch(launcherIntent());
        assertTrue(main instanceof MainActivity);
        assertTrue(shown(main) instanceof Home_Fragment);
        assertEquals(OverlayService.class.getName(),
                shadowOf(Host.context()).getNextStartedService().getComponent().getClassName());

        BottomNavigationView nav = main.findViewById(R.id.btmnav);
        nav.setSelectedItemId(R.id.nav_usage);
        assertTrue(shown(main) instanceof Usage_Fragment);
        nav.setSelectedItemId(R.id.nav_todo_task);
        assertTrue(shown(main) instanceof ToDo_Task_Fragment);
        nav.setSelectedItemId(R.id.nav_home);
        assertTrue(shown(main) instanceof Home_Fragment);

        // The assistant opens its own screen and the home tab stays selected.
        nav.setSelectedItemId(R.id.nav_ai_assistant);
        assertEquals(Ai_Activity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(R.id.nav_home, nav.getSelectedItemId());
    }

    @Test
    public void theOpenFragmentExtraPicksTheTab() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Host.context(), MainActivity.class).putExtra("openFragment", "todo_task")).setup();
        MainActivity main = controller.get();
        assertTrue(shown(main) instanceof ToDo_Task_Fragment);
        assertEquals(R.id.nav_todo_task, ((BottomNavigationView) main.findViewById(R.id.btmnav)).getSelectedItemId());

        // A running MainActivity gets the extra through onNewIntent.
        controller.newIntent(new Intent(Host.context(), MainActivity.class).putExtra("openFragment", "screen_usage_fg"));
        assertTrue(shown(main) instanceof Usage_Fragment);
        assertEquals(R.id.nav_usage, ((BottomNavigationView) main.findViewById(R.id.btmnav)).getSelectedItemId());
    }
}
