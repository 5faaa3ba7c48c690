package org.garnomex.sicherDat;

import org.garnomex.c.uUtils.TextResource;

/**
 * The translator loads a language file given by languageIDsetter in the
 * constructor and provides a translation method m(String msg).
 *
 */
class Translator {
	
	/**
	 * Language ID
	 */
	private String languageID;
	/**
	 * Reference text elements.
	 */
	private String enMsg[];
	/**
	 * Message text elements to be updated when language is set.
	 */
	private String lMsg[];

	String getLanguageID() {
		return languageID;
	}

	/**
	 * Translate an English reference message. Returns it unchanged if no
	 * translation is found.
	 */
	String m(String engRef) {
		// Line i of en.msg pairs with line i of the language file. Matching ignores case, and the
		// first match wins.
		for (int i = 0; i < enMsg.length; i++) {
			if (enMsg[i].equalsIgnoreCase(engRef)) {
				return lMsg[i];
			}
		}
		return engRef;
	}

	private String[] getLanguageResource(Object caller, String resName) {
		// Read resource
		String text = TextResource.getTextResource(caller, resName, "UTF-8", true);
		// One message per line.
		return text.split("\n");
	}

	/**
	 * The translator loads a language file given by languageIDsetter
	 * 
	 * @param caller
	 * @param languageIDsetter
	 */
	Translator(Object caller, String languageIDsetter) {
		languageID = languageIDsetter;
		// read the reference messages in English
		String resName = "cfg/en.msg";
		enMsg = getLanguageResource(caller, resName);
		// read the messages to update
		resName = "cfg/" + languageID + ".msg";
		lMsg = getLanguageResource(caller, resName);
	}
}
