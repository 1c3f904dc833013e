/*
 * Merges two one-hour intervals that are a day apart but overlap in time of day, passing 30 with
 * each, and expects two slices, unchanged and in order.
 */
package kr.bratato.network.playback;

import static org.junit.Assert.assertEquals;

import kr.bratato.base.DateTime;
import kr.bratato.base.Interval;

import org.junit.Test;

public class TimelineTest {

	/** Slices of two days at the same hours stay two slices. */
	@Test
	public void slicesOfTwoDaysStayApart() {
		Timeline timeline = new Timeline();
		Interval first = new Interval(new DateTime(2024, 1, 1, 10, 0, 0), new DateTime(2024, 1, 1, 11, 0, 0));
		// Starts at 10:30, inside the first interval's hours but on the next day.
		Interval second = new Interval(new DateTime(2024, 1, 2, 10, 30, 0), new DateTime(2024, 1, 2, 11, 30, 0));
		timeline.merge(first, 30);
		timeline.merge(second, 30);
		assertEquals(2, timeline.slices().size());
		assertEquals(first, timeline.slices().get(0));
		assertEquals(second, timeline.slices().get(1));
	}
}
