package org.garnomex.j.uGraphics;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.ItemType;
import org.garnomex.c.uGraphics.ImageArea;
import org.garnomex.c.uGraphics.UGraphicsItem;
import org.garnomex.c.uUtils.ConvertText;
import org.garnomex.j.jack.JackJ;
import org.garnomex.j.jack.UImage;

/**
 * Renders a frame sequence by moving an image cut-out between video land marks and writes one
 * numbered file per frame. Frame numbers continue from one sequence to the next.
 */
public class Sequencer {

	// defaults for sequence creation.
    public final static float FRAME_RATE_DEFAULT = 25f;
    public final static int DIGITS_DEFAULT = 4;
    public final static String FN_PREFIX_DEFAULT = "img";
    public final static String FN_SUFFIX_DEFAULT = ".jpg";
    public final static int SCREEN_WIDTH_DEFAULT = 320;
    public final static int SCREEN_HEIGHT_DEFAULT = 240;
    
    /**
     * Share of each segment's duration taken by each easing part. One third at each end leaves one
     * third of linear motion in the middle.
     */
    public final double ADAPTING_BORDER_WIDTH = 1. / 3.;
    private final BufferedImage image;

    private final BufferedImage screen;
    private final VideoLandMark vlmLeft;
    private final VideoLandMark vlmStart;
    private final VideoLandMark vlmEnd;
    private final VideoLandMark vlmRight;
    private final float frameRate;

    private final Vector<ImageArea> clipSetsSrc;
    private final Vector<ImageArea> clipSetsTarget;

    private final boolean includeLast;
    private final String fnPrefix;
    private final String fnSuffix;
    private final int indexStart;
    private final int digits;

    /**
     * Builds a sequence from configuration children. A missing child falls back to its default or
     * to a placeholder string. A present but non-numeric frameRate or startAt throws
     * NumberFormatException.
     */
    public static String generateSequence(CfgHandle configuration, int logToStdOut) {
    	String ret = "";
    	BufferedImage image = null;
    	Vector<VideoLandMark> vlms = new Vector<VideoLandMark>();
    	float frameRate = (configuration.getChild("frameRate") != null 
    			? Float.parseFloat(configuration.getChild("frameRate").stringValue()) : FRAME_RATE_DEFAULT);
    	String imgFpath = (configuration.getChild("inputFilePath") != null 
    			? configuration.getChild("inputFilePath").stringValue() : "<imgFpath not properly set>");
    	String outputFilePath = (configuration.getChild("outputFilePath") != null 
    			? configuration.getChild("outputFilePath").stringValue() : "<output not properly set>");
    	long startAt = (configuration.getChild("startAt") != null 
    			? Long.parseLong(configuration.getChild("startAt").stringValue()) : 0L);
    	String pixelSize = (configuration.getChild("pixelSize") != null 
    			? configuration.getChild("pixelSize").stringValue() : "<screen size not properly set>");
    	// Values of startAt outside the int range wrap when cast.
    	int indexStart = (int) startAt;
        String fnPrefix = FN_PREFIX_DEFAULT;
        String fnSuffix = FN_SUFFIX_DEFAULT;
        int digits = DIGITS_DEFAULT;
        // The output path has the form prefix%<digits>d<suffix>. For example, "out/img%04d.jpg"
        // gives prefix "out/img", digits 4 and suffix ".jpg". Without a '%' suffix and digits keep
        // their defaults and an error line is added.
        fnPrefix = (outputFilePath.split("%"))[0];
    	try {
            fnSuffix = (outputFilePath.split("%"))[1].split("d", -1)[1];
    		digits = Integer.parseInt((outputFilePath.split("%"))[1].split("d")[0]);
    	} catch (Exception e) {
    		ret += "ERROR parsing output file parameter.\n";
    		digits = DIGITS_DEFAULT;
    	}
    	
        int screenWidth = SCREEN_WIDTH_DEFAULT; 
        int screenHeight = SCREEN_HEIGHT_DEFAULT;
    	// "640x480" gives 640 and 480. A part that fails to parse keeps its default and adds an
    	// error line.
    	try { screenWidth = Integer.parseInt((pixelSize.split("x"))[0]);
    	} catch (Exception e) {ret += "ERROR parsing pixel width parameter.\n";}
    	try { screenHeight = Integer.parseInt((pixelSize.split("x"))[1]);
    	} catch (Exception e) {ret += "ERROR parsing pixel height parameter.\n";}
        
        if (logToStdOut > 0) System.out.println(" > Creating clip for image: '" + imgFpath + "'");
        if (logToStdOut > 0) System.out.println(" > Creating clip for image: '" + imgFpath + "'");
        image = UImage.readUprightImage(imgFpath);
        // Children named v..., a... and t... are read like the parameter lines of these keys.
        Vector<String> landMarkLines = new Vector<String>();
        for (CfgHandle c : configuration.getChildren()) landMarkLines.add(c.getName() + "=" + c.stringValue());
        vlms.addAll(loadLandMarks(landMarkLines, screenWidth, screenHeight));

        VideoLandMark vlm1 = (vlms.size() > 0 ? vlms.firstElement() : null);
        VideoLandMark vlm2 = (vlms.size() > 1 ? vlms.elementAt(1) : null);
        VideoLandMark vlm3 = (vlms.size() > 2 ? vlms.elementAt(2) : null);
        if (vlm1 == null) {
        	ret += "ERROR. Could not find video land mark in parameters.\n";
        } else {
            // Creates the prefix's directory. Without File.separatorChar in the prefix no
            // directory is created.
            File file = new File(fnPrefix.substring(0, Math.max(0, fnPrefix.lastIndexOf(File.separatorChar))));
            file.mkdirs();
            // The left mark is null, so the constructor uses the start mark as the left neighbour.
            Sequencer seq = new Sequencer(image, screenWidth, screenHeight, null, vlm1, vlm2, vlm3, frameRate, 
            		fnPrefix, fnSuffix, indexStart, digits);
            seq.createSequenceFiles(logToStdOut);
            
            // Each later sequence shifts the marks by one: previous start becomes left, end
            // becomes start, right becomes end. vlm3 is the new right neighbour, or null past the
            // last mark.
            for (int i = 2; i <= vlms.size(); i++) {
            	vlm3 = (i + 1 < vlms.size() ? vlms.elementAt(i + 1) : null);
            	seq = new Sequencer(seq, vlm3, frameRate);
            	if (logToStdOut > 0) System.out.println(" > Creating clip fragment #" + i);
            	seq.createSequenceFiles(logToStdOut);
            }
        }
        return ret;
	}
    
    /**
     * create the sequence of frames.
     * @param parameters an array of parameters of the format key=value, the key identified by its first letter:
     * -f followed by the frames per second.
     * -i followed by the path to the input image. The image needs not be squeezed.
     * -o followed by the path to the output image sequence, ending in the file prefix like img.
     * 		The suffix must have the format % <digits> d . <suffix>
     * -p followed by the output image sequence size. This must always have the format width x height, like 640x480.
     * -s followed by the integer index to start with. 
     * -v adds a video land mark [srcSelIdx, tgtSelIdx, putTo, timeMillis] (see VideoLandMark).
     * -a adds a source image selection, in image pixels, and -t a target selection, in screen
     * 		pixels, both as [imgW, imgH, x0, y0, x1, y1, x2, y2, x3, y3, spin]. Without -t the
     * 		target selection is the whole screen.
     * @param logToStdOut
     * @return the result string with error messages.
     */
    public static String generateSequence(String[] parameters, int logToStdOut) {
    	String ret = "";
    	String imgFpath = "<imgFpath not properly set>";
    	BufferedImage image = null;
    	Vector<VideoLandMark> vlms = new Vector<VideoLandMark>();
    	Vector<String> landMarkLines = new Vector<String>();
    	float frameRate = FRAME_RATE_DEFAULT;
        String fnPrefix = FN_PREFIX_DEFAULT;
        String fnSuffix = FN_SUFFIX_DEFAULT;
        int screenWidth = SCREEN_WIDTH_DEFAULT; 
        int screenHeight = SCREEN_HEIGHT_DEFAULT;
        int indexStart = 0;
        int digits = DIGITS_DEFAULT;
        // Parameters are matched by the first letter of the key only, so "fps=30" and "f=30" act
        // alike.
        for (String s : parameters) {
            // The limit 2 keeps any '=' inside the value. Entries without '=' are ignored.
            String[] nvp = s.split("=", 2);
            if (nvp.length == 2) {
                String name = nvp[0].toLowerCase().trim();
                String valueS = nvp[1].trim();
                // Every value is parsed as both int and float up front. -1 marks an unparsable
                // value, so the checks below reject it.
                int valueI = -1;
                try {valueI = Integer.parseInt(valueS.trim());} catch (Exception e) {}
                float valueF = -1.0f;
                try {valueF = Float.parseFloat(valueS.trim());} catch (Exception e) {}
                // Frame rates of 0.1 or below are ignored.
                if (name.startsWith("f")) { if (valueF > 0.1) frameRate = valueF;
                } else if (name.startsWith("i")) {
                	imgFpath = valueS;
                	image = UImage.readUprightImage(imgFpath);
                } else if (name.startsWith("o")) {
                	// Needs a '%' followed later by a 'd'. Otherwise prefix, suffix and digits
                	// keep their defaults.
                	if (valueS.indexOf("%") >= 0 && valueS.lastIndexOf("d") > valueS.indexOf("%")) { 
                    	fnPrefix = (valueS.split("%"))[0];
                    	// Only the text up to the next 'd' is kept, so a suffix containing 'd' is
                    	// cut short: "img%04d.dat" gives suffix ".".
                    	fnSuffix = (valueS.split("%"))[1].split("d", -1)[1];
                    	try {
                    		digits = Integer.parseInt((valueS.split("%"))[1].split("d")[0]);
                    	} catch (Exception e) {
                    		ret += "ERROR parsing output file parameter in: " + s + "\n";
                    		digits = DIGITS_DEFAULT;
                    	}
                	}
                } else if (name.startsWith("p")) {
                	// Requires an 'x' after at least one character.
                	if (valueS.indexOf("x") > 0) {
                	try { screenWidth = Integer.parseInt((valueS.split("x"))[0]);
                	} catch (Exception e) {ret += "ERROR parsing pixel width parameter in: " + s + "\n";}
                	try { screenHeight = Integer.parseInt((valueS.split("x"))[1]);
                	} catch (Exception e) {ret += "ERROR parsing pixel height parameter in: " + s + "\n";}
                	}
                }  else if (name.startsWith("s")) { if (valueI >= 0) indexStart = valueI;
                } else if (name.startsWith("v") || name.startsWith("a") || name.startsWith("t")) { landMarkLines.add(s);
                }
            }
        }
        vlms.addAll(loadLandMarks(landMarkLines, screenWidth, screenHeight));
        if (logToStdOut > 0) System.out.println(" > Creating clip for image: '" + imgFpath + "'");

        VideoLandMark vlm1 = (vlms.size() > 0 ? vlms.firstElement() : null);
        VideoLandMark vlm2 = (vlms.size() > 1 ? vlms.elementAt(1) : null);
        VideoLandMark vlm3 = (vlms.size() > 2 ? vlms.elementAt(2) : null);
        if (vlm1 == null) {
        	ret += "ERROR. Could not find video land mark in parameters.\n";
        } else {
            File file = new File(fnPrefix.substring(0, Math.max(0, fnPrefix.lastIndexOf(File.separatorChar))));
            file.mkdirs();
            Sequencer seq = new Sequencer(image, screenWidth, screenHeight, null, vlm1, vlm2, vlm3, frameRate, 
            		fnPrefix, fnSuffix, indexStart, digits);
            seq.createSequenceFiles(logToStdOut);
            
            for (int i = 2; i <= vlms.size(); i++) {
            	vlm3 = (i + 1 < vlms.size() ? vlms.elementAt(i + 1) : null);
            	seq = new Sequencer(seq, vlm3, frameRate);
            	if (logToStdOut > 0) System.out.println(" > Creating clip fragment #" + i);
            	seq.createSequenceFiles(logToStdOut);
            }
        }
        return ret;
	}
    
    /**
     * constructor for first sequence.
     * @param image
     * @param screenWidth
     * @param screenHeight
     * @param vlmLeft
     * @param vlmStart
     * @param vlmEnd
     * @param vlmRight
     * @param frameRate
     * @param fnPrefix
     * @param fnSuffix
     * @param indexStart
     * @param digits
     */
    public Sequencer(BufferedImage image, int screenWidth, int screenHeight,
            VideoLandMark vlmLeft, VideoLandMark vlmStart, 
    		VideoLandMark vlmEnd, VideoLandMark vlmRight,
    		float frameRate, String fnPrefix, 
    		String fnSuffix, int indexStart, int digits) {
    	this.image = image;
    	this.screen = new BufferedImage(screenWidth, screenHeight, BufferedImage.TYPE_INT_RGB);
    	// A missing left neighbour falls back to the start mark. dl in expandClip is then 0 and
    	// the motion starts from rest.
    	this.vlmLeft = (vlmLeft == null ? vlmStart : vlmLeft);
    	this.vlmStart = vlmStart;
    	// Decided from the argument before the fallback below. With no end mark, or one of zero
    	// time, an extra frame is appended.
    	this.includeLast = (vlmEnd == null || vlmEnd.getTime() == 0.0);
    	this.vlmEnd = (vlmEnd == null ? vlmStart : vlmEnd);
    	this.vlmRight = (vlmRight == null ? this.vlmEnd : vlmRight);
        // Frame rate is clamped to 1..100.
        this.frameRate =  (frameRate < 1.0f ? 1.0f : (frameRate > 100.0f ? 100.0f : frameRate));
        this.fnPrefix = fnPrefix;
        this.fnSuffix = fnSuffix;
        this.indexStart = indexStart;
        this.digits = digits;
        // Must come last, since expandClip reads the fields assigned above.
        this.clipSetsSrc = expandClip(true);
        this.clipSetsTarget = expandClip(false);
    }
    
    /**
     * constructor for consecutive sequence. This takes over the parameters
     * from the previous sequence.
     * @param lastSeq
     * @param vlmRight
     * @param frameRate
     */
    public Sequencer(Sequencer lastSeq, 
    		VideoLandMark vlmRight,
    		float frameRate) {
    	this.image = lastSeq.getImage();
    	// The screen buffer is shared with the previous sequence, not reallocated.
    	this.screen = lastSeq.getScreen();
        this.vlmLeft = lastSeq.getVlmStart();
        this.vlmStart = lastSeq.getVlmEnd();
        this.vlmEnd = lastSeq.getVlmRight();
    	// vlmEnd here is the field just set, the previous sequence's right mark.
    	this.includeLast = (vlmEnd == null || vlmEnd.getTime() == 0.0);
    	this.vlmRight = (vlmRight == null ? vlmEnd : vlmRight);
        this.frameRate =  (frameRate < 1.0f ? 1.0f : (frameRate > 100.0f ? 100.0f : frameRate));
        this.fnPrefix = lastSeq.getFnPrefix();
        this.fnSuffix = lastSeq.getFnSuffix();
        // Numbering continues right after the previous sequence's last file.
        this.indexStart = lastSeq.getIndexLast() + 1;
        this.digits = lastSeq.getDigits();
        this.clipSetsSrc = expandClip(true);
        this.clipSetsTarget = expandClip(false);
    }
    
    /**
     * create the output file names and generate the image files.
     * @param logToStdOut controls log verbosity with 0 no logging, 1=image identification,
     * n > 1 logging of every n-th image
     * @return an empty string
     */
    public String createSequenceFiles(int logToStdOut) {
    	String ret = "";
    	int index = indexStart;
    	int createdImages = 0;

    	// Empty when the start mark has zero time. No file is written then.
    	if (clipSetsSrc == null || clipSetsSrc.size() == 0) {
    		if (logToStdOut > 0) System.out.println(" > Empty set. Returning without any image generated.");
    		return ret;
    	}
    	
    	// The spin range is taken from the first and last areas only.
    	double minSpin = clipSetsSrc.firstElement().getSpin();
    	if (clipSetsSrc.lastElement().getSpin() < minSpin) minSpin = clipSetsSrc.lastElement().getSpin();
    	double maxSpin = clipSetsSrc.firstElement().getSpin();
    	if (clipSetsSrc.lastElement().getSpin() > maxSpin) maxSpin = clipSetsSrc.lastElement().getSpin();
    	maxSpin = Math.round(maxSpin * 10.0) / 10.0;
    	minSpin = Math.round(minSpin * 10.0) / 10.0;
    	String spinComment = (maxSpin == 0.0 && minSpin == 0.0 ? " No spin." : 
    		" Spin change " + (maxSpin - minSpin) + "′ with max " + maxSpin + "′.");

    	double w1s = clipSetsSrc.firstElement().getWidth();
    	double w1t = clipSetsTarget.firstElement().getWidth();
    	double h1s = clipSetsSrc.firstElement().getHeight();
    	double h1t = clipSetsTarget.firstElement().getHeight();
    	// Keeps the smaller of the target/source width and height ratios. For example, 320 target
    	// pixels over 1000 source pixels give 0.32.
    	double scale = h1t / h1s ;
    	scale = ((w1t / w1s) < scale ? 
    			h1t / h1s : w1t / w1s);
		
    	BufferedImage newImage;
    	// Above 0.9 the full image is drawn directly. Below it, the image and all source areas are
    	// scaled down by the same factor so they stay aligned.
    	if (scale > 0.90) { newImage = image;
        	if (logToStdOut > 0) System.out.println(
        			" > Creating next clip fragment. No presqueezing of image." + spinComment);
    	} else { 
        	if (logToStdOut > 0) System.out.println(
        			" > Creating next clip fragment. Squeezed to: " + 
        			Math.round(100. * scale) + "%." + spinComment);
	    	int newImH = (int) (image.getHeight() * scale);
	    	int newImW = (int) (image.getWidth() * scale);
	    	newImage = UImage.getScaledInstance(image, newImW * newImH, true);
        	for (ImageArea s : clipSetsSrc) s.squeeze(scale);
    	}
    	
    	// prepare fast image drawing by avoiding redundant drawings.
    	ImageArea sOld = (ImageArea)JackJ.jack.getCfgRootItem(UGraphicsItem.IMAGE_AREA);
    	ImageArea sInit = sOld;
    	for (int i = 0; i < clipSetsSrc.size(); i++) {
    		ImageArea si = clipSetsSrc.elementAt(i);
    		ImageArea so = clipSetsTarget.elementAt(i);
    		
    		String fname = fnPrefix + ConvertText.addLeading0s(index, digits) + fnSuffix;
    		// An unchanged area skips drawing. The screen still holds the previous frame, which is
    		// written again.
    		if (!si.isEqualTo(sOld)) UImage.drawToTarget(newImage, si, screen, so); 
    		sOld = si;
    		UImage.writeBImage(fname, screen, (float) 0.8, null, false, true, 0);
    		index++;
    		createdImages++;
    		// 1 logs every frame with its area. n > 1 logs every n-th frame, since the expression
    		// equals createdImages % logToStdOut.
    		if (logToStdOut == 1)
    			System.out.println(" > Created fragment image #" + createdImages + ", " + 
    					si.toString() + ", " + fname);
    		else if (logToStdOut != 0 && createdImages - createdImages / logToStdOut * logToStdOut == 0)
    			System.out.println(" > Created fragment image #" + createdImages + ", " + fname);
    	} 
    	sInit.getCfg().dispose();
    	if (logToStdOut > 0) System.out.println(" > Completed fragment.");
    	return ret;
    }

    /**
     * Compute the interpolation curve on the segment speed of the eleven 
     * raw integers of the image areas of a clip.
     *
     * @param primary selects which image selection of the video land marks is used
     * @return a vector of image areas, one per step, each holding the interpolated
     * integer index values of the resulting image cut out.
     */
    private Vector<ImageArea> expandClip(boolean primary) {
        // Interpolates each of the eleven components over the segment. A cosine easing covers the
        // first third, a linear part the middle and a sine easing the last third. Each frame takes
        // the mean of the curve at the start and end of its step.
        Vector<ImageArea> ret = new Vector<ImageArea>();
        if (vlmStart.getTime() == 0) return ret; // no duration, nothing to interpolate.
        
        // interpolate separately the raw integers [imgW, imgH, x0, y0 .. x3, y3, spin].
        for (int c = 0; c <= 10; c++) {
        	int stepsDone = 0;
	        // convenience variables for readable code.
        	double dl = (double)(vlmStart.getImgSel(primary).getRawInt(c) - vlmLeft.getImgSel(primary).getRawInt(c))/ (double)vlmLeft.getTime();
        	double D =(double)(vlmEnd.getImgSel(primary).getRawInt(c) - vlmStart.getImgSel(primary).getRawInt(c));
        	double t = (double)vlmStart.getTime();
        	double d = D / t;
        	// With zero end time the raw difference is used as the slope.
        	double dr = (vlmEnd.getTime() == 0 ?
        			(double)(vlmRight.getImgSel(primary).getRawInt(c) - vlmEnd.getImgSel(primary).getRawInt(c)) :
        			(double)(vlmRight.getImgSel(primary).getRawInt(c) - vlmEnd.getImgSel(primary).getRawInt(c)) / 
        			(double)vlmEnd.getTime());
	
        	// calculate the start slope of the adapting part.
	        double d0l = 0.0;
	        // A flat or reversing previous slope enters with slope 0. Otherwise the geometric mean
	        // carries dl's sign: d = 4, dl = 9 gives 6.
	        if (dl == 0.0 || dl * d < 0) 
	            d0l = 0.0;   // starts pauseing.
	        else  {
	            // positive: square root of d0 times slope, signed.
	            if (dl > 0) d0l = Math.sqrt(d * dl);
	            else d0l = - Math.sqrt(d * dl);
	        }
	        
        	// calculate the end slope of the adapting part.
	        double d0r = 0.0;
	        if (dr == 0.0 || dr * d < 0) 
	            d0r = 0.0;   // starts pauseing.
	        else  {
	            // positive: square root of d0 times slope, signed.
	            if (dr > 0) d0r = Math.sqrt(d * dr);
	            else d0r = - Math.sqrt(d * dr);
	        }

	        // get the duration of the adapting parts.
	        double ta = t * ADAPTING_BORDER_WIDTH;
	        
	        // calculate the linear speed di of the inner part.
	        double linD = ta * 0.3633802276324186;     // this value is actually 1-2/pi, respectively the
	                                                    //  integral  part of the adapting part above
	        double di = (D - (d0l + d0r) * linD) / (t - 2 * linD);
	
	        // do the actual calculations in steps each of which shall represent an averaged 
	        // time frame of 1/Frame-Rate seconds
	        double timePerStep = 1. / frameRate;
	        double adaptingBorderTime = t * ADAPTING_BORDER_WIDTH;
	        // Rounds t * frameRate. For example, 2.03 s at 25 fps is 50.75, giving 51 steps.
	        // Exactly .5 rounds down.
	        int steps = (int)(t * frameRate);
	        if ((t * frameRate - steps) > 0.5f) steps++;
	        
	        // if the includeLast bit is set then add an extra step after the clip.
	        if (includeLast) steps++;
	        
	        // determine the borders of the adapting part of the motion.
	        double adaptingBorderLeft = vlmStart.getImgSel(primary).getRawInt(c) + d0l * adaptingBorderTime + 
	        		(di - d0l) * adaptingBorderTime / ( Math.PI / 2.);
	        // Inner linear speed di is chosen so the three parts together cover D.
	        double adaptingBorderRight = adaptingBorderLeft + 
	        		di * (t - 2. * adaptingBorderTime);
	
	        double startVal = vlmStart.getImgSel(primary).getRawInt(c);
	        double endVal = startVal;
	        for (int s = 0; s < steps; s++) {
	            double endStep = (s + 1) * timePerStep;
	            // left interpolation part.
	            if (endStep < adaptingBorderTime) {
	                // Goes from 0 to 90 degrees across the left easing part.
	                double adaptingPartAngle = endStep / adaptingBorderTime * 90.0;
	                double adaptingPartCos = Math.cos(
	                		adaptingPartAngle * Math.PI / 180.0);
	                endVal = (vlmStart.getImgSel(primary).getRawInt(c) + d0l * endStep + 
	                		(di - d0l) * adaptingBorderTime / ( Math.PI / 2.) * 
	                		(1. - adaptingPartCos));
	            } // linear interpolation part.
	            else if (endStep < t - adaptingBorderTime){      // main linear part.
	                endVal = adaptingBorderLeft +
	                		di * (endStep - adaptingBorderTime);
	            } // right interpolation part.
	            else {
	                double timeAfterBorderRight = endStep - (t - adaptingBorderTime);
	                double adaptingPartAngle = timeAfterBorderRight / adaptingBorderTime * 90.0;
	                double adaptingPartSin = Math.sin(
	                		adaptingPartAngle * Math.PI / 180.0);
	                endVal = (adaptingBorderRight + 
	                		d0r * timeAfterBorderRight + 
	                		(di - d0r) * adaptingBorderTime / ( Math.PI / 2) * adaptingPartSin);
	            } 
	            // stepsDone is 0 here for every component, so component c of step s lands in area
	            // s.
	            int e = stepsDone + s;
	            // Areas are created on demand, one per step.
	            while (e >= ret.size()) ret.add((ImageArea)
	            		JackJ.jack.getCfgRootItem(UGraphicsItem.IMAGE_AREA));
	            // Mean of step start and end. For example, 100 and 110 give 105. The int cast
	            // truncates toward zero.
	            ret.elementAt(e).setRawInt(c, (int) ((endVal + startVal) / 2.0));
		        startVal = endVal;
	        }
	        stepsDone += steps;
        }
        return ret;
    }
    
	/**
	 * Builds the land marks of the "v" lines on one source panel, which holds the image selections
	 * of the "a" lines (source) and "t" lines (target) that they point to. The target selection
	 * starts as the whole screen.
	 */
	private static Vector<VideoLandMark> loadLandMarks(Vector<String> lines, int screenWidth, int screenHeight) {
		CfgHandle root = JackJ.jack.getCfgRootHandle("SequencerRoot", ItemType.BRANCH);
		PreviewPanel panel = (PreviewPanel) root.configureChild(UGraphicsJItem.PREVIEW_PANEL.getTypeName() + 1,
				UGraphicsJItem.PREVIEW_PANEL, null).getConfiguredItem();
		CfgHandle[] imgSelPanels = { panel.getCfg().getChild(UGraphicsJItem.IMG_SEL_SELECT_PANEL + "$" + 0),
				panel.getCfg().getChild(UGraphicsJItem.IMG_SEL_SELECT_PANEL + "$" + 1) };
		int[] counts = { 0, 0 };
		imgSelPanels[1].getChild(VideoLandMark.imgSelName(0)).setValueByString("[" + screenWidth + "," + screenHeight
				+ ",0,0," + (screenWidth - 1) + ",0," + (screenWidth - 1) + "," + (screenHeight - 1) + ",0,"
				+ (screenHeight - 1) + ",0]");
		Vector<VideoLandMark> vlms = new Vector<VideoLandMark>();
		for (String s : lines) {
			String[] nvp = s.split("=", 2);
			String name = nvp[0].toLowerCase().trim();
			int k = name.startsWith("a") ? 0 : 1;
			if (name.startsWith("v")) {
				VideoLandMark vlm = (VideoLandMark) panel.getCfg().getChild(UGraphicsJItem.VLM_SELECT_PANEL.getTypeName())
						.createChild(null, UGraphicsJItem.VIDEO_LAND_MARK.getDefaultDefinition(), null).getConfiguredItem();
				vlm.setVLM(nvp[1].trim());
				vlms.add(vlm);
			} else if (name.startsWith("a") || name.startsWith("t")) {
				imgSelPanels[k].configureChild(VideoLandMark.imgSelName(counts[k]++), UGraphicsJItem.IMAGE_SELECTION, null)
						.setValueByString(nvp[1].trim());
			}
		}
		return vlms;
	}

	BufferedImage getImage() {
		return this.image;
	}

	VideoLandMark getVlmStart() {
		return this.vlmStart;
	}

	VideoLandMark getVlmEnd() {
		return this.vlmEnd;
	}

	VideoLandMark getVlmRight() {
		return this.vlmRight;
	}

	BufferedImage getScreen() {
		return this.screen;
	}

	String getFnPrefix() {
		return this.fnPrefix;
	}

	String getFnSuffix() {
		return this.fnSuffix;
	}
	
	int getIndexLast() {
		// Start 10 with 50 areas gives 59.
		return this.indexStart  + this.clipSetsSrc.size() - 1;
	}

	int getDigits() {
		return this.digits;
	}
}
