/*
 * Opens a fresh window for each test through WindowDriver and checks its state at start. The
 * checks cover the title, that each of the ten action buttons is present, that every series toggle
 * is selected with its series shown, and the default field values. The 15.0 °C shown at start is
 * the temperature that the other tests scale from.
 */
package com.dalrevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StartTest {

	private final WindowDriver gui = WindowDriver.start();

	@AfterEach
	void close() {
		gui.close();
	}

	@Test
	void windowOpensWithButtonsFieldsAndChart() {
		assertEquals("DalreVex - Altimeter Data Analysis (V1.3)", gui.frame.getTitle());
		for (String text : List.of("Set Competitor #", "Set Temperature", "Read Altimeter", "Apply Filter",
				"Print Chart", "Store Data", "Reset Altimeter", "Reload Data", "Read CSV", "Clear Data"))
			assertNotNull(WindowDriver.onEdt(() -> WindowDriver.find(gui.frame, JButton.class, text)), text);
		for (String name : List.of("Alt_raw", "Altitude", "Est Max Alt", "X Accel", "Y Accel", "Z Accel")) {
			JToggleButton toggle = WindowDriver.onEdt(() -> WindowDriver.find(gui.frame, JToggleButton.class, name));
			// Each toggle starts selected, and the series with the same name is shown.
			assertTrue(toggle.isSelected(), name);
			assertTrue(gui.series(name).isEnabled(), name);
		}
		assertEquals("0.0", gui.field("Altitude (m):"));
		assertEquals("15.0", gui.field("Temperature (C):"));
		assertEquals("0", gui.field("Competitor #:"));
		assertEquals("0", gui.field("Altimeter serial #:"));
	}
}
