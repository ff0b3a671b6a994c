package com.dramemex.stopwatchtimer.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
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
import com.dramemex.stopwatchtimer.StopWatchTime;
import com.dramemex.stopwatchtimer.Time;
import com.dramemex.stopwatchtimer.activity.ListNavigation;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Countdown service: each 100 ms tick takes one from millisecond, and at zero it stops, posts a
 * finished notification, rings and tells clients. The state is static, so every instance and
 * caller shares it.
 */
public class StopWatchService extends Service {
	
	private static volatile int millisecond = 0;
	public static int lastSettedMillisecond = 0;
	public static boolean timerStarted = false;
	
	public static StopWatchTime stopWatchTime;
	
	public static int getMillisecond() {
		return millisecond;
	}
	
	/**
	 * The value given here is also kept in lastSettedMillisecond, which is what resetTimer
	 * restores, so a reset returns to the last value set and not to zero.
	 */
	public static void setMillisecond(int millisecond, StopWatchTime watchTime) {

		StopWatchService.millisecond = millisecond;
		StopWatchService.lastSettedMillisecond = StopWatchService.millisecond;
		
		stopWatchTime = watchTime;
	}
	
	// Timer
	static Timer timer = null;
	
	public static final int MSG_SET_INT_VALUE = 3;
	
	public static final int MSG_UNREGISTER_CLIENT = 2;
	
	// Service
	public static final int NOTIFICATIONID = 1337;
	public static final int NOTIFICATIONIDFINISHED = 1338;
	
	public static final int MSG_REGISTER_CLIENT = 1;

	public static final int MSG_SET_STRING_VALUE = 4;
	
	public static final int MSG_STOP_TIMER = 5;
	public static final int MSG_START_TIMER = 6;
	
	public static final int MSG_RESET_TIMER = 7;
	
	public static final String stopwatchTag = "stopwatch";
	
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
		
		timerStarted = false;
		
		if(timer != null)			
			timer.cancel();

		// Restores the last value passed to setMillisecond; the count is in 100 ms ticks.
		millisecond = lastSettedMillisecond;
		
		stopForeground(true);
	}
	
	private void stopTimer()
	{
		// timer stays null until startTimer runs, so a stop before any start has nothing to cancel.
		if(timer != null)
			timer.cancel();		
		timerStarted = false;
		
		stopForeground(true);
	}
	
	private	void showFinishedNotification()
	{
		Intent i = new Intent(this, ListNavigation.class);
	    i.putExtra("tab", "stopwatch");
	    // A unique action plus a rising request code gives each finished notification its own
	    // PendingIntent, so a later one does not overwrite the extras of an earlier one.
	    i.setAction(Long.toString(System.currentTimeMillis()));
	    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The counter is shared with TimerService, so both services draw request codes from one
		// sequence.
		TimerService.notificationIndex += 1;
	    @SuppressWarnings("deprecation")
		PendingIntent pi = PendingIntent.getActivity(this, TimerService.notificationIndex, i, PendingIntent.FLAG_UPDATE_CURRENT);

	    NotificationCompat.Builder mBuilder =
	            new NotificationCompat.Builder(this)
	            .setSmallIcon(R.drawable.logo)
	            .setContentTitle(getResources().getString(R.string.stopWatchFinished))
	            .setContentText(stopWatchTime.getTimeName() + "," + stopWatchTime.getTimeLabel())
	            .setContentIntent(pi)
	            .setTicker(getResources().getString(R.string.stopWatchFinished))
	            .setPriority(Notification.PRIORITY_MAX);

	    Notification note = mBuilder.build();	    

	    NotificationManager mNotificationManager =
	        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    mNotificationManager.notify(NOTIFICATIONIDFINISHED, note);
		
	}
	
	private void RingAlarm()
	{
		boolean PlaySound = prefs.getBoolean("stopwatchPlaySound", true);
		if(PlaySound)
		{
			// Any value other than "ringtone", in any case, plays a bundled raw sound.
			boolean ringtone = prefs.getString("stopwatchAlarmtype", "alarm").equalsIgnoreCase("ringtone");
			if(ringtone)
				RingRingtone();
			else
				Alarm();
		}
		
		boolean vibrate = prefs.getBoolean("stopwatchVibrateOn", true);
		if(vibrate)
			Vibrate();
	}
	
	private void Alarm() {

		// The preference holds a raw resource name; getIdentifier returns 0 if no resource has
		// that name.
		int alarmID = getApplicationContext().getResources().getIdentifier(prefs.getString("stopwatchAlarms", "alarm1"), 
				"raw", getApplicationContext().getPackageName());

		MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), alarmID);
		if(mediaPlayer == null)
			return;
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		mediaPlayer.start();
	}
	
	private void RingRingtone()
	{
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		// An empty preference keeps the system default alarm sound.
		if(prefs.getString("stopwatchRingtone", "").length() > 0)
			notification = Uri.parse(prefs.getString("stopwatchRingtone", ""));

		Ringtone rt = RingtoneManager.getRingtone(getApplicationContext(), notification);
		// getRingtone returns null when the stored URI no longer opens.
		if(rt != null)
			rt.play();
	}
		
	
	private void startTimer() {
		
		// Only a positive count can fall to exactly zero, so a start at zero is refused.
		if(millisecond <= 0)
			return;
		// A second start without a stop replaces the running Timer instead of adding another.
		if(timer != null)
			timer.cancel();
		timer = new Timer();
		
		timer.scheduleAtFixedRate(new TimerTask() {

			public void run() {
				// Only exact equality ends the countdown; startTimer never starts at 0 or below.
				millisecond--;     

				if(millisecond == 0)
				{
					// Stopping first cancels all three tasks, so no later tick sends a value below
					// zero or refreshes the notification again.
					stopTimer();

					showFinishedNotification();
					
					// Clients get a final 0 before the stop message, because the update task
					// checks timerStarted, which is now false.
					sendMessageToUI(0);

					RingAlarm();
					
					sendStoppedToUI();
				}
			}
		}, 0, 100);

		// To update the registered clients
		timer.scheduleAtFixedRate(new TimerTask() {

			public void run() {         

				// This check stops a tick already under way from sending a value after stopTimer
				// has run.
				if(timerStarted)
					sendMessageToUI(millisecond);

			}
		}, 0, 100);

		// To refresh the foreground notification
		timer.scheduleAtFixedRate(new TimerTask() {

			public void run() {         

				// Runs at once and then every 30 s. This first call is what puts the service in
				// the foreground.
				showNotiy();				
			}
		}, 0, 1000*30);	
		
		timerStarted = true;

	}
	
	private void showNotiy() {

		Intent i = new Intent(this, ListNavigation.class);
	    i.putExtra("tab", "stopwatch");

	    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
	    @SuppressWarnings("deprecation")
		PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);

	    NotificationCompat.Builder mBuilder =
	            new NotificationCompat.Builder(this)
	            .setSmallIcon(MyUtil.GetTimeIco(millisecond, this))
	            .setContentTitle(getTime())
	            .setContentText(getResources().getString(R.string.stopwatchNotifyText))
	            .setContentIntent(pi)
	            .setTicker(getResources().getString(R.string.stopwatchTickerText));

	    Notification note = mBuilder.build();	    
	    // FLAG_NO_CLEAR keeps the user from swiping the running notification away.
	    note.flags |= Notification.FLAG_NO_CLEAR; 
	    startForeground(NOTIFICATIONID, note);
		
	}
	
	private String getTime()
	{
		Time time = new Time(millisecond);
		// Shows only hours and minutes, so the text changes at most once a minute and a 30 s
		// refresh is enough.
		String timeStr = String.format("%02d:%02d", time.getHour(), time.getMinute());
		return timeStr;
	}
		

	@Override
    public void onDestroy() {
		// Stops the running countdown and leaves the foreground.
		stopTimer();
        super.onDestroy();
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}
	
	public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("LocalService", "Received start id " + startId + ": " + intent);
        // The system recreates the service after killing it, but the static count continues only
        // while the process lives.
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
				Message msg = Message.obtain(null, MSG_SET_INT_VALUE);
				msg.arg1 = intvaluetosend;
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
				// Clients must set replyTo, or a null entry is added and send then fails with
				// NullPointerException.
				synchronized (StopWatchService.this) {
					mClients.add(msg.replyTo);
				}
				break;
			case MSG_UNREGISTER_CLIENT:
				synchronized (StopWatchService.this) {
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
	
	private void Vibrate()
	{
	    Vibrator v = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);

		// Pattern in milliseconds: wait 0, vibrate 2000, pause 1000.
		long [] vA = new long[3];
		vA[1] = 2000;
		vA[2] = 1000;
		
	    // -1 says not to repeat
	    v.vibrate(vA, -1);
	}
	
	private synchronized void sendStoppedToUI() {
		for (int i=mClients.size()-1; i>=0; i--) {
			try {
				Message msg = Message.obtain(null, MSG_STOP_TIMER);
				msg.arg1 = 0;
				mClients.get(i).send(msg);
 
			} catch (RemoteException e) {
				// The client is dead. Remove it from the list;
				// we are going through the list from back to front
				// so this is safe to do inside the loop.
				mClients.remove(i);
			}
		}
	}
	
	
}
