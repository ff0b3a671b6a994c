/*
 * Timer settings screen loaded from pref_timer, with two alert groups, hourly and per-minute,
 * handled the same way. In each group an alarm-type list enables either a ringtone picker or a
 * built-in alarm picker, from the stored value at start and from each new choice. Picking a
 * built-in alarm in either group plays it as a preview through one MediaPlayer field, released
 * before every new preview and in onDestroy.
 */
package com.dramemex.stopwatchtimer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.zeroneframework.share.Share;

public class TimerSettingsActivity extends SherlockPreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	
	Share share;
	Activity act = this;
	/**
	 * Null until the first preview; each new pick in either group replaces it.
	 */
	MediaPlayer mediaPlayer;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setTheme(R.style.Theme_Sherlock);
		SharedPreferences preferences = this.getPreferenceManager().getSharedPreferences();

		preferences.registerOnSharedPreferenceChangeListener(this);

		// Has to precede setCustoms, because findPreference returns only inflated preferences and
		// a null here would make the listener setup throw.
		addPreferencesFromResource(R.xml.pref_timer);

		setCustoms();
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private void setCustoms(){
		// Read once and used for the initial state of both groups.
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(act);
		// Defaults to "alarm" when unset, so the alarm picker starts enabled; a stored "Ringtone"
		// also matches because the comparison ignores case.
		boolean isRingtone = sharedPref.getString("timerHourlyAlarmtype", "alarm").equalsIgnoreCase("ringtone");
		findPreference("timer_hourly_alert_ringtone").setEnabled(isRingtone);
		findPreference("timer_hourly_alert_alarm").setEnabled(!isRingtone);
		
		Preference changeAlarmtype =  findPreference("timerHourlyAlarmtype");
		// Receives the value before it is stored, so the pickers are toggled from newvalue;
		// returning true accepts it.
		changeAlarmtype.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newvalue) {
				boolean isRingtone = newvalue.toString().equalsIgnoreCase("ringtone");
				findPreference("timer_hourly_alert_ringtone").setEnabled(isRingtone);
				findPreference("timer_hourly_alert_alarm").setEnabled(!isRingtone);
				return true;
			}
		});
		
		Preference sound = findPreference("timer_hourly_alert_alarm");
		sound.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newvalue) {
				   // The hourly and per-minute previews share one player, so choosing either stops
				   // and releases the other.
				   if (mediaPlayer != null) {
					   if(mediaPlayer.isPlaying())
					   {
						   mediaPlayer.stop();
					   }
					   mediaPlayer.release();
				      
				   }
				   
				    // preview the selected alarm sound from res/raw
				    mediaPlayer = MediaPlayer.create(getApplicationContext(), 
				    		getApplicationContext().getResources().getIdentifier((String)newvalue,  "raw", getApplicationContext().getPackageName() ));
				    // Playback goes on after the listener returns, until another pick or onDestroy
				    // stops it.
				    mediaPlayer.start();
				
				return true;
			}
		});
		
		// Same rule with its own key, so the per-minute pickers don't depend on the hourly type.
		boolean isRingtoneMin = sharedPref.getString("timerPerminAlarmtype", "alarm").equalsIgnoreCase("ringtone");
		findPreference("timer_perminAlert_ringtone").setEnabled(isRingtoneMin);
		findPreference("timer_perminAlert_alarm").setEnabled(!isRingtoneMin);
		
		Preference changeAlarmtypeMin =  findPreference("timerPerminAlarmtype");
		changeAlarmtypeMin.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newvalue) {
				boolean isRingtone = newvalue.toString().equalsIgnoreCase("ringtone");
				findPreference("timer_perminAlert_ringtone").setEnabled(isRingtone);
				findPreference("timer_perminAlert_alarm").setEnabled(!isRingtone);
				return true;
			}
		});
		
		Preference soundMin = findPreference("timer_perminAlert_alarm");
		soundMin.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newvalue) {
				   if (mediaPlayer != null) {
					   if(mediaPlayer.isPlaying())
					   {
						   mediaPlayer.stop();
					   }
					   mediaPlayer.release();
				      
				   }
				   
				    // The entry value is looked up by name as a res/raw resource at run time, so
				    // list values must match raw file names.
				    mediaPlayer = MediaPlayer.create(getApplicationContext(), 
				    		getApplicationContext().getResources().getIdentifier((String)newvalue,  "raw", getApplicationContext().getPackageName() ));
				    mediaPlayer.start();
				
				// Returning true lets the chosen alarm be stored.
				return true;
			}
		});
	}
	@Override
	protected void onDestroy() {
		SharedPreferences preferences = this.getPreferenceManager().getSharedPreferences();
		// Unregistered first, then the player is released, all before super.onDestroy.
		preferences.unregisterOnSharedPreferenceChangeListener(this);
		   // Stops and releases the preview when the screen is destroyed.
		   if (mediaPlayer != null) {
			   if(mediaPlayer.isPlaying())
			   {
				   mediaPlayer.stop();
			   }
			   mediaPlayer.release();
		      
		   }
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
		if (key.equals("CallBlockEnabled") || key.equals("SmsBlockEnabled")) {
			
		} else if(key.equals("showAppIcon")){
			
		}
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, home or not, navigates up to the declared parent screen.
        NavUtils.navigateUpFromSameTask(this);
        return true;
    }
}
