/*
 * Declares the contract for an image object, with no tie to a user interface. Instances are built
 * from a native image object plus path, from raw file bytes or from a file path, then read or
 * changed through pixels, whole colour rasters, fills and drawing of other images. Results are
 * written to a file or byte stream, or derived by scaling, selection or cropping.
 */
package org.garnomex.c.jack;

import java.io.ByteArrayOutputStream;

import org.garnomex.c.uGraphics.ImageArea;
import org.garnomex.c.uGraphics.UColorRaster;

/**
 * Image Interface is the central class for handling image data, not necessarily
 * a graphical user interface.
 */
public interface UImageIF {

	public static final int CHECKER_DARK = 0xffcfcfcf;
	public static final int CHECKER_LIGHT = 0xffe7e7e7;
	public static final int CHECKER_SIZE = 16;

	/**
	 * Sizes here are total pixel counts, not edge lengths, matching the totalTargetPixels argument
	 * of getScaledImage: 256 * 256 = 65536 pixels.
	 */
	public static final int SMALL_SIZE_DEFAULT = 256 * 256;
	public static final int THUMB_SIZE_DEFAULT = 96 * 96;
	public static final int ICON_HEIGHT_DEFAULT = 24;
	/**
	 * Derived from the icon height, so 24 * 24 = 576 pixels; changing the height changes this too.
	 */
	public static final int ICON_SIZE_DEFAULT = ICON_HEIGHT_DEFAULT * ICON_HEIGHT_DEFAULT;

	/**
	 * Fill modes are plain int codes for the fillColor argument of fillImage.
	 */
	public static final int FILL_TRANSPARENT = 0;
	public static final int FILL_BLACK = 1;
	public static final int FILL_GRAY = 2;
	public static final int FILL_WHITE = 3;
	public static final int FILL_CHECKERBOX = 4;

	/**
	 * Pixel bounds span 100 to 10,000,000 pixels in total.
	 */
	public static final int PIXEL_MIN = 100;
	public static final int PIXEL_MAX = 10 * 1000 * 1000;
	public static final float QUALITY_MIN = 0.2f;
	public static final float QUALITY_DEFAULT = 0.85f;
	public static final float QUALITY_MAX = 0.9999f;

	public UImageIF getInstance(Object newImage, String filePath);

	public UImageIF getInstance(byte[] rawImageFileData);

	public UImageIF getInstance(String filePathAndName);

	public UImageIF loadImage(UImageIF sourceImage);

	public void putRaster(UColorRaster colorRaster);

	/**
	 * @return the color raster of the image.
	 */
	public UColorRaster getRaster();

	public void fillImage(int fillColor);

	public void fadeAway(int percent);

	public void setPixel(int x, int y, int newSRGBValue);

	public int getPixel(int x, int y);

	public void draw(UImageIF image, int targetX, int targetY);

	public void draw(UImageIF image, ImageArea sourceArea, ImageArea targetArea);

	public String writeImage(String targetPathFileNameExt, boolean asJpeg, float compressionQuality);

	public String writeImage(ByteArrayOutputStream byteArrayOutputStream);

	public long getFileLastModified();

	public String getFilePath();

	public Object getImage();

	public int getWidth();

	public int getHeight();

	public Object getScaled(int scaledSize, boolean local);

	/**
	 * The target is a pixel count, so the caller gives an area, not a width and height.
	 */
	public UImageIF getScaledImage(int totalTargetPixels, boolean forceQuadraticDimensionRatio);

	public Object getSelection(ImageArea selection);

	public Object getCroppedImage(int left, int top, int right, int bottom);

}
