/*
 * Shows a clock's text in a centred label on a dark grey panel, with an optional icon to its left.
 * setText and setPolarity change what the label shows and which colours it uses. setImage adds the
 * icon, and scaleImageToHeight then shrinks it to fit a height. setFont passes the panel's font on
 * to the label.
 */
package de.calvito.clockmanager.client.frame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

public class ClockDisplayPanel extends JPanel {
    
	private static final long serialVersionUID = 5915884784024501063L;
	
	Color positiveColor        = new Color(171, 252, 55);
	Color negativeColor        = new Color(243, 10, 10);
	Color backgroundColor      = new Color(50, 50, 50);
	/**
	 * Same grey as backgroundColor, so switching to NEGATIV changes only the text colour.
	 */
	Color negativeBackground   = new Color(50, 50, 50);

    JLabel textLabel        = new JLabel();
    /**
     * Created in the constructor but added to the panel only once setImage is called.
     */
    JLabel imageLabel;
    ImageIcon image;

    public enum Polarity {
        POSITIV, NEGATIV
    }

    public ClockDisplayPanel() {

        this.textLabel.setHorizontalAlignment(SwingConstants.CENTER);
        this.textLabel.setOpaque(true);
        this.textLabel.setForeground(positiveColor);
        this.textLabel.setBackground(backgroundColor);
        // Gives the label the font the panel already has; later changes reach it through the
        // setFont override.
        this.textLabel.setFont(getFont());
        this.setBackground(backgroundColor);
        this.setLayout(new BorderLayout());
        imageLabel = new JLabel();
        this.add(this.textLabel, BorderLayout.CENTER);
        this.setBorder(new LineBorder(Color.GRAY, 1));
    }

    public ImageIcon getImage() {
        return image;
    }

    public void setImage(ImageIcon image) {
        this.image = image;
        imageLabel.setIcon(image);
        imageLabel.setOpaque(false);
        // Calling this again is harmless: Swing removes a component from its current parent before
        // adding it, so the label is never in the panel twice.
        this.add(imageLabel, BorderLayout.WEST);
    }
    
    /**
     * Only ever shrinks. An icon of 200x100 with value 50 gives factor 0.5 and a 100x50 copy,
     * while an icon already at or below the height is shown unscaled. The stored image stays the
     * original, so repeated calls don't pile up quality loss.
     */
    public void scaleImageToHeight(final int value) {
        if(getImage() != null && getImage().getIconHeight() > value) {
            double factor = (double)value/getImage().getIconHeight();
            int newWidth = (int)(factor * getImage().getIconWidth());
            int newHeight = (int)(factor * getImage().getIconHeight());
            ImageIcon scaledImage = new ImageIcon(getImage().getImage().getScaledInstance(newWidth, newHeight, Image.SCALE_SMOOTH));
            imageLabel.setIcon(scaledImage);
        } else if(getImage() != null) {
            // Where the original fits again, it is shown again.
            imageLabel.setIcon(getImage());
        }
    }

    public String getText() {
        return this.textLabel.getText();
    }

    public void setText(String text) {
        this.textLabel.setText(text);
    }
    
    public void setPolarity(Polarity mode) {
        switch(mode) {
        case POSITIV:
            this.textLabel.setForeground(positiveColor);
            this.textLabel.setBackground(backgroundColor);
            this.setBackground(backgroundColor);
            break;
        case NEGATIV:
            this.textLabel.setForeground(negativeColor);
            this.textLabel.setBackground(negativeBackground);
            this.setBackground(negativeBackground);
            break;
        }
    }

    @Override
    public void setFont( Font font ) {
        super.setFont(font);
        // The super constructor may call setFont before the field initialisers have created
        // textLabel.
        if(textLabel != null) {
            this.textLabel.setFont(font);
        }
    }
}
