package psdi.webclient.applet.wfcanvas.util;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.PropertyResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Loads icons from the class path under imageFolder, and builds gray icons and cursors from them.
 */
public class IconHandler
{
  protected PropertyResourceBundle resources;
  protected static IconHandler defaultIconHandler = new IconHandler();
  protected boolean debug = false;
  /**
   * This is prefixed to the file name as is, with no separator added. "/images/" + "a.gif" gives
   * "/images/a.gif". A name without a leading "/" resolves against this class's package.
   */
  protected String imageFolder = ""; //$NON-NLS-1$

  /**
   * Creates an IconHandler for loading Icons.
   */
  public IconHandler()
  {
    this( null );
  }

  /**
   * Creates an IconHandler<br>
   * 
   * @param resources
   *          the ResourceBundle from which icons will be loaded
   */
  public IconHandler( PropertyResourceBundle resources )
  {
    this.resources = resources;
  }

  /**
   * Loads an icon using the resource Id. The name of the icon file is the value for the resource Id
   * from the resource bundle.
   * 
   * @param id
   *          the resource Id for the name of the icon to be loaded.
   * @return the Icon, or null if there is no resource bundle or the resource Id is not found.
   */
  public Icon loadIconById( String id ) throws IOException
  {
    if( ( id == null ) || ( resources == null ) )
      return null;
    // handleGetObject looks only in this bundle and returns null for a missing id, which gives a
    // null icon.
    String name = (String) resources.handleGetObject( id );
    return loadIconByName( name );
  }

  /**
   * Loads an image from a class path resource in the image folder.
   * 
   * @param name
   *          the name of the icon file
   * @return the Icon, or null if the file was not found.
   */
  public Icon loadIconByName( String name ) throws IOException
  {
    if( name == null )
      return null;
    InputStream is = this.getClass().getResourceAsStream( imageFolder + name );
    if( is == null )
    {
      return null;
    }
    // The file is read in 1024-byte chunks and the array is regrown on each read. A 2500-byte file
    // passes through arrays of 1024, 2048 and 2500 bytes.
    byte[] imageArr = new byte[0];
    byte[] data = new byte[1024];
    while( true )
    {
      int length = is.read( data );
      if( length < 0 )
        break;
      byte[] newImageArr = new byte[imageArr.length + length];
      System.arraycopy( imageArr, 0, newImageArr, 0, imageArr.length );
      System.arraycopy( data, 0, newImageArr, imageArr.length, length );
      imageArr = newImageArr;
    }
    is.close();
    ImageIcon ii = new ImageIcon( imageArr );

    return ii;
  }

  /**
   * Gets the disabled version of an Icon. Every non-transparent pixel is painted dark gray, and a
   * white pixel is added diagonally below-right of it unless that pixel is already dark gray.
   * 
   * @param icon
   *          the original Icon
   * @return the gray Icon.
   */
  public Icon getGrayIcon( Icon icon )
  {
    if( icon == null )
      return null;
    // The icon is painted into a fixed 16x16 image; larger icons are cut off and smaller ones
    // padded with transparent pixels.
    BufferedImage bi = new BufferedImage( 16, 16, BufferedImage.TYPE_4BYTE_ABGR );
    Graphics g = bi.getGraphics();
    icon.paintIcon( null, g, 0, 0 );

    int w = bi.getWidth(), h = bi.getHeight();

    final int WHITE = 0x00ffffff;
    final int DARK_GRAY = 0x00808080;

    // Scanning from bottom-right, each white pixel lands in a row already done, so no later step
    // overwrites it with gray.
    for( int y = h - 1; y >= 0; y-- )
    {
      for( int x = w - 1; x >= 0; x-- )
      {
        int rgb = bi.getRGB( x, y );
        // Any non-zero alpha counts as visible, even a nearly transparent pixel.
        int alpha = rgb & 0xff000000;
        rgb &= 0x00ffffff;
        if( alpha != 0 )
        {
          bi.setRGB( x, y, DARK_GRAY | alpha ); // Set all pixels as gray
          if( ( y < h - 1 ) && ( x < w - 1 ) )
          { // If not an edge pixel
            // Only the RGB bits are compared, so an already grayed pixel stops the white pixel
            // whatever its alpha.
            int rgb2 = bi.getRGB( x + 1, y + 1 ) & 0x00ffffff;
            if( rgb2 == DARK_GRAY )
              continue; // If the diagonal pixel is gray, we're done
            // The white pixel takes the alpha of the pixel above-left of it.
            bi.setRGB( x + 1, y + 1, WHITE | alpha ); // Otherwise set it to white
          }
        }

      }
    }
    return new ImageIcon( bi );
  }

  /**
   * Loads a cursor from file. The cursor will be as large as the image which is available
   * 
   * @param name
   *          the name of the image file to be loaded
   * @param hotspot
   *          the hotspot-location of the cursor
   * @return the cursor
   */
  public Cursor buildCursorByName( String name, Point hotspot, int scale ) throws IOException
  {
    ImageIcon image = (ImageIcon) loadIconByName( name );
    if( image == null )
      return null;
    Image cursorImage = image.getImage();

    // The hotspot is passed unchanged, and the file name doubles as the cursor name.
    return Toolkit.getDefaultToolkit().createCustomCursor( cursorImage, hotspot, name );
  }

  /**
   * True only when each of the low three bytes is at most 128; the top byte is ignored. 0x808080
   * is dark, 0x818080 is not.
   */
  protected boolean isDark( int rgb )
  {
    for( int i = 0; i < 3; i++ )
    {
      if( ( rgb & 0xff ) > 128 )
        return false;
      rgb = rgb >> 8;
    }

    return true;
  }

  /**
   * Sets the default IconHandler.
   */
  public static void setDefaultIconHandler( IconHandler iconHandler )
  {
    defaultIconHandler = iconHandler;
  }

  /**
   * Gets the default IconHandler.<br>
   * NOTE: Applet or Application programs should create their own IconHandler according to their
   * installation environments.
   */
  public static IconHandler getDefaultIconHandler()
  {
    return defaultIconHandler;
  }

  /**
   * Sets the PropertyResourcBundle.
   * 
   * @param resources
   *          the resources to set
   */
  public void setResources( PropertyResourceBundle resources )
  {
    this.resources = resources;
  }

  public void setDebug( boolean d )
  {
    debug = d;
  }

  public void setImageFolder( String folder )
  {
    imageFolder = folder;
  }
}
