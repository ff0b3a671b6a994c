/*
 * Drives the countdown screen through ListNavigation and a running StopWatchService. It covers
 * adding, editing and deleting times in dialogs, keeping them across a restart, counting down in
 * real time, and what happens at the end. The helpers click or answer and then idle the main
 * looper, so dialogs, list updates and service replies are in place before each check. Counts are
 * in 100 ms ticks, so five minutes read as 3000. The last tests drive the service directly by
 * Messenger, and the alarm preferences on their own screen.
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

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Messenger;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dramemex.stopwatchtimer.activity.ListNavigation;
import com.dramemex.stopwatchtimer.service.StopWatchService;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.util.DataSource;

/** The countdown screen through ListNavigation and the real StopWatchService. */
@RunWith(RobolectricTestRunner.class)
public class StopWatchTest {

	private static void click(View view) {
		view.performClick();
		// Runs what the click posted before the caller checks anything.
		AppHost.idle();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void answer(int button) {
		// dialog() returns the most recently shown AlertDialog, so this must follow the step that
		// opened it.
		dialog().getButton(button).performClick();
		AppHost.idle();
	}

	/** Sets the open picker to h:m:s and presses Set. */
	private static void pick(int hour, int minute, int second) {
		// The values are set on the pickers directly, not by scrolling, and then confirmed with
		// the positive button.
		AlertDialog picker = dialog();
		((NumberPicker) picker.findViewById(R.id.numberPicker_hour)).setValue(hour);
		((NumberPicker) picker.findViewById(R.id.numberPicker_min)).setValue(minute);
		((NumberPicker) picker.findViewById(R.id.numberPicker_sec)).setValue(second);
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	private static void add(ListNavigation activity, int hour, int minute, int second) {
		click(activity.findViewById(R.id.sw_btn_add));
		pick(hour, minute, second);
	}

	private static ListView list(ListNavigation activity) {
		return (ListView) activity.findViewById(R.id.sw_listview);
	}

	private static View row(ListNavigation activity, int index) {
		// getChildAt counts rows as they are laid out, so index 0 is the top row.
		return list(activity).getChildAt(index);
	}

	/** The big digits as shown, "HH:MM:SS": the digits that slid in last. */
	private static String display(ListNavigation activity) {
		View screen = activity.getWindow().getDecorView();
		// Each unit is shown as two single-digit TextViews, joined here.
		return text(screen, R.id.sw_textview_hour11) + text(screen, R.id.sw_textview_hour21) + ":"
				+ text(screen, R.id.sw_textview_minute11) + text(screen, R.id.sw_textview_minute21)
				+ ":" + text(screen, R.id.sw_textview_second11)
				+ text(screen, R.id.sw_textview_second21);
	}

	@Test
	public void addPutsNamedTimesOnTopAndRefusesZero() throws Exception {
		ListNavigation activity = AppHost.start("stopwatch").get();
		add(activity, 1, 5, 9);
		add(activity, 0, 0, 30);
		// A zero time is refused, so the list stays at two rows.
		add(activity, 0, 0, 0);
		assertEquals(2, list(activity).getCount());
		// The newest time is on top, and names follow the order of adding, so the 30 s time is
		// Time 2.
		assertEquals("Time 2", text(row(activity, 0), R.id.textView_timeName));
		assertEquals("0:00:30", text(row(activity, 0), R.id.textView_timeLabel));
		assertEquals("Time 1", text(row(activity, 1), R.id.textView_timeName));
		// Labels pad the minutes and seconds but not the hours.
		assertEquals("1:05:09", text(row(activity, 1), R.id.textView_timeLabel));
	}

	@Test
	public void editRenameDeleteAndDeleteAllAreKept() throws Exception {
		ActivityController<ListNavigation> first = AppHost.start("stopwatch");
		ListNavigation activity = first.get();
		add(activity, 0, 1, 0);
		add(activity, 0, 2, 0);
		add(activity, 0, 3, 0);

		// A long click on the label of row 0, the 3 min time, opens the picker preset to that
		// time.
		row(activity, 0).findViewById(R.id.textView_timeLabel).performLongClick();
		AppHost.idle();
		assertEquals(3, ((NumberPicker) dialog().findViewById(R.id.numberPicker_min)).getValue());
		pick(0, 4, 5);
		assertEquals("0:04:05", text(row(activity, 0), R.id.textView_timeLabel));

		// A long click on the name opens the rename dialog instead of the picker.
		row(activity, 1).findViewById(R.id.textView_timeName).performLongClick();
		AppHost.idle();
		((EditText) dialog().findViewById(R.id.edittext_label)).setText("Tea");
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Tea", text(row(activity, 1), R.id.textView_timeName));
		row(activity, 1).findViewById(R.id.textView_timeLabel).performLongClick();
		AppHost.idle();
		pick(0, 2, 0);
		// Editing the time keeps the custom name.
		assertEquals("Tea", text(row(activity, 1), R.id.textView_timeName));

		// Row 2 is the oldest time, 1 min, which leaves 0:04:05 and Tea at 2:00.
		click(row(activity, 2).findViewById(R.id.btn_delete));
		assertEquals(2, list(activity).getCount());
		// Selecting Tea here is what Reset restores after the restart.
		click(row(activity, 1).findViewById(R.id.textView_timeName));
		first.pause().stop().destroy();

		// AppHost.start clears the service and fragment statics before opening a new screen, so
		// the rows seen next come through storage rather than through those statics.
		ListNavigation again = AppHost.start("stopwatch").get();
		assertEquals(2, list(again).getCount());
		assertEquals("Tea", text(row(again, 1), R.id.textView_timeName));
		click(again.findViewById(R.id.sw_btn_reset));
		// Reset shows the selected time, so the selection survived the restart too.
		assertEquals("00:02:00", display(again));
		add(again, 0, 0, 1);
		// With two rows saved, the next name is Time 3.
		assertEquals("Time 3", text(row(again, 0), R.id.textView_timeName));

		click(again.findViewById(R.id.sw_btn_deleteAll));
		answer(DialogInterface.BUTTON_NEGATIVE);
		// Cancelling keeps all three rows.
		assertEquals(3, list(again).getCount());
		click(again.findViewById(R.id.sw_btn_deleteAll));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, list(again).getCount());
		// The stored "Times" value becomes "[]" rather than being removed.
		assertEquals("[]", PreferenceManager.getDefaultSharedPreferences(again).getString("Times", null));
	}

	@Test
	public void selectedTimeCountsDownStopsAndResets() throws Exception {
		ListNavigation activity = AppHost.start("stopwatch").get();
		add(activity, 0, 5, 0);
		add(activity, 1, 2, 3);
		click(row(activity, 1).findViewById(R.id.textView_timeName));
		// Row 1 is the 5 min time, because the 1:02:03 time was added after it; selecting it gives
		// the row the hover background and puts 00:05:00 on the display.
		assertEquals(R.drawable.roundedbackgroundhover,
				shadowOf(row(activity, 1).getBackground()).getCreatedFromResId());
		assertEquals("00:05:00", display(activity));

		click(activity.findViewById(R.id.sw_btn_start));
		assertTrue(StopWatchService.timerStarted && shown(activity, R.id.sw_btn_stop));
		// 1.2 s of real time passes on the timer thread while the looper advances by the same
		// amount.
		AppHost.waitMillis(1200);
		click(activity.findViewById(R.id.sw_btn_stop));
		assertFalse(StopWatchService.timerStarted);
		assertTrue(shown(activity, R.id.sw_btn_start));
		assertTrue(display(activity).startsWith("00:04:5"));
		// Five minutes are 3000 ticks, so a count under 2990 means at least a second was counted.
		assertTrue(StopWatchService.getMillisecond() < 2990);

		click(activity.findViewById(R.id.sw_btn_reset));
		// Reset goes back to the selected time, not to zero.
		assertEquals(3000, StopWatchService.getMillisecond());
		assertEquals("00:05:00", display(activity));
	}

	@Test
	public void startWithAnEmptyListPicksATimeAndCountsDown() throws Exception {
		ListNavigation activity = AppHost.start("stopwatch").get();
		add(activity, 0, 1, 0);
		click(row(activity, 0).findViewById(R.id.textView_timeName));
		click(activity.findViewById(R.id.sw_btn_deleteAll));
		answer(DialogInterface.BUTTON_POSITIVE);
		// With the list empty, Start opens the picker; the picked 30 s is added to the list and
		// started.
		click(activity.findViewById(R.id.sw_btn_start));
		pick(0, 0, 30);
		assertEquals(1, list(activity).getCount());
		assertTrue(StopWatchService.timerStarted);
		AppHost.waitMillis(500);
		// 30 s are 300 ticks, so after 0.5 s the count is below that.
		assertTrue(StopWatchService.getMillisecond() < 300);

		NotificationManager manager = (NotificationManager) activity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification note = shadowOf(manager).getNotification(StopWatchService.NOTIFICATIONID);
		assertEquals("00:00", shadowOf(note).getContentTitle().toString());
		// Tapping the running notification reopens ListNavigation with the "tab" extra that
		// selects the countdown.
		Intent back = shadowOf(note.contentIntent).getSavedIntent();
		assertEquals(ListNavigation.class.getName(), back.getComponent().getClassName());
		assertEquals("stopwatch", back.getStringExtra("tab"));
		click(activity.findViewById(R.id.sw_btn_stop));
		// After Stop, the count must hold for 300 ms.
		AppHost.assertHolds(StopWatchService::getMillisecond);
	}

	@Test
	public void buttonsDoNothingWhileTheServiceIsLost() throws Exception {
		ListNavigation activity = AppHost.start("stopwatch").get();
		add(activity, 0, 0, 30);
		click(row(activity, 0).findViewById(R.id.textView_timeName));
		// onServiceDisconnected reaches each bound screen; afterwards Start and Reset leave the
		// service stopped and the Start button showing.
		AppHost.loseServices();
		click(activity.findViewById(R.id.sw_btn_start));
		click(activity.findViewById(R.id.sw_btn_reset));
		assertFalse(StopWatchService.timerStarted);
		assertTrue(shown(activity, R.id.sw_btn_start));
	}

	@Test
	public void serviceTakesStopBeforeStartRefusesZeroAndStopsWhenDestroyed() throws Exception {
		AppHost.hostServices();
		ServiceController<StopWatchService> service = Robolectric.buildService(StopWatchService.class).create();
		Messenger messenger = new Messenger(service.get().onBind(null));
		// Stop is accepted before any start, and Start with a count of 0 does not start the timer.
		AppHost.send(messenger, StopWatchService.MSG_STOP_TIMER);
		AppHost.send(messenger, StopWatchService.MSG_START_TIMER);
		AppHost.waitMillis(300);
		assertFalse(StopWatchService.timerStarted);
		assertEquals(0, StopWatchService.getMillisecond());

		// 100 ticks are 10 s, far more than the 300 ms waited, so the count is still running when
		// the service is destroyed.
		StopWatchService.setMillisecond(100, new StopWatchTime());
		AppHost.send(messenger, StopWatchService.MSG_START_TIMER);
		AppHost.waitMillis(300);
		// Destroying the service must stop its timer thread, which shows as the count holding.
		service.destroy();
		AppHost.assertHolds(StopWatchService::getMillisecond);
	}

	@Test
	public void endStopsNotifiesRingsAndVibrates() throws Exception {
		ListNavigation activity = AppHost.start("stopwatch").get();
		// 1 s is 10 ticks, so 1.6 s of waiting passes the end.
		add(activity, 0, 0, 1);
		click(row(activity, 0).findViewById(R.id.textView_timeLabel));
		click(activity.findViewById(R.id.sw_btn_start));
		AppHost.waitMillis(1600);

		assertFalse(StopWatchService.timerStarted);
		assertEquals(0, StopWatchService.getMillisecond());
		assertTrue(shown(activity, R.id.sw_btn_start));
		NotificationManager manager = (NotificationManager) activity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// At the end, the running notification is gone and a separate finished one is posted,
		// whose text is the name and label joined by a comma.
		assertNull(shadowOf(manager).getNotification(StopWatchService.NOTIFICATIONID));
		Notification done = shadowOf(manager).getNotification(StopWatchService.NOTIFICATIONIDFINISHED);
		assertNotNull(done);
		assertEquals("Time 1,0:00:01", shadowOf(done).getContentText().toString());
		// With no sound settings, the first sound loaded is the built-in alarm1.
		assertEquals(AppHost.raw(R.raw.alarm1), AppHost.sounds.get(0));
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());

		click(activity.findViewById(R.id.sw_btn_reset));
		// Reset restores the 1 s time, which is 10 ticks.
		assertEquals(10, StopWatchService.getMillisecond());
	}

	@Test
	public void endFollowsTheSoundSettings() throws Exception {
		ListNavigation activity = AppHost.start("stopwatch").get();
		Uri ringtone = Uri.parse("content://media/internal/audio/media/3");
		// Switches the alarm to a ringtone given by URI and turns vibration off before the
		// countdown starts.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putString("stopwatchAlarmtype", "ringtone")
				.putString("stopwatchRingtone", ringtone.toString())
				.putBoolean("stopwatchVibrateOn", false).commit();
		add(activity, 0, 0, 1);
		click(row(activity, 0).findViewById(R.id.textView_timeLabel));
		click(activity.findViewById(R.id.sw_btn_start));
		AppHost.waitMillis(1600);
		// The ringtone URI is the sound that MediaPlayer loaded.
		assertEquals(DataSource.toDataSource(activity, ringtone), AppHost.sounds.get(0));
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertFalse(shadowOf(vibrator).isVibrating());

		AppHost.sounds.clear();
		// With sound off, the countdown still ends but loads no sound.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putBoolean("stopwatchPlaySound", false).commit();
		click(activity.findViewById(R.id.sw_btn_reset));
		click(activity.findViewById(R.id.sw_btn_start));
		AppHost.waitMillis(1600);
		assertFalse(StopWatchService.timerStarted);
		assertEquals(0, AppHost.sounds.size());
	}

	@Test
	public void settingsSwitchAlarmTypeAndPlayThePickedAlarm() throws Exception {
		AppHost.hostServices();
		StopwatchSettingsActivity settings = Robolectric.setupActivity(StopwatchSettingsActivity.class);
		ListPreference type = (ListPreference) settings.findPreference("stopwatchAlarmtype");
		// Before any pick, the ringtone choice is disabled.
		assertFalse(settings.findPreference("stopwatchRingtone").isEnabled());
		// The change listener returns true, so the value is accepted; the ringtone choice is then
		// enabled and the built-in alarm list disabled.
		assertTrue(AppHost.pick(type, "ringtone"));
		assertTrue(settings.findPreference("stopwatchRingtone").isEnabled());
		assertFalse(settings.findPreference("stopwatchAlarms").isEnabled());
		AppHost.pick(type, "alarm");
		AppHost.pick(settings.findPreference("stopwatchAlarms"), "alarm2");
		// Picking alarm2 loads that raw sound.
		assertEquals(AppHost.raw(R.raw.alarm2), AppHost.sounds.get(0));
	}
}
