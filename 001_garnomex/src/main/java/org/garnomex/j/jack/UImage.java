package org.garnomex.j.jack;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;

import org.garnomex.c.jack.UImageIF;
import org.garnomex.c.uGraphics.ImageArea;
import org.garnomex.c.uGraphics.UColorRaster;
import org.garnomex.c.uGraphics.UGraphicsItem;
import org.garnomex.c.uUtils.ResFactory;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A TFYH image. An image is an object that can be drawn. Why not just "bImage".
 * Let us reserve this name in the stack for "buffered image". This is more a
 * "synchronized image".
 */
public class UImage implements UImageIF {

  /**
   * Preset for a buffered image (off-screen content), which should be
   * arbitrarily sized and ready to take and show the screen content. It
   * includes an alpha channel.
   */
  final static public int DEFAULT_BUFFERED_IMAGE_TYPE = BufferedImage.TYPE_INT_ARGB;

  /**
   * Representation of "no filling" for fillImage
   */
  public final static int FILL_NONE = 0;

  /**
   * Fill mode for black.
   */
  private static final int FILL_BLACK = 1;

  /**
   * Fill mode for gray.
   */
  private static final int FILL_GRAY = 2;

  /**
   * Fill mode for white.
   */
  private static final int FILL_WHITE = 3;

  /**
   * Fill mode for grid.
   */
  public final static int FILL_CHECKERBOX = 4;

  /**
   * The component that asks to load the image from a resource.
   */
  private Object caller;

  /**
   * Path to the resource, which is to be loaded (e.g. images, audio). Without
   * leading '/' but within the appropriate folder of the machine.
   */
  private final String resourcePath;

  /**
   * The file in the non-volatile store to load the image from. If this name is
   * set, the resourcePath is "null".
   */
  private String filePath;

  /**
   * The last modification time of the file at its creation or last load. To be
   * used for re-loads, when the file at filePath has been modified.
   */
  private long fileLastModified;

  /**
   * The image itself as AWT buffered image.
   */
  private BufferedImage image;

  /**
   * Construct an empty image. It has a min size of 1x1 pixel and 'load()' will
   * have zero effect.
   */
  public UImage() {
    // A premultiplied 1x1 placeholder. With caller and filePath null, loadImage leaves it
    // untouched.
    image = new BufferedImage(1, 1, BufferedImage.TYPE_4BYTE_ABGR_PRE);
    caller = null;
    resourcePath = null;
    filePath = null;
    fileLastModified = 0;
  }

  /**
   * Construct an image based on the AWT bufferdImage. It creates a deep copy.
   * The UImage actually can be used as synchronized image, a concept to be used
   * for the manipulation of the content.
   *
   * @param bufferedImage
   *          image
   */
  public UImage(BufferedImage bufferedImage) {
    // The pixels are drawn into a fresh image of the same type, so later changes to the argument
    // do not reach this image.
    BufferedImage b = new BufferedImage(bufferedImage.getWidth(), bufferedImage.getHeight(),
        bufferedImage.getType());
    Graphics g = b.getGraphics();
    g.drawImage(bufferedImage, 0, 0, null);
    g.dispose();
    this.image = b;
    caller = null;
    resourcePath = null;
    filePath = null;
    fileLastModified = 0;
  }

  /**
   * Construct an image based on an PNG byte array. It creates a deep copy.
   * 
   * @param rawFile
   *          image byte array coded as PNG.
   */
  public UImage(byte[] rawFile) {
    ByteArrayInputStream buf = new ByteArrayInputStream(rawFile);
    // If reading throws, this 1x1 placeholder stays. ImageIO.read returns null when no reader
    // recognises the bytes, and the image is then null; getWidth and getHeight then report 0.
    BufferedImage bufferedImage = new BufferedImage(1, 1, DEFAULT_BUFFERED_IMAGE_TYPE);
    try {
      bufferedImage = javax.imageio.ImageIO.read(buf);
    } catch (IOException e) {
      System.out.println(
          " #ERROR. UImage(byte[] rawFile) constructor failed read image from byte buffer. ");

    }
    this.image = bufferedImage;
    caller = null;
    resourcePath = null;
    filePath = null;
    fileLastModified = 0;
  }

  /**
   * Construct an image based on a filePath. Basically this is a not yet loaded
   * image version, which allows a repeated loading with reloading if the last
   * modification time changed.
   *
   * @param filePath
   *          Path to the resource, which is to be loaded (e.g. images, audio).
   *          Without leading '/' but within the appropriate folder of the
   *          machine.
   */
  public UImage(String filePath) {
    // Nothing is read here. The image stays null until loadImage or getImage, and fileLastModified
    // 0 makes the first load happen.
    caller = null;
    resourcePath = null;
    this.filePath = filePath;
    fileLastModified = 0;
  }

  /**
   * Construct an image based on a resource. Basically this is a not yet loaded
   * image. It also allows load on demand and supports pre-filling.
   *
   * @param caller
   *          The component that asks to load the image from a resource. Should
   *          be "this" from the calling UModule.
   * @param resourcePath
   *          the resourcePath is the path to the image content. It is
   *          deliberately neither a File nor an URL construct. It begins without
   *          terminating "/", i.e. with the folder beneath the basic path for
   *          resources. It ends with the file name without extension, ".png" is
   *          appended. If there is no resource found at the provided path, a
   *          placeholder image is loaded instead to allow testing of the
   *          presence and correct indication of where to place the image file.
   */
  public UImage(Object caller, String resourcePath) {
    this.caller = caller;
    // ".png" is always appended, so the path must be given without extension.
    this.resourcePath = resourcePath + ".png";
    filePath = null;
    fileLastModified = 0;
  }

  /**
   * Load the image as defined in the constructors: either from a prefill, a ImgLoadable resource, or from a
   * defined file in the non-volatile memory. Decoding any file format such as
   * jpeg, png, tiff, gif or bmp is done by AWT. If prefill is set, the
   * image-parameters (except the resource path) are taken from the prefill, not
   * those set in the constructor. This is actually a way to fill an element of
   * this plugin with things loaded at a higher level prior to using it.
   * 
   * @param prefill
   *          an UImage, which contains the bufferedImage and some more
   *          information. The information in here is maintained from the
   *          prefill. May be null for other cases.
   */
  @Override
  public UImageIF loadImage(UImageIF prefill) {
    // A UImage prefill wins, then a resource (caller set), then a file path. A prefill of another
    // UImageIF type is ignored. resourcePath is final and keeps the constructor's value.
    if ((prefill != null) && (prefill instanceof UImage)) {
      UImage forCopy = (UImage) prefill;
      this.image = deepCopy(forCopy.image);
      this.caller = forCopy.caller;
      this.filePath = forCopy.filePath;
      this.fileLastModified = forCopy.getFileLastModified();
    } else if (caller != null) {
      // A path without a leading '/' is resolved by getResource relative to the package of the
      // caller's class.
      URL resURL = caller.getClass().getResource(this.resourcePath);
      ImageIcon icon;
      // A missing resource loads a 128-pixel placeholder icon instead, so the image is not left
      // empty.
      if (resURL == null) {
        icon = new ImageIcon(
            (BufferedImage) ResFactory.MainImage.CONSTRUCTION.getIcon(JackJ.jack, 128, false).getImage());
        System.out.println("(j.UImage): Image resource not found in " + caller.getClass() + ": "
            + this.resourcePath);
      } else {
        icon = new ImageIcon(resURL);
      }
      // Drawing the icon into a new image always yields TYPE_INT_ARGB, whatever the resource
      // format. Unlike a file, a resource is reloaded on every call.
      this.image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), DEFAULT_BUFFERED_IMAGE_TYPE);
      Graphics g = this.image.getGraphics();
      g.drawImage(icon.getImage(), 0, 0, icon.getIconWidth(), icon.getIconHeight(), null);
      g.dispose();
    } else if (filePath != null) {
      // File.lastModified gives 0 for a missing file, so a missing file never replaces a loaded
      // image. A reload happens only when the image is null or the file is newer than at the last
      // load.
      long fsLm = new File(filePath).lastModified();
      if ((fsLm <= fileLastModified) && (image != null))
        return this;
      fileLastModified = fsLm;
      image = readUprightImage(filePath);
    }
    return this;
  }

  /**
   * Create a resized version of an AWT buffered image. This is a fast non
   * restoring method allowing algorithms, which operate in different resolutions.
   * @param src
   *          The source image.
   * @param targetPics
   *          The target size - better: area of the resized version.
   * @param shrinkOnly
   *          if true, the image will not be enlarged, but only shrunk down to
   *          the targetPics. Interesting for creating previews for a display,
   *          while smaller images should be shown not interpolated and not
   *          zoomed.
   * @return the resized AWT buffered image. If no resize was required, the same
   *         image will be returned.
   */
  public static BufferedImage getScaledInstance(BufferedImage src, int targetPics, boolean shrinkOnly) {
    // targetPics is clamped to 100..10,000,000, even before the null check. The scale keeps the
    // aspect ratio: w=4000, h=3000 and targetPics=1,200,000 give resize=sqrt(10)≈3.162 and 1264 x
    // 948.
    targetPics = targetPics < 100 ? 100 : ((targetPics > 10000000) ? 10000000 : targetPics);
    if (src == null)
      return null;
    int w = src.getWidth();
    int h = src.getHeight();
    double resize = Math.sqrt((1.0 * w * h) / targetPics);
    int wNew = (int) (w / resize);
    int hNew = (int) (h / resize);
    BufferedImage target;
    // With shrinkOnly and resize <= 1, the source object itself is returned, so changes to the
    // result reach the source.
    if ((resize > 1) || (!shrinkOnly)) {
      target = new BufferedImage(wNew, hNew, src.getType());
      Graphics g = target.getGraphics();
      // drawImage returns false while the pixels are not yet complete, and the loop repeats the
      // draw until it reports completion.
      while (!g.drawImage(src, 0, 0, wNew, hNew, null))
        System.out.println("'resizeBImg' waiting for 'drawImage' to finish...");
      g.dispose();
    } else {
      target = src;
    }
    return target;
  }

  /**
   * Create a spin-rotated version of an AWT buffered image. The target is
   * provided by the calling instance so that e.g. in loops it can be re-used
   * without allocating and deallocating the memory all the time. Therefore, the
   * given spinCache image must have the same dimensions as the source.
   * 
   * @param src
   *          the source image, which will be rotated
   * @param spinCache
   *          the spun target image, which may be reused from another instance or
   *          null, if it is to be created
   * @param degrees
   *          to rotate [1/360 = 2PI]. right hand coordinates, hence
   *          counterclockwise / left hand: -degrees results in clockwise.
   * @return the spun version
   */
  private static BufferedImage rotateBimg(BufferedImage src, BufferedImage spinCache, double degrees) {
    double angle = Math.toRadians(degrees);
    // The rotation is about the source centre and the result keeps the source size, so corners
    // turning outside are cut off. Callers therefore crop a square at least as large as the
    // selection diagonal before rotating.
    AffineTransform affineTransform = AffineTransform.getRotateInstance(angle, src.getWidth() / 2,
        src.getHeight() / 2);
    spinCache = initOrClearBi(spinCache, src.getWidth(), src.getHeight());
    Graphics2D g = (Graphics2D) spinCache.getGraphics();
    g.setTransform(affineTransform);
    while (!g.drawImage(src, 0, 0, null))
      System.out.println("'rotateImage' waiting for 'drawImage' to finish...");
    g.dispose();
    return spinCache;
  }

  /**
   * Create a spin-rotated version of an AWT buffered image. Only spin by suitable
   * n*90 degrees following the exif rules.
   * 
   * @param src
   *          the source image, which will be rotated
   * @param clockwise
   *          if true, the resulting image is to look 90deg. in clockwise
   *          direction. This corresponds to exif orientation = 6. Otherwise anti
   *          clockwise or exif orientation = 8
   * @return the spun version
   */
  public static BufferedImage rotate90Bimg(BufferedImage src, boolean clockwise) {
    double angle = clockwise ? (Math.PI / 2.0) : (-Math.PI / 2.0);
    // The target is h x w. Rotating about (c, c) maps (x, y) to (2c - y, x) for the clockwise turn
    // with c = h/2, and to (y, 2c - x) for the other turn with c = w/2. This places the content in
    // the target's range: a 400 x 300 source fills a 300 x 400 target.
    int center = clockwise ? (src.getHeight() / 2) : (src.getWidth() / 2);
    AffineTransform affineTransform = AffineTransform.getRotateInstance(angle, center, center);
    // The BufferedImage constructor rejects TYPE_CUSTOM, so the source must have a predefined
    // type.
    BufferedImage rotatedImage = new BufferedImage(src.getHeight(), src.getWidth(), src.getType());
    Graphics2D g = (Graphics2D) rotatedImage.getGraphics();
    g.setTransform(affineTransform);
    while (!g.drawImage(src, 0, 0, null))
      System.out.println("'rotate90Image' waiting for 'drawImage' to finish...");
    g.dispose();
    return rotatedImage;
  }

  /**
   * Rotate the bImage.
   * 
   * @param src
   *          image from AWT
   * @param orientation
   *          orientation flag from ExIf data
   * @return the spun image
   */
  private static BufferedImage putUprightBimg(BufferedImage src, int orientation) {
    // Only 6 and 8 are turned. 1, the mirrored and half-turn values, and -1 for a missing tag all
    // return the source unchanged.
    switch (orientation) {
    case 1: // normal
      return src;
    case 6: // right side up
      return rotate90Bimg(src, true);
    case 8: // right side down
      return rotate90Bimg(src, false);
    default: // all upside down versions of the other three normal versions.
      return src;
    }
  }

  /**
   * Return the orientation of the respective file. The standard allows
   * <code> 1 = The 0th row is at the visual top of the image, and the 0th column is the visual left-hand side.
     2 = The 0th row is at the visual top of the image, and the 0th column is the visual right-hand side.
     3 = The 0th row is at the visual bottom of the image, and the 0th column is the visual right-hand side.
     4 = The 0th row is at the visual bottom of the image, and the 0th column is the visual left-hand side.
     5 = The 0th row is the visual left-hand side of the image, and the 0th column is the visual top.
     6 = The 0th row is the visual right-hand side of the image, and the 0th column is the visual top.
     7 = The 0th row is the visual right-hand side of the image, and the 0th column is the visual bottom.
     8 = The 0th row is the visual left-hand side of the image, and the 0th column is the visual bottom.
</code> The processor wants modes 1.6 and 1.8 only. Taking all other modes as 1.
   */
  public static BufferedImage putUprightBimg(BufferedImage src, IIOMetadata md) {
    switch (getOrientation(md)) {
    case 1:// normal
      return src;
    case 6: // right side up
      return rotate90Bimg(src, true);
    case 8: // right side down
      return rotate90Bimg(src, false);
    default: // all upside down versions of the other three normal versions
      return src;
    }
  }

  /**
   * Allow restoring of the original orientation, e.g. for writing the file.
   */
  public static BufferedImage restoreOrientationBimg(BufferedImage src, int orientation) {
    // This is the inverse of putUprightBimg: 6 is undone anticlockwise and 8 clockwise. Calling
    // both with the same value gives the starting orientation.
    switch (orientation) {
    case 1:// normal
      return src;
    case 6: // perform down turn if image has be turned up
      return rotate90Bimg(src, false);
    case 8: // perform up turn if image has been turned down
      return rotate90Bimg(src, true);
    default: // all upside down versions of the other three normal versions.
      return src;
    }
  }

  /**
   * Set the color raster of the image. The image almost always results as
   * TYPE_INTEGER_ARGB, as the color data both contain alpha and are integer
   * coded.
   * 
   * @param colRaster
   *          the color raster to be set.
   */
  @Override
  public void putRaster(UColorRaster colRaster) {
    int w = colRaster.getRasterWidth();
    int h = colRaster.getRasterHeight();
    int size = w * h;
    // The masks read each int as 0xAARRGGBB, the layout of TYPE_INT_ARGB. The data array must hold
    // at least w*h ints.
    image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    DataBufferInt buffer = new DataBufferInt(colRaster.getData(), size, 0);
    int[] bitMask = { 0xff0000, 0xff00, 0xff, 0xff000000 };
    SinglePixelPackedSampleModel sampleModel = new SinglePixelPackedSampleModel(DataBuffer.TYPE_INT, w, h, bitMask);
    WritableRaster iRaster = Raster.createWritableRaster(sampleModel, buffer, null);
    image.setData(iRaster);
  }

  /**
   * Get the image as color raster. 
   * @return the image as color raster.
   */
  @Override
  public UColorRaster getRaster() {
    if (image == null)
      return new UColorRaster(0, 0);
    // getRGB converts every pixel to non-premultiplied sRGB ARGB, whatever the stored type.
    int[] imagePixelData = new int[image.getWidth() * image.getHeight()];
    image.getRGB(0, 0, image.getWidth(), image.getHeight(), imagePixelData, 0, image.getWidth());
    UColorRaster colRaster = new UColorRaster(getWidth(), getHeight());
    colRaster.putData(imagePixelData);
    return colRaster;
  }

  public static void fillBackground(BufferedImage src, int fillMode) {
    int srcW = src.getWidth();
    int srcH = src.getHeight();
    Graphics g = src.getGraphics();
    if (g == null)
      return;
    // FILL_NONE and unknown modes draw nothing.
    switch (fillMode) {
    case UImage.FILL_BLACK:
      g.setColor(Color.BLACK);
      g.fillRect(0, 0, srcW, srcH);
      break;
    case UImage.FILL_GRAY:
      g.setColor(Color.GRAY);
      g.fillRect(0, 0, srcW, srcH);
      break;
    case UImage.FILL_WHITE:
      g.setColor(Color.WHITE);
      g.fillRect(0, 0, srcW, srcH);
      break;
    case UImage.FILL_CHECKERBOX:
      // The pattern is 16 x 16 squares in two greys, light where column and row parity differ.
      // Squares at the right and bottom edge are cut to fit: width 40 gives columns at 0, 16 and
      // 32, the last 8 wide.
      int sqrw = 16;
      int sqrh = 16;
      boolean xOdd = true;
      boolean yOdd = true;
      for (int x = 0; x < srcW; x += sqrw) {
        xOdd = !xOdd;
        // sqrh is reset for each column because the previous column's bottom row may have
        // shortened it. sqrw only shrinks in the last column and needs no reset.
        sqrh = 16;
        yOdd = true;
        for (int y = 0; y < srcH; y += sqrh) {
          yOdd = !yOdd;
          if (xOdd != yOdd)
            g.setColor(new Color(0xffe7e7e7));
          else
            g.setColor(new Color(0xffcfcfcf));
          if (x + sqrw > srcW)
            sqrw = srcW - x;
          if (y + sqrh > srcH)
            sqrh = srcH - y;
          g.fillRect(x, y, sqrw, sqrh);
        }
      }
      break;
    default:
      break;
    }
    g.dispose();
  }

  @Override
  public void fillImage(int fillMode) {
    fillBackground(image, fillMode);
  }

  @Override
  public void setPixel(int x, int y, int color) {
    image.setRGB(x, y, color);
  }

  @Override
  public int getPixel(int x, int y) {
    return image.getRGB(x, y);
  }

  /**
   * Initialize the "buffered image" target image for being a fresh transparent
   * image with a certain size. <br>
   * It is also generated, if the image is needed in order to <br>
   * do fixed repeated image processing on an image with steadily unchanged size.
   * In this case using a cache image avoids re-creating and garbage collecting
   * such a buffered image for each process repetition.
   * 
   * @param cache
   *          the onjected cache for the buffered image or null, if such has to
   *          be created.
   * @param w
   *          width of the expected image.
   * @param h
   *          height of the expected image.
   * @return a cleared cache image of the right size: the given cache itself, if
   *         it has the right size. Otherwise a new buffered image is returned.
   */
  private static BufferedImage initOrClearBi(BufferedImage cache, int w, int h) {
    // (re-) Allocate or clear the caches as far as required.
    // If a (re-)allocation is desired on every image, which should be
    // read, the memory management overhead is too big.
    if ((cache == null) || (cache.getWidth() != w) || (cache.getHeight() != h))
      cache = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB_PRE);
    // Whether reused or new, the cache is cleared to fully transparent.
    clear(cache);
    return cache;
  }

  /**
   * Create a deep copy from AWT buffered image.
   * 
   * @param bi
   *          source
   * @return copy having same properties in a separate memory area.
   */
  public static BufferedImage deepCopy(BufferedImage bi) {
    // copyData(null) allocates a new raster, so the copy shares no pixel memory. The colour model
    // and premultiplication state are kept.
    ColorModel cm = bi.getColorModel();
    boolean isAlphaPremultiplied = cm.isAlphaPremultiplied();
    WritableRaster raster = bi.copyData(null);
    return new BufferedImage(cm, raster, isAlphaPremultiplied, null);
  }

  public static void clear(BufferedImage src) {
    // AlphaComposite.Clear writes zero colour and zero alpha regardless of the paint, so this
    // empties the image rather than painting over it.
    Graphics2D graphics = src.createGraphics();
    graphics.setComposite(AlphaComposite.Clear);
    graphics.fillRect(0, 0, src.getWidth(), src.getHeight());
    graphics.dispose();
  }

  /**
   * Create a cropped version of an ImgDescriptor image with a certain selection.
   *
   * @param selection
   *          the selection in a source image, which allows an image with various
   *          image sizes to supply parameters for the same report, i.e.
   *          defaulting to a rectangular area in the center of the image with
   *          25% size, but adaptable to a certain image layout.
   * @return the image area, which is selected or its rotated caller, if there is
   *         a spin angle set.
   */
  public static BufferedImage cropSelectionBimg(BufferedImage src, ImageArea selection) {
    int selW = selection.getWidth();
    int selH = selection.getHeight();
    // simple non-spun case
    if (selection.noSpin())
      return cropRectangleBimg(src, selection.getX0(), selection.getY0(), selW, selH);
    // for a spun case, take a central square image section at least as large as
    // the selection box diagonal, crop it and rotate it
    ImageArea fssw = selection.getFullSpinSquareSelection(null);
    int sqrWH = fssw.getWidth();
    BufferedImage cropCache = initOrClearBi(null, sqrWH, sqrWH);
    // square selection from center with a space for rotation
    cropCache = cropRectangleBimg(src, fssw.getX0(), fssw.getY0(), sqrWH, sqrWH);
    BufferedImage spinCache = initOrClearBi(null, sqrWH, sqrWH);
    spinCache = rotateBimg(cropCache, spinCache, selection.getSpin());
    // The square is centred on the selection, so the selection starts at ((sqrWH - selW)/2, (sqrWH
    // - selH)/2) after rotation; a 150 square and a 100 x 60 selection give (25, 45). getSubimage
    // shares pixels with spinCache.
    return spinCache.getSubimage((sqrWH - selW) / 2, (sqrWH - selH) / 2, selW, selH);
  }

  /**
   * Find tree nodes recursively in the exif data informations, with a given node
   * name. Usually it should be called with the root node and find the right ones
   * automatically. The standard java xml libraries failed, as the structure of the
   * non standardised image data varies.
   * 
   * @param parent
   *          the node to start the search at
   * @param foundNodes
   *          the list to which the found nodes are added
   * @param wantedNode
   *          the node name to look for
   * @return the list of found nodes
   */
  private static List<Node> findNodes(Node parent, List<Node> foundNodes, String wantedNode) {
    // This is a depth-first walk over attribute nodes and children. Matches are appended to
    // foundNodes in document order, and the same list is returned.
    if (parent == null)
      return foundNodes;
    if (wantedNode.equals(parent.getNodeName()))
      foundNodes.add(parent);
    if (parent.hasAttributes()) {
      NamedNodeMap attr = parent.getAttributes();
      for (int i = 0; i < attr.getLength(); i++) {
        foundNodes = findNodes(attr.item(i), foundNodes, wantedNode);
      }
    }
    for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
      foundNodes = findNodes(child, foundNodes, wantedNode);
    }
    return foundNodes;
  }

  /**
   * Helper function, which works according to the Exif standard, "Byte Aligning
   * for the start of Interchange format data follows the TIFF fashion" in order
   * to extract the orientation from the Ext Data container. Called by
   * getOrientation. Checks for "Exif" first 6 bytes.
   * 
   * @param exifData
   *          Exif file data
   * @return an orientation value as specified:<code> 1 = The 0th row is at the visual top of the image, and the 0th column is the visual left-hand side.
     2 = The 0th row is at the visual top of the image, and the 0th column is the visual right-hand side.
     3 = The 0th row is at the visual bottom of the image, and the 0th column is the visual right-hand side.
     4 = The 0th row is at the visual bottom of the image, and the 0th column is the visual left-hand side.
     5 = The 0th row is the visual left-hand side of the image, and the 0th column is the visual top.
     6 = The 0th row is the visual right-hand side of the image, and the 0th column is the visual top.
     7 = The 0th row is the visual right-hand side of the image, and the 0th column is the visual bottom.
     8 = The 0th row is the visual left-hand side of the image, and the 0th column is the visual bottom.
</code> The processor wants modes 1.6 and 1.8 only.
   */
  private static int findOrientation(byte[] exifData) throws IllegalArgumentException {
    ByteBuffer buf = ByteBuffer.wrap(exifData);
    /* read the TIFF header */
    int exifStartInt = 0;
    int exifStartShort = 0;
    try {
      // ByteBuffer reads big-endian by default, so the header is compared as one 4-byte constant
      // followed by two zero bytes. Data shorter than 6 bytes returns -1 instead of throwing.
      exifStartInt = buf.getInt();
      exifStartShort = buf.getShort();
    } catch (Exception e) {
      return -1;
    }
    if (exifStartInt != 0x45786966 || exifStartShort != 0) {
      throw new IllegalArgumentException("Invalid EXIF Header!");
    } else {
      // After the 6 header bytes, the buffer is sliced so that position 0 is the byte-order mark,
      // because every IFD offset in the TIFF structure counts from there. The slice starts
      // big-endian again, and the order chosen below applies to all later reads.
      buf = buf.slice(); // create new slice
      /* read the byte order */
      short byteOrder = buf.getShort();
      // 0x4D4D selects big-endian and 0x4949 little-endian reads for the rest of the structure.
      // Any other value throws, which getOrientation turns into orientation 1.
      switch (byteOrder) {
      case 0x4D4D:
        buf.order(ByteOrder.BIG_ENDIAN);
        break;
      case 0x4949:
        buf.order(ByteOrder.LITTLE_ENDIAN);
        break;
      default:
        throw new IllegalArgumentException("Invalid byte order!");
      }
      /* now we pass to IFDs. So, check magic number */
      if (buf.getShort() != 0x002A) {
        // The magic number 0x002A must follow the byte-order mark and is read in the chosen order.
        // The next int is the offset of the first IFD, and the short found there is the tag count,
        // read as unsigned.
        throw new IllegalArgumentException("Invalid TIFF Header!");
      }

      /* at 4th byte we have the offset of the IFD */
      buf.position(buf.getInt());
      /* now read the entries */
      int numOfTags = ((int) buf.getShort()) & 0x0000FFFF;
      // Each IFD entry is 12 bytes: tag (2), type (2), count (4) and value (4). After the tag, 6
      // bytes skip type and count to reach the value; otherwise 10 bytes skip to the next tag.
      // Only the first IFD is searched. -1 means the tag is absent, and reading past the end
      // throws, which the caller maps to 1.
      for (int i = 0; i < numOfTags; i++) {
        if (buf.getShort() == 0x0112) { // tag number = Image Orientation
          buf.position(buf.position() + 6);
          // Only the low byte of the orientation short is kept; the values 1 to 8 fit into it.
          return ((int) buf.getShort()) & 0x000000FF;
        } else {
          buf.position(buf.position() + 10);
        }
      }
      return -1;
    }
  }

  /**
   * Extract an orientation value as specified:<code> 1 = The 0th row is at the visual top of the image, and the 0th column is the visual left-hand side.
     2 = The 0th row is at the visual top of the image, and the 0th column is the visual right-hand side.
     3 = The 0th row is at the visual bottom of the image, and the 0th column is the visual right-hand side.
     4 = The 0th row is at the visual bottom of the image, and the 0th column is the visual left-hand side.
     5 = The 0th row is the visual left-hand side of the image, and the 0th column is the visual top.
     6 = The 0th row is the visual right-hand side of the image, and the 0th column is the visual top.
     7 = The 0th row is the visual right-hand side of the image, and the 0th column is the visual bottom.
     8 = The 0th row is the visual left-hand side of the image, and the 0th column is the visual bottom.
</code> The processor wants modes 1.6 and 1.8 only.
   */
  public static int getOrientation(IIOMetadata md) {
    // md must not be null. The tree is taken in the reader's native format and searched for nodes
    // named "unknown".
    Node root = md.getAsTree(md.getNativeMetadataFormatName());
    byte[] exifData = null;
    for (Node unknownNode : findNodes(root, new ArrayList<Node>(2), "unknown")) {
      Node marker = unknownNode.getAttributes().item(0);
      // The first attribute of each node is taken as the marker number, 225 being 0xE1. Only the
      // first matching node is used, and its user object is taken as the Exif bytes.
      if (marker.getNodeValue().equals("225")) { // EXIF Binary Data marker 0xE1
        exifData = (byte[]) ((IIOMetadataNode) unknownNode).getUserObject();
        break;
      }
    }
    // Without Exif bytes, or with an invalid header, the result is 1 (upright). A missing
    // orientation tag passes through as -1, which the rotation switches treat like 1.
    int orientation = -1;
    if (exifData != null) {
      try {
        orientation = findOrientation(exifData);
      } catch (Exception e) {
        orientation = 1;
      }
    } else
      orientation = 1;
    return orientation;
  }

  /**
   * Returns the first two bytes of the wrapped stream, then the JFIF bytes, then the wrapped
   * stream from its third byte on. JFIF is inserted, nothing is skipped. The block read goes
   * through the single-byte read, so it gets the JFIF bytes too.
   */
  private static class PatchInputStream extends FilterInputStream {
    private static final int[] JFIF = { 0xff, 0xe0, 0x00, 0x10, 0x4a, 0x46, 0x49, 0x46, 0x00, 0x01, 0x02, 0x00, 0x00,
        0x01, 0x00, 0x01, 0x00, 0x00 };
    int position = 0;

    public PatchInputStream(InputStream in) {
      super(in);
    }

    @Override
    public int read() throws IOException {
      int result;
      // position counts every byte returned, inserted ones included. Positions 2 to 2 +
      // JFIF.length - 1 come from the table and do not advance the wrapped stream.
      if (position < 2) {
        result = in.read();
      } else if (position < 2 + JFIF.length) {
        result = JFIF[position - 2];
      } else {
        result = in.read();
      }
      position++;
      return result;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      int count = 0;
      while (count < len) {
        int c = read();
        if (c < 0)
          break;
        b[off + count++] = (byte) c;
      }
      return ((count == 0) && (len > 0)) ? -1 : count;
    }
  }

  /**
   * Fake the ImageInputStream with the missing JFIF-header that causes Java
   * read() to fail.
   * 
   * @param jpeg
   *          the jpeg file, which should be embedded into this input stream
   * @return the image input stream containing the patched version of the file
   * @throws IOException
   */
  private static ImageInputStream patch(File jpeg) throws IOException {
    // Read whole, as closing the image input stream does not close its source stream.
    InputStream in = new ByteArrayInputStream(java.nio.file.Files.readAllBytes(jpeg.toPath()));
    in = new BufferedInputStream(in);
    in = new PatchInputStream(in);
    return ImageIO.createImageInputStream(in);
  }

  /**
   * Read the image metadata. If the reader fails with an IIOException like
   * "... without prior JFIF!", this method fakes the missing JFIF header in
   * order to read such files properly.
   * 
   * @param filePath
   *          the path of a JPEG image file.
   * @return IIOMetadata containing exif informations as defined above or null
   *         if no such Metadata could be read.
   */
  public static IIOMetadata readImgMetadata(String filePath) {
    if ((filePath == null) || filePath.isEmpty())
      return null;
    IIOMetadata metadata = null;
    File file = new File(filePath);
    ImageInputStream iis = null;
    try {
      // Any failure to open the file gives null metadata.
      iis = ImageIO.createImageInputStream(file);
    } catch (Exception e) {
      System.err.println("Workaround for java bug failed");
    }
    if (iis == null)
      return null;

    // Only the first reader that accepts the stream is tried, and only the metadata of image 0 is
    // read.
    Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
    if (readers.hasNext()) {
      ImageReader reader = readers.next();
      reader.setInput(iis, true);
      try {
        metadata = reader.getImageMetadata(0);
      } catch (IIOException iioex) {
        // Only an IIOException whose message ends with this text starts the retry. The retry
        // reopens the file through patch, because the first stream was consumed by the failed
        // attempt. Every other failure leaves the result null.
        if ((iioex.getMessage() != null) && iioex.getMessage().endsWith("without prior JFIF!")) {
          System.err.println("Trying workaround for java bug");
          System.err.println("http://bugs.sun.com/bugdatabase/view_bug.do?bug_id=4924909");
          try {
            iis.close();
            iis = patch(file);
          } catch (Exception e) {
            System.err.println("Workaround for java bug failed. Metadata patch failure.");
          }
          reader.setInput(iis);
          try {
            metadata = reader.getImageMetadata(0);
          } catch (Exception e) {
            System.err.println("Workaround for java bug failed. Patched metadata read failure.");
          }
        }
      } catch (Exception e) {
        System.err.println("Workaround for java bug failed");
      }
      reader.dispose();
    }
    try {
      iis.close();
    } catch (IOException e) {
      // already closed
    }
    return metadata;
  }

  /**
   * Return a color value from an image with (x,y) given as double. The four
   * nearest points are weighted according to their 2-distance, including the
   * alpha-channel. In all combinations values from outside of the image are
   * substituted by 0 resulting in a color-scale down at the border.
   *
   * @param src
   *          the source image.
   * @param x
   *          x position as double.
   * @param y
   *          y position as double.
   * @return the new ARGB pixel value.
   */
  private static int getRGB(BufferedImage src, double x, double y) {
    int w = src.getWidth();
    int h = src.getHeight();

    int px = (int) x;
    int py = (int) y;
    double dx2 = x - px;
    double dx2c = 1 - dx2;
    dx2 = dx2 * dx2;
    dx2c = dx2c * dx2c;
    double dy2 = y - py;
    double dy2c = 1 - dy2;
    dy2 = dy2 * dy2;
    dy2c = dy2c * dy2c;
    // These are the squared distances to the four neighbours. Within 0.01 pixel of a grid point
    // (squared distance below 0.0001), that pixel is returned as is. This also keeps the inverse
    // weights below from dividing by zero.
    if ((dx2 + dy2) < 0.0001 /* at very small difference, enable exact pixel value */)
      return isInImage(w, h, px, py) ? src.getRGB(px, py) : 0;
    if ((dx2c + dy2) < 0.0001)
      return isInImage(w, h, px + 1, py) ? src.getRGB(px + 1, py) : 0;
    if ((dx2c + dy2c) < 0.0001)
      return isInImage(w, h, px + 1, py + 1) ? src.getRGB(px + 1, py + 1) : 0;
    if ((dx2 + dy2c) < 0.0001)
      return isInImage(w, h, px, py + 1) ? src.getRGB(px, py + 1) : 0;
    // now the target pixel is really in-between
    int rgbTL = 0;
    int rgbTR = 0;
    int rgbBR = 0;
    int rgbBL = 0;
    // pixels outside the image keep the value 0
    try {
      rgbTL = src.getRGB(px, py);
    } catch (Exception x0y0) {
    }
    try {
      rgbTR = src.getRGB(px + 1, py);
    } catch (Exception x0y0) {
    }
    try {
      rgbBR = src.getRGB(px + 1, py + 1);
    } catch (Exception x0y0) {
    }
    try {
      rgbBL = src.getRGB(px, py + 1);
    } catch (Exception x0y0) {
    }

    // The weights are inverse squared distances. Example x=10.25, y=5.0: TL 1/0.0625=16, TR
    // 1/0.5625≈1.78, BR 1/1.5625=0.64, BL 1/1.0625≈0.94, so TL contributes about 83 percent. Each
    // channel is a weighted mean of values in 0..255 and stays in that range, so the shifted parts
    // do not overlap.
    double dTL = dx2 + dy2;
    double dTR = dx2c + dy2;
    double dBR = dx2c + dy2c;
    double dBL = dx2 + dy2c;
    double denominator = 1 / dTL + 1 / dTR + 1 / dBR + 1 / dBL;
    double alpha = (((rgbTL >> 24) & 0x000000ff) / dTL + ((rgbTR >> 24) & 0x000000ff) / dTR
        + ((rgbBR >> 24) & 0x000000ff) / dBR + ((rgbBL >> 24) & 0x000000ff) / dBL) / denominator;
    double red = (((rgbTL >> 16) & 0x000000ff) / dTL + ((rgbTR >> 16) & 0x000000ff) / dTR
        + ((rgbBR >> 16) & 0x000000ff) / dBR + ((rgbBL >> 16) & 0x000000ff) / dBL) / denominator;
    double green = (((rgbTL >> 8) & 0x000000ff) / dTL + ((rgbTR >> 8) & 0x000000ff) / dTR
        + ((rgbBR >> 8) & 0x000000ff) / dBR + ((rgbBL >> 8) & 0x000000ff) / dBL) / denominator;
    double blue = (((rgbTL) & 0x000000ff) / dTL + ((rgbTR) & 0x000000ff) / dTR + ((rgbBR) & 0x000000ff) / dBR
        + ((rgbBL) & 0x000000ff) / dBL) / denominator;
    return (((int) alpha) << 24) + (((int) red) << 16) + (((int) green) << 8) + (int) blue;
  }

  /**
   * Check whether a position given as int is inside an image of the given size.
   *
   * @param w image width
   * @param h image height
   * @param x x pos as integer
   * @param y y-pos as integer
   * @return true, if the position is inside the image.
   */
  private static boolean isInImage(int w, int h, int x, int y) {
    return (x >= 0) && (x < w) && (y >= 0) && (y < h);
  }


  /**
   * Create a color value from a given one by adjusting contrast, brightness and
   * gamma. r, g, b are added first, then the quantities are multiplied with
   * the contrast and then 0.5 is added. Finally, now inside the 0..1 quantities
   * are represented, the brightness is added. Afterwards any under- or overflow
   * above 1 and below 0 results in the corresponding Maximum and Minimum value.
   * The gamma correction now is done on the r, g and b separately. The alpha
   * channel is not adjusted.
   *
   * @param rgb
   *          value
   * @param red
   *          add, if aColor.isRed
   * @param green
   *          add, if aColor.isGreen
   * @param blue
   *          add, if aColor.isBlue
   * @param contrast
   *          multiply this to r, g, b values
   * @param brightness
   *          add this to all values
   * @param gamma
   *          curve strength
   * @param gammaGreen
   *          curve strength for green, (preferably gammaRed * gammaBlue)
   * @param gammaBlue
   *          curve strength for blue
   * @param blueCorrection
   *          if true, the blue value is adjusted down if used on reddish areas
   *          to solve the problem, that in increased contrast images reddish
   *          areas become blueish.
   * @return adjusted value.
   */
  private static int modifyPixel(int rgb, double red, double green, double blue, double contrast, double brightness,
      double gamma, double gammaGreen, double gammaBlue, boolean blueCorrection) {
    // apply RGB
    double redD = ((rgb >> 16) & 0x000000ff) / 255.0;
    double greenD = ((rgb >> 8) & 0x000000ff) / 255.0;
    double blueD = (((rgb) & 0x000000ff)) / 255.0;
    // first change brightness and contrast
    blueD = 0.5 + contrast * (blueD + blue - 0.5) + brightness;
    // Each channel becomes 0.5 + contrast * (value + add - 0.5) + brightness, clamped to 0..1, so
    // contrast pivots around mid grey. Example: blue 128/255≈0.502 with contrast 1.2 and
    // brightness 0.1 gives 0.602; gammaBlue 0.8 then gives 0.602^0.8≈0.667, i.e. 170.
    if (blueD < 0)
      blueD = 0;
    else if (blueD > 1)
      blueD = 1;
    // secondly change gamma
    double redToGreen = redD-greenD;
    if (redToGreen<0) redToGreen = 0;
    // exp(g * log(v)) is v to the power g, and 0 is skipped because log(0) is negative infinity.
    // The curves of all three channels are applied only when gamma differs from 1, so at gamma 1
    // gammaGreen and gammaBlue have no effect.
    if ((gamma != 1) && (blueD> 0)) {
      // With blueCorrection the blue exponent grows with red and with the amount red exceeds
      // green. Red 1 and green 0 give gammaBlue * 1.75, and a larger exponent lowers values below
      // 1, so blue drops more in reddish pixels.
      double gammaBlueC = blueCorrection?( gammaBlue * (redD/4.0+redToGreen/2.0+1.0)):gammaBlue;
      blueD = Math.exp(gammaBlueC*Math.log(blueD));
    }
    blueD = blueD*255;
    redD = 0.5 + contrast * (redD + red - 0.5) + brightness;
    if (redD < 0)
      redD = 0;
    else if (redD > 1)
      redD = 1;
    if ((gamma != 1) && (redD> 0)) {
      redD = Math.exp(gamma*Math.log(redD));
    }
    redD = redD*255;
    greenD = 0.5 + contrast * (greenD + green - 0.5) + brightness;
    if (greenD < 0)
      greenD = 0;
    else if (greenD > 1)
      greenD = 1;
    if ((gamma != 1) && (greenD> 0)) {
      greenD = Math.exp(gammaGreen*Math.log(greenD));
    }
    greenD = greenD*255;
    // Alpha is copied unchanged; each channel is truncated to an int in 0..255 before packing.
    return (rgb & 0xff000000) + (((int) redD) << 16) + (((int) greenD) << 8) + ((int) blueD);
  }

  /**
   * Fill the target image with a perspective changed version of the source image.
   * The four corners of the resulting image are arranged into a rectangle. Do
   * not allow the edges to cross in the target.
   *
   * @param src
   *          source image to clip from.
   *
   * @param corners
   *          the four set of xy-Positions on the source image, having some area
   *          on the init-image. Mind the order: they are to be provided in the
   *          order toUpperLeft,toUpperRight,toBottomRight, toBottomLeft and thus
   *          be in an mathematical positive orientation of the corner points
   *          around the target area.
   * @param target
   *          image to clip on.
   * @param interpolate
   *          if true, the interpolated value is used, the source pixel value
   *          otherwise.
   * @param red
   *          add, if aColor.isRed
   * @param green
   *          add, if aColor.isGreen
   * @param blue
   *          add, if aColor.isBlue
   * @param contrast
   *          multiply this to r, g, b values
   * @param brightness
   *          add this to all values
   * @param gamma
   *          curve strength
   * @param gammaGreen
   *          curve strength for green
   * @param gammaBlue
   *          curve strength for blue
   * @param blueCorrection
   *          if true, the blue value is adjusted down to keep expression of
   *          "still red" when contrast is increased.
   */
  public static void drawAndTrim(BufferedImage src, int[] corners, BufferedImage target, boolean interpolate,
      double red, double green, double blue, double contrast, double brightness, double gamma, double gammaGreen,
      double gammaBlue, boolean blueCorrection) {
    int tw = target.getWidth();
    int th = target.getHeight();
    int tw1 = tw - 1;
    int th1 = th - 1;

    // corners holds x,y pairs of the source points for the target's top left, top right, bottom
    // right and bottom left corners. Each d value is that point's offset from the matching target
    // corner. Example: a target 101 wide has tw1 = 100, so dxtr = corners[2] - 100.
    int dxtl = corners[0];
    int dytl = corners[1];
    int dxtr = corners[2] - tw1;
    int dytr = corners[3];
    int dxbr = corners[4] - tw1;
    int dybr = corners[5] - th1;
    int dxbl = corners[6];
    int dybl = corners[7] - th1;

    // The four offsets are blended bilinearly over the target. Target (0,0) therefore reads source
    // (corners[0], corners[1]), and target (tw1,0) reads (corners[2], corners[3]).
    for (int lx = 0; lx < tw; lx++) {
      double rxr = lx * 1.0 / tw1;
      double rxl = 1 - rxr;
      for (int ly = 0; ly < th; ly++) {
        double ryb = ly * 1.0 / th1;
        double ryt = 1 - ryb;

        double x = lx + rxl * (dxtl * ryt + dxbl * ryb) + rxr * (dxtr * ryt + dxbr * ryb);
        double y = ly + ryt * (dytl * rxl + dytr * rxr) + ryb * (dybl * rxl + dybr * rxr);
        int sx = (int) x;
        int sy = (int) y;
        
        // we take closest pixel inside source instead of allowing in source boundaries
        
        sx = (sx < 0) ? 0 : ((sx >= src.getWidth()) ? (src.getWidth() - 1) : sx);
        sy = (sy < 0) ? 0 : ((sy >= src.getHeight()) ? (src.getHeight() - 1) : sy);
        
        // The clamp only affects the direct read. getRGB receives the unclamped x, y and counts
        // outside neighbours as transparent.
        int rgb = interpolate ? getRGB(src, x, y) : src.getRGB(sx, sy);
        target.setRGB(lx, ly, modifyPixel(rgb, red, green, blue, contrast, brightness, gamma, gammaGreen, gammaBlue,
            blueCorrection));
      }
    }
  }

  /**
   * Method to draw in a target buffered image. Both, source and target may be
   * unrotated. It creates a new cropped, resized and if necessary spun version of
   * the source image in a cache image. This is then rotated into a spun cache of
   * the target image.
   *
   * @param src
   *          image.
   * @param srcSelection
   *          on the src image. If null, the whole source is used.
   * @param target
   *          image to which to draw on.
   * @param targetSelection
   *          the area on the target to draw upon in various angles. If null, the
   *          whole target is used.
   */
  public static void drawToTarget(BufferedImage src, ImageArea srcSelection, BufferedImage target,
      ImageArea targetSelection) {
    // set a default source selection to be the whole image. No spin angle
    boolean createSSel = (srcSelection == null);
    ImageArea sSel;
    // A whole-image selection comes from the configuration root only when none is passed. Only
    // such locally created selections are disposed at the end.
    if (createSSel) {
      sSel = (ImageArea) JackJ.jack.getCfgRootItem(UGraphicsItem.IMAGE_AREA);
      sSel.setImgW(src.getWidth());
      sSel.setImgH(src.getHeight());
    } else
      sSel = srcSelection;
    // set a default target selection to be the whole image. No spin angle
    boolean createTSel = (targetSelection == null);
    ImageArea tSel;
    if (createTSel) {
      tSel = (ImageArea) JackJ.jack.getCfgRootItem(UGraphicsItem.IMAGE_AREA);
      tSel.setImgW(target.getWidth());
      tSel.setImgH(target.getHeight());
    } else
      tSel = targetSelection;
    // Create the cache for the selection area on the source with the wanted
    // spin angle. The target has been chosen to accept it in sSel.
    int sSelW = sSel.getWidth();
    int sSelH = sSel.getHeight();
    BufferedImage sSelCache = initOrClearBi(null, sSelW, sSelH);
    // A spun source selection is cut from a square of at least its diagonal, rotated by the spin,
    // and taken from the square's centre.
    if (sSel.noSpin())
      sSelCache = cropRectangleBimg(src, sSel.getX0(), sSel.getY0(), sSelW, sSelH);
    else {
      // create a square selection, which covers the selection box even if rotated
      // arbitrarily
      // that way, the dimensions of the arrays upon rotation do not matter
      ImageArea fssw = sSel.getFullSpinSquareSelection(null);
      int sqrWH = fssw.getWidth();
      int sqrX0 = (sqrWH - sSelW) / 2;
      int sqrY0 = (sqrWH - sSelH) / 2;
      BufferedImage squareCache = initOrClearBi(null, sqrWH, sqrWH);
      BufferedImage spinCache = initOrClearBi(null, sqrWH, sqrWH);
      squareCache = cropRectangleBimg(src, fssw.getX0(), fssw.getY0(), sqrWH, sqrWH);
      spinCache = initOrClearBi(spinCache, sqrWH, sqrWH);
      spinCache = rotateBimg(squareCache, spinCache, sSel.getSpin());
      sSelCache = cropRectangleBimg(spinCache, sqrX0, sqrY0, sSelW, sSelH);
    }
    // Create the cache for the selection area on the target with the wanted
    // spin angle to be able to resize with quality. The target has been chosen
    // to deliver it in tSel.
    int tSelW = tSel.getWidth();
    int tSelH = tSel.getHeight();
    BufferedImage tSelCache = initOrClearBi(null, tSelW, tSelH);
    Graphics g = tSelCache.getGraphics();
    // This single draw scales the source selection to the target selection size, which is where
    // zooming happens.
    while (!g.drawImage(sSelCache, 0, 0, tSelW, tSelH, null))
      System.out.println("'renderToTarget' waiting for 'drawImage' to finish...");
    g.dispose();
    // Paste the cropped cache to the target result position either directly
    // or via a spun square cache...
    if (tSel.noSpin()) {
      drawToTarget(tSelCache, target, tSel.getX0(), tSel.getY0());
    } else {
      // The scaled part is centred in a square, rotated by the negated target spin, and pasted so
      // that the square's centre lies over the selection. Example: x0=200, width 100 and square
      // 142 give targetX0 = 200 - 21 = 179.
      ImageArea fssw = tSel.getFullSpinSquareSelection(null);
      int sqrWH = fssw.getWidth();
      int sqrX0 = (sqrWH - tSelW) / 2;
      int sqrY0 = (sqrWH - tSelH) / 2;
      BufferedImage squareCache = initOrClearBi(null, sqrWH, sqrWH);
      drawToTarget(tSelCache, squareCache, sqrX0, sqrY0);
      BufferedImage spinCache = initOrClearBi(null, sqrWH, sqrWH);
      spinCache = rotateBimg(squareCache, spinCache, -tSel.getSpin());
      // the position of the targetXY is changed to (0/0) offset into the cache
      // center
      int targetX0 = tSel.getX0() - (sqrWH - tSel.getWidth()) / 2;
      int targetY0 = tSel.getY0() - (sqrWH - tSel.getHeight()) / 2;
      drawToTarget(spinCache, target, targetX0, targetY0);
    }
    // dispose the locally created area selections.
    if (createSSel)
      sSel.getCfg().dispose();
    if (createTSel)
      tSel.getCfg().dispose();
  }

  /**
   * Draw the source in this image with a certain selection area on this image.
   * A null area means the whole image.
   *
   * @param source
   *          The image to draw from.
   * @param srcSelection
   *          The area on the source image. Here also a spin angle may be
   *          specified. If null, the whole source will be used.
   * @param destSelection
   *          The area on this image to adjust the image to. If this is used
   *          in aspect of "magnifying glass" the source selection can be tiny
   *          and the target the full screen, which in turn would be scaled up
   *          (resize/zoom).
   */
  @Override
  public void draw(UImageIF source, ImageArea srcSelection, ImageArea destSelection) {
    if (image == null)
      return;
    // The argument's image, loaded on demand through getImage, is drawn into this image; a null
    // selection means the whole image.
    BufferedImage src = (BufferedImage) source.getImage();
    drawToTarget(src, srcSelection, image, destSelection);
  }

  /**
   * Draw directly on target at given position.
   *
   * @param src
   *          image to draw
   * @param target
   *          image to draw on
   * @param x0
   *          positon on target to draw image at
   * @param y0
   *          positon on target draw to image at
   */
  private static void drawToTarget(BufferedImage src, BufferedImage target, int x0, int y0) {
    int wTarget = target.getWidth();
    int hTarget = target.getHeight();
    // Negative x0 or y0 skip that many source columns or rows and paste at 0, while drawImage
    // clips anything past the right or bottom edge. Example: x0 = -10 with a 50 wide source pastes
    // columns 10..49 at target x 0..39.
    if (x0 >= wTarget)
      return;
    if (y0 >= hTarget)
      return;
    int x0FromSrc = 0;
    int y0FromSrc = 0;
    int x0OnTarget = x0;
    int y0OnTarget = y0;
    if (x0 < 0) {
      x0FromSrc = -x0;
      x0OnTarget = 0;
    }
    if (y0 < 0) {
      y0FromSrc = -y0;
      y0OnTarget = 0;
    }
    int wFromSrc = src.getWidth() - x0FromSrc;
    int hFromSrc = src.getHeight() - y0FromSrc;
    if (wFromSrc > wTarget)
      wFromSrc = wTarget;
    if (hFromSrc > hTarget)
      hFromSrc = hTarget;
    // final checks, then carefully do the paste
    if ((wFromSrc <= 0) || (hFromSrc <= 0))
      return;
    if ((x0OnTarget >= target.getWidth()) || (y0OnTarget >= target.getHeight()))
      return;
    Graphics g = target.getGraphics();
    try {
      // getSubimage throws if the rectangle leaves the source. This is caught and logged, and
      // nothing is drawn.
      while (!g.drawImage(src.getSubimage(x0FromSrc, y0FromSrc, wFromSrc, hFromSrc), x0OnTarget, y0OnTarget, null))
        System.out.println("'drawToTarget' waiting for 'drawImage' to finish...");
    } catch (Exception e) {
      System.out.println("Caught exception " + e.getMessage() + " in drawToTarget. x0FromSrc=" + x0FromSrc
          + ", wFromSrc=" + wFromSrc + ", " + "srcW=" + src.getWidth());
    }
    g.dispose();
  }

  @Override
  public void draw(UImageIF target, int x0, int y0) {
    // The argument's image supplies the pixels, and this image receives them at (x0, y0).
    BufferedImage tbmp = (BufferedImage) target.getImage();
    if (image == null)
      return;
    drawToTarget(tbmp, image, x0, y0);
  }

  /**
   * Create a cropped image selection from a source image into a target. The
   * selection is given by upperLeft corner, width and height. If the image is not
   * large enough, the result will be transparent in the uncovered area.
   *
   * @param src
   *          source image to clip from.
   * @param x0
   *          any int value (may be negative)
   * @param y0
   *          any int value (may be negative)
   * @param w
   *          width of image to clip. Be careful, this results in an image, which
   *          may have twice the resolution as src, therefore ensure a
   *          corresponding overall bImage limit, if you zoom the contents
   *          correspondingly.
   * @param h
   *          height of image to clip. Be careful, this results in an image, which
   *          may have twice the resolution as src, therefore ensure a
   *          corresponding overall bImage limit, if you zoom the contents
   *          correspondingly.
   * 
   * @return cropped version of the source. The bImage is empty, if the x0Y0 is
   *         beyond the source image.
   */
  private static BufferedImage cropRectangleBimg(BufferedImage src, int x0, int y0, int w, int h) {
    // The result is always w x h and transparent, and only the overlapping part of the source is
    // copied.
    BufferedImage resultCache = initOrClearBi(null, w, h);
    // check roughly whether the corner point is even inside. If not, the result
    // remains an empty image.
    if ((x0 >= src.getWidth()) || (y0 >= src.getHeight()))
      return resultCache;
    // This is clipped from top left. Careful with the offset encounters.
    int x0FromSrc = x0;
    int y0FromSrc = y0;
    int wFromSrc = w;
    int hFromSrc = h;
    int x0OnTarget = (resultCache.getWidth() - wFromSrc) / 2;
    int y0OnTarget = (resultCache.getHeight() - hFromSrc) / 2;

    // A negative x0 copies from source column 0, placed at -x0 in the result. x0 = -10 and w = 50
    // on a 40 wide source draw all 40 columns at 10..49. Right overflow is trimmed below: x0 = 30
    // and w = 50 copy 10 columns.
    if (x0FromSrc < 0) {
      wFromSrc = src.getWidth();
      x0OnTarget = -x0FromSrc;
      x0FromSrc = 0;
    }
    if (y0FromSrc < 0) {
      hFromSrc = src.getHeight();
      y0OnTarget = -y0FromSrc;
      y0FromSrc = 0;
    }
    if ((x0FromSrc + wFromSrc) >= src.getWidth())
      wFromSrc = src.getWidth() - x0FromSrc;
    if ((y0FromSrc + hFromSrc) >= src.getHeight())
      hFromSrc = src.getHeight() - y0FromSrc;
    Graphics g = resultCache.getGraphics();
    while (!g.drawImage(src.getSubimage(x0FromSrc, y0FromSrc, wFromSrc, hFromSrc), x0OnTarget, y0OnTarget, null))
      System.out.println("'cropRectangle' waiting for 'drawImage' to finish...");
    g.dispose();
    return resultCache;
  }

  /**
   * Write an image directly to a buffer. The written image is always coded in
   * PNG.
   * 
   * @param toBytes
   *          a byte buffer, which is assumed to be correctly initialized.
   * @return an empty String on success, else an error message.
   */
  @Override
  public String writeImage(ByteArrayOutputStream toBytes) {
    try {
      // This always writes PNG, whatever format the image came from; "" means success.
      ImageIO.write(image, "PNG", toBytes);
    } catch (Exception e) {
      return "writeUImage: Error. Cannot write the uImage to the provided buffer. Error: " + e.getMessage();
    }
    return "";
  }

  /**
   * Write an image to a file e.g. for publishing. An existing file at the
   * filePath will be overwritten. The uImage is not bound to the filePath,
   * which has been written.
   * 
   * @param filePath
   *          The filePath to which the image file is to be written.
   * @param asJpeg
   *          if true, the file format will be jpeg.
   * @param quality
   *          The quality from 0-1 to be used, if acquired by a JpegQualitySlider.
   * @return an empty String on success, else an error message.
   */
  @Override
  public String writeImage(String filePath, boolean asJpeg, float quality) {
    // No metadata is written and overwriting is allowed. The written path does not change this
    // image's filePath.
    if (image != null)
      return writeBImage(filePath, image, quality, null, false, asJpeg, 0);
    else
      return "writeUImage: Error. Cannot write the uImage, because the full image copy is not kept.";
  }

  /**
   * Read and return the image.
   * 
   * @param imgFpath
   *          The image file system path.
   * @return the image, or null if it could not be read.
   */
  public static BufferedImage readImage(String imgFpath) {
    try {
      return ImageIO.read(new File(imgFpath));
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Read the image and put it upright according to its ExIf orientation.
   * 
   * @param imgFpath
   *          The image file system path.
   * @return the upright image, or null if it could not be read.
   */
  public static BufferedImage readUprightImage(String imgFpath) {
    BufferedImage ret = readImage(imgFpath);
    IIOMetadata md = (ret != null) ? readImgMetadata(imgFpath) : null;
    return putUprightBimg(ret, (md != null) ? getOrientation(md) : -1);
  }

  /**
   * Write an AWT image to a file
   * 
   * @param outFpath
   *          The filePath to which the file is to be written.
   * @param outImg
   *          The image to write.
   * @param targetQuality
   *          The quality from 0-1 to be used, if acquired by a JpegQualitySlider.
   *          A default value should be 0.75.
   * @param md
   *          Metadata, which are to be embedded into the result. Null will remove
   *          it.
   * @param dontOverwrite
   *          if set, the file must be new and not overwritten.
   * @param asJpeg
   *          if set, write as jpeg
   * @param timeStamp
   *          if positive, imposed as lastModified of the written file
   * @return an empty String on success, else an error message.
   */
  public static String writeBImage(String outFpath, BufferedImage outImg, float targetQuality, IIOMetadata md,
      boolean dontOverwrite, boolean asJpeg, long timeStamp) {
    Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName(asJpeg ? "JPEG" : "PNG");
    ImageWriter writer = iter.next();
    JPEGImageWriteParam iwp = null;
    // For JPEG the Huffman tables are optimised, and a quality of 0 or below keeps the writer's
    // default compression. PNG uses default parameters.
    if (asJpeg) {
      iwp = new JPEGImageWriteParam(null);
      iwp.setOptimizeHuffmanTables(true);
      if (targetQuality > 0) {
        iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        iwp.setCompressionQuality(targetQuality);
        iwp.setOptimizeHuffmanTables(true);
      }
    }
    File outF = new File(outFpath);
    // With dontOverwrite, an existing file ends the call. Otherwise the file is deleted before the
    // new stream is opened.
    if (outF.exists() & dontOverwrite)
      return "overwrite of existing target not allowed";
    if (outF.exists())
      outF.delete();
    ImageOutputStream imageOut = null;
    try {
      imageOut = ImageIO.createImageOutputStream(new File(outFpath));
    } catch (Exception e) {
      writer.dispose();
      return "IO error creating output stream:" + e.getMessage();
    }
    if (imageOut == null) {
      writer.dispose();
      return "IO error creating output stream.";
    }
    writer.setOutput(imageOut);
    try {
      // A null md writes no metadata. The result is "" on success and a message otherwise.
      writer.write(null, new IIOImage(outImg, null, md), iwp);
    } catch (Exception e) {
      return "IO error writing output stream:" + e.getMessage();
    } finally {
      writer.dispose();
      try {
        imageOut.close();
      } catch (IOException e) {
        // nothing more to release
      }
    }
    // A timestamp of 0 or below keeps the time of writing.
    if (timeStamp > 0)
      outF.setLastModified(timeStamp);
    return "";
  }

  /**
   * Return the lastModified of the source file, if loaded from a file.
   *
   * @return file last modified time or 0, if not loaded so far.
   */
  @Override
  public long getFileLastModified() {
    return fileLastModified;
  }

  /**
   * Return the file the image is loaded from, if loaded from a file.
   *
   * @return The filePath.
   */
  @Override
  public String getFilePath() {
    return filePath;
  }

  /**
   * Return the image itself. Loads it, if not yet loaded.
   *
   * @return the buffered image.
   */
  @Override
  public Object getImage() {
    // Loads lazily. When neither caller nor file path is set, loadImage changes nothing and null
    // can be returned.
    if (image != null)
      return image;
    else
      loadImage(null);
    return image;
  }

  /**
   * @return a buffered image, which has been resized to approximately the desired
   * amount of pixels.
   */
  @Override
  public Object getScaled(int targetPics, boolean shrinkOnly) {
    // When shrinkOnly is set and the image already has at most targetPics pixels, this can return
    // the internal image itself.
    return getScaledInstance(image, targetPics, shrinkOnly);
  }
  
  /**
   * @return the selection image part of the safe image.
   */
  @Override
  public Object getSelection(ImageArea selection) {
    // This applies the logic of cropSelectionBimg to this image and returns null when no image is
    // loaded.
    if (image == null)
      return null;
    int selW = selection.getWidth();
    int selH = selection.getHeight();
    // simple non-spun case
    if (selection.noSpin())
      return cropRectangleBimg(image, selection.getX0(), selection.getY0(), selW, selH);
    // for a spun case, take a central square image section at least as large as
    // the selection box diagonal, crop it and rotate it
    ImageArea fssw = selection.getFullSpinSquareSelection(null);
    int sqrWH = fssw.getWidth();
    BufferedImage cropCache = cropRectangleBimg(image, fssw.getX0(), fssw.getY0(), sqrWH, sqrWH);
    BufferedImage spinCache = initOrClearBi(null, sqrWH, sqrWH);
    spinCache = rotateBimg(cropCache, spinCache, selection.getSpin());
    return spinCache.getSubimage((sqrWH - selW) / 2, (sqrWH - selH) / 2, selW, selH);
  }

  /**
   * Return an empty representation of the image, which can be loaded into.
   * Arguments are as in the simple "resourcePath", which is used internatlly...
   *
   * @param caller
   *          The component that asks to load the image from a resource. Should
   *          be "this" from the calling UModule.
   * @param resourcePath
   *          the resourcePath is the path to the image content. It is
   *          deliberately neither a File nor an URL construct. It begins without
   *          terminating "/", i.e. with the folder beneath the basic path for
   *          resources. It ends with the file name without extension, ".png" is
   *          appended. If there is no resource found at the provided path, a
   *          placeholder image is loaded instead to allow testing of the
   *          presence and correct indication of where to place the image file.
   * @return the UImageIF
   */
  @Override
  public UImageIF getInstance(Object caller, String resourcePath) {
    return new UImage(caller, resourcePath);
  }

  /**
   * Return an empty representation of the image, which can be loaded into.
   * Arguments are as in the simple "filePath", which is used internally...
   *
   * @param filePath
   *          Path to the resource, which is to be loaded (e.g. images, audio).
   *          Without leading / but within the appropriate folder of the machine.
   * @return the UImageIF
   */
  @Override
  public UImageIF getInstance(String filePath) {
    return new UImage(filePath);
  }

  /**
   * Return an image corresponding to the byte array in PNG format.
   * 
   * @param rawFile
   *          image byte array coded as PNG.
   * @return the UImageIF
   */
  @Override
  public UImageIF getInstance(byte[] rawFile) {
    return new UImage(rawFile);
  }

  /**
   * Return the scaled version of the image as a UImageIF.
   *
   * @return the UImageIF
   */
  @Override
  public UImageIF getScaledImage(int targetPics, boolean shrinkOnly) {
    return new UImage(getScaledInstance(image, targetPics, shrinkOnly));
  }

  /**
   * Retrieve the image width.
   *
   * @return width or 0, if no image is loaded.
   */
  @Override
  public int getWidth() {
    return ((image == null) ? 0 : image.getWidth());
  }

  /**
   * Retrieve the image height.
   *
   * @return height or 0, if no image is loaded.
   */
  @Override
  public int getHeight() {
    return ((image == null) ? 0 : image.getHeight());
  }
}
