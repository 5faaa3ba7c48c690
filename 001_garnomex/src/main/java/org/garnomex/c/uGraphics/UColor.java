package org.garnomex.c.uGraphics;

/**
 * Some methods to express colors used by the jack family and the java classes.
 * The colors as 8 digit hex RGB values with Alpha-Value = 0xFF000000.
 */
public abstract class UColor {

  /**
   * Alpha used by HSVToColor(float[]) for fully opaque colours.
   */
  private static final int OPAQUE = 0xff;

  /**
   * Names accepted by setChannel, matched case-insensitively; index 3 is alpha.
   */
  public static final String[] channel = { "hue", "saturation", "value", "alpha" };

  /**
   * Scratch buffer shared by setChannel and changeBrightness, so calls from several threads must
   * not overlap.
   */
  private static final float[] hsv = new float[3];

  public static int setChannel(int RGBintColor, String channel, float value) {
    // Alpha is set directly, without an HSV round trip, and the float is truncated. An unknown
    // channel name returns the colour after an HSV round trip only.
    if (channel.equalsIgnoreCase(UColor.channel[3])) {
      return setAlpha(RGBintColor, (int) value);
    }
    colorToHSV(RGBintColor, hsv);
    if (channel.equalsIgnoreCase(UColor.channel[0])) {
      hsv[0] = value;
    } else if (channel.equalsIgnoreCase(UColor.channel[1])) {
      hsv[1] = value;
    } else if (channel.equalsIgnoreCase(UColor.channel[2])) {
      hsv[2] = value;
    }
    return HSVToColor(alpha(RGBintColor), hsv);
  }

  public static int setChannel(int RGBintColor, String channel, int value) {
    if (channel.equalsIgnoreCase(UColor.channel[3])) {
      return setAlpha(RGBintColor, value);
    }
    colorToHSV(RGBintColor, hsv);
    if (channel.equalsIgnoreCase(UColor.channel[0])) {
      // Integer values use a 0..256 scale: 128 gives hue 180, or saturation or value 0.5.
      hsv[0] = 360f * value / 256f;
    } else if (channel.equalsIgnoreCase(UColor.channel[1])) {
      hsv[1] = 1f * value / 256f;
    } else if (channel.equalsIgnoreCase(UColor.channel[2])) {
      hsv[2] = 1f * value / 256f;
    }
    return HSVToColor(alpha(RGBintColor), hsv);
  }

  private static int setAlpha(int RGBintColor, int alpha) {
    // The new bits are added rather than masked, so alpha must be 0..255. Example: 0x80 on
    // 0x00123456 gives 0x80123456.
    return (RGBintColor & 0x00ffffff) + (alpha << 24);
  }

  public static int setRed(int RGBintColor, int red) {
    // Red must be 0..255; larger values carry into the alpha byte. The same holds for setGrn and
    // setBlu.
    return (RGBintColor & 0xff00ffff) + (red << 16);
  }

  public static int setGrn(int RGBintColor, int green) {
    return (RGBintColor & 0xffff00ff) + (green << 8);
  }

  public static int setBlu(int RGBintColor, int blue) {
    return (RGBintColor & 0xffffff00) + blue;
  }

  public static int uColorInt(Long uColorLong) {
    int ret;
    // Maps an unsigned 32-bit colour into a signed int: 0xFF000000L (4278190080) becomes
    // -16777216. A null argument throws on unboxing.
    if (uColorLong >= 0x80000000L) {
      ret = (int) (uColorLong - 0x100000000L);
    } else {
      ret = uColorLong.intValue();
    }
    return ret;
  }

  public static Long uColorLong(int uColorInt) {
    return (uColorInt < 0) ? 0x100000000L + uColorInt : uColorInt;
  }

  public static int alpha(int RGBintColor) {
    // The long mask keeps the result in 0..255, even for ints whose alpha is 0x80 or above.
    return (int) ((RGBintColor & 0xff000000L) >> 24);
  }

  public static int red(int RGBintColor) {
    return (RGBintColor & 0x00ff0000) >> 16;
  }

  public static int green(int RGBintColor) {
    return (RGBintColor & 0x0000ff00) >> 8;
  }

  public static int blue(int RGBintColor) {
    return RGBintColor & 0x000000ff;
  }

  public static float hue(int RGBintColor) {
    float[] hsv = new float[3];
    UColor.colorToHSV(RGBintColor, hsv);
    return hsv[0];
  }

  public static float sat(int RGBintColor) {
    float[] hsv = new float[3];
    UColor.colorToHSV(RGBintColor, hsv);
    return hsv[1];
  }

  public static float value(int RGBintColor) {
    float[] hsv = new float[3];
    UColor.colorToHSV(RGBintColor, hsv);
    return hsv[2];
  }

  private static int rgb(int red, int green, int blue) {
    return 0xff000000 + (red << 16) + (green << 8) + blue;
  }

  public static int argb(int alpha, int red, int green, int blue) {
    return (alpha << 24) + (red << 16) + (green << 8) + blue;
  }

  /**
   * Translate a HSV color info hue (0..360), saturation 0..1, value 0..1 into RGB for rendering purposes. The hue is
   * in degrees. The resulting rgbint as real integer including alpha, which is 0xFF for this method..
   */
  public static int HSVToColor(float[] hsv) {
    return HSVToColor(OPAQUE, hsv);
  }

  /**
   * Translate a HSV color info hue (0..360), saturation 0..1, value 0..1 into RGB for rendering purposes. The hue is
   * in degrees. The resulting rgbint as real integer including alpha 0..0xFF.
   */
  public static int HSVToColor(int alpha, float[] hsv) {
    float C = hsv[1] * hsv[2];
    float Hb = hsv[0] / 60f;
    // Hb mod 2 by truncation, which holds for non-negative hue.
    float HbMod2 = Hb - ((int) (Hb / 2)) * 2;
    float X = C * (1 - Math.abs(HbMod2 - 1));
    // Multiplying by 255.999 maps 1.0 to 255 rather than 256.
    int c = (int) (C * 255.999f);
    int x = (int) (X * 255.999f);
    int m = (int) ((hsv[2] - C) * 255.999f);
    // Six 60-degree sectors. Hue 360 gives Hb = 6, which takes the last branch with X = 0: pure
    // red, like hue 0. Example: hue 120 with s = v = 1 gives C = 1, X = 0 and 0xff00ff00.
    if (Hb < 1) {
      return ((c + m) << 16) + ((x + m) << 8) + m + (alpha << 24);
    } else if (Hb < 2) {
      return ((x + m) << 16) + ((c + m) << 8) + m + (alpha << 24);
    } else if (Hb < 3) {
      return (m << 16) + ((c + m) << 8) + (x + m) + (alpha << 24);
    } else if (Hb < 4) {
      return (m << 16) + ((x + m) << 8) + (c + m) + (alpha << 24);
    } else if (Hb < 5) {
      return ((x + m) << 16) + (m << 8) + (c + m) + (alpha << 24);
    } else {
      return ((c + m) << 16) + (m << 8) + (x + m) + (alpha << 24);
    }
  }

  /**
   * Change RGB value of a color by a factor. A positive factor decreases the saturation and increases brightness of
   * colours. A negative factor is the opposite, decreases brightness of a colour.
   * 
   * @param factor between 1.0 and -1.0.
   */
  public static int changeBrightness(int color, float factor) {
    if (factor == 0) {
      return color;
    }
    colorToHSV(color, hsv);
    if (factor > 0) {
      // Example: factor 0.5 on s = 0.8, v = 0.4 gives s = 0.4, v = 0.7; factor -0.5 gives v = 0.2.
      hsv[1] = hsv[1] * (1 - factor);
      hsv[2] = hsv[2] + (1 - hsv[2]) * factor;
    } else {
      hsv[2] = hsv[2] * (1 + factor);
    }
    return HSVToColor(alpha(color), hsv);
  }

  /**
   * Translate a RGB color into hue (0..360), saturation 0..1, value 0..1 for rendering purposes. The hue is in degrees.
   */
  public static void RGBToHSV(int red, int green, int blue, float[] hsv) {
    colorToHSV(rgb(red, green, blue), hsv);
  }

  /**
   * Translate a RGB color info hue (0..360), saturation 0..1, value 0..1 for rendering purposes. The hue is in degrees.
   */
  public static void colorToHSV(int rgb, float[] hsvFloat) {
    // Channels are divided by 255, so 255 gives 1 and value reaches 1 for full channels.
    float R = red(rgb) / 255f;
    float G = green(rgb) / 255f;
    float B = blue(rgb) / 255f;
    float M = (R > G) ? ((R > B) ? R : B) : ((G > B) ? G : B);
    float m = (R < G) ? ((R < B) ? R : B) : ((G < B) ? G : B);
    float C = M - m;
    float Hb;
    if (C == 0) {
      Hb = 0;
    } else {
      float GmBdC = (G - B) / C;
      // (G - B) / C lies in -1..1, so adding 6 once brings it into 0..6.
      float GmBdCmod6 = (GmBdC < 0) ? GmBdC + 6 : GmBdC;
      // Ties for the maximum go to red first, then to green.
      Hb = M == R ? GmBdCmod6 : M == G ? (B - R) / C + 2 : (R - G) / C + 4;
    }
    hsvFloat[0] = 60 * Hb;
    // Greys get saturation 0 and hue 0.
    hsvFloat[1] = (C == 0) ? 0 : C / M;
    hsvFloat[2] = M;
  }

  /***
   * Returns a composite color of a foreground colour over a background colour. The formula is:
   * 
   * <pre>
   * bx &#x2254; (256 - fa) / 256 &#x00d7; ba / 256
   * fx &#x2254; fa / 256
   * bxc &#x2254; bx / (bx + fx) 
   * fxc &#x2254; fx / (bx + fx) 
   * r &#x2254; bxc &#x00d7;br + fxc &#x00d7; fr
   * g &#x2254; bxc &#x00d7;bg + fxc &#x00d7; fg 
   * b &#x2254; bxc &#x00d7;bb + fxc &#x00d7; fb 
   * a &#x2254; min(fa + ba, 255)
   * </pre>
   * 
   * @param foreground foreground colour
   * @param background background colour
   * 
   * @return the composite colour
   */
  public static int addColor(int foreground, int background) {
    int fa = alpha(foreground);
    if (fa == 0) {
      return background;
    }
    if (fa == 255) {
      return foreground;
    }
    int ba = alpha(background);
    // A transparent background returns the foreground unchanged, alpha included.
    if (fa == 255 || ba == 0) {
      return foreground;
    }
    // Example: fa = 128 and ba = 255 give bx = 0.498 and fx = 0.5, weights 0.499 and 0.501, and
    // alpha 383 clipped to 255.
    double bx = (256 - fa) / 256d;
    bx = bx * ba / 256d;
    double fx = fa / 256d;
    // The two weights sum to 1, so each channel stays within 0..255.
    double bxcc = bx / (bx + fx);
    double fxcc = fx / (bx + fx);
    int br = red(background);
    int bg = green(background);
    int bb = blue(background);
    int fr = red(foreground);
    int fg = green(foreground);
    int fb = blue(foreground);
    int nr = (int) (bxcc * br + fxcc * fr);
    int ng = (int) (bxcc * bg + fxcc * fg);
    int nb = (int) (bxcc * bb + fxcc * fb);
    int na = fa + ba;
    if (na > 255) {
      na = 255;
    }
    return (na << 24) + (nr << 16) + (ng << 8) + nb;
  }

}
