package psdi.webclient.applet.wfcanvas.util;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.PropertyResourceBundle;

import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * Static access to workflow.properties. Typed getters return the caller's default when a key is
 * missing or cannot be parsed.
 */
public class Resources
{
  public static final String BUTTON_LABEL_OK = "button.ok"; //$NON-NLS-1$
  public static final String BUTTON_LABEL_CANCEL = "button.cancel"; //$NON-NLS-1$
  /**
   * Set before the load is tried, so a failed load is not retried. Any initialize(name) call after
   * class loading does nothing.
   */
  protected static boolean initialized = false;
  protected static IconHandler iconHandler = new IconHandler();
  // Boolean values indexed by their textual forms
  protected static Hashtable<String, Boolean> booleans = new Hashtable();
  protected static Hashtable<String, Integer> fontStyles;
  protected static Hashtable<String, Color> AWTColors;
  protected static PropertyResourceBundle resources;
  /**
   * The leading "/" makes this an absolute class path name.
   */
  protected static final String DEFAULT_NAME = "/psdi/webclient/applet/wfcanvas/workflow.properties"; //$NON-NLS-1$
  static
  {
    // initialize the booleans to preload the true values as Boolean
    booleans.put( "y", new Boolean( true ) ); //$NON-NLS-1$
    booleans.put( "yes", new Boolean( true ) ); //$NON-NLS-1$
    booleans.put( "t", new Boolean( true ) ); //$NON-NLS-1$
    booleans.put( "true", new Boolean( true ) ); //$NON-NLS-1$
    booleans.put( "on", new Boolean( true ) ); //$NON-NLS-1$
    // initialize the booleans to preload the false values as Boolean
    booleans.put( "n", new Boolean( false ) ); //$NON-NLS-1$
    booleans.put( "no", new Boolean( false ) ); //$NON-NLS-1$
    booleans.put( "f", new Boolean( false ) ); //$NON-NLS-1$
    booleans.put( "false", new Boolean( false ) ); //$NON-NLS-1$
    booleans.put( "off", new Boolean( false ) ); //$NON-NLS-1$
    // initialize the font styles by name
    fontStyles = new Hashtable();
    fontStyles.put( "plain", new Integer( Font.PLAIN ) ); //$NON-NLS-1$
    fontStyles.put( "bold", new Integer( Font.BOLD ) ); //$NON-NLS-1$
    fontStyles.put( "italic", new Integer( Font.ITALIC ) ); //$NON-NLS-1$
    fontStyles.put( "bold+italic", new Integer( Font.BOLD | Font.ITALIC ) ); //$NON-NLS-1$
    // initialize the AWTColors by name
    AWTColors = new Hashtable();
    AWTColors.put( "black", Color.black ); //$NON-NLS-1$
    AWTColors.put( "blue", Color.blue ); //$NON-NLS-1$
    AWTColors.put( "cyan", Color.cyan ); //$NON-NLS-1$
    AWTColors.put( "gray", Color.gray ); //$NON-NLS-1$
    AWTColors.put( "green", Color.green ); //$NON-NLS-1$
    AWTColors.put( "lightgray", Color.lightGray ); //$NON-NLS-1$
    AWTColors.put( "magenta", Color.magenta ); //$NON-NLS-1$
    AWTColors.put( "orange", Color.orange ); //$NON-NLS-1$
    AWTColors.put( "pink", Color.pink ); //$NON-NLS-1$
    AWTColors.put( "red", Color.red ); //$NON-NLS-1$
    AWTColors.put( "white", Color.white ); //$NON-NLS-1$
    AWTColors.put( "yellow", Color.yellow ); //$NON-NLS-1$
    // iconHandler and the tables are declared above this block, so they are ready when initialize
    // uses them.
    initialize(); // must be called
  }

  /** Gets the label with specified key, or the key itself if there is none */
  public static String getLabelString( String key )
  {
    return getString( key, key );
  }

  /**
   * get a string resource, null if not found or it is not a string
   * 
   * @param key
   *          the resource Id
   * @return the String
   */
  public static String getString( String key )
  {
    return getString( key, null );
  }

  /**
   * get a string resource, def if not found or it is not a string
   * 
   * @param key
   *          the resource Id
   * @param def
   *          the default to return
   * @return the String
   */
  public static String getString( String key, String def )
  {
    Object value = null;
    try
    {
      if( resources == null )
      {
        return def;
      }
      value = resources.handleGetObject( key );
      if( value == null )
      {
        return def;
      }
      if( !( value instanceof String ) )
      {
        return def;
      }
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
    return (String) value;
  }

  /**
   * get an integer resource, 0 if not found or it is not an integer
   * 
   * @param key
   *          the resource Id
   * @return the integer
   */
  public static int getInt( String key )
  {
    return getInt( key, 0 );
  }

  /**
   * get an integer resource, def if not found or it is not an integer
   * 
   * @param key
   *          the resource Id
   * @param def
   *          the default to return
   * @return the integer
   */
  public static int getInt( String key, int def )
  {
    String value = getString( key );
    if( value == null )
    {
      return def;
    }
    try
    {
      // parseInt does not trim, so "12 " gives def.
      return Integer.parseInt( value );
    }
    catch( NumberFormatException e )
    {
      return def;
    }
  }

  /**
   * get an boolean resource, false if not found or it is not a boolean
   * 
   * @param key
   *          the resource Id
   * @return the boolean
   */
  public static boolean getBoolean( String key )
  {
    return getBoolean( key, false );
  }

  /**
   * get an boolean resource, def if not found or it is not a boolean
   * 
   * @param key
   *          the resource Id
   * @param def
   *          the default to return
   * @return the boolean
   */
  public static boolean getBoolean( String key, boolean def )
  {
    String value = getString( key );
    if( value == null )
    {
      return def;
    }
    // Matching ignores case; any other text, such as "1", gives def.
    Boolean b = booleans.get( value.toLowerCase() );
    if( b != null )
      return b.booleanValue();
    return def;
  }

  /**
   * get an Dimension resource, assumes format - width x height , null if not found or it is not a
   * dimension
   * 
   * @param key
   *          the resource Id
   * @return the Dimension
   */
  public static Dimension getDimension( String key )
  {
    return getDimension( key, null );
  }

  /**
   * get an Dimension resource, assumes format - width x height , def if not found or it is not a
   * dimension
   * 
   * @param key
   *          the resource Id
   * @param def
   *          the default to return
   * @return the Dimension
   */
  public static Dimension getDimension( String key, Dimension def )
  {
    String value = getString( key );
    if( value == null )
    {
      return def;
    }
    // The value is split at the first lower-case 'x'. "200x100" gives 200 by 100; "200X100" and
    // "200 x 100" give def.
    int index = value.indexOf( 'x' );
    if( index < 0 )
    {
      return def;
    }
    try
    { // try to create a dimension
      return new Dimension( Integer.parseInt( value.substring( 0, index ) ), Integer.parseInt( value
          .substring( index + 1, value.length() ) ) );
    }
    catch( NumberFormatException e )
    {
      return def;
    }
  }

  /**
   * get an Color resource, name of AWT color or #rrggbb HTML color, null if not found or it is not
   * a color
   * 
   * @param key
   *          the resource Id
   * @return the Color
   */
  public static Color getColor( String key )
  {
    return getColor( key, null );
  }

  /**
   * get an Color resource, name of AWT color or #rrggbb HTML color, def if not found or it is not a
   * color
   * 
   * @param key
   *          the resource Id
   * @param def
   *          the default to return
   * @return the Color
   */
  public static Color getColor( String key, Color def )
  {
    String value = getString( key );
    if( value == null )
    {
      return def;
    }
    // A value starting with "#" yields def only when its digits are not hex.
    if( value.startsWith( "#" ) )
    {
      try
      {
        return rgbColor( value.substring( 1, value.length() ) );
      }
      catch( NumberFormatException e )
      {
        return def;
      }
    }
    Color c = AWTColors.get( value.toLowerCase() );
    if( c != null )
      return c;
    return def;
  }

  private static Color rgbColor( String rgbstr )
  { // converts rgb or argb color to Color obj
    // Six digits give an opaque color, so "ff0000" is red. Eight are read as AARRGGBB, so
    // "40ff0000" is red with alpha 0x40.
    if( rgbstr.length() == 6 )
      return new Color( Integer.parseInt( rgbstr, 16 ) );
    if( rgbstr.length() == 8 )
      return new Color( (int) Long.parseLong( rgbstr, 16 ), true );
    // Lengths other than 6 or 8 give black, not the caller's default.
    return Color.black;
  }

  /**
   * get an Font resource, format: font face, type plain italic bold bold+italic, size; a plain
   * SansSerif 12 font if not found or it is not a font
   * 
   * @param key
   *          the resource Id
   * @return the Font
   */
  public static Font getFont( String key )
  {
    return getFont( key, -1 );
  }

  /**
   * get an Font resource, format: font face, type plain italic bold bold+italic, size; a plain
   * SansSerif 12 font if not found or it is not a font
   * 
   * @param key
   *          the resource Id
   * @param size
   *          the size, or a negative value to use the size from the resource
   * @return the Font
   */
  public static Font getFont( String key, int size )
  {
    return getFont( key, size, new Font( "SansSerif", Font.PLAIN, 12 ) ); //$NON-NLS-1$
  }

  /**
   * get an Font resource, format: font face, type plain italic bold bold+italic, size; def if not
   * found or it is not a font
   * 
   * @param key
   *          the resource Id
   * @param size
   *          the size, or a negative value to use the size from the resource
   * @param def
   *          the default to return
   * @return the Font
   */
  public static Font getFont( String key, int size, Font def )
  {
    String value = getString( key );
    if( value == null )
    {
      return def;
    }
    // The expected form is "face,style,size". "Dialog,bold,11" gives Dialog bold 11. "Dialog,
    // bold, 11" gives def, because " bold" is not a known style and " 11" does not parse.
    int pos1 = value.indexOf( ',' );
    if( pos1 < 0 )
    {
      return def;
    }
    String face = value.substring( 0, pos1 ); // get font face
    String value2 = value.substring( pos1 + 1, value.length() );
    pos1 = value2.indexOf( ',' );
    if( pos1 < 0 )
    {
      return def;
    }
    String style = value2.substring( 0, pos1 ); // get style
    String ssize = value2.substring( pos1 + 1, value2.length() ); // get size
    Integer num = fontStyles.get( style.toLowerCase() );
    // An unknown style falls back to plain instead of returning def.
    if( num == null )
      num = new Integer( Font.PLAIN ); // unknown style, use plain
    try
    {
      // A non-negative size replaces the resource size, so the size text is then never parsed.
      if( size < 0 )
        size = Integer.parseInt( ssize ); // not passed so use value
      return new Font( face, num.intValue(), size );
    }
    catch( NumberFormatException e )
    {
      return def;
    }
  }

  /**
   * get an Icon, where the resource value is the name of the icon file, null if not found or it is
   * not an icon
   * 
   * @param key
   *          the resource Id
   * @return the Icon
   */
  public static Icon getIcon( String key )
  {
    try
    {
      String name = getString( key );
      if( name == null )
      {
        return null;
      }
      return iconHandler.loadIconByName( name );
    }
    catch( IOException ex )
    {
      return null;
    }
  }

  public static Icon getGrayIcon( Icon icon )
  {
    return iconHandler.getGrayIcon( icon );
  }

  /**
   * Here the key is the file name itself, not a resource id.
   */
  public static Icon getIcon( Object key )
  {
    try
    {
      if( key == null )
      {
        return null;
      }
      return iconHandler.loadIconByName( (String) key );
    }
    catch( IOException ex )
    {
      return null;
    }
  }

  public static Icon getDisabledIcon( String key )
  {
    // Returns null when the icon is missing, since getGrayIcon passes null through.
    return iconHandler.getGrayIcon( getIcon( key ) );
  }

  public static Cursor getCursor( String key, int scale )
  {
    return getCursor( key, null, scale );
  }

  public static Cursor getCursor( String key, Cursor def, int scale )
  {
    try
    {
      String name = getString( key );
      if( name == null )
      {
        return def;
      }
      // The hotspot is read from key + ".hotspot" as "x,y", so "8,8" gives (8,8). A missing,
      // malformed or comma-first value gives (0,0).
      String hotspot = getString( key + ".hotspot" ); //$NON-NLS-1$
      Point p = null;
      if( hotspot != null )
      {
        int pos = hotspot.indexOf( ',' );
        if( pos > 0 )
        {
          try
          {
            p = new Point( Integer.parseInt( hotspot.substring( 0, pos ) ),
                Integer.parseInt( hotspot.substring( pos + 1, hotspot.length() ) ) );
          }
          catch( NumberFormatException ex )
          {
          }
        }
      }
      if( p == null ) p = new Point( 0, 0 );
      // A missing image file returns null here, not def.
      return iconHandler.buildCursorByName( name, p, scale );
    }
    catch( IOException ex )
    {
      return def;
    }
  }

  public static KeyStroke getKeyStroke( String key )
  {
    String s = getString( key );
    if( s == null )
      return null;
    return KeyHandler.getKeyStroke( s );
  }

  public static InputStream getInputStream( String key )
  {
    String name = getString( key );
    if( name == null )
      return null;
    // The name resolves against this class, so a relative name is relative to this package and
    // image.folder is not applied.
    return Resources.class.getResourceAsStream( name );
  }

  /**
   * Sets the PropertyResourceBundle.
   * 
   * @param res
   *          the resources to set
   */
  public static void setResources( PropertyResourceBundle res )
  {
    resources = res;
    // Keeps the icon handler on the same bundle, so loadIconById uses these resources.
    iconHandler.setResources( res );
  }

  /**
   * Formats a single value using the resource Id's string as a MessageFormat. Example: key =
   * "numericValue" which has a value of "Value must be numeric.\n({0})\nPlease correct the error." In
   * that case {@code formatSingleValue("numericValue", "abc")} would return <br>
   * <code>"Value must be numeric.\n(abc)\nPlease correct the error."</code>
   * 
   * @param key
   *          the resource Id
   * @param value
   *          the value to be inserted as the {0} argument
   * @return the new value, or null if the resource Id is not found.
   */
  public static String formatSingleValue( String key, Object value )
  {
    Object[] args = new Object[1];
    // value must not be null.
    args[0] = value.toString();
    String valueForKey = getLabelString( key );
    // getLabelString falls back to the key, so a missing resource formats the key text itself.
    if( valueForKey == null )
    {
      return null;
    }
    // MessageFormat treats single quotes as escapes; a pattern must use '' to show one apostrophe.
    return MessageFormat.format( getLabelString( key ), args );
  }

  public static void initialize()
  {
    initialize( DEFAULT_NAME );
  }

  public static void initialize( String name )
  {
    if( initialized )
      return;
    // After a failed read the bundle stays null, so every getter returns its default.
    initialized = true;
    try
    {
      InputStream is = Resources.class.getResourceAsStream( name );
      // A missing file goes to the same message as a read error.
      if( is == null )
        throw new IOException();
      setResources( new PropertyResourceBundle( is ) );
      // image.folder must be defined: getString throws MissingResourceException otherwise, which
      // is not an IOException.
      iconHandler.setImageFolder( resources.getString( "image.folder" ) ); //$NON-NLS-1$
    }
    catch( IOException ex )
    {
      System.out.println( "ERROR: Unable to read the property file : " + name ); //$NON-NLS-1$
    }
  }
}
