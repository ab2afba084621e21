/*
 * Checks the window's device actions against a python script started anew for each test with a
 * generated flight CSV and the serial number 2718: reading, setting the competitor number,
 * resetting, and a device that stops answering. start builds the CSV, starts the script and opens
 * a window, and stop ends both. Every device action ends in a port prompt that pickPort answers
 * with ttyACM0, so the helpers press the button, answer any confirmation first, pick the port and
 * return the closing message.
 */
package com.dalrevex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Read Altimeter, Set Competitor # and Reset Altimeter against stubs/altimeter.py. */
class AltimeterTest {

	@TempDir
	Path dir;

	private final double[] altitudes = new double[60];
	private Process altimeter;
	private WindowDriver gui;

	@BeforeEach
	void start() throws Exception {
		StringBuilder flight = new StringBuilder("Time,Altitude,Pressure,X_Accel,Y_Accel,Z_Accel\n");
		for (int i = 0; i < altitudes.length; i++) {
			// A parabola over the sample index: 1 m at i=0, a peak of 107.65 m at i=27, and -49.15
			// m by i=59.
			altitudes[i] = 1 + 8 * i - 0.15 * i * i;
			// Pressure falls 0.12 hPa per metre from 1013.25, and altitude is written to two
			// decimals, the rounding that the expected values repeat.
			flight.append(String.format("%.2f,%.2f,%.2f,0.1,0.2,%.1f%n", 0.1 * i, altitudes[i], 1013.25 - 0.12 * altitudes[i], 9.8));
		}
		Files.writeString(dir.resolve("flight.csv"), flight);
		altimeter = altimeter();
		gui = WindowDriver.start();
	}

	/**
	 * Any extra arguments are passed to the script after the CSV path and the serial number.
	 */
	private Process altimeter(String... silentAfter) throws Exception {
		List<String> command = new ArrayList<>(List.of("python3", "stubs/altimeter.py", dir.resolve("flight.csv").toString(), "2718"));
		command.addAll(List.of(silentAfter));
		// Standard error is merged into the output, so the line read below may come from either
		// stream.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// the stand-in prints its first line once /dev/ttyACM0 is linked
		new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		return process;
	}

	@AfterEach
	void stop() throws Exception {
		altimeter.destroy();
		// Waiting after destroy makes sure the process has ended before the next test starts
		// another.
		altimeter.waitFor();
		gui.close();
	}

	private void pickPort() {
		assertEquals("Select Arduino port:", gui.dialog());
		gui.pick("ttyACM0").click("OK");
	}

	private String readAltimeter() {
		gui.press("Read Altimeter");
		pickPort();
		return gui.ok();
	}

	private String resetAltimeter() {
		gui.press("Reset Altimeter");
		// The confirmation comes before the port prompt, and the driver takes dialogs strictly in
		// the order they appear.
		assertEquals("OK to reset the altimeter?", gui.dialog());
		gui.click("Yes");
		pickPort();
		return gui.ok();
	}

	@Test
	void readAltimeterCorrectsForTemperature() {
		gui.enter("Set Temperature", "30");
		assertEquals("Temperature set to 30.0", gui.ok());

		assertEquals("Data read", readAltimeter());
		// The serial number is the one passed to the script at start.
		assertEquals("2718", gui.field("Altimeter serial #:"));
		assertEquals("0", gui.field("Competitor #:"));
		// Altitude scales by absolute temperature over 288.15 K (15 °C): 303.15/288.15 ≈ 1.05206,
		// so the 107.65 m peak shows as 113.3.
		double factor = (273.15 + 30) / 288.15;
		double[] expected = Arrays.stream(altitudes).map(a -> Math.round(a * 100) / 100.0 * factor).toArray();
		assertArrayEquals(expected, gui.series("Alt_raw").getYData(), 1e-9);
		assertArrayEquals(expected, gui.series("Altitude").getYData(), 1e-9);
		assertEquals(String.format("%.1f", Arrays.stream(expected).max().getAsDouble()), gui.field("Altitude (m):"));
	}

	@Test
	void setCompetitorShowsItAndTheDeviceReportsIt() {
		gui.enter("Set Competitor #", "77");
		pickPort();
		assertEquals("Competitor number has been set to 77 in the altimeter", gui.ok());
		assertEquals("77", gui.field("Competitor #:"));

		// a new window knows nothing of it: the number comes from the device
		gui.close();
		gui = WindowDriver.start();
		assertEquals("Data read", readAltimeter());
		assertEquals("77", gui.field("Competitor #:"));
	}

	@Test
	void resetAltimeterForgetsTheFlight() {
		assertEquals("Altimeter has been reset and is ready for flight", resetAltimeter());

		assertEquals("Data read", readAltimeter());
		// After a reset, a read yields a single zero sample.
		assertArrayEquals(new double[] { 0 }, gui.series("Alt_raw").getYData());
		assertEquals("0.0", gui.field("Altitude (m):"));
	}

	@Test
	void aDeviceThatFallsSilentEndsReadAndReset() throws Exception {
		altimeter.destroy();
		altimeter.waitFor();
		// Restarted with the extra argument 20; the read below is then expected to stop after 20
		// samples.
		altimeter = altimeter("20");

		assertEquals("Error reading from port: timed out waiting for END", readAltimeter());
		// The timeout does not discard what arrived: Data read still follows, and the 20 samples
		// are kept.
		assertEquals("Data read", gui.ok());
		assertEquals(20, gui.series("Alt_raw").getYData().length);

		assertEquals("Timeout waiting for reset_complete from Arduino", resetAltimeter());
		// no word of success follows: the next message is the filter's
		gui.press("Apply Filter");
		// startsWith is used because the filter message goes on to give the apogee.
		assertTrue(gui.ok().startsWith("Filter applied."));
	}
}
