/*
 * Shows a running stopwatch driven by TimerService and keeps a list of lap times. onResume starts
 * and binds the service; once connected, the fragment registers its Messenger, and the service's
 * tick messages reach IncomingHandler, which calls SetUITimer to redraw the digit pairs with slide
 * animations. The buttons and myOnKeyDown send start, stop and reset messages through mService,
 * which stays null until onServiceConnected runs, so these do nothing before then. Each lap is
 * stamped with the last received tick count, and the lap list is saved to SharedPreferences as
 * Gson JSON and reloaded in onCreateView.
 */
package com.dramemex.stopwatchtimer.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.zeroneframework.adapters.SectionListAdapter;
import com.zeroneframework.advertisement.Advertisement;
import com.dramemex.stopwatchtimer.AnaliticsTool;
import com.dramemex.stopwatchtimer.LapInfo;
import com.dramemex.stopwatchtimer.R;
import com.dramemex.stopwatchtimer.Time;
import com.dramemex.stopwatchtimer.service.TimerService;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public final class TimerFragment extends SherlockFragment  {

	/**
	 * Last tick count received from the service, or read from TimerService.millisecond on load;
	 * laps are stamped with this value.
	 */
	int millisecond = 0;
	Intent intent;
	Button btn_start;
	Button btn_reset;
	Button btn_laptime;
	Button btn_stop;
	SharedPreferences prefs;
	/**
	 * Static, so every instance shares it; it is set in onCreateView, and the adapter, binding and
	 * key handling all rely on it.
	 */
	static Activity act;
	static String lapLabelDefault = "Lap %d";
	static int batteryLevel = 0;
	/**
	 * SharedPreferences key under which the lap list is stored as JSON.
	 */
	private static String LapsTag = "LAPS";
	private ListAdapter adapter;
	private ListView listView;
	/**
	 * Laps with the newest at index 0, because Laptime inserts at the front; the adapter reads
	 * this field on every call, so swapping the list only needs notifyDataSetChanged.
	 */
	private List<LapInfo> contents;
	/**
	 * Number shown in the next lap's label; it starts at the saved lap count plus one so numbering
	 * carries on after a reload.
	 */
	int LapIndex = 1;
	RelativeLayout linearLayout_hour1;
	RelativeLayout linearLayout_hour2;
	RelativeLayout linearLayout_minute2;
	RelativeLayout linearLayout_minute1;
	RelativeLayout linearLayout_second1;
	RelativeLayout linearLayout_second2;
	TextView textview_millisecond;
	LinearLayout linearLayout_colon1;
	LinearLayout linearLayout_colon2;
	TextView textview_colon1;
	TextView textview_colon2;
	TextView textview_hour1;
	TextView textview_hour2;
	TextView textview_minute1;
	TextView textview_minute2;
	TextView textview_second1;
	TextView textview_second2;
	/**
	 * Each *11 or *21 view holds the incoming digit for the matching *1 or *2 view; AnimateSecond
	 * slides one out and the other in.
	 */
	TextView textview_hour11;
	TextView textview_hour21;
	TextView textview_minute11;
	TextView textview_minute21;
	TextView textview_second11;
	TextView textview_second21;
	TextView textview_hourlabel;
	TextView textview_minutelabel;
	TextView textview_secondlabel;
	Messenger mService = null;
	/**
	 * Set to true as soon as binding is requested, before the connection exists, so it does not
	 * mean mService is usable.
	 */
	boolean mIsBound;
	IncomingHandler handler = new IncomingHandler();
	final Messenger mMessenger = new Messenger(handler);
	Advertisement adv;
	AnaliticsTool anlt;

	/**
	 * Once bound, the fragment registers with MSG_REGISTER_CLIENT. replyTo makes the service send its
	 * ticks back to IncomingHandler.
	 */
	private ServiceConnection mConnection = new ServiceConnection() // class to
																	// serve as
																	// bridge
																	// between
																	// service
																	// and
																	// activity
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = new Messenger(service); // get messenger to send data to
												// service
			try {
				// register this client with the service
				Message msg = Message.obtain(null, TimerService.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				// A failed registration is ignored, which leaves mService set but no ticks coming
				// back.
				mService.send(msg);
			} catch (RemoteException e) {
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// With mService null, start, stop and reset return early until the service reconnects.
			mService = null;
		}
	};

	/**
	 * Runs on the main thread. MSG_SET_INT_VALUE carries the current tick count in arg1 and redraws
	 * the display.
	 */
	class IncomingHandler extends Handler { // receives messages sent back by
											// the service
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case TimerService.MSG_SET_INT_VALUE: {
				SetUITimer(msg.arg1);
				break;
			}

			case TimerService.MSG_SET_STRING_VALUE: {
				msg.getData().getString("str1");
				break;
			}

			default:
				super.handleMessage(msg);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Saves the current laps so they can be reloaded when the view is created again.
		SaveParams();
		super.onDestroy();
	}

	@Override
	public void onStop() {
		// Unbinds without sending MSG_UNREGISTER_CLIENT and leaves mIsBound unchanged. The catch
		// absorbs the IllegalArgumentException Android throws when the connection is not bound.
		try {
			if (mConnection != null)
				act.unbindService(mConnection);
		} catch (Exception ex) {
			System.out.println(ex);
		}
		super.onStop();
	}

	/**
	 * Delegates to Fragment.instantiate with no arguments Bundle.
	 */
	public static Fragment instantiate(Context context, String fname) {
		return instantiate(context, fname, null);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Replaces the static default with the localized format; it must contain a %d for the lap
		// number.
		lapLabelDefault = getResources().getString(R.string.lapLabelDefault);
		View content = inflater.inflate(R.layout.fragment_timer, container,
				false);
		// act and prefs must be set before SetTextSize, LoadParams and the adapter's getView, all
		// of which use them.
		act = getActivity();
		prefs = PreferenceManager.getDefaultSharedPreferences(act);
		adapter = new ListAdapter();
		listView = (ListView) content.findViewById(R.id.listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(adapter);
		contents = new ArrayList<LapInfo>();
		btn_start = (Button) content.findViewById(R.id.btn_start);
		btn_reset = (Button) content.findViewById(R.id.btn_reset);
		btn_laptime = (Button) content.findViewById(R.id.btn_laptime);
		btn_stop = (Button) content.findViewById(R.id.btn_stop);

		linearLayout_colon1 = (LinearLayout) content
				.findViewById(R.id.sw_linearLayout_colon1);
		linearLayout_colon2 = (LinearLayout) content
				.findViewById(R.id.sw_linearLayout_colon2);
		linearLayout_hour1 = (RelativeLayout) content
				.findViewById(R.id.sw_linearLayout_hour1);
		linearLayout_hour2 = (RelativeLayout) content
				.findViewById(R.id.sw_linearLayout_hour2);
		linearLayout_minute2 = (RelativeLayout) content
				.findViewById(R.id.sw_linearLayout_minute2);
		linearLayout_minute1 = (RelativeLayout) content
				.findViewById(R.id.sw_linearLayout_minute1);
		linearLayout_second1 = (RelativeLayout) content
				.findViewById(R.id.sw_linearLayout_second1);
		linearLayout_second2 = (RelativeLayout) content
				.findViewById(R.id.sw_linearLayout_second2);
		textview_millisecond = (TextView) content
				.findViewById(R.id.sw_textview_millisecond);
		textview_colon1 = (TextView) content.findViewById(R.id.sw_textview_colon1);
		textview_colon2 = (TextView) content.findViewById(R.id.sw_textview_colon2);
		textview_hour1 = (TextView) content.findViewById(R.id.sw_textview_hour1);
		textview_hour2 = (TextView) content.findViewById(R.id.sw_textview_hour2);
		textview_minute1 = (TextView) content
				.findViewById(R.id.sw_textview_minute1);
		textview_minute2 = (TextView) content
				.findViewById(R.id.sw_textview_minute2);
		textview_second1 = (TextView) content
				.findViewById(R.id.sw_textview_second1);
		textview_second2 = (TextView) content
				.findViewById(R.id.sw_textview_second2);
		textview_hour11 = (TextView) content.findViewById(R.id.sw_textview_hour11);
		textview_hour21 = (TextView) content.findViewById(R.id.sw_textview_hour21);
		textview_minute11 = (TextView) content
				.findViewById(R.id.sw_textview_minute11);
		textview_minute21 = (TextView) content
				.findViewById(R.id.sw_textview_minute21);
		textview_second11 = (TextView) content
				.findViewById(R.id.sw_textview_second11);
		textview_second21 = (TextView) content
				.findViewById(R.id.sw_textview_second21);
		textview_hourlabel = (TextView) content
				.findViewById(R.id.textview_hourlabel);
		textview_minutelabel = (TextView) content
				.findViewById(R.id.textview_minutelabel);
		textview_secondlabel = (TextView) content
				.findViewById(R.id.textview_secondlabel);

		// Starts in the stopped button layout; the first SetUITimer call switches to the started
		// layout if the service reports it is running.
		SetUITimerStopped();
		btn_start.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startTimer();
			}
		});
		btn_reset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				resetTimer();
			}
		});

		btn_stop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopTimer();
			}
		});

		btn_laptime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Laptime();
			}

		});

		SetTextSize();
		SetVisibility();
		delayedHide(100);
		// LoadParams needs the adapter already built, and SetTimerDefaults comes after it so the
		// display shows the count read from the service.
		LoadParams();
		SetTimerDefaults();
		
		
		return content;
	}

	private void Laptime() {
		// The previous lap is the current head of the list; with no laps yet, a fresh LapInfo is
		// used as the baseline.
		LapInfo preInfo = new LapInfo();
		if (contents.size() > 0)
			preInfo = contents.get(0);
		LapInfo info = new LapInfo();
		info.setLapName(String.format(lapLabelDefault, LapIndex));
		info.setLapTime(millisecond);
		// Split time against the previous lap: laps at 1200 and then 1750 give a difference of 550
		// for the second lap.
		info.setLapTimeDif(info.getLapTimeMili() - preInfo.getLapTimeMili());
		info.setNew(true);
		// Newest first, so the adapter shows it at the top; the save follows right away so a kill
		// does not lose the lap.
		contents.add(0, info);
		LapIndex++;
		adapter.notifyDataSetChanged();
		SaveParams();
	}

	private void SetTimerDefaults() {
		SetUITimer(millisecond);
	}

	private void LoadParams() {

		try {
			Gson gson = new Gson();
			// A TypeToken keeps the generic element type, so Gson builds LapInfo objects rather
			// than plain maps.
			Type listType = new TypeToken<ArrayList<LapInfo>>() {
			}.getType();
			this.contents = gson.fromJson(
					prefs.getString(LapsTag, ""), listType);
			if (this.contents == null)
				this.contents = new ArrayList<LapInfo>();
			// With three saved laps, the next lap is labelled 4.
			LapIndex = this.contents.size() + 1;
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Covers the case where parsing threw before contents was reassigned.
		if (this.contents == null)
			this.contents = new ArrayList<LapInfo>();
		// Reads the service's static count so the display starts from where the service is, even
		// before any tick message arrives.
		this.millisecond = TimerService.millisecond;
	}

	private void SaveParams() {

		// commit writes synchronously, so the JSON is on disk when this returns.
		SharedPreferences.Editor editor = prefs.edit();
		Gson gson = new Gson();
		String contentsStr = gson.toJson(this.contents);
		editor.putString(LapsTag, contentsStr);
		editor.commit();
	}

	/**
	 * MSG_RESET_TIMER asks the service to reset. The local display, the laps and the lap numbering are
	 * cleared only after the send succeeds. The emptied list is saved so old laps do not come back
	 * on the next load. Before the service is connected, or after it is lost, nothing is sent or
	 * cleared.
	 */
	private void resetTimer() {
		if (mService == null)
			return;
		try {
			// reset the timer
			Message msg = Message.obtain(null, TimerService.MSG_RESET_TIMER, 0, 0);
			msg.replyTo = mMessenger;
			mService.send(msg);
			this.millisecond = 0;
			SetTimerDefaults();
			this.contents = new ArrayList<LapInfo>();
			adapter.notifyDataSetChanged();
			LapIndex = 1;
			SaveParams();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * MSG_STOP_TIMER stops the service timer. The buttons switch to the stopped state only when the
	 * send did not throw, and nothing happens while the service is not connected.
	 */
	private void stopTimer() {
		if (mService == null)
			return;
		try {
			// stop the timer
			Message msg = Message.obtain(null, TimerService.MSG_STOP_TIMER, 0, 0);
			msg.replyTo = mMessenger;
			mService.send(msg);
			SetUITimerStopped();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * BIND_AUTO_CREATE creates the service if needed; registration happens later in
	 * onServiceConnected.
	 */
	void doBindService() {
		act.bindService(new Intent(act, TimerService.class),
				mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	/**
	 * Unregisters before unbinding so the service stops replying to mMessenger; the unregister
	 * step is skipped if the connection was never made.
	 */
	void doUnbindService() {
		if (mIsBound) {
			if (mService != null) {
				try {
					// unregister this client from the service
					Message msg = Message.obtain(null, TimerService.MSG_UNREGISTER_CLIENT);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
				}
			}
			// Detach our existing connection.
			act.unbindService(mConnection);
			mIsBound = false;
		}
	}

	private void sendMessageToService(int intvaluetosend) {
		// Sends only when binding was requested and the connection is live; otherwise the value is
		// dropped silently.
		if (mIsBound) {
			if (mService != null) {
				try {
					// pass an int value to the service
					Message msg = Message.obtain(null, TimerService.MSG_SET_INT_VALUE, intvaluetosend, 0);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
				}
			}
		}
	}

	private void SetUITimer(int millisecond) {
		this.millisecond = millisecond;
		// Only the last digit of the count goes in the small field: a count of 1234 shows 4.
		final long mili = millisecond % 10;
		textview_millisecond.setText(mili + "");
		// The large digits are redrawn only when that last digit wraps to 0, or on the first call,
		// so one full redraw happens every ten ticks.
		if (mili == 0 || this.first) {
			first = false;
			
			// Brings the buttons back to the started layout when the fragment was recreated while
			// the service was already running.
			if(TimerService.timerStarted)
				SetUITimerStarted();
			
			Time t = new Time(millisecond);

			// The fourth format field is ignored; splitting on colons gives two-digit hour, minute
			// and second strings in times[0] to times[2].
			String[] times = (String
					.format(
							"%02d:%02d:%02d:%d",
							t.getHour(),
							t.getMinute(),
							t.getSecond(), millisecond)).split(":");
			// For 1 h 5 min 9 s the strings are 01, 05 and 09, giving digits 0,1 / 0,5 / 0,9.
			String hour1 = times[0].substring(0, 1);
			String hour2 = times[0].substring(1, 2);
			String minute1 = times[1].substring(0, 1);
			String minute2 = times[1].substring(1, 2);
			String second1 = times[2].substring(0, 1);
			String second2 = times[2].substring(1, 2);

			// The new digit goes into the incoming view first; AnimateSecond then compares it with
			// the visible view and animates only if the digit changed.
			textview_hour11.setText(hour1);
			AnimateSecond(textview_hour1, textview_hour11);
			textview_hour21.setText(hour2);
			AnimateSecond(textview_hour2, textview_hour21);
			textview_minute11.setText(minute1);
			AnimateSecond(textview_minute1, textview_minute11);
			textview_minute21.setText(minute2);
			AnimateSecond(textview_minute2, textview_minute21);
			textview_second11.setText(second1);
			AnimateSecond(textview_second1, textview_second11);
			textview_second21.setText(second2);
			AnimateSecond(textview_second2, textview_second21);
		}

	}
	
	boolean first = true;

	/**
	 * MSG_START_TIMER starts the service timer. Unlike stop, the buttons switch to the started state
	 * even if the send throws. Nothing happens while the service is not connected.
	 */
	private void startTimer() {
		if (mService == null)
			return;
		try {
			// start the timer
			Message msg = Message.obtain(null, TimerService.MSG_START_TIMER, 0, 0);
			msg.replyTo = mMessenger;
			mService.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		SetUITimerStarted();
	}

	private void SetUITimerStopped() {
		btn_laptime.setVisibility(View.INVISIBLE);
		btn_start.setVisibility(View.VISIBLE);
		btn_reset.setVisibility(View.VISIBLE);
		btn_stop.setVisibility(View.INVISIBLE);
	}

	private void SetUITimerStarted() {
		btn_laptime.setVisibility(View.VISIBLE);
		btn_start.setVisibility(View.INVISIBLE);
		btn_reset.setVisibility(View.INVISIBLE);
		btn_stop.setVisibility(View.VISIBLE);
	}

	TextView lastAnimatedView;
	AnimatorSet set;

	private void AnimateSecond(final TextView outView,
			final TextView inView) {

		// Equal texts mean the digit did not change, so nothing moves. Otherwise the visible view
		// slides up and fades out while the incoming view slides up from below and fades in.
		if (!inView.getText()
				.equals(outView.getText())) {
			// The set field is shared by all six digits and holds only the most recently started
			// animation, so this guard only holds off a restart of that same digit.
			if (set != null && set.isRunning()
					&& outView == lastAnimatedView) {
				return;
			}
			lastAnimatedView = outView;
			set = new AnimatorSet();

			// Offsets are in pixels: out moves from 0 to -90, in moves from 90 to 0.
			set.playTogether(

			ObjectAnimator.ofFloat(outView, "translationY", 0, -90),
					ObjectAnimator.ofFloat(outView, "alpha", 1, 0),

					ObjectAnimator
							.ofFloat(inView, "translationY", 90, 0),
					ObjectAnimator.ofFloat(inView, "alpha", 0, 1)

			);

			AnimatorSet set1 = new AnimatorSet();

			set1.playTogether(
					ObjectAnimator.ofFloat(inView, "translationY",
							70, 0),
					ObjectAnimator.ofFloat(inView, "alpha", 0, 1)

			);
			set.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// When the animation ends, the visible view takes the new digit, so the next
					// comparison is made against the shown value.
					outView.setText(inView.getText());
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}
			});

			// Each change runs for 500 ms, which is shorter than one ten-tick redraw interval only
			// if ticks are slower than 50 ms apart.
			set.setDuration(500).start();
		}
	}

	protected PowerManager.WakeLock mWakeLock;

	/**
	 * Every call acquires a new dim-screen wake lock and replaces mWakeLock; the lock stays held
	 * until release is called on it.
	 */
	private void prepareScreenAwake() {
		final PowerManager pm = (PowerManager) act
				.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
		mWakeLock.acquire();
	}



	private void SetTextSize() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) act.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displayMetrics);

		int min = displayMetrics.widthPixels;
		// The size is stored per orientation; the default is a fifth of the screen width in
		// pixels, so a 720-pixel-wide screen gives 144 px digits.
		float size = prefs.getFloat("timeFontSize_" + getResources().getConfiguration().orientation,
				min / 5);

		Typeface font = Typeface.createFromAsset(act.getAssets(),
				"digital_mono.ttf");
		textview_hour1.setTypeface(font);
		textview_hour1.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

		textview_millisecond.setTypeface(font);
		// The small last-digit field is a quarter of the digit size: 36 px for 144 px digits.
		textview_millisecond.setTextSize(TypedValue.COMPLEX_UNIT_PX, size / 4);

		textview_hour2.setTypeface(font);
		textview_hour2.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		textview_minute1.setTypeface(font);
		textview_minute1.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		textview_minute2.setTypeface(font);
		textview_minute2.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

		textview_hour11.setTypeface(font);
		textview_hour11.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

		textview_hour21.setTypeface(font);
		textview_hour21.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		textview_minute11.setTypeface(font);
		textview_minute11.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		textview_minute21.setTypeface(font);
		textview_minute21.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

		textview_second1.setTypeface(font);
		textview_second1.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		textview_second11.setTypeface(font);
		textview_second11.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		textview_second2.setTypeface(font);
		textview_second2.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		textview_second21.setTypeface(font);
		textview_second21.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

		textview_colon1.setTypeface(font);
		textview_colon1.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		textview_colon2.setTypeface(font);
		textview_colon2.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

		// Passes the size in pixels that the view actually applied, so each digit box matches the
		// glyph size.
		SetLayoutsSize((int) textview_hour1.getTextSize());

		Typeface fontCenturyGothic = Typeface.createFromAsset(act.getAssets(),
				"CenturyGothic.ttf");
		btn_reset.setTypeface(fontCenturyGothic);
		btn_start.setTypeface(fontCenturyGothic);
		btn_laptime.setTypeface(fontCenturyGothic);
		btn_stop.setTypeface(fontCenturyGothic);
		textview_hourlabel.setTypeface(fontCenturyGothic);
		textview_minutelabel.setTypeface(fontCenturyGothic);
		textview_secondlabel.setTypeface(fontCenturyGothic);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Recomputes the sizes for the new orientation, which reads its own preference key and the
		// new screen width.
		SetTextSize();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		// Starting the service before binding keeps it running after the onStop unbind. Each
		// resume binds again, matching the unbind in onStop.
		intent = new Intent(act, TimerService.class);
		act.startService(intent);
		this.doBindService();
		super.onResume();
	}

	private void SetLayoutsSize(int fontSize) {
		// The "show" preference defaults to HMS; HM, in any case, hides the seconds and their
		// colon.
		String show = prefs.getString("show", "HMS");
		linearLayout_colon2.setVisibility(show.equalsIgnoreCase("HM") ? View.INVISIBLE
				: View.VISIBLE);
		linearLayout_second1.setVisibility(show.equalsIgnoreCase("HM") ? View.INVISIBLE
				: View.VISIBLE);
		linearLayout_second2.setVisibility(!show.equalsIgnoreCase("HM") ? View.VISIBLE
				: View.INVISIBLE);

		// Each digit box is half as wide as it is tall: 144 px gives 72 by 144. Hidden boxes get
		// zero size so they take no room.
		linearLayout_colon1.getLayoutParams().width = fontSize / 2;
		linearLayout_colon1.getLayoutParams().height = fontSize;
		linearLayout_colon2.getLayoutParams().width = linearLayout_colon2
				.getVisibility() == View.VISIBLE ? fontSize / 2 : 0;
		linearLayout_colon2.getLayoutParams().height = linearLayout_colon2
				.getVisibility() == View.VISIBLE ? fontSize : 0;
		linearLayout_hour1.getLayoutParams().width = fontSize / 2;
		linearLayout_hour1.getLayoutParams().height = fontSize;
		linearLayout_hour2.getLayoutParams().width = fontSize / 2;
		linearLayout_hour2.getLayoutParams().height = fontSize;
		linearLayout_minute1.getLayoutParams().width = fontSize / 2;
		linearLayout_minute1.getLayoutParams().height = fontSize;
		linearLayout_minute2.getLayoutParams().width = fontSize / 2;
		linearLayout_minute2.getLayoutParams().height = fontSize;
		linearLayout_second1.getLayoutParams().width = linearLayout_second1
				.getVisibility() == View.VISIBLE ? fontSize / 2 : 0;
		linearLayout_second1.getLayoutParams().height = linearLayout_second1
				.getVisibility() == View.VISIBLE ? fontSize : 0;
		linearLayout_second2.getLayoutParams().width = linearLayout_second2
				.getVisibility() == View.VISIBLE ? fontSize / 2 : 0;
		linearLayout_second2.getLayoutParams().height = linearLayout_second2
				.getVisibility() == View.VISIBLE ? fontSize : 0;
	}

	private void SetVisibility() {
		
		
	}

	private void delayedHide(int delayMillis) {
		
	}

	public boolean myOnKeyDown(int keyCode) {
		if (prefs == null)
			prefs = PreferenceManager.getDefaultSharedPreferences(act);
		// Volume keys act as buttons unless the volume_up_down preference is off. prefs is loaded
		// here because this can be called before onCreateView.
		boolean volume_up_down = prefs.getBoolean("volume_up_down", true);
		if (volume_up_down)
		{
			if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
				// The static TimerService.timerStarted flag decides the action: volume down adds a
				// lap while running and resets while stopped.
				if (TimerService.timerStarted)
					Laptime();
				else
					resetTimer();
				// Returning true consumes the key, so the system volume does not change.
				return true;
			}
			if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
				// Volume up toggles: it stops while running and starts while stopped.
				if (TimerService.timerStarted)
					stopTimer();
				else
					startTimer();
				return true;
			}
		}
		return false;
	}
	


	private class ListAdapter extends SectionListAdapter {
		@Override
		public Object getItem(int section, int row) {
			// Maps rows in reverse: with a count of 5, row 0 maps to item 4 and row 4 maps to item
			// 0.
			int contentsSize = super.getCount();
			return super.getItem(contentsSize - row - 1);
		}

		@Override
		public int getSectionCount() {
			return 1;
		}

		private static final int CONTENTS = 0;

		@Override
		public int getRowCount(int section) {
			int res = 0;
			switch (section) {
			case CONTENTS:
				// The only section is the lap list, so the row count is the number of laps, or 0
				// before the list exists.
				res = (contents == null ? 0 : contents.size());
				break;
			}
			return res;
		}

		@Override
		public boolean isEnabled(int section, int row) {
			return true;
		}

		@Override
		public View getView(int section, int row, View convertView,
				ViewGroup parent) {

			try {
				ViewHolder viewHolder = null;
				// A new row is inflated and its three text views are cached in a ViewHolder tag,
				// so recycled rows skip findViewById.
				if (convertView == null) {
					viewHolder = new ViewHolder();
					convertView = ((LayoutInflater) act
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.listview_item_timer, null);
					viewHolder.textView_lapdif = (TextView) convertView
							.findViewById(R.id.textView_lapdif);
					viewHolder.textView_lapname = (TextView) convertView
							.findViewById(R.id.textView_lapname);
					viewHolder.textView_laptime = (TextView) convertView
							.findViewById(R.id.textView_laptime);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}
				// Reads contents by row directly, so rows show in list order with the newest lap
				// on top.
				LapInfo content = contents.get(row);
				viewHolder.textView_lapdif.setText(content.getLapTimeDif());
				viewHolder.textView_lapname.setText(content.getLapName());
				viewHolder.textView_laptime.setText(content.getLapTime());
				// A new lap animates the top visible child if one exists, otherwise the row being
				// built.
				if (content.isNew()) {
					if(listView.getChildAt(0) != null)
					{
						Animation animation = AnimationUtils.loadAnimation(act,
								R.anim.down_top);
						listView.getChildAt(0).startAnimation(animation);
					}
					else
					{
						Animation animation = AnimationUtils.loadAnimation(act,
								R.anim.down_top);
						convertView.startAnimation(animation);
					}
					// Clearing the flag makes the animation play once; the list is saved again on
					// the next SaveParams, so it persists after that.
					content.setNew(false);
				}
				if (content.isSelected()) {

					convertView.setBackgroundColor(getResources().getColor(
							R.color.listSelectedItemBackColor));

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> adaptierView, View view,
				int section, int row, long id) {
			super.onItemClick(adaptierView, view, section, row, id);
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> adaptierView, View view,
				int section, int row, long id) {
			return false;
		}
	}

	/**
	 * Holds a lap row's three text views so they are found once and reused through the row's tag.
	 */
	public class ViewHolder {
		TextView textView_lapdif;
		TextView textView_lapname;
		TextView textView_laptime;
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Nothing extra is stored here; laps persist through SharedPreferences and the count
		// through the service.
		super.onSaveInstanceState(outState);
		
	}

}
