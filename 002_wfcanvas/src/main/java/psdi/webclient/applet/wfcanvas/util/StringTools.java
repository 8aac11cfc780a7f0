package psdi.webclient.applet.wfcanvas.util;

import java.util.Vector;

/**
 * String helpers.
 */
public class StringTools
{
  /**
   * Splits a list at the separator into trimmed tokens; empty tokens are left out. "150, 100" gives
   * "150" and "100"; null gives an empty Vector.
   */
  public static Vector btokenize( String text, char separator )
  {
    // Null gives an empty Vector; an empty text runs the loop once, finds only an empty token and
    // also gives one.
    Vector<String> tokens = new Vector<String>();
    if( text == null )
      return tokens;
    int start = 0;
    // The <= reads the token after the last separator: "a," reads "a", then "" at start 2, and
    // stops at 3.
    while( start <= text.length() )
    {
      int end = text.indexOf( separator, start );
      if( end < 0 )
        end = text.length();
      String token = text.substring( start, end ).trim();
      if( token.length() > 0 )
        tokens.addElement( token );
      start = end + 1;
    }
    return tokens;
  }
}
