/*
 * Checks the file actions and chart controls of a fresh window for each test, using flights
 * written to a temporary folder. Most tests load data through readCsv, which presses Read CSV,
 * types the path into the chooser and expects the success message. Clearing data that has not been
 * stored always asks for confirmation first, which clearUnstored answers. Expected series are
 * built with scaled from the generated flight, because the program rescales altitude by the
 * temperature. The default locale is put back after each test because one test switches it.
 */
package com.dalrevex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Read CSV, Apply Filter, Set Temperature, Store Data, Reload Data, Print Chart, Clear Data, toggles. */
class DataFilesTest {

	@TempDir
	Path dir;

	/**
	 * The locale is taken when the class loads, so close can restore it after
	 * storeDataWritesAZtaFile switches to German.
	 */
	private static final Locale LOCALE = Locale.getDefault();

	/**
	 * JUnit creates a new instance for each test method by default, so this initializer opens a
	 * new window every time.
	 */
	private final WindowDriver gui = WindowDriver.start();

	@AfterEach
	void close() {
		gui.close();
		Locale.setDefault(LOCALE);
	}

	/** A climb to 110 m and a descent, 60 samples 0.1 s apart. */
	private static double[] flight() {
		double[] alt = new double[60];
		for (int i = 0; i < alt.length; i++)
			alt[i] = Math.round(1e4 * (110 - (i - 30) * (i - 30) / 9.0)) / 1e4;
		return alt;
	}

	private Path writeCsv(String name, String header, double[] alt) throws IOException {
		StringBuilder text = new StringBuilder(header);
		for (int i = 0; i < alt.length; i++)
			text.append(String.format("%.1f,%.4f%n", 0.1 * i, alt[i]));
		return Files.writeString(dir.resolve(name), text);
	}

	private void setTemperature(String value) {
		gui.enter("Set Temperature", value);
		// The program echoes the temperature to one decimal, so callers pass values such as
		// "25.0"; "25" would not match.
		assertEquals("Temperature set to " + value, gui.ok());
	}

	private void readCsv(Path file) {
		gui.press("Read CSV");
		gui.chooseFile(file.toFile());
		assertEquals("Data loaded successfully", gui.ok());
	}

	private void clearUnstored() {
		gui.press("Clear Data");
		// The message has two spaces after the full stop, and the text must match exactly.
		assertEquals("Data has not been stored.  OK to clear?", gui.dialog());
		gui.click("Yes");
	}

	private static double[] scaled(double[] values, double factor) {
		return Arrays.stream(values).map(v -> v * factor).toArray();
	}

	private static String max(double[] values) {
		// Formats to one decimal in the default locale, the same way the window's field is
		// compared.
		return String.format("%.1f", Arrays.stream(values).max().getAsDouble());
	}

	@Test
	void readCsvTakesCsvAndPf2AtTheTemperature() throws IOException {
		setTemperature("25.0");
		// 298.15/288.15 ≈ 1.0347, so the 110 m peak shows as 113.8.
		double factor = (273.15 + 25) / 288.15;
		double[] alt = flight();
		readCsv(writeCsv("flight.csv", "time,altitude\n", alt));
		assertArrayEquals(scaled(alt, factor), gui.series("Alt_raw").getYData(), 1e-9);
		assertEquals(max(scaled(alt, factor)), gui.field("Altitude (m):"));
		assertEquals("flight.csv", gui.field("File: "));
		clearUnstored();

		// A first line naming the logger, followed by ten more header lines, marks a .pf2 file,
		// whose altitudes are read as feet.
		String pf2Header = "PerfectFlite Pnut\n" + "header\n".repeat(10);
		readCsv(writeCsv("flight.pf2", pf2Header, alt));
		// Feet become metres and are then scaled by temperature: 110 ft → 33.528 m → 34.7 shown.
		double[] metres = scaled(alt, 0.3048 * factor);
		assertArrayEquals(metres, gui.series("Alt_raw").getYData(), 1e-9);
		assertEquals(max(metres), gui.field("Altitude (m):"));
		clearUnstored();

		// a cancel or a file that cannot be read leaves no data present: Read CSV opens the chooser again
		gui.press("Read CSV");
		// The chooser's title is only read here, to take the dialog before Cancel is clicked.
		gui.dialog();
		gui.click("Cancel");
		gui.press("Read CSV");
		gui.chooseFile(dir.resolve("missing.csv").toFile());
		assertTrue(gui.ok().startsWith("Error reading file: "));
		gui.press("Read CSV");
		assertEquals("Select Altimeter Data File", gui.dialog());
		gui.click("Cancel");
	}

	@Test
	void applyFilterRemovesASpike() throws IOException {
		gui.press("Apply Filter");
		assertEquals("Error - no data", gui.ok());

		double[] alt = flight();
		// Sample 20 is normally about 98.89 m; 50 m is added to it.
		alt[20] += 50;
		readCsv(writeCsv("spike.csv", "time,altitude\n", alt));
		gui.press("Apply Filter");
		String message = gui.ok();

		double[] altitude = gui.series("Altitude").getYData();
		// The filtered value lies within 2 m of the sample without the spike.
		assertEquals(flight()[20], altitude[20], 2);
		// The spike is gone, and the 110 m peak is raised by less than 0.5 m.
		assertTrue(Arrays.stream(altitude).max().getAsDouble() < 110.5);
		assertEquals("Filter applied.  Apogee = " + max(altitude), message);
		assertEquals(max(altitude), gui.field("Altitude (m):"));
		double[] estimate = gui.series("Est Max Alt").getYData();
		// Est Max Alt is never below the filtered altitude, at any sample.
		for (int i = 0; i < alt.length; i++)
			assertTrue(estimate[i] >= altitude[i], "sample " + i);
	}

	@Test
	void setTemperatureRescalesEverySample() throws IOException {
		readCsv(writeCsv("flight.csv", "time,altitude\n", flight()));
		gui.press("Apply Filter");
		gui.ok();
		List<String> names = List.of("Alt_raw", "Altitude", "Est Max Alt");
		// Arrays are taken before the temperature changes, while the window is still at its
		// default of 15 °C.
		List<double[]> before = names.stream().map(n -> gui.series(n).getYData()).toList();
		double apogee = Double.parseDouble(gui.field("Altitude (m):"));

		setTemperature("35.0");
		// 308.15/288.15 ≈ 1.0694, applied to every sample of all three series.
		double ratio = (273.15 + 35) / (273.15 + 15);
		for (int s = 0; s < names.size(); s++)
			assertArrayEquals(scaled(before.get(s), ratio), gui.series(names.get(s)).getYData(), 1e-9, names.get(s));
		assertEquals("35.0", gui.field("Temperature (C):"));
		// The tolerance is 0.1 because the field shows one decimal.
		assertEquals(apogee * ratio, Double.parseDouble(gui.field("Altitude (m):")), 0.1);
	}

	@Test
	void storeDataWritesAZtaFile() throws IOException {
		Path csv = writeCsv("flight.csv", "time,altitude\n", flight());
		// where numbers are written with a decimal comma, the file still takes points
		Locale.setDefault(Locale.GERMANY);
		setTemperature("20.0");
		readCsv(csv);
		gui.press("Apply Filter");
		gui.ok();
		gui.press("Store Data");
		// No extension is given, and the stored path below expects .zta to be added.
		gui.chooseFile(dir.resolve("stored").toFile());
		Path stored = dir.resolve("stored.zta");
		assertEquals("Data stored to " + stored, gui.ok());

		List<String> lines = Files.readAllLines(stored);
		assertEquals("$ DalreVex - Altimeter Data Analysis (V1.3)", lines.get(0));
		assertEquals("$ Temperature (deg C): 20.0", lines.get(5));
		// Under the German locale the field shows a decimal comma, while the file holds a point.
		assertEquals("$ Apogee (meters): " + gui.field("Altitude (m):").replace(',', '.'), lines.get(6));
		assertEquals("Time,Pressure,AltRaw,Altitude,EstMaxAlt,Veloc,X_Accel,Y_Accel,Z_Accel", lines.get(7));
		// The file has seven header lines from index 0 to 6, then the column line, then one row
		// per sample.
		assertEquals(8 + flight().length, lines.size());
		for (String row : lines.subList(8, lines.size()))
			assertEquals(9, row.split(",").length, row);
		// Row 30 is the 110 m peak; at 20 °C its AltRaw is 110 × 293.15/288.15 ≈ 111.909, written
		// as 111.9 with a point.
		assertEquals("111.9", lines.get(8 + 30).split(",")[2]);
	}

	@Test
	void reloadDataBringsBackAStoredFile() throws IOException {
		double[] alt = flight();
		// The header holds a short title line, six $ lines and then the column line; the reload
		// takes the serial, competitor, temperature and apogee from it.
		StringBuilder text = new StringBuilder("$ DalreVex\n$ Altimeter serial number: 1234\n"
				+ "$ Altimeter firmware version: 1.0\n$ Competitor number: 56\n$ Temperature (deg C): 21.5\n"
				+ "$ Apogee (meters): 110.0\nTime,Pressure,AltRaw,Altitude,EstMaxAlt,Veloc,X_Accel,Y_Accel,Z_Accel\n");
		for (int i = 0; i < alt.length; i++)
			text.append(String.format("%.3f,1000.000,%.1f,%.1f,%.1f,0.0,0.00,0.00,%.2f%n", 0.1 * i, alt[i] + 1, alt[i], alt[i] + 2, 9.8));
		Files.writeString(dir.resolve("reload.zta"), text);

		gui.press("Reload Data");
		gui.chooseFile(dir.resolve("missing").toFile());
		assertTrue(gui.ok().startsWith("Error reading file: "));
		gui.press("Reload Data");
		// Given without an extension, the path resolves to reload.zta, as the File field shows.
		gui.chooseFile(dir.resolve("reload").toFile());
		assertEquals("Data reloaded. NOTE: temperature set to 21.5", gui.ok());
		assertEquals("21.5", gui.field("Temperature (C):"));
		assertEquals("110.0", gui.field("Altitude (m):"));
		assertEquals("56", gui.field("Competitor #:"));
		assertEquals("1234", gui.field("Altimeter serial #:"));
		assertEquals("reload.zta", gui.field("File: "));
		// Altitude was written with one decimal, so the loaded values are the flight rounded the
		// same way.
		double[] rounded = Arrays.stream(alt).map(a -> Math.round(a * 10) / 10.0).toArray();
		assertArrayEquals(rounded, gui.series("Altitude").getYData(), 1e-9);
		// Alt_raw comes back exactly as written, one above Altitude, and is not rescaled by the
		// 21.5 °C in the header.
		assertArrayEquals(rounded, Arrays.stream(gui.series("Alt_raw").getYData()).map(a -> a - 1).toArray(), 1e-9);
		assertEquals(9.8, gui.series("Z Accel").getYData()[59], 1e-9);
	}

	@Test
	void printChartWritesThePng() throws IOException {
		gui.press("Print Chart");
		assertEquals("Error - no data", gui.ok());

		readCsv(writeCsv("flight.csv", "time,altitude\n", flight()));
		gui.press("Print Chart");
		// The chart is saved with .png added to the chosen name.
		gui.chooseFile(dir.resolve("chart").toFile());
		Path png = dir.resolve("chart.png");
		assertEquals("Chart printed to " + png, gui.ok());
		BufferedImage image = ImageIO.read(png.toFile());
		// The image must be exactly the size of the window's content pane, which is read on the
		// event thread.
		Dimension size = WindowDriver.onEdt(() -> gui.frame.getContentPane().getSize());
		assertEquals(size, new Dimension(image.getWidth(), image.getHeight()));
	}

	@Test
	void clearDataAsksAndZeroes() throws IOException {
		readCsv(writeCsv("flight.csv", "time,altitude\n", flight()));
		clearUnstored();
		// Clearing leaves each series as a single zero sample.
		assertArrayEquals(new double[] { 0 }, gui.series("Alt_raw").getYData());
		assertArrayEquals(new double[] { 0 }, gui.series("Altitude").getYData());
		assertEquals(0.0, Double.parseDouble(gui.field("Altitude (m):")));
	}

	@Test
	void seriesToggleHidesItsSeries() {
		// find matches the toggle by its exact text; the "Altitude (m):" label is not a button.
		gui.press("Altitude");
		assertFalse(gui.series("Altitude").isEnabled());
		assertTrue(gui.series("Alt_raw").isEnabled());
		gui.press("Altitude");
		assertTrue(gui.series("Altitude").isEnabled());
	}
}
