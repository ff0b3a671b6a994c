package com.dramemex.stopwatchtimer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.Preference;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntSupplier;

import com.dramemex.stopwatchtimer.activity.ListNavigation;
import com.dramemex.stopwatchtimer.fragment.StopWatchFragment;
import com.dramemex.stopwatchtimer.fragment.TimerFragment;
import com.dramemex.stopwatchtimer.service.StopWatchService;
import com.dramemex.stopwatchtimer.service.TimerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part that Android plays for the app, each time on a new process's static state: it
 * creates the two services that the screens start and bind, and hands each binder to bindService
 * for its intent. Sounds load as 1 s clips and are recorded.
 */
public final class AppHost {

	/** The sounds that MediaPlayer loaded, in order. */
	public static final List<DataSource> sounds = new CopyOnWriteArrayList<DataSource>();

	public static void hostServices() throws Exception {
		// Timers stop before the static counts reset, so a leftover thread cannot write into the
		// fresh state.
		stopTimer(TimerService.class);
		stopTimer(StopWatchService.class);
		clear(TimerFragment.class, "act");
		clear(StopWatchFragment.class, "act");
		TimerService.millisecond = 0;
		TimerService.timerStarted = false;
		StopWatchService.setMillisecond(0, null);
		StopWatchService.timerStarted = false;
		Application app = RuntimeEnvironment.getApplication();
		// Each service is created once and its binder registered, so every bindService for its
		// intent gets this same instance.
		host(app, Robolectric.buildService(TimerService.class).create().get());
		host(app, Robolectric.buildService(StopWatchService.class).create().get());
		sounds.clear();
		// Every source is accepted as a 1000 ms clip with no preparation delay and is recorded in
		// load order.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sounds.add(source);
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
	}

	/** Stops the timer thread that an earlier test left running, as a new process would. */
	private static void stopTimer(Class<?> service) throws Exception {
		Timer timer = (Timer) clear(service, "timer");
		// Null when no earlier test started this service's timer.
		if (timer != null)
			timer.cancel();
	}

	/** Empties a static field as a new process has it, and returns what it held. */
	private static Object clear(Class<?> type, String name) throws Exception {
		// Only static fields work here: get and set on null fail for an instance field.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		Object value = field.get(null);
		field.set(null, null);
		return value;
	}

	private static void host(Application app, Service service) {
		// onBind is called with a null intent, so the services must not read their argument.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(app, service.getClass()), new ComponentName(app, service.getClass()),
				service.onBind(null));
	}

	/** Starts ListNavigation as the launcher does, with the "tab" extra when tab is not null. */
	public static ActivityController<ListNavigation> start(String tab) throws Exception {
		// Resets all static state first, so each test begins as a new process would. open alone
		// keeps it.
		hostServices();
		return open(tab);
	}

	/**
	 * Opens ListNavigation again on the running services. The window is in touch mode, as a phone's
	 * touch screen puts it.
	 */
	public static ActivityController<ListNavigation> open(String tab) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListNavigation.class);
		if (tab != null)
			intent.putExtra("tab", tab);
		ActivityController<ListNavigation> controller =
				Robolectric.buildActivity(ListNavigation.class, intent).setup();
		Object root = controller.get().getWindow().getDecorView().getViewRootImpl();
		// Private framework method reached by reflection. If it is renamed, getDeclaredMethod
		// throws NoSuchMethodException.
		Method touchMode = root.getClass().getDeclaredMethod("ensureTouchModeLocally", boolean.class);
		touchMode.setAccessible(true);
		touchMode.invoke(root, true);
		// Runs the work that setup posted, such as service connections, before the caller looks.
		idle();
		return controller;
	}

	/** Tells each bound screen that its service is lost, as Android does when the service dies. */
	public static void loseServices() {
		for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication())
				.getBoundServiceConnections())
			connection.onServiceDisconnected(null);
	}

	/** Sends a client's message to a service and runs it. */
	public static void send(Messenger service, int what) throws RemoteException {
		// The message has no target and no replyTo, so the service cannot answer it.
		service.send(Message.obtain(null, what));
		idle();
	}

	/** The data source of a raw sound, as MediaPlayer.create loads it. */
	public static DataSource raw(int id) {
		// Must match the URI that MediaPlayer.create builds from the package name, or equality
		// with the recorded source fails.
		return DataSource.toDataSource("android.resource://com.dramemex.stopwatchtimer/" + id);
	}

	/** A value picked in a preference's dialog, handed to its change listener. */
	public static boolean pick(Preference preference, Object value) {
		return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
	}

	/** Whether the view with this id is shown on the activity's screen. */
	public static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The text of the TextView with this id under root. */
	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Runs what is due on the main thread. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Lets the services' timer threads run for real time while the main thread runs its messages
	 * and animations over the same time, in 20 ms steps.
	 */
	public static void waitMillis(long millis) throws InterruptedException {
		// Steps round up: 30 ms runs two steps, 40 ms in all. Zero or less runs nothing.
		for (long step = 20; millis > 0; millis -= step) {
			Thread.sleep(step);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
		}
	}

	/** Checks that a stopped count stays where it is while 300 ms of real time pass. */
	public static void assertHolds(IntSupplier count) throws InterruptedException {
		int now = count.getAsInt();
		// 300 ms spans three 100 ms ticks, so a count that still ran would change.
		waitMillis(300);
		assertEquals(now, count.getAsInt());
	}
}
