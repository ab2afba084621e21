/*
 * Calls three of the program's static routines directly, without a window. These are the axis
 * limits of the chart and the median and the Savitzky-Golay filter behind Apply Filter, each
 * checked against worked inputs.
 */
package com.dalrevex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.dalrevex.DalreVex.AxisLimits;

/** The rules that the chart and Apply Filter rest on. */
class RulesTest {

	@Test
	void axisLimitsTakeANiceStepCoveringTheData() {
		// 3..76 gives steps of 10 from 0 to 80.
		assertEquals(new AxisLimits(0, 80, 10), DalreVex.calculateAxisLimits(new double[] { 3, 76 }));
		// -12..1480 gives steps of 200, so the range runs from -200 to 1600.
		assertEquals(new AxisLimits(-200, 1600, 200), DalreVex.calculateAxisLimits(new double[] { 150, -12, 1480 }));
		// Small ranges take fractional steps, here 0.25.
		assertEquals(new AxisLimits(0, 3, 0.25), DalreVex.calculateAxisLimits(new double[] { 0.2, 2.9 }));
		// A top value that falls on a step, such as 36, is not padded to a further step.
		assertEquals(new AxisLimits(0, 36, 4), DalreVex.calculateAxisLimits(new double[] { 0, 12, 36 }));
		// Empty data gives all zeros.
		assertEquals(new AxisLimits(0, 0, 0), DalreVex.calculateAxisLimits(new double[0]));
	}

	@Test
	void adaptiveMedianRemovesASpikeAndKeepsARamp() {
		// a climb of 1 m a sample to a plateau at 60 m
		double[] ramp = new double[100];
		for (int i = 0; i < ramp.length; i++)
			ramp[i] = Math.min(i, 60);
		double[] spiked = ramp.clone();
		spiked[30] = 90;

		// Only samples 10 to 89 are checked, so the edge samples are left free.
		double[] inner = Arrays.copyOfRange(ramp, 10, 90);
		assertArrayEquals(inner, Arrays.copyOfRange(DalreVex.adaptiveMedian(ramp, 11, 101, 0.001), 10, 90));
		// the spike goes; beside it the median is off by one step at most
		assertArrayEquals(inner, Arrays.copyOfRange(DalreVex.adaptiveMedian(spiked, 11, 101, 0.001), 10, 90), 1);
	}

	@Test
	void savitzkyGolayKeepsACubicAndGivesTheSlope() {
		int n = 30;
		double[] cubic = new double[40];
		double[] climb = new double[40];
		for (int i = 0; i < n; i++) {
			double t = 0.05 * i;
			cubic[i] = 2 + 3 * t - 4 * t * t + t * t * t;
			climb[i] = 5 + 12 * t;
		}
		// Entries past n are zero in the input and must also come back zero.
		assertArrayEquals(cubic, DalreVex.SavitzkyGolay9Cubic.smooth(cubic, n), 1e-9);
		// The slope of 5 + 12t with steps of 0.05 is 12 at each sample whose nine-point window
		// lies fully inside n.
		double[] velocity = DalreVex.SavitzkyGolay9Cubic.velocity(climb, 0.05, n);
		for (int i = 4; i < n - 4; i++)
			assertEquals(12, velocity[i], 1e-9, "sample " + i);
		// Sample 3 has no full window, so its velocity is 0.
		assertEquals(0, velocity[3]);
	}
}
