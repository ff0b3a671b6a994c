/*
 * Serializable record of a saved time: id, name, hour, minute and second parts, new and selected
 * flags, and a display label that each part's setter rebuilds.
 */
package com.dramemex.stopwatchtimer;

import java.io.Serializable;

public class StopWatchTime implements Serializable {
	
	long id;
	String timeLabel;
	int timeHour;
	int timeMinute;
	int timeSecond;
	String timeName;
	boolean isNew = false;
	boolean selected = false;

	/**
	 * Formats as h:mm:ss with an unpadded hour, e.g. 1, 5, 7 gives "1:05:07"; the label stays null
	 * until a part setter runs.
	 */
	private void setTimeLabel(){
     	String myTime = String.format("%d:%02d:%02d",timeHour,timeMinute, timeSecond);
     	timeLabel = myTime;
	}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public boolean isNew() {
		return isNew;
	}
	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}
	
	/**
	 * Adds the parts as seconds, then multiplies by 10: 0:01:30 gives 90, returned as 900.
	 */
	public int getMillisecond(){
		int millisecond = getTimeHour()*60*60 + getTimeMinute()*60 + getTimeSecond();
		millisecond *= 10;
		return millisecond;
	}
	
	public String getTimeLabel() {
		return timeLabel;
	}
	public int getTimeHour() {
		return timeHour;
	}
	public void setTimeHour(int timeHour) {
		this.timeHour = timeHour;
		setTimeLabel();
	}
	public int getTimeMinute() {
		return timeMinute;
	}
	public void setTimeMinute(int timeMinute) {
		this.timeMinute = timeMinute;
		setTimeLabel();
	}
	public int getTimeSecond() {
		return timeSecond;
	}
	public void setTimeSecond(int timeSecond) {
		this.timeSecond = timeSecond;
		setTimeLabel();
	}
	public String getTimeName() {
		return timeName;
	}
	public void setTimeName(String timeName) {
		this.timeName = timeName;
	}
	
}
