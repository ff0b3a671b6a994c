/*
 * Stand-in for the zeroneframework share helper, which no registry serves. Feedback and rating
 * hand intents to the phone's mail and store apps; the Facebook sign-in service is not rebuilt:
 * shareFacebook hands the description text to a plain share intent.
 */
package com.zeroneframework.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class Share {

	Activity act;
	int selectRes;
	int appNameRes;
	int feedBackMailRes;
	int descriptionRes;

	public Share(Activity act, int selectRes, int appNameRes, int pleaseWaitRes,
			int feedBackMailRes, int descriptionRes, int closeDrawable, int logoutDrawable,
			int loginDrawable, int closeRes) {
		this.act = act;
		this.selectRes = selectRes;
		this.appNameRes = appNameRes;
		this.feedBackMailRes = feedBackMailRes;
		this.descriptionRes = descriptionRes;
	}

	public void feedBack() {
		Intent mail = new Intent(Intent.ACTION_SENDTO,
				Uri.fromParts("mailto", act.getString(feedBackMailRes), null));
		mail.putExtra(Intent.EXTRA_SUBJECT, act.getString(appNameRes));
		act.startActivity(Intent.createChooser(mail, act.getString(selectRes)));
	}

	public void shareFacebook() {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, act.getString(descriptionRes));
		act.startActivity(Intent.createChooser(send, act.getString(selectRes)));
	}

	public void rate() {
		act.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + act.getPackageName())));
	}
}
