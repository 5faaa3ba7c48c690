package org.garnomex.j.uNet;

class PwHider {

	private static final int[] DEFAULT_SEQ = { 4, 1, 22, 30, 21, 19, 13, 10, 11, 2, 34, 12, 39, 25, 36, 33, 16, 14, 6,
			29, 31, 38, 28, 32, 17, 35, 20, 24, 23, 26, 40, 37, 41, 15, 3, 18, 27, 9, 7, 8, 5 };
	private static final String DEFAULT_HIDER = "VKsCio4Eg;'{\"j%OQa/-0Fw1,6BNdyW3mxvfk_Z$7hbR[tMpnlX5zeU~?cP#\\>T8S*.|@ru`JAG)=:YIqDH!}(&<92^L]+/$L,"
			+ "BHk.@$^TYC\\(*:fdg/Phcm+'=R0jFQO?D83[nA;+4M&IGE1lS>.W(<)Z5'-!,aeU)KN9#*0`&#2\"J-!XV_]%\"i7%6b?8";

	private static final int START_CHAR_INT = (int) '!';
	public static final int END_CHAR_INT = (int) '~';
	private final int[] seq;
	private final String hider;

	/**
	 * The hider is a string based on the default hider but shifted by the n
	 * characters.
	 * 
	 * @param offset the number of character positions to shift to the left.
	 */
	public PwHider(int offset) {
		final int hiderLength = DEFAULT_SEQ.length - 1;
		final int seqLength = DEFAULT_SEQ.length - 1;
		while ((offset > (DEFAULT_HIDER.length() - seqLength))) {
			offset -= seqLength;
		}
		hider = DEFAULT_HIDER.substring(offset, offset + hiderLength);
		seq = new int[seqLength];
		int i = offset;
		for (int j = 0; j < seqLength; j++) {
			seq[j] = DEFAULT_SEQ[i];
			i++;
			if (i >= DEFAULT_SEQ.length)
				i = 0;
		}
	}

	/**
	 * Hide a string in this hider. If the string is long than the hider length, the
	 * rest of the inupt value will be omitted.
	 * 
	 * @param toHide (plain text) string to hid inside this hider string.
	 * @return a string that has the same length as hiderLength and the input string
	 *         spread over this hider base.
	 */
	public String hide(String toHide) {
		char c = (char) (START_CHAR_INT + toHide.length());
		String ret = c + hider.substring(1);
		for (int i = 0; i < seq.length; i++) {
			int pos = seq[i];
			if (i < toHide.length()) {
				c = toHide.charAt(i);
				String start = ret.substring(0, pos);
				String end = ret.substring(pos + 1);
				ret = start + c + end;
			}
		}
		return ret;
	}

	/**
	 * Collect the hidden string.
	 * 
	 * @param inHere a string that has the same length as the hider and a string is
	 *               hidden inside.
	 * @return the containing string.
	 */
	public String unHide(String inHere) {
		int len = ((int) inHere.charAt(0)) - START_CHAR_INT;
		String ret = "";
		for (int i = 0; i < seq.length & i < len; i++) {
			ret += inHere.charAt(seq[i]);
		}
		return ret;
	}

	/** @return the length of the hider. */
	public int getHiderLength() {
		return hider.length();
	}
}
