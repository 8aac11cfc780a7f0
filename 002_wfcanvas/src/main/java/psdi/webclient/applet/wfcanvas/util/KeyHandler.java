package psdi.webclient.applet.wfcanvas.util;

import javax.swing.KeyStroke;

/**
 * Mnemonics and key strokes of menu items. A label marks its mnemonic with '&amp;' before the letter,
 * as in "&amp;Delete"; a key stroke is written as KeyStroke reads it, as in "DELETE" or "ctrl P".
 */
public class KeyHandler
{
  protected static final char MNEMONIC_INDICATOR = '&';

  /**
   * Returns the letter after the first mnemonic indicator, or null when the label has none.
   */
  public static String getMnemonic( String label )
  {
    if( label == null )
      return null;
    int index = label.indexOf( MNEMONIC_INDICATOR );
    // A '&' as the last character has no letter after it.
    if( index < 0 || index == label.length() - 1 )
      return null;
    // "&Delete" gives "D"; only the first '&' counts.
    return label.substring( index + 1, index + 2 );
  }

  public static String removeMnemonicIndicator( String label )
  {
    if( label == null )
      return null;
    int index = label.indexOf( MNEMONIC_INDICATOR );
    if( index < 0 )
      return label;
    // Only the first '&' is removed: "Save &As" gives "Save As", and "A&&B" gives "A&B".
    return label.substring( 0, index ) + label.substring( index + 1 );
  }

  /**
   * Returns the key stroke for the text, or null when it is not one.
   */
  public static KeyStroke getKeyStroke( String text )
  {
    // text must not be null. Trimming lets " ctrl P " parse.
    return KeyStroke.getKeyStroke( text.trim() );
  }
}
