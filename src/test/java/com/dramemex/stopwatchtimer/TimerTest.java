/*
 * Tests that drive the count-up timer screen of ListNavigation on its "timer" tab, backed by the
 * real TimerService. Each test starts the screen through AppHost, acts by clicks, volume keys or
 * Messenger messages, and then lets time pass with AppHost.waitMillis. It then checks the static
 * TimerService.millisecond and timerStarted fields, the texts on screen, the lap list, stored
 * preferences, notifications and the sounds recorded in AppHost.sounds. The counter counts tenths
 * of a second, so 1250 ms of running must give at least 11 ticks. Tests set
 * TimerService.millisecond directly to start the count just before a boundary they want to cross.
 */
package com.dramemex.stopwatchtimer;

import static com.dramemex.stopwatchtimer.AppHost.shown;
import static com.dramemex.stopwatchtimer.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Messenger;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.dramemex.stopwatchtimer.activity.ListNavigation;
import com.dramemex.stopwatchtimer.service.TimerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.util.DataSource;

/** The count-up screen through ListNavigation and the real TimerService. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {

	/**
	 * Idling after the click runs the messages the click posted, so the caller's assertions see
	 * the new state.
	 */
	private static void click(ListNavigation activity, int id) {
		activity.findViewById(id).performClick();
		AppHost.idle();
	}

	/** The lap rows from the top: name, time and split. */
	private static String[][] laps(ListNavigation activity) {
		// Rows are built from the adapter with no recycled view, and each is read as three texts:
		// lap name, lap time and split. Row 0 is the newest lap.
		ListView list = (ListView) activity.findViewById(R.id.listview);
		String[][] rows = new String[list.getAdapter().getCount()][];
		for (int i = 0; i < rows.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows[i] = new String[] { text(row, R.id.textView_lapname),
					text(row, R.id.textView_laptime), text(row, R.id.textView_lapdif) };
		}
		return rows;
	}

	/** Ticks of a "HH:MM:SS.t" lap time. */
	private static int ticks(String time) {
		// Splitting on ':' and '.' gives hours, minutes, seconds and tenths; "00:01:02.3" gives
		// ((0*60+1)*60+2)*10+3 = 623 ticks.
		String[] part = time.split("[:.]");
		return ((Integer.parseInt(part[0]) * 60 + Integer.parseInt(part[1])) * 60
				+ Integer.parseInt(part[2])) * 10 + Integer.parseInt(part[3]);
	}

	private static boolean key(ListNavigation activity, int keyCode) {
		// onKeyDown is called directly, so the returned flag tells whether the screen claimed the
		// key.
		boolean handled = activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		AppHost.idle();
		return handled;
	}

	@Test
	public void startStopResetCountsTenths() throws Exception {
		ListNavigation activity = AppHost.start("timer").get();
		click(activity, R.id.btn_start);
		assertTrue(shown(activity, R.id.btn_stop) && shown(activity, R.id.btn_laptime));
		assertFalse(shown(activity, R.id.btn_start) || shown(activity, R.id.btn_reset));
		// 1250 ms must yield at least 11 ticks. The bound leaves room for a late first tick.
		AppHost.waitMillis(1250);
		click(activity, R.id.btn_stop);
		View screen = activity.getWindow().getDecorView();
		assertTrue(shown(activity, R.id.btn_start) && shown(activity, R.id.btn_reset));
		assertFalse(TimerService.timerStarted);
		int counted = TimerService.millisecond;
		assertTrue("ticks " + counted, counted >= 11);
		// A counter that is unchanged 600 ms after the stop shows the ticking has ended.
		AppHost.waitMillis(600);
		assertEquals(counted, TimerService.millisecond);
		// The two seconds digits and the tenths digit are joined, so "1", "2" and "3" read as 123
		// ticks. The display may trail the counter by one tick.
		int displayed = Integer.parseInt(text(screen, R.id.sw_textview_second11)
				+ text(screen, R.id.sw_textview_second21) + text(screen, R.id.sw_textview_millisecond));
		assertTrue(displayed + " of " + counted, displayed >= 11 && counted - displayed <= 1);

		click(activity, R.id.btn_reset);
		assertEquals(0, TimerService.millisecond);
		AppHost.waitMillis(600);
		assertEquals("0", text(screen, R.id.sw_textview_second21));
		assertEquals("0", text(screen, R.id.sw_textview_millisecond));
	}

	@Test
	public void lapsShowSplitsNewestFirstAndComeBack() throws Exception {
		ListNavigation activity = AppHost.start("timer").get();
		click(activity, R.id.btn_start);
		// Lap 1's split equals its own time because no lap came before it. Lap 2's split is its
		// time minus Lap 1's time, and the 400 ms gap gives it at least 3 ticks.
		AppHost.waitMillis(300);
		click(activity, R.id.btn_laptime);
		AppHost.waitMillis(400);
		click(activity, R.id.btn_laptime);
		click(activity, R.id.btn_stop);

		String[][] rows = laps(activity);
		assertEquals(2, rows.length);
		assertEquals("Lap 2", rows[0][0]);
		assertEquals("Lap 1", rows[1][0]);
		assertEquals(ticks(rows[1][1]), ticks(rows[1][2]));
		assertEquals(ticks(rows[0][1]) - ticks(rows[1][1]), ticks(rows[0][2]));
		assertTrue(ticks(rows[0][2]) >= 3);

		// The second screen must show the two stored laps. With the counter zeroed, the next lap
		// is still named "Lap 3", so lap names follow the lap count and not the time.
		ListNavigation again = AppHost.open("timer").get();
		assertEquals(2, laps(again).length);
		TimerService.millisecond = 0;
		click(again, R.id.btn_start);
		click(again, R.id.btn_laptime);
		click(again, R.id.btn_stop);
		assertEquals("Lap 3", laps(again)[0][0]);

		click(again, R.id.btn_reset);
		assertEquals(0, laps(again).length);
		// Reset stores the lap list as the empty "[]" under LAPS.
		assertEquals("[]", PreferenceManager.getDefaultSharedPreferences(again).getString("LAPS", null));
	}

	@Test
	public void volumeKeysStartLapStopAndReset() throws Exception {
		ListNavigation activity = AppHost.start("timer").get();
		// Volume up starts or stops the timer. Volume down adds a lap while running and resets
		// while stopped.
		assertTrue(key(activity, KeyEvent.KEYCODE_VOLUME_UP));
		assertTrue(TimerService.timerStarted);
		assertTrue(key(activity, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(1, laps(activity).length);
		key(activity, KeyEvent.KEYCODE_VOLUME_UP);
		assertFalse(TimerService.timerStarted);
		key(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(0, laps(activity).length);

		// With the services gone, both keys are still claimed, the timer stays stopped and the
		// start button stays shown.
		AppHost.loseServices();
		assertTrue(key(activity, KeyEvent.KEYCODE_VOLUME_UP));
		assertTrue(key(activity, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertFalse(TimerService.timerStarted);
		assertTrue(shown(activity, R.id.btn_start));

		// With "volume_up_down" off, the screen no longer claims the volume keys.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putBoolean("volume_up_down", false).commit();
		assertFalse(key(activity, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(TimerService.timerStarted);
	}

	@Test
	public void alertsSoundAndVibrateOnFullMinutesAndHours() throws Exception {
		ListNavigation activity = AppHost.start("timer").get();
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putBoolean("timerPerminAlert", true).putBoolean("timerHourlyAlert", true)
				.putString("timer_hourly_alert_alarm", "alarm2")
				.putBoolean("timer_perminAlert_vibrate", true).commit();
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

		// 595 ticks is 59.5 s, and 800 ms carries the count past 600, one full minute. One alarm1
		// sound and a vibration are expected.
		TimerService.millisecond = 595;
		click(activity, R.id.btn_start);
		AppHost.waitMillis(800);
		click(activity, R.id.btn_stop);
		assertEquals(1, AppHost.sounds.size());
		assertEquals(AppHost.raw(R.raw.alarm1), AppHost.sounds.get(0));
		assertTrue(shadowOf(vibrator).isVibrating());

		AppHost.sounds.clear();
		// The count crosses 36000 ticks, one full hour, and only the hourly alarm2 sound is
		// recorded, not a per-minute sound as well.
		TimerService.millisecond = 60 * 60 * 10 - 5;
		click(activity, R.id.btn_start);
		AppHost.waitMillis(800);
		click(activity, R.id.btn_stop);
		assertEquals(1, AppHost.sounds.size());
		assertEquals(AppHost.raw(R.raw.alarm2), AppHost.sounds.get(0));

		AppHost.sounds.clear();
		// From 60.5 s to about 61.3 s no minute boundary is crossed, so nothing may sound.
		TimerService.millisecond = 605;
		click(activity, R.id.btn_start);
		AppHost.waitMillis(800);
		click(activity, R.id.btn_stop);
		assertEquals(0, AppHost.sounds.size());

		Uri ringtone = Uri.parse("content://media/internal/audio/media/7");
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putString("timerPerminAlarmtype", "ringtone")
				.putString("timer_perminAlert_ringtone", ringtone.toString()).commit();
		// Crossing 1200 ticks, two minutes, plays the picked ringtone. sounds.get(0) relies on the
		// previous run having added no sound.
		TimerService.millisecond = 1195;
		click(activity, R.id.btn_start);
		AppHost.waitMillis(800);
		click(activity, R.id.btn_stop);
		assertEquals(DataSource.toDataSource(activity, ringtone), AppHost.sounds.get(0));
	}

	@Test
	public void serviceTakesStopBeforeStartSecondStartResetAndDestroy() throws Exception {
		// The service is built directly, without a screen, and driven only through its Messenger.
		AppHost.hostServices();
		ServiceController<TimerService> service = Robolectric.buildService(TimerService.class).create();
		Messenger messenger = new Messenger(service.get().onBind(null));
		// A stop before any start and a second start in a row must leave the service working.
		// After the later stop the counter must hold still.
		AppHost.send(messenger, TimerService.MSG_STOP_TIMER);
		AppHost.send(messenger, TimerService.MSG_START_TIMER);
		AppHost.send(messenger, TimerService.MSG_START_TIMER);
		AppHost.waitMillis(300);
		AppHost.send(messenger, TimerService.MSG_STOP_TIMER);
		AppHost.assertHolds(() -> TimerService.millisecond);

		AppHost.send(messenger, TimerService.MSG_START_TIMER);
		AppHost.waitMillis(300);
		// Reset must both stop the count and remove the ongoing notification.
		AppHost.send(messenger, TimerService.MSG_RESET_TIMER);
		assertFalse(TimerService.timerStarted);
		NotificationManager manager = (NotificationManager) service.get()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(manager).getNotification(TimerService.NOTIFICATIONID));

		AppHost.send(messenger, TimerService.MSG_START_TIMER);
		AppHost.waitMillis(300);
		// Destroying a running service must also halt the counter.
		service.destroy();
		AppHost.assertHolds(() -> TimerService.millisecond);
	}

	@Test
	public void ongoingNotificationLeadsBackToTheTimer() throws Exception {
		ListNavigation activity = AppHost.start("timer").get();
		// 2*60*60*10 + 5*60*10 = 75000 ticks, which the notification title shows as hours and
		// minutes, "02:05".
		TimerService.millisecond = 2 * 60 * 60 * 10 + 5 * 60 * 10;
		click(activity, R.id.btn_start);
		AppHost.waitMillis(300);
		NotificationManager manager = (NotificationManager) activity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification note = shadowOf(manager).getNotification(TimerService.NOTIFICATIONID);
		assertNotNull(note);
		assertEquals("02:05", shadowOf(note).getContentTitle().toString());
		assertEquals(R.drawable.logo, note.getSmallIcon().getResId());
		// Tapping the notification reopens ListNavigation with the "timer" tab extra.
		Intent back = shadowOf(note.contentIntent).getSavedIntent();
		assertEquals(ListNavigation.class.getName(), back.getComponent().getClassName());
		assertEquals("timer", back.getStringExtra("tab"));
		click(activity, R.id.btn_stop);
		assertEquals(null, shadowOf(manager).getNotification(TimerService.NOTIFICATIONID));
	}

	@Test
	public void settingsSwitchAlarmTypesAndPlayThePickedAlarm() throws Exception {
		AppHost.hostServices();
		// For the hourly and per-minute alerts, the alarm type list enables either the ringtone
		// preference or the alarm preference, never both.
		TimerSettingsActivity settings = Robolectric.setupActivity(TimerSettingsActivity.class);
		String[][] keys = { { "timerHourlyAlarmtype", "timer_hourly_alert_ringtone",
				"timer_hourly_alert_alarm" }, { "timerPerminAlarmtype",
				"timer_perminAlert_ringtone", "timer_perminAlert_alarm" } };
		for (String[] key : keys) {
			ListPreference type = (ListPreference) settings.findPreference(key[0]);
			assertFalse(settings.findPreference(key[1]).isEnabled());
			assertTrue(AppHost.pick(type, "ringtone"));
			assertTrue(settings.findPreference(key[1]).isEnabled());
			assertFalse(settings.findPreference(key[2]).isEnabled());
			AppHost.pick(type, "alarm");
			assertTrue(settings.findPreference(key[2]).isEnabled());
			AppHost.pick(settings.findPreference(key[2]), "alarm2");
		}
		// Picking "alarm2" once in each loop records two sounds, and the second of them must be
		// alarm2.
		assertEquals(2, AppHost.sounds.size());
		assertEquals(AppHost.raw(R.raw.alarm2), AppHost.sounds.get(1));
	}
}
