package org.garnomex.j.uNet;

import java.util.Arrays;

public class PwHider {

	/**
	 * The pre-generated sequence of positions in which a PwHider places the
	 * characters of the hidden string.
	 */
	private static final int DEFAULT_SEQ[] = { 4, 1, 22, 30, 21, 19, 13, 10, 11, 2, 34, 12, 39, 25, 36, 33, 16, 14, 6,
			29, 31, 38, 28, 32, 17, 35, 20, 24, 23, 26, 40, 37, 41, 15, 3, 18, 27, 9, 7, 8, 5 };
	/**
	 * The filler characters in which the hidden string is embedded.
	 */
	private static final String DEFAULT_HIDER = "VKsCio4Eg;'{\"j%OQa/-0Fw1,6BNdyW3mxvfk_Z$7hbR[tMpnlX5zeU~?cP#\\>T8S*.|@ru`JAG)=:YIqDH!}(&<92^L]+/"
			+ "$L,BHk.@$^TYC\\(*:fdg/Phcm+'=R0jFQO?D83[nA;+4M&IGE1lS>.W(<)Z5'-!,aeU)KN9#*0`&#2\"J-!XV_]%\"i7%6b?8";

	private static final int START_CHAR_INT = '!';
	public static final int END_CHAR_INT = '~';

	private final int seq[];
	private final String hider;

	/**
	 * Create a PwHider with offset startOffset
	 * 
	 * @param startOffset the offset into the filler characters and the sequence.
	 *                    Values too big for the filler characters are reduced
	 *                    stepwise by the sequence length.
	 */
	public PwHider(int startOffset) {
		int hiderLen = DEFAULT_SEQ.length - 1;
		int seqLen = DEFAULT_SEQ.length - 1;
		while (startOffset > DEFAULT_HIDER.length() - seqLen) {
			startOffset -= seqLen;
		}
		hider = DEFAULT_HIDER.substring(startOffset, startOffset + hiderLen);
		// The sequence names positions up to 41, beyond the filler: those are left out.
		int[] inHider = new int[seqLen];
		int inHiderLen = 0;
		int seqIndex = startOffset % DEFAULT_SEQ.length;
		for (int i = 0; i < seqLen; i++) {
			if (DEFAULT_SEQ[seqIndex] < hiderLen) {
				inHider[inHiderLen++] = DEFAULT_SEQ[seqIndex];
			}
			seqIndex++;
			if (seqIndex >= DEFAULT_SEQ.length) {
				seqIndex = 0;
			}
		}
		seq = Arrays.copyOf(inHider, inHiderLen);
	}

	/**
	 * Take the string toHide, manipulate it using the hider, that is by enlarging
	 * it to the hider length and embedding it in the hider.
	 * 
	 * @param toHide the string to hide, typically a password
	 * @return the string hidden in the larger hider.
	 */
	public String hide(String toHide) {
		char c = (char) (START_CHAR_INT + toHide.length());
		String ret = c + hider.substring(1);
		for (int i = 0; i < seq.length; i++) {
			final int pos = seq[i];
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
	 * Take the string inside the hider and return the embedded password.
	 * 
	 * @param inHere the hidden password
	 * @return the embedded password
	 */
	public String unHide(String inHere) {
		int len = (inHere.charAt(0)) - START_CHAR_INT;
		String ret = "";
		for (int i = 0; i < seq.length & i < len; i++) {
			final int pos = seq[i];
			ret += inHere.charAt(pos);
		}
		return ret;
	}

	/**
	 * 
	 * @return the amount of characters avaiable in the hider.
	 */
	public int getHiderLength() { return hider.length(); }
}
