package com.dalrevex;

import com.fazecast.jSerialComm.SerialPort;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.knowm.xchart.XChartPanel;
import org.knowm.xchart.XYChart;
import org.knowm.xchart.XYChartBuilder;
import org.knowm.xchart.XYSeries;
import org.knowm.xchart.style.Styler;
import org.knowm.xchart.style.XYStyler;
import org.knowm.xchart.style.lines.SeriesLines;
import org.knowm.xchart.style.markers.SeriesMarkers;

public class DalreVex extends JFrame {

	// Maximum number of data records
	final int MAX_DATA_REC = 2000;

	// Create arrays for the data series
	private double[] time = new double[MAX_DATA_REC];
	private double[] pressure = new double[MAX_DATA_REC];
    private double[] alt_raw = new double[MAX_DATA_REC];
    private double[] alt_med = new double[MAX_DATA_REC];
    private double[] altitude = new double[MAX_DATA_REC];
    private double[] est_max_alt = new double[MAX_DATA_REC];
    private double[] veloc = new double[MAX_DATA_REC];
    private double[] x_accel = new double[MAX_DATA_REC];
    private double[] y_accel = new double[MAX_DATA_REC];
    private double[] z_accel = new double[MAX_DATA_REC];
    
    // Number of data records read successfully
    private int npoint;

    // Competitor, altimeter serial number, and temperature
    private int competitorNumber  = 0;
    private int serialNumber = 0;
    private double apogee = 0;
    private double temperature = 15.0;
    private double fltSwVersion = 0;

    // Booleans for data present and filtered
    private boolean dataPresent = false;
    private boolean dataFiltered = false;
    private boolean dataStored = false;

    // Program name
    String programName = "DalreVex - Altimeter Data Analysis (V1.3)";
    
	private File lastDirectory = null; // keep track of last used directory

    // Text fields
    private JTextField apogeeField;
	private JTextField temperatureField;
	private JTextField compField;
    private JTextField snField;
	private JTextField fileNameField;

	// plot attributes
	private XChartPanel<XYChart> chartPanel;
	private XYChart chart;

	public DalreVex() {
		
		setTitle(programName);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setSize(1000, 700);
		setLayout(new BorderLayout(10, 10));

		// LEFT PANEL - Buttons
		JPanel leftPanel = new JPanel();
		leftPanel.setLayout(new GridBagLayout());
		leftPanel.setPreferredSize(new Dimension(150, 0));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.fill = GridBagConstraints.HORIZONTAL;

		int buttonWidth = 144;
		int buttonHeight = 48;
		Dimension buttonSize = new Dimension(buttonWidth, buttonHeight);
				
		JButton compButton = new JButton("Set Competitor #");
		compButton.setPreferredSize(buttonSize);
		compButton.addActionListener(e -> setCompetitor());
		gbc.gridy = 0;
		leftPanel.add(compButton, gbc);

		JButton tempButton = new JButton("Set Temperature");
		tempButton.setPreferredSize(buttonSize);
		tempButton.addActionListener(e -> setTemperature());
		gbc.gridy++;
		leftPanel.add(tempButton, gbc);

		JButton readButton = new JButton("Read Altimeter");
		readButton.setPreferredSize(buttonSize);
		readButton.addActionListener(e -> readAltimeter());
		gbc.gridy++;
		leftPanel.add(readButton, gbc);

		JButton filterButton = new JButton("Apply Filter");
		filterButton.setPreferredSize(buttonSize);
		filterButton.addActionListener(e -> applyFilter());
		gbc.gridy++;
		leftPanel.add(filterButton, gbc);

		JButton printButton = new JButton("Print Chart");
		printButton.setPreferredSize(buttonSize);
		printButton.addActionListener(e -> printChart());
		gbc.gridy++;
		leftPanel.add(printButton, gbc);

		JButton storeButton = new JButton("Store Data");
		storeButton.setPreferredSize(buttonSize);
		storeButton.addActionListener(e -> storeData());
		gbc.gridy++;
		leftPanel.add(storeButton, gbc);

		JButton resetButton = new JButton("Reset Altimeter");
		resetButton.setPreferredSize(buttonSize);
		resetButton.addActionListener(e -> resetAltimeter());
		gbc.gridy++;
		leftPanel.add(resetButton, gbc);

		JButton reloadButton = new JButton("Reload Data");
		reloadButton.setPreferredSize(buttonSize);
		reloadButton.addActionListener(e -> reloadData());
		gbc.gridy++;
		leftPanel.add(reloadButton, gbc);

		JButton readcsvButton = new JButton("Read CSV");
		readcsvButton.setPreferredSize(buttonSize);
		readcsvButton.addActionListener(e -> readCSV());
		gbc.gridy++;
		leftPanel.add(readcsvButton, gbc);

		JButton clearButton = new JButton("Clear Data");
		clearButton.setPreferredSize(buttonSize);
		clearButton.addActionListener(e -> clearData());
		gbc.gridy++;
		leftPanel.add(clearButton, gbc);

		add(leftPanel, BorderLayout.WEST);

		// TOP PANEL - Text fields
		JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 10));

		JPanel altPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		altPanel.add(new JLabel("Altitude (m):"));
		apogeeField = new JTextField(6);
		apogeeField.setEditable(false);
		apogeeField.setFocusable(false);
		apogeeField.setCaretPosition(0);
		apogeeField.setText(String.format("%.1f", apogee));
		altPanel.add(apogeeField);
		topPanel.add(altPanel);

		JPanel tempPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		tempPanel.add(new JLabel("Temperature (C):"));
		temperatureField = new JTextField(6);
		temperatureField.setEditable(false);
		temperatureField.setFocusable(false);
		temperatureField.setCaretPosition(0);
		temperatureField.setText(String.format(Locale.ROOT, "%.1f", temperature));
		tempPanel.add(temperatureField);
		topPanel.add(tempPanel);

		JPanel compPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		compPanel.add(new JLabel("Competitor #:"));
		compField = new JTextField(6);
		compField.setEditable(false);
		compField.setFocusable(false);
		compField.setCaretPosition(0);
		compField.setText(String.format("%d", competitorNumber));
		compPanel.add(compField);
		topPanel.add(compPanel);

		JPanel snPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		snPanel.add(new JLabel("Altimeter serial #:"));
		snField = new JTextField(4);
		snField.setEditable(false);
		snField.setFocusable(false);
		snField.setCaretPosition(0);
		snField.setText(String.format("%d", serialNumber));
		snPanel.add(snField);
		topPanel.add(snPanel);

		add(topPanel, BorderLayout.NORTH);

		// CENTER - Chart
		chart = new XYChartBuilder().width(800).height(600)
			.title("Altitude vs Time").xAxisTitle("Time (sec)")
			.yAxisTitle("Altitude (m) / Acceleration (m/s/s)").build();
		chart.getStyler().setLegendPosition(Styler.LegendPosition.InsideNE);
		chart.getStyler().setDefaultSeriesRenderStyle(XYSeries.XYSeriesRenderStyle.Line);
		chart.getStyler().setYAxisGroupPosition(1, Styler.YAxisPosition.Right);

		XYSeries series1 = chart.addSeries("Alt_raw", new double[] { 0 }, new double[] { 0 });
		series1.setLineStyle(SeriesLines.DASH_DOT);
		series1.setMarker(SeriesMarkers.NONE);
		series1.setLineColor(Color.BLUE);
		series1.setLineWidth(2f);
		series1.setYAxisGroup(0);
		
		XYSeries series2 = chart.addSeries("Altitude", new double[] { 0 }, new double[] { 0 });
		series2.setLineStyle(SeriesLines.SOLID);
		series2.setMarker(SeriesMarkers.NONE);
		series2.setLineColor(Color.RED);
		series2.setLineWidth(8f);
		series2.setYAxisGroup(0);
		
		XYSeries series3 = chart.addSeries("Est Max Alt", new double[] { 0 }, new double[] { 0 });
		series3.setLineStyle(SeriesLines.DASH_DOT);
		series3.setMarker(SeriesMarkers.NONE);
		series3.setLineColor(Color.GREEN);
		series3.setLineWidth(2f);
		series3.setYAxisGroup(0);

		XYSeries series4 = chart.addSeries("X Accel", new double[] { 0 }, new double[] { 0 });
		series4.setLineStyle(SeriesLines.DASH_DASH);
		series4.setMarker(SeriesMarkers.NONE);
		series4.setLineColor(Color.BLACK);
		series4.setLineWidth(2f);
		series4.setYAxisGroup(1);

		XYSeries series5 = chart.addSeries("Y Accel", new double[] { 0 }, new double[] { 0 });
		series5.setLineStyle(SeriesLines.DASH_DASH);
		series5.setMarker(SeriesMarkers.NONE);
		series5.setLineColor(Color.RED);
		series5.setLineWidth(2f);
		series5.setYAxisGroup(1);

		XYSeries series6 = chart.addSeries("Z Accel", new double[] { 0 }, new double[] { 0 });
		series6.setLineStyle(SeriesLines.DASH_DASH);
		series6.setMarker(SeriesMarkers.NONE);
		series6.setLineColor(Color.BLUE);
		series6.setLineWidth(2f);
		series6.setYAxisGroup(1);

		chartPanel = new XChartPanel<>(chart);

		// BOTTOM - Series toggle toolbar
		JToolBar toolbar = new JToolBar();
		toolbar.setFloatable(false);
		JToggleButton btn1 = new JToggleButton("Alt_raw", true);
		JToggleButton btn2 = new JToggleButton("Altitude", true);
		JToggleButton btn3 = new JToggleButton("Est Max Alt", true);
		JToggleButton btn4 = new JToggleButton("X Accel", true);
		JToggleButton btn5 = new JToggleButton("Y Accel", true);
		JToggleButton btn6 = new JToggleButton("Z Accel", true);

		btn1.addActionListener(e -> {
			series1.setEnabled(btn1.isSelected());
			chartPanel.repaint();
		});
		btn2.addActionListener(e -> {
			series2.setEnabled(btn2.isSelected());
			chartPanel.repaint();
		});
		btn3.addActionListener(e -> {
			series3.setEnabled(btn3.isSelected());
			chartPanel.repaint();
		});
		btn4.addActionListener(e -> {
			series4.setEnabled(btn4.isSelected());
			chartPanel.repaint();
		});
		btn5.addActionListener(e -> {
			series5.setEnabled(btn5.isSelected());
			chartPanel.repaint();
		});
		btn6.addActionListener(e -> {
			series6.setEnabled(btn6.isSelected());
			chartPanel.repaint();
		});

		toolbar.add(btn1);
		toolbar.add(btn2);
		toolbar.add(btn3);
		toolbar.add(btn4);
		toolbar.add(btn5);
		toolbar.add(btn6);
		
		// File name label
		JLabel fileLabel = new JLabel("File: ");
		toolbar.add(fileLabel);

		// File name field
		fileNameField = new JTextField(30);
		fileNameField.setEditable(false);
		fileNameField.setFocusable(false);
		fileNameField.setCaretPosition(0);
		toolbar.add(fileNameField);

		// Layout - chart in the center, toolbar at the bottom
		add(chartPanel, BorderLayout.CENTER);
		add(toolbar, BorderLayout.SOUTH);

		setLocationRelativeTo(null); // center on screen
	}

	/**
	 * Parses the typed number first, before any port work, so a cancelled or non-numeric input
	 * throws before a port is opened. The number is sent to the altimeter as a COMPID line
	 * followed by the value.
	 */
	private void setCompetitor() {
		String userInput = JOptionPane.showInputDialog("Enter competitor number:");
		competitorNumber = Integer.parseInt(userInput);

		// Step 1: Get list of available serial ports
		SerialPort[] ports = SerialPort.getCommPorts();
		if (ports.length == 0) {
			JOptionPane.showMessageDialog(this,
					"Error - no serial ports found");
			return;
		}

		// Step 2: Build a list of port names
		String[] portNames = new String[ports.length];
		for (int i = 0; i < ports.length; i++) {
			portNames[i] = ports[i].getSystemPortName();
		}

		// Step 3: Ask user to select the Arduino port
		String chosen = (String) JOptionPane.showInputDialog(
				this,
				"Select Arduino port:",
				"Port Selection",
				JOptionPane.PLAIN_MESSAGE,
				null,
				portNames,
				portNames[0]);
		if (chosen == null)
			return; // user cancelled

		// Step 4: Find the selected port
		SerialPort port = null;
		for (SerialPort p : ports) {
			if (p.getSystemPortName().equals(chosen)) {
				port = p;
				break;
			}
		}
		if (port == null) {
			JOptionPane.showMessageDialog(this,
					"Error - could not find selected port");
			return;
		}

		// Step 5: Open and configure the port
		port.setBaudRate(9600);
		port.setNumDataBits(8);
		port.setNumStopBits(SerialPort.ONE_STOP_BIT);
		port.setParity(SerialPort.NO_PARITY);
		// Writes use a zero timeout; this method only writes and never waits for a reply.
		port.setComPortTimeouts(
				SerialPort.TIMEOUT_READ_BLOCKING, // blocking read
				5000, // 5 s read timeout
				0 // 0 s write timeout
		);

		if (!port.openPort()) {
			JOptionPane.showMessageDialog(this,
					"Error - could not open port " + chosen);
			return;
		}

		// Step 6: Send commands
		try {
			port.getOutputStream().write("COMPID\n".getBytes());
			port.getOutputStream().flush();
			port.getOutputStream().write((userInput + "\n").getBytes());
			port.getOutputStream().flush();
			// Closing the port discards output that has not left yet, so the bytes get time to go.
			Thread.sleep(100);
		} catch (IOException | InterruptedException ex) {
			JOptionPane.showMessageDialog(this,
					"Error sending COMPID command: " + ex.getMessage());
			return;
		} finally {
			port.closePort();
		}

		compField.setText(String.format("%d", competitorNumber));
		JOptionPane.showMessageDialog(this,
				"Competitor number has been set to " + userInput + " in the altimeter");
	}
	
	private void setTemperature() {
		double previousTemp  = temperature;
        double previousMultiplier = 0.0;
        double altitudeMultiplier = 0.0;
        double ratio = 0.0;
		String userInput = JOptionPane.showInputDialog("Enter temperature (deg C):");
		temperature = Double.parseDouble(userInput);
		String temperatureString = String.format(Locale.ROOT, "%.1f", temperature);
		temperatureField.setText(temperatureString);

		//  Rescale the altitude data based on the change in temperature
		if (dataPresent) {
			
			// Compute multiplier based on ratio of new temperature to previous temperature.
			previousMultiplier = (273.15+previousTemp)/288.15;
			altitudeMultiplier = (273.15+temperature)/288.15;
			ratio = altitudeMultiplier / previousMultiplier;
			
			// Rescale the altitude data by the ratio of the new temperature 
			for (int i=0; i<npoint; i++) {
				alt_raw[i] = ratio * alt_raw[i];
				altitude[i] = ratio * altitude[i];
				est_max_alt[i] = ratio * est_max_alt[i];
			}
			
			// Recalculate apogee and update the apogee field in the GUI
			updateChart();
			// Apogee is scaled by the same ratio rather than being recomputed from the arrays.
			apogee = apogee * ratio;
			apogeeField.setText(String.format("%.1f", apogee));
		}
		 
		JOptionPane.showMessageDialog(this,
				"Temperature set to " + temperatureString);
	}
	
	// READ ALTIMETER
	private void readAltimeter() {

		if (dataPresent) {
			JOptionPane.showMessageDialog(this,
					"Error - data is present.  CLEAR before reading new data.");
			return;
		}

		// Step 1: Get list of available serial ports
		SerialPort[] ports = SerialPort.getCommPorts();
		if (ports.length == 0) {
			JOptionPane.showMessageDialog(this,
					"Error - no serial ports found");
			return;
		}

		// Step 2: Build a list of port names
		String[] portNames = new String[ports.length];
		for (int i = 0; i < ports.length; i++) {
			portNames[i] = ports[i].getSystemPortName();
		}

		// Step 3: Ask user to select the Arduino port
		String chosen = (String) JOptionPane.showInputDialog(
				this,
				"Select Arduino port:",
				"Port Selection",
				JOptionPane.PLAIN_MESSAGE,
				null,
				portNames,
				portNames[0]);
		if (chosen == null)
			return; // user cancelled

		// Step 4: Find the selected port
		SerialPort port = null;
		for (SerialPort p : ports) {
			if (p.getSystemPortName().equals(chosen)) {
				port = p;
				break;
			}
		}
		if (port == null) {
			JOptionPane.showMessageDialog(this,
					"Error - could not find selected port");
			return;
		}

		// Step 5: Open and configure the port
		port.setBaudRate(9600);
		port.setNumDataBits(8);
		port.setNumStopBits(SerialPort.ONE_STOP_BIT);
		port.setParity(SerialPort.NO_PARITY);
		port.setComPortTimeouts(
				SerialPort.TIMEOUT_READ_BLOCKING,
				5000, // read timeout 5 seconds
				0);

		if (!port.openPort()) {
			JOptionPane.showMessageDialog(this,
					"Error - could not open port " + chosen);
			return;
		}

		// Step 6: Zero out data arrays
		java.util.Arrays.fill(time, 0.0);
		java.util.Arrays.fill(pressure, 0.0);
		java.util.Arrays.fill(alt_raw, 0.0);
		java.util.Arrays.fill(alt_med, 0.0);
		java.util.Arrays.fill(altitude, 0.0);
		java.util.Arrays.fill(est_max_alt, 0.0);
		java.util.Arrays.fill(veloc, 0.0);
		java.util.Arrays.fill(x_accel, 0.0);
		java.util.Arrays.fill(y_accel, 0.0);
		java.util.Arrays.fill(z_accel, 0.0);

		dataPresent = false;
		dataFiltered = false;
		dataStored = false;

		// Step 7: Show modeless message box (working message)
		JDialog dialog = new JDialog(this, "Please Wait", false);
		dialog.add(new JLabel("Working...", SwingConstants.CENTER));
		dialog.setSize(200, 75);
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
		// Paints the dialog at once because the read that follows runs on the event thread, and
		// the dialog would not otherwise be drawn before it.
		dialog.getRootPane().paintImmediately(0, 0, dialog.getWidth(), dialog.getHeight());

		// Step 8: Send the READ command and read returned data
		try {
			String command = "READ\n";
			port.getOutputStream().write(command.getBytes());
			port.getOutputStream().flush();

			InputStream in = port.getInputStream();
			StringBuilder sb = new StringBuilder();
			boolean done = false;
			npoint = 0;
			long lastByte = System.currentTimeMillis();

			// Reading stops at an END line, when the arrays are full, or with an error when the
			// device sends nothing for the read timeout, since this loop polls available() and
			// the blocking read timeout never comes into play.
			while (!done && npoint < MAX_DATA_REC) {
				while (in.available() > 0) {
					int b = in.read();
					lastByte = System.currentTimeMillis();
					// A negative read value means end of stream; that byte is skipped.
					if (b < 0)
						continue;
					char c = (char) b;
					sb.append(c);

					if (c == '\n') {
						String line = sb.toString().trim();
						sb.setLength(0); // reset buffer

						if (line.startsWith("END")) {
							done = true;
							break;
						}

						// Skip table header line
						if (line.startsWith("Time"))
							continue;

						// Parse CSV values
						String[] fields = line.split(",");

						// An Info line carries the serial number, firmware version and competitor
						// number in fields 1 to 3. Their values are parsed as double first, so
						// input such as "12.0" is also accepted.
						if (line.startsWith("Info")) {
							String AltimeterSerialNumber = fields[1];
							String FlightSoftwareVersion = fields[2];
							String CompetitorIdNumber = fields[3];
							serialNumber = (int)Double.parseDouble(AltimeterSerialNumber.trim());
							// The serial number is shown padded to four digits here; other places
							// show it without padding.
							snField.setText(String.format("%04d", serialNumber));
							fltSwVersion = Double.parseDouble(FlightSoftwareVersion.trim());
							competitorNumber = (int)Double.parseDouble(CompetitorIdNumber.trim());
							compField.setText(String.format("%d", competitorNumber));
						} else {
							try {
								time[npoint] = Double.parseDouble(fields[0].trim());
								alt_raw[npoint] = Double.parseDouble(fields[1].trim());
								pressure[npoint] = Double.parseDouble(fields[2].trim());
								x_accel[npoint] = Double.parseDouble(fields[3].trim());
								y_accel[npoint] = Double.parseDouble(fields[4].trim());
								z_accel[npoint] = Double.parseDouble(fields[5].trim());
								// npoint only advances after all six fields parse, so a bad line
								// leaves no partial record counted.
								npoint++;
							} catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
								// skip malformed lines
							}
						}
					}
				}

				// small sleep to prevent CPU spin if no new data
				if (!done && in.available() == 0) {
					if (System.currentTimeMillis() - lastByte > port.getReadTimeout())
						throw new IOException("timed out waiting for END");
					Thread.sleep(1);
				}
			}

		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this,
					"Error reading from port: " + ex.getMessage());
		} finally {
			port.closePort();
		}
		
	    //  Rescale the altitude data based on temperature correction factor
	    if (npoint > 0) {
	    	// The raw altitudes are scaled by the ratio of absolute temperatures against 15 C.
	    	// Example: at 30 C the factor is 303.15/288.15, about 1.052.
	    	double temperatureCorrectionFactor = (273.15 + temperature) / 288.15;
	        for (int i = 0; i < npoint; i++) {
	            alt_raw[i] = alt_raw[i] * temperatureCorrectionFactor;
	        }
	        // Altitude starts as a copy of the corrected raw data, so the chart has a main trace
	        // before any filtering.
	        System.arraycopy(alt_raw, 0, altitude, 0, npoint);

	        // get the apogee (max altitude)
	        apogee = getMax(alt_raw);
	        apogeeField.setText(String.format("%.1f", apogee));
	        dataPresent = true;
	        dataFiltered = false;
	        dataStored = false;
	        updateChart();
	    }

	    // Step 9: Close the working dialog
	    dialog.dispose();

	    // Step 10: Display "Data read"
	    JOptionPane.showMessageDialog(this, "Data read");
	}

	
	
	// APPLY FILTER
	private void applyFilter() {
		
	    if (!dataPresent) {
	    	JOptionPane.showMessageDialog(this, "Error - no data");
	    	return;
	    }

	    // Step #1:  Apply adaptive median filter
	    final int windowInit  = 11;
	    final int windowMax   = 101;
	    final double tol    = 0.001;
	    // The median filter runs over all MAX_DATA_REC slots, including the zeros past npoint, so
	    // the trailing zeros are part of the windows near the end of the data.
	    alt_med = adaptiveMedian(alt_raw, windowInit, windowMax, tol);
	    
	    // Step #2:  Apply Savitzky-Golay 9-point cubic smooth to the data
	    altitude = SavitzkyGolay9Cubic.smooth(alt_med, npoint);
	    
	    // Step #3:  Compute velocity using Savitzky-Golay 9-point cubic
	    double dt = time[1]-time[0];
	    
	    veloc = SavitzkyGolay9Cubic.velocity(altitude, dt, npoint);
	      
	    // Step #4:  Get the apogee
	    apogee = getMax(altitude);
	    apogeeField.setText(String.format("%.1f", apogee));
	    
	    // Step #5:  Compute estimated max altitude
	    double rho  = 1.225;   // sea level air density
	    double grav = 9.80665; // gravity constant in m/s^2
	    double balCoef = 50;   // assumed ballistic coefficient
	    // Terminal velocity is sqrt(2*B*g/rho). With B = 50 it is about 28.3 m/s, so vt^2/(2g) is
	    // about 40.8 m.
	    double veloc_term = Math.sqrt((2*balCoef*grav)/rho);	
	    double vtSq = veloc_term * veloc_term;
	    double emaTerm1 = vtSq/(2*grav);
	    for (int i=0; i<npoint; i++) {
	    	double velocSq = veloc[i] * veloc[i];
	    	double emaTerm2 = (velocSq + vtSq)/vtSq;
	    	// Adds the coast height for a body with quadratic drag, (vt^2/2g)*ln(1 + v^2/vt^2), to
	    	// the current altitude. Example: at v = 28.3 m/s the added height is about 40.8 * ln
	    	// 2, roughly 28.3 m.
	    	est_max_alt[i] = altitude[i] + emaTerm1*Math.log(emaTerm2);
	    }
	    
	    // Update the chart
	    updateChart();
	    dataFiltered = true;
	    
	    // Show a message
	    String apogeeString = String.format("%.1f", apogee);
	    JOptionPane.showMessageDialog(this, "Filter applied.  Apogee = " + apogeeString );

	}
	
	
	/**
	 * Adaptive median filter.
	 * - Starts with window `winInit`.
	 * - Repeatedly increases the window size by 2 until |apogee_new/apogee_prev - 1| < tol
	 *   or the window size reaches winMax (then exits and uses the last result).
	 * Handles edges by mirroring the signal at boundaries.
	 *
	 * @param alt    raw altitude data (m)
	 * @param winInit    initial window size (sample count)
	 * @param winMax     max count for window size
	 * @param tol        relative apogee change threshold for convergence (e.g., 0.01 = 1%)
	 * @return filtered data (same length as input)
	 */
	public static double[] adaptiveMedian(double[] alt, int winInit, int winMax, double tol) {
	    double apogeeChange = 0;
	    double apogeeRatio  = 0;
	    double apogeeFiltered = 0;
	    double apogeePrev   = 0;
	    int windowSize = winInit;

	    int nloop = 0;
	    double[] altFiltered = new double[alt.length];
	    
	    // Loop until convergence or maximum window size is reached
	    do {
	        nloop += 1;
	        // The window size is derived from the pass count instead of being incremented, so the
	        // loop test sees the size that was just used.
	        windowSize = winInit + (nloop-1)*2;
	        	        
	        // Apply the median filter
	        altFiltered = applyMedianFilter(alt, windowSize);
	        
	        // Get the apogee, comparison skips first loop
	        apogeeFiltered = getMax(altFiltered);
	        
	        if (nloop > 1) {
	            // A previous peak of 0 makes this ratio infinite or NaN, and then the tolerance
	            // test cannot succeed.
	            apogeeRatio  = apogeeFiltered / apogeePrev;
	            apogeeChange = Math.abs(1.0 - apogeeRatio);
	        
	            // Bail out if reached tolerance, else increase window size
	            if (apogeeChange < tol) {
	            	return altFiltered;
	            }
	        }
	        apogeePrev   = apogeeFiltered;
	        
	    } while (windowSize < winMax);
	    
	    // If reached the maximum window size without converging, return the last filtered data
	    return altFiltered;
	}

	/**
	 * Applies median filtering to the input data with a given window size.
	 * Handles edge cases by mirroring the data at the beginning and end.
	 * 
	 * @param data the input data array
	 * @param window the window size for median filtering (incremented if even)
	 * @return the filtered data array
	 */
	private static double[] applyMedianFilter(double[] data, int window) {
		
	    // Force odd window
	    if (window % 2 == 0) window++;
	    
	    int n = data.length;
	    int halfWin = window / 2;
	    double[] filtered = new double[n];

	    for (int i = 0; i < n; i++) {
	        double[] win = new double[window];
	        for (int j = 0; j < window; j++) {
	            // idx is based at the center of a centered window
	            int idx = i - halfWin + j;
	            if      (idx < 0)  idx = -idx;           // mirror at the start
	            else if (idx >= n) idx = 2*n - idx - 2;  // mirror at the end
	            // hard-bound just in case
	            idx = Math.max(0, Math.min(n-1, idx));
	            win[j] = data[idx];
	        }
	        Arrays.sort(win);
	        // After sorting, the middle element of the odd-sized window is the median.
	        filtered[i] = win[halfWin]; // median
	    }
	    return filtered;
	}

	/**
	 * Scans the whole array, including unused slots past npoint, so unused zeros act as a floor of
	 * 0. An empty array returns negative infinity.
	 */
	private static double getMax(double[] data) {
	    double m = Double.NEGATIVE_INFINITY;
	    for (double v : data) {
	    	if (v > m) m = v;
	    }
	    return m;
	}

	
	// STORE DATA  
	private void storeData() {
		if (!dataPresent) {
			JOptionPane.showMessageDialog(this, "Error - no data");
			return;
		}
		if (!dataFiltered) {
		    int choice = JOptionPane.showConfirmDialog(
		            null,
		            "Data has not been filtered. OK to continue?",
		            "Data not filtered",
		            JOptionPane.YES_NO_OPTION);
		        
		        if (choice != JOptionPane.YES_OPTION) {
		            return;
		        }
	    }

	    // File chooser dialog
	    JFileChooser fileChooser = new JFileChooser();
	    if (lastDirectory != null) {
			fileChooser.setCurrentDirectory(lastDirectory);
	    }
	    
	    fileChooser.setDialogTitle("Store Data");
	    fileChooser.setFileFilter(new FileNameExtensionFilter("ZTA Files", "zta"));

	    int result = fileChooser.showSaveDialog(this);
	    if (result != JFileChooser.APPROVE_OPTION) {
	        return; // user cancelled
	    }

		File selectedFile = fileChooser.getSelectedFile();
		lastDirectory = fileChooser.getCurrentDirectory(); // update for next time
		
	    // Ensure file ends with .zta
	    String name = selectedFile.getName().toLowerCase();
	    if (!name.endsWith(".zta")) {
	        selectedFile = new File(selectedFile.getParent(), selectedFile.getName() + ".zta");
	    }

	    // If file exists, ask to overwrite
	    if (selectedFile.exists()) {
	        int response = JOptionPane.showConfirmDialog(this,
	                "File exists. Overwrite?",
	                "Confirm Overwrite",
	                JOptionPane.YES_NO_CANCEL_OPTION);
	        if (response != JOptionPane.YES_OPTION) {
	            return;
	        }
	    }

	    // Set the text field
	    fileNameField.setText(selectedFile.getName()); // just filename
	    fileNameField.setToolTipText(selectedFile.getAbsolutePath()); // full path in tooltip

	    // Write file
	    try {
	        PrintWriter writer = new PrintWriter(new FileWriter(selectedFile));

	        // Header comments
	        LocalDateTime currentDateTime = LocalDateTime.now();
	        writer.println("$ " + programName);
	        writer.println("$ File written: " + currentDateTime);
	        writer.printf("$ Altimeter serial number: %d%n", serialNumber);
	        writer.printf(Locale.ROOT, "$ Altimeter firmware version: %.1f%n", fltSwVersion);
	        writer.printf("$ Competitor number: %d%n", competitorNumber);
	        writer.printf(Locale.ROOT, "$ Temperature (deg C): %.1f%n", temperature);
	        writer.printf(Locale.ROOT, "$ Apogee (meters): %.1f%n", apogee);
	        // The column order here is the order reloadData expects when it reads the file back.
	        writer.println("Time,Pressure,AltRaw,Altitude,EstMaxAlt,Veloc,X_Accel,Y_Accel,Z_Accel");

	        // Data rows
	        for (int i = 0; i < npoint; i++) {
	            // Values are written with fixed decimal places: three for time and pressure, one
	            // for the altitude columns and velocity, and two for acceleration.
	            writer.printf(Locale.ROOT, "%.3f,%.3f,%.1f,%.1f,%.1f,%.1f,%.2f,%.2f,%.2f%n",
	                          time[i],
	                          pressure[i],
	                          alt_raw[i],
	                          altitude[i],
	                          est_max_alt[i],
	                          veloc[i],
	                          x_accel[i],
	                          y_accel[i],
	                          z_accel[i]);
	        }
	        writer.close();
	        
	        dataStored = true;
	        
	        // Display file name
	        JOptionPane.showMessageDialog(this,
	                "Data stored to " + selectedFile);
	                

	    } catch (IOException ex) {
	        JOptionPane.showMessageDialog(this,
	                "Error storing file: " + ex.getMessage(),
	                "Error",
	                JOptionPane.ERROR_MESSAGE);
	    }
		
	}

	// PRINT CHART
	private void printChart() {
		if (!dataPresent) {
			JOptionPane.showMessageDialog(this, "Error - no data");
			return;
		}
		try {
			Container content = this.getContentPane();
			content.doLayout();
			// The whole content pane is captured, not just the chart, so the image includes the
			// buttons and fields. The pane must already have a nonzero size, or creating the image
			// throws.
			BufferedImage img = new BufferedImage(content.getWidth(), content.getHeight(),
				BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = img.createGraphics();
			content.printAll(g2);
			g2.dispose();
			
			JFileChooser fileChooser = new JFileChooser();
			if (lastDirectory != null) {
				fileChooser.setCurrentDirectory(lastDirectory);
		    }
		    fileChooser.setDialogTitle("Print Chart");
		    fileChooser.setFileFilter(new FileNameExtensionFilter("PNG Files", "png"));
		    File selectedFile = null;

		    int result = fileChooser.showSaveDialog(this);
		    if (result != JFileChooser.APPROVE_OPTION) {
		        return; // user cancelled
		    }

		    selectedFile = fileChooser.getSelectedFile();
		    lastDirectory = fileChooser.getCurrentDirectory(); // update for next time
		        
		    // Ensure .png extension
		    if (!selectedFile.getName().toLowerCase().endsWith(".png")) {
		        selectedFile = new File(selectedFile.getAbsolutePath() + ".png");
		    }

		    // If file exists, confirm overwrite
		    if (selectedFile.exists()) {
		        int response = JOptionPane.showConfirmDialog(
		                this,
		                "The file \"" + selectedFile.getName() + "\" already exists.\nOverwrite it?",
		                "Confirm Overwrite",
		                JOptionPane.YES_NO_CANCEL_OPTION,
		                JOptionPane.WARNING_MESSAGE
		        );

		        if (response != JOptionPane.YES_OPTION) {
		            return;
		        }
		    }

		    // Write image to selected file
		    ImageIO.write(img, "png", selectedFile);

		    JOptionPane.showMessageDialog(this,
		            "Chart printed to " + selectedFile);
		    
		} catch(Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(this, "Error printing chart: " + ex.getMessage(),
					"Error", JOptionPane.ERROR_MESSAGE);
		}
		
	}

	
	// CLEAR DATA
	private void clearData() {

    	int choice = JOptionPane.YES_OPTION;
	    // Confirmation is only asked for when there is data that has not been stored.
	    if (dataPresent && !dataStored) {
	        choice = JOptionPane.showConfirmDialog(
	                null,
	                "Data has not been stored.  OK to clear?",
	                "Data not stored",
	                JOptionPane.YES_NO_OPTION);
	        
	        if (choice != JOptionPane.YES_OPTION) {
	            return;
	        }
	    }
		// Zero out data arrays
		java.util.Arrays.fill(time, 0.0);
		java.util.Arrays.fill(pressure, 0.0);
		java.util.Arrays.fill(alt_raw, 0.0);
		java.util.Arrays.fill(alt_med, 0.0);
		java.util.Arrays.fill(altitude, 0.0);
		java.util.Arrays.fill(est_max_alt, 0.0);
		java.util.Arrays.fill(veloc, 0.0);
		java.util.Arrays.fill(x_accel, 0.0);
		java.util.Arrays.fill(y_accel, 0.0);
		java.util.Arrays.fill(z_accel, 0.0);

		// Reset text fields and labels
		fileNameField.setText(" ");
		fileNameField.setToolTipText(" ");
				
		// Update flags
		dataPresent = false;
		dataFiltered = false;
		dataStored = false;
		
		// Reset apogee field
		apogee = 0.0;
		// Shows two decimals here, while every other place shows the apogee with one.
		apogeeField.setText("0.00");
		
		updateChart();

	}

	// RESET ALTIMETER
	private void resetAltimeter() {
		
	    // Confirm with user
	    int confirm = JOptionPane.showConfirmDialog(
	            this,
	            "OK to reset the altimeter?",
	            "Confirm Reset",
	            JOptionPane.YES_NO_OPTION);
	    if (confirm != JOptionPane.YES_OPTION) {
	        return; // user cancelled
	    }

	    // Step 1: Get list of available serial ports
	    SerialPort[] ports = SerialPort.getCommPorts();
	    if (ports.length == 0) {
	        JOptionPane.showMessageDialog(this, "Error - no serial ports found");
	        return;
	    }

	    // Step 2: Build a list of port names
	    String[] portNames = new String[ports.length];
	    for (int i = 0; i < ports.length; i++) {
	        portNames[i] = ports[i].getSystemPortName();
	    }

	    // Step 3: Ask user to select the Arduino port
	    String chosen = (String) JOptionPane.showInputDialog(
	            this,
	            "Select Arduino port:",
	            "Port Selection",
	            JOptionPane.PLAIN_MESSAGE,
	            null,
	            portNames,
	            portNames[0]);
	    if (chosen == null) return; // user cancelled

	    // Step 4: Find the selected port object
	    SerialPort port = null;
	    for (SerialPort p : ports) {
	        if (p.getSystemPortName().equals(chosen)) {
	            port = p;
	            break;
	        }
	    }
	    if (port == null) {
	        JOptionPane.showMessageDialog(this, "Error - could not find selected port");
	        return;
	    }

	    // Step 5: Configure and open port
	    port.setBaudRate(115200);
	    port.setNumDataBits(8);
	    port.setNumStopBits(SerialPort.ONE_STOP_BIT);
	    port.setParity(SerialPort.NO_PARITY);
	    port.setComPortTimeouts(
	            SerialPort.TIMEOUT_READ_BLOCKING,
	            5000, // 5 sec read timeout
	            0);

	    if (!port.openPort()) {
	        JOptionPane.showMessageDialog(this, "Error - could not open port " + chosen);
	        return;
	    }

	    // Step 6: Show modeless "Working..." message
	    JDialog dialog = new JDialog(this, "Please Wait", false);
	    dialog.add(new JLabel("Working...", SwingConstants.CENTER));
	    dialog.setSize(200, 75);
	    dialog.setLocationRelativeTo(this);
	    dialog.setVisible(true);
	    dialog.getRootPane().paintImmediately(0, 0, dialog.getWidth(), dialog.getHeight());

	    // Step 7: Send reset command and wait for "reset_complete"
	    boolean resetComplete = false;
	    try {
	        port.getOutputStream().write("reset\n".getBytes());
	        port.getOutputStream().flush();

	        StringBuilder sb = new StringBuilder();
	        long start = System.currentTimeMillis();
	        long timeoutMs = 10000; // 10 seconds max wait

	        // Bytes are accumulated until the text "reset_complete" appears or 10 s pass. The 10
	        // ms pause after each byte limits how fast input is consumed.
	        while (true) {
	            if (System.currentTimeMillis() - start > timeoutMs) {
	                JOptionPane.showMessageDialog(this,
	                        "Timeout waiting for reset_complete from Arduino");
	                break;
	            }
	            if (port.bytesAvailable() > 0) {
	                int b = port.getInputStream().read();
	                if (b == -1) break;
	                char c = (char) b;
	                sb.append(c);
	                String msg = sb.toString();
	                if (msg.contains("reset_complete")) {
	                    resetComplete = true;
	                    break;
	                }
	            }
	            Thread.sleep(10); // small pause
	        }

	    } catch (Exception ex) {
	        JOptionPane.showMessageDialog(this,
	                "Error during reset: " + ex.getMessage());
	    } finally {
	        port.closePort();
	    }
	    dialog.dispose();

	    // Step 8: Display final message
	    if (resetComplete) {
	        JOptionPane.showMessageDialog(this,
	                "Altimeter has been reset and is ready for flight");
	    }
	}

	
	/**
	 * Loads a .zta file written by storeData. Header values are taken from the $ lines, and data
	 * rows must have all nine columns in the stored order. Afterwards the data is marked as
	 * present, filtered and stored, so clearing it does not ask for confirmation.
	 */
	private void reloadData() {
		
		if (dataPresent) {
			JOptionPane.showMessageDialog(this, "Error - data is present.  CLEAR before reading new data.");
			return;
		}
		
	    JFileChooser fileChooser = new JFileChooser();
		if (lastDirectory != null) {
			fileChooser.setCurrentDirectory(lastDirectory);
	    }
	    fileChooser.setDialogTitle("Reload Data");
	    FileNameExtensionFilter filter = new FileNameExtensionFilter("ZTA Files", "zta");
	    fileChooser.setFileFilter(filter);
	    
	    // Show "Open" dialog
	    int result = fileChooser.showOpenDialog(null);

	    if (result != JFileChooser.APPROVE_OPTION) {
	        System.out.println("No file selected. Exiting...");
	        return;
	    }
    
	    File selectedFile = fileChooser.getSelectedFile();
		lastDirectory = fileChooser.getCurrentDirectory(); // update for next time
		
	    String name = selectedFile.getName();
	    if (!name.endsWith(".zta")) {
	    	selectedFile = new File(selectedFile.getAbsolutePath() + ".zta");
	    }

	    fileNameField.setText(selectedFile.getName());
	    fileNameField.setToolTipText(selectedFile.getAbsolutePath());

	    // Reading the file

	    int ip = 0;
	    try (BufferedReader br = new BufferedReader(new FileReader(selectedFile))) {
	        String line;
	        while ((line = br.readLine()) != null) {
	        	line = line.trim();
	        	
	        	//$ Temperature
	        	if (line.startsWith("$ Temperature")) {
	        		String[] parts = line.split(":");
	        		// Splitting on ":" takes the text after the first colon. Double.parseDouble
	        		// ignores the surrounding spaces.
	        		temperature = Double.parseDouble(parts[1]);
	        	 	temperatureField.setText(String.format(Locale.ROOT, "%.1f", temperature));
	        	}
	        	
	        	//$ Apogee
	        	if (line.startsWith("$ Apogee")) {
	        		String[] parts = line.split(":");
	        		apogee = Double.parseDouble(parts[1]);
	        	 	apogeeField.setText(String.format("%.1f", apogee));
	        	}
	        	
	        	//$ Competitor
	        	if (line.startsWith("$ Competitor")) {
	        		String[] parts = line.split(":");
	        		competitorNumber = Integer.parseInt(parts[1].trim());
	        	 	compField.setText(String.format("%d", competitorNumber));
	        	}
	        	
	        	//$ Altimeter serial
	        	if (line.startsWith("$ Altimeter serial")) {
	        		String[] parts = line.split(":");
	        		serialNumber = Integer.parseInt(parts[1].trim());
	        	 	snField.setText(String.format("%d", serialNumber));
	        	}
	        	
	        	// Skip comments and header row
	        	if (line.startsWith("$")) 		// Skip the comment lines
	        		continue;
	        	else if (line.startsWith("Time,"))
	        		continue; // Skip the header row
	            
	            	        	
	        	// Split the line by commas
				String[] values = line.split(",");

				// Parse the values
				time[ip] = Double.parseDouble(values[0]);
				pressure[ip] = Double.parseDouble(values[1]);
				alt_raw[ip] = Double.parseDouble(values[2]);
				altitude[ip] = Double.parseDouble(values[3]);
				est_max_alt[ip] = Double.parseDouble(values[4]);
				veloc[ip] = Double.parseDouble(values[5]);
				x_accel[ip] = Double.parseDouble(values[6]);
				y_accel[ip] = Double.parseDouble(values[7]);
				z_accel[ip] = Double.parseDouble(values[8]);
				 
				// Go to next point
				ip++;
	            // Without this stop a longer file would overflow the arrays.
	            if (ip >= MAX_DATA_REC) { // check if we have filled the arrays
	                System.out.println("Reached maximum record capacity.");
	                break;
	            }
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	        JOptionPane.showMessageDialog(this, "Error reading file: " + e.getMessage(),
	                "Error", JOptionPane.ERROR_MESSAGE);
	        return;
	    }
	          
	    // npoint becomes the number of rows read.
	    npoint = ip;

	    // Update status flags
	    dataPresent = true;
	    dataFiltered = true;
	    dataStored = true;
	    
	    // Update apogee and temperature fields in GUI
	    apogeeField.setText(String.format("%.1f", apogee));
	    String temperatureString = String.format(Locale.ROOT, "%.1f", temperature);
	    temperatureField.setText(temperatureString);
	    // Update the chart
	    updateChart();

	    
	    // Show message dialog
	    JOptionPane.showMessageDialog(this,
	            "Data reloaded. NOTE: temperature set to " + temperatureString);
	    
	}

	
	/**
	 * Reads a CSV or PF2 file selected via file chooser.
	 */
	private void readCSV() {
		
		if (dataPresent) {
			JOptionPane.showMessageDialog(this,
					"Error - data is present.  CLEAR before reading new data.");
			return;
		}

	    JFileChooser fileChooser = new JFileChooser();
		if (lastDirectory != null) {
			fileChooser.setCurrentDirectory(lastDirectory);
	    }
	    fileChooser.setDialogTitle("Select Altimeter Data File");
	    FileNameExtensionFilter filter = new FileNameExtensionFilter("CSV or PF2 Files", "csv", "pf2", "txt");
	    fileChooser.setFileFilter(filter);

	    int result = fileChooser.showOpenDialog(this);

	    if (result == JFileChooser.APPROVE_OPTION) {
	    	File selectedFile = fileChooser.getSelectedFile();
			lastDirectory = fileChooser.getCurrentDirectory(); // update for next time
			
			fileNameField.setText(selectedFile.getName());
	    	fileNameField.setToolTipText(selectedFile.getAbsolutePath());

	    	try {
	            loadDataFromFile(selectedFile);
	            JOptionPane.showMessageDialog(this, "Data loaded successfully");

	            // Clear displayed series
	            Arrays.fill(altitude, 0.0);
	            Arrays.fill(est_max_alt, 0.0);
	            Arrays.fill(y_accel, 0.0);
	            Arrays.fill(z_accel, 0.0);

	        } catch (IOException ex) {
	            JOptionPane.showMessageDialog(this, "Error reading file: " + ex.getMessage(),
	                    "Error", JOptionPane.ERROR_MESSAGE);
	            return;
	        }
	    } else {
	        return; // user cancelled
	    }

    	double tempCorMultiplier = (273.15 + temperature) / 288.15;
    	int n = alt_raw.length;
        for (int i = 0; i < n; i++) {
        	alt_raw[i] = alt_raw[i] * tempCorMultiplier;
        }
                
        // get the apogee (max altitude)
        apogee = 0;
        // Apogee starts at 0, so an all-negative record reports an apogee of 0.
        for (int i = 0; i < MAX_DATA_REC; i++) {
            if (alt_raw[i] > apogee) {
            	apogee = alt_raw[i];
            }
        }
        apogeeField.setText(String.format("%.1f", apogee));
        updateChart();

        dataPresent = true;
                
	}

	/**
	 * Loads the time and altitude data from the given CSV or PF2 file.
	 * Automatically detects and converts PF2 (feet) to meters if needed.
	 */
	private void loadDataFromFile(File file) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(file));
	    String line;
	    int index = 0;
	    double altToMeters = 1.0; // default for CSV (assume already meters)

	    try (reader) {
	        line = reader.readLine();
	        // A first line starting with PerfectFlite marks the PF2 format: altitudes are in feet and
	        // ten more header lines are skipped. For any other file, the first line is read and
	        // discarded as a header.
	        if (line != null && line.startsWith("PerfectFlite")) {
	            // looks like PF2 format
	            altToMeters = 0.3048; // feet to meters
	        }

	        // PF2 format: skip the remaining header lines
	        if (altToMeters == 0.3048) {
	            // Skip any other PF2 headers
	            for (int i = 0; i < 10; i++) {
	                if (reader.readLine() == null) break;
	            }
	        }

	        // Now read actual data
	        while ((line = reader.readLine()) != null && index < MAX_DATA_REC) {
	            String[] values = line.split(",");
	            // Lines with fewer than two fields are skipped. A non-numeric field throws and aborts
	            // the load.
	            if (values.length >= 2) {
	            	time[index] = Double.parseDouble(values[0].trim());
	                alt_raw[index] = Double.parseDouble(values[1].trim()) * altToMeters;
	                index++;
	            }
	        }
	    }
		npoint = index;
	    
	}

	// Helper methods
	public static double arrayMax(double[] array) {
	    if (array == null || array.length == 0) {
	        throw new IllegalArgumentException("Array cannot be null or empty");
	    }
	    double max = array[0];
	    for (int i = 1; i < array.length; i++) {
	        if (array[i] > max) {
	            max = array[i];
	        }
	    }
	    return max;
	}

	public static double arrayMin(double[] array) {
	    if (array == null || array.length == 0) {
	        throw new IllegalArgumentException("Array cannot be null or empty");
	    }
	    double min = array[0];
	    for (int i = 1; i < array.length; i++) {
	        if (array[i] < min) {
	            min = array[i];
	        }
	    }
	    return min;
	}

	// Axis minimum, maximum and division size
	public record AxisLimits(double axisMin, double axisMax, double axisDiv) {
	}

	/**
	 * Calculates axisMin, axisMax, and axisDiv ensuring:
	 * - Axis range covers the data range
	 * - axisDiv is a nice human-friendly value: 1, 2, 2.5, 5 multiplied by powers of 10
	 * - Number of divisions is between 5 and 10
	 *
	 * @param data Input data array
	 * @return AxisLimits (axisMin, axisMax, axisDiv)
	 */
	  public static AxisLimits calculateAxisLimits(double[] data) {
		  
		    if (data == null || data.length == 0) {
		        // With no data, all three limits are zero.
		        return new AxisLimits(0, 0, 0);
		    }

		    double dataMin = data[0];
		    double dataMax = data[0];
		    for (double val : data) {
		        if (val < dataMin) dataMin = val;
		        if (val > dataMax) dataMax = val;
		    }

		    double dataRange = dataMax-dataMin;

		    // Phase 0: handle "exactly 36.0" case
		    if (dataMax > 35.9 && dataMax < 36.1) {
		        return new AxisLimits(0, 36, 4);
		    }

		    // Phase 1: nice divisors
		    double[] divs = {1,2,2.5,5};
		    int loopMax = 10;
		    int numDiv = 0;
		    for (int loop=0; loop<loopMax; loop++) {
		        for (int i=0; i<4; i++) {
		                 	
		            // Truncates toward zero. Example: a range of 73 with a divisor of 10 gives 7
		            // divisions, so the axis runs from floor(min/10)*10 to ceil(max/10)*10.
		            numDiv = (int)(dataRange / divs[i]);
		            if (numDiv >= 5 && numDiv <= 10) {
		                double axisDiv = divs[i];
		                double axisMin = Math.floor(dataMin / axisDiv) * axisDiv;
		                double axisMax = Math.ceil(dataMax / axisDiv) * axisDiv;
		                return new AxisLimits(axisMin, axisMax, axisDiv);
		            }
		        }
		        // Escalate
		        if (numDiv > 10) {
		            for (int j=0;j<4;j++) divs[j] *= 10;
		        } else {
		            for (int j=0;j<4;j++) divs[j] *= 0.1;
		        }
		    }

		    // fallback
		    return new AxisLimits(dataMin, dataMax, (dataRange)/5.0);
	  }

	  	  
	  /**
	   * Rebuilds every series from the shared arrays; the plotted length is one past the last
	   * index where time, alt_raw or altitude is nonzero, so trailing zero rows are dropped and a
	   * cleared data set plots as a single point at the origin.
	   */
	  private void updateChart() {
		    // Parse temperature
		    try {
		        // Re-reads temperature from its display field, so the field text and the
		        // temperature member are kept in step on every redraw; unparsable text falls back
		        // to 15.0.
		        temperature = Double.parseDouble(temperatureField.getText());
		    } catch (NumberFormatException e) {
		        temperature = 15.0;
		    }

		    // Find last nonzero index
		    int count = 0;
		    for (int i = 0; i < MAX_DATA_REC; i++) {
		        if (time[i] != 0 || alt_raw[i] != 0 || altitude[i] != 0) {
		            count = i + 1;
		        }
		    }
		    // Keeps at least one element so arrayMin and arrayMax, which throw on an empty array,
		    // always get data.
		    if (count == 0) count = 1;

		    // Truncate series
		    double[] timeData       = Arrays.copyOf(time, count);
		    double[] altRawData     = Arrays.copyOf(alt_raw, count);
		    double[] altitudeData   = Arrays.copyOf(altitude, count);
		    double[] estMaxAltData  = Arrays.copyOf(est_max_alt, count);
		    double[] xAccelData     = Arrays.copyOf(x_accel, count);
		    double[] yAccelData     = Arrays.copyOf(y_accel, count);
		    double[] zAccelData     = Arrays.copyOf(z_accel, count);

		    // Compute per-series min/max
		    arrayMin(timeData);
		    arrayMax(timeData);
		    double altRawDataMin = arrayMin(altRawData);
		    double altRawDataMax = arrayMax(altRawData);
		    double altitudeDataMin = arrayMin(altitudeData);
		    double altitudeDataMax = arrayMax(altitudeData);
		    double estMaxAltDataMin = arrayMin(estMaxAltData);
		    double estMaxAltDataMax = arrayMax(estMaxAltData);
		    arrayMin(xAccelData);
		    arrayMax(xAccelData);
		    arrayMin(yAccelData);
		    arrayMax(yAccelData);
		    arrayMin(zAccelData);
		    arrayMax(zAccelData);
		    
		    // Assemble min/max arrays for combined scaling
		    double[] altMinMax = new double[6];
			altMinMax[0] = altRawDataMin;
			altMinMax[1] = altRawDataMax;
			altMinMax[2] = altitudeDataMin;
			altMinMax[3] = altitudeDataMax;
			altMinMax[4] = estMaxAltDataMin;
			altMinMax[5] = estMaxAltDataMax;
			
		    // Compute axis limits
		    AxisLimits xLimits = calculateAxisLimits(timeData);
		    // Only the x-axis limits are applied to the chart; the y axes keep the library's
		    // automatic range.
		    calculateAxisLimits(altMinMax);
		
			
		    // Update chart series
		    chart.updateXYSeries("Alt_raw", timeData, altRawData, null);
		    chart.updateXYSeries("Altitude", timeData, altitudeData, null);
		    chart.updateXYSeries("Est Max Alt", timeData, estMaxAltData, null);
		    chart.updateXYSeries("X Accel", timeData, xAccelData, null);
		    chart.updateXYSeries("Y Accel", timeData, yAccelData, null);
		    chart.updateXYSeries("Z Accel", timeData, zAccelData, null);

			// Apply x-axis limits
		    chart.getStyler().setXAxisMin(xLimits.axisMin());
		    chart.getStyler().setXAxisMax(xLimits.axisMax());

		    // Refresh panel
		    chartPanel.revalidate();
		    chartPanel.repaint();
		  }


  /**
   * Fixed 9-point Savitzky-Golay filters for a cubic fit. Only the first npnt samples are
   * processed and the rest of the output stays zero. npnt must be at least 8 for the edge copies
   * to stay inside the arrays.
   */
  class SavitzkyGolay9Cubic {

		// 9-point SG smoothing coefficients (cubic polynomial)
		private static final double[] SMOOTH = {
		    -21, 14, 39, 54, 59, 54, 39, 14, -21
		};
		/**
		 * The smoothing weights add up to 231, so dividing by this keeps a constant signal
		 * unchanged.
		 */
		private static final double SMOOTH_DIV = 231.0;
	
		// 9-point SG first-derivative coefficients (cubic polynomial)
		private static final double[] DERIV = {
		     86, -142, -193, -126, 0, 126, 193, 142, -86
		};
		/**
		 * The derivative weights sum to zero, so a constant altitude gives zero velocity; dividing
		 * by this and by dt gives units per second.
		 */
		private static final double DERIV_DIV = 1188.0;
	
	    public static double[] smooth(double[] data, int npnt) {
	    	int n = data.length;
	        double[] out = new double[n];
	        // The window needs four neighbours on each side, so the first and last four samples
	        // cannot be filtered and are copied through unchanged.
	        for (int i = 0; i < 4; i++) {
	            out[i] = data[i]; // edge points copied unchanged
	            out[npnt-1-i] = data[npnt-1-i];
	        }
	        
	        for (int i = 4; i < npnt - 4; i++) {
	            double sum = 0.0;
	            for (int j = -4; j <= 4; j++) {
	                sum += SMOOTH[j+4] * data[i+j];
	            }
	            out[i] = sum / SMOOTH_DIV;
	        }
	        return out;
	    }
	
	    public static double[] velocity(double[] alt, double dt, int npnt) {
	    	int n = alt.length;
	        double[] vel = new double[n];
	        // The first and last four velocities cannot be computed with the 9-point window and
	        // are left at zero.
	        for (int i = 0; i < 4; i++) {
	            vel[i] = 0.0; // edge points set to zero
	            vel[npnt-1-i] = 0.0;
	        }
	        
	        for (int i = 4; i < npnt - 4; i++) {
	            double sum = 0.0;
	            for (int j = -4; j <= 4; j++) {
	                sum += DERIV[j+4] * alt[i+j];
	            }
	            // Example: with samples 0.05 s apart the divisor is 1188 * 0.05 = 59.4.
	            vel[i] = sum / (DERIV_DIV * dt);
	        }

	        return vel;
	    }

  }
  
  
	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> {
			DalreVex gui = new DalreVex();
			gui.setVisible(true);
		});
	}
}
