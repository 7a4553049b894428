/*
 * Shows a Swing window with up to four large time displays (the wall clock and three countdowns
 * worked out from clock descriptions a ClockClient delivers) and a status bar for client messages.
 * The constructor builds the UI, registers as the client's listener and then asks the user to pick
 * a server. A ClockThread wakes at each second boundary and posts updateDisplay to the event
 * thread, which reads the descriptions array that onClockEvent replaces. View menu items hide or
 * show panels, and togglePanel and window resizes both end in resizeComponents, which scales fonts
 * and icons to the space left. Exit and window closing both go through shutdown.
 */
package de.calvito.clockmanager.client.view;

import de.calvito.clockmanager.ServerDescription;
import de.calvito.clockmanager.client.ClockClient;
import de.calvito.clockmanager.client.ClockClientConnectionException;
import de.calvito.clockmanager.client.ClockClientListener;
import de.calvito.clockmanager.configuration.VersionInfo;
import de.calvito.clockmanager.event.ClockMessage;
import de.calvito.clockmanager.event.IClockDescription;
import de.calvito.clockmanager.event.IClockEvent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

public class ClockClientFrame implements ClockClientListener {

	JFrame frame;
	JLabel statusLabel;

	JPanel clockPanel;
	JPanel itemTimePanel;
	JPanel planTimePanel;
	JPanel overUnderPanel;
	JLabel clockLabel;
	JLabel itemTimeLabel;
	JLabel planTimeLabel;
	JLabel overUnderLabel;
	JLabel clockIconLabel;
	JLabel itemIconLabel;
	JLabel planIconLabel;
	JLabel overUnderIconLabel;
	ImageIcon clockIcon;
	ImageIcon itemIcon;
	ImageIcon planIcon;
	ImageIcon overUnderIcon;
	JPanel contentPanel;

	JMenu viewMenu;
	JMenu helpMenu;
	JMenuItem connectItem;
	JMenuItem exitItem;
	JMenuItem realTimeItem;
	JMenuItem countDownItem;
	JMenuItem hardOutItem;
	JMenuItem overUnderItem;
	JMenuItem aboutItem;

	/**
	 * normalColor is the foreground for values that are not overrun, and alertColor is used once a
	 * countdown's remaining time goes negative.
	 */
	Color normalColor = new Color(171, 252, 55);
	Color alertColor = new Color(243, 10, 10);
	Color backgroundColor = new Color(50, 50, 50);
	Color alertBackgroundColor = new Color(50, 50, 50);
	/**
	 * Read from the status label in buildUi after it is created, so showStatus can restore the
	 * look-and-feel default for info messages and for a cleared bar.
	 */
	Color defaultBackground;

	ClockClient clockClient;
	ClockThread clockThread;

	/**
	 * Status codes understood by showStatus; any other value changes the text but leaves the
	 * background as it was.
	 */
	static final int STATUS_INFO = 0;
	static final int STATUS_WARNING = 1;
	static final int STATUS_ERROR = 2;

	/**
	 * The order matters: buildUi must run first because updateMenuState and chooseServer use
	 * frame, viewMenu and connectItem. With a null client no listener is registered, the View menu
	 * and Connect item are disabled, and chooseServer only puts an error in the status bar.
	 */
	public ClockClientFrame(ClockClient clockClient) {
		this.clockClient = clockClient;
		buildUi(false);
		if (clockClient != null)
			this.clockClient.addClientListener(this);
		updateMenuState();
		frame.setVisible(true);
		chooseServer();
	}

	@SuppressWarnings("serial")
	private void buildUi(boolean fullscreen) {
		frame = new JFrame(MessageBundle.getMessage("ClockClientFrame.title"));
		// Loaded through the system class loader, so the image must be on the classpath root under
		// icons/.
		Image img = Toolkit.getDefaultToolkit().getImage(ClassLoader.getSystemResource("icons/clock_icon.png"));
		frame.setIconImage(img);

		connectItem = new JMenuItem(MessageBundle.getMessage("ClockClientFrame.MenuItemTitle_Connect"));
		connectItem.setMnemonic(MessageBundle.getMessage("ClockClientFrame.mnemonicMenuItemConnect").charAt(0));
		connectItem.setAccelerator(KeyStroke.getKeyStroke(MessageBundle.getMessage("ClockClientFrame.acceleratorKeystrokeMenuItemConnect")));
		exitItem = new JMenuItem(MessageBundle.getMessage("ClockClientFrame.MenuItemTitle_Exit"));
		exitItem.setMnemonic(MessageBundle.getMessage("ClockClientFrame.mnemonicMenuItemExit").charAt(0));
		exitItem.setAccelerator(KeyStroke.getKeyStroke(MessageBundle.getMessage("ClockClientFrame.acceleratorKeystrokeMenuItemExit")));
		realTimeItem = new JMenuItem(MessageBundle.getMessage("ClockClientFrame.realTimeClock"));
		realTimeItem.setMnemonic(MessageBundle.getMessage("ClockClientFrame.realTimeClockMenuItemMnemonic").charAt(0));
		realTimeItem.setAccelerator(KeyStroke.getKeyStroke(MessageBundle.getMessage("ClockClientFrame.realTimeClockKeyStroke")));
		countDownItem = new JMenuItem(MessageBundle.getMessage("ClockClientFrame.MenuItemTitle_CountDown"));
		countDownItem.setMnemonic(MessageBundle.getMessage("ClockClientFrame.mnemonicMenuItemCountDown").charAt(0));
		countDownItem.setAccelerator(KeyStroke.getKeyStroke(MessageBundle.getMessage("ClockClientFrame.acceleratorKeystrokeMenuItemCountDown")));
		hardOutItem = new JMenuItem(MessageBundle.getMessage("ClockClientFrame.MenuItemTitle_HardOut"));
		hardOutItem.setMnemonic(MessageBundle.getMessage("ClockClientFrame.mnemonicMenuItemHardOut").charAt(0));
		hardOutItem.setAccelerator(KeyStroke.getKeyStroke(MessageBundle.getMessage("ClockClientFrame.acceleratorKeystrokeMenuItemHardOut")));
		overUnderItem = new JMenuItem(MessageBundle.getMessage("ClockClientFrame.MenuItemTitle_OverUnder"));
		overUnderItem.setMnemonic(MessageBundle.getMessage("ClockClientFrame.mnemonicMenuItemOverUnder").charAt(0));
		overUnderItem.setAccelerator(KeyStroke.getKeyStroke(MessageBundle.getMessage("ClockClientFrame.acceleratorKeystrokeMenuItemOverUnder")));
		aboutItem = new JMenuItem(MessageBundle.getMessage("ClockClientFrame.aboutMenuItem"));
		aboutItem.setMnemonic(MessageBundle.getMessage("ClockClientFrame.aboutMenuItemMnemonic").charAt(0));

		JMenu fileMenu = new JMenu(MessageBundle.getMessage("ClockClientFrame.MenuTitle_FileMenu"));
		fileMenu.setMnemonic(MessageBundle.getMessage("ClockClientFrame.mnemonicMenuFile").charAt(0));
		fileMenu.add(connectItem);
		fileMenu.addSeparator();
		fileMenu.add(exitItem);

		viewMenu = new JMenu(MessageBundle.getMessage("ClockClientFrame.MenuTitle_ViewMenu"));
		viewMenu.setMnemonic(MessageBundle.getMessage("ClockClientFrame.mnemonicMenuView").charAt(0));
		viewMenu.add(realTimeItem);
		viewMenu.add(countDownItem);
		viewMenu.add(hardOutItem);
		viewMenu.add(overUnderItem);
		
		helpMenu = new JMenu(MessageBundle.getMessage("ClockClientFrame.helpMenuItem"));
		helpMenu.setMnemonic(MessageBundle.getMessage("ClockClientFrame.helpMenuItemMnemonic").charAt(0));
		helpMenu.add(aboutItem);

		JMenuBar menuBar = new JMenuBar();
		menuBar.add(fileMenu);
		menuBar.add(viewMenu);
		menuBar.add(helpMenu);
		frame.setJMenuBar(menuBar);

		// The status bar goes in SOUTH and the clock grid in CENTER, so the grid takes whatever
		// height the status bar leaves.
		frame.getContentPane().setLayout(new BorderLayout());

		JPanel statusPanel = new JPanel();
		statusPanel.setLayout(new GridLayout());
		statusLabel = new JLabel();
		statusLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		statusLabel.setOpaque(true);
		statusPanel.add(statusLabel);

		clockLabel = new JLabel();
		itemTimeLabel = new JLabel();
		planTimeLabel = new JLabel();
		overUnderLabel = new JLabel();
		clockLabel.setHorizontalAlignment(SwingConstants.CENTER);
		itemTimeLabel.setHorizontalAlignment(SwingConstants.CENTER);
		planTimeLabel.setHorizontalAlignment(SwingConstants.CENTER);
		overUnderLabel.setHorizontalAlignment(SwingConstants.CENTER);
		clockLabel.setOpaque(true);
		itemTimeLabel.setOpaque(true);
		planTimeLabel.setOpaque(true);
		overUnderLabel.setOpaque(true);

		clockLabel.setForeground(normalColor);
		clockLabel.setBackground(backgroundColor);

		itemTimeLabel.setForeground(normalColor);
		itemTimeLabel.setBackground(backgroundColor);
		planTimeLabel.setForeground(normalColor);
		planTimeLabel.setBackground(backgroundColor);
		overUnderLabel.setForeground(normalColor);
		overUnderLabel.setBackground(backgroundColor);

		clockPanel = new JPanel();
		itemTimePanel = new JPanel();
		planTimePanel = new JPanel();
		overUnderPanel = new JPanel();

		clockPanel.setBackground(backgroundColor);
		itemTimePanel.setBackground(backgroundColor);
		planTimePanel.setBackground(backgroundColor);
		overUnderPanel.setBackground(backgroundColor);

		clockPanel.setLayout(new BorderLayout());
		itemTimePanel.setLayout(new BorderLayout());
		planTimePanel.setLayout(new BorderLayout());
		overUnderPanel.setLayout(new BorderLayout());

		clockIconLabel = new JLabel();
		clockIcon = new ImageIcon(ClassLoader.getSystemResource("icons/clock.png"));
		clockIconLabel.setIcon(clockIcon);
		clockIconLabel.setOpaque(false);
		clockPanel.add(clockIconLabel, BorderLayout.WEST);

		itemIconLabel = new JLabel();
		itemIcon = new ImageIcon(ClassLoader.getSystemResource("icons/itemtime.png"));
		itemIconLabel.setIcon(itemIcon);
		itemIconLabel.setOpaque(false);
		itemTimePanel.add(itemIconLabel, BorderLayout.WEST);

		planIconLabel = new JLabel();
		planIcon = new ImageIcon(ClassLoader.getSystemResource("icons/plantime.png"));
		planIconLabel.setIcon(planIcon);
		planIconLabel.setOpaque(false);
		planTimePanel.add(planIconLabel, BorderLayout.WEST);

		overUnderIconLabel = new JLabel();
		overUnderIcon = new ImageIcon(ClassLoader.getSystemResource("icons/overunder.png"));
		overUnderIconLabel.setIcon(overUnderIcon);
		overUnderIconLabel.setOpaque(false);
		overUnderPanel.add(overUnderIconLabel, BorderLayout.WEST);

		clockPanel.add(clockLabel, BorderLayout.CENTER);
		itemTimePanel.add(itemTimeLabel, BorderLayout.CENTER);
		planTimePanel.add(planTimeLabel, BorderLayout.CENTER);
		overUnderPanel.add(overUnderLabel, BorderLayout.CENTER);
		clockPanel.setBorder(new LineBorder(Color.GRAY, 1));
		itemTimePanel.setBorder(new LineBorder(Color.GRAY, 1));
		planTimePanel.setBorder(new LineBorder(Color.GRAY, 1));
		overUnderPanel.setBorder(new LineBorder(Color.GRAY, 1));

		contentPanel = new JPanel();
		// One column and one equal-height row per panel. togglePanel later replaces this panel
		// with a grid sized to the visible count, and resizeComponents reads the row count back
		// from this layout.
		contentPanel.setLayout(new GridLayout(4, 1));
		contentPanel.add(clockPanel);
		contentPanel.add(itemTimePanel);
		contentPanel.add(planTimePanel);
		contentPanel.add(overUnderPanel);

		frame.getContentPane().add(statusPanel, BorderLayout.SOUTH);
		frame.getContentPane().add(contentPanel, BorderLayout.CENTER);
		defaultBackground = statusLabel.getBackground();

		// One listener serves every menu item and dispatches by comparing the event source with
		// each item field.
		ActionListener menuActionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() == connectItem) {
					chooseServer();
				}
				if (e.getSource() == exitItem) {
					shutdown();
				}
				if (e.getSource() == aboutItem) {
					showAbout();
				}
				if (e.getSource() == realTimeItem) {
					togglePanel(clockPanel);
				}
				if (e.getSource() == countDownItem) {
					togglePanel(itemTimePanel);
				}
				if (e.getSource() == hardOutItem) {
					togglePanel(planTimePanel);
				}
				if (e.getSource() == overUnderItem) {
					togglePanel(overUnderPanel);
				}
			}
		};
		// Only resizing matters: each new frame size rescales fonts and icons through
		// resizeComponents.
		ComponentListener fCL = new ComponentListener() {
			
			public void componentResized(ComponentEvent e) {
				resizeComponents();
			}
			
			public void componentMoved(ComponentEvent e) {
			}
			
			public void componentShown(ComponentEvent e) {
			}
			
			public void componentHidden(ComponentEvent e) {
			}
		};
		WindowListener fWL = new WindowListener(){

			public void windowOpened(WindowEvent arg0) {
			}

			// Closing the window runs shutdown, which ends the JVM.
			public void windowClosing(WindowEvent arg0) {
				shutdown();
				
			}

			public void windowClosed(WindowEvent arg0) {
			}

			public void windowIconified(WindowEvent arg0) {
			}

			public void windowDeiconified(WindowEvent arg0) {
			}

			public void windowActivated(WindowEvent arg0) {
			}

			public void windowDeactivated(WindowEvent arg0) {
			}
		};
		frame.addComponentListener(fCL);
		frame.addWindowListener(fWL);

		// pack lays out the components, but the size it picks is replaced by the fixed 800x600
		// below.
		frame.pack();

		connectItem.addActionListener(menuActionListener);
		exitItem.addActionListener(menuActionListener);
		aboutItem.addActionListener(menuActionListener);
		realTimeItem.addActionListener(menuActionListener);
		countDownItem.addActionListener(menuActionListener);
		hardOutItem.addActionListener(menuActionListener);
		overUnderItem.addActionListener(menuActionListener);

		// The thread is not a daemon and loops without end, so the process stops only through
		// System.exit in shutdown. Maximum priority helps the ticks land close to each second
		// boundary.
		clockThread = new ClockThread();
		clockThread.setPriority(Thread.MAX_PRIORITY);
		clockThread.start();

		// resizeComponents runs once here with the current content pane size. Later size changes
		// reach it through componentResized.
		frame.setSize(800, 600);
		resizeComponents();
	}

	/**
	 * Ticks once per second and refreshes all four labels. Slot 0 of descriptions feeds the item
	 * label, slot 1 the plan label and slot 2 the over/under label. Both formats come from the
	 * message bundle.
	 */
	class ClockThread extends Thread {
		SimpleDateFormat timeFormat = new SimpleDateFormat(MessageBundle.getMessage("ClockClientFrame.ClockFormat"));
		SimpleDateFormat shortTimeFormat = new SimpleDateFormat(MessageBundle.getMessage("ClockClientFrame.ShortClockFormat"));
		long currentTime;
		/**
		 * Replaced as a whole by onClockEvent from outside the thread. A null array, or one
		 * shorter than three, shows "-" for each missing slot.
		 */
		public IClockDescription[] descriptions;
		{
			// Starts with three empty slots, so every countdown shows "-" until the first clock
			// event arrives.
			resetDescriptions();
		}
		/**
		 * Each pass posts a display update and then sleeps until the next full second. At a time
		 * ending in 1234 ms it waits 1000 - 234 = 766 ms. The wait is always between 1 and 1000
		 * ms, never 0, which Object.wait would treat as "wait forever". An interrupt prints a
		 * trace and the loop goes on.
		 */
		public void run() {
			while (true) {

				// The labels are Swing components, so they are updated on the event thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						updateDisplay();
					}
				});

				long currentMillis = System.currentTimeMillis();
				long milliSecondsNextSecond = 1000 - currentMillis
						% 1000;
				// wait needs the object's monitor, so the call is made inside a block synchronized
				// on the thread.
				synchronized (this) {
					try {
						wait(milliSecondsNextSecond);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		private void resetDescriptions(){
			descriptions = new IClockDescription[3];
			descriptions[0] = null;
			descriptions[1] = null;
			descriptions[2] = null;
		}
		/**
		 * Runs on the event thread. It takes its own copy of the array so that all three slots are
		 * read from one state. The time is cut to a whole second (12345 becomes 12000) so every
		 * label shows the same second.
		 */
		public void updateDisplay() {
			IClockDescription fDescriptions[] = (descriptions != null) ? descriptions.clone() : null;
			currentTime = System.currentTimeMillis();
			currentTime -= currentTime % 1000;
			clockLabel.setText(timeFormat.format(currentTime));
			// A missing slot resets the label and panel to normal colours and shows "-".
			if ((fDescriptions == null) || (fDescriptions.length < 1) || (fDescriptions[0] == null)) {
				itemTimeLabel.setForeground(normalColor);
				itemTimeLabel.setBackground(backgroundColor);
				itemTimePanel.setBackground(backgroundColor);
				itemTimeLabel.setText("-");
			} else {
				// The item countdown shows the absolute remaining time with no one-hour limit,
				// unlike the other two; the sign only chooses the colours.
				long remainingMillis = remainingMillis(fDescriptions[0], currentTime);
				itemTimeLabel.setText(shortTimeFormat
						.format(Math.abs(remainingMillis)));
				if (remainingMillis < 0) {
					itemTimeLabel.setForeground(alertColor);
					itemTimeLabel.setBackground(alertBackgroundColor);
					itemTimePanel.setBackground(alertBackgroundColor);
				} else {
					itemTimeLabel.setForeground(normalColor);
					itemTimeLabel.setBackground(backgroundColor);
					itemTimePanel.setBackground(backgroundColor);
				}
			}
			if ((fDescriptions == null) || (fDescriptions.length < 2) || (fDescriptions[1] == null)) {
				planTimeLabel.setForeground(normalColor);
				planTimeLabel.setBackground(backgroundColor);
				planTimePanel.setBackground(backgroundColor);
				planTimeLabel.setText("-");
			} else {
				long remainingMillis = remainingMillis(fDescriptions[1], currentTime);
				if (remainingMillis < 0) {
					planTimeLabel.setForeground(alertColor);
					planTimeLabel.setBackground(alertBackgroundColor);
					planTimePanel.setBackground(alertBackgroundColor);
				} else {
					planTimeLabel.setForeground(normalColor);
					planTimeLabel.setBackground(backgroundColor);
					planTimePanel.setBackground(backgroundColor);
				}
				// Beyond 3,600,000 ms in either direction the text is "-", but the colours still
				// follow the sign.
				if (Math.abs(remainingMillis) >= 60 * 60 * 1000) {
					planTimeLabel.setText("-");
				} else {
					planTimeLabel.setText(shortTimeFormat
							.format(Math.abs(remainingMillis)));
				}
			}
			if ((fDescriptions == null) || (fDescriptions.length < 3) || (fDescriptions[2] == null)) {
				overUnderLabel.setForeground(normalColor);
				overUnderLabel.setBackground(backgroundColor);
				overUnderPanel.setBackground(backgroundColor);
				overUnderLabel.setText("-");
			} else {
				long remainingMillis = remainingMillis(fDescriptions[2], currentTime);
				if (remainingMillis < 0) {
					overUnderLabel.setForeground(alertColor);
					overUnderLabel.setBackground(alertBackgroundColor);
					overUnderPanel.setBackground(alertBackgroundColor);
				} else {
					overUnderLabel.setForeground(normalColor);
					overUnderLabel.setBackground(backgroundColor);
					overUnderPanel.setBackground(backgroundColor);
				}
				if (Math.abs(remainingMillis) >= 60 * 60 * 1000) {
					overUnderLabel.setText("-");
				} else {
					overUnderLabel.setText(shortTimeFormat
							.format(Math.abs(remainingMillis)));
				}
			}
			frame.repaint();
		}
		/**
		 * Three cases. Before the description's time the offset is returned unchanged. After it,
		 * the elapsed time is added if the description is active and subtracted if not. With
		 * offset 300000, inactive, 310000 ms past the time: 300000 - 310000 = -10000, so the label
		 * turns alert and shows 10 seconds.
		 */
		private long remainingMillis(IClockDescription description, long currentTime) {
			long remainingMillis;
			if (description.getTime() > currentTime) {
				remainingMillis = description.getOffset();
			} else if (description
					.isActive()) {
				remainingMillis = description.getOffset()
						+ (currentTime - description.getTime());
			} else {
				remainingMillis = description.getOffset()
						- (currentTime - description.getTime());
			}
			return remainingMillis;
		}
	};

	/**
	 * Called only from the constructor here, so the state follows whether a client was passed in.
	 */
	private void updateMenuState() {
		// Disable Clock view menu as long as no clock client has been set
		viewMenu.setEnabled(clockClient != null);
		connectItem.setEnabled(clockClient != null);
	}

	/**
	 * The user picks a server from the client's list. A connection failure or a null list ends
	 * with a red status message. Cancelling the dialog returns null and leaves the current server
	 * in place.
	 */
	private void chooseServer() {
		if (clockClient == null) {
			showStatus(STATUS_ERROR, 
					MessageBundle.getMessage("ClockClientFrame.CCnotConfigured"));
			return;
		}
		List<ServerDescription> clocks;
		try {
			clocks = clockClient.getClockServerDescriptions();
		} catch (ClockClientConnectionException e) {
			showStatus(STATUS_ERROR, e.getMessage());
			return;
		}
		if (clocks == null) {
			showStatus(STATUS_ERROR, 
					MessageBundle.getMessage("ClockClientFrame.NoCSFound"));
			return;
		}
		// The dialog shows each ServerDescription by its toString and returns the chosen element
		// itself.
		Object selectedValue = JOptionPane
				.showInputDialog(
						frame,
						MessageBundle.getMessage("ClockClientFrame.ClockServerSelection"),
						MessageBundle.getMessage("ClockClientFrame.CSSelctionDialogTitle"),
						JOptionPane.INFORMATION_MESSAGE, null, clocks.toArray(),
						null);
		if (selectedValue == null)
			return;
		try {
			// The selected value is one of the list elements, so the cast matches. A failure to
			// switch is only reported in the status bar.
			clockClient.setServerDescription((ServerDescription) selectedValue);
		} catch (ClockClientConnectionException e) {
			showStatus(STATUS_ERROR, e.getMessage());
		}
	}

	/**
	 * Detaches from the server before disconnecting. An error while detaching is shown but does
	 * not stop the disconnect, the dispose or the exit with status 0.
	 */
	public void shutdown() {
		clockThread = null;
		if (clockClient != null) {
			try {
				clockClient.setServerDescription(null);
			} catch (ClockClientConnectionException e) {
				showStatus(STATUS_ERROR, e.getMessage());
			}
			clockClient.disconnect();
		}
		frame.dispose();
		System.exit(0);
	}
	/**
	 * Flips one panel, counts the visible ones and builds a new content panel that holds only
	 * those, in the fixed order clock, item, plan, over/under. Hidden panels are not added, so the
	 * grid reserves no space for them. Hiding the clock with all four visible gives a 3-row grid.
	 * With none visible, GridLayout(0, 1) is built and resizeComponents takes its zero-row branch.
	 */
	private void togglePanel(JPanel panel) {
		panel.setVisible(! panel.isVisible());
		int visiblePanels = 0;
		if (clockPanel.isVisible()) visiblePanels++;
		if (itemTimePanel.isVisible()) visiblePanels++;
		if (planTimePanel.isVisible()) visiblePanels++;
		if (overUnderPanel.isVisible()) visiblePanels++;
		frame.getContentPane().remove(contentPanel);
		contentPanel = new JPanel();
		contentPanel.setLayout(new GridLayout(visiblePanels, 1));
		if (clockPanel.isVisible()) contentPanel.add(clockPanel);
		if (itemTimePanel.isVisible()) contentPanel.add(itemTimePanel);
		if (planTimePanel.isVisible()) contentPanel.add(planTimePanel);
		if (overUnderPanel.isVisible()) contentPanel.add(overUnderPanel);
		frame.getContentPane().add(contentPanel, BorderLayout.CENTER);
		resizeComponents();
	}
	/**
	 * The font height is the content height divided by the grid rows, capped by width / 5 while
	 * the wider wall-clock text is shown and by width / 4 otherwise. For 800x560 with 4 rows: 560
	 * / 4 = 140, and 140 * 5 = 700 <= 800, so 140 stays; at width 600 it drops to 120.
	 */
	private void resizeComponents() {
		int lineFont; 
		// The cast holds because buildUi and togglePanel both give contentPanel a GridLayout.
		int rows = ((GridLayout) contentPanel.getLayout()).getRows();
		int top = frame.getContentPane().getSize().height;
		int width = frame.getContentPane().getSize().width;
		int fontSize;
		if (rows > 0) {
			fontSize = top / rows;
			if (clockPanel.isVisible()) {
				// Clock label needs more width
				if (fontSize * 5 > width) fontSize = width / 5;
			}
			else {
				// only the shorter time labels are visible
				if (fontSize * 4 > width) fontSize = width / 4;
			}
			// If Arial is not installed, Java falls back to a default font of the same size.
			Font labelFont = new Font("Arial", Font.BOLD, fontSize);
			clockLabel.setFont(labelFont);
			itemTimeLabel.setFont(labelFont);
			planTimeLabel.setFont(labelFont);
			overUnderLabel.setFont(labelFont);
			// Icons are at most half the font height and only ever shrink; where the original fits,
			// it is shown again. Scaling always starts from the original image, so repeated resizes
			// do not lose quality, and the aspect ratio is kept.
			int iconSize = fontSize / 2;
			// For an icon 140 pixels high at iconSize 70, the zoom factor is 0.5 and both width
			// and height are halved.
			if (clockIcon.getIconHeight() > iconSize) {
				double zoomFactor = ((double)iconSize / clockIcon.getIconHeight());
				int zoomedWidth = (int) (zoomFactor * clockIcon.getIconWidth());
				int zoomedHeight = (int) (zoomFactor * clockIcon.getIconHeight());
				clockIconLabel.setIcon(new ImageIcon(clockIcon.getImage().getScaledInstance(zoomedWidth, zoomedHeight, Image.SCALE_SMOOTH)));
			} else {
				clockIconLabel.setIcon(clockIcon);
			}
			if (itemIcon.getIconHeight() > iconSize) {
				double zoomFactor = ((double)iconSize / itemIcon.getIconHeight());
				int zoomedWidth = (int) (zoomFactor * itemIcon.getIconWidth());
				int zoomedHeight = (int) (zoomFactor * itemIcon.getIconHeight());
				itemIconLabel.setIcon(new ImageIcon(itemIcon.getImage().getScaledInstance(zoomedWidth, zoomedHeight, Image.SCALE_SMOOTH)));
			} else {
				itemIconLabel.setIcon(itemIcon);
			}
			if (planIcon.getIconHeight() > iconSize) {
				double zoomFactor = ((double)iconSize / planIcon.getIconHeight());
				int zoomedWidth = (int) (zoomFactor * planIcon.getIconWidth());
				int zoomedHeight = (int) (zoomFactor * planIcon.getIconHeight());
				planIconLabel.setIcon(new ImageIcon(planIcon.getImage().getScaledInstance(zoomedWidth, zoomedHeight, Image.SCALE_SMOOTH)));
			} else {
				planIconLabel.setIcon(planIcon);
			}
			if (overUnderIcon.getIconHeight() > iconSize) {
				double zoomFactor = ((double)iconSize / overUnderIcon.getIconHeight());
				int zoomedWidth = (int) (zoomFactor * overUnderIcon.getIconWidth());
				int zoomedHeight = (int) (zoomFactor * overUnderIcon.getIconHeight());
				overUnderIconLabel.setIcon(new ImageIcon(overUnderIcon.getImage().getScaledInstance(zoomedWidth, zoomedHeight, Image.SCALE_SMOOTH)));
			} else {
				overUnderIconLabel.setIcon(overUnderIcon);
			}

			// The status font is a tenth of the clock font, clamped to 12..48 below, so 140 gives
			// 14. With no rows, a third of the content height is used instead.
			lineFont = fontSize / 10;
		} else lineFont = top / 3;
		if (lineFont < 12) lineFont = 12;
		if (lineFont > 48) lineFont = 48;
		statusLabel.setFont(new Font("Arial", Font.BOLD, lineFont));
	}

	/**
	 * A null text clears the bar and restores the default background. Otherwise the type picks the
	 * background: default, yellow or red.
	 */
	private void showStatus(int type, String statusText) {
		if (statusText == null) {
			statusLabel.setText("");
			statusLabel.setBackground(defaultBackground);
		} else {
			statusLabel.setText(statusText);
			switch (type) {
			case STATUS_INFO:
				statusLabel.setBackground(defaultBackground);
				break;
			case STATUS_WARNING:
				statusLabel.setBackground(Color.YELLOW);
				break;
			case STATUS_ERROR:
				statusLabel.setBackground(Color.RED);
				break;
			}
			statusLabel.setText(statusText);
		}
	}

	/**
	 * May be called from client threads, so the work is posted to the event thread. The Thread
	 * object is only used as a Runnable there and is never started.
	 */
	public void onClockMessage(final ClockMessage message) {
		EventQueue.invokeLater(new Thread() {
			@Override
			public void run() {
				// Info, warning and error message types map to the matching statuses. Any other
				// type stays info, and a null message clears the bar.
				int t = STATUS_INFO;
				if (message != null) {
					// The message types info, warning and error map to the same statuses. Any other
					// value, or a null message, is shown as info, and a null message clears the bar.
					switch (message.getType()) {
					case ClockMessage.TYPE_INFO:
						t = STATUS_INFO;
						break;
					case ClockMessage.TYPE_WARNING:
						t = STATUS_WARNING;
						break;
					case ClockMessage.TYPE_ERROR:
						t = STATUS_ERROR;
						break;
					default:
						break;
					}
				}
				showStatus(t, (message != null) ? message.getText() : null);
			}
		});
	}

	/**
	 * Pulls the client's current message and clock event to refresh the display, then puts the
	 * server description in the title. The onClockMessage call posts one more event-thread task,
	 * so the status text changes just after this task ends.
	 */
	public void onServerDescriptionChanged(final ServerDescription server) {
		EventQueue.invokeLater(new Thread() {
			@Override
			public void run() {
				// Update ClockDisplay
				onClockMessage(clockClient.getClockMessage());
				onClockEvent(clockClient.getClockEvent());
				
				// Update title
				if (frame != null) {
					if ((server == null) || (server.getDescription() == null)) {
						frame
								.setTitle(
										MessageBundle.getMessage("ClockClientFrame.title"));
					} else {
						frame
								.setTitle(
										MessageBundle.getMessage("ClockClientFrame.title") + " - "
												+ server.getDescription());
					}
				}
			}
		});
	}

	/**
	 * Only swaps the array reference; the change shows at the next tick, up to a second later. A
	 * null event gives a null array, and every countdown shows "-".
	 */
	public void onClockEvent(IClockEvent event) {
		clockThread.descriptions = (event != null) ? event.getDescriptions() : null;
	}
	/**
	 * The four bundle texts are joined with no separator, so any spacing or line breaks must be
	 * part of the messages. DEFAULT_OPTION gives the dialog a single OK button.
	 */
	private void showAbout() {
		String message = new StringBuilder().append(MessageBundle.getMessage("ClockClientFrame.clockClient"))
		.append(VersionInfo.getVersionString()).append(MessageBundle.getMessage("ClockClientFrame.copyright"))
		.append(MessageBundle.getMessage("ClockClientFrame.apacheLicenseString")).toString();
		JOptionPane.showConfirmDialog(frame, message,
				MessageBundle.getMessage("ClockClientFrame.aboutOptionPaneTitle"),
				JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
	}
}
