package com.dramemex.stopwatchtimer;

/**
 * One lap of the count-up timer: its time and its split from the previous lap, both in 100 ms
 * ticks; the getters for the list show them as HH:MM:SS.t.
 */
public class LapInfo {

	String lapName;
	int lapTime;
	int lapTimeDif;
	boolean isNew = false;
	boolean selected = false;

	/**
	 * For example, 12345 ticks print as "00:20:34.5". Hours are padded to two digits but never
	 * capped, so 100 hours or more print wider.
	 */
	private static String format(int ticks) {
		Time time = new Time(ticks);
		return String.format("%02d:%02d:%02d.%d", time.getHour(), time.getMinute(),
				time.getSecond(), ticks % 10);
	}

	public String getLapName() {
		return lapName;
	}
	public void setLapName(String lapName) {
		this.lapName = lapName;
	}
	public String getLapTime() {
		return format(lapTime);
	}
	/**
	 * Returns the raw tick count that getLapTime formats.
	 */
	public int getLapTimeMili() {
		return lapTime;
	}
	public void setLapTime(int lapTime) {
		this.lapTime = lapTime;
	}
	public String getLapTimeDif() {
		return format(lapTimeDif);
	}
	public void setLapTimeDif(int lapTimeDif) {
		this.lapTimeDif = lapTimeDif;
	}
	public boolean isNew() {
		return isNew;
	}
	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}
	public boolean isSelected() {
		return selected;
	}
}
