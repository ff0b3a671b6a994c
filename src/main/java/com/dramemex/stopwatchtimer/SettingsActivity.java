/*
 * Top-level settings screen: it loads pref_general, then wires click handlers that open the
 * stopwatch or timer settings screens, run the feedback, Facebook share and rating actions of a
 * Share helper, or show a changelog dialog. It registers itself as a shared-preference listener in
 * onCreate and unregisters in onDestroy, and its action-bar up arrow returns to the parent screen.
 */
package com.dramemex.stopwatchtimer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.zeroneframework.share.Share;

public class SettingsActivity extends SherlockPreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Created in onCreate after setCustoms has wired the handlers that use it; this works because
	 * those handlers run only on a click, after onCreate finishes.
	 */
	Share share;
	/**
	 * Lets the anonymous listeners pass this activity as an Intent or dialog context.
	 */
	Activity act = this;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setTheme(R.style.Theme_Sherlock);
		SharedPreferences preferences = this.getPreferenceManager().getSharedPreferences();

		preferences.registerOnSharedPreferenceChangeListener(this);

		// Must run before setCustoms, since findPreference sees only inflated preferences; a key
		// missing from pref_general gives null and the following listener call throws.
		addPreferencesFromResource(R.xml.pref_general);

		setCustoms();
		
		share = new Share(act,
				R.string.select,
				R.string.app_name,
				R.string.pleasewait,
				R.string.feedBackMail,
				R.string.description,
				R.drawable.close,
				R.drawable.facebook_logout_button,
				R.drawable.facebook_login_button,
				R.string.close);
		
		// Shows the up arrow; onOptionsItemSelected handles its tap.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private void setCustoms(){
		Preference pref =  findPreference("stopwatchpref");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference p) {
				Intent myIntent = new Intent(act, StopwatchSettingsActivity.class);
				SettingsActivity.this.startActivity(myIntent);
				
				// Returning true marks the click as handled.
				return true;
			}
		});
		
		Preference pref1 =  findPreference("timerpref");
		pref1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference p) {
				Intent myIntent = new Intent(act, TimerSettingsActivity.class);
				SettingsActivity.this.startActivity(myIntent);
				
				return true;
			}
		});
		
		Preference feedback = findPreference("feedback");
		feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				share.feedBack();
				
				return true;
			}
		});
		
		Preference facebook = findPreference("shareviafacebook");
		facebook.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				share.shareFacebook();
				
				return true;
			}
		});
		
		Preference rate = findPreference("rateapp");
		rate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				share.rate();				
				return true;
			}
		});
		
		Preference changelog = findPreference("changelog");
		changelog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder alertDialogBuilderDefault = new AlertDialog.Builder(act);
				LayoutInflater inflater = act.getLayoutInflater();
				// Inflated with no parent because the dialog hosts the view.
				View changelogView = inflater.inflate(R.layout.changelog, null);
				alertDialogBuilderDefault.setView(changelogView);
				alertDialogBuilderDefault.setTitle(R.string.changelog);
				AlertDialog alertDialogDefault = alertDialogBuilderDefault.create();
				alertDialogDefault.show();
				return true;
			}
		});
	}
	@Override
	protected void onDestroy() {
		SharedPreferences preferences = this.getPreferenceManager().getSharedPreferences();
		// Unregistered before super.onDestroy so the store stops notifying this activity once it
		// is gone.
		preferences.unregisterOnSharedPreferenceChangeListener(this);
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
        // Every menu item, not only home, navigates up to this activity's declared parent and is
        // reported as handled.
        NavUtils.navigateUpFromSameTask(this);
        return true;
    }
}
