/*
 * onCreate fills the action bar's list from R.array.navigation, registers this activity as its
 * listener and then selects the item the intent asks for. That selection reaches
 * onNavigationItemSelected, which builds a new fragment and swaps it into the content view.
 * onNewIntent repeats the selection when the activity is opened again. Key presses go to the shown
 * fragment first, and an analytics session spans each onStart to onStop.
 */
package com.dramemex.stopwatchtimer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dramemex.stopwatchtimer.AnaliticsTool;
import com.dramemex.stopwatchtimer.R;
import com.dramemex.stopwatchtimer.SettingsActivity;
import com.dramemex.stopwatchtimer.fragment.StopWatchFragment;
import com.dramemex.stopwatchtimer.fragment.TimerFragment;
import com.dramemex.stopwatchtimer.service.StopWatchService;

/**
 * The start screen: list navigation in the action bar switches between the count-up
 * (TimerFragment, item 0) and the countdown (StopWatchFragment, item 1). The intent extra "tab"
 * ("timer" or "stopwatch") picks the screen.
 */
public class ListNavigation extends SherlockFragmentActivity implements
		ActionBar.OnNavigationListener {

	/**
	 * Null until the first navigation callback; until then onKeyDown passes every key straight to
	 * super.
	 */
	Fragment current;
	AnaliticsTool anlt = new AnaliticsTool(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar bar = getSupportActionBar();
		bar.setDisplayShowTitleEnabled(false);
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		// Position 0 must be the count-up and position 1 the countdown, since selectTab and
		// onNavigationItemSelected use those indexes.
		ArrayAdapter<CharSequence> list = ArrayAdapter.createFromResource(
				bar.getThemedContext(), R.array.navigation, R.layout.sherlock_spinner_item);
		list.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		bar.setListNavigationCallbacks(list, this);
		selectTab(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Kept so that a later getIntent returns this intent rather than the launch one.
		setIntent(intent);
		selectTab(intent);
	}

	private void selectTab(Intent intent) {
		// equals is called on the constant, so a missing extra (null) raises no error; null,
		// "timer" or any other value picks item 0.
		boolean stopwatch = StopWatchService.stopwatchTag.equals(intent.getStringExtra("tab"));
		getSupportActionBar().setSelectedNavigationItem(stopwatch ? 1 : 0);
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// A new instance is built on every selection, so nothing held in the old fragment's fields
		// carries over.
		current = itemPosition == 0
				? TimerFragment.instantiate(this, TimerFragment.class.getName())
				: StopWatchFragment.instantiate(this, StopWatchFragment.class.getName());
		getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, current).commit();
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.settings);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		startActivity(new Intent(this, SettingsActivity.class));
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key is consumed only when the fragment's myOnKeyDown returns true; otherwise default
		// handling runs.
		if (current instanceof TimerFragment && ((TimerFragment) current).myOnKeyDown(keyCode))
			return true;
		if (current instanceof StopWatchFragment && ((StopWatchFragment) current).myOnKeyDown(keyCode))
			return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Opened after super.onStart; onStop closes it before super.onStop, so each visible period
		// is one session.
		anlt.startSession();
	}

	@Override
	protected void onStop() {
		anlt.stopSession();
		super.onStop();
	}
}
