/*
 * Each test starts ListNavigation through AppHost on freshly hosted services. It checks which
 * fragment holds android.R.id.content after a plain launch, after a "tab" extra and after a new
 * intent. It also checks the settings menu item and the analytics log entries written at start and
 * stop.
 */
package com.dramemex.stopwatchtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dramemex.stopwatchtimer.activity.ListNavigation;
import com.dramemex.stopwatchtimer.fragment.StopWatchFragment;
import com.dramemex.stopwatchtimer.fragment.TimerFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ListNavigationTest {

	private static Object shown(ListNavigation activity) {
		// Null until a fragment transaction into the content view has run.
		return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	@Test
	public void launcherIntentShowsTimerWithListNavigation() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.dramemex.stopwatchtimer");
		// The package's launcher intent must resolve to ListNavigation before the test starts that
		// activity without a tab.
		assertEquals(ListNavigation.class.getName(), launch.getComponent().getClassName());
		ListNavigation activity = AppHost.start(null).get();
		assertTrue(shown(activity) instanceof TimerFragment);
		// Two entries, one for each fragment that ListNavigation switches between.
		assertEquals(2, activity.getSupportActionBar().getNavigationItemCount());
		assertEquals(0, activity.getSupportActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void tabExtraPicksTheScreenAlsoOnANewIntent() throws Exception {
		ActivityController<ListNavigation> controller = AppHost.start("stopwatch");
		assertTrue(shown(controller.get()) instanceof StopWatchFragment);

		controller.newIntent(new Intent().putExtra("tab", "timer"));
		// The fragment transaction committed for the new selection runs only when the main looper
		// is idled.
		AppHost.idle();
		assertTrue(shown(controller.get()) instanceof TimerFragment);
	}

	@Test
	public void optionsMenuOpensSettings() throws Exception {
		ListNavigation activity = AppHost.start(null).get();
		// Item 0 is the only item that ListNavigation adds to the menu.
		shadowOf(activity).clickMenuItem(0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void analyticsSessionFollowsTheActivity() throws Exception {
		ActivityController<ListNavigation> controller = AppHost.start(null);
		controller.pause().stop();
		Thread.sleep(300);
		List<String> sessions = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EasyTracker"))
			sessions.add(item.msg);
		// Sorting makes the check independent of logging order: "activityStart" sorts before
		// "activityStop" because "a" precedes "o".
		Collections.sort(sessions);
		assertEquals(Arrays.asList("activityStart ListNavigation", "activityStop ListNavigation"),
				sessions);
	}
}
