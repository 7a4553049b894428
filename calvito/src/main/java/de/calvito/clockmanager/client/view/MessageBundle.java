package de.calvito.clockmanager.client.view;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MessageBundle {

  private static final String BUNDLE_NAME =
    "de.calvito.clockmanager.client.view.messages"; //$NON-NLS-1$

  /**
   * Loaded once when the class initialises. If the bundle itself is missing, getBundle throws and
   * the class cannot be used.
   */
  private static final ResourceBundle bundle =
    ResourceBundle.getBundle(BUNDLE_NAME);

  private MessageBundle() {
  }

  /**
   * Liefert die unter dem uebergebenen Key hinterlegte Message aus der
   * Nachrichten-Quelle.
   * @param key Der Schluessel, fuer den gesucht werden soll.
   * @return Liefert die unter dem uebergebenen Key hinterlegte Message aus der
   * Nachrichten-Quelle. Ist fuer den uebergebenen Key keine Message hinterlegt,
   * wird eine Message der Form BangKeyBang zurueckgeliefert.
   */
  public static String getMessage(String key) {
      try {
          return bundle.getString(key);
      } catch(MissingResourceException e) {
          // The marked key appears in menus and titles, so missing entries are visible rather than
          // fatal.
          return '!' + key + '!';
      }
  }
}
