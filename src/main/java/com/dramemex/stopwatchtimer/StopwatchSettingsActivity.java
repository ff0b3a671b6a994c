/*
 * Stopwatch settings screen loaded from pref_stopwatch. The stopwatchAlarmtype list decides which
 * of two sound pickers is enabled, ringtone or built-in alarm, both from the stored value at start
 * and from each new choice. Picking a built-in alarm plays it as a preview through the one
 * MediaPlayer field, which is stopped and released before the next preview and in onDestroy.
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

public class StopwatchSettingsActivity extends SherlockPreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	
	Share share;
	Activity act = this;
	/**
	 * Null until the first alarm is picked; replaced on each pick.
	 */
	MediaPlayer mediaPlayer;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setTheme(R.style.Theme_Sherlock);
		SharedPreferences preferences = this.getPreferenceManager().getSharedPreferences();

		preferences.registerOnSharedPreferenceChangeListener(this);

		// Must come before setCustoms, since findPreference only finds inflated preferences.
		addPreferencesFromResource(R.xml.pref_stopwatch);

		setCustoms();
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
	}

	private void setCustoms(){
		// Falls back to "alarm" when nothing is stored, so the built-in alarm picker starts
		// enabled and the ringtone picker disabled.
		boolean isRingtone = PreferenceManager.getDefaultSharedPreferences(act).getString("stopwatchAlarmtype", "alarm").equalsIgnoreCase("ringtone");
		findPreference("stopwatchRingtone").setEnabled(isRingtone);
		findPreference("stopwatchAlarms").setEnabled(!isRingtone);
		
		Preference changeAlarmtype =  findPreference("stopwatchAlarmtype");
		// The listener gets the value before it is saved, so it toggles from newvalue; returning
		// true lets the change be stored.
		changeAlarmtype.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newvalue) {
				// Compared ignoring case; any value other than ringtone enables the alarm picker.
				boolean isRingtone = newvalue.toString().equalsIgnoreCase("ringtone");
				findPreference("stopwatchRingtone").setEnabled(isRingtone);
				findPreference("stopwatchAlarms").setEnabled(!isRingtone);
				return true;
			}
		});
		
		Preference stopwatchAlarms = findPreference("stopwatchAlarms");
		stopwatchAlarms.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newvalue) {
				   // Stops and releases the earlier preview so two sounds never overlap.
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
				    // Playback continues after the listener returns, until the next pick or
				    // onDestroy stops it.
				    mediaPlayer.start();
				
				return true;
			}
		});
	}
	@Override
	protected void onDestroy() {
		SharedPreferences preferences = this.getPreferenceManager().getSharedPreferences();
		preferences.unregisterOnSharedPreferenceChangeListener(this);
		   // Stops and releases the preview so it does not outlive the screen.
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
        // Any menu item navigates up to the declared parent screen.
        NavUtils.navigateUpFromSameTask(this);
        return true;
    }
}
