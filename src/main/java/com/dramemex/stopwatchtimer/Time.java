package com.dramemex.stopwatchtimer;

/**
 * Splits a count of 100 ms ticks (10 a second) into hours, minutes and seconds.
 */
public class Time {

	int hour;
	int minute;
	int second;

	/**
	 * Tenths are dropped: 9 ticks give 0:0:0, and 36000 ticks give 1:0:0. Hours do not wrap at 24.
	 */
	public Time(int ticks) {
		int seconds = ticks / 10;
		hour = seconds / 3600;
		minute = seconds / 60 % 60;
		second = seconds % 60;
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	public int getSecond() {
		return second;
	}
}
