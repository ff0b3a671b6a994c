/*
 * Reports an activity's start and stop to EasyTracker, each on a new background thread so the
 * caller doesn't wait.
 */
package com.dramemex.stopwatchtimer;

import android.app.Activity;

import com.google.analytics.tracking.android.EasyTracker;

public class AnaliticsTool {
	
	/**
	 * Used by both calls as the tracker's context and as the tracked activity.
	 */
	Activity act;
	
	public AnaliticsTool(Activity act){
		this.act = act;
	}

	public void startSession(){
		Thread getBackground = new Thread(new Runnable() {
			public void run() {
				EasyTracker.getInstance(act).activityStart(act);
			}
		});
		getBackground.start();
	}
	
	public void stopSession(){
		Thread getBackground = new Thread(new Runnable() {
			public void run() {
				EasyTracker.getInstance(act).activityStop(act);
			}
		});
		getBackground.start();
	}
}
