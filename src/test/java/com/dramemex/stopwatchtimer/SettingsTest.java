/*
 * Opens the settings hub the way a user does, from ListNavigation's menu, and fires each entry's
 * click listener to check the intent or dialog it produces. It checks that each settings screen
 * shows Up and names its parent. It also checks that the "show" list preference hides or shows the
 * seconds on both screens.
 */
package com.dramemex.stopwatchtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.dramemex.stopwatchtimer.activity.ListNavigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings hub and the display option, through the real activities. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Opens the settings hub from ListNavigation's options menu. */
	private static SettingsActivity openSettings() throws Exception {
		ListNavigation main = AppHost.start(null).get();
		shadowOf(main).clickMenuItem(0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Built from the intent that the menu started, so it carries whatever ListNavigation put
		// into it.
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	/** Clicks a preference and returns the activity intent that it started. */
	private static Intent click(SettingsActivity settings, String key) {
		Preference preference = settings.findPreference(key);
		// The listener is called directly, not through a click on the list row; a preference
		// without a listener throws a NullPointerException here.
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		// Each call takes the next recorded started intent, so every click is read on its own.
		return shadowOf(settings).getNextStartedActivity();
	}

	/** The intent inside a chooser. */
	private static Intent chosen(Intent chooser) {
		// Mail and share arrive wrapped in a chooser, whose EXTRA_INTENT holds the real intent.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void entriesOpenSettingsScreensMailShareRateAndChangelog() throws Exception {
		SettingsActivity settings = openSettings();
		assertEquals(StopwatchSettingsActivity.class.getName(),
				click(settings, "stopwatchpref").getComponent().getClassName());
		assertEquals(TimerSettingsActivity.class.getName(),
				click(settings, "timerpref").getComponent().getClassName());

		Intent mail = chosen(click(settings, "feedback"));
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		// For a mailto URI, the scheme-specific part is the address itself.
		assertEquals(settings.getString(R.string.feedBackMail), mail.getData().getSchemeSpecificPart());

		Intent share = chosen(click(settings, "shareviafacebook"));
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(settings.getString(R.string.description), share.getStringExtra(Intent.EXTRA_TEXT));

		Intent rate = click(settings, "rateapp");
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.dramemex.stopwatchtimer", rate.getDataString());

		click(settings, "changelog");
		// The changelog entry is checked through the dialog it shows, whose view is a TextView
		// holding the changelog text.
		AlertDialog changelog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(changelog.isShowing());
		assertEquals(settings.getString(R.string.changelogText),
				((TextView) shadowOf(changelog).getView()).getText().toString());
	}

	@Test
	public void upGoesToTheParentThatTheManifestNames() throws Exception {
		// These screens are set up directly rather than through ListNavigation, so only the
		// services are hosted.
		AppHost.hostServices();
		Class<?>[][] pairs = { { SettingsActivity.class, ListNavigation.class },
				{ StopwatchSettingsActivity.class, SettingsActivity.class },
				{ TimerSettingsActivity.class, SettingsActivity.class } };
		for (Class<?>[] pair : pairs) {
			@SuppressWarnings("unchecked")
			SherlockPreferenceActivity screen = Robolectric.setupActivity(
					(Class<SherlockPreferenceActivity>) pair[0]);
			// The mask tests only the home-as-up bit, whatever other display flags are set.
			assertEquals(ActionBar.DISPLAY_HOME_AS_UP, screen.getSupportActionBar()
					.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
			// NavUtils reads the parent named in the screen's manifest entry.
			assertEquals(pair[1].getName(),
					NavUtils.getParentActivityIntent(screen).getComponent().getClassName());
			// Nothing is asserted after the click; it only has to run without throwing.
			shadowOf(screen).clickMenuItem(android.R.id.home);
		}
	}

	@Test
	public void showHoursMinutesHidesTheSecondsOnBothScreens() throws Exception {
		SettingsActivity settings = openSettings();
		ListPreference show = (ListPreference) settings.findPreference("show");
		for (String tab : new String[] { "timer", "stopwatch" }) {
			// The value is written first, and a fresh ListNavigation is then opened on each tab to
			// see its effect.
			show.setValue("HM");
			View seconds = AppHost.open(tab).get().findViewById(R.id.sw_linearLayout_second1);
			assertEquals(View.INVISIBLE, seconds.getVisibility());
			// "HM" both hides the seconds block and gives it zero width, so it takes no space.
			assertEquals(0, seconds.getLayoutParams().width);
			show.setValue("HMS");
			seconds = AppHost.open(tab).get().findViewById(R.id.sw_linearLayout_second2);
			assertEquals(View.VISIBLE, seconds.getVisibility());
		}
	}
}
