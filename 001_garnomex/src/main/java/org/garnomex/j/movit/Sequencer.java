package org.garnomex.j.movit;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.uGraphics.ImageArea;
import org.garnomex.c.uGraphics.UGraphicsItem;
import org.garnomex.c.uUtils.ConvertText;
import org.garnomex.j.jack.JackJ;
import org.garnomex.j.jack.UImage;

/**
 * The image sequencer creates jpeg files showing an image area in a clip
 * area. It is driven either by a configuration or by name=value parameters.
 */
class Sequencer {

  /**
   * Both constructors clamp the frame rate to 1..100 frames per second, so this default passes
   * through unchanged.
   */
  private static final float FRAME_RATE_DEFAULT = 25;
  private static final int DIGITS_DEFAULT = 4;
  private static final String FN_PREFIX_DEFAULT = "img";
  private static final String FN_SUFFIX_DEFAULT = ".jpg";
  private static final int SCREEN_WIDTH_DEFAULT = 320;
  private static final int SCREEN_HEIGHT_DEFAULT = 240;

  /**
   * Share of a segment's time used by each curved border. With 1/3, a 3 s segment has a 1 s left
   * border, a 1 s linear middle and a 1 s right border.
   */
  private final double ADAPTING_BORDER_WIDTH = 1.0 / 3.0;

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
   * Builds the first fragment of a chain. A missing left mark falls back to the start mark. A
   * missing end mark also falls back to the start mark, which gives zero travel distance.
   */
  private Sequencer(BufferedImage image, int screenWidth, int screenHeight, VideoLandMark vlmLeft,
      VideoLandMark vlmStart, VideoLandMark vlmEnd, VideoLandMark vlmRight, float frameRate, String fnPrefix,
      String fnSuffix, int indexStart, int digits) {
    this.image = image;
    this.screen = new BufferedImage(screenWidth, screenHeight, BufferedImage.TYPE_INT_RGB);
    this.vlmLeft = vlmLeft == null ? vlmStart : vlmLeft;
    this.vlmStart = vlmStart;
    // Uses the vlmEnd parameter before the field is replaced: a null end, or an end with zero
    // time, adds one extra closing frame.
    this.includeLast = vlmEnd == null || vlmEnd.getTime() == 0.0;
    this.vlmEnd = vlmEnd == null ? vlmStart : vlmEnd;
    this.vlmRight = vlmRight == null ? this.vlmEnd : vlmRight;
    // Clamp example: 0.5 becomes 1 and 250 becomes 100.
    this.frameRate = frameRate < 1 ? 1 : frameRate > 100 ? 100 : frameRate;
    this.fnPrefix = fnPrefix;
    this.fnSuffix = fnSuffix;
    this.indexStart = indexStart;
    this.digits = digits;
    // Must stay last, because expandClip reads the landmarks and frame rate set above.
    this.clipSetsSrc = expandClip(true);
    this.clipSetsTarget = expandClip(false);
  }

  /**
   * Continues a chain: every mark shifts one place left, so the old start becomes the left
   * neighbour, the old end the start and the old right neighbour the end.
   */
  private Sequencer(Sequencer lastSeq, VideoLandMark vlmRight, float frameRate) {
    this.image = lastSeq.getImage();
    this.screen = lastSeq.getScreen();
    this.vlmLeft = lastSeq.getVlmStart();
    this.vlmStart = lastSeq.getVlmEnd();
    this.vlmEnd = lastSeq.getVlmRight();
    // No vlmEnd parameter exists here, so this reads the field just assigned from the previous
    // fragment's right mark.
    this.includeLast = vlmEnd == null || vlmEnd.getTime() == 0.0;
    this.vlmRight = vlmRight == null ? vlmEnd : vlmRight;
    this.frameRate = frameRate < 1 ? 1 : frameRate > 100 ? 100 : frameRate;
    this.fnPrefix = lastSeq.getFnPrefix();
    this.fnSuffix = lastSeq.getFnSuffix();
    // Numbering continues without a gap: if the previous fragment started at 0 and wrote 50
    // frames, this one starts at 50.
    this.indexStart = lastSeq.getIndexLast() + 1;
    this.digits = lastSeq.getDigits();
    this.clipSetsSrc = expandClip(true);
    this.clipSetsTarget = expandClip(false);
  }

  /**
   * The output pattern must contain '%' followed by a 'd'. For "out/img%4d.jpg" the prefix is
   * "out/img", digits is 4 and the suffix is ".jpg". Digit and size parse errors are collected in
   * the returned text and replaced by defaults.
   */
  public static String generateSequence(CfgHandle configuration, int logToStdOut) {
    String ret = "";
    String imgFpath = "<imgFpath not properly set>";
    BufferedImage image = null;
    Vector<VideoLandMark> vlms = new Vector<VideoLandMark>();
    float frameRate = FRAME_RATE_DEFAULT;
    String fnPrefix = FN_PREFIX_DEFAULT;
    String fnSuffix = FN_SUFFIX_DEFAULT;
    int screenWidth = SCREEN_WIDTH_DEFAULT;
    int screenHeight = SCREEN_HEIGHT_DEFAULT;
    int indexStart = 0;

    frameRate = configuration.getChild("frameRate") != null ? Float.parseFloat(configuration.getChild("frameRate").stringValue())
            : FRAME_RATE_DEFAULT;
    imgFpath = (configuration.getChild("inputFilePath") != null)
        ? configuration.getChild("inputFilePath").stringValue()
        : imgFpath;
    String outputFilePath = (configuration.getChild("outputFilePath") != null)
            ? configuration.getChild("outputFilePath").stringValue()
            : "<output not properly set>";
    long startAt = (configuration.getChild("startAt") != null)
            ? Long.parseLong(configuration.getChild("startAt").stringValue())
            : 0;
    String pixelSize = (configuration.getChild("pixelSize") != null)
            ? configuration.getChild("pixelSize").stringValue()
            : "<screen size not properly set>";
    indexStart = (int) startAt;
    int digits = DIGITS_DEFAULT;
    fnPrefix = outputFilePath.split("%")[0];
    try {
      fnSuffix = outputFilePath.split("%")[1].split("d", -1)[1];
      digits = Integer.parseInt(outputFilePath.split("%")[1].split("d")[0]);
    } catch (Exception e) {
      ret += "ERROR parsing output file parameter.\n";
      digits = DIGITS_DEFAULT;
    }
    try {
      // pixelSize is WIDTHxHEIGHT, e.g. "640x480"; width and height fall back independently.
      screenWidth = Integer.parseInt(pixelSize.split("x")[0]);
    } catch (Exception e) {
      ret += "ERROR parsing pixel width parameter.\n";
      screenWidth = SCREEN_WIDTH_DEFAULT;
    }
    try {
      screenHeight = Integer.parseInt(pixelSize.split("x")[1]);
    } catch (Exception e) {
      ret += "ERROR parsing pixel height parameter.\n";
      screenHeight = SCREEN_HEIGHT_DEFAULT;
    }
    
    if (logToStdOut >  0)  System.out.println(" > Creating clip for image: '" + imgFpath + "'");
    if (logToStdOut >  0)  System.out.println(" > Creating clip for image: '" + imgFpath + "'");
    image = UImage.readUprightImage(imgFpath);
    // The land marks are the configuration's video land mark children, in their order.
    for (CfgHandle c : configuration.getChildren())
      if (c.getConfiguredItem() instanceof VideoLandMark) vlms.add((VideoLandMark) c.getConfiguredItem());
    VideoLandMark vlm1 = vlms.size() > 0 ? vlms.firstElement() : null;
    VideoLandMark vlm2 = vlms.size() > 1 ? vlms.elementAt(1) : null;
    VideoLandMark vlm3 = vlms.size() > 2 ? vlms.elementAt(2) : null;
    
    if (vlm1 == null ) {
      ret += "ERROR. Could not find video land mark in parameters.\n";
    } else {
      // create expected directories if required
      File f = new File(fnPrefix.substring(0, Math.max(0, fnPrefix.lastIndexOf(File.separatorChar))));
      f.mkdirs();
      // first part with left border from vlm1
      Sequencer seq = new Sequencer(image, screenWidth, screenHeight, null, vlm1, vlm2, vlm3, frameRate, fnPrefix, fnSuffix, indexStart,
        digits);
      seq.createSequenceFiles(logToStdOut);
      // Runs vlms.size()-1 further fragments. Each fragment's new right mark is element i+1, or
      // null past the end.
      for (int i = 2; i <= vlms.size(); i++) {
        vlm3 = (i+1) < vlms.size() ? vlms.elementAt(i+1) : null;
        seq = new Sequencer(seq, vlm3, frameRate);
        if (logToStdOut > 0) System.out.println(" > Creating clip fragment #" + i);
        seq.createSequenceFiles(logToStdOut);
      }
    }
    return ret;    
  }

  /**
   * Each parameter is a name=value pair, matched by the first letter of the lower-cased name: f
   * frame rate (above 0.1), i input image, o output pattern, p WIDTHxHEIGHT, s start index (0 or
   * more), v one new landmark. Entries without '=' are ignored.
   */
  public static void generateSequence(String[] parameters, int logToStdOur) {
    String imgFpath = "<imgFpath not properly set>";
    BufferedImage image = null;
    Vector<VideoLandMark> vlms = new Vector<VideoLandMark>();
    float frameRate = FRAME_RATE_DEFAULT;
    String fnPrefix = FN_PREFIX_DEFAULT;
    String fnSuffix = FN_SUFFIX_DEFAULT;
    int screenWidth = SCREEN_WIDTH_DEFAULT;
    int screenHeight = SCREEN_HEIGHT_DEFAULT;
    int indexStart = 0;
    int digits = DIGITS_DEFAULT;
    for (String s : parameters) {
      String[] nvp = s.split("=", 2);
      if (nvp.length == 2) {
        String name = nvp[0].toLowerCase().trim();
        String valueS = nvp[1].trim();
        // -1 marks an unparsable value; the checks below reject it.
        int valueI = -1;
        try {
          valueI = Integer.parseInt(valueS.trim());
        } catch (Exception e) {
        }
        float valueF = -1;
        try {
          valueF = Float.parseFloat(valueS.trim());
        } catch (Exception e) {
        }
        if (name.startsWith("f")) {
          if (valueF > 0.1) {
            frameRate = valueF;
          }
        } else if (name.startsWith("i")) {
          imgFpath = valueS;
          image = UImage.readUprightImage(imgFpath);
        } else if (name.startsWith("o") && valueS.contains("%") && valueS.lastIndexOf("d") > valueS.indexOf("%")) {
          fnPrefix = valueS.split("%")[0];
          fnSuffix = valueS.split("%")[1].split("d", -1)[1];
          try {
            digits = Integer.parseInt(valueS.split("%")[1].split("d")[0]);
          } catch (Exception e) {
            digits = DIGITS_DEFAULT;
          }
        } else if (name.startsWith("p") && valueS.indexOf("x") > 0) {
          try {
            screenWidth = Integer.parseInt(valueS.split("x")[0]);
          } catch (Exception e) {
          }
          try {
            screenHeight = Integer.parseInt(valueS.split("x")[1]);
          } catch (Exception e) {
          }
        } else if (name.startsWith("s")) {
          if (valueI >= 0) {
            indexStart = valueI;
          }
        } else if (name.startsWith("v")) {
          // 'v' keyword encountered. Create new VideoLandMark.
          vlms.add((VideoLandMark) JackJ.jack.getCfgRootItem(UGraphicsJItem.VIDEO_LAND_MARK));
        }
      }
    }
    if (logToStdOur > 0) System.out.println(" > Creating clip for image: '" + imgFpath + "'");
    VideoLandMark vlm1 = vlms.size() > 0 ? vlms.firstElement() : null;
    VideoLandMark vlm2 = vlms.size() > 1 ? vlms.elementAt(1) : null;
    VideoLandMark vlm3 = vlms.size() > 2 ? vlms.elementAt(2) : null;
    
    if (vlm1 != null) {
      // create expected directories if required
      File f = new File(fnPrefix.substring(0, Math.max(0, fnPrefix.lastIndexOf(File.separatorChar))));
      f.mkdirs();
      // first part with left border from vlm1
      Sequencer seq = new Sequencer(image, screenWidth, screenHeight, null, vlm1, vlm2, vlm3, frameRate, fnPrefix, fnSuffix, indexStart,
        digits);
      seq.createSequenceFiles(logToStdOur);
      for (int i = 2; i <= vlms.size(); i++) {
        vlm3 = (i+1) < vlms.size() ? vlms.elementAt(i+1) : null;
        seq = new Sequencer(seq, vlm3, frameRate);
        if (logToStdOur > 0) System.out.println(" > Creating clip fragment #" + i);
        seq.createSequenceFiles(logToStdOur);
      }
    }
  }

  /**
   * Writes one jpeg per source area, numbered from indexStart. An empty list (start mark with zero
   * time) writes nothing.
   */
  private void createSequenceFiles(int logToStdOur) {
    int index = indexStart;
    int createdImages = 0;
    if (clipSetsSrc == null || clipSetsSrc.size() == 0) {
      if (logToStdOur > 0) System.out.println(" > Empty set. Returning without any image generated.");
      return;
    }
    // determine spin
    double minSpin = this.clipSetsSrc.firstElement().getSpin();
    if (this.clipSetsSrc.lastElement().getSpin() < minSpin) {
      minSpin = this.clipSetsSrc.lastElement().getSpin();
    }
    double maxSpin = this.clipSetsSrc.firstElement().getSpin();
    if (this.clipSetsSrc.lastElement().getSpin() > maxSpin) {
      maxSpin = this.clipSetsSrc.lastElement().getSpin();
    }
    // Rounds to one decimal: 12.34 becomes 12.3.
    maxSpin = Math.round(maxSpin*10) / 10.0;
    minSpin = Math.round(minSpin*10) / 10.0;
    String spinComment = (maxSpin == 0 && minSpin == 0) ? " No spin." : " Spin change " + (maxSpin-minSpin) + "\u2032 with max "+maxSpin+"\u2032."; 
    // determine scaling
    double w1s = this.clipSetsSrc.firstElement().getWidth();
    double w1t = this.clipSetsTarget.firstElement().getWidth();
    double h1s = this.clipSetsSrc.firstElement().getHeight();
    double h1t = this.clipSetsTarget.firstElement().getHeight();
    // Uses the larger of the height and width ratios. Example: source 800x600 and target 320x240
    // give 0.4 both ways.
    double scale = h1t / h1s;
    scale = w1t/w1s < scale ? scale : w1t/w1s;
    BufferedImage newImage; 
    // if the scaling is hardly less than 1.0, just a shift operation might be faster.
    if (scale > 0.90) {
      // take the original image unaltered
      newImage = image;
      if (logToStdOur > 0) System.out.println(" > Creating next clip fragment. No presqueezing of image." + spinComment);
    } else {
      // down-scale the image to the same size the target will have to optimize processing steps.
      if (logToStdOur > 0) System.out.println(" > Creating next clip fragment. Squeezed to: " + (Math.round(100 * scale)) + "%." + spinComment);
      int newImH = (int)(image.getHeight() * scale); 
      int newImW = (int)(image.getWidth() * scale);
      newImage = UImage.getScaledInstance(image, newImW * newImH, true);
      // adapt the offset of all source areas
      for (ImageArea s : clipSetsSrc) {
        s.squeeze(scale);
      }
    }
    // now create all image files
    // blind jump to ensure this will not blend anything in
    ImageArea sOld = (ImageArea)JackJ.jack.getCfgRootItem(UGraphicsItem.IMAGE_AREA);
    ImageArea sInit = sOld;
    for (int i = 0; i < clipSetsSrc.size(); i++) {
      ImageArea si = clipSetsSrc.elementAt(i);
      ImageArea so = clipSetsTarget.elementAt(i);
      String fname = fnPrefix + ConvertText.addLeading0s(index, digits) + fnSuffix;
      // if ImageArea unchanged, there is no need for repainting.
      if (!si.isEqualTo(sOld)) {
        UImage.drawToTarget(newImage, si, screen, so);
      }
      sOld = si;
      UImage.writeBImage(fname, screen, 0.8f, null, false, true, 0);
      index++;
      createdImages++;
      // A value of 1 logs every image with its area. A value n above 1 logs every n-th image
      // (createdImages mod n is 0): with 5, images 5, 10 and 15.
      if (logToStdOur == 1) {
        System.out.println(" > Created fragment image #"+createdImages+", " + si.toString() + ", " + fname);
      } else if (logToStdOur > 0 && createdImages - (createdImages / logToStdOur) * logToStdOur == 0) {
          System.out.println(" > Created fragment image #"+createdImages+", " + fname);        
      }
    }
    sInit.getCfg().dispose();
    if (logToStdOur > 0) System.out.println(" > Completed fragment.");
  }

  /**
   * For each of the five raw coordinates, computes one value per frame moving from the start mark
   * to the end mark within the start mark's time. Sine-shaped borders match the neighbouring
   * segments' speeds around a linear middle. Returns empty when the start time is zero.
   */
  private Vector<ImageArea> expandClip(boolean primary) {
    // 1. prepare the return vector
    Vector<ImageArea> ret = new Vector<ImageArea>();
    // 2. check, if such a setup is possible
    if (vlmStart.getTime() == 0.0) {
      return ret; // returns empty
    }
    // 3. create each clipping coordinate individually.
    for (int c = 1; c <= 5; c++) {
      // Reset for every coordinate, so all five coordinates write to the same indices and each
      // area collects one value per coordinate.
      int stepsDone = 0;
      // 3.1.1 calculate parameters.
      // upload pixel speed in the segment left of segment 1.
      double dl = (vlmStart.getImgSel(primary).getRawInt(c) - vlmLeft.getImgSel(primary).getRawInt(c)) / vlmLeft.getTime();
      // the distance to travel in the current segment [2]
      double D = vlmEnd.getImgSel(primary).getRawInt(c) - vlmStart.getImgSel(primary).getRawInt(c);
      // time slot available
      double t = vlmStart.getTime();
      // average natural pixel speed in segment 2
      double d = D / t;
      // download pixel speed in the segment right of segment 2.
      double dr;
      // For an end mark with zero time, the raw difference is used as the speed.
      if (vlmEnd.getTime() == 0) {
        dr = vlmRight.getImgSel(primary).getRawInt(c) - vlmEnd.getImgSel(primary).getRawInt(c);
      } else {
        dr = (vlmRight.getImgSel(primary).getRawInt(c) - vlmEnd.getImgSel(primary).getRawInt(c)) / vlmEnd.getTime();
      }
      // check for contraction (SIN) or dilatation (SQRT) at left border
      double d0l;
      // With both speeds in the same direction, the border speed is their geometric mean: dl 4 and
      // d 9 give 6. Opposite directions or a stationary neighbour give 0.
      if (dl == 0) {
        // we have a constant velocity before, so end velocity must be 0
        d0l = 0;
      } else if (dl * d < 0) {
        // direction change in v, end velocity is 0
        d0l = 0;
      } else {
        // both average velocities are in the same direction
        if (dl > 0) {
          d0l = Math.sqrt(d * dl);
        } else {
          d0l = -Math.sqrt(d * dl);
        }
      }
      // check for contraction (SIN) or dilatation (SQRT) at right border
      double d0r;
      if (dr == 0) {
        // we have a constant velocity before, so end velocity must be 0
        d0r = 0;
      } else if (dr * d < 0) {
        // direction change in v, end velocity is 0
        d0r = 0;
      } else {
        // both average velocities are in the same direction
        if (dr > 0) {
          d0r = Math.sqrt(d * dr);
        } else {
          d0r = -Math.sqrt(d * dr);
        }
      }
      // velocities left and right now defined.
      // new time axis with half sine segments having length PI/2.
      double ta = t * this.ADAPTING_BORDER_WIDTH;
      // Example: t 3 s, D 90 px, both border speeds 0 give ta 1 s, linD 0.363 and di 39.6 px/s.
      // Each border covers 25.2 px and the middle 39.6 px, 90 px in total.
      double linD = ta * (1 - 2 / Math.PI);
      double di = (D - (d0l + d0r) * linD) / (t - 2 * linD);
      double timePerStep = 1.0 / frameRate;
      double adaptingBorderTime = t * this.ADAPTING_BORDER_WIDTH;
      // now that the parameters of the movement are known, the steps are defined.
      int steps = (int) (t * frameRate);
      if (t * frameRate - steps > 0.5) {
        steps++;
      }
      if (includeLast) {
        steps++;
      }
      // much of the next calculation is identical for all steps, so make them singular.
      double adaptingBorderLeft = vlmStart.getImgSel(primary).getRawInt(c) + d0l * adaptingBorderTime + (di - d0l) * adaptingBorderTime
          / (Math.PI / 2);
      double adaptingBorderRight = adaptingBorderLeft + di * (t - 2 * adaptingBorderTime);
      double startVal = vlmStart.getImgSel(primary).getRawInt(c);
      double endVal = startVal;
      // for each step
      for (int s = 0; s < steps; s++) {
        // determine the point in time along the whole axis
        double endStep = (s + 1) * timePerStep;
        // The left border eases with 1-cos from speed d0l at time 0 to di at ta. The right border
        // uses sin to go from di to d0r.
        if (endStep < adaptingBorderTime) {
          // determine the position of the end point of this particular step
          // on the unscaled step axis
          double adaptingPartAngle = 90 * (endStep / adaptingBorderTime);
          // scale to radians, use cosine; it is defined for first quadrant.
          double adaptingPartCos = Math.cos(adaptingPartAngle * Math.PI / 180);
          endVal = vlmStart.getImgSel(primary).getRawInt(c) + d0l * endStep + (di - d0l) * adaptingBorderTime / (Math.PI / 2)
              * (1 - adaptingPartCos);
        } else if (endStep < t - adaptingBorderTime) {
          // linear segment
          endVal = adaptingBorderLeft + di * (endStep - adaptingBorderTime);
        } else {
          // right adaptation segment
          double timeAfterBorderRight = endStep - (t - adaptingBorderTime);
          // determine the position of the end point of this particular step
          // on the unscaled step axis
          double adaptingPartAngle = 90 * (timeAfterBorderRight / adaptingBorderTime);
          // scale to radians, use sine; it is defined for first quadrant.
          double adaptingPartSin = Math.sin(adaptingPartAngle * Math.PI / 180);
          endVal = adaptingBorderRight + d0r * timeAfterBorderRight + (di - d0r) * adaptingBorderTime / (Math.PI / 2) * adaptingPartSin;
        }
        // prepare the return vector
        int e = stepsDone + s;
        // The first coordinate creates the areas; later coordinates reuse them.
        while (e >= ret.size()) {
          ret.add((ImageArea)JackJ.jack.getCfgRootItem(UGraphicsItem.IMAGE_AREA));
        }
        // Stores the truncated midpoint of the step's start and end positions: 10 and 13 give 11.
        ret.elementAt(e).setRawInt(c, (int) ((endVal + startVal) / 2.0));
        startVal = endVal;
      }
      // add the number of steps done.
      stepsDone += steps;   
    }
    return ret;
  }

  private BufferedImage getImage() {
    return image;
  }

  private VideoLandMark getVlmStart() {
    return vlmStart;
  }

  private VideoLandMark getVlmEnd() {
    return vlmEnd;
  }

  private VideoLandMark getVlmRight() {
    return vlmRight;
  }

  private BufferedImage getScreen() {
    return screen;
  }

  private String getFnPrefix() {
    return fnPrefix;
  }

  private String getFnSuffix() {
    return fnSuffix;
  }

  /**
   * With indexStart 50 and 26 areas this gives 75. An empty list gives indexStart-1, so the next
   * fragment reuses indexStart.
   */
  private int getIndexLast() {
    return indexStart + clipSetsSrc.size() - 1;
  }

  private int getDigits() {
    return digits;
  }

}
