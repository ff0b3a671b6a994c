/*
 * Shows a timer screen with a list of saved durations, and drives a separate StopWatchService
 * through Messenger messages. The buttons and list rows create, edit, delete and select
 * StopWatchTime items. The items are stored as Gson JSON in the default SharedPreferences, and the
 * selected id is kept under its own key. onResume starts and binds the service. Once connected,
 * MSG_SET_INT_VALUE replies reach IncomingHandler, which calls SetUITimer to split the value into
 * hour, minute and second digits and slide each changed digit in. The fields millisecond,
 * selectedID, selectedMillisecond and first, plus StopWatchService's static state, are shared by
 * the dialogs, the list rows and the handler.
 */
package com.dramemex.stopwatchtimer.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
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
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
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
import com.dramemex.stopwatchtimer.R;
import com.dramemex.stopwatchtimer.StopWatchTime;
import com.dramemex.stopwatchtimer.Time;
import com.dramemex.stopwatchtimer.service.StopWatchService;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.simonvt.numberpicker.NumberPicker;

@SuppressLint("ValidFragment")
public final class StopWatchFragment extends SherlockFragment
{

    /**
     * Format for default item names. onCreateView replaces it with the localized string, and
     * showAddTime fills its %d with index.
     */
    static String TimeLabelDefault = "Time %d";
    /**
     * Static, so the activity from the last onCreateView is shared by every instance. Dialogs,
     * inflaters, binding, preferences and asset loading all go through it.
     */
    static Activity act;
    AnaliticsTool anlt;
    /**
     * The value last drawn by SetUITimer or taken from a chosen item. startTimer sends nothing
     * unless it is above zero.
     */
    int millisecond = 0;
    /**
     * Preference key of the JSON list written by SaveParams and read by LoadParams.
     */
    private static String Tag = "Times";
    /**
     * Preference key of selectedID, written by SaveSelected and read back in LoadParams with 0
     * when absent.
     */
    private static String TagSelected = "Selected";
    SharedPreferences prefs;
    /**
     * Id of the chosen item. Ids are creation times in milliseconds, so GetByID can find the item
     * again after a reload.
     */
    long selectedID;
    /**
     * Value of the chosen item, cached so resetTimer can redraw it without searching the list.
     */
    int selectedMillisecond;
    /**
     * Next number for a default name. It starts at 1 and becomes the list size plus one after
     * LoadParams.
     */
    int index = 1;
    /**
     * Set by doBindService and cleared by doUnbindService. It guards the unregister and value
     * messages.
     */
    boolean mIsBound;

    protected PowerManager.WakeLock mWakeLock;
    LinearLayout linearLayout_colon1;
    /**
     * Fixed-size boxes around each digit. SetLayoutsSize gives each box a width of half the font
     * size and a height of the font size.
     */
    RelativeLayout linearLayout_hour1, linearLayout_hour2, linearLayout_minute1, linearLayout_minute2, linearLayout_second1, linearLayout_second2;
    LinearLayout linearLayout_colon2;
    /**
     * Each digit has two views. The plain one, e.g. textview_hour1, shows the current digit, and
     * the one ending in 1, e.g. textview_hour11, receives the new digit. AnimateSecond slides them
     * and then copies the new text into the plain view.
     */
    TextView textview_hour1;
    TextView textview_hour2;
    TextView textview_minute1;
    TextView textview_millisecond;
    TextView textview_colon1;
    TextView textview_colon2;
    TextView textview_minute2;
    TextView textview_second1;
    TextView textview_second2;
    TextView textview_hour11;
    TextView textview_hour21;
    TextView textview_minute11;
    TextView textview_minute21;
    TextView textview_second11;
    TextView textview_second21;
    Button btn_stop;
    Button btn_start;
    Button btn_reset;
    Button btn_add;
    Button btn_deleteAll;

    TextView textview_hourlabel;
    TextView textview_minutelabel;
    TextView textview_secondlabel;
    Intent intent;

    /**
     * Together these let AnimateSecond skip starting a new animation while the set it last
     * started, on the same view, is still running.
     */
    TextView lastAnimatedView;
    AnimatorSet set;

    private ListView listView;
    private ListAdapter adapter;
    /**
     * Newest items sit at index 0 because showAddTime inserts them there. LoadParams and Delete
     * All replace the list wholesale.
     */
    private List<StopWatchTime> contents;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected. Each control method
     * checks it before sending.
     */
    Messenger mService = null;
    IncomingHandler handler = new IncomingHandler();
    /**
     * Passed as replyTo on every request, so the service's answers arrive in IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(handler);
    Advertisement adv;

    /**
     * When connected, this sends MSG_REGISTER_CLIENT with replyTo set so the service can push ticks
     * back through mMessenger. A failed send is ignored, so no ticks arrive until the next bind.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
	public void onServiceConnected(ComponentName className, IBinder service) {

	    mService = new Messenger(service);
	    try {
		// register this client with the service
		Message msg = Message.obtain(null, StopWatchService.MSG_REGISTER_CLIENT);
		msg.replyTo = mMessenger;
		mService.send(msg);
	    } catch (RemoteException e) {
	    }
	}

	public void onServiceDisconnected(ComponentName className) {

	    // From here on, startTimer, stopTimer and resetTimer return without effect until a new
	    // connection is made.
	    mService = null;

	}
    };

    /**
     * Builds this fragment by class name with no arguments bundle.
     */
    public static Fragment instantiate(Context context, String fname) {

	return Fragment.instantiate(context, fname, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

    }

    @Override
    public void onDestroy() {
	// Writes both the list and the selection, so edits survive the fragment being destroyed.
	SaveParams(true);
	super.onDestroy();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	
	// Loaded first, so items created from this view get the localized default name.
	TimeLabelDefault = getResources().getString(R.string.timeLabelDefault);
	View content = inflater.inflate(R.layout.fragment_stopwatch, container,
		false);
	act = getActivity();
	prefs = PreferenceManager.getDefaultSharedPreferences(act);

	adapter = new ListAdapter();
	listView = (ListView) content.findViewById(R.id.sw_listview);
	listView.setAdapter(adapter);
	listView.setOnItemClickListener(adapter);
	contents = new ArrayList<StopWatchTime>();

	btn_start = (Button) content.findViewById(R.id.sw_btn_start);
	btn_reset = (Button) content.findViewById(R.id.sw_btn_reset);
	btn_add = (Button) content.findViewById(R.id.sw_btn_add);
	btn_deleteAll = (Button) content.findViewById(R.id.sw_btn_deleteAll);
	btn_stop = (Button) content.findViewById(R.id.sw_btn_stop);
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
	textview_hour11 = (TextView) content
		.findViewById(R.id.sw_textview_hour11);
	textview_hour21 = (TextView) content
		.findViewById(R.id.sw_textview_hour21);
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

	// Shows Start and hides Stop before any state is known. SetUITimer corrects this from
	// StopWatchService.timerStarted on its first draw.
	SetUITimerStopped();

	btn_start.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {

		// With no saved items there is nothing to start. The add dialog opens with callStart set,
		// so the timer starts with the new item once it is confirmed.
		if (contents.size() > 0)
		    startTimer();
		else
		    showAddTime(null, true);

	    }
	});

	btn_reset.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {

		resetTimer();

	    }
	});

	btn_stop.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {

		stopTimer();

	    }
	});

	btn_add.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {

		showAddTime(null);

	    }
	});

	btn_deleteAll.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {

		// The confirmation dialog appears only when there is something to delete.
		if (contents.size() > 0) {
		    AlertDialog.Builder builder = new AlertDialog.Builder(act);
		    builder.setPositiveButton(R.string.deleteAll,
			    new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
					int which) {

				    // A fresh list replaces the old one. SaveParams(false) leaves the stored
				    // selected id in place even though its item is gone.
				    contents = new ArrayList<StopWatchTime>();
				    adapter.notifyDataSetChanged();
				    SaveParams(false);
				}
			    });
		    builder.setNegativeButton(R.string.cancel,
			    new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
					int which) {

				}
			    });
		    builder.setTitle(R.string.areUSureDeleteAll);
		    builder.create().show();
		}

	    }
	});

	// Order matters. SetTextSize needs prefs and the views, and LoadParams needs the adapter and
	// sets millisecond from the service. SetTimerDefaults then draws that value while first is
	// still true, so every digit is drawn.
	SetTextSize();
	LoadParams();
	SetTimerDefaults();
	return content;
    }

    // ---Alert------------------------------------------------------------

    private void showAddTime(final StopWatchTime mTime) {

	// Used by the Add button and by a long press on a row's time label. The timer is not started
	// afterwards.
	showAddTime(mTime, false);
    }

    /**
     * Opens a picker for hours (0 to 99), minutes and seconds (0 to 59). With mTime null a new
     * item is created; otherwise mTime is edited in place. An all-zero choice is ignored, so no
     * zero-length item is created or saved. With callStart, the new or edited item becomes the
     * selected one and the timer is started.
     */
    private void showAddTime(final StopWatchTime mTime, final boolean callStart) {

	AlertDialog.Builder builder = new AlertDialog.Builder(act);
	LayoutInflater inflater = act.getLayoutInflater();
	View view = inflater.inflate(R.layout.picker, null);
	final NumberPicker numberPicker_hour = (NumberPicker) view
		.findViewById(R.id.numberPicker_hour);
	final NumberPicker numberPicker_min = (NumberPicker) view
		.findViewById(R.id.numberPicker_min);
	final NumberPicker numberPicker_sec = (NumberPicker) view
		.findViewById(R.id.numberPicker_sec);
	numberPicker_hour.setMaxValue(99);
	numberPicker_hour.setMinValue(0);
	numberPicker_hour.setFocusable(true);
	numberPicker_hour.setFocusableInTouchMode(true);
	numberPicker_min.setMaxValue(59);
	numberPicker_min.setMinValue(0);
	numberPicker_min.setFocusable(true);
	numberPicker_min.setFocusableInTouchMode(true);
	numberPicker_sec.setMaxValue(59);
	numberPicker_sec.setMinValue(0);
	numberPicker_sec.setFocusable(true);
	numberPicker_sec.setFocusableInTouchMode(true);
	// An existing item preloads its hour, minute and second. A new one starts from the pickers'
	// own values.
	if (mTime != null) {
	    numberPicker_hour.setValue(mTime.getTimeHour());
	    numberPicker_min.setValue(mTime.getTimeMinute());
	    numberPicker_sec.setValue(mTime.getTimeSecond());
	}
	builder.setView(view);

	builder.setPositiveButton(R.string.set,
		new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {

			if (numberPicker_hour.getValue() != 0
				|| numberPicker_min.getValue() != 0
				|| numberPicker_sec.getValue() != 0) {
			    StopWatchTime add = null;
			    if (mTime == null) {
				add = new StopWatchTime();
				// The default name uses the running index, e.g. "Time 3". The index grows with
				// each new item and continues after the list size on load.
				add.setTimeName(String.format(
					TimeLabelDefault, index));
				add.setTimeHour(numberPicker_hour
					.getValue());
				add.setTimeMinute(numberPicker_min
					.getValue());
				add.setTimeSecond(numberPicker_sec
					.getValue());
				add.setNew(true);
				Date d = new Date();
				// The id is the current time in milliseconds, which GetByID and selectedID later
				// match on.
				add.setId(d.getTime());
				// Inserted at the front and flagged new, so getView plays the slide-in animation
				// once.
				contents.add(0, add);
				index++;
			    } else {

				mTime.setTimeHour(numberPicker_hour.getValue());
				mTime.setTimeMinute(numberPicker_min.getValue());
				mTime.setTimeSecond(numberPicker_sec.getValue());
				// Only an edit to the selected item changes the displayed value, and
				// selectedChanged does that only while the timer is stopped.
				if (selectedID == mTime.getId()) {
				    add = mTime;
				    selectedChanged(mTime);
				} else
				    add = mTime;

			    }

			    // The item becomes the selected one, and its value is pushed into the service's
			    // static state. first is set so the next draw redraws every digit. The second
			    // startTimer call runs with millisecond already set to the item's value.
			    if (callStart) {
				startTimer();
				selectedID = add.getId();
				selectedMillisecond = add.getMillisecond();
				SaveSelected();
				millisecond = add.getMillisecond();
				StopWatchService.setMillisecond(
					add.getMillisecond(), add);
				first = true;
				startTimer();

			    }
			    // The list is refreshed and saved whenever a non-zero time was confirmed, whether
			    // or not the timer was started.
			    adapter.notifyDataSetChanged();
			    SaveParams(false);
			}
		    }
		});
	builder.setNegativeButton(R.string.cancel,
		new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {

		    }
		});
	builder.setTitle(R.string.pickerDialogTitle);
	builder.show();
    }

    /**
     * Renames an item. The text is stored as typed, including empty text, and both the list and
     * the selection are saved.
     */
    private void showEditLabel(final StopWatchTime mTime) {

	AlertDialog.Builder builder = new AlertDialog.Builder(act);
	LayoutInflater inflater = act.getLayoutInflater();

	View view = inflater.inflate(R.layout.editname, null);
	final EditText label = (EditText) view.findViewById(R.id.edittext_label);
	label.setText(mTime.getTimeName());
	builder.setView(view);
	builder.setPositiveButton(R.string.set,
		new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {

			mTime.setTimeName(label.getText().toString());
			adapter.notifyDataSetChanged();
			SaveParams(true);
		    }
		});
	builder.setNegativeButton(R.string.cancel,
		new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {

		    }
		});
	builder.setTitle(R.string.pickerDialogTitle);
	builder.show();
    }

    // ---Prepare Veriables------------------------------------------------
    private void SetTimerDefaults() {

	// Draws the value loaded from the service. first is still true here, so every digit is set,
	// not only the last one.
	SetUITimer(millisecond);
    }

    /**
     * Restores the list and selection from preferences. If parsing yields null, an empty list is
     * used. Any exception is printed, and the list keeps whatever it held when the failure
     * happened. selectedMillisecond is set only when the stored selected id still matches an item.
     */
    private void LoadParams() {

	try {
	    Gson g = new Gson();
	    Type listType = new TypeToken<ArrayList<StopWatchTime>>() {
	    }.getType();

	    contents = g.fromJson(prefs.getString(Tag, ""), listType);
	    if (contents == null)
		contents = new ArrayList<StopWatchTime>();
	    adapter.notifyDataSetChanged();

	    selectedID = prefs.getLong(TagSelected, 0);
	    StopWatchTime temp = GetByID(selectedID);

	    if (temp != null) {
		selectedMillisecond = temp.getMillisecond();
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
	// Both paths leave contents non-null. With 3 loaded items, index becomes 4, so the next
	// default name gets the number 4.
	if (contents == null)
	    contents = new ArrayList<StopWatchTime>();
	else
	    index = contents.size() + 1;

	// Taken from the service's static state, so the display resumes from what the service holds
	// rather than from the selected item.
	millisecond = StopWatchService.getMillisecond();
    }

    /**
     * Linear search that returns the first item with that id, or null when none matches, e.g. for
     * the stored default 0.
     */
    private StopWatchTime GetByID(long id) {

	StopWatchTime temp = null;
	for (int i = 0; i < contents.size(); i++) {
	    if (contents.get(i).getId() == id) {
		temp = contents.get(i);
		break;
	    }
	}
	return temp;
    }

    /**
     * Stores the whole list as JSON with commit, which writes synchronously. The selected id is
     * written only when saveSelected is true.
     */
    private void SaveParams(boolean saveSelected) {

	SharedPreferences.Editor editor = prefs.edit();

	Gson gson = new Gson();
	String contentsStr = gson.toJson(contents);

	editor.putString(Tag, contentsStr);
	editor.commit();
	if (saveSelected)
	    SaveSelected();
    }

    /**
     * Stores selectedID alone. startTimer and the add dialog call it directly.
     */
    private void SaveSelected() {

	SharedPreferences.Editor editor = prefs.edit();
	editor.putLong(TagSelected, selectedID);
	editor.commit();
    }

    // ---Timer Controls---------------------------------------------------

    private void resetTimer() {

	// Nothing is sent or redrawn before the service is connected, or after it is lost.
	if (mService == null)
	    return;
	try {
	    // reset request
	    Message msg = Message.obtain(null, StopWatchService.MSG_RESET_TIMER, 0, 0);
	    msg.replyTo = mMessenger;
	    mService.send(msg);
	    // first makes the next SetUITimer redraw every digit, even if the last digit of the value
	    // is not 0.
	    first = true;
	    if (contents.size() > 0)
		millisecond = selectedMillisecond;
	    // The static flag is cleared here without waiting for a reply, so SetUITimer's button
	    // choice shows the stopped state at once.
	    StopWatchService.timerStarted = false;
	    SetUITimerStopped();
	    // Shows the selected item's value in place of the last tick and sets millisecond to it.
	    SetUITimer(selectedMillisecond);
	} catch (RemoteException e) {
	    Log.d("textview_millisecond", "error");
	    e.printStackTrace();
	}

    }

    /**
     * Asks the service to stop and switches to the Start button. Unlike resetTimer, it does not
     * touch millisecond or StopWatchService.timerStarted.
     */
    private void stopTimer() {

	if (mService == null)
	    return;
	try {
	    // stop request
	    Message msg = Message.obtain(null, StopWatchService.MSG_STOP_TIMER, 0, 0);
	    msg.replyTo = mMessenger;
	    mService.send(msg);
	    SetUITimerStopped();
	} catch (RemoteException e) {
	    e.printStackTrace();
	}

    }

    /**
     * BIND_AUTO_CREATE creates the service if needed. mIsBound is set at once, before
     * onServiceConnected runs.
     */
    void doBindService() {

	act.bindService(new Intent(act, StopWatchService.class), mConnection,
		Context.BIND_AUTO_CREATE);
	mIsBound = true;
    }

    void doUnbindService() {

	if (mIsBound) {
	    // If we have received the service, and hence registered with it,
	    // then now is the time to unregister.
	    if (mService != null) {
		try {
		    // MSG_UNREGISTER_CLIENT unregisters this client. It is sent only if the connection was
		    // actually made, because mService is still null before onServiceConnected.
		    Message msg = Message.obtain(null, StopWatchService.MSG_UNREGISTER_CLIENT);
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

	if (mIsBound) {
	    if (mService != null) {
		try {
		    // MSG_SET_INT_VALUE carries the value in arg1. It is sent only while bound and connected.
		    Message msg = Message.obtain(null, StopWatchService.MSG_SET_INT_VALUE, intvaluetosend, 0);
		    msg.replyTo = mMessenger;
		    mService.send(msg);
		} catch (RemoteException e) {
		}
	    }
	}

    }

    /**
     * Forces SetUITimer to redraw all digits on its next call. Start, reset and the add dialog set
     * it, and it is cleared after one full redraw.
     */
    boolean first = true;

    /**
     * Shows a value on the display. The small digit is the value modulo 10 and changes on every
     * call. The other digits and the Start/Stop buttons are refreshed only when that digit is 0 or
     * first is set, so most ticks touch one view.
     */
    private void SetUITimer(int millisecond) {

	this.millisecond = millisecond;
	Time t;
	long mili;
	mili = millisecond % 10;
	textview_millisecond.setText(mili + "");

	if (mili == 0 || first) {
	    first = false;
	    if (StopWatchService.timerStarted) {
		SetUITimerStarted();
	    } else
		SetUITimerStopped();

	    t = new Time(millisecond);
	    // Hour, minute and second are each padded to two digits, e.g. 1 h 5 min 9 s gives "01",
	    // "05" and "09". The substrings then pick the first and second character of each, giving
	    // the digits 0, 1, 0, 5, 0, 9.
	    String[] times = String.format("%02d:%02d:%02d:%d", t.getHour(),
		    t.getMinute(), t.getSecond(), millisecond).split(":");
	    String hour1 = times[0].substring(0, 1);
	    String hour2 = times[0].substring(1, 2);
	    String minute1 = times[1].substring(0, 1);
	    String minute2 = times[1].substring(1, 2);
	    String second1 = times[2].substring(0, 1);
	    String second2 = times[2].substring(1, 2);
	    // Each new digit goes into the incoming view first. AnimateSecond then animates only the
	    // positions where it differs from the digit already shown.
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

    private void startTimer() {

	
	// Starting is only allowed with a positive value, so a zero or unset time never sends
	// MSG_START_TIMER. The selected id is saved first so it is kept even if the process dies while
	// running. Nothing happens while the service is not connected.
	if (millisecond > 0 && mService != null) {
	    SaveSelected();
	    first = true;
	    try {
		// start request
		Message msg = Message.obtain(null, StopWatchService.MSG_START_TIMER, 0, 0);
		msg.replyTo = mMessenger;
		mService.send(msg);
	    } catch (RemoteException e) {
		e.printStackTrace();
	    }
	    // The Stop button appears even if the send failed.
	    SetUITimerStarted();

	}
    }

    /**
     * Handles the service replies. MSG_SET_INT_VALUE carries the current value in arg1, and
     * MSG_STOP_TIMER switches the buttons back to the stopped state. MSG_SET_STRING_VALUE and
     * MSG_RESET_TIMER are accepted but do nothing.
     */
    class IncomingHandler extends Handler
    {

	@Override
	public void handleMessage(Message msg) {

	    switch (msg.what) {
	    case StopWatchService.MSG_SET_INT_VALUE:
		SetUITimer(msg.arg1);
		break;
	    case StopWatchService.MSG_SET_STRING_VALUE:
		break;
	    case StopWatchService.MSG_STOP_TIMER:
		SetUITimerStopped();
		break;
	    case StopWatchService.MSG_RESET_TIMER:
		break;
	    default:
		// Other message codes go to Handler's default handling.
		super.handleMessage(msg);
	    }
	}
    }

    // ---Animation Set----------------------------------------------------

    private void SetUITimerStopped() {

	// Exactly one of Start and Stop is visible. INVISIBLE keeps the hidden button's space, so the
	// layout does not shift.
	btn_start.setVisibility(View.VISIBLE);
	btn_stop.setVisibility(View.INVISIBLE);
    }

    private void SetUITimerStarted() {

	btn_start.setVisibility(View.INVISIBLE);
	btn_stop.setVisibility(View.VISIBLE);
    }

    /**
     * Animates a digit change over 500 ms. The out view moves up 90 px and fades out, while the in
     * view rises from 90 px below and fades in. When the set ends, the out view takes the new
     * text, so both views show the same digit again. Nothing runs when the texts already match.
     */
    private void AnimateSecond(final TextView outView, final TextView inView) {

	if (!inView.getText().equals(outView.getText())) {
	    // A change is skipped only while the set last started is still running on this same view.
	    // The skipped digit still shows, because the running set's end listener copies inView's
	    // current text.
	    if (set == null || !set.isRunning() || outView != lastAnimatedView) {
		lastAnimatedView = outView;
		set = new AnimatorSet();

		set.playTogether(
			ObjectAnimator.ofFloat(outView, "translationY", 0,
				-90),
			ObjectAnimator.ofFloat(outView, "alpha", 1, 0),
			ObjectAnimator.ofFloat(inView, "translationY", 90, 0),
			ObjectAnimator.ofFloat(inView, "alpha", 0, 1)

		);
		AnimatorSet set1 = new AnimatorSet();
		set1.playTogether(ObjectAnimator.ofFloat(inView, "translationY",
			70, 0), ObjectAnimator.ofFloat(inView, "alpha", 0, 1)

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

			// Read when the animation ends, not when it starts, so this copies the latest digit
			// written into inView.
			outView.setText(inView.getText());

		    }

		    @Override
		    public void onAnimationCancel(Animator animation) {

		    }
		});

		set.setDuration(500).start();

	    }
	}
    }

    private void prepareScreenAwake() {

	PowerManager powerManager = (PowerManager) act
		.getSystemService(Context.POWER_SERVICE);
	mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
	mWakeLock.acquire();
    }

    private void SetTextSize() {

	DisplayMetrics displayMetrics = new DisplayMetrics();
	WindowManager wm = (WindowManager) act.getApplicationContext()
		.getSystemService(Context.WINDOW_SERVICE);
	wm.getDefaultDisplay().getMetrics(displayMetrics);
	int screenWidth = displayMetrics.widthPixels;
	// The font size is stored per orientation under keys like "timeFontSize_1". The default is a
	// fifth of the screen width, e.g. 1080 px gives 216.
	float size = prefs.getFloat("timeFontSize_" + getResources().getConfiguration().orientation, screenWidth / 5);
	Typeface font = Typeface.createFromAsset(act.getAssets(),
		"digital_mono.ttf");
	textview_hour1.setTypeface(font);
	textview_hour1.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

	textview_millisecond.setTypeface(font);
	// The small digit uses a quarter of the main size, e.g. 216 px gives 54 px.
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
	// Box sizes follow the pixel size the view reports, e.g. 216 gives boxes 108 wide and 216
	// high.
	SetLayoutsSize((int) textview_hour1.getTextSize());
	Typeface fontCenturyGothic = Typeface.createFromAsset(act.getAssets(),
		"CenturyGothic.ttf");
	btn_reset.setTypeface(fontCenturyGothic);
	btn_start.setTypeface(fontCenturyGothic);
	btn_add.setTypeface(fontCenturyGothic);
	btn_stop.setTypeface(fontCenturyGothic);
	btn_deleteAll.setTypeface(fontCenturyGothic);

	textview_hourlabel.setTypeface(fontCenturyGothic);
	textview_minutelabel.setTypeface(fontCenturyGothic);
	textview_secondlabel.setTypeface(fontCenturyGothic);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

	// Re-runs the sizing because the stored font size is keyed by the current orientation.
	SetTextSize();
	super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onPause() {

	// Unbinds on every pause. Any exception, such as unbinding when no binding is registered, is
	// printed and ignored.
	try {
	    if (mConnection != null)
		act.unbindService(mConnection);
	} catch (Exception e) {
	    System.out.println(e);
	}
	super.onPause();

    }

    @Override
    public void onResume() {

	// startService keeps the service running independently of the binding. doBindService then
	// connects to it, so ticks arrive while this screen is shown.
	intent = new Intent(act, StopWatchService.class);
	act.startService(intent);
	doBindService();
	super.onResume();
    }

    /**
     * Reads the "show" preference, default "HMS". "HM", in any case, hides the second colon and
     * both second digits and sizes their boxes to 0, so they take no room, since INVISIBLE alone
     * keeps the space. Each other box gets a width of half of fontSize and a height of fontSize.
     */
    private void SetLayoutsSize(int fontSize) {

	String show = prefs.getString("show", "HMS");
	linearLayout_colon2.setVisibility(show.equalsIgnoreCase("HM") ? View.INVISIBLE : View.VISIBLE);
	linearLayout_second1.setVisibility(show.equalsIgnoreCase("HM") ? View.INVISIBLE : View.VISIBLE);
	linearLayout_second2.setVisibility(show.equalsIgnoreCase("HM") ? View.INVISIBLE : View.VISIBLE);
	linearLayout_colon1.getLayoutParams().width = fontSize / 2;
	linearLayout_colon1.getLayoutParams().height = fontSize;

	linearLayout_colon2.getLayoutParams().width = linearLayout_colon2
		.getVisibility() == View.VISIBLE ? fontSize / 2
		: 0;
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
		.getVisibility() == View.VISIBLE ? fontSize / 2
		: 0;
	linearLayout_second1.getLayoutParams().height = linearLayout_second1
		.getVisibility() == View.VISIBLE ? fontSize : 0;

	linearLayout_second2.getLayoutParams().width = linearLayout_second2
		.getVisibility() == View.VISIBLE ? fontSize / 2
		: 0;
	linearLayout_second2.getLayoutParams().height = linearLayout_second2
		.getVisibility() == View.VISIBLE ? fontSize : 0;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

	super.onSaveInstanceState(outState);
    }

    private void delayedHide(int delayMillis) {

    }

    /**
     * Applies a newly chosen item only while the service timer is stopped. Its value becomes the
     * selection, is pushed into the service's static state and is drawn. While the timer runs,
     * callers still change selectedID, but the display keeps following the service.
     */
    private void selectedChanged(StopWatchTime content) {

	if (!StopWatchService.timerStarted) {
	    selectedMillisecond = content.getMillisecond();
	    millisecond = selectedMillisecond;
	    StopWatchService.setMillisecond(millisecond, content);

	    SetUITimer(content.getMillisecond());

	}
    }

    private class ListAdapter extends SectionListAdapter {

	private static final int CONTENTS = 0;
	View lastSelectedView;

	@Override
	public Object getItem(int section, int row) {

	    // Rows are mirrored against super.getCount(), e.g. with 5 items row 0 asks for position 4.
	    // getView reads contents by row directly instead.
	    return super.getItem(super.getCount() - row - 1);
	}

	@Override
	public int getSectionCount() {

	    return 1;
	}

	@Override
	public int getRowCount(int section) {

	    switch (section) {
	    case CONTENTS:
		// One section holds every item, and a null list counts as empty.
		return contents != null ? contents.size() : 0;
	    }
	    return 0;
	}

	@Override
	public boolean isEnabled(int section, int row) {

	    return true;
	}

	@Override
	public View getView(int section, final int row, View convertView,
		ViewGroup parent) {

	    try {
		// The row index goes straight into contents, so row 0 is the newest item. Recycled views
		// reuse the holder from the tag, but each bind attaches fresh listeners tied to this row's
		// item.
		final StopWatchTime content = contents.get(row);
		ViewHolderStopWatch watch;
		if (convertView == null) {
		    watch = new ViewHolderStopWatch();
		    LayoutInflater inflater = (LayoutInflater) act
			    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    LinearLayout item = (LinearLayout) inflater.inflate(
			    R.layout.listview_item_stopwatch, null);
		    convertView = item;
		    watch.topLayout = (LinearLayout) item
			    .findViewById(R.id.layout_row);
		    watch.textView_timeLabel = (TextView) item
			    .findViewById(R.id.textView_timeLabel);
		    watch.textView_timeName = (TextView) item
			    .findViewById(R.id.textView_timeName);
		    watch.btn_delete = (Button) item.findViewById(R.id.btn_delete);
		    convertView.setTag(watch);
		    // Focus is requested only when a fresh view is created for the selected item.
		    if (selectedID == content.getId())
			convertView.requestFocus();
		} else {
		    watch = (ViewHolderStopWatch) convertView.getTag();
		}
		final View convertViewFinal = convertView;
		watch.textView_timeLabel.setText(content.getTimeLabel());
		watch.textView_timeName.setText(content.getTimeName());

		// A long press on the name opens the rename dialog. A plain tap on the name or the label
		// focuses the row, which selects it through the focus listener below.
		watch.textView_timeName
			.setOnLongClickListener(new View.OnLongClickListener() {

			    @Override
			    public boolean onLongClick(View v) {

				showEditLabel(content);
				return false;
			    }
			});

		watch.textView_timeName.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {

			convertViewFinal.requestFocus();

		    }
		});
		// A long press on the time label opens the picker to edit this item's duration.
		watch.textView_timeLabel
			.setOnLongClickListener(new View.OnLongClickListener() {

			    @Override
			    public boolean onLongClick(View v) {

				showAddTime(content);
				return false;
			    }
			});
		watch.btn_delete.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {

			// row is the position captured when the view was bound. The size check stops a removal
			// past the end if the list shrank since then. Deleting does not change selectedID.
			if (contents.size() > row) {
			    contents.remove(row);
			    adapter.notifyDataSetChanged();
			    SaveParams(false);
			}
		    }
		});

		watch.textView_timeLabel.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {

			convertViewFinal.requestFocus();

		    }
		});

		final ViewHolderStopWatch watchFinal = watch;
		// Gaining focus makes this item the selected one and highlights the row. Losing focus
		// restores the black background.
		convertViewFinal
			.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			    @Override
			    public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus) {
				    selectedID = content.getId();
				    selectedChanged(content);
				    watchFinal.topLayout
					    .setBackgroundResource(R.drawable.roundedbackgroundhover);
				} else {
				    watchFinal.topLayout
					    .setBackgroundResource(R.drawable.roundedbackgroundblack);
				}
			    }
			});

		convertView.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {

		    }
		});
		// New items are at index 0, so the slide-in runs on the list's first child when one
		// exists, otherwise on this view. The flag is then cleared, so the animation plays once
		// per item.
		if (content.isNew()) {

		    if (listView.getChildAt(0) != null)
		    {
			Animation a = AnimationUtils.loadAnimation(act, R.anim.down_top); 
                        listView.getChildAt(0).startAnimation(a); 
		    }
		    else
		    {
			Animation a = AnimationUtils.loadAnimation(act, R.anim.down_top); 
                        convertView.startAnimation(a); 
		    }

		    content.setNew(false);
		}
		// This per-item flag is separate from selectedID and only sets a solid background colour.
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
	public boolean onItemLongClick(AdapterView<?> parent, View view,
		int section, int row, long id) {

	    return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int section,
		int row, long id) {

	    super.onItemClick(parent, view, section, row, id);
	}
    }

    /**
     * Holds one row's views and is stored as the row's tag, so recycled rows skip findViewById.
     */
    public class ViewHolderStopWatch {

	TextView textView_timeLabel;
	TextView textView_timeName;
	Button btn_delete;
	LinearLayout topLayout;
    }

    /**
     * Returns false for every key code.
     */
    public boolean myOnKeyDown(int key_code) {

	return false;
    }

}
