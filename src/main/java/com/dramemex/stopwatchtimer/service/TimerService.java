package com.dramemex.stopwatchtimer.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dramemex.stopwatchtimer.MyUtil;
import com.dramemex.stopwatchtimer.R;
import com.dramemex.stopwatchtimer.Time;
import com.dramemex.stopwatchtimer.activity.ListNavigation;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Count-up timer: millisecond rises by one every 100 ms, so 10 ticks make one second, and the
 * value is sent to bound clients each tick.
 */
public class TimerService extends Service {

	public static volatile int millisecond = 0;
	public static boolean timerStarted = false;
	
	//Messages
	public static final int MSG_REGISTER_CLIENT = 1;
	public static final int MSG_UNREGISTER_CLIENT = 2;

	public static final int MSG_SET_INT_VALUE = 3;
	public static final int MSG_SET_STRING_VALUE = 4;
	
	public static final int MSG_STOP_TIMER = 5;
	public static final int MSG_START_TIMER = 6;
	
	public static final int MSG_RESET_TIMER = 7;

	public static final String timerTag = "timer";
	
	// Timer
	static Timer timer = null;

	// Service
	public static final int NOTIFICATIONID = 1336;

	// Keeps track of all current registered clients.
	ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	// Target we publish for clients to send messages to IncomingHandler.
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	int ONGOING_NOTIFICATION_ID = 1;
	Notification notification;
	PendingIntent pendingIntent;

	static final String SOME_ACTION = "com.dramemex.Timer";
	
	SharedPreferences prefs;

	@Override
	public void onCreate() {
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		super.onCreate();


	}

	private void resetTimer() {
		if (timer != null)
			timer.cancel();

		// Reset zeroes the count, ends the run and removes the foreground notification.
		timerStarted = false;
		millisecond = 0;
		stopForeground(true);
	}

	private void stopTimer() {
		// timer stays null until start is called, so a stop before any start has nothing to cancel.
		if (timer != null)
			timer.cancel();
		timerStarted = false;
		stopForeground(true);
	}
	
	private void startTimer() {

		// A second start without a stop replaces the running Timer instead of adding another.
		if (timer != null)
			timer.cancel();
		timer = new Timer();

		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				millisecond++;
				// Alerts run on the timer thread inside the tick, so a slow preference read or
				// sound start delays the next increment.
				CheckAlerts();
			}
		}, 0, 100);

		// To update the registered clients
		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				sendMessageToUI(millisecond);
			}
		}, 0, 100);
		
		// To Show as Notification
		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				showNotiy();
			}
		}, 0, 1000*30);	

		timerStarted = true;
	}

	// Plays the hourly or per-minute alert and vibrates, depending on the preferences
	private void CheckAlerts()
	{
		boolean perhour = false, permin = false;
		// Tick counts: 60*60*10 = 36000 ticks is one hour, and 60*10 = 600 ticks is one minute.
		// Each full hour is also a full minute.
		if(millisecond % (60*60*10) == 0)
			perhour = true;
		if(millisecond % (60*10) == 0)
			permin = true;

		if(perhour || permin)
		{
			boolean timerPerminAlert = prefs.getBoolean("timerPerminAlert", false);
			
			boolean timerHourlyAlert = prefs.getBoolean("timerHourlyAlert", false);

			// On the hour the hourly sound wins over the per-minute sound. If hourly alerts are
			// off, the per-minute sound plays on the hour instead.
			if(timerHourlyAlert && perhour)
			{
				boolean ringtone = prefs.getString("timerHourlyAlarmtype", "alarm").equalsIgnoreCase("ringtone");
				if(ringtone)
					RingRingtone(false);
				else
					Alarm(false);
			}
			else if(timerPerminAlert && permin)
			{
				boolean ringtone = prefs.getString("timerPerminAlarmtype", "alarm").equalsIgnoreCase("ringtone");
				if(ringtone)
					RingRingtone(true);
				else
					Alarm(true);
			}

			// These vibrations are checked apart from the sounds, so on the hour both can fire,
			// giving two vibrate calls, and the later one replaces the earlier.
			if(perhour && prefs.getBoolean("timer_vibrate_hourly", false))
			{
				Vibrate();

			}

			if(permin && prefs.getBoolean("timer_perminAlert_vibrate", false))
			{
				Vibrate();

			}

		}
	}
	
	private void Vibrate()
	{
	    Vibrator v = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);

		long [] vA = new long[3];
		vA[1] = 2000;
		vA[2] = 1000;
		
	    // -1 says not to repeat
	    v.vibrate(vA, -1);
	}

	private void Alarm(boolean permin) {

		String key = "timer_hourly_alert_alarm";
		if(permin)
			key = "timer_perminAlert_alarm";

		// An unknown name gives id 0, and MediaPlayer.create then returns null.
		int alarmID = getApplicationContext().getResources().getIdentifier(prefs.getString(key, "alarm1"), "raw", getApplicationContext().getPackageName());

		MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), alarmID);
		if (mediaPlayer == null)
			return;
		// Each alert has its own player, released once its sound ends.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		mediaPlayer.start();
	}

	private void RingRingtone(boolean permin)
	{
		String key = "timer_hourly_alert_ringtone";
		if(permin)
			key = "timer_perminAlert_ringtone";
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		if(prefs.getString(key, "").length() > 0)
			notification = Uri.parse(prefs.getString(key, ""));

		Ringtone rt = RingtoneManager.getRingtone(getApplicationContext(), notification);
		// getRingtone returns null when the stored URI no longer opens.
		if (rt != null)
			rt.play();

	}
	
	public static int notificationIndex = 0;
	private void showNotiy() {
		
		Intent i = new Intent(this, ListNavigation.class);
	    i.putExtra("tab", "timer");
	    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    // A unique action and a new request code on every refresh mean each 30 s update makes a
	    // new PendingIntent.
	    i.setAction(Long.toString(System.currentTimeMillis()));
		notificationIndex+=1;
	    @SuppressWarnings("deprecation")
		PendingIntent pi = PendingIntent.getActivity(this, notificationIndex, i, PendingIntent.FLAG_UPDATE_CURRENT);
		
	    NotificationCompat.Builder mBuilder =
	            new NotificationCompat.Builder(this)
	            .setSmallIcon(MyUtil.GetTimeIco(millisecond, this))
	            .setContentTitle(getTime())
	            .setContentText(getResources().getString(R.string.timerNotifyText))
	            .setContentIntent(pi)
	            .setTicker(getResources().getString(R.string.timerTickerText))
	            .setPriority(Notification.PRIORITY_MAX);

	    Notification note = mBuilder.build();	    
	    note.flags |= Notification.FLAG_NO_CLEAR;
	    startForeground(NOTIFICATIONID, note);
		
	}
	
	private String getTime()
	{
		Time time = new Time(millisecond);
		String timeStr = String.format("%02d:%02d", time.getHour(), time.getMinute());
		return timeStr;
	}

	@Override
	public void onDestroy() {
		// Stops the running count and leaves the foreground.
		stopTimer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("LocalService", "Received start id " + startId + ": " + intent);
		return START_STICKY;
	}


	/*
	 * Cilent Sender
	 */
	private synchronized void sendMessageToUI(int intvaluetosend) {
		// Timer threads call this while the handler thread changes mClients, so both hold the
		// service's lock.
		for (int i=mClients.size()-1; i>=0; i--) {
			try {
				// Send data as an Integer
				mClients.get(i).send(Message.obtain(null, MSG_SET_INT_VALUE, intvaluetosend, 0));
							
				//Send data as a String
				Bundle b = new Bundle();
				b.putString("str1", "ab" + intvaluetosend + "cd");
				Message msg = Message.obtain(null, MSG_SET_STRING_VALUE);
				msg.setData(b);
				mClients.get(i).send(msg);

			} catch (RemoteException e) {
				// The client is dead. Remove it from the list;
				// we are going through the list from back to front
				// so this is safe to do inside the loop.
				mClients.remove(i);
			}
		}
	}

	public class IncomingHandler extends Handler { // Handler of incoming messages from clients.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REGISTER_CLIENT:
				synchronized (TimerService.this) {
					mClients.add(msg.replyTo);
				}
				break;
			case MSG_UNREGISTER_CLIENT:
				synchronized (TimerService.this) {
					mClients.remove(msg.replyTo);
				}
				break;
			case MSG_SET_INT_VALUE:
				break;
			case MSG_STOP_TIMER:
				stopTimer();
				break;
			case MSG_START_TIMER:
				startTimer();
				break;
			case MSG_RESET_TIMER:
				resetTimer();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

}
