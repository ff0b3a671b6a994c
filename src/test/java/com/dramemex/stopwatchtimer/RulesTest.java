/*
 * Checks the tick arithmetic of Time, LapInfo and StopWatchTime directly, with no Android runtime.
 */
package com.dramemex.stopwatchtimer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The time rules that both screens rest on: ticks of 100 ms, labels and lap times. */
public class RulesTest {

	private static String split(int ticks) {
		Time time = new Time(ticks);
		return time.getHour() + ":" + time.getMinute() + ":" + time.getSecond();
	}

	@Test
	public void timeSplitsTicksIntoHoursMinutesSeconds() {
		assertEquals("0:0:0", split(9));
		// 36000 ticks make one hour: 35999 ticks are 3599 s, which is 0 h 59 min 59 s.
		assertEquals("0:59:59", split(36000 - 1));
		assertEquals("1:0:0", split(36000));
		// The trailing 9 ticks are under a second, so they are dropped.
		assertEquals("2:3:4", split(2 * 36000 + 3 * 600 + 4 * 10 + 9));
		// Hours do not wrap at 24.
		assertEquals("100:0:0", split(100 * 36000));
	}

	@Test
	public void lapTimesShowHoursToTenths() {
		LapInfo lap = new LapInfo();
		lap.setLapTime(12345);
		lap.setLapTimeDif(7);
		// 12345 ticks are 1234 s, which is 20 min 34 s, and 12345 % 10 gives the tenth digit 5.
		assertEquals("00:20:34.5", lap.getLapTime());
		assertEquals("00:00:00.7", lap.getLapTimeDif());
		assertEquals(12345, lap.getLapTimeMili());
	}

	@Test
	public void savedTimeKeepsItsLabelAndTickCount() {
		StopWatchTime time = new StopWatchTime();
		time.setTimeHour(1);
		time.setTimeMinute(5);
		time.setTimeSecond(9);
		assertEquals("1:05:09", time.getTimeLabel());
		// 1:05:09 is 3909 s, which is 39090 ticks.
		assertEquals((3600 + 5 * 60 + 9) * 10, time.getMillisecond());
		time.setTimeMinute(0);
		assertEquals("1:00:09", time.getTimeLabel());
		assertEquals(split(time.getMillisecond()), "1:0:9");
	}
}
