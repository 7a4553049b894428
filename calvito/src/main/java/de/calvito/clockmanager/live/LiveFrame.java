/*
 * Shows a small launcher window with a ConfigPanel and two buttons. Connect validates the port,
 * then starts a local clock server published through an RMI registry, and opens a ClockClientFrame
 * that looks the server up on localhost. The launcher then disposes itself. startServer copies the
 * panel's values into fields that getFtpSource and getClockServer read when they first create
 * their objects, so it must run before those getters. Closing the client frame shuts the server
 * down and exits.
 */
package de.calvito.clockmanager.live;

import de.calvito.clockmanager.DefaultServerDescription;
import de.calvito.clockmanager.ServerDescription;
import de.calvito.clockmanager.client.ClockClient;
import de.calvito.clockmanager.client.view.ClockClientFrame;
import de.calvito.clockmanager.event.ClockMessage;
import de.calvito.inews.ftp.FTPConnectionManager;
import de.calvito.inews.ftp.FTPServer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.rmi.RemoteException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * This main dialog for the iNEWS live client.
 * 
 * 
 */
public class LiveFrame extends JFrame {

	private static final long serialVersionUID = 1L;
	private JPanel mainPanel = null;
	private JPanel buttonPanel = null;
	private JButton cancelButton = null;
	private JButton connectButton = null;
	private ConfigPanel configPanel = null;
	/**
	 * Created lazily by getClockServer and reused by onServerClosed.
	 */
	EvalINewsClockServer clockServer = null;

	/*
	 * Members needed to keep the session up until the client is started.
	 */
	FTPConnectionManager ftpSource;
	/**
	 * Filled by startServer; the lazy getters read them only on first creation, so later edits do
	 * not reach an existing FTP manager or clock server.
	 */
	String host;
	String showName;
	String userName;
	String password;

	/**
	 * This method initializes buttonPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel();
			buttonPanel.setLayout(new FlowLayout());
			buttonPanel.add(getCancelButton(), null);
			buttonPanel.add(getConnectButton(), null);
		}
		return buttonPanel;
	}

	/**
	 * This method initializes cancelButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton();
			cancelButton.setText(Messages.getMessage("LiveFrame.cancel"));
			// The mnemonic is the first character of "C", giving Alt+C.
			cancelButton.setMnemonic("C".charAt(0));
			cancelButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					onCancel();
				}
			});
		}
		return cancelButton;
	}

	/**
	 * This method initializes connectButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getConnectButton() {
		if (connectButton == null) {
			connectButton = new JButton();
			connectButton.setText(Messages.getMessage("LiveFrame.1"));
			// Alt+O triggers connect.
			connectButton.setMnemonic("O".charAt(0));
			connectButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					onConnect();
				}
			});
		}
		return connectButton;
	}

	private void onConnect() {
		String port = configPanel.getPortField().getText();
		// Port texts shorter than three characters, or not a number, are rejected before anything
		// is started.
		if (port == null || port.length() < 3 || !port.matches("[0-9]{1,9}")) {
			showError(Messages.getMessage("LiveFrame.portNumberError"));
			return;
		}
		// Runs after this handler returns. The server must be bound before the client looks it up
		// on localhost, and the client opens only if the server started.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (startServer()) {
					launchClient();
				}
			}
		});
	}

	/**
	 * This method initializes configPanel
	 * 
	 * @return de.calvito.clockmanager.live.ConfigPanel
	 */
	private ConfigPanel getConfigPanel() {
		if (configPanel == null) {
			configPanel = new ConfigPanel();
		}
		return configPanel;
	}

	/**
	 * Starts the application.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			// A failure here only leaves the default look and feel.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			/*
			 * If the system look and feel cannot be set, we try to continue.
			 */
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The frame is built on the event dispatch thread, as Swing requires.
				LiveFrame thisClass = new LiveFrame();
				// Overrides the DISPOSE_ON_CLOSE set in the constructor, so closing the launcher
				// started from main ends the process.
				thisClass.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				thisClass.setVisible(true);
			}
		});
	}

	public LiveFrame() {
		super();
		setupWindow();
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	}

	private void setupWindow() {
		setSize(360, 240);
		setContentPane(getMainPanel());
		setTitle("ClockManager Live");
		setResizable(false);
		setLocationRelativeTo(null);
		// The icon is looked up on the system class path.
		setIconImage(Toolkit.getDefaultToolkit().getImage(
				ClassLoader.getSystemResource("icons/clock_icon.png"))); //$NON-NLS-1$
	}

	/**
	 * This method initializes mainPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getMainPanel() {
		if (mainPanel == null) {
			BorderLayout borderLayout = new BorderLayout();
			mainPanel = new JPanel();
			mainPanel.setLayout(borderLayout);
			mainPanel.add(getConfigPanel(), BorderLayout.CENTER);
			mainPanel.add(getButtonPanel(), BorderLayout.SOUTH);
		}
		return mainPanel;
	}

	private boolean startServer() {
		// These values must be set before getFtpSource and getClockServer, which read them on
		// first creation.
		host = configPanel.getHostField().getText();
		showName = configPanel.getQueueField().getText();
		userName = configPanel.getUserField().getText();
		// getPassword returns a char array, which is turned into a String for the FTP server.
		password = new String(configPanel.getPasswordField().getPassword());

		String port = configPanel.getPortField().getText();

		FTPConnectionManager sessionManager = getFtpSource();
		LiveNewsSession sess = new LiveNewsSession(host, sessionManager);
		// Cannot throw here, because onConnect already accepted only one to nine digits.
		int portNumber = Integer.parseInt(port);
		EvalINewsClockServer server = getClockServer();
		// Null when the constructor in getClockServer threw a RemoteException.
		if (server == null) {
			showError(Messages.getMessage("LiveFrame.clockServerError"));
			return false;
		}
		server.setNewsSystem(sess);
		// The name "ClockManager" must match the path in the URL built by launchClient.
		ClockServerFactoryControl sfControl = new ClockServerFactoryControl(
				"ClockManager", portNumber);
		// Returns null on success; otherwise the error text is shown and no client is launched.
		String errorMsg = sfControl.createRegistry();
		if (errorMsg != null) {
			showError(errorMsg);
			return false;
		}
		// The ID is the server's hash code as text; the label puts the host in brackets before the
		// queue, e.g. "[h1]show".
		ServerDescription sd = new DefaultServerDescription(Integer.toString(server
				.hashCode()), "[" + host + "]" + showName);
		// Binding failures are only logged, so startServer still returns true and the client is
		// launched.
		sfControl.bindClockServer(server, sd);
		return true;
	}

	private void launchClient() {
		String port = configPanel.getPortField().getText();
		// With port 1099 this gives "//localhost:1099/ClockManager".
		String url = "//localhost:" + port + "/ClockManager";
		String errorString = null;
		/* First, create a client and retrieve the servers. */
		ClockClient client = null;
		try {
			client = new ClockClient(new String[] { url });
		} catch (RemoteException e) {
			// The error is kept and shown in the client frame below; client stays null.
			errorString = Messages
					.getMessage("ClockClientLauncher.remoteExceptionWhileCreatingCC");
		}
		/* Then continue to set the look-and-feel */
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			showError(Messages.getMessage("ClockClientLauncher.lookAndFeelException"));
			// The client frame is not opened and the launcher stays visible.
			return;
		}
		/* Now show the main frame */

		ClockClientFrame ccf = new ClockClientFrame(client) {
			@Override
			public void shutdown() {
				onServerClosed();
			}
		};
		if (errorString != null) {
			ccf.onClockMessage(new ClockMessage(errorString, ClockMessage.TYPE_ERROR));
		}
		// Hiding and disposing the launcher leaves only the client frame open.
		super.setVisible(false);
		super.dispose();
	}

	private void onCancel() {
		super.setVisible(false);
		super.dispose();
		// Ends the whole process.
		System.exit(0);
	}

	private void showError(final String message) {
		// Deferred to the event dispatch thread, so it can be called from any thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// DEFAULT_OPTION with an error icon gives a single-button error box.
				JOptionPane.showConfirmDialog(LiveFrame.this, message, Messages
						.getMessage("LiveFrame.Error"), JOptionPane.DEFAULT_OPTION,
						JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	public FTPConnectionManager getFtpSource() {
		if (ftpSource == null) {
			/* Create an FTP server to acces iNEWS */
			FTPServer ftpServer = new FTPServer();
			ftpServer.setHost(host);
			ftpServer.setDefaultUser(userName);
			ftpServer.setDefaultPassword(password);
			// At most one FTP connection is opened.
			ftpServer.setMaxConnections(1);
			ftpSource = new FTPConnectionManager(ftpServer);
		}
		// Reused on later calls even if the host or credentials have changed.
		return ftpSource;
	}

	public EvalINewsClockServer getClockServer() {
		// A RemoteException is swallowed, leaving clockServer null, so the next call tries again.
		if (clockServer == null) {
			try {
				clockServer = new EvalINewsClockServer(host, showName, 1);
			} catch (RemoteException e) {
			}
		}
		return clockServer;
	}

	protected void onServerClosed() {
		// Stops the server's listeners before the process exits.
		getClockServer().shutdown();
		System.exit(0);
	}

}
