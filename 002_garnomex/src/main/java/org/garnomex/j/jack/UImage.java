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
 * Wrapper around a BufferedImage.
 *
 */
public class UImage implements UImageIF {

	private static class PatchInputStream extends FilterInputStream {

		/**
		 * The first two bytes pass through. The next table entries are returned without reading
		 * from the wrapped stream, so the table is inserted after those two bytes rather than
		 * replacing any.
		 */
		private static final int[] JFIF = { 0xFF, 0xE0, 0x00, 0x10, 0x4A, 0x46, 0x49, 0x46, 0x00, 0x01, 0x02, 0x00, 0x00,
				0x01, 0x00, 0x01, 0x00, 0x00 };

		int position = 0;

		public PatchInputStream(InputStream in) {
			super(in);
		}

		@Override
		public int read() throws IOException {
			int result;

			if (position < 2) {
				result = in.read();
			} else if (position < 2 + JFIF.length) {
				result = JFIF[position - 2];
			} else {
				result = in.read();
			}

			// position counts every byte handed out, the inserted ones included.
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
			return (count == 0 && len > 0) ? -1 : count;
		}
	}

	/**
	 * The color model enables the use of TYPE_INT_ARGB to create the most
	 * suitable image color sample model for OffScreenImages
	 */
	public static final int DEFAULT_BUFFERED_IMAGE_TYPE = BufferedImage.TYPE_INT_ARGB;

	// fill modes
	public static final int FILL_NONE = 0;
	private static final int FILL_BLACK = 1;
	private static final int FILL_GRAY = 2;
	private static final int FILL_WHITE = 3;
	public static final int FILL_CHECKERBOX = 4;

	private final String resourcePath;
	private BufferedImage image;
	private Object caller;
	private String filePath;
	private long fileLastModified;

	/**
	 * The UImage can be created from an existing BufferedImage by copying it. To
	 * create an "Empty" UImage just use the constructor without any parameter
	 * list.
	 */
	public UImage() {
		// The empty image is 1x1 rather than null, so size and pixel calls work on it.
		image = new BufferedImage(1, 1, BufferedImage.TYPE_4BYTE_ABGR_PRE);
		caller = null;
		resourcePath = null;
		filePath = null;
		fileLastModified = 0;
	}

	public UImage(BufferedImage bufferedImage) {
		// Copies by drawing into a new image of the same size and type, so later changes to
		// bufferedImage do not show here.
		BufferedImage b = new BufferedImage(bufferedImage.getWidth(), bufferedImage.getHeight(),
				bufferedImage.getType());
		Graphics g = b.getGraphics();
		g.drawImage(bufferedImage, 0, 0, null);
		g.dispose();
		image = b;
		caller = null;
		resourcePath = null;
		filePath = null;
		fileLastModified = 0;
	}

	public UImage(byte[] rawFile) {
		ByteArrayInputStream buf = new ByteArrayInputStream(rawFile);
		// default image is just to prevent errors if the image cannot be read.
		BufferedImage bufferedImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		try {
			// ImageIO.read returns null when no reader recognises the bytes, and that null
			// replaces the 1x1 placeholder. Only an IOException keeps the placeholder.
			bufferedImage = ImageIO.read(buf);
		} catch (IOException e) {
			System.out.println(" #ERROR. UImage(byte[] rawFile) constructor failed read image from byte buffer. ");
		}
		image = bufferedImage;
		caller = null;
		resourcePath = null;
		filePath = null;
		fileLastModified = 0;
	}

	public UImage(String filePath) {
		// The image is loaded lazily by loadImage.
		image = null;
		caller = null;
		resourcePath = null;
		this.filePath = filePath;
		fileLastModified = 0;
	}

	public UImage(Object caller, String resourcePath) {
		image = null;
		this.caller = caller;
		// Paths ending in .jpg, in any case, are kept; every other path gets .png appended, so
		// "logo" becomes "logo.png".
		this.resourcePath = resourcePath.toLowerCase().endsWith(".jpg") ? resourcePath
				: resourcePath + ".png";
		filePath = null;
		fileLastModified = 0;
	}

	/**
	 * Patch for a bug in the Java ImageIO utility. See:
	 * http://bugs.sun.com/bugdatabase/view_bug.do?bug_id=4924909
	 * 
	 * @param jpeg
	 * @return The image as input stream
	 * @throws IOException
	 */
	private static ImageInputStream patch(File jpeg) throws IOException {
		// The caller owns the returned stream and must close it.
		// Read whole, as closing the image input stream does not close its source stream.
		InputStream in = new ByteArrayInputStream(java.nio.file.Files.readAllBytes(jpeg.toPath()));
		in = new BufferedInputStream(in);

		in = new PatchInputStream(in);
		ImageInputStream iis = ImageIO.createImageInputStream(in);
		return iis;
	}

	/**
	 * Generate a clone of this bufferedImage with the same type.
	 * 
	 * @return
	 */
	public static BufferedImage deepCopy(BufferedImage bi) {
		ColorModel cm = bi.getColorModel();
		boolean isAlphaPremultiplied = cm.isAlphaPremultiplied();
		// copyData(null) allocates a new raster, so the copy shares no pixels with bi. Image
		// properties are not carried over.
		WritableRaster raster = bi.copyData(null);
		return new BufferedImage(cm, raster, isAlphaPremultiplied, null);
	}
	
	/**
	 * Clears a BufferedImage
	 * 
	 * @param src
	 */
	public static void clear(BufferedImage src) {
		Graphics2D graphics = src.createGraphics();
		// Clear sets every pixel, alpha included, to zero regardless of the paint colour.
		graphics.setComposite(AlphaComposite.Clear);
		graphics.fillRect(0, 0, src.getWidth(), src.getHeight());
		graphics.dispose();
	}

	private static BufferedImage initOrClearBi(BufferedImage cache, int w, int h) {
		// The cache is reused only when its size matches; otherwise a new premultiplied ARGB image
		// replaces it, so callers must use the returned image. Either way it comes back fully
		// transparent.
		if (cache == null || cache.getWidth() != w || cache.getHeight() != h)
			cache = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB_PRE);
		clear(cache);
		return cache;
	}

	public static BufferedImage cropSelectionBimg(BufferedImage src, ImageArea selection) {

		int selW = selection.getWidth();
		int selH = selection.getHeight();

		if (selection.noSpin()) {
			return cropRectangleBimg(src, selection.getX0(), selection.getY0(), selW, selH);

		} else {
			// The bounding square is cropped, turned back by the spin about its centre, and the
			// selection is cut from the middle. The returned subimage shares its pixels with that
			// square.
			ImageArea fssw = selection.getFullSpinSquareSelection(null);
			int sqrWH = fssw.getWidth();
			BufferedImage cropCache = cropRectangleBimg(src, fssw.getX0(), fssw.getY0(), sqrWH, sqrWH);
			BufferedImage spinCache = initOrClearBi(null, sqrWH, sqrWH);
			spinCache = rotateBimg(cropCache, spinCache, selection.getSpin());
			return spinCache.getSubimage((sqrWH - selW) / 2, (sqrWH - selH) / 2, selW, selH);
		}
	}

	private static ArrayList<Node> findNodes(Node parent, ArrayList<Node> foundNodes, String wantedNode) {
		// Walks depth first, parent before children, attribute nodes included. All matches go into
		// the given list, which is also returned. A null parent adds nothing.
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
	 * UImages photographed by mobile phones usually have a rotation information
	 * EXIF metadata element. This has to be taken into account when rendering
	 * the image.
	 * 
	 * @param exifData
	 * @return
	 * @throws IllegalArgumentException
	 */
	private static int findOrientation(byte[] exifData) throws IllegalArgumentException {

		ByteBuffer buf = ByteBuffer.wrap(exifData);

		// Check Exif Header
		int exifStartInt;
		int exifStartShort;
		try {
			exifStartInt = buf.getInt();
			exifStartShort = buf.getShort();
		} catch (Exception e) {
			// Fewer than six bytes give -1 rather than an exception. A wrong header throws
			// IllegalArgumentException, and offsets past the end throw runtime buffer exceptions.
			return -1;
		}
		if (exifStartInt != 0x45786966 || exifStartShort != 0x0000) {
			throw new IllegalArgumentException("Invalid EXIF Header!");
		}

		// Slice buffer, because the following offsets are relative to
		// the tiff header
		buf = buf.slice();

		// Check Endianess:
		switch (buf.getShort()) {
		// Both marks read the same in either byte order, so the big-endian default of the slice
		// can check them. Every later value uses the order set here.
		case 0x4D4D:
			/* Motorola Byte Order in Exif -> Big Endian */
			buf.order(ByteOrder.BIG_ENDIAN);
			break;
		case 0x4949:
			/* Intel Byte Order in Exif -> Little Endian */
			buf.order(ByteOrder.LITTLE_ENDIAN);
			break;
		default:
			throw new IllegalArgumentException("Invalid byte order!");
		}

		// Check another fixed Value (Tiff Header):
		if (buf.getShort() != 0x002A) {
			throw new IllegalArgumentException("Invalid TIFF Header!");
		}

		// Read offset of 0th IFD:
		buf.position(buf.getInt());

		// Loop entries of 0th IFD
		for (int i = 0, count = (int) (buf.getShort() & 0xffff); i < count; i++) {
			// The entry count is read as unsigned, up to 65535. Each IFD entry is 12 bytes: a
			// 2-byte tag, a 2-byte type, a 4-byte count and a 4-byte value. After the tag,
			// skipping 6 reaches the value and skipping 10 reaches the next entry.
			if (buf.getShort() == 0x112) {
				// found the orientation tag. Read the orientation
				// value:
				buf.position(buf.position() + 6);
				// Only the low byte of the value is returned.
				return buf.getShort() & 0xff;
			}
			// Skip to next tag:
			buf.position(buf.position() + 10);
		}
		// found nothing
		return -1;
	}

	public static int getOrientation(IIOMetadata md) {

		// get the image metadata information and process it
		Node root = md.getAsTree(md.getNativeMetadataFormatName());
		byte[] exifData = null;

		// default orientation
		int orientation = 1;
		if (root != null) {
			for (Node unkown : findNodes(root, new ArrayList<Node>(), "unknown")) {

				Node marker = unkown.getAttributes().item(0);

				// the "225" is the hex "E1" tag
				if (marker.getNodeValue().equals("225")) {
					exifData = (byte[]) ((IIOMetadataNode) unkown).getUserObject();
					break;
				}
			}

			try {
				orientation = findOrientation(exifData);
			} catch (Exception e) {
				// do nothing, keep value 1.
			}
		}
		return orientation;

	}

	/**
	 * Reads the uImage metadata.
	 * 
	 * @return metadata
	 */
	public static IIOMetadata readImgMetadata(String filePath) {
		// Returns null for an empty path, a file that cannot be opened, no matching reader or a
		// failed read. Only the first reader is tried.
		if (filePath == null || filePath.isEmpty())
			return null;
		IIOMetadata metadata = null;
		File file = new File(filePath);
		ImageInputStream iis = null;
		try {
			iis = ImageIO.createImageInputStream(file);
		} catch (Exception e) {
			System.err.println("Workaround for java bug failed"); //$NON-NLS-1$
		}
		if (iis == null)
			return null;
		Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
		if (readers.hasNext()) {
			ImageReader reader = readers.next();
			reader.setInput(iis, true);
			try {
				metadata = reader.getImageMetadata(0);
			} catch (IIOException iioex) {
				// Only this one failure leads to a second attempt, through the stream returned by
				// patch. Any other exception leaves the metadata null.
				if (iioex.getMessage() != null && iioex.getMessage().endsWith("without prior JFIF!")) { //$NON-NLS-1$
					System.err.println("Trying workaround for java bug"); // workaround
					System.err.println("http://bugs.sun.com/bugdatabase/view_bug.do?bug_id=4924909"); //$NON-NLS-1$
					try {
						// close the previous, failed images input stream first!
						iis.close();
						iis = patch(file);
					} catch (Exception e) {
						System.err.println("Workaround for java bug failed. Metadata patch failure."); //$NON-NLS-1$
					}
					reader.setInput(iis);
					try {
						metadata = reader.getImageMetadata(0);
					} catch (Exception e) {
						System.err.println("Workaround for java bug failed. Patched metadata read failure."); //$NON-NLS-1$
					}
				}
			} catch (Exception e) {
				System.err.println("Workaround for java bug failed"); //$NON-NLS-1$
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
	 * Render a new target bufferedImage for the scaled image.
	 * 
	 * @return
	 */
	public static BufferedImage getScaledInstance(BufferedImage src, int targetPics, boolean shrinkOnly) {

		// default values
		targetPics = (targetPics < 100) ? 100 : ((targetPics > 10000000) ? 10000000 : targetPics);

		// targetPics is first clamped to 100..10,000,000 pixels. The scale keeps the aspect ratio:
		// 4000x3000 with a target of 3,000,000 gives resize 2 and 2000x1500. A resize at or below
		// 1 enlarges the image, unless shrinkOnly is set; then src itself is returned, not a copy.
		if (src == null)
			return null;

		BufferedImage target;

		int w = src.getWidth();
		int h = src.getHeight();
		double resize = Math.sqrt((double) w * (double) h / targetPics);
		int wNew = (int) ((double) w / resize);
		int hNew = (int) ((double) h / resize);
		if (((resize > 1) == false) && shrinkOnly)
			target = src;
		else {
			target = new BufferedImage(wNew, hNew, src.getType());
			Graphics g = target.getGraphics();
			// drawImage returns true once the image is fully drawn, and the call is repeated until
			// then.
			while (!g.drawImage(src, 0, 0, wNew, hNew, null)) {
				System.out.println("'resizeBImg' waiting for 'drawImage' to finish...");
			}
			g.dispose();
		}
		return target;
	}

	/**
	 * @param degrees,
	 *            [-180...+180]
	 * @param src
	 * @return
	 */
	private static BufferedImage rotateBimg(BufferedImage src, BufferedImage spinCache, double degrees) {

		double angle = Math.toRadians(degrees);

		// rotate around the center of the image
		AffineTransform affineTransform = AffineTransform.getRotateInstance(angle, src.getWidth() / 2,
				src.getHeight() / 2);

		// The result has the source size, so corners turned outside it are cut off. Callers rotate
		// a square and keep only its centre.
		spinCache = initOrClearBi(spinCache, src.getWidth(), src.getHeight());

		// graphics resize the image on which the graphics object is called -
		// thus create one from the spinCache.
		Graphics2D g = (Graphics2D) spinCache.getGraphics();
		g.setTransform(affineTransform);

		while (g.drawImage(src, 0, 0, null) == false) {
			System.out.println("'rotateImage' waiting for 'drawImage' to finish...");
		}
		g.dispose();

		return spinCache;
	}

	public static BufferedImage rotate90Bimg(BufferedImage src, boolean clockwise) {

		double angle = (clockwise) ? Math.PI / 2.d : -Math.PI / 2.d;

		// rotate around the center of the image, top right corner to left upper
		// corner
		int center = (clockwise) ? (src.getHeight() / 2) : (src.getWidth() / 2);
		AffineTransform affineTransform = AffineTransform.getRotateInstance(angle, center, center);

		// rotate by transforming, using a new image object for the target...
		BufferedImage rotatedImage = new BufferedImage(src.getHeight(), src.getWidth(), src.getType());
		Graphics2D g = (Graphics2D) rotatedImage.getGraphics();
		g.setTransform(affineTransform);

		while (g.drawImage(src, 0, 0, null) == false) {
			System.out.println("'rotate90Image' waiting for 'drawImage' to finish...");
		}
		g.dispose();

		return rotatedImage;
	}

	private static BufferedImage putUprightBimg(BufferedImage src, int orientation) {
		// Orientation 6 is put upright by a clockwise quarter turn and 8 by a counter-clockwise
		// one. Any other value, -1 included, returns src unchanged.
		switch (orientation) {
		case 6:
			return rotate90Bimg(src, true);
		case 8:
			return rotate90Bimg(src, false);
		default:
			return src;
		}
	}

	public static BufferedImage putUprightBimg(BufferedImage src, IIOMetadata md) {
		int orientation = getOrientation(md);
		switch (orientation) {
		case 6:
			return rotate90Bimg(src, true);
		case 8:
			return rotate90Bimg(src, false);
		default:
			return src;
		}
	}

	public static BufferedImage restoreOrientationBimg(BufferedImage src, int orientation) {
		// Turns the opposite way to putUprightBimg, which restores the stored orientation.
		switch (orientation) {
		case 6:
			return rotate90Bimg(src, false);
		case 8:
			return rotate90Bimg(src, true);
		default:
			return src;
		}
	}

	public static void fillBackground(BufferedImage src, int fillMode) {
		int srcW = src.getWidth();
		int srcH = src.getHeight();
		Graphics g = src.getGraphics();
		if (g == null)
			return;
		switch (fillMode) {
		case FILL_BLACK:
			g.setColor(Color.BLACK);
			g.fillRect(0, 0, srcW, srcH);
			break;
		case FILL_GRAY:
			g.setColor(Color.GRAY);
			g.fillRect(0, 0, srcW, srcH);
			break;
		case FILL_WHITE:
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, srcW, srcH);
			break;
		case FILL_CHECKERBOX:
			// Squares are 16 pixels, trimmed at the right and bottom edges. The starting colour
			// flips with every column and row, so neighbouring squares always differ. Any other
			// mode, FILL_NONE included, leaves the pixels unchanged.
			int sqrw = 16;
			boolean xOdd = true;
			for (int x = 0; x < srcW; x += sqrw) {
				xOdd = !xOdd;
				int sqrh = 16;
				boolean yOdd = true;
				for (int y = 0; y < srcH; y += sqrh) {
					yOdd = !yOdd;
					if (xOdd != yOdd)
						g.setColor(new Color(0xFFE7E7E7));
					else
						g.setColor(new Color(0xFFCFCFCF));
					if ((x + sqrw) > srcW)
						sqrw = srcW - x;
					if ((y + sqrh) > srcH)
						sqrh = srcH - y;
					g.fillRect(x, y, sqrw, sqrh);
				}
			}
			break;
		}
		g.dispose();
	}

	private static BufferedImage cropRectangleBimg(BufferedImage src, int x0, int y0, int w, int h) {

		// The result is always a cleared w-by-h image with premultiplied alpha. w and h must be
		// positive, as BufferedImage rejects other sizes. Parts of the rectangle outside src stay
		// transparent.
		BufferedImage resultCache = initOrClearBi(null, w, h);

		// if no part of the selection is inside the image: Return cleared
		// selection bounding box.
		if ((x0 >= src.getWidth()) || (y0 >= src.getHeight()))
			return resultCache;

		int wFromSrc;
		int hFromSrc;
		int x0FromSrc;
		int y0FromSrc;
		int x0OnTarget;
		int y0OnTarget;

		wFromSrc = w;
		hFromSrc = h;
		x0FromSrc = x0;
		y0FromSrc = y0;

		// Source and target sizes are equal here, so both offsets start at 0.
		x0OnTarget = (resultCache.getWidth() - wFromSrc) / 2;
		y0OnTarget = (resultCache.getHeight() - hFromSrc) / 2;

		// if parts of the selection are outside of the image: Draw only the
		// part that is inside and move it in the target to the correct relative
		// position inside the target maximum crop cache.
		if (x0FromSrc < 0) {
			// wFromSrc + x0FromSrc will get the offset later...
			wFromSrc = src.getWidth();
			// For example, a src 100 wide with x0 = -10 and w = 50 draws src columns 0..39 to
			// target columns 10..49. The target graphics clip what runs past its edge.
			x0OnTarget = -x0FromSrc;
			x0FromSrc = 0;
		}
		if (y0FromSrc < 0) {
			// hFromSrc + y0FromSrc will get the offset later...
			hFromSrc = src.getHeight();
			y0OnTarget = -y0FromSrc;
			y0FromSrc = 0;
		}
		// Trims the width to what is left of src from x0FromSrc onward. x0 = 80 on a 100-wide src
		// leaves 20.
		if ((x0FromSrc + wFromSrc) >= src.getWidth())
			wFromSrc = src.getWidth() - x0FromSrc;
		if ((y0FromSrc + hFromSrc) >= src.getHeight())
			hFromSrc = src.getHeight() - y0FromSrc;

		// draw the clipped part of the source into the new image
		Graphics g = resultCache.getGraphics();
		while (g.drawImage(src.getSubimage(x0FromSrc, y0FromSrc, wFromSrc, hFromSrc), x0OnTarget, y0OnTarget,
				null) == false) {
			System.out.println("'cropRectangle' waiting for 'drawImage' to finish...");
		}
		g.dispose();

		return resultCache;
	}

	private static void drawToTarget(BufferedImage src, BufferedImage target, int x0, int y0) {

		// if no part of the selection is inside the target: Return without
		// taking action.
		int wTarget = target.getWidth();
		int hTarget = target.getHeight();
		// Places src with its top left at (x0, y0) in target. Negative offsets skip the leading
		// source columns and rows, and nothing is drawn when the two do not overlap. Drawing
		// failures are only printed.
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
		// Capping at the target size is enough, since the target's graphics clip whatever still
		// runs past its right or bottom edge.
		if (wFromSrc > wTarget)
			wFromSrc = wTarget;
		if (hFromSrc > hTarget)
			hFromSrc = hTarget;
		if ((wFromSrc <= 0) || (hFromSrc <= 0))
			return;

		if ((x0OnTarget >= target.getWidth()) || (y0OnTarget >= target.getHeight()))
			return;

		Graphics g = target.getGraphics();
		try {
			while (g.drawImage(src.getSubimage(x0FromSrc, y0FromSrc, wFromSrc, hFromSrc), x0OnTarget, y0OnTarget,
					null) == false) {
				System.out.println("'drawToTarget' waiting for 'drawImage' to finish...");
			}
		} catch (Exception e) {
			// just report - don't show the user.
			System.out.println("Caught exception " + e.getMessage() + " in drawToTarget. x0FromSrc=" + x0FromSrc
					+ ", wFromSrc=" + wFromSrc + ", srcW=" + src.getWidth());
		}
		g.dispose();
	}

	private static boolean isInImage(int w, int h, int x, int y) {
		return ((x >= 0) && (x < w) && (y >= 0) && (y < h));
	}

	private static int getRGB(BufferedImage src, double x, double y) {
		// Samples between the four surrounding pixels, weighting each by the inverse of its
		// squared distance. At (px + 0.5, py + 0.5) all four squared distances are 0.5, so the
		// result is their plain average.
		int w = src.getWidth();
		int h = src.getHeight();
		int px = (int) x;
		int py = (int) y;
		double dx2 = x - px;
		double dx2c = 1.0 - dx2;
		dx2 *= dx2;
		dx2c *= dx2c;
		double dy2 = y - py;
		double dy2c = 1.0 - dy2;
		dy2 *= dy2;
		dy2c *= dy2c;
		// A sample within 0.01 of a pixel takes that pixel directly. This also keeps the weights
		// below from dividing by a squared distance of zero.
		if ((dx2 + dy2) < 0.0001)
			return (isInImage(w, h, px, py)) ? src.getRGB(px, py) : 0;
		if ((dx2c + dy2) < 0.0001)
			return (isInImage(w, h, px + 1, py)) ? src.getRGB(px + 1, py) : 0;
		if ((dx2c + dy2c) < 0.0001)
			return (isInImage(w, h, px + 1, py + 1)) ? src.getRGB(px + 1, py + 1) : 0;
		if ((dx2 + dy2c) < 0.0001)
			return (isInImage(w, h, px, py + 1)) ? src.getRGB(px, py + 1) : 0;
		int rgbTL = 0;
		int rgbTR = 0;
		int rgbBR = 0;
		int rgbBL = 0;
		// Neighbours past the right or bottom edge stay 0 but still carry weight, so samples near
		// those edges are pulled towards transparent black.
		try {
			rgbTL = src.getRGB(px, py);
		} catch (Exception e) {
			// will be out of pixel array in some cases...
		}
		try {
			rgbTR = src.getRGB(px + 1, py);
		} catch (Exception e) {
			// will be out of pixel array in some cases...
		}
		try {
			rgbBR = src.getRGB(px + 1, py + 1);
		} catch (Exception e) {
			// will be out of pixel array in some cases...
		}
		try {
			rgbBL = src.getRGB(px, py + 1);
		} catch (Exception e) {
			// will be out of pixel array in some cases...
		}
		double dTL = dx2 + dy2;
		double dTR = dx2c + dy2;
		double dBR = dx2c + dy2c;
		double dBL = dx2 + dy2c;
		double denominator = 1.0 / dTL + 1.0 / dTR + 1.0 / dBR + 1.0 / dBL;
		double alpha = ((rgbTL >> 24) & 0xff) / dTL + ((rgbTR >> 24) & 0xff) / dTR + ((rgbBR >> 24) & 0xff) / dBR
				+ ((rgbBL >> 24) & 0xff) / dBL;
		alpha = alpha / denominator;
		double red = ((rgbTL >> 16) & 0xff) / dTL + ((rgbTR >> 16) & 0xff) / dTR + ((rgbBR >> 16) & 0xff) / dBR
				+ ((rgbBL >> 16) & 0xff) / dBL;
		red = red / denominator;
		double green = ((rgbTL >> 8) & 0xff) / dTL + ((rgbTR >> 8) & 0xff) / dTR + ((rgbBR >> 8) & 0xff) / dBR
				+ ((rgbBL >> 8) & 0xff) / dBL;
		green = green / denominator;
		double blue = (rgbTL & 0xff) / dTL + (rgbTR & 0xff) / dTR + (rgbBR & 0xff) / dBR + (rgbBL & 0xff) / dBL;
		blue = blue / denominator;
		// Each weighted channel is at most 255, so adding the shifted channels never carries into
		// the next one.
		return ((int) alpha << 24) + ((int) red << 16) + ((int) green << 8) + (int) blue;
	}

	public static int modifyPixel(int rgb, double red, double green, double blue, double contrast, double brightness,
			double gamma, double gammaGreen, double gammaBlue, boolean blueCorrection) {
		// Each channel is scaled to 0..1, mapped to 0.5 + contrast * (value + offset - 0.5) +
		// brightness, then clamped. For value 0.6, offset 0, contrast 1.5 and brightness 0.1 that
		// gives 0.75. Alpha passes through unchanged.
		double redD = ((rgb >> 16) & 0xff) / 255.0;
		double greenD = ((rgb >> 8) & 0xff) / 255.0;
		double blueD = (rgb & 0xff) / 255.0;
		// blue is calculated first, using the unmodified red and green values.
		blueD = 0.5 + contrast * (blueD + blue - 0.5) + brightness;
		if (blueD < 0.0)
			blueD = 0.0;
		else if (blueD > 1.0)
			blueD = 1.0;
		double redToGreen = redD - greenD;
		if (redToGreen < 0.0)
			redToGreen = 0.0;
		// exp(g * ln v) is v to the power g. Zero is skipped because ln 0 is negative infinity.
		// The whole gamma step, including the separate green and blue exponents, runs only when
		// gamma is not exactly 1.0.
		if (gamma != 1.0 && blueD > 0.0) {
			// The factor ranges from 1 to 1.75, so the blue exponent grows as red dominates. For
			// example, red 1.0 over green 0.0 gives 1 + 0.25 + 0.5 = 1.75.
			double gammaBlueC = (blueCorrection) ? gammaBlue * (redD / 4.0 + redToGreen / 2.0 + 1.0) : gammaBlue;
			blueD = Math.exp(gammaBlueC * Math.log(blueD));
		}
		blueD *= 255.0;
		// red
		redD = 0.5 + contrast * (redD + red - 0.5) + brightness;
		if (redD < 0.0)
			redD = 0.0;
		else if (redD > 1.0)
			redD = 1.0;
		if (gamma != 1.0 && redD > 0.0)
			redD = Math.exp(gamma * Math.log(redD));
		redD *= 255.0;
		// green
		greenD = 0.5 + contrast * (greenD + green - 0.5) + brightness;
		if (greenD < 0.0)
			greenD = 0.0;
		else if (greenD > 1.0)
			greenD = 1.0;
		if (gamma != 1.0 && greenD > 0.0)
			greenD = Math.exp(gammaGreen * Math.log(greenD));
		greenD *= 255.0;
		// Channels are truncated, not rounded, so 0.999 * 255 becomes 254.
		rgb = (rgb & 0xff000000) + ((int) redD << 16) + ((int) greenD << 8) + (int) blueD;
		return rgb;
	}

	/**
	 * Draws the source area given by the four corners (x, y pairs: top left,
	 * top right, bottom right, bottom left) stretched into the full target,
	 * applying the color corrections to each pixel.
	 * 
	 * @param contrast
	 * @param brightness
	 * @param gamma
	 * @param blueCorrection
	 */
	public static void drawAndTrim(BufferedImage src, int[] corners, BufferedImage target, boolean interpolate,
			double red, double green, double blue, double contrast, double brightness, double gamma,
			double gammaGreen, double gammaBlue, boolean blueCorrection) {
		// corners needs at least eight entries, given as x then y for top left, top right, bottom
		// right and bottom left, in source coordinates.
		int tw = target.getWidth();
		int th = target.getHeight();
		int tw1 = tw - 1;
		int th1 = th - 1;
		// The d values are the offsets of each given corner from the matching target corner. All
		// zero makes the mapping the identity, x = lx and y = ly.
		int dxtl = corners[0] - 0;
		int dytl = corners[1] - 0;
		int dxtr = corners[2] - tw1;
		int dytr = corners[3] - 0;
		int dxbr = corners[4] - tw1;
		int dybr = corners[5] - th1;
		int dxbl = corners[6] - 0;
		int dybl = corners[7] - th1;
		int lx;
		int ly;
		int rgb;
		double rxr;
		double rxl;
		double ryt;
		double ryb;
		double x;
		double y;
		for (lx = 0; lx < tw; lx++) {
			rxr = (double) lx / (double) tw1;
			rxl = 1.0 - rxr;
			for (ly = 0; ly < th; ly++) {
				ryb = (double) ly / (double) th1;
				ryt = 1.0 - ryb;
				// The corner offsets are blended bilinearly across the target. With a
				// 101-pixel-wide target and only the top left corner moved 10 to the right, the
				// top row at lx = 50 reads from x = 55.
				x = lx + rxl * (dxtl * ryt + dxbl * ryb) + rxr * (dxtr * ryt + dxbr * ryb);
				y = ly + ryt * (dytl * rxl + dytr * rxr) + ryb * (dybl * rxl + dybr * rxr);
				int sx = (int) x;
				int sy = (int) y;
				// The clamped position is used only without interpolation. getRGB takes the
				// unclamped x and y and handles points outside the source itself.
				sx = (sx < 0) ? 0 : ((sx >= src.getWidth()) ? src.getWidth() - 1 : sx);
				sy = (sy < 0) ? 0 : ((sy >= src.getHeight()) ? src.getHeight() - 1 : sy);
				rgb = (interpolate) ? getRGB(src, x, y) : src.getRGB(sx, sy);
				target.setRGB(lx, ly,
						modifyPixel(rgb, red, green, blue, contrast, brightness, gamma, gammaGreen, gammaBlue,
								blueCorrection));
			}
		}
	}

	/**
	 * Draws a selection of the image to another selection inside a target image.
	 * 
	 * @param src
	 * @param srcSelection
	 * @param target
	 * @param targetSelection
	 */
	public static void drawToTarget(BufferedImage src, ImageArea srcSelection, BufferedImage target,
			ImageArea targetSelection) {
		// sub images of the source image via cached images.
		boolean createSSel = (srcSelection == null);
		// A null selection is replaced by a temporary area covering the whole image, taken from
		// the config root. Only these temporary areas are disposed at the end.
		ImageArea sSel;
		if (createSSel) {
			sSel = (ImageArea) JackJ.jack.getCfgRootItem(UGraphicsItem.IMAGE_AREA);
			sSel.setImgW(src.getWidth());
			sSel.setImgH(src.getHeight());
			// A new area spans one pixel, so its corners are set to the whole image.
			sSel.setCorners(0, 0, src.getWidth(), src.getHeight());
		} else
			sSel = srcSelection;
		boolean createTSel = (targetSelection == null);
		ImageArea tSel;
		if (createTSel) {
			tSel = (ImageArea) JackJ.jack.getCfgRootItem(UGraphicsItem.IMAGE_AREA);
			tSel.setImgW(target.getWidth());
			tSel.setImgH(target.getHeight());
			tSel.setCorners(0, 0, target.getWidth(), target.getHeight());
		} else
			tSel = targetSelection;

		int sSelW = sSel.getWidth();
		int sSelH = sSel.getHeight();
		BufferedImage sSelCache;
		// The source selection is first cut out upright at its own size, then scaled to the target
		// selection size, then placed, turned by the target spin if there is one.
		if (sSel.noSpin()) {
			// no bounding square needed, because the selection can be drawn
			// directly.
			sSelCache = cropRectangleBimg(src, sSel.getX0(), sSel.getY0(), sSelW, sSelH);

		} else {
			ImageArea fssw = sSel.getFullSpinSquareSelection(null);
			// compute the full spin square selection corner, so that the set
			// selection is transferred area inside.
			int sqrWH = fssw.getWidth();
			// The selection sits centred in its full spin square, so a 60x40 selection in an 80
			// square starts at (10, 20).
			int sqrX0 = (sqrWH - sSelW) / 2;
			int sqrY0 = (sqrWH - sSelH) / 2;
			BufferedImage spinCache = initOrClearBi(null, sqrWH, sqrWH);
			BufferedImage squareCache = cropRectangleBimg(src, fssw.getX0(), fssw.getY0(), sqrWH, sqrWH);
			spinCache = initOrClearBi(spinCache, sqrWH, sqrWH);
			spinCache = rotateBimg(squareCache, spinCache, sSel.getSpin());
			sSelCache = cropRectangleBimg(spinCache, sqrX0, sqrY0, sSelW, sSelH);
		}

		int tSelW = tSel.getWidth();
		int tSelH = tSel.getHeight();
		BufferedImage tSelCache = initOrClearBi(null, tSelW, tSelH);
		Graphics g = tSelCache.getGraphics();
		while (g.drawImage(sSelCache, 0, 0, tSelW, tSelH, null) == false) {
			System.out.println("'renderToTarget' waiting for 'drawImage' to finish...");
		}
		g.dispose();

		if (tSel.noSpin()) {
			// no bounding square needed, because the selection can be drawn
			// directly.
			drawToTarget(tSelCache, target, tSel.getX0(), tSel.getY0());

		} else {
			ImageArea fssw = tSel.getFullSpinSquareSelection(null);
			// compute the full spin square selection corner, so that the set
			// selection is transferred area inside.
			int sqrWH = fssw.getWidth();
			int sqrX0 = (sqrWH - tSelW) / 2;
			int sqrY0 = (sqrWH - tSelH) / 2;
			BufferedImage squareCache = initOrClearBi(null, sqrWH, sqrWH);
			drawToTarget(tSelCache, squareCache, sqrX0, sqrY0);
			BufferedImage spinCache = initOrClearBi(null, sqrWH, sqrWH);
			spinCache = rotateBimg(squareCache, spinCache, -tSel.getSpin());
			// Shifts the square's corner so that its centre lands on the centre of the target
			// selection.
			int targetX0 = tSel.getX0() - ((sqrWH - tSel.getWidth()) / 2);
			int targetY0 = tSel.getY0() - ((sqrWH - tSel.getHeight()) / 2);
			drawToTarget(spinCache, target, targetX0, targetY0);
		}

		if (createSSel)
			sSel.getCfg().dispose();
		if (createTSel)
			tSel.getCfg().dispose();
	}

	/**
	 * Read and return the image.
	 * 
	 * @param imgFpath
	 *            The image file system path.
	 * @return the image.
	 */
	public static BufferedImage readImage(String imgFpath) {
		try {
			// Also null when no reader recognises the file.
			BufferedImage ret = ImageIO.read(new File(imgFpath));
			return ret;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Read the image and put as an upright image.
	 * 
	 * @param imgFpath
	 * @return
	 */
	public static BufferedImage readUprightImage(String imgFpath) {
		IIOMetadata md = null;
		BufferedImage ret = readImage(imgFpath);
		// Metadata is read only for a loaded image, so a failed read gives orientation -1 and the
		// null image passes through unchanged.
		if (ret != null)
			md = readImgMetadata(imgFpath);
		int or = (md != null) ? getOrientation(md) : -1;
		ret = putUprightBimg(ret, or);
		return ret;
	}

	/**
	 * Write the bufferedImage as output file.
	 * 
	 * @param outFpath
	 * @param outImg
	 * @param timeStamp
	 * @return empty string / error message.
	 */
	public static String writeBImage(String outFpath, BufferedImage outImg, float targetQuality, IIOMetadata md,
			boolean dontOverwrite, boolean asJpeg, long timeStamp) {
		/* Load all writers for the image format */
		Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName((asJpeg) ? "JPEG" : "PNG");
		// Get the next (typically the first) ImageWriter
		ImageWriter writer = iter.next();
		// Instantiate an ImageWriteParam object with default compression
		// options
		JPEGImageWriteParam iwp = null;
		// Only JPEG output gets a write param; PNG is written with the writer's defaults. A
		// quality of 0 or below keeps the default compression; a higher value must lie in 0..1, as
		// ImageWriteParam requires.
		if (asJpeg) {
			iwp = new JPEGImageWriteParam(null);
			// Optimize of the cost of having the JPEG write twice to the output
			iwp.setOptimizeHuffmanTables(true);
			if (targetQuality > 0d) {
				iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				iwp.setCompressionQuality(targetQuality);
				iwp.setOptimizeHuffmanTables(true);
			}
		}

		// With dontOverwrite an existing file is refused; otherwise it is deleted before writing.
		File outF = new File(outFpath);
		if (outF.exists() & dontOverwrite)
			return "overwrite of existing target not allowed";
		if (outF.exists()) {
			outF.delete();
		}
		ImageOutputStream imageOut;
		try {
			imageOut = ImageIO.createImageOutputStream(new File(outFpath));
		} catch (Exception e) {
			writer.dispose();
			return "IO error creating output stream:" + e.getMessage(); //$NON-NLS-1$ 
		}
		if (imageOut == null) {
			writer.dispose();
			return "IO error creating output stream."; //$NON-NLS-1$ 
		}
		writer.setOutput(imageOut);
		// JPEG holds no alpha channel, so an image with one is drawn onto an opaque copy first.
		if (asJpeg && outImg.getColorModel().hasAlpha()) {
			BufferedImage opaque = new BufferedImage(outImg.getWidth(), outImg.getHeight(), BufferedImage.TYPE_INT_RGB);
			opaque.getGraphics().drawImage(outImg, 0, 0, null);
			outImg = opaque;
		}
		try {
			writer.write(null, new IIOImage(outImg, null, md), iwp);
		} catch (Exception e) {
			return "IO error writing output stream:" + e.getMessage(); //$NON-NLS-1$ 
		} finally {
			writer.dispose();
			try {
				imageOut.close();
			} catch (IOException e) {
				// nothing more to release
			}
		}
		// The modification time is set only for a positive timeStamp, after the image has been
		// written.
		if (timeStamp > 0l)
			outF.setLastModified(timeStamp);
		return "";
	}

	@Override
	public UImageIF loadImage(UImageIF prefill) {
		// Sources are tried in this order: a UImage to copy, a class resource, then a file.
		// resourcePath is final, so it is not taken from prefill.
		if (prefill != null && (prefill instanceof UImage)) {
			// now all what is left to do is copy:
			// via constructor UImage(BufferedImage bufferedImage) but without
			// instantiation of a new image.
			UImage forCopy = (UImage) prefill;
			image = deepCopy(forCopy.image);
			caller = forCopy.caller;
			filePath = forCopy.filePath;
			fileLastModified = forCopy.getFileLastModified();

		} else if (caller != null) {
			// A resource that is not found is replaced by the 128-pixel construction image.
			URL resURL = caller.getClass().getResource(resourcePath);
			// icon which will be created
			ImageIcon icon;
			// resource not found
			if (resURL == null) {
				// set construction image instead
				icon = new ImageIcon((BufferedImage) ResFactory.MainImage.CONSTRUCTION.getIcon(JackJ.jack, 128, false)
						.getImage());
				System.out.println("(j.UImage): Image resource not found in " //
						+ caller.getClass() + ": " + resourcePath);
			} else {
				icon = new ImageIcon(resURL);
			}
			image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), DEFAULT_BUFFERED_IMAGE_TYPE);
			Graphics g = image.getGraphics();
			g.drawImage(icon.getImage(), 0, 0, icon.getIconWidth(), icon.getIconHeight(), null);
			g.dispose();

		} else if (filePath != null) {
			// File.lastModified is 0 for a missing file, so an unchanged or missing file is read
			// only when no image is held yet. The image stays null if the read fails.
			long fsLm = new File(filePath).lastModified();
			if (fsLm > fileLastModified || image == null) {
				fileLastModified = fsLm;
				image = readUprightImage(filePath);
			}
		}
		return this;
	}

	@Override
	public void putRaster(UColorRaster colRaster) {
		int w = colRaster.getRasterWidth();
		int h = colRaster.getRasterHeight();
		int size = w * h;
		image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		DataBufferInt buffer = new DataBufferInt(colRaster.getData(), size, 0);
		// The masks read each int as 0xAARRGGBB. The data array is wrapped, not copied, and must
		// hold at least w * h values; setData then copies it into the image.
		int bitMask[] = new int[] { 0x00FF0000, 0x0000FF00, 0x000000FF, 0xFF000000 };
		SinglePixelPackedSampleModel sampleModel = new SinglePixelPackedSampleModel(DataBuffer.TYPE_INT, w, h,
				bitMask);
		WritableRaster iRaster = Raster.createWritableRaster(sampleModel, buffer, null);
		image.setData(iRaster);
	}

	@Override
	public UColorRaster getRaster() {
		// Unlike getImage, this does not load the image. Without an image it returns an empty 0x0
		// raster. getRGB returns non-premultiplied ARGB values.
		if (image == null)
			return new UColorRaster(0, 0);
		int[] imagePixelData = new int[image.getWidth() * image.getHeight()];
		image.getRGB(0, 0, image.getWidth(), image.getHeight(), imagePixelData, 0, image.getWidth());
		UColorRaster colRaster = new UColorRaster(getWidth(), getHeight());
		colRaster.putData(imagePixelData);
		return colRaster;
	}

	@Override
	public void fillImage(int fillMode) {
		fillBackground(image, fillMode);
	}

	@Override
	public void fadeAway(int alphaReduction) {
		int w = image.getWidth();
		int h = image.getHeight();
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				int rgb = image.getRGB(x, y);
				int alpha = (rgb >> 24) & 0xff;
				// Alpha drops by alphaReduction and stops at 0: 200 minus 50 is 150, and 200 minus
				// 250 is 0. The colour bits stay as they are.
				if (alpha > alphaReduction)
					alpha -= alphaReduction;
				else
					alpha = 0;
				rgb = (rgb & 0x00FFFFFF) + (alpha << 24);
				image.setRGB(x, y, rgb);
			}
		}

	}

	@Override
	public void setPixel(int x, int y, int color) {
		image.setRGB(x, y, color);
	}

	@Override
	public int getPixel(int x, int y) {
		return image.getRGB(x, y);
	}

	@Override
	public void draw(UImageIF source, ImageArea srcSelection, ImageArea destSelection) {
		if (image != null) {
			BufferedImage src = (BufferedImage) source.getImage();
			drawToTarget(src, srcSelection, image, destSelection);
		}
	}

	@Override
	public void draw(UImageIF target, int x0, int y0) {
		BufferedImage tbmp = (BufferedImage) target.getImage();
		if (image != null) {
			drawToTarget(image, tbmp, x0, y0);
		}
	}

	@Override
	public String writeImage(String filePath, boolean asJpeg, float quality) {
		if (image != null) {
			return writeBImage(filePath, image, quality, null, false, asJpeg, 0);
		} else {
			return "writeUImage: Error. Cannot write the uImage, because the full image copy is not kept.";
		}
	}

	@Override
	public String writeImage(ByteArrayOutputStream toBytes) {
		try {
			ImageIO.write(image, "PNG", toBytes);
			return "";
		} catch (Exception e) {
			return "writeUImage: Error. Cannot write the uImage to the provided buffer. Error: " + e.getMessage();
		}
	}

	@Override
	public long getFileLastModified() {
		return fileLastModified;
	}

	@Override
	public String getFilePath() {
		return filePath;
	}

	@Override
	public Object getImage() {
		// Loads on first access; the result is still null if nothing could be loaded.
		if (image != null)
			return image;
		loadImage(null);
		return image;
	}

	@Override
	public Object getScaled(int targetPics, boolean shrinkOnly) {
		// Null when no image is held; this does not load the image.
		return getScaledInstance(image, targetPics, shrinkOnly);
	}

	@Override
	public Object getSelection(ImageArea selection) {
		if (image == null)
			return null;
		int selW = selection.getWidth();
		int selH = selection.getHeight();
		if (selection.noSpin()) {
			return cropRectangleBimg(image, selection.getX0(), selection.getY0(), selW, selH);
		} else {
			// Same steps as cropSelectionBimg, applied to this image.
			ImageArea fssw = selection.getFullSpinSquareSelection(null);
			int sqrWH = fssw.getWidth();
			BufferedImage cropCache = cropRectangleBimg(image, fssw.getX0(), fssw.getY0(), sqrWH, sqrWH);
			BufferedImage spinCache = initOrClearBi(null, sqrWH, sqrWH);
			spinCache = rotateBimg(cropCache, spinCache, selection.getSpin());
			return spinCache.getSubimage((sqrWH - selW) / 2, (sqrWH - selH) / 2, selW, selH);
		}
	}

	@Override
	public Object getCroppedImage(int x0, int y0, int width, int height) {
		if (image == null)
			return null;
		return cropRectangleBimg(image, x0, y0, width, height);
	}

	@Override
	public UImageIF getInstance(Object caller, String resourcePath) {
		return new UImage(caller, resourcePath);
	}

	@Override
	public UImageIF getInstance(String filePath) {
		return new UImage(filePath);
	}

	@Override
	public UImageIF getInstance(byte[] rawFile) {
		return new UImage(rawFile);
	}

	@Override
	public UImageIF getScaledImage(int targetPics, boolean shrinkOnly) {
		return new UImage(getScaledInstance(image, targetPics, shrinkOnly));
	}

	@Override
	public int getWidth() {
		return (image == null) ? 0 : image.getWidth();
	}

	@Override
	public int getHeight() {
		return (image == null) ? 0 : image.getHeight();
	}
}
