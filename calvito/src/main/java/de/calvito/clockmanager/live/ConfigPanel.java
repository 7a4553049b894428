/*
 * Builds the launcher form as a two-column GridBagLayout: labels in column 0, input fields in
 * column 1, with two headings spanning both columns. Rows run 0 heading, 1 host, 2 user, 3
 * password, 4 second heading, 5 queue, 6 port. The fields are created lazily by public getters,
 * which LiveFrame calls to read what the user typed.
 */
package de.calvito.clockmanager.live;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * This panel contains the configuration options for live iNEWS live.
 * 
 * 
 */
public class ConfigPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	private JLabel hostLabel = null;
	private JTextField hostField = null;
	private JLabel userLabel = null;
	private JLabel passwordLabel = null;
	private JLabel queueLabel = null;
	private JLabel portLabel = null;
	private JTextField userField = null;
	private JTextField queueField = null;
	private JTextField portField = null;
	private JPasswordField passwordField = null;
	private JLabel inewsLabel = null;
	private JLabel clockmanagerLabel = null;

	/**
	 * This is the default constructor
	 */
	public ConfigPanel() {
		super();
		buildLayout();
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void buildLayout() {
		// Second heading at row 4, across both columns; the larger top inset of 10 separates it
		// from the password row above.
		GridBagConstraints gridBagConstraints71 = new GridBagConstraints();
		gridBagConstraints71.gridx = 0;
		gridBagConstraints71.insets = new Insets(10, 4, 2, 4);
		gridBagConstraints71.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints71.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints71.gridwidth = 2;
		gridBagConstraints71.gridy = 4;
		clockmanagerLabel = new JLabel();
		clockmanagerLabel.setText(Messages.getMessage("ConfigPanel.clockmanagerConf"));
		// First heading at row 0, styled like the row 4 heading.
		GridBagConstraints gridBagConstraints61 = new GridBagConstraints();
		gridBagConstraints61.gridx = 0;
		gridBagConstraints61.gridwidth = 2;
		gridBagConstraints61.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints61.insets = new Insets(10, 4, 2, 4);
		gridBagConstraints61.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints61.gridy = 0;
		inewsLabel = new JLabel();
		inewsLabel.setText(Messages.getMessage("ConfigPanel.inewsConf"));
		// Password field at row 3; weightx 1.0 lets column 1 take all extra width.
		GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
		gridBagConstraints7.fill = GridBagConstraints.BOTH;
		gridBagConstraints7.gridy = 3;
		gridBagConstraints7.weightx = 1.0;
		gridBagConstraints7.insets = new Insets(2, 4, 2, 4);
		gridBagConstraints7.gridx = 1;
		// Port field at row 6 with no fill, so it keeps its 40 by 20 preferred size at the left of
		// the cell instead of stretching.
		GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
		gridBagConstraints6.gridy = 6;
		gridBagConstraints6.insets = new Insets(2, 4, 2, 4);
		gridBagConstraints6.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints6.gridx = 1;
		// Queue field at row 5, stretching like the other text fields.
		GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
		gridBagConstraints5.fill = GridBagConstraints.BOTH;
		gridBagConstraints5.gridy = 5;
		gridBagConstraints5.weightx = 1.0;
		gridBagConstraints5.insets = new Insets(2, 4, 2, 4);
		gridBagConstraints5.gridx = 1;
		// User field at row 2.
		GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
		gridBagConstraints4.fill = GridBagConstraints.BOTH;
		gridBagConstraints4.gridy = 2;
		gridBagConstraints4.weightx = 1.0;
		gridBagConstraints4.insets = new Insets(2, 4, 2, 4);
		gridBagConstraints4.gridx = 1;
		// Port label at row 6; the zero ipadx and ipady match the GridBagConstraints defaults.
		GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
		gridBagConstraints3.gridx = 0;
		gridBagConstraints3.insets = new Insets(2, 4, 2, 4);
		gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints3.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints3.ipadx = 0;
		gridBagConstraints3.ipady = 0;
		gridBagConstraints3.gridy = 6;
		portLabel = new JLabel();
		portLabel.setText(Messages.getMessage("ConfigPanel.port"));
		// Queue label at row 5.
		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 0;
		gridBagConstraints2.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints2.insets = new Insets(2, 4, 2, 4);
		gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints2.gridy = 5;
		queueLabel = new JLabel();
		queueLabel.setText(Messages.getMessage("ConfigPanel.queue"));
		// Password label at row 3 uses NONE fill, unlike the other labels, so it keeps its
		// preferred width.
		GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
		gridBagConstraints21.gridx = 0;
		gridBagConstraints21.insets = new Insets(2, 4, 2, 4);
		gridBagConstraints21.fill = GridBagConstraints.NONE;
		gridBagConstraints21.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints21.gridy = 3;
		passwordLabel = new JLabel();
		passwordLabel.setText(Messages.getMessage("ConfigPanel.pwd"));
		// User label at row 2.
		GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
		gridBagConstraints11.gridx = 0;
		gridBagConstraints11.insets = new Insets(2, 4, 2, 4);
		gridBagConstraints11.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints11.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints11.gridy = 2;
		userLabel = new JLabel();
		userLabel.setText(Messages.getMessage("ConfigPanel.user"));
		// Host field at row 1; each field row carries weightx 1.0, which makes column 1 the one
		// that grows.
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.fill = GridBagConstraints.BOTH;
		gridBagConstraints1.gridy = 1;
		gridBagConstraints1.weightx = 1.0;
		gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints1.insets = new Insets(2, 4, 2, 4);
		gridBagConstraints1.gridx = 1;
		// Host label at row 1.
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(2, 4, 2, 4);
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.gridy = 1;
		hostLabel = new JLabel();
		hostLabel.setText(Messages.getMessage("ConfigPanel.host"));
		// The panel is sized and laid out before the components are added.
		this.setSize(275, 164);
		this.setLayout(new GridBagLayout());
		// The order of the add calls does not change placement, since every constraint sets gridx
		// and gridy explicitly.
		this.add(hostLabel, gridBagConstraints);
		this.add(getHostField(), gridBagConstraints1);
		this.add(userLabel, gridBagConstraints11);
		this.add(passwordLabel, gridBagConstraints21);
		this.add(queueLabel, gridBagConstraints2);
		this.add(portLabel, gridBagConstraints3);
		this.add(getUserField(), gridBagConstraints4);
		this.add(getQueueField(), gridBagConstraints5);
		this.add(getPortField(), gridBagConstraints6);
		this.add(getPasswordField(), gridBagConstraints7);
		this.add(inewsLabel, gridBagConstraints61);
		this.add(clockmanagerLabel, gridBagConstraints71);
	}

	/**
	 * This method initializes hostField
	 * 
	 * @return javax.swing.JTextField
	 */
	public JTextField getHostField() {
		// Each getter creates its component once and then returns the same instance, so the layout
		// and LiveFrame share it.
		if (hostField == null) {
			hostField = new JTextField();
			hostField.setText("nrcs"); //$NON-NLS-1$
		}
		return hostField;
	}

	/**
	 * This method initializes userField
	 * 
	 * @return javax.swing.JTextField
	 */
	public JTextField getUserField() {
		if (userField == null) {
			userField = new JTextField();
			userField.setText("avid"); //$NON-NLS-1$
		}
		return userField;
	}

	/**
	 * This method initializes queueField
	 * 
	 * @return javax.swing.JTextField
	 */
	public JTextField getQueueField() {
		if (queueField == null) {
			queueField = new JTextField();
			// The default queue text comes from the message bundle, unlike the host and user
			// defaults.
			queueField.setText(Messages.getMessage("ConfigPanel.show")); //$NON-NLS-1$
		}
		return queueField;
	}

	/**
	 * This method initializes portField
	 * 
	 * @return javax.swing.JTextField
	 */
	public JTextField getPortField() {
		if (portField == null) {
			portField = new JTextField();
			// The preferred size matters because the port cell uses no fill.
			portField.setPreferredSize(new Dimension(40, 20));
			// 1099 is the standard RMI registry port; LiveFrame rejects port texts shorter than
			// three characters.
			portField.setText("1099"); //$NON-NLS-1$
			portField.setToolTipText(Messages.getMessage("ConfigPanel.portToolTip"));
		}
		return portField;
	}

	/**
	 * This method initializes passwordField
	 * 
	 * @return javax.swing.JPasswordField
	 */
	public JPasswordField getPasswordField() {
		if (passwordField == null) {
			// No default text, so the password starts empty.
			passwordField = new JPasswordField();
		}
		return passwordField;
	}

}
