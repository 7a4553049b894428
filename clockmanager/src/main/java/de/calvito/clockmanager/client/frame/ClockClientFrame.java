package de.calvito.clockmanager.client.frame;

import de.calvito.clockmanager.ClockServerDescription;
import de.calvito.clockmanager.configuration.VersionInfo;
import de.calvito.clockmanager.client.ClockClient;
import de.calvito.clockmanager.client.ClockClientException;
import de.calvito.clockmanager.client.ClockClientListener;
import de.calvito.clockmanager.client.frame.ClockDisplayPanel.Polarity;
import de.calvito.clockmanager.event.ClockEvent2;
import de.calvito.clockmanager.event.ClockSlot;
import de.calvito.clockmanager.event.StatusMessage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

/**
 * Clock display for Clock Manager Client. Shows five clock panels and a message panel at the bottom for server
 * messages.
 */
public class ClockClientFrame implements ClockClientListener, MouseListener, MouseMotionListener {

	/** Main Frame */
	JFrame frame;

	/** Displays current status messages. */
	JLabel messageLabel;

	/** Displays the current time. */
	ClockDisplayPanel clockPanel;

	/** Displays the time remaining until the current item ends. */
	ClockDisplayPanel itemTimePanel;

	/** The time until we reach the plan time for the current item. */
	ClockDisplayPanel planTimePanel;

	/**
	 * Displays over/under: the difference of actual remaining time and time to plan for the current item.
	 */
	ClockDisplayPanel overUnderPanel;

	/** Shows how much time has been spent for the current element so far. */
	ClockDisplayPanel elapsedPanel;

	/** Contains the other panels. */
	JPanel panelHolder;

	/* Swing members */
	JMenu viewMenu, helpMenu;
	JMenuItem connectItem, exitItem, realTimeItem, countDownItem, hardOutItem, overUnderItem, storyUpItem,
			resetViewItem, aboutItem;

	/** List of clock panels shown in this frame. */
	List<JPanel> panels;

	Color defaultBackground;

	/**
	 * The client connection.
	 */
	ClockClient clockClient;

	/** The refresher thread that updates the clock panels. */
	ClockRefresher refresher;

	/**
	 * buildFrame must run before the listener is added, because the callbacks use frame and
	 * refresher. The frame is shown before selectServer so its dialogs have a visible parent.
	 */
	public ClockClientFrame(ClockClient clockClient, String clockServerDescriptionMessage) {
		this.clockClient = clockClient;
		buildFrame(false);
		if (clockClient != null) {
			this.clockClient.addListener(this);
		}
		updateMenus();
		frame.setVisible(true);
		selectServer(clockServerDescriptionMessage);
	}

	public ClockClientFrame(ClockClient clockClient) {
		this(clockClient, null);
	}

	private void buildFrame(boolean displayFullscreen) {
		frame = new JFrame(Messages.getMessage("ClockClientFrame.title"));

		Image icon = Toolkit.getDefaultToolkit().getImage(ClassLoader.getSystemResource("icons/clockclient16.png"));
		frame.setIconImage(icon);

		connectItem = new JMenuItem(Messages.getMessage("ClockClientFrame.MenuItemTitle_Connect"));
		connectItem.setMnemonic(Messages.getMessage("ClockClientFrame.mnemonicMenuItemConnect").charAt(0));
		connectItem.setAccelerator(KeyStroke.getKeyStroke(Messages.getMessage("ClockClientFrame.acceleratorKeystrokeMenuItemConnect")));

		exitItem = new JMenuItem(Messages.getMessage("ClockClientFrame.MenuItemTitle_Exit"));
		exitItem.setMnemonic(Messages.getMessage("ClockClientFrame.mnemonicMenuItemExit").charAt(0));
		exitItem.setAccelerator(KeyStroke.getKeyStroke(Messages.getMessage("ClockClientFrame.acceleratorKeystrokeMenuItemExit")));

		realTimeItem = new JMenuItem(Messages.getMessage("ClockClientFrame.realTimeClock"));
		realTimeItem.setMnemonic(Messages.getMessage("ClockClientFrame.realTimeClockMenuItemMnemonic").charAt(0));
		realTimeItem.setAccelerator(KeyStroke.getKeyStroke(Messages.getMessage("ClockClientFrame.realTimeClockKeyStroke")));

		countDownItem = new JMenuItem(Messages.getMessage("ClockClientFrame.MenuItemTitle_CountDown"));
		countDownItem.setMnemonic(Messages.getMessage("ClockClientFrame.mnemonicMenuItemCountDown").charAt(0));
		countDownItem.setAccelerator(KeyStroke.getKeyStroke(Messages.getMessage("ClockClientFrame.acceleratorKeystrokeMenuItemCountDown")));

		hardOutItem = new JMenuItem(Messages.getMessage("ClockClientFrame.MenuItemTitle_HardOut"));
		hardOutItem.setMnemonic(Messages.getMessage("ClockClientFrame.mnemonicMenuItemHardOut").charAt(0));
		hardOutItem.setAccelerator(KeyStroke.getKeyStroke(Messages.getMessage("ClockClientFrame.acceleratorKeystrokeMenuItemHardOut")));

		overUnderItem = new JMenuItem(Messages.getMessage("ClockClientFrame.MenuItemTitle_OverUnder"));
		overUnderItem.setMnemonic(Messages.getMessage("ClockClientFrame.mnemonicMenuItemOverUnder").charAt(0));
		overUnderItem.setAccelerator(KeyStroke.getKeyStroke(Messages.getMessage("ClockClientFrame.acceleratorKeystrokeMenuItemOverUnder")));

		storyUpItem = new JMenuItem(Messages.getMessage("ClockClientFrame.MenuItemTitle_StoryUp"));
		storyUpItem.setMnemonic(Messages.getMessage("ClockClientFrame.mnemonicMenuItemStoryUp").charAt(0));
		storyUpItem.setAccelerator(KeyStroke.getKeyStroke(Messages.getMessage("ClockClientFrame.acceleratorKeystrokeMenuItemStoryUp")));

		resetViewItem = new JMenuItem(Messages.getMessage("ClockClientFrame.MenuItemTitle_ResetView"));
		resetViewItem.setMnemonic(Messages.getMessage("ClockClientFrame.mnemonicMenuItemResetView").charAt(0));
		resetViewItem.setAccelerator(KeyStroke.getKeyStroke(Messages.getMessage("ClockClientFrame.acceleratorKeystrokeMenuItemResetView")));

		aboutItem = new JMenuItem(Messages.getMessage("ClockClientFrame.aboutMenuItem"));
		aboutItem.setMnemonic(Messages.getMessage("ClockClientFrame.aboutMenuItemMnemonic").charAt(0));

		// create menus
		JMenu file = new JMenu(Messages.getMessage("ClockClientFrame.MenuTitle_FileMenu"));
		file.setMnemonic(Messages.getMessage("ClockClientFrame.mnemonicMenuFile").charAt(0));
		file.add(connectItem);
		file.addSeparator();
		file.add(exitItem);

		viewMenu = new JMenu(Messages.getMessage("ClockClientFrame.MenuTitle_ViewMenu"));
		viewMenu.setMnemonic(Messages.getMessage("ClockClientFrame.mnemonicMenuView").charAt(0));
		viewMenu.add(realTimeItem);
		viewMenu.add(countDownItem);
		viewMenu.add(hardOutItem);
		viewMenu.add(overUnderItem);
		viewMenu.add(storyUpItem);
		viewMenu.add(new JSeparator());
		viewMenu.add(resetViewItem);

		helpMenu = new JMenu(Messages.getMessage("ClockClientFrame.helpMenuItem"));
		helpMenu.setMnemonic(Messages.getMessage("ClockClientFrame.helpMenuItemMnemonic").charAt(0));
		helpMenu.add(aboutItem);

		// create menu bar and add menus
		JMenuBar mb = new JMenuBar();
		mb.add(file);
		mb.add(viewMenu);
		mb.add(helpMenu);
		frame.setJMenuBar(mb);

		frame.getContentPane().setLayout(new BorderLayout());

		JPanel south = new JPanel();
		south.setLayout(new GridLayout());
		messageLabel = new JLabel();
		messageLabel.setHorizontalAlignment(JLabel.RIGHT);
		messageLabel.setOpaque(true);
		south.add(messageLabel);

		// create panels
		clockPanel = new ClockDisplayPanel();
		itemTimePanel = new ClockDisplayPanel();
		planTimePanel = new ClockDisplayPanel();
		overUnderPanel = new ClockDisplayPanel();
		elapsedPanel = new ClockDisplayPanel();
		clockPanel.setImage(new ImageIcon(ClassLoader.getSystemResource("icons/clock.png")));
		itemTimePanel.setImage(new ImageIcon(ClassLoader.getSystemResource("icons/itemtime.png")));
		planTimePanel.setImage(new ImageIcon(ClassLoader.getSystemResource("icons/plantime.png")));
		overUnderPanel.setImage(new ImageIcon(ClassLoader.getSystemResource("icons/overunder.png")));
		elapsedPanel.setImage(new ImageIcon(ClassLoader.getSystemResource("icons/elapsedtime.png")));

		// This list fixes the display order and also holds hidden panels, so a toggle or drag
		// keeps their place.
		panels = new ArrayList<JPanel>(5);
		panels.add(clockPanel);
		panels.add(itemTimePanel);
		panels.add(planTimePanel);
		panels.add(overUnderPanel);
		panels.add(elapsedPanel);

		// rebuild layout
		panelHolder = new JPanel();
		// All panels are visible when first built, so this starts with five rows.
		panelHolder.setLayout(new GridLayout(countVisiblePanels(), 1));
		for (JPanel p : panels) {
			panelHolder.add(p);
		}
		frame.getContentPane().add(panelHolder, BorderLayout.CENTER);
		frame.getContentPane().addMouseListener(this);
		frame.getContentPane().addMouseMotionListener(this);
		frame.getContentPane().add(south, BorderLayout.SOUTH);

		// Captured before any colour is set, so normal messages can restore the original look.
		defaultBackground = messageLabel.getBackground();

		ActionListener actionListener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() == connectItem)
					chooseServer();
				if (e.getSource() == exitItem)
					exit();
				if (e.getSource() == aboutItem)
					showAbout();
				if (e.getSource() == realTimeItem)
					toggleVisibility(clockPanel);
				if (e.getSource() == countDownItem)
					toggleVisibility(itemTimePanel);
				if (e.getSource() == hardOutItem)
					toggleVisibility(planTimePanel);
				if (e.getSource() == overUnderItem)
					toggleVisibility(overUnderPanel);
				if (e.getSource() == storyUpItem)
					toggleVisibility(elapsedPanel);
				if (e.getSource() == resetViewItem)
					resetView();
			}
		};

		ComponentListener componentListener = new ComponentListener() {

			@Override
			public void componentResized(ComponentEvent arg0) {
				resizeFonts();
			}

			@Override
			public void componentMoved(ComponentEvent arg0) {
			}

			@Override
			public void componentShown(ComponentEvent arg0) {
			}

			@Override
			public void componentHidden(ComponentEvent arg0) {
			}
		};

		WindowListener windowListener = new WindowListener() {

			@Override
			public void windowOpened(WindowEvent arg0) {
			}

			@Override
			public void windowClosing(WindowEvent arg0) {
				exit();
			}

			@Override
			public void windowClosed(WindowEvent arg0) {
			}

			@Override
			public void windowIconified(WindowEvent arg0) {
			}

			@Override
			public void windowDeiconified(WindowEvent arg0) {
			}

			@Override
			public void windowActivated(WindowEvent arg0) {
			}

			@Override
			public void windowDeactivated(WindowEvent arg0) {
			}
		};

		frame.addComponentListener(componentListener);
		frame.addWindowListener(windowListener);

		frame.pack();

		connectItem.addActionListener(actionListener);
		exitItem.addActionListener(actionListener);
		aboutItem.addActionListener(actionListener);
		realTimeItem.addActionListener(actionListener);
		countDownItem.addActionListener(actionListener);
		hardOutItem.addActionListener(actionListener);
		overUnderItem.addActionListener(actionListener);
		storyUpItem.addActionListener(actionListener);
		resetViewItem.addActionListener(actionListener);

		// start the clock refresher
		refresher = new ClockRefresher();
		// Refresh runs once a second, so a high priority keeps the displayed second from lagging.
		// It starts only after all panels exist, since refresh writes to them.
		refresher.setPriority(Thread.MAX_PRIORITY);
		refresher.start();

		// The size is set after pack so the window always opens at 800x600. Fonts are then sized
		// for it.
		frame.setSize(800, 600);
		resizeFonts();
	}

	/**
	 * Update the menu entries, depending on {@link #clockClient}: if {@code null}, make accessor menus inactive.
	 */
	private void updateMenus() {
		// Without a client, server selection and the view menu are disabled.
		viewMenu.setEnabled(clockClient != null);
		connectItem.setEnabled(clockClient != null);
	}

	/**
	 * Ask the user for a clock server to connect to. The list of available clock servers is initially retrieved from
	 * the {@link #clockClient}.
	 * 
	 * If a preselection is given, tries to preselect the clock server by the given name. If it is not found, this
	 * method displays a warning and then lets the user choose a clock server from a list. If no preselection is given,
	 * the user is asked to select a CS from a list. If no CS is chosen, nothing happens. Without a {@link ClockClient}
	 * or without available clock servers, an error message is displayed. The chosen CS is passed to
	 * {@link ClockClient#setClockServerDescription(ClockServerDescription)}; if this fails, an error message is
	 * displayed.
	 * 
	 * @param clockServerDescriptionMessage
	 *            Name of the clock server to preselect; may be {@code null} or empty.
	 */
	private void selectServer(String clockServerDescriptionMessage) {

		if (clockClient == null) {
			showMessage(LEVEL_ERROR, Messages.getMessage("ClockClientFrame.CCnotConfigured"));
			return;
		}

		List<ClockServerDescription> l;
		try {
			l = clockClient.getDescriptions();
		} catch (ClockClientException e) {
			showMessage(LEVEL_ERROR, e.getMessage());
			return;
		}

		// Only a null list counts as "no servers". An empty list still opens the selection dialog.
		if (l == null) {
			showMessage(LEVEL_ERROR, Messages.getMessage("ClockClientFrame.NoCSFound"));
			return;
		}

		Object selected = null;
		// The name match ignores case. Without a match, a warning is shown and its answer is
		// ignored; the user then picks from the list.
		if ((clockServerDescriptionMessage != null) && (clockServerDescriptionMessage.length() != 0)) {
			clockServerDescriptionMessage = clockServerDescriptionMessage.toLowerCase();
			for (ClockServerDescription description : l) {
				if (description.getMessage().toLowerCase().equals(clockServerDescriptionMessage)) {
					selected = description;
					break;
				}
			}
			if (selected == null) {
				JOptionPane.showConfirmDialog(frame, Messages.getMessage("ClockClientFrame.NotConfigured") + "\n" + //$NON-NLS-1$
						clockServerDescriptionMessage, Messages.getMessage("ClockClientFrame.Warning"), JOptionPane.OK_CANCEL_OPTION);
			}
		}
		if (selected == null) {
			selected = JOptionPane.showInputDialog(frame, Messages.getMessage("ClockClientFrame.ClockServerSelection"), //
					Messages.getMessage("ClockClientFrame.CSSelctionDialogTitle"), JOptionPane.INFORMATION_MESSAGE, null, l.toArray(), null);
		}
		// A cancelled selection dialog returns null and leaves the current server unchanged.
		if (selected == null)
			return;

		try {
			clockClient.setClockServerDescription((ClockServerDescription) selected);
		} catch (ClockClientException e) {
			showMessage(LEVEL_ERROR, e.getMessage());
		}
	}

	private void chooseServer() {
		selectServer((String) null);
	}

	/**
	 * Exit the whole application.
	 */
	public void exit() {
		refresher = null;
		if (clockClient != null) {
			try {
				// The server is deselected before disconnecting. A failure is only shown, and
				// shutdown continues.
				clockClient.setClockServerDescription((ClockServerDescription) null);
			} catch (ClockClientException e) {
				showMessage(LEVEL_ERROR, e.getMessage());
			}
			clockClient.disconnect();
		}
		frame.dispose();
		// Ends the JVM, including the refresher thread's endless loop.
		System.exit(0);
	}

	/**
	 * Toggle visibility of a panel. Panels cannot be unloaded to set their visibility!
	 * 
	 * @param toToggle
	 *            Panel to set visible/invisible
	 */
	private void toggleVisibility(JPanel toToggle) {
		// Hidden panels stay in the list; only rebuildLayout leaves them out of the grid.
		toToggle.setVisible(!toToggle.isVisible());
		rebuildLayout();
	}

	/**
	 * Counts visible panels
	 * 
	 * @return Panels visible in this frame.
	 */
	private int countVisiblePanels() {
		int panels = 0;
		for (JPanel p : this.panels) {
			if (p.isVisible())
				panels++;
		}
		return panels;
	}

	/**
	 * Build the panel layout after visibility change.
	 */
	private void rebuildLayout() {
		// A fresh holder with the new row count replaces the old one. Only visible panels are
		// added, in list order.
		frame.getContentPane().remove(panelHolder);
		panelHolder = new JPanel();
		panelHolder.setLayout(new GridLayout(countVisiblePanels(), 1));

		for (JPanel p : panels) {
			if (p.isVisible()) {
				panelHolder.add(p);
			}
		}

		frame.getContentPane().add(panelHolder, BorderLayout.CENTER);
		resizeFonts();
	}

	/**
	 * Resize the fonts to the main frame's size. Adjusts the font size according to the frame size and sets some limits
	 * so it cannot grow beyond infinity and too small to see.
	 */
	private void resizeFonts() {
		// The row count comes from the holder's GridLayout, which rebuildLayout sets to the number
		// of visible panels. That holder must exist before this runs.
		int clockcount = ((GridLayout) panelHolder.getLayout()).getRows();
		int h = frame.getContentPane().getSize().height;
		int w = frame.getContentPane().getSize().width;
		int messageFontSize;
		if (clockcount > 0) {
			// Each visible clock gets an equal share of the height, and the font height is capped
			// at a fifth of the width. Example: 800x540 with 5 rows gives 108, which stays 108.
			// With 1 row it gives 540, capped to 160.
			h /= clockcount;
			if (h * 5 > w)
				h = w / 5;

			Font font = new Font("Arial", Font.BOLD, h);
			clockPanel.setFont(font);
			itemTimePanel.setFont(font);
			planTimePanel.setFont(font);
			overUnderPanel.setFont(font);
			elapsedPanel.setFont(font);

			// The icon is scaled to half the font height, e.g. 54 for a font of 108.
			int maxImageHeight = h / 2;
			clockPanel.scaleImageToHeight(maxImageHeight);
			itemTimePanel.scaleImageToHeight(maxImageHeight);
			planTimePanel.scaleImageToHeight(maxImageHeight);
			overUnderPanel.scaleImageToHeight(maxImageHeight);
			elapsedPanel.scaleImageToHeight(maxImageHeight);

			messageFontSize = h / 10;
		} else {
			// With every clock hidden the message label gets the whole height.
			messageFontSize = h / 3;
		}

		// The message font is kept between 12 and 48. Example: h=108 gives 10, raised to 12.
		if (messageFontSize < 12)
			messageFontSize = 12;
		if (messageFontSize > 48)
			messageFontSize = 48;
		messageLabel.setFont(new Font("Arial", Font.BOLD, messageFontSize));
	}

	static final int LEVEL_NORMAL = 0, LEVEL_WARNING = 1, LEVEL_ERROR = 2;

	/**
	 * Sets message text and background and refreshes it.
	 * 
	 * @param level
	 *            Message level: 0 none, 1 warning, 2 error
	 * @param message
	 *            Message to display
	 */
	private void showMessage(int level, String message) {
		if (message == null) {
			messageLabel.setText("");
			messageLabel.setBackground(defaultBackground);
		} else {
			messageLabel.setText(message);
			// An unknown level keeps the previous background.
			switch (level) {
			case LEVEL_NORMAL:
				messageLabel.setBackground(defaultBackground);
				break;
			case LEVEL_WARNING:
				messageLabel.setBackground(Color.YELLOW);
				break;
			case LEVEL_ERROR:
				messageLabel.setBackground(Color.RED);
				break;
			}
			messageLabel.setText(message);
		}
	}

	@Override
	public void messageReceived(final StatusMessage message) {
		EventQueue.invokeLater(new Thread() {

			@Override
			public void run() {
				int level = LEVEL_NORMAL;
				// A null message clears the label. An unknown level is shown as normal.
				if (message != null) {
					switch (message.getLevel()) {
					case StatusMessage.LEVEL_INFO:
						level = LEVEL_NORMAL;
						break;
					case StatusMessage.LEVEL_WARNING:
						level = LEVEL_WARNING;
						break;
					case StatusMessage.LEVEL_ERROR:
						level = LEVEL_ERROR;
						break;
					}
				}
				showMessage(level, message != null ? message.getText() : null);
			}

		});

	}

	@Override
	public void descriptionChanged(final ClockServerDescription description) {
		EventQueue.invokeLater(new Thread() {
			@Override
			public void run() {
				// This runs on the event thread. clockClient is not checked because this listener
				// is only registered when a client exists. Afterwards the client's current clock
				// event is pushed to the refresher.
				messageReceived(clockClient.getMessage());
				clockEventReceived(clockClient.getClockEvent());
				if (frame != null) {
					if ((description != null) && (description.getMessage() != null)) {
						frame.setTitle(Messages.getMessage("ClockClientFrame.title") + " - " + description.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
					} else {
						frame.setTitle(Messages.getMessage("ClockClientFrame.title")); //$NON-NLS-1$
					}
				}
			}
		});
	}

	@Override
	public void clockEventReceived(ClockEvent2 clocks) {
		refresher.slots = clocks != null ? clocks.getEvents() : null;
	}

	/**
	 * Class that refreshes the clock.
	 */
	class ClockRefresher extends Thread {

		SimpleDateFormat longFormat = new SimpleDateFormat(Messages.getMessage("ClockClientFrame.ClockFormat")); //$NON-NLS-1$
		SimpleDateFormat shortFormat = new SimpleDateFormat(Messages.getMessage("ClockClientFrame.ShortClockFormat")); //$NON-NLS-1$

		/** Time of last {@link #refresh()} */
		long lastTick;

		/**
		 * Current slots. Used when the thread is running.
		 */
		public ClockSlot[] slots;

		/**
		 * Construct a refresher thread and initialize its slot array.
		 */
		public ClockRefresher() {
			initSlots();
		}

		@Override
		public void run() {
			while (true) {
				// The panels are Swing components, so they are refreshed on the event thread.
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						refresh();
					}
				});
				// wait until the next full second
				long rest = 1000 - (System.currentTimeMillis() % 1000);
				synchronized (this) {
					try {
						wait(rest);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Initialize the displayed slots
		 */
		private void initSlots() {
			slots = new ClockSlot[4];
			slots[0] = null;
			slots[1] = null;
			slots[2] = null;
			slots[3] = null;
		}

		public void refresh() {
			// Reads the shared field once and works on a copy, so a new array set by
			// clockEventReceived on another thread cannot change the slots partway through one
			// refresh.
			ClockSlot[] c = slots != null ? slots.clone() : null;

			lastTick = System.currentTimeMillis();
			// Truncates to the full second so every panel is computed for the same instant.
			// Example: 12:00:05.730 becomes 12:00:05.000.
			lastTick -= lastTick % 1000;

			// Slot 4, when present, replaces the wall clock in the top panel. The array from
			// initSlots has only four entries, so the wall clock shows until a longer array
			// arrives.
			if ((c != null) && ((c.length >= 5) && (c[4] != null))) {
				long value = remainingTime(c[4], lastTick);
				clockPanel.setText(longFormat.format(value));
			} else {
				clockPanel.setText(longFormat.format(lastTick));
			}

			// Slots 0 to 3 feed the item, plan, over/under and elapsed panels in that order. A
			// missing or null slot shows "-" with positive polarity.
			if ((c != null) && (c.length >= 1) && (c[0] != null)) {
				long value = remainingTime(c[0], lastTick);
				// The text always shows the magnitude; the sign is carried only by the polarity.
				itemTimePanel.setText(shortFormat.format(Math.abs(value)));
				if (value < 0)
					itemTimePanel.setPolarity(Polarity.NEGATIV);
				else
					itemTimePanel.setPolarity(Polarity.POSITIV);
			} else {
				itemTimePanel.setText("-"); //$NON-NLS-1$
				itemTimePanel.setPolarity(Polarity.POSITIV);
			}

			if ((c != null) && (c.length >= 2) && (c[1] != null)) {
				long value = remainingTime(c[1], lastTick);
				if (value < 0)
					planTimePanel.setPolarity(Polarity.NEGATIV);
				else
					planTimePanel.setPolarity(Polarity.POSITIV);
				// A magnitude of one hour (3,600,000 ms) or more is shown as "-" on this panel and
				// on the over/under panel.
				if (Math.abs(value) >= 3600000)
					planTimePanel.setText("-"); //$NON-NLS-1$
				else
					planTimePanel.setText(shortFormat.format(Math.abs(value)));
			} else {
				planTimePanel.setPolarity(Polarity.POSITIV);
				planTimePanel.setText("-"); //$NON-NLS-1$
			}

			if ((c != null) && (c.length >= 3) && (c[2] != null)) {
				long value = remainingTime(c[2], lastTick);
				if (value < 0)
					overUnderPanel.setPolarity(Polarity.NEGATIV);
				else
					overUnderPanel.setPolarity(Polarity.POSITIV);
				if (Math.abs(value) >= 3600000)
					overUnderPanel.setText("-"); //$NON-NLS-1$
				else
					overUnderPanel.setText(shortFormat.format(Math.abs(value)));
			} else {
				overUnderPanel.setPolarity(Polarity.POSITIV);
				overUnderPanel.setText("-"); //$NON-NLS-1$
			}

			if ((c != null) && (c.length >= 4) && (c[3] != null)) {
				long value = remainingTime(c[3], lastTick);
				elapsedPanel.setText(shortFormat.format(Math.abs(value)));
				if (value < 0)
					elapsedPanel.setPolarity(Polarity.NEGATIV);
				else
					elapsedPanel.setPolarity(Polarity.POSITIV);
			} else {
				elapsedPanel.setPolarity(Polarity.POSITIV);
				elapsedPanel.setText("-"); //$NON-NLS-1$
			}

			frame.repaint();
		}

		/**
		 * Calculate the time value of a clock slot for a given point in time. Can be used to calculate the difference
		 * between points in time.
		 * 
		 * @param e
		 *            Clock slot.
		 * @param currentTime
		 *            Point in time to calculate
		 * @return Time value in milliseconds. Before the slot's start time, its start value is returned; afterwards
		 *         the elapsed time is added if the slot counts up, else subtracted.
		 */
		private long remainingTime(ClockSlot e, long currentTime) {
			// Before the slot starts, its start value holds. Afterwards, example: start value
			// 300000 counting down, started 10 s ago, gives 290000. Counting down can go negative,
			// which the panels show with negative polarity.
			if (e.getStartTime() > currentTime) {
				return e.getStartValue();
			} else {
				if (e.isCountForward()) {
					return e.getStartValue() + (currentTime - e.getStartTime());
				} else {
					return e.getStartValue() - (currentTime - e.getStartTime());
				}
			}
		}

	}

	/**
	 * Returns an ImageIcon, or null if the path was invalid.
	 */
	protected ImageIcon loadIcon(String path, String description) {
		URL imgURL = ClassLoader.getSystemResource(path);
		if (imgURL != null) {
			return new ImageIcon(imgURL, description);
		} else {
			System.err.println(Messages.getMessage("ProfileManagerFrame.fileFindExc") + path);
			return null;
		}
	}

	/**
	 * Shows an "About" window.
	 */
	private void showAbout() {
		/* Show information */
		ImageIcon icon = loadIcon("icons/Hilfe Logo.png", "Hilfe Logo"); //$NON-NLS-1$
		String aboutString = Messages.getMessage("ClockClientFrame.clockClient") //
				+ VersionInfo.getVersion()
				+ Messages.getMessage("ClockClientFrame.copyright") + Messages.getMessage("ClockClientFrame.apacheLicenseString"); //$NON-NLS-1$ //$NON-NLS-2$
		JOptionPane.showMessageDialog(frame, aboutString, Messages.getMessage("ClockClientFrame.aboutOptionPaneTitle"), JOptionPane.INFORMATION_MESSAGE, //$NON-NLS-1$
				icon);
	}

	/**
	 * Resets the panel order under default layout
	 */
	private void resetView() {
		// A new list restores the default order, and every panel is made visible again.
		panels = new ArrayList<JPanel>(5);
		panels.add(clockPanel);
		panels.add(itemTimePanel);
		panels.add(planTimePanel);
		panels.add(overUnderPanel);
		panels.add(elapsedPanel);

		for (JPanel p : panels)
			p.setVisible(true);

		rebuildLayout();
	}

	/**
	 * Get the panel located at the given coordinates.
	 * 
	 * @param point
	 *            Coordinates
	 * @return Panel located at coordinates; {@code null} if there is no panel at given coordinate or they don't belong
	 *         to this frame's panels.
	 */
	private JPanel panelAt(Point point) {
		for (JPanel p : panels) {
			// Bounds are inclusive on both sides, so a point on a shared border matches the panel
			// earlier in the list. Hidden panels keep their old bounds and are passed over.
			if (p.isVisible() && (point.x >= p.getLocation().x) && (point.x <= p.getLocation().x + p.getSize().width)
					&& (point.y >= p.getLocation().y) && (point.y <= p.getLocation().y + p.getSize().height)) {
				return p;
			}
		}

		return null;
	}

	/**
	 * Moves selected so it sits where target was and shifts the others by one. Dragging downward
	 * puts it after the target; dragging upward puts it before. Example with [A,B,C,D,E]: A onto C
	 * inserts at 3, giving [A,B,C,A,D,E], then removes index 0, giving [B,C,A,D,E]. D onto B
	 * inserts at 1, giving [A,D,B,C,D,E], so the old D is now at 4 and is removed, giving
	 * [A,D,B,C,E].
	 */
	private void movePanel(JPanel selected, JPanel target) {
		int selectedIndex = panels.indexOf(selected);
		int targetIndex = panels.indexOf(target);

		// Inserting after the target leaves everything before it in place, so selectedIndex still
		// points at the original entry.
		if (selectedIndex < targetIndex) {
			if (targetIndex < panels.size() - 1) {
				panels.add(targetIndex + 1, selected);
			} else {
				panels.add(selected);
			}
		} else {
			// Inserting before the old position pushes the selected panel's original entry one
			// slot right, so the index to remove must follow it.
			panels.add(targetIndex, selected);
			selectedIndex++;
		}
		panels.remove(selectedIndex);
		rebuildLayout();
	}

	JPanel draggedPanel = null;

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
		JPanel p = panelAt(e.getPoint());
		if (p != null) {
			draggedPanel = p;
			frame.setCursor(new Cursor(Cursor.MOVE_CURSOR));
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		// The move cursor is only reset when a drag was started on a panel.
		if (draggedPanel != null) {
			draggedPanel = null;
			Cursor normalCursor = new Cursor(Cursor.DEFAULT_CURSOR);
			frame.setCursor(normalCursor);
		}
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (draggedPanel != null) {
			JPanel target = panelAt(e.getPoint());
			// The press is not cleared after a move, so one drag can keep moving the panel across
			// several targets.
			if (target != null && target != draggedPanel) {
				movePanel(draggedPanel, target);
			}
		}
	}

	@Override
	public void mouseMoved(MouseEvent e) {
	}

}
