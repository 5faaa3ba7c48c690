package org.garnomex.c.uUtils;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.Vector;

/**
 * A class containing static text transcoding and conversion algorithms.
 */
public class ConvertText {

	/**
	 * A list of characters that are considered to be word boundaries.
	 */
	public final static char[] WORD_BOUNDARY = { 
			' ', '<', '>', '^', '!', '"', '§', '$', '%', '&',
		    '/', '\\', '[', ']', '{', '}', '(', ')', '=', '?',
		    '*', '+', '-', '#', ',', '.', '~', ';', ':', '|',
		    '«', '»', '·', '\'', '\n', '\t', '\u00A0', '\u2019' };

	/**
	 * A list of characters that are considered to be word boundaries, without
	 * the hyphen, so that concatenated words stay together.
	 */
	public final static char[] WORD_BOUNDARY_WITH_CONCATS = { 
			' ', '<', '>', '^', '!', '"', '§', '$', '%', '&',
		    '/', '\\', '[', ']', '{', '}', '(', ')', '=', '?',
		    '*', '+', '#', ',', '.', '~', ';', ':', '|',
		    '«', '»', '·', '\'', '\n', '\t', '\u00A0', '\u2019' };

	/**
	 * A list of characters with a special meaning in regular expressions.
	 */
	private final static char[] regexSpecial = { '[', '\\', '^', '$', '.', '|',
			'?', '*', '+', '(', ')' };

	/**
	 * An index key list of characters, which are beyond the basic character set
	 * and the corresponding transcripts in an array of characters.
	 */
	private final static int[] charCodesBeyondBasic = { 339, 890, 900, 903, 913, 914, 915, 916, 917, 918, 919,
			920, 921, 922, 923, 924, 925, 926, 927, 928, 929, 931, 932, 933, 934, 935, 936, 937, 941, 942, 943,
			945, 946, 947, 948, 949, 950, 951, 952, 953, 954, 955, 956, 957, 958, 959, 960, 961, 962, 963, 964,
			965, 966, 967, 968, 969, 970, 971, 972, 973, 974, 7936, 7937, 7938, 7939, 7940, 7941, 7942, 7952,
			7953, 7955, 7956, 7957, 7968, 7969, 7970, 7971, 7972, 7973, 7974, 7975, 7984, 7985, 7986, 7987, 7988,
			7989, 7990, 7991, 8000, 8001, 8002, 8003, 8004, 8005, 8016, 8017, 8018, 8019, 8020, 8021, 8022, 8023,
			8032, 8033, 8034, 8035, 8036, 8037, 8038, 8039, 8048, 8049, 8050, 8051, 8052, 8053, 8054, 8055, 8056,
			8057, 8058, 8059, 8060, 8061, 8067, 8068, 8069, 8070, 8080, 8081, 8082, 8084, 8086, 8087, 8096, 8099,
			8100, 8102, 8103, 8115, 8116, 8118, 8119, 8124, 8127, 8131, 8132, 8134, 8135, 8140, 8141, 8142, 8143,
			8147, 8150, 8157, 8158, 8159, 8163, 8164, 8165, 8166, 8175, 8178, 8179, 8180, 8182, 8183, 8188, 8189,
			8190, 8211, 8212, 8216, 8217, 8230 };

	/**
	 * The array of characters, which transscript of the characters beyond basic character set.
	 */
	private final static char[] mappedCharsBasicSet = { '\u00f6', ',', '\'', '\'', '\u0391', '\u0392', '\u0393',
			'\u0394', '\u0395', '\u0396', '\u0397', '\u0398', '\u0399', '\u039a', '\u039b', '\u039c', '\u039d',
			'\u039e', '\u039f', '\u03a0', '\u03a1', '\u03a3', '\u03a4', '\u03a5', '\u03a6', '\u03a7', '\u03a8',
			'\u03a9', '\u03ad', '\u03ae', '\u03af', '\u03b1', '\u03b2', '\u03b3', '\u03b4', '\u03b5', '\u03b6',
			'\u03b7', '\u03b8', '\u03b9', '\u03ba', '\u03bb', '\u03bc', '\u03bd', '\u03be', '\u03bf', '\u03c0',
			'\u03c1', '\u03c2', '\u03c3', '\u03c4', '\u03c5', '\u03c6', '\u03c7', '\u03c8', '\u03c9', '\u03ca',
			'\u03cb', '\u03cc', '\u03cd', '\u03ce', '\u03ac', '\u03ac', '\u03ac', '\u03ac', '\u03ac', '\u03ac',
			'\u03ac', '\u03ad', '\u03ad', '\u03ad', '\u03ad', '\u03ad', '\u03ae', '\u03ae', '\u03ae', '\u03ae',
			'\u03ae', '\u03ae', '\u03ae', '\u03ae', '\u03af', '\u03af', '\u03af', '\u03af', '\u03af', '\u03af',
			'\u03af', '\u03af', '\u03cc', '\u03cc', '\u03cc', '\u03cc', '\u03cc', '\u03cc', '\u03cd', '\u03cd',
			'\u03cd', '\u03cd', '\u03cd', '\u03cd', '\u03cd', '\u03cd', '\u03ce', '\u03ce', '\u03ce', '\u03ce',
			'\u03ce', '\u03ce', '\u03ce', '\u03ce', '\u03ac', '\u03ac', '\u03ad', '\u03ad', '\u03ae', '\u03ae',
			'\u03af', '\u03af', '\u03cc', '\u03cc', '\u03cd', '\u03cd', '\u03ce', '\u03ce', '\u03ac', '\u03ac',
			'\u03ac', '\u03ac', '\u03ae', '\u03ae', '\u03ae', '\u03ae', '\u03ae', '\u03ae', '\u03ce', '\u03ce',
			'\u03ce', '\u03ce', '\u03ce', '\u03ac', '\u03ac', '\u03ac', '\u03ac', '\u0391', '\'', '\u03ae', '\u03ae',
			'\u03ae', '\u03ae', '\u0397', '\'', '\'', '\'', '\u03af', '\u03af', '\'', '\'', '\'', '\u03cd', ' ', ' ',
			'\u03cd', '\'', '\u03ce', '\u03ce', '\u03ce', '\u03ce', '\u03ce', '\u03a9', '\'', '\'', '-', '-', '\'',
			'\'', '_' };

	/**
	 * The character to entity (name) translation table as a HashMap
	 */
	private static final Map<String, String> CHARACTER_TO_ENTITY_MAP;

	/**
	 * The entity (name) to character translation table as a HashMap
	 */
	private static final Map<String, String> ENTITY_TO_CHARACTER_MAP;

	/**
	 * A list of names of special characters and the corresponding decimal
	 * number of their Unicode code point. First the name as used in HTML
	 * sequences like "eacute" is written, then a "=", then the corresponding
	 * decimal number, e.g. {"Agrave=192"} for the capital "À". These names will
	 * be translated to the same name / number combination within a sequence
	 * "&eacute;".
	 */
	private static final String[] encodings = { "weierp=8472", "supe=8839", "image=8465",
			"ecirc=234", "Otilde=213", "uacute=250", "diams=9830", "ntilde=241", "dArr=8659",
			"Ecirc=202", "ograve=242", "yacute=253", "times=215", "iuml=239", "rArr=8658",
			"micro=181", "rceil=8969", "plusmn=177", "there4=8756", "nabla=8711", "lsaquo=8249",
			"rang=9002", "Iuml=207", "real=8476", "sup3=179", "sube=8838", "acirc=226", "sup2=178",
			"sup1=185", "lsquo=8216", "Acirc=194", "sect=167", "notin=8713", "radic=8730",
			"ocirc=244", "oplus=8853", "euml=235", "Oacute=211", "rfloor=8971", "rdquo=8221",
			"Ocirc=212", "Igrave=204", "minus=8722", "trade=8482", "szlig=223", "Agrave=192",
			"forall=8704", "laquo=171", "cedil=184", "Euml=203", "ensp=8194", "Egrave=200",
			"otilde=245", "lowast=8727", "uml=168", "perp=8869", "int=8747", "nbsp=160",
			"Oslash=216", "Ugrave=217", "auml=228", "part=8706", "gt=62", "ouml=246", "ge=8805",
			"para=182", "empty=8709", "Auml=196", "isin=8712", "ang=8736", "uarr=8593",
			"agrave=224", "Ouml=214", "and=8743", "cap=8745", "exist=8707", "oline=8254",
			"egrave=232", "rsquo=8217", "oacute=243", "frac34=190", "larr=8592", "amp=38",
			"lrm=8206", "Atilde=195", "iquest=191", "infin=8734", "reg=174", "igrave=236",
			"sbquo=8218", "ucirc=251", "Ucirc=219", "yuml=255", "copy=169", "nsub=8836",
			"prime=8242", "raquo=187", "Ccedil=199", "Prime=8243", "hearts=9829", "oslash=248",
			"ugrave=249", "harr=8596", "brvbar=166", "Dagger=8225", "equiv=8801", "quot=34",
			"ordm=186", "deg=176", "bull=8226", "alefsym=8501", "frac14=188", "frac12=189",
			"ordf=170", "Iacute=205", "sim=8764", "zwnj=8204", "lfloor=8970", "otimes=8855",
			"rsaquo=8250", "Aacute=193", "uuml=252", "ndash=8211", "clubs=9827", "sup=8835",
			"atilde=227", "spades=9824", "sum=8721", "not=172", "loz=9674", "curren=164",
			"shy=173", "Eacute=201", "or=8744", "thinsp=8201", "sdot=8901", "aring=229",
			"sub=8834", "uArr=8657", "pound=163", "bdquo=8222", "Aring=197", "Uuml=220",
			"darr=8595", "Uacute=218", "cong=8773", "Ntilde=209", "ccedil=231", "aelig=230",
			"lArr=8656", "emsp=8195", "rarr=8594", "Ograve=210", "lceil=8968", "thorn=254",
			"Yacute=221", "euro=8364", "permil=8240", "dagger=8224", "ni=8715", "cent=162",
			"ne=8800", "cup=8746", "lang=9001", "asymp=8776", "THORN=222", "aacute=225",
			"AElig=198", "crarr=8629", "acute=180", "ETH=208", "iexcl=161", "icirc=238",
			"eacute=233", "divide=247", "eth=240", "hArr=8660", "ldquo=8220", "Icirc=206",
			"macr=175", "rlm=8207", "yen=165", "iacute=237", "hellip=8230", "middot=183",
			"prop=8733", "lt=60", "frasl=8260", "mdash=8212", "zwj=8205", "prod=8719", "le=8804" };

	// Transcription tables. Each entry is the character, a '|', an optional '!'
	// marking a letter, and the transcription.
	static String[] CYRILLIC_CHAR_MAP = { "\u0400|!\u0415", "\u0401|!\u0401", "\u0402|!\u0402", "\u0403|!\u0413",
			"\u0404|!\u0415", "\u0405|!\u0405", "\u0406|!\u0418", "\u0407|!\u0407", "\u0408|!\u0408", "\u0409|!\u0409",
			"\u040a|!\u040a", "\u040b|!\u040b", "\u040c|!\u040c", "\u040d|!\u0418", "\u040e|!\u0423", "\u040f|!\u040f",
			"\u0410|!\u0410", "\u0411|!\u0411", "\u0412|!\u0412", "\u0413|!\u0413", "\u0414|!\u0414", "\u0415|!\u0415",
			"\u0416|!\u0416", "\u0417|!\u0417", "\u0418|!\u0418", "\u0419|!\u0418", "\u041a|!\u041a", "\u041b|!\u041b",
			"\u041c|!\u041c", "\u041d|!\u041d", "\u041e|!\u041e", "\u041f|!\u041f", "\u0420|!\u0420", "\u0421|!\u0421",
			"\u0422|!\u0422", "\u0423|!\u0423", "\u0424|!\u0424", "\u0425|!\u0425", "\u0426|!\u0426", "\u0427|!\u0427",
			"\u0428|!\u0428", "\u0429|!\u0429", "\u042a|!\u042a", "\u042b|!\u042b", "\u042c|!\u042c", "\u042d|!\u042d",
			"\u042e|!\u042e", "\u042f|!\u042f", "\u0430|!\u0430", "\u0431|!\u0431", "\u0432|!\u0432", "\u0433|!\u0433",
			"\u0434|!\u0434", "\u0435|!\u0435", "\u0436|!\u0436", "\u0437|!\u0437", "\u0438|!\u0438", "\u0439|!\u0438",
			"\u043a|!\u043a", "\u043b|!\u043b", "\u043c|!\u043c", "\u043d|!\u043d", "\u043e|!\u043e", "\u043f|!\u043f",
			"\u0440|!\u0440", "\u0441|!\u0441", "\u0442|!\u0442", "\u0443|!\u0443", "\u0444|!\u0444", "\u0445|!\u0445",
			"\u0446|!\u0446", "\u0447|!\u0447", "\u0448|!\u0448", "\u0449|!\u0449", "\u044a|!\u044a", "\u044b|!\u044b",
			"\u044c|!\u044c", "\u044d|!\u044d", "\u044e|!\u044e", "\u044f|!\u044f", "\u0450|!\u0435", "\u0451|!\u0451",
			"\u0452|!\u0452", "\u0453|!\u0453", "\u0454|!\u0435", "\u0455|!\u0455", "\u0456|!\u0456", "\u0457|!\u0457",
			"\u0458|!\u0458", "\u0459|!\u0459", "\u045a|!\u045a", "\u045b|!\u045b", "\u045c|!\u045c", "\u045d|!\u0438",
			"\u045e|!\u045e", "\u045f|!\u045f", "\u0460|!\u0460", "\u0461|!\u0461", "\u0462|!\u0462", "\u0463|!\u0463",
			"\u0464|!\u042d", "\u0465|!\ua647\u044d", "\u0466|!\u0466", "\u0467|!\u0467", "\u0468|!\u0466",
			"\u0469|!\ua647\ua659", "\u046a|!\u046a", "\u046b|!\u046b", "\u046c|!\u046a", "\u046d|!\ua647\u046b",
			"\u046e|!\u046e", "\u046f|!\u046f", "\u0470|!\u0470", "\u0471|!\u0471", "\u0472|!\u0472", "\u0473|!\u0473",
			"\u0474|!\u0474", "\u0475|!\u0475", "\u0476|!\u0474", "\u0477|!\u0475", "\u0478|!\u0478", "\u0479|!\u0479",
			"\u047a|!\u0460", "\u047b|!\u0461", "\u047c|!\u0460", "\u047d|!\u0461", "\u047e|!\u047e", "\u047f|!\u047f",
			"\u0480|!\u0480", "\u0481|!\u0481", "\u048a|!\u0418", "\u048b|!\u0438", "\u048c|!\u048c", "\u048d|!\u048d",
			"\u048e|!\u0420", "\u048f|!\u0440", "\u0490|!\u0413", "\u0491|!\u0433", "\u0492|!\u0413", "\u0493|!\u0433",
			"\u0494|!\u0413", "\u0495|!\u0433", "\u0496|!\u0416", "\u0497|!\u0436", "\u0498|!\u0417", "\u0499|!\u0437",
			"\u049a|!\u041a", "\u049b|!\u043a", "\u049c|!\u041a", "\u049d|!\u043a", "\u049e|!\u041a", "\u049f|!\u043a",
			"\u04a0|!\u04a0", "\u04a1|!\u04a1", "\u04a2|!\u041d", "\u04a3|!\u043d", "\u04a4|!\u041d\u0413",
			"\u04a5|!\u043d\u0433", "\u04a6|!\u04a6", "\u04a7|!\u043f", "\u04a8|!\u04a8", "\u04a9|!\u04a9",
			"\u04aa|!\u0421", "\u04ab|!\u0441", "\u04ac|!\u0422", "\u04ad|!\u0442", "\u04ae|!\u0423", "\u04af|!\u0443",
			"\u04b0|!\u0423", "\u04b1|!\u0443", "\u04b2|!\u0425", "\u04b3|!\u0445", "\u04b4|!\u0422\u0426",
			"\u04b5|!\u0442\u0446", "\u04b6|!\u0427", "\u04b7|!\u04b7", "\u04b8|!\u0427", "\u04b9|!\u04b9",
			"\u04ba|!\u04ba", "\u04bb|!\u04bb", "\u04bc|!\u04bc", "\u04bd|!\u04bd", "\u04be|!\u04bc", "\u04bf|!\u04bd",
			"\u04c0|!\u04c0", "\u04c1|!\u0416", "\u04c2|!\u0436", "\u04c3|!\u041a", "\u04c4|!\u043a", "\u04c5|!\u041b",
			"\u04c6|!\u043b", "\u04c7|!\u041d", "\u04c8|!\u043d", "\u04c9|!\u041d", "\u04ca|!\u043d", "\u04cb|!\u0427",
			"\u04cc|!\u0447", "\u04cd|!\u041c", "\u04ce|!\u043c", "\u04cf|!\u04cf", "\u04d0|!\u0410", "\u04d1|!\u0430",
			"\u04d2|!\u0410", "\u04d3|!\u0430", "\u04d4|!\u0410\u0415", "\u04d5|!\u0430\u0435", "\u04d6|!\u0415",
			"\u04d7|!\u0435", "\u04d8|!\u04d8", "\u04d9|!\u04d9", "\u04da|!\u04d8", "\u04db|!\u04d9", "\u04dc|!\u0416",
			"\u04dd|!\u0436", "\u04de|!\u0417", "\u04df|!\u0437", "\u04e0|!\u04e0", "\u04e1|!\u04e1", "\u04e2|!\u0418",
			"\u04e3|!\u0438", "\u04e4|!\u0418", "\u04e5|!\u0438", "\u04e6|!\u041e", "\u04e7|!\u043e", "\u04e8|!\u04e8",
			"\u04e9|!\u043e", "\u04ea|!\u04e8", "\u04eb|!\u043e", "\u04ec|!\u042d", "\u04ed|!\u044d", "\u04ee|!\u0423",
			"\u04ef|!\u0443", "\u04f0|!\u0423", "\u04f1|!\u0443", "\u04f2|!\u0423", "\u04f3|!\u0443", "\u04f4|!\u0427",
			"\u04f5|!\u04f5", "\u04f6|!\u0413", "\u04f7|!\u0433", "\u04f8|!\u042b", "\u04f9|!\u044b", "\u04fa|!\u0413",
			"\u04fb|!\u0433", "\u04fc|!\u0425", "\u04fd|!\u0445", "\u04fe|!\u0425", "\u04ff|!\u0445", "\u0500|!\u0500",
			"\u0501|!\u0501", "\u0502|!\u0502", "\u0503|!\u0503", "\u0504|!\u0504", "\u0505|!\u0505", "\u0506|!\u0506",
			"\u0507|!\u0507", "\u0508|!\u0508", "\u0509|!\u0509", "\u050a|!\u050a", "\u050b|!\u050b", "\u050c|!\u050c",
			"\u050d|!\u050d", "\u050e|!\u050e", "\u050f|!\u050f", "\u0510|!\u0510", "\u0511|!\u0437", "\u0512|!\u041b",
			"\u0513|!\u043b", "\u0514|!\u0514", "\u0515|!\u0515", "\u0516|!\u0516", "\u0517|!\u0517", "\u0518|!\u0518",
			"\u0519|!\u0519", "\u051a|!\u051a", "\u051b|!\u051b", "\u051c|!\u051c", "\u051d|!\u051d", "\u051e|!\u051e",
			"\u051f|!\u051f", "\u0520|!\u041b", "\u0521|!\u043b", "\u0522|!\u041d", "\u0523|!\u043d", "\u0524|!\u0524",
			"\u0525|!\u043f", "\u0526|!\u04ba", "\u0527|!\u04bb", "\u0528|!\u041d", "\u0529|!\u043d", "\u052a|!\u052a",
			"\u052b|!\u052b", "\u052c|!\u052c", "\u052d|!\u052d", "\u052e|!\u041b", "\u052f|!\u043b", "\u1c80|!\u0432",
			"\u1c81|!\u0434", "\u1c82|!\u043e", "\u1c83|!\u0441", "\u1c84|!\u0442", "\u1c85|!\u0442", "\u1c86|!\u044a",
			"\u1c87|!\u0463", "\u1c88|!\u0479", "\u1d2b|!\u041b", "\ua640|!\ua640", "\ua641|!\ua641", "\ua642|!\ua642",
			"\ua643|!\ua643", "\ua644|!\ua644", "\ua645|!\u0455", "\ua646|!\ua646", "\ua647|!\ua647", "\ua648|!\ua648",
			"\ua649|!\ua649", "\ua64a|!\u0478", "\ua64b|!\ua64b", "\ua64c|!\u0460", "\ua64d|!\u0461", "\ua64e|!\u042b",
			"\ua64f|!\u044b", "\ua650|!\u042b", "\ua651|!\u044b", "\ua652|!\ua652", "\ua653|!\ua647\u0463",
			"\ua654|!\ua654", "\ua655|!\u044e", "\ua656|!\u0410", "\ua657|!\ua647\u0430", "\ua658|!\u0466",
			"\ua659|!\ua659", "\ua65a|!\u046a", "\ua65b|!\ua65b", "\ua65c|!\u046a", "\ua65d|!\ua647\u0467",
			"\ua65e|!\ua65e", "\ua65f|!\ua65f", "\ua660|!\ua660", "\ua661|!\u0446", "\ua662|!\u0414", "\ua663|!\ua663",
			"\ua664|!\u041b", "\ua665|!\ua665", "\ua666|!\u041c", "\ua667|!\ua667", "\ua668|!\u041e", "\ua669|!\u043e",
			"\ua66a|!\u041e", "\ua66b|!\u043e", "\ua66c|!\u041e\u041e", "\ua66e|!\u041e", "\ua680|!\ua680",
			"\ua681|!\ua681", "\ua682|!\ua682", "\ua683|!\ua683", "\ua684|!\ua684", "\ua685|!\ua685", "\ua686|!\ua686",
			"\ua687|!\ua687", "\ua688|!\ua688", "\ua689|!\ua689", "\ua68a|!\u0422", "\ua68b|!\u0442", "\ua68c|!\ua68c",
			"\ua68d|!\ua68d", "\ua68e|!\ua68e", "\ua68f|!\ua68f", "\ua690|!\ua690", "\ua691|!\ua691", "\ua692|!\ua692",
			"\ua693|!\ua693", "\ua694|!\ua694", "\ua695|!\ua695", "\ua696|!\ua696", "\ua697|!\ua697",
			"\ua698|!\u041e\u041e", "\ua699|!\u041e", "\ua69a|!\u041e", "\ua69b|!\u043e" };

	static String[] GREEK_CHAR_MAP = { "\u0370|!\u0370", "\u0371|!\u0371", "\u0372|!\u0372", "\u0373|!\u0373",
			"\u0376|!\u0376", "\u0377|!\u0377", "\u037f|!\u037f", "\u0386|!\u0391", "\u0388|!\u0395", "\u0389|!\u0397",
			"\u038a|!\u0399", "\u038c|!\u039f", "\u038e|!\u03a5", "\u038f|!\u03a9", "\u0390|!\u03b9", "\u0391|!\u0391",
			"\u0392|!\u0392", "\u0393|!\u0393", "\u0394|!\u0394", "\u0395|!\u0395", "\u0396|!\u0396", "\u0397|!\u0397",
			"\u0398|!\u0398", "\u0399|!\u0399", "\u039a|!\u039a", "\u039b|!\u039b", "\u039c|!\u039c", "\u039d|!\u039d",
			"\u039e|!\u039e", "\u039f|!\u039f", "\u03a0|!\u03a0", "\u03a1|!\u03a1", "\u03a3|!\u03a3", "\u03a4|!\u03a4",
			"\u03a5|!\u03a5", "\u03a6|!\u03a6", "\u03a7|!\u03a7", "\u03a8|!\u03a8", "\u03a9|!\u03a9", "\u03aa|!\u0399",
			"\u03ab|!\u03a5", "\u03ac|!\u03b1", "\u03ad|!\u03b5", "\u03ae|!\u03b7", "\u03af|!\u03b9", "\u03b0|!\u03c5",
			"\u03b1|!\u03b1", "\u03b2|!\u03b2", "\u03b3|!\u03b3", "\u03b4|!\u03b4", "\u03b5|!\u03b5", "\u03b6|!\u03b6",
			"\u03b7|!\u03b7", "\u03b8|!\u03b8", "\u03b9|!\u03b9", "\u03ba|!\u03ba", "\u03bb|!\u03bb", "\u03bc|!\u03bc",
			"\u03bd|!\u03bd", "\u03be|!\u03be", "\u03bf|!\u03bf", "\u03c0|!\u03c0", "\u03c1|!\u03c1", "\u03c2|!\u03c2",
			"\u03c3|!\u03c3", "\u03c4|!\u03c4", "\u03c5|!\u03c5", "\u03c6|!\u03c6", "\u03c7|!\u03c7", "\u03c8|!\u03c8",
			"\u03c9|!\u03c9", "\u03ca|!\u03b9", "\u03cb|!\u03c5", "\u03cc|!\u03bf", "\u03cd|!\u03c5", "\u03ce|!\u03c9",
			"\u03d2|!\u03c5", "\u03d3|!\u03c5", "\u03d4|!\u03c5", "\u03d8|!\u03d8", "\u03d9|!\u03d9", "\u03da|!\u03da",
			"\u03db|!\u03db", "\u03dc|!\u03dc", "\u03dd|!\u03dd", "\u03de|!\u03de", "\u03df|!\u03df", "\u03e0|!\u03e0",
			"\u03e1|!\u03e1", "\u03f3|!\u03f3", "\u03f7|!\u03f7", "\u03f8|!\u03f8", "\u03fa|!\u03fa", "\u03fb|!\u03fb",
			"\u1d26|!\u0393", "\u1d27|!\u039b", "\u1d28|!\u03a0", "\u1d29|!\u03a1", "\u1d2a|!\u03a8", "\u1f00|!\u03b1",
			"\u1f01|!\u03b1", "\u1f02|!\u03b1", "\u1f03|!\u03b1", "\u1f04|!\u03b1", "\u1f05|!\u03b1", "\u1f06|!\u03b1",
			"\u1f07|!\u03b1", "\u1f08|!\u0391", "\u1f09|!\u0391", "\u1f0a|!\u0391", "\u1f0b|!\u0391", "\u1f0c|!\u0391",
			"\u1f0d|!\u0391", "\u1f0e|!\u0391", "\u1f0f|!\u0391", "\u1f10|!\u03b5", "\u1f11|!\u03b5", "\u1f12|!\u03b5",
			"\u1f13|!\u03b5", "\u1f14|!\u03b5", "\u1f15|!\u03b5", "\u1f18|!\u0395", "\u1f19|!\u0395", "\u1f1a|!\u0395",
			"\u1f1b|!\u0395", "\u1f1c|!\u0395", "\u1f1d|!\u0395", "\u1f20|!\u03b7", "\u1f21|!\u03b7", "\u1f22|!\u03b7",
			"\u1f23|!\u03b7", "\u1f24|!\u03b7", "\u1f25|!\u03b7", "\u1f26|!\u03b7", "\u1f27|!\u03b7", "\u1f28|!\u0397",
			"\u1f29|!\u0397", "\u1f2a|!\u0397", "\u1f2b|!\u0397", "\u1f2c|!\u0397", "\u1f2d|!\u0397", "\u1f2e|!\u0397",
			"\u1f2f|!\u0397", "\u1f30|!\u03b9", "\u1f31|!\u03b9", "\u1f32|!\u03b9", "\u1f33|!\u03b9", "\u1f34|!\u03b9",
			"\u1f35|!\u03b9", "\u1f36|!\u03b9", "\u1f37|!\u03b9", "\u1f38|!\u0399", "\u1f39|!\u0399", "\u1f3a|!\u0399",
			"\u1f3b|!\u0399", "\u1f3c|!\u0399", "\u1f3d|!\u0399", "\u1f3e|!\u0399", "\u1f3f|!\u0399", "\u1f40|!\u03bf",
			"\u1f41|!\u03bf", "\u1f42|!\u03bf", "\u1f43|!\u03bf", "\u1f44|!\u03bf", "\u1f45|!\u03bf", "\u1f48|!\u039f",
			"\u1f49|!\u039f", "\u1f4a|!\u039f", "\u1f4b|!\u039f", "\u1f4c|!\u039f", "\u1f4d|!\u039f", "\u1f50|!\u03c5",
			"\u1f51|!\u03c5", "\u1f52|!\u03c5", "\u1f53|!\u03c5", "\u1f54|!\u03c5", "\u1f55|!\u03c5", "\u1f56|!\u03c5",
			"\u1f57|!\u03c5", "\u1f59|!\u03a5", "\u1f5b|!\u03a5", "\u1f5d|!\u03a5", "\u1f5f|!\u03a5", "\u1f60|!\u03c9",
			"\u1f61|!\u03c9", "\u1f62|!\u03c9", "\u1f63|!\u03c9", "\u1f64|!\u03c9", "\u1f65|!\u03c9", "\u1f66|!\u03c9",
			"\u1f67|!\u03c9", "\u1f68|!\u03a9", "\u1f69|!\u03a9", "\u1f6a|!\u03a9", "\u1f6b|!\u03a9", "\u1f6c|!\u03a9",
			"\u1f6d|!\u03a9", "\u1f6e|!\u03a9", "\u1f6f|!\u03a9", "\u1f70|!\u03b1", "\u1f71|!\u03b1", "\u1f72|!\u03b5",
			"\u1f73|!\u03b5", "\u1f74|!\u03b7", "\u1f75|!\u03b7", "\u1f76|!\u03b9", "\u1f77|!\u03b9", "\u1f78|!\u03bf",
			"\u1f79|!\u03bf", "\u1f7a|!\u03c5", "\u1f7b|!\u03c5", "\u1f7c|!\u03c9", "\u1f7d|!\u03c9", "\u1f80|!\u03b1",
			"\u1f81|!\u03b1", "\u1f82|!\u03b1", "\u1f83|!\u03b1", "\u1f84|!\u03b1", "\u1f85|!\u03b1", "\u1f86|!\u03b1",
			"\u1f87|!\u03b1", "\u1f88|!\u0391", "\u1f89|!\u0391", "\u1f8a|!\u0391", "\u1f8b|!\u0391", "\u1f8c|!\u0391",
			"\u1f8d|!\u0391", "\u1f8e|!\u0391", "\u1f8f|!\u0391", "\u1f90|!\u03b7", "\u1f91|!\u03b7", "\u1f92|!\u03b7",
			"\u1f93|!\u03b7", "\u1f94|!\u03b7", "\u1f95|!\u03b7", "\u1f96|!\u03b7", "\u1f97|!\u03b7", "\u1f98|!\u0397",
			"\u1f99|!\u0397", "\u1f9a|!\u0397", "\u1f9b|!\u0397", "\u1f9c|!\u0397", "\u1f9d|!\u0397", "\u1f9e|!\u0397",
			"\u1f9f|!\u0397", "\u1fa0|!\u03c9", "\u1fa1|!\u03c9", "\u1fa2|!\u03c9", "\u1fa3|!\u03c9", "\u1fa4|!\u03c9",
			"\u1fa5|!\u03c9", "\u1fa6|!\u03c9", "\u1fa7|!\u03c9", "\u1fa8|!\u03a9", "\u1fa9|!\u03a9", "\u1faa|!\u03a9",
			"\u1fab|!\u03a9", "\u1fac|!\u03a9", "\u1fad|!\u03a9", "\u1fae|!\u03a9", "\u1faf|!\u03a9", "\u1fb0|!\u03b1",
			"\u1fb1|!\u03b1", "\u1fb2|!\u03b1", "\u1fb3|!\u03b1", "\u1fb4|!\u03b1", "\u1fb6|!\u03b1", "\u1fb7|!\u03b1",
			"\u1fb8|!\u0391", "\u1fb9|!\u0391", "\u1fba|!\u0391", "\u1fbb|!\u0391", "\u1fbc|!\u0391", "\u1fc2|!\u03b7",
			"\u1fc3|!\u03b7", "\u1fc4|!\u03b7", "\u1fc6|!\u03b7", "\u1fc7|!\u03b7", "\u1fc8|!\u0395", "\u1fc9|!\u0395",
			"\u1fca|!\u0397", "\u1fcb|!\u0397", "\u1fcc|!\u0397", "\u1fd0|!\u03b9", "\u1fd1|!\u03b9", "\u1fd2|!\u03b9",
			"\u1fd3|!\u03b9", "\u1fd6|!\u03b9", "\u1fd7|!\u03b9", "\u1fd8|!\u0399", "\u1fd9|!\u0399", "\u1fda|!\u0399",
			"\u1fdb|!\u0399", "\u1fe0|!\u03c5", "\u1fe1|!\u03c5", "\u1fe2|!\u03c5", "\u1fe3|!\u03c5", "\u1fe4|!\u03c1",
			"\u1fe5|!\u03c1", "\u1fe6|!\u03c5", "\u1fe7|!\u03c5", "\u1fe8|!\u03a5", "\u1fe9|!\u03a5", "\u1fea|!\u03a5",
			"\u1feb|!\u03a5", "\u1fec|!\u03a1", "\u1ff2|!\u03c9", "\u1ff3|!\u03c9", "\u1ff4|!\u03c9", "\u1ff6|!\u03c9",
			"\u1ff7|!\u03c9", "\u1ff8|!\u039f", "\u1ff9|!\u039f", "\u1ffa|!\u03a9", "\u1ffb|!\u03a9", "\u1ffc|!\u03a9" };

	static String[] HEBREW_CHAR_MAP = { "\u05be|\u05be", "\u05c0|\u05c0", "\u05c6|!\u05c6", "\u05d0|!\u05d0",
			"\u05d1|!\u05d1", "\u05d2|!\u05d2", "\u05d3|!\u05d3", "\u05d4|!\u05d4", "\u05d5|!\u05d5", "\u05d6|!\u05d6",
			"\u05d7|!\u05d7", "\u05d8|!\u05d8", "\u05d9|!\u05d9", "\u05da|!\u05da", "\u05db|!\u05db", "\u05dc|!\u05dc",
			"\u05dd|!\u05dd", "\u05de|!\u05de", "\u05df|!\u05df", "\u05e0|!\u05e0", "\u05e1|!\u05e1", "\u05e2|!\u05e2",
			"\u05e3|!\u05e3", "\u05e4|!\u05e4", "\u05e5|!\u05e5", "\u05e6|!\u05e6", "\u05e7|!\u05e7", "\u05e8|!\u05e8",
			"\u05e9|!\u05e9", "\u05ea|!\u05ea", "\u05f0|!\u05d5\u05d5", "\u05f1|!\u05d5\u05d9", "\u05f2|!\u05d9\u05d9",
			"\ufb1d|!\u05d9", "\ufb1f|!\u05d9\u05d9", "\ufb20|!\u05e2", "\ufb21|!\u05d0", "\ufb22|!\u05d3",
			"\ufb23|!\u05d4", "\ufb24|!\u05db", "\ufb25|!\u05dc", "\ufb26|!\u05dd", "\ufb27|!\u05e8", "\ufb28|!\u05ea",
			"\ufb29|+", "\ufb2a|!\u05e9", "\ufb2b|!\u05e9", "\ufb2c|!\u05e9", "\ufb2d|!\u05e9", "\ufb2e|!\u05d0",
			"\ufb2f|!\u05d0", "\ufb30|!\u05d0", "\ufb31|!\u05d1", "\ufb32|!\u05d2", "\ufb33|!\u05d3", "\ufb34|!\u05d4",
			"\ufb35|!\u05d5", "\ufb36|!\u05d6", "\ufb38|!\u05d8", "\ufb39|!\u05d9", "\ufb3a|!\u05da", "\ufb3b|!\u05db",
			"\ufb3c|!\u05dc", "\ufb3e|!\u05de", "\ufb40|!\u05e0", "\ufb41|!\u05e1", "\ufb43|!\u05e3", "\ufb44|!\u05e4",
			"\ufb46|!\u05e6", "\ufb47|!\u05e7", "\ufb48|!\u05e8", "\ufb49|!\u05e9", "\ufb4a|!\u05ea", "\ufb4b|!\u05d5",
			"\ufb4c|!\u05d1", "\ufb4d|!\u05db", "\ufb4e|!\u05e4", "\ufb4f|!\u05d0\u05dc" };

	/**
	 * Table order does not matter, because CharacterIndex sorts on construction. If a character
	 * appears twice, the later entry wins. Entries without '!', such as digits and punctuation,
	 * are stored as non-letters.
	 */
	static String[] LATIN_CHAR_MAP = { "\u00c0|!A", "\u00c1|!A", "\u00c2|!A", "\u00c3|!A", "\u00c4|!A", "\u00c5|!Aa",
			"\u00c6|!Ae", "\u00c7|!C", "\u00c8|!E", "\u00c9|!E", "\u00ca|!E", "\u00cb|!E", "\u00cc|!I", "\u00cd|!I",
			"\u00ce|!I", "\u00cf|!I", "\u00d0|!Ed", "\u00d1|!N", "\u00d2|!O", "\u00d3|!O", "\u00d4|!O", "\u00d5|!O",
			"\u00d6|!O", "\u00d8|!Oe", "\u00d9|!U", "\u00da|!U", "\u00db|!U", "\u00dc|!U", "\u00dd|!Y", "\u00de|!Th",
			"\u00df|!ss", "\u00e0|!a", "\u00e1|!a", "\u00e2|!a", "\u00e3|!a", "\u00e4|!a", "\u00e5|!aa", "\u00e6|!ae",
			"\u00e7|!c", "\u00e8|!e", "\u00e9|!e", "\u00ea|!e", "\u00eb|!e", "\u00ec|!i", "\u00ed|!i", "\u00ee|!i",
			"\u00ef|!i", "\u00f0|!ed", "\u00f1|!n", "\u00f2|!o", "\u00f3|!o", "\u00f4|!o", "\u00f5|!o", "\u00f6|!o",
			"\u00f8|!oe", "\u00f9|!u", "\u00fa|!u", "\u00fb|!u", "\u00fc|!u", "\u00fd|!y", "\u00fe|!th", "\u00ff|!y",
			"\u0100|!A", "\u0101|!a", "\u0102|!A", "\u0103|!a", "\u0104|!A", "\u0105|!a", "\u0106|!C", "\u0107|!c",
			"\u0108|!C", "\u0109|!c", "\u010a|!C", "\u010b|!c", "\u010c|!C", "\u010d|!c", "\u010e|!D", "\u010f|!d",
			"\u0110|!D", "\u0111|!d", "\u0112|!E", "\u0113|!e", "\u0114|!E", "\u0115|!e", "\u0116|!E", "\u0117|!e",
			"\u0118|!E", "\u0119|!e", "\u011a|!E", "\u011b|!e", "\u011c|!G", "\u011d|!g", "\u011e|!G", "\u011f|!g",
			"\u0120|!G", "\u0121|!g", "\u0122|!G", "\u0123|!g", "\u0124|!H", "\u0125|!h", "\u0126|!H", "\u0127|!h",
			"\u0128|!I", "\u0129|!i", "\u012a|!I", "\u012b|!i", "\u012c|!I", "\u012d|!i", "\u012e|!I", "\u012f|!i",
			"\u0130|!I", "\u0131|!i", "\u0132|!IJ", "\u0133|!ij", "\u0134|!J", "\u0135|!j", "\u0136|!K", "\u0137|!k",
			"\u0138|!k", "\u0139|!L", "\u013a|!l", "\u013b|!L", "\u013c|!l", "\u013d|!L", "\u013e|!l", "\u013f|!L",
			"\u0140|!l", "\u0141|!L", "\u0142|!l", "\u0143|!N", "\u0144|!n", "\u0145|!N", "\u0146|!n", "\u0147|!N",
			"\u0148|!n", "\u0149|!N", "\u014a|!n", "\u014b|!n", "\u014c|!O", "\u014d|!o", "\u014e|!O", "\u014f|!o",
			"\u0150|!O", "\u0151|!o", "\u0152|!Oe", "\u0153|!oe", "\u0154|!R", "\u0155|!r", "\u0156|!R", "\u0157|!r",
			"\u0158|!R", "\u0159|!r", "\u015a|!S", "\u015b|!s", "\u015c|!S", "\u015d|!s", "\u015e|!S", "\u015f|!s",
			"\u0160|!S", "\u0161|!s", "\u0162|!T", "\u0163|!t", "\u0164|!T", "\u0165|!t", "\u0166|!T", "\u0167|!t",
			"\u0168|!U", "\u0169|!u", "\u016a|!U", "\u016b|!u", "\u016c|!U", "\u016d|!u", "\u016e|!U", "\u016f|!u",
			"\u0170|!U", "\u0171|!u", "\u0172|!U", "\u0173|!u", "\u0174|!W", "\u0175|!w", "\u0176|!Y", "\u0177|!y",
			"\u0178|!Y", "\u0179|!Z", "\u017a|!z", "\u017b|!Z", "\u017c|!z", "\u017d|!Z", "\u017e|!z", "\u017f|!s",
			"\u0180|!b", "\u0181|!B", "\u0182|!B", "\u0183|!b", "\u0184|!B", "\u0185|!b", "\u0186|!O", "\u0187|!C",
			"\u0188|!c", "\u0189|!D", "\u018a|!Ed", "\u018b|!D", "\u018c|!d", "\u018d|!d", "\u018e|!E", "\u018f|!e",
			"\u0190|!e", "\u0191|!F", "\u0192|!f", "\u0193|!G", "\u0194|!G", "\u0195|!hv", "\u0196|!I", "\u0197|!I",
			"\u0198|!K", "\u0199|!k", "\u019a|!l", "\u019b|!l", "\u019c|!m", "\u019d|!N", "\u019e|!n", "\u019f|!O",
			"\u01a0|!O", "\u01a1|!o", "\u01a2|!OI", "\u01a3|!oi", "\u01a4|!P", "\u01a5|!p", "\u01a6|!YR", "\u01a7|!S",
			"\u01a8|!s", "\u01a9|!S", "\u01aa|!sh", "\u01ab|!t", "\u01ac|!T", "\u01ad|!t", "\u01ae|!T", "\u01af|!U",
			"\u01b0|!u", "\u01b1|!Y", "\u01b2|!V", "\u01b3|!Y", "\u01b4|!y", "\u01b5|!Z", "\u01b6|!z", "\u01b7|!Z",
			"\u01b8|!Z", "\u01b9|!z", "\u01ba|!z", "\u01bb|2", "\u01bc|5", "\u01bd|5", "\u01be|!g", "\u01bf|!w",
			"\u01c0|!k", "\u01c1|!k", "\u01c2|!k", "\u01c3|!k", "\u01c4|!DZ", "\u01c5|!Dz", "\u01c6|!dz", "\u01c7|!LJ",
			"\u01c8|!Lj", "\u01c9|!lj", "\u01ca|!NJ", "\u01cb|!Nj", "\u01cc|!nj", "\u01cd|!A", "\u01ce|!a", "\u01cf|!I",
			"\u01d0|!i", "\u01d1|!O", "\u01d2|!o", "\u01d3|!U", "\u01d4|!u", "\u01d5|!U", "\u01d6|!u", "\u01d7|!U",
			"\u01d8|!u", "\u01d9|!U", "\u01da|!u", "\u01db|!U", "\u01dc|!u", "\u01dd|!e", "\u01de|!A", "\u01df|!a",
			"\u01e0|!A", "\u01e1|!a", "\u01e2|!AE", "\u01e3|!ae", "\u01e4|!G", "\u01e5|!g", "\u01e6|!G", "\u01e7|!g",
			"\u01e8|!K", "\u01e9|!k", "\u01ea|!O", "\u01eb|!o", "\u01ec|!O", "\u01ed|!o", "\u01ee|!Z", "\u01ef|!z",
			"\u01f0|!j", "\u01f1|!DZ", "\u01f2|!Dz", "\u01f3|!dz", "\u01f4|!G", "\u01f5|!g", "\u01f6|!Hv", "\u01f7|!W",
			"\u01f8|!N", "\u01f9|!n", "\u01fa|!A", "\u01fb|!a", "\u01fc|!AE", "\u01fd|!ae", "\u01fe|!Oe", "\u01ff|!o",
			"\u0200|!A", "\u0201|!a", "\u0202|!A", "\u0203|!a", "\u0204|!E", "\u0205|!e", "\u0206|!E", "\u0207|!e",
			"\u0208|!I", "\u0209|!i", "\u020a|!I", "\u020b|!i", "\u020c|!O", "\u020d|!o", "\u020e|!O", "\u020f|!o",
			"\u0210|!R", "\u0211|!r", "\u0212|!R", "\u0213|!r", "\u0214|!U", "\u0215|!u", "\u0216|!U", "\u0217|!u",
			"\u0218|!S", "\u0219|!s", "\u021a|!T", "\u021b|!t", "\u021c|!Y", "\u021d|!y", "\u021e|!H", "\u021f|!h",
			"\u0220|!N", "\u0221|!d", "\u0222|!OU", "\u0223|!ou", "\u0224|!Z", "\u0225|!z", "\u0226|!A", "\u0227|!a",
			"\u0228|!E", "\u0229|!e", "\u022a|!O", "\u022b|!o", "\u022c|!O", "\u022d|!o", "\u022e|!O", "\u022f|!o",
			"\u0230|!O", "\u0231|!o", "\u0232|!Y", "\u0233|!y", "\u0234|!l", "\u0235|!n", "\u0236|!t", "\u0237|!j",
			"\u0238|!db", "\u0239|!qp", "\u023a|!A", "\u023b|!C", "\u023c|!c", "\u023d|!L", "\u023e|!T", "\u023f|!s",
			"\u0240|!z", "\u0241|!G", "\u0242|!g", "\u0243|!B", "\u0244|!U", "\u0245|!V", "\u0246|!E", "\u0247|!e",
			"\u0248|!J", "\u0249|!j", "\u024a|!Q", "\u024b|!q", "\u024c|!R", "\u024d|!r", "\u024e|!Y", "\u024f|!y",
			"\u0250|!a", "\u0251|!a", "\u0252|!a", "\u0253|!b", "\u0254|!o", "\u0255|!c", "\u0256|!d", "\u0257|!d",
			"\u0258|!e", "\u0259|!s", "\u025a|!s", "\u025b|!e", "\u025c|!e", "\u025d|!e", "\u025e|!e", "\u025f|!j",
			"\u0260|!g", "\u0261|!g", "\u0262|!g", "\u0263|!g", "\u0264|!y", "\u0265|!h", "\u0266|!h", "\u0267|!n",
			"\u0268|!i", "\u0269|!i", "\u026a|!I", "\u026b|!l", "\u026c|!l", "\u026d|!l", "\u026e|!lz", "\u026f|!m",
			"\u0270|!m", "\u0271|!m", "\u0272|!n", "\u0273|!n", "\u0274|!n", "\u0275|!o", "\u0276|!oe", "\u0277|!o",
			"\u0278|!ph", "\u0279|!r", "\u027a|!r", "\u027b|!r", "\u027c|!r", "\u027d|!r", "\u027e|!r", "\u027f|!r",
			"\u0280|!r", "\u0281|!r", "\u0282|!s", "\u0283|!s", "\u0284|!j", "\u0285|!s", "\u0286|!sh", "\u0287|!t",
			"\u0288|!t", "\u0289|!u", "\u028a|!y", "\u028b|!v", "\u028c|!v", "\u028d|!w", "\u028e|!y", "\u028f|!Y",
			"\u0290|!z", "\u0291|!z", "\u0292|!z", "\u0293|!z", "\u0294|!g", "\u0295|!g", "\u0296|!g", "\u0297|!c",
			"\u0298|!k", "\u0299|!b", "\u029a|!e", "\u029b|!G", "\u029c|!h", "\u029d|!j", "\u029e|!k", "\u029f|!l",
			"\u02a0|!q", "\u02a1|!g", "\u02a2|!g", "\u02a3|!dz", "\u02a4|!dz", "\u02a5|!dz", "\u02a6|!ts", "\u02a7|!ts",
			"\u02a8|!tc", "\u02a9|!fn", "\u02aa|!ls", "\u02ab|!lz", "\u02ac|!p", "\u02ad|!p", "\u02ae|!h", "\u02af|!h",
			"\u1d00|!a", "\u1d01|!ae", "\u1d02|!ae", "\u1d03|!b", "\u1d04|!c", "\u1d05|!d", "\u1d06|!ed", "\u1d07|!e",
			"\u1d08|!e", "\u1d09|!i", "\u1d0a|!j", "\u1d0b|!k", "\u1d0c|!l", "\u1d0d|!m", "\u1d0e|!n", "\u1d0f|!o",
			"\u1d10|!o", "\u1d11|!o", "\u1d12|!o", "\u1d13|!o", "\u1d14|!oe", "\u1d15|!ou", "\u1d16|!o", "\u1d17|!o",
			"\u1d18|!p", "\u1d19|!r", "\u1d1a|!r", "\u1d1b|!t", "\u1d1c|!u", "\u1d1d|!u", "\u1d1e|!u", "\u1d1f|!m",
			"\u1d20|!v", "\u1d21|!w", "\u1d22|!z", "\u1d23|!z", "\u1d24|!s", "\u1d25|!ai", "\u1d62|!i", "\u1d63|!r",
			"\u1d64|!u", "\u1d65|!v", "\u1d6b|!ue", "\u1d6c|!b", "\u1d6d|!d", "\u1d6e|!f", "\u1d6f|!m", "\u1d70|!n",
			"\u1d71|!p", "\u1d72|!r", "\u1d73|!r", "\u1d74|!s", "\u1d75|!t", "\u1d76|!z", "\u1d77|!g", "\u1d79|!g",
			"\u1d7a|!th", "\u1d7b|!I", "\u1d7c|!i", "\u1d7d|!p", "\u1d7e|!U", "\u1d7f|!y", "\u1d80|!b", "\u1d81|!d",
			"\u1d82|!f", "\u1d83|!g", "\u1d84|!k", "\u1d85|!l", "\u1d86|!m", "\u1d87|!n", "\u1d88|!p", "\u1d89|!r",
			"\u1d8a|!s", "\u1d8b|!sh", "\u1d8c|!v", "\u1d8d|!x", "\u1d8e|!z", "\u1d8f|!a", "\u1d90|!a", "\u1d91|!d",
			"\u1d92|!e", "\u1d93|!e", "\u1d94|!e", "\u1d95|!s", "\u1d96|!i", "\u1d97|!o", "\u1d98|!sh", "\u1d99|!u",
			"\u1d9a|!z", "\u1e00|!A", "\u1e01|!a", "\u1e02|!B", "\u1e03|!b", "\u1e04|!B", "\u1e05|!b", "\u1e06|!B",
			"\u1e07|!b", "\u1e08|!C", "\u1e09|!c", "\u1e0a|!D", "\u1e0b|!d", "\u1e0c|!D", "\u1e0d|!d", "\u1e0e|!D",
			"\u1e0f|!d", "\u1e10|!D", "\u1e11|!d", "\u1e12|!D", "\u1e13|!d", "\u1e14|!E", "\u1e15|!e", "\u1e16|!E",
			"\u1e17|!e", "\u1e18|!E", "\u1e19|!e", "\u1e1a|!E", "\u1e1b|!e", "\u1e1c|!E", "\u1e1d|!e", "\u1e1e|!F",
			"\u1e1f|!f", "\u1e20|!G", "\u1e21|!g", "\u1e22|!H", "\u1e23|!h", "\u1e24|!H", "\u1e25|!h", "\u1e26|!H",
			"\u1e27|!h", "\u1e28|!H", "\u1e29|!h", "\u1e2a|!H", "\u1e2b|!h", "\u1e2c|!I", "\u1e2d|!i", "\u1e2e|!I",
			"\u1e2f|!i", "\u1e30|!K", "\u1e31|!k", "\u1e32|!K", "\u1e33|!k", "\u1e34|!K", "\u1e35|!k", "\u1e36|!L",
			"\u1e37|!l", "\u1e38|!L", "\u1e39|!l", "\u1e3a|!L", "\u1e3b|!l", "\u1e3c|!L", "\u1e3d|!l", "\u1e3e|!M",
			"\u1e3f|!m", "\u1e40|!M", "\u1e41|!m", "\u1e42|!M", "\u1e43|!m", "\u1e44|!N", "\u1e45|!n", "\u1e46|!N",
			"\u1e47|!n", "\u1e48|!N", "\u1e49|!n", "\u1e4a|!N", "\u1e4b|!n", "\u1e4c|!O", "\u1e4d|!o", "\u1e4e|!O",
			"\u1e4f|!o", "\u1e50|!O", "\u1e51|!o", "\u1e52|!O", "\u1e53|!o", "\u1e54|!P", "\u1e55|!p", "\u1e56|!P",
			"\u1e57|!p", "\u1e58|!R", "\u1e59|!r", "\u1e5a|!R", "\u1e5b|!r", "\u1e5c|!R", "\u1e5d|!r", "\u1e5e|!R",
			"\u1e5f|!r", "\u1e60|!S", "\u1e61|!s", "\u1e62|!S", "\u1e63|!s", "\u1e64|!S", "\u1e65|!s", "\u1e66|!S",
			"\u1e67|!s", "\u1e68|!S", "\u1e69|!s", "\u1e6a|!T", "\u1e6b|!t", "\u1e6c|!T", "\u1e6d|!t", "\u1e6e|!T",
			"\u1e6f|!t", "\u1e70|!T", "\u1e71|!t", "\u1e72|!U", "\u1e73|!u", "\u1e74|!U", "\u1e75|!u", "\u1e76|!U",
			"\u1e77|!u", "\u1e78|!U", "\u1e79|!u", "\u1e7a|!U", "\u1e7b|!u", "\u1e7c|!V", "\u1e7d|!v", "\u1e7e|!V",
			"\u1e7f|!v", "\u1e80|!W", "\u1e81|!w", "\u1e82|!W", "\u1e83|!w", "\u1e84|!W", "\u1e85|!w", "\u1e86|!W",
			"\u1e87|!w", "\u1e88|!W", "\u1e89|!w", "\u1e8a|!X", "\u1e8b|!x", "\u1e8c|!X", "\u1e8d|!x", "\u1e8e|!Y",
			"\u1e8f|!y", "\u1e90|!Z", "\u1e91|!z", "\u1e92|!Z", "\u1e93|!z", "\u1e94|!Z", "\u1e95|!z", "\u1e96|!h",
			"\u1e97|!t", "\u1e98|!w", "\u1e99|!y", "\u1e9a|!a", "\u1e9b|!s", "\u1e9c|!s", "\u1e9d|!s", "\u1e9e|!SS",
			"\u1e9f|!d", "\u1ea0|!A", "\u1ea1|!a", "\u1ea2|!A", "\u1ea3|!a", "\u1ea4|!A", "\u1ea5|!a", "\u1ea6|!A",
			"\u1ea7|!a", "\u1ea8|!A", "\u1ea9|!a", "\u1eaa|!A", "\u1eab|!a", "\u1eac|!A", "\u1ead|!a", "\u1eae|!A",
			"\u1eaf|!a", "\u1eb0|!A", "\u1eb1|!a", "\u1eb2|!A", "\u1eb3|!a", "\u1eb4|!A", "\u1eb5|!a", "\u1eb6|!A",
			"\u1eb7|!a", "\u1eb8|!E", "\u1eb9|!e", "\u1eba|!E", "\u1ebb|!e", "\u1ebc|!E", "\u1ebd|!e", "\u1ebe|!E",
			"\u1ebf|!e", "\u1ec0|!E", "\u1ec1|!e", "\u1ec2|!E", "\u1ec3|!e", "\u1ec4|!E", "\u1ec5|!e", "\u1ec6|!E",
			"\u1ec7|!e", "\u1ec8|!I", "\u1ec9|!i", "\u1eca|!I", "\u1ecb|!i", "\u1ecc|!O", "\u1ecd|!o", "\u1ece|!O",
			"\u1ecf|!o", "\u1ed0|!O", "\u1ed1|!o", "\u1ed2|!O", "\u1ed3|!o", "\u1ed4|!O", "\u1ed5|!o", "\u1ed6|!O",
			"\u1ed7|!o", "\u1ed8|!O", "\u1ed9|!o", "\u1eda|!O", "\u1edb|!o", "\u1edc|!O", "\u1edd|!o", "\u1ede|!O",
			"\u1edf|!o", "\u1ee0|!O", "\u1ee1|!o", "\u1ee2|!O", "\u1ee3|!o", "\u1ee4|!U", "\u1ee5|!u", "\u1ee6|!U",
			"\u1ee7|!u", "\u1ee8|!U", "\u1ee9|!u", "\u1eea|!U", "\u1eeb|!u", "\u1eec|!U", "\u1eed|!u", "\u1eee|!U",
			"\u1eef|!u", "\u1ef0|!U", "\u1ef1|!u", "\u1ef2|!Y", "\u1ef3|!y", "\u1ef4|!Y", "\u1ef5|!y", "\u1ef6|!Y",
			"\u1ef7|!y", "\u1ef8|!Y", "\u1ef9|!y", "\u1efa|!LL", "\u1efb|!ll", "\u1efc|!V", "\u1efd|!v", "\u1efe|!Y",
			"\u1eff|!y", "\u2c60|!L", "\u2c61|!l", "\u2c62|!L", "\u2c63|!P", "\u2c64|!R", "\u2c65|!ae", "\u2c66|!t",
			"\u2c67|!H", "\u2c68|!h", "\u2c69|!K", "\u2c6a|!k", "\u2c6b|!Z", "\u2c6c|!z", "\u2c6d|!A", "\u2c6e|!M",
			"\u2c6f|!A", "\u2c70|!A", "\u2c71|!v", "\u2c72|!W", "\u2c73|!w", "\u2c74|!v", "\u2c75|!h", "\u2c76|!h",
			"\u2c77|!ph", "\u2c78|!e", "\u2c79|!r", "\u2c7a|!o", "\u2c7b|!e", "\u2c7c|!i", "\u2c7e|!S", "\u2c7f|!Z",
			"\ua722|!A", "\ua723|!a", "\ua724|!A", "\ua725|!a", "\ua726|!H", "\ua727|!h", "\ua728|!Tz", "\ua729|!tz",
			"\ua72a|!E", "\ua72b|!e", "\ua72c|!Q", "\ua72d|!q", "\ua72e|!Q", "\ua72f|!q", "\ua730|!f", "\ua731|!s",
			"\ua732|!AA", "\ua733|!aa", "\ua734|!AO", "\ua735|!ao", "\ua736|!AU", "\ua737|!au", "\ua738|!AV",
			"\ua739|!av", "\ua73a|!AV", "\ua73b|!av", "\ua73c|!AY", "\ua73d|!ay", "\ua73e|!C", "\ua73f|!c", "\ua740|!K",
			"\ua741|!k", "\ua742|!K", "\ua743|!k", "\ua744|!K", "\ua745|!k", "\ua746|!L", "\ua747|!l", "\ua748|!L",
			"\ua749|!l", "\ua74a|!O", "\ua74b|!o", "\ua74c|!O", "\ua74d|!o", "\ua74e|!OO", "\ua74f|!oo", "\ua750|!P",
			"\ua751|!p", "\ua752|!P", "\ua753|!p", "\ua754|!P", "\ua755|!p", "\ua756|!Q", "\ua757|!q", "\ua758|!Q",
			"\ua759|!q", "\ua75a|!R", "\ua75b|!r", "\ua75c|!R", "\ua75d|!r", "\ua75e|!V", "\ua75f|!v", "\ua760|!VY",
			"\ua761|!vy", "\ua762|!Z", "\ua763|!z", "\ua764|!Th", "\ua765|!th", "\ua766|!Th", "\ua767|!th", "\ua768|!V",
			"\ua769|!v", "\ua76a|!ET", "\ua76b|!et", "\ua76c|!IS", "\ua76d|!is", "\ua76e|!CON", "\ua76f|!con",
			"\ua771|!dum", "\ua772|!lum", "\ua773|!mum", "\ua774|!num", "\ua775|!rum", "\ua776|!Rum", "\ua777|!tum",
			"\ua778|!um", "\ua779|!D", "\ua77a|!d", "\ua77b|!F", "\ua77c|!f", "\ua77d|!G", "\ua77e|!G", "\ua77f|!g",
			"\ua780|!L", "\ua781|!l", "\ua782|!R", "\ua783|!r", "\ua784|!S", "\ua785|!s", "\ua786|!T", "\ua787|!t",
			"\ua78b|!S", "\ua78c|!s", "\ua78d|!H", "\ua78e|!l", "\ua78f|!.", "\ua790|!N", "\ua791|!n", "\ua792|!C",
			"\ua793|!c", "\ua794|!c", "\ua795|!h", "\ua796|!B", "\ua797|!b", "\ua798|!F", "\ua799|!f", "\ua79a|!AE",
			"\ua79b|!ae", "\ua79c|!OE", "\ua79d|!oe", "\ua79e|!UE", "\ua79f|!ue", "\ua7a0|!G", "\ua7a1|!g", "\ua7a2|!K",
			"\ua7a3|!k", "\ua7a4|!N", "\ua7a5|!n", "\ua7a6|!R", "\ua7a7|!r", "\ua7a8|!S", "\ua7a9|!s", "\ua7aa|!H",
			"\ua7ab|!E", "\ua7ac|!G", "\ua7ad|!L", "\ua7ae|!i", "\ua7b0|!K", "\ua7b1|!T", "\ua7b2|!J", "\ua7b3|!X",
			"\ua7b4|!B", "\ua7b5|!b", "\ua7b6|!O", "\ua7b7|!o", "\ua7f7|!i", "\ua7fa|!m", "\ua7fb|!F", "\ua7fc|!P",
			"\ua7fd|!M", "\ua7fe|!I", "\ua7ff|!M", "\uab30|!a", "\uab31|!a", "\uab32|!e", "\uab33|!e", "\uab34|!e",
			"\uab35|!f", "\uab36|!g", "\uab37|!l", "\uab38|!l", "\uab39|!l", "\uab3a|!m", "\uab3b|!n", "\uab3c|!n",
			"\uab3d|!o", "\uab3e|!o", "\uab3f|!o", "\uab40|!oe", "\uab41|!oe", "\uab42|!oe", "\uab43|!o", "\uab44|!o",
			"\uab45|!r", "\uab46|!R", "\uab47|!r", "\uab48|!rr", "\uab49|!r", "\uab4a|!r", "\uab4b|!r", "\uab4c|!r",
			"\uab4d|!s", "\uab4e|!u", "\uab4f|!u", "\uab50|!ui", "\uab51|!ui", "\uab52|!u", "\uab53|!x", "\uab54|!x",
			"\uab55|!x", "\uab56|!x", "\uab57|!x", "\uab58|!x", "\uab59|!x", "\uab5a|!y", "\uab60|!y", "\uab61|!e",
			"\uab62|!oe", "\uab63|!uo", "\uab64|!a", "\ufb00|!ff", "\ufb01|!fi", "\ufb02|!fl", "\ufb03|!ffi",
			"\ufb04|!ffl", "\ufb05|!s", "\ufb06|!st", "\uff01|!", "\uff02|\u201e", "\uff03|#", "\uff04|$", "\uff05|%",
			"\uff06|&", "\uff07|'", "\uff08|(", "\uff09|)", "\uff0a|*", "\uff0b|+", "\uff0c|,", "\uff0d|-", "\uff0e|.",
			"\uff0f|/", "\uff10|0", "\uff11|1", "\uff12|2", "\uff13|3", "\uff14|4", "\uff15|5", "\uff16|6", "\uff17|7",
			"\uff18|8", "\uff19|9", "\uff1a|:", "\uff1b|;", "\uff1c|<", "\uff1d|=", "\uff1e|>", "\uff1f|?", "\uff20|@",
			"\uff21|!A", "\uff22|!B", "\uff23|!C", "\uff24|!D", "\uff25|!E", "\uff26|!F", "\uff27|!G", "\uff28|!H",
			"\uff29|!I", "\uff2a|!J", "\uff2b|!K", "\uff2c|!L", "\uff2d|!M", "\uff2e|!N", "\uff2f|!O", "\uff30|!P",
			"\uff31|!Q", "\uff32|!R", "\uff33|!S", "\uff34|!T", "\uff35|!U", "\uff36|!V", "\uff37|!W", "\uff38|!X",
			"\uff39|!Y", "\uff3a|!Z", "\uff3b|[", "\uff3c|\\", "\uff3d|]", "\uff3e|^", "\uff3f|_", "\uff40|`",
			"\uff41|!a", "\uff42|!b", "\uff43|!c", "\uff44|!d", "\uff45|!e", "\uff46|!f", "\uff47|!g", "\uff48|!h",
			"\uff49|!i", "\uff4a|!j", "\uff4b|!k", "\uff4c|!l", "\uff4d|!m", "\uff4e|!n", "\uff4f|!o", "\uff50|!p",
			"\uff51|!q", "\uff52|!r", "\uff53|!s", "\uff54|!t", "\uff55|!u", "\uff56|!v", "\uff57|!w", "\uff58|!x",
			"\uff59|!y", "\uff5a|!z", "\uff5b|{", "\uff5c||", "\uff5d|}", "\uff5e|~", "\uff5f|(", "\uff60|)",
			"\uff61|.", "\uff62|[", "\uff63|]", "\uff64|," };

	/**
	 * Short tables are consulted before the full table of the same language. A non-empty short
	 * result wins: with DE, 'ü' becomes "ue" from the short table, while with EN, which has no
	 * short entry for it, the full Latin table gives "u".
	 */
	static String[] ENGLISH_SHORT_CHAR_MAP = { "\u00a0|\u00a0", "\u00e1|!a", "\u00e4|!a", "\u00e6|!ae", "\u00e9|!e",
			"\u00eb|!e", "\u00f6|!o", "\u2014|-", "\u2018|'", "\u2019|'", "\u2026|..." };

	/**
	 * The no-break space maps to a plain blank here, whereas the English short table keeps it
	 * unchanged.
	 */
	static String[] FRENCH_SHORT_CHAR_MAP = { "\u00a0| ", "\u00ab|\"", "\u00bb|\"", "\u00c9|!E", "\u00e0|!a",
			"\u00e2|!a", "\u00e7|!c", "\u00e8|!e", "\u00e9|!e", "\u00ea|!e", "\u00eb|!e", "\u00ee|!i", "\u00ef|!i",
			"\u00f4|!o", "\u00f9|!u", "\u00fb|!u", "\u00fc|!u", "\u0153|!oe", "\u2013|-", "\u2018|'", "\u2019|'",
			"\u2026|..." };

	static String[] GERMAN_SHORT_CHAR_MAP = { "\u00a0| ", "\u00ab|\"", "\u00bb|\"", "\u00c4|!Ae", "\u00d6|!Oe",
			"\u00dc|!Ue", "\u00e4|!ae", "\u00f6|!oe", "\u00fc|!ue" };

	static String[] ITALIAN_SHORT_CHAR_MAP = { "\u00a0| ", "\u00ab|\"", "\u00bb|\"", "\u00e0|!a", "\u00e8|!e",
			"\u00e9|!e", "\u00ec|!i", "\u00f2|!o", "\u00f9|!u" };

	static String[] SPANISH_SHORT_CHAR_MAP = { "\u00a0| ", "\u00bf|?", "\u00c9|!E", "\u00d1|!N", "\u00e1|!a",
			"\u00e2|!a", "\u00e9|!e", "\u00ea|!e", "\u00ed|!i", "\u00ee|!i", "\u00f1|!n", "\u00f3|!o", "\u00f4|!o",
			"\u00f9|!u", "\u00fa|!u", "\u00fb|!u", "\u00fc|!u" };

	static String[] PORTUGUESE_SHORT_CHAR_MAP = { "\u00ab|\"", "\u00bb|\"", "\u00c0|!A", "\u00c1|!A", "\u00c2|!A",
			"\u00c9|!E", "\u00ca|!E", "\u00cd|!I", "\u00d3|!O", "\u00d4|!O", "\u00da|!U", "\u00e0|!a", "\u00e1|!a",
			"\u00e2|!a", "\u00e3|!a", "\u00e7|!c", "\u00e9|!e", "\u00ea|!e", "\u00ed|!i", "\u00f3|!o", "\u00f4|!o",
			"\u00f5|!o", "\u00fa|!u", "\u00fc|!u", "\u2018|'", "\u2019|'" };

	/**
	 * The position in this array is the languageCodeIndex used by every transcription method.
	 * SHORT_CHAR_INDEX and FULL_CHAR_INDEX below must stay in the same order and length, so a new
	 * code needs an entry in both.
	 */
	public static String[] LANGUAGE_CODES = new String[] { "DE", "EN", "FR", "IT", "ES", "PT", "GR", "LAT", "HV", "RU" };

	// both indexes are indexed by the language code index, see LANGUAGE_CODES
	private static CharacterIndex[] SHORT_CHAR_INDEX = { new CharacterIndex(GERMAN_SHORT_CHAR_MAP),
			new CharacterIndex(ENGLISH_SHORT_CHAR_MAP), new CharacterIndex(FRENCH_SHORT_CHAR_MAP),
			new CharacterIndex(ITALIAN_SHORT_CHAR_MAP), new CharacterIndex(SPANISH_SHORT_CHAR_MAP),
			new CharacterIndex(PORTUGUESE_SHORT_CHAR_MAP), null, null, null, null };
	/**
	 * Every slot is non-null, so callers use it without a check. The short index has null slots
	 * for the last four codes, which therefore use only their full table.
	 */
	private static CharacterIndex[] FULL_CHAR_INDEX = {
			new CharacterIndex(LATIN_CHAR_MAP), new CharacterIndex(LATIN_CHAR_MAP),
			new CharacterIndex(LATIN_CHAR_MAP), new CharacterIndex(LATIN_CHAR_MAP),
			new CharacterIndex(LATIN_CHAR_MAP), new CharacterIndex(LATIN_CHAR_MAP),
			new CharacterIndex(GREEK_CHAR_MAP), new CharacterIndex(LATIN_CHAR_MAP),
			new CharacterIndex(HEBREW_CHAR_MAP), new CharacterIndex(CYRILLIC_CHAR_MAP) };

	// to initialize the class; fill the maps from the character / encoding
	// lists.
	static {
		// Both maps are filled before being wrapped as unmodifiable below, so all puts must happen
		// in this block.
		Map<String, String> characterToEntityMap = new HashMap<>();
		Map<String, String> entityToCharacterMap = new HashMap<>();

		// Each entry is "name=decimal code point", split on the first and only '='.
		for (String e : encodings) {
			String[] nvp = e.split("=");
			int value = Integer.parseInt(nvp[1]);
			// The cast keeps the low 16 bits. All listed codes are below 65536, so each becomes
			// exactly one char.
			String charOfValue = String.valueOf((char) value);
			String codeWord = nvp[0];
			// If a name were listed twice, the later code would win. If a character had two names,
			// the later name would be used for encoding.
			entityToCharacterMap.put(codeWord, charOfValue);
			characterToEntityMap.put(charOfValue, codeWord);
		}

		// Also handle some exceptions
		entityToCharacterMap.put("#039", "\'"); // handle single quotation
		// Encoding the apostrophe yields "&#039;". Decoding strips the '&' and looks up "#039", so
		// both directions match.
		characterToEntityMap.put("'", "#039");
		// This runs after the loop, so it replaces the mapping of "nbsp" to U+00A0. "&nbsp;"
		// therefore decodes to an ordinary blank.
		entityToCharacterMap.put("nbsp", " "); // handle space
		// A plain blank now encodes to "&nbsp;" in encodeCharToHTML. encodeStringToHTML handles
		// the blank before the map lookup and keeps it as is. U+00A0 still maps to "nbsp".
		characterToEntityMap.put(" ", "nbsp");

		// Writes after this point throw, which keeps the tables fixed for all static callers.
		ENTITY_TO_CHARACTER_MAP = Collections.unmodifiableMap(entityToCharacterMap);
		CHARACTER_TO_ENTITY_MAP = Collections.unmodifiableMap(characterToEntityMap);
	}

	/**
	 * Fast method to replace line breaks, tabs and non-breaking spaces in a
	 * string by blanks and to collapse consecutive blanks into one.
	 */
	public static String cleanseLineBreaksTabsEtc(String toCleanse) {
		// Null input throws. Tabs, line feeds, carriage returns and U+00A0 become blanks.
		StringBuilder res = new StringBuilder();
		int len = toCleanse.length();
		// Starting as if a blank had just been read drops leading blanks. For example, "\t a\n\nb"
		// becomes "a b". A single trailing blank is kept.
		char c = ' ';
		for (int lc = 0; lc < len; lc++) {
			char oc = c;
			c = toCleanse.charAt(lc);
			if ((c == '\t') | (c == '\n') | (c == '\r') | (c == '\u00A0'))
				c = ' ';
			// Only the previous character after replacement is compared, so a run of any mix of
			// these characters collapses to one blank.
			if (!((c == ' ') & (oc == ' ')))
				res.append(c); // only append one blank, never two
		}
		return res.toString();
	}

	/**
	 * encode a single character to its HTML representation, if not basic set
	 */
	public static String encodeCharToHTML(char inc) {

		StringBuilder stringBuilder = new StringBuilder();
		String characterString = String.valueOf(inc);

		// In effect, an entity is written exactly when the map has one for the character.
		// Everything else, including control characters, is copied. For example, 'é' gives
		// "&eacute;", '&' gives "&amp;" and ' ' gives "&nbsp;".
		if (!(CHARACTER_TO_ENTITY_MAP.containsKey(String.valueOf(inc)) || (inc < 32))
				|| CHARACTER_TO_ENTITY_MAP.get(characterString) == null)
			stringBuilder.append(inc);
		else {
			stringBuilder.append("&");
			stringBuilder.append(CHARACTER_TO_ENTITY_MAP.get(characterString));
			stringBuilder.append(";");
		}
		return new String(stringBuilder);
	}

	/**
	 * With keepThreeCodes, '<', '>' and '&' are kept so that existing tags and entities survive,
	 * as formatHTML needs. Without it, "a<b" becomes "a&lt;b".
	 */
	public static String encodeStringToHTML(String input, boolean keepThreeCodes) {
		StringBuilder stringBuilder = new StringBuilder();

		for (int i = 0; i < input.length(); i++) {
			char inc = input.charAt(i);
			String characterString = String.valueOf(inc);
			// Blanks are kept before the map lookup, which would otherwise turn them into
			// "&nbsp;".
			if (inc == ' ') {
				stringBuilder.append(inc);
			} else if (keepThreeCodes && ((inc == '<') || (inc == '>') || (inc == '&'))) {
				stringBuilder.append(inc);
			} else if (CHARACTER_TO_ENTITY_MAP.containsKey(String.valueOf(inc)) || (inc >= 32)) {
				// Characters without an entity are copied unchanged.
				if (CHARACTER_TO_ENTITY_MAP.get(characterString) != null) {
					stringBuilder.append("&");
					stringBuilder.append(CHARACTER_TO_ENTITY_MAP.get(characterString));
					stringBuilder.append(";");
				} else {
					stringBuilder.append(inc);
				}
			} else {
				stringBuilder.append(inc);
			}
		}
		return new String(stringBuilder);
	}

	/**
	 * Only named entities and "#039" from the encoding table are resolved. For example, "a&lt;b"
	 * gives "a<b" and "&auml;" gives "ä".
	 */
	public static String decodeHTMLtoUTF8(String input) {
		StringBuilder stringBuilder = new StringBuilder();
		String ampersAndCode = "";
		boolean inAmpersandSeq = false;
		for (int i = 0; i < input.length(); i++) {
			char inc = input.charAt(i);
			// Characters from '&' up to ';' are collected instead of copied, and the '&' itself is
			// included.
			if (inc == '&')
				inAmpersandSeq = true;
			if (inAmpersandSeq && (inc == ';')) {
				inAmpersandSeq = false;
				// substring(1) strips the collected '&' before the lookup.
				String decoded = ENTITY_TO_CHARACTER_MAP.get(ampersAndCode.substring(1));
				stringBuilder.append(decoded != null ? decoded : ampersAndCode + ";");
				ampersAndCode = "";
			} else if (!inAmpersandSeq) {
				stringBuilder.append(inc);
			} else {
				ampersAndCode += inc;
			}
		}
		stringBuilder.append(ampersAndCode);
		return new String(stringBuilder);
	}

	/**
	 * converts a special UTF-8 character to a similar character. Characters
	 * below 256 are returned unchanged, the others are looked up in the list
	 * of characters beyond the basic set.
	 * 
	 * @param specialChar
	 *            the special character to be transscoded
	 * @return a somehow similar character or '?', if no mapping exists.
	 */
	private static char specialToBasicSet(char specialChar) {
		// charCodesBeyondBasic must stay in ascending order for the bisection, and it must be
		// index-aligned with mappedCharsBasicSet, which holds the replacement for the code at the
		// same position.
		int ci = (int) specialChar;
		// Latin-1 characters below 0x100 are never mapped.
		if (ci < 0x100)
			return specialChar;
		int trueBound = -1;
		int tryBound;
		int falseBound = charCodesBeyondBasic.length;

		// Lower-bound search: on exit, trueBound+1 is the first index whose code is not below ci.
		while (falseBound - trueBound > 1) {
			tryBound = (falseBound + trueBound) / 2;
			if (charCodesBeyondBasic[tryBound] < ci) {
				trueBound = tryBound;
			} else {
				falseBound = tryBound;
			}
		}
		// Codes above the largest listed one map to '?'.
		if (trueBound + 1 >= charCodesBeyondBasic.length)
			return '?';
		// Only an exact match maps. A code that falls between two listed codes gives '?'.
		if (charCodesBeyondBasic[trueBound + 1] == ci) {
			return mappedCharsBasicSet[trueBound + 1];
		}
		return '?';
	}

	/**
	 * converts a special UTF-8 strings to their transscript in the extended
	 * ASCII set (all characters > 127). In case, special characters are in the
	 * string, which are not in the basic set, they are replaced by basic
	 * equivalents, if possible. See the method "specialToBasicSet(char)" for
	 * more details.
	 * 
	 * @param specialString
	 *            the special string, which is to be transscribed.
	 * @return an english equivalent to the special input string.
	 */
	public static String specialToBasicSet(String specialString) {
		// Exactly one output character per input character, so the length is preserved.
		String ret = "";
		for (int lc = 0; lc < specialString.length(); lc++) {
			ret += specialToBasicSet(specialString.charAt(lc));
		}
		return ret;
	}

	/**
	 * check whether an character is a regular expression special character.
	 * 
	 * @param inc
	 *            the character, which should be checked for being within the
	 *            static list of regular expression reserved characters.
	 * @return true, if its a regular expression special character.
	 */
	public static boolean isRegexSpecial(char inc) {
		for (char c : regexSpecial) {
			if (c == inc)
				return true;
		}
		return false;
	}

	/**
	 * check whether a character is a printable basic ASCII character (blank to
	 * tilde).
	 * 
	 * @param inc
	 *            the character to check
	 * @return true, if it is a printable basic ASCII character.
	 */
	private static boolean isBasicASCII(char inc) {
		// The range is blank through tilde, so tab, line feed and carriage return count as
		// non-basic and are transcribed by the callers.
		return (inc >= ' ') & (inc <= '~');
	}

	/**
	 * check whether a word only uses basic set characters.
	 * 
	 * @param inStr
	 *            the string to check
	 * @return true, if the string contains no non-ASCII characters.
	 */
	public static boolean isBasicASCII(String inStr) {
		for (int i = 0; i < inStr.length(); i++) {
			if (!isBasicASCII(inStr.charAt(i)))
				return false;
		}
		return true;
	}

	/**
	 * tries to transscribe the word into byte array, using the given character
	 * set.
	 * 
	 * @param ins
	 *            string to encode
	 * @param charSetName
	 *            a valid String-encoding like "windows-1252" or "UTF-8"
	 * @return the byte array or null, if the encoding fails
	 */
	public static byte[] StringToByte(String ins, String charSetName) {
		// Create the encoder for the character encoding
		Charset cs = Charset.forName(charSetName);
		// Charset.forName sits outside the try, so an unknown or unsupported charset name throws
		// instead of returning null.
		CharsetEncoder encoder = cs.newEncoder();
		try {
			// Convert a string to bytes in a ByteBuffer
			ByteBuffer bbuf = encoder.encode(CharBuffer.wrap(ins));
			byte[] bytes;
			// The encoder's buffer may be larger than its content. Its backing array is returned
			// only when it holds exactly the encoded bytes; otherwise exactly limit bytes are
			// copied.
			if (bbuf.hasArray() && bbuf.array().length == bbuf.limit()) {
				bytes = bbuf.array();
			} else {
				bytes = new byte[bbuf.limit()];
				bbuf.get(bytes);
			}
			return bytes;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * transscripts a single non-basic character suitable to ASCII as part of a
	 * word-like string, e.g. to be used in filenames.
	 * 
	 * @param inc
	 *            the character to be handled.
	 * @return the basic or extended basic character as the transscription
	 */
	static String charTransscript(char inc) {
		// Used by stringTransscript for every non-basic character, including control characters.
		StringBuilder stringBuilder = new StringBuilder();
		if (isBasicASCII(inc)) {
			stringBuilder.append(inc);
			return new String(stringBuilder);
		}
		switch (inc) {
		// alternative maps.
		case '\n':
			stringBuilder.append(" ");
			return new String(stringBuilder);

		// These explicit cases take precedence over the entity fallback below, which would give
		// "A" for 'Ä' from "Auml".
		case 'Ä':
			stringBuilder.append("Ae");
			return new String(stringBuilder);
		case 'Ö':
			stringBuilder.append("Oe");
			return new String(stringBuilder);
		case 'Ü':
			stringBuilder.append("Ue");
			return new String(stringBuilder);
		case 'Æ':
			stringBuilder.append("Ae");
			return new String(stringBuilder);
		case 'Ø':
			stringBuilder.append("Oe");
			return new String(stringBuilder);
		case 'Å':
			stringBuilder.append("Aa");
			return new String(stringBuilder);
		case 'ä':
			stringBuilder.append("ae");
			return new String(stringBuilder);
		case 'ö':
			stringBuilder.append("oe");
			return new String(stringBuilder);
		case 'ü':
			stringBuilder.append("ue");
			return new String(stringBuilder);
		case 'æ':
			stringBuilder.append("ae");
			return new String(stringBuilder);
		case 'ø':
			stringBuilder.append("oe");
			return new String(stringBuilder);
		case 'å':
			stringBuilder.append("aa");
			return new String(stringBuilder);
		case 'ß':
			stringBuilder.append("ss");
			return new String(stringBuilder);

		default:
			// A character with no entity at or above 32 becomes "_". guessCharset counts these
			// underscores.
			if (!(CHARACTER_TO_ENTITY_MAP.containsKey(String.valueOf(inc)) || (inc < 32))) {
				return "_";
			} else {
				// use the first character of the entity name
				String app = CHARACTER_TO_ENTITY_MAP.get(String.valueOf(inc));
				// Otherwise the first letter of the entity name is used: '€' ("euro") gives "e"
				// and '×' ("times") gives "t". Control characters without an entity are copied
				// unchanged, so a tab stays a tab.
				if (app != null)
					stringBuilder.append(CHARACTER_TO_ENTITY_MAP.get(String.valueOf(inc)).charAt(0));
				else
					stringBuilder.append(inc);
				return new String(stringBuilder);
			}
		}
	}
	
	/**
	 * Counts characters outside blank through tilde, line breaks and tabs included.
	 */
	private static int nonASCIIcount(String inStr) {
		int ret = 0;
		for (int i = 0; i < inStr.length(); i++) {
			if (!isBasicASCII(inStr.charAt(i))) {
				ret++;
			}
		}
		return ret;
	}

	/**
	 * Returns the name of the first charset under which inStr, reinterpreted from the default
	 * charset, has no non-ASCII characters and no more underscores than the original. It returns
	 * the default name if the plain transcript already qualifies, and "" if no candidate
	 * qualifies.
	 */
	public static String guessCharset(String inStr, boolean allAvailable) {
		Charset charsetIn = Charset.defaultCharset();
		String defName = charsetIn.toString();
		// Underscores are used as the measure because charTransscript writes '_' for characters it
		// cannot map.
		int underscoresO = inStr.split("_").length - 1;
		String triedCharsetName;
		// Start with the default charset's transcript. If it already passes, the loop never runs.
		String tryOut = stringTransscript(inStr);
		int underscoresN = tryOut.split("_").length - 1;
		int nonASCIIcountN = nonASCIIcount(tryOut);
		Iterator<String> iterator;
		// preparation of the Iteration source.
		if (allAvailable) {
			// All charsets are tried in the map's name order, and the first one that qualifies
			// wins, so the order decides the result.
			final SortedMap<String, Charset> availableCharsets = Charset.availableCharsets();
			Set<String> keySet = availableCharsets.keySet();
			iterator = keySet.iterator();
		} else {
			// might be a lot faster.
			Vector<String> charSets = new Vector<String>();
			charSets.add("US-ASCII");
			charSets.add("ISO-8859-15");
			charSets.add("UTF-8");
			charSets.add("UTF-16BE");
			charSets.add("UTF-16LE");
			charSets.add("UTF-16");
			iterator = charSets.iterator();
		}
		// Reported if the loop body never runs.
		triedCharsetName = defName;
		// try until the number of underscores (transscribed characters) is
		// not above the original one and the number of non-ASCII characters
		// is 0. Otherwise -> "".
		while (((underscoresO < underscoresN | nonASCIIcountN > 0) & iterator.hasNext())) {
			triedCharsetName = iterator.next();
			// Candidates are measured on their raw decoded text, not on a transcript, so any
			// remaining non-ASCII character disqualifies them.
			tryOut = stringTranscode(inStr, defName, triedCharsetName);
 			nonASCIIcountN = nonASCIIcount(tryOut);
 			underscoresN = tryOut.split("_").length - 1;
		}
		// Checked again because the loop also ends when the candidates run out.
		if ((underscoresO < underscoresN)
				| (nonASCIIcountN > 0)) {
			return "";
		}
		return triedCharsetName;
	}

	/**
	 * Reinterprets text by encoding it in fromCharset and decoding the bytes as toCharset. For
	 * example, "ä" in UTF-8 is the bytes C3 A4, which decoded as ISO-8859-1 read "Ã¤".
	 */
	private static String stringTranscode(String inStr, String fromCharset, String toCharset) {
		// Create the encoder and decoder for the character encoding
		Charset charsetIn = Charset.forName(fromCharset);
		// New encoders and decoders report bad input instead of replacing it, so unmappable or
		// malformed bytes end in the catch below.
		CharsetEncoder encoder = charsetIn.newEncoder();
		Charset charsetOut = Charset.forName(toCharset);
		CharsetDecoder decoder = charsetOut.newDecoder();
		try {
			// Convert a string to bytes in a ByteBuffer
			ByteBuffer bbuf = encoder.encode(CharBuffer.wrap(inStr));
			// Convert bytes in a ByteBuffer to a character Buffer
			CharBuffer cbuf = decoder.decode(bbuf);
			return cbuf.toString();
		} catch (CharacterCodingException e) {
			// On a coding error, a message text is returned in place of the converted text.
			// Callers receive a String either way.
			return "character transcoding error for: " + inStr + " " + fromCharset + " to " + toCharset;
		}
	}

	/**
	 * Encodes in fromCharset and decodes in the platform default charset.
	 */
	public static String stringTranscode(String inStr, String fromCharset) {
		Charset charsetIn = Charset.defaultCharset();
		String defName = charsetIn.toString();
		return stringTranscode(inStr, fromCharset, defName);
	}

	/**
	 * replaces all characters beyond the basic ASCII set in a string by their
	 * transscript.
	 */
	public static String stringTransscript(String inStr) {
		// Copies each run of basic characters in one piece and replaces every other character
		// through charTransscript. For example, "Müller" becomes "Mueller".
		String replacer;
		String ret = "";
		int startCopy = 0;
		for (int i = 0; i < inStr.length(); i++) {
			if (!isBasicASCII(inStr.charAt(i))) {
				replacer = charTransscript(inStr.charAt(i));
				// startCopy always points just past the last replaced character.
				ret = ret + inStr.substring(startCopy, i) + replacer;
				startCopy = i + 1;
			}
		}
		return ret + inStr.substring(startCopy);
	}

	/**
	 * this method checks all characters of a word for their transcription into
	 * short character set. If not appropriate it tries to transcribe using the
	 * full character transcription. The characters a-z, A-Z and '_' are kept,
	 * some punctuation characters (see method body) are replaced by a blank.
	 * 
	 * @param word
	 *            the word, which is to be checked.
	 * @param languageCodeIndex
	 *            the language code index.
	 * @return the word with all special characters transscribed.
	 */
	public static String wordWithinWord(String word, int languageCodeIndex) {
		// languageCodeIndex must lie between 0 and LANGUAGE_CODES.length-1. The -1 returned by
		// getLanguageCodeIndex for unknown codes throws here.
		int len = word.length();
		StringBuilder ret = new StringBuilder();
		for (int i = 0; i < len; i++) {
			char c = word.charAt(i);
			// Only these characters and '_' are kept unchanged. Digits and other ASCII characters
			// go through the tables and, having no entry there, add nothing.
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))
				// a-z A-Z
				ret = ret.append(c);
			else if (c == '<' || c == '>' || c == '&' || c == ';' || c == '«' || c == '»' || c == '\"' || c == '-'
					|| c == 0xA0 || c == 0x2019 || c == '\'') {
				// these special characters are replaced by a blank.
				ret = ret.append(' ');
			} else if (c == '_')
				// keep underscores
				ret = ret.append(c);
			else {
				// first try short list.
				String cr = "";
				// Example with FR (index 2): "l'été" becomes "l ete", the apostrophe turning into
				// a blank and 'é' into "e".
				if (ConvertText.SHORT_CHAR_INDEX[languageCodeIndex] != null)
					cr = ConvertText.SHORT_CHAR_INDEX[languageCodeIndex].transscript(c);
				// An empty short result counts as "no entry" and falls through to the full table.
				if (!cr.isEmpty())
					ret.append(cr);
				else {
					// transscript returns "" rather than null when there is no entry, so an
					// unmapped character adds nothing.
					cr = ConvertText.FULL_CHAR_INDEX[languageCodeIndex].transscript(c);
					if (cr != null)
						ret.append(cr);
					else {
						System.out.println("#uUtils.ConvertText.wordWithinWord Warning. Could not transscribe " + c
								+ ". Character is left out.");
					}
				}
			}
		}
		return ret.toString();
	}
	
	/**
	 * Case-insensitive. Returns -1 for an unknown code, and a null code throws. For example, "de"
	 * gives 0 and "br" gives 5.
	 */
	public static int getLanguageCodeIndex(String languageCode) {
		String languageCodeEq = languageCode;
		// "BR" is handled with the Portuguese tables.
		if (languageCode.equalsIgnoreCase("BR")) languageCodeEq = "PT";
		int i = 0;
		while ((i<LANGUAGE_CODES.length) && (! languageCodeEq.equalsIgnoreCase(LANGUAGE_CODES[i])))
			i++;
		if (i == LANGUAGE_CODES.length ) return -1;
		return i;
	}

	/**
	 * Null gives "". languageCodeIndex must be a valid index into LANGUAGE_CODES.
	 */
	public static String stringTransscript(String inStr, int languageCodeIndex) {
		if (inStr == null) return "";
		String ret = "";
		int startCopy = 0;
		StringBuilder replacer = new StringBuilder();
		for (int i = 0; i < inStr.length(); i++) {
			char c = inStr.charAt(i);
			String cr = "";
			// Line breaks and tabs count as non-basic, so they are looked up too. With no table
			// entry they are left out.
			if (!isBasicASCII(c)) {
				if (ConvertText.SHORT_CHAR_INDEX[languageCodeIndex] != null)
					cr = ConvertText.SHORT_CHAR_INDEX[languageCodeIndex].transscript(c);
				if (!cr.isEmpty())
					replacer.append(cr);
				else {
					cr = ConvertText.FULL_CHAR_INDEX[languageCodeIndex].transscript(c);
					if (cr != null)
						replacer.append(cr);
					else {
						System.out.println("#uUtils.ConvertText.stringTransscript Warning. Could not transscribe " + c
								+ ". Character is left out.");
					}
				}
			} else replacer.append(c);
		}
		return replacer.toString();
	}
	
	/**
	 * A score routine which tries to transscribe a character into a
	 * basic ASCII character set by using language specific short transcription
	 * tables and a language independent full transcription table and returns
	 * the result.
	 * 
	 * @param c
	 *            the character to be transscribed
	 * @param languageCodeIndex
	 *            the language code, which has been determined in that paragraph
	 * @return the transcription of the character
	 */
	public static String charTransscript(char c, int languageCodeIndex) {
		// Same lookup order as stringTransscript. Returns "" when no table has an entry.
		String cr;
		if (isBasicASCII(c))
			return ""+c;
		cr = "";
		if (ConvertText.SHORT_CHAR_INDEX[languageCodeIndex] != null)
			cr = ConvertText.SHORT_CHAR_INDEX[languageCodeIndex].transscript(c);
		if (!cr.isEmpty())
			return cr;
		cr = ConvertText.FULL_CHAR_INDEX[languageCodeIndex].transscript(c);
		if (cr != null)
			return cr;
		System.out.println("#uUtils.ConvertText.stringTransscript Warning. Could not transscribe " + c
				+ ". Character is left out.");
		return "";
	}
	
	/**
	 * The ASCII transcription of a European character, e.g. "ae" for '\u00e4', from the German and
	 * then the Latin table. ASCII characters come back unchanged.
	 * 
	 * @param c
	 *            the character to be transscribed
	 * @return the transcription, "" if there is none
	 */
	public static String europeanToASCII(char c) {
		if (c < 128)
			return "" + c;
		String cr = ConvertText.SHORT_CHAR_INDEX[0].transscript(c);
		return cr.isEmpty() ? ConvertText.FULL_CHAR_INDEX[0].transscript(c) : cr;
	}

	/**
	 * A score routine which tries to transscribe a character into a basic ASCII
	 * character set by using language specific short transcription tables and a
	 * language independent full transcription table and returns the length
	 * required for the transcription.
	 * 
	 * @param c
	 *            the character to be transscribed
	 * @param languageCodeIndex
	 *            the language code, which has been determined in that paragraph
	 * @return the length of the transcription of the character
	 */
	public static int charTransscriptLength(char c, int languageCodeIndex) {
		// Must stay consistent with charTransscript(char, int): 1 for basic characters, otherwise
		// the length of the same table result. For example, with DE, 'ß' has no short entry and
		// gives 2 ("ss").
		String cr;
		if (isBasicASCII(c))
			return 1;
		cr = "";
		if (ConvertText.SHORT_CHAR_INDEX[languageCodeIndex] != null)
			cr = ConvertText.SHORT_CHAR_INDEX[languageCodeIndex].transscript(c);
		if (!cr.isEmpty())
			return cr.length();
		cr = ConvertText.FULL_CHAR_INDEX[languageCodeIndex].transscript(c);
		if (cr != null)
			return cr.length();
		System.out.println("#uUtils.ConvertText.stringTransscript Warning. Could not transscribe " + c
				+ ". Character is left out.");
		return 0;
	}

	/**
	 * Convert a Date (Calendar Type) to a standardized string containing only
	 * digits. The String is a handy String for sorting, which is an 8-digit
	 * string YYYYMMDD
	 * 
	 * @param dateToWrite
	 *            the date which should be saved in a file-String
	 * @return the String to save.
	 */
	public static String dateReverse(Calendar dateToWrite) {
		// Null gives "".
		if (dateToWrite == null)
			return "";
		int year = dateToWrite.get(Calendar.YEAR);
		int month = dateToWrite.get(Calendar.MONTH); // jan = 0
		// Calendar months are 0-based, so month field 0 becomes "01".
		month++;
		int day = dateToWrite.get(Calendar.DATE);
		String sYear = Integer.toString(year);
		// The year is padded to four digits so that the eight-digit strings sort in date order.
		while (sYear.length() < 4)
			sYear = "0" + sYear;
		String sMonth = month < 10 ? "0" + Integer.toString(month) : Integer.toString(month);
		String sDay = day < 10 ? "0" + Integer.toString(day) : Integer.toString(day);
		return sYear + sMonth + sDay;
	}

	/**
	 * Convert a long time stamp (Calendar Type) to a standardized string
	 * containing only digits. The String is a handy String for sorting, which
	 * is an14-digit string YYYYMMDDhhmmss
	 * 
	 * @param dateToWrite
	 *            the date which should be saved in a file-String
	 * @return the String to save.
	 */
	public static String dateTimeReverse(Calendar dateToWrite) {
		if (dateToWrite == null)
			return "";
		// HOUR_OF_DAY is 0 to 23, so the result is always 14 digits. For example, 9:05:00 appends
		// "090500".
		int hour = dateToWrite.get(Calendar.HOUR_OF_DAY);
		int minute = dateToWrite.get(Calendar.MINUTE);
		int second = dateToWrite.get(Calendar.SECOND);
		String sHour = hour < 10 ? "0" + Integer.toString(hour) : Integer.toString(hour);
		String sMinute = minute < 10 ? "0" + Integer.toString(minute) : Integer.toString(minute);
		String sSecond = second < 10 ? "0" + Integer.toString(second) : Integer.toString(second);
		return dateReverse(dateToWrite) + sHour + sMinute + sSecond;
	}

	/**
	 * Retrieve a date from a 14-digit timestamp (YYYYMMDDhhmmss), an 8-digit
	 * date stamp (YYYYMMDD) or a 6-digit time-of-day stamp (hhmmss). The
	 * missing pieces are taken from the system's actual time.
	 * 
	 * @param logTimeStamp
	 *            the String containing the timestamp out of digits.
	 * @return the calculated Date / time, or the actual time, if the timestamp
	 *         cannot be parsed.
	 */
	public static Calendar getLogTime(String logTimeStamp) {
		// Fields absent from the stamp keep the current time, milliseconds included. A null stamp
		// throws.
		Calendar logTime = GregorianCalendar.getInstance();
		String sYear = "";
		String sMonth = "";
		String sDay = "";
		String sHour = "";
		String sMinute = "";
		String sSecond = "";

		// Any length other than 14, 8 or 6 leaves the current time unchanged.
		if (logTimeStamp.length() == 14) {
			// it looks like a log-timestamp
			sYear = logTimeStamp.substring(0, 4);
			sMonth = logTimeStamp.substring(4, 6);
			sDay = logTimeStamp.substring(6, 8);
			sHour = logTimeStamp.substring(8, 10);
			sMinute = logTimeStamp.substring(10, 12);
			sSecond = logTimeStamp.substring(12, 14);
		} else if (logTimeStamp.length() == 8) {
			// it looks like a compacted date stamp
			sYear = logTimeStamp.substring(0, 4);
			sMonth = logTimeStamp.substring(4, 6);
			sDay = logTimeStamp.substring(6, 8);
		}
		// A six-digit stamp keeps today's date.
		if (logTimeStamp.length() == 6) {
			// it looks like a compacted time-of-day stamp
			sHour = logTimeStamp.substring(0, 2);
			sMinute = logTimeStamp.substring(2, 4);
			sSecond = logTimeStamp.substring(4, 6);
		}

		// A default GregorianCalendar is lenient, so out-of-range values roll over, for example
		// month 13 into the next year.
		try {

			if (!sYear.isEmpty())
				logTime.set(Calendar.YEAR, Integer.parseInt(sYear));
			if (!sMonth.isEmpty())
				logTime.set(Calendar.MONTH, Integer.parseInt(sMonth) - 1);
			if (!sDay.isEmpty())
				logTime.set(Calendar.DATE, Integer.parseInt(sDay));
			if (!sHour.isEmpty())
				logTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(sHour));
			if (!sMinute.isEmpty())
				logTime.set(Calendar.MINUTE, Integer.parseInt(sMinute));
			if (!sSecond.isEmpty())
				logTime.set(Calendar.SECOND, Integer.parseInt(sSecond));
		} catch (Exception e) {
			// Non-digit text resets everything to the current time and discards fields already
			// set.
			logTime = GregorianCalendar.getInstance();
		}
		return logTime;
	}

	/**
	 * return the index of the first character of a word within a string.
	 * 
	 * @param text
	 *            the string containing the word.
	 * @param boundaries
	 *            the list of characters, which are seen as word separation.
	 * @return the index of the word within, or the length of the text, if no
	 *         word is left.
	 */
	private static int nextWordStart(String text, char[] boundaries) {
		// Returns the index of the first non-boundary character, or the text length when there is
		// none, which also covers empty text.
		int i;
		int cCount = boundaries.length;
		boolean isBoundary;
		char c;
		int tLen = text.length();
		int lc;
		for (lc = 0; lc < tLen; lc++) {
			c = text.charAt(lc);
			isBoundary = false;
			i = 0;
			while ((i < cCount) && !isBoundary) {
				isBoundary = c == boundaries[i];
				i++;
			}
			if (!isBoundary) {
				return lc;
			}
		}
		return tLen;
	}

	/**
	 * find the length of the word starting at the beginning of a string.
	 * 
	 * @param text
	 *            the string containing the word.
	 * @param boundaries
	 *            the list of characters, which are seen as word separation.
	 * @return the index of the first boundary, or the length of the text, if
	 *         there is none.
	 */
	private static int nextWordEnd(String text, char[] boundaries) {
		// Returns the index of the first boundary character, or the text length when there is
		// none.
		int tLen = text.length();
		for (int lc = 0; lc < tLen; lc++) {
			char c = text.charAt(lc);
			for (char boundary : boundaries) {
				if (c == boundary) {
					return lc;
				}
			}
		}
		return tLen;
	}

	/**
	 * find all words (strings between word boundaries) in a string.
	 * 
	 * @param str
	 *            the string containing the text.
	 * @param boundaries
	 *            the list of characters, which are seen as word separation.
	 * @return a vector of all words.
	 */
	public static Vector<String> getWords(String str, char[] boundaries) {
		// For example, "Hello, world!" with WORD_BOUNDARY gives ["Hello", "world"]. "e-mail" gives
		// ["e", "mail"] with WORD_BOUNDARY and ["e-mail"] with WORD_BOUNDARY_WITH_CONCATS.
		Vector<String> ret = new Vector<String>();
		String eatUp = str;
		// Each pass first drops leading boundaries and then takes one word. The word is at least
		// one character long, so the loop always ends.
		while (!eatUp.isEmpty()) {
			eatUp = eatUp.substring(nextWordStart(eatUp, boundaries));
			if (!eatUp.isEmpty()) {
				int we = nextWordEnd(eatUp, boundaries);
				ret.add(eatUp.substring(0, we));
				eatUp = eatUp.substring(we);
			}
		}
		return ret;
	}

	/**
	 * find all words that are capitalized of a string.
	 * 
	 * @param str
	 *            the string containing the text.
	 * @param boundaries
	 *            the list of characters, which are seen as word separation.
	 * @return a vector of all capitalized words.
	 */
	public static Vector<String> getAcronyms(String str, char[] boundaries) {
		Vector<String> acronyms = new Vector<String>();
		Vector<String> words = getWords(str, boundaries);
		for (String word : words) {
			// True for all-caps words: "NASA" and "EU" qualify, but "Ab" (uppercased to "AB"), "A"
			// (too short) and "3D" (starts with a digit) do not.
			if (word.startsWith(word.toUpperCase()) && (word.length() > 1) && !((word.charAt(0) >= '0') && (word.charAt(0) <= '9')))
				acronyms.add(word);
		}
		return acronyms;
	}

	/**
	 * Simply remove all blank lines from a string, e.g. after transscription /
	 * transcoding.
	 * 
	 * @param str
	 *            string to check
	 * @return the string, which is free of empty lines
	 */
	public static String remBlankLines(String str) {
		// remove blank lines
		String ret = str;
		// Each pass deletes one '\n' from a "\n\n" pair, so runs of any length collapse to one
		// line break.
		int posBL = str.indexOf("\n\n");
		while (posBL >= 0) {
			ret = ret.substring(0, posBL) + ret.substring(posBL + 1);
			posBL = ret.indexOf("\n\n");
		}
		// Then one trailing and one leading line break are removed. For example, "\n\na\n\n\nb\n"
		// becomes "a\nb". "\r\n" pairs are not matched.
		if (ret.endsWith("\n"))
			ret = ret.substring(0, ret.length() - 1);
		if (ret.startsWith("\n"))
			ret = ret.substring(1);
		return ret;
	}

	public static String[] remBlankLines(String[] str) {
		// A null array gives an empty array. Each element is passed on as it is.
		if (str == null) return new String[0];
		String[] ret = new String[str.length];
		for (int i = 0; i < str.length; i++) {
			ret[i] = remBlankLines(str[i]);
		}
		return ret;
	}

	/**
	 * add leading 0s to a string to increase its length to "digits"
	 */
	public static String addLeading0s(int ymdi, int digits) {
		// Numbers that are already longer are not cut. For example, (7, 3) gives "007" and (12345,
		// 3) gives "12345".
		String ret = Integer.toString(ymdi);
		while (ret.length() < digits)
			ret = "0" + ret;
		return ret;
	}

	/**
	 * insert a string at a certain point within a text.
	 */
	public static String insertAt(String text, String toInsert, int position) {
		// Positions past the end append and negative positions prepend. For example, ("abc", "X",
		// 1) gives "aXbc".
		if (position >= text.length())
			return text + toInsert;
		if (position < 0)
			return toInsert + text;
		return text.substring(0, position) + toInsert + text.substring(position);
	}

	/**
	 * Reflows HTML into indented lines of about CHARS_PER_LINE characters. A line break is put
	 * before tags and after '>'. Opening tags increase the indentation and closing tags decrease
	 * it, while tags with a one-letter name other than p stay inline.
	 */
	public static String formatHTML(String inputStr, int indentSpaces) {
		// clean the string by joining the lines without introduce addition
		// white space.

		String[] cleansedS = inputStr.split("\\r");
		for (int i = 0; i < cleansedS.length; i++) {
			// Each pair of blanks is collapsed once, so four blanks become two, not one. Text is
			// split only at '\r'; any '\n' is left in place and handled in the loop.
			cleansedS[i] = cleansedS[i].replace("  ", " ").trim();
		}
		// The pieces are rejoined with one blank, and the result always ends with a blank.
		String cleansed = "";
		for (String s : cleansedS) {
			cleansed += s + " ";
		}

		// special characters are encoded to HTML entities, tags are kept.
		cleansed = encodeStringToHTML(cleansed, true);

		final int CHARS_PER_LINE = 70;
		// The loop stops this many characters before the end so that the look-ahead up to lc+3
		// stays inside the string. The skipped tail is appended unformatted at the end.
		final int END_TRAILING_CHARS = 4;

		boolean singleCharTag = false;

		boolean quoted = false;
		int spaces = 0;
		int charsThisLine = 0;
		int endCharOfLastLine = 0;

		// Index 0 is copied as it is, because the loop starts at 1.
		String output = cleansed.substring(0, 1); // copy the first character,
													// because it is not
													// tested

		int endOfInput = cleansed.length() - 1; // last character of the input
												// is [length -1]

		for (int lc = 1; lc < (endOfInput - END_TRAILING_CHARS); lc++) {

			// quoting of strings with double quotes.
			if (cleansed.charAt(lc + 1) == '\"')
				quoted = !quoted;
			boolean putNewLine = false;
			boolean putNewLineAndChar = false;
			boolean increaseIndenting = false;
			
			// Tags inside double quotes are not treated as tags. quoted flips whenever the next
			// character is a double quote.
			if (cleansed.charAt(lc) == '<' & !quoted) {
				// test for single character tag start like <b> and the
				// corresponding end tag, except <p>.
				singleCharTag = (cleansed.charAt(lc + 2) == ' ' | cleansed.charAt(lc + 2) == '>')
						& (cleansed.charAt(lc + 1) != 'p' & cleansed.charAt(lc + 1) != 'P')
						| (cleansed.charAt(lc + 1) == '/' & cleansed.charAt(lc + 3) == '>'
								& cleansed.charAt(lc + 2) != 'p' & cleansed.charAt(lc + 2) != 'P');

				// Inline tag, such as "<b>" or "</i>", is copied without a line break. "<p>" and
				// "</p>" always break.
				if (singleCharTag) {
					output += cleansed.charAt(lc);
				} else {
					// The break goes before the '<', which is emitted after the new line's
					// indentation.
					putNewLineAndChar = true;
					// The indentation is reduced before the break, so the closing tag lines up
					// with its opening tag.
					if (cleansed.charAt(lc + 1) == '/') {
						// indent less.
						spaces -= indentSpaces;

					} else if (cleansed.charAt(lc + 1) != '!') {
						// increase intent if tag does not preserve it
						String tagTwo = cleansed.substring(lc + 1, lc + 3);
						String tagThree = cleansed.substring(lc + 1, lc + 4);
						String tagFour = cleansed.substring(lc + 1, lc + 5);
						String tagSix = cleansed.substring(lc + 1, Math.min(lc + 7, cleansed.length()));
						// These tags have no closing tag, so opening them must not indent further.
						// The same holds for "<!" declarations, which the branch above excludes.
						if ((!tagTwo.equalsIgnoreCase("hr")) & (!tagTwo.equalsIgnoreCase("li"))
								& (!tagTwo.equalsIgnoreCase("br")) & (!tagThree.equalsIgnoreCase("img"))
								& (!tagThree.equalsIgnoreCase("wbr")) & (!tagFour.equalsIgnoreCase("area"))
								& (!tagFour.equalsIgnoreCase("inpu")) & (!tagFour.equalsIgnoreCase("link"))
								& (!tagFour.equalsIgnoreCase("meta")) & (!tagSix.equalsIgnoreCase("basefo"))
								& (!tagSix.equalsIgnoreCase("frame ")) 
								) {
							increaseIndenting = true;
						}
					}
				}
				// The indentation is clamped between 0 and CHARS_PER_LINE minus three indents, for
				// example 64 with indentSpaces 2. This way unbalanced tags cannot push it negative
				// or fill the line.
				if (spaces <= 0)
					spaces = 0;
				if (spaces >= (CHARS_PER_LINE - indentSpaces * 3))
					spaces = CHARS_PER_LINE - indentSpaces * 3;
				
			} else if (cleansed.charAt(lc) == '>' & !quoted) {
				// After a non-inline tag's '>', the following text starts on a new line.
				output += cleansed.charAt(lc);
				if (!singleCharTag)
					putNewLine = true;
			} else if (cleansed.charAt(lc) == ' ') {
				// collapse two white space in one.
				if (endCharOfLastLine == lc - 1) {
					// A blank directly after a line break is swallowed by moving the break marker
					// forward, so no line starts with a blank.
					endCharOfLastLine++;
				} else {
					output += cleansed.charAt(lc);
					charsThisLine++;
					if (charsThisLine >= CHARS_PER_LINE)
						putNewLine = true;
				}

			} else if (cleansed.charAt(lc) == '\n') {
				// replace new lines by a blank.
				if (!putNewLine & !putNewLineAndChar & (endCharOfLastLine != lc - 1)) {
					// A '\n' counts as one blank unless it directly follows a break.
					output += ' ';
					charsThisLine++;
				}
				if (endCharOfLastLine == lc - 1)
					endCharOfLastLine++;
				if (charsThisLine >= CHARS_PER_LINE)
					putNewLine = true;
			} else {

				output += cleansed.charAt(lc);
				charsThisLine++;
			}

			// endCharOfLastLine holds the input index of the last break. It is used to avoid
			// emitting an empty line when two breaks come in a row.
			if (putNewLine | putNewLineAndChar) {
				// Only start a new line if something has been written since the last break.
				if (lc > endCharOfLastLine + 1) {
					output += '\n';
					// skipp blanks
					for (int ll = 0; ((cleansed.charAt(lc + ll) == ' ') & (lc + ll <= endOfInput)); ll++) {
					}
					for (int ls = 0; ls < spaces; ls++)
						output += " ";
					charsThisLine = spaces;
				} else {

					// Two breaks in a row: the text written since the last break, apart from the
					// indentation, is trimmed off again.
					if (charsThisLine > spaces) {
						// cut the output back to the indentation.
						output = output.substring(0, output.length() - charsThisLine + spaces);
					}
				}
				// Record the break position for the blank-swallowing and empty-line checks.
				endCharOfLastLine = lc;
				if (putNewLineAndChar) {
					charsThisLine++;
					output += cleansed.charAt(lc);
				}
				
				// Opening tags indent only what follows them, so the increase comes after the tag
				// has been placed.
				if (increaseIndenting) {
					spaces += indentSpaces;
				}
			}
		}
		// The last five characters are copied unformatted, following on from where the loop
		// stopped.
		output += cleansed.substring(Math.max(1, endOfInput - END_TRAILING_CHARS));

		return output;
	}
	
	
	/**
	 * One parsed table entry of the form "<char>|<optional !><transcription>". The character is
	 * always at index 0 and the separator at index 1; the separator itself is never checked.
	 */
	static private class CharacterTranscript {
		final char c;
		final String transcription;
		final int transcribedLength;
		final boolean isLetter;

		CharacterTranscript(String definition) {
			c = definition.charAt(0);
			// A '!' right after the separator marks a letter and is not part of the transcription.
			// The definition must be at least 3 characters long.
			isLetter = definition.charAt(2) == '!' && definition.charAt(0) != '!' && definition.length() > 3;
			transcription = definition.substring(isLetter ? 3 : 2);
			transcribedLength = transcription.length();
		}
	}

	/**
	 * Sorted lookup table of transcripts, ordered by character and searched by bisection. Entries
	 * 0 to size-1 are filled and stay in ascending order of c after every insert.
	 */
	static private class CharacterIndex {

		private final CharacterTranscript[] index;
		private int size;

		CharacterIndex(final String[] CHAR_MAP) {
			// One slot per table entry, so insert never runs past the array. Duplicates also take
			// a slot of their own.
			this.index = new CharacterTranscript[CHAR_MAP.length];
			for (String cm : CHAR_MAP) {
				this.insert(new CharacterTranscript(cm));
			}
		}

		/**
		 * Returns the first position whose character is not below c, or size if there is none.
		 * Throughout the loop, entries up to trueBound are below c and entries from falseBound on
		 * are not. For example, with stored 'a','c','e', a search for 'd' returns 2 and a search
		 * for 'c' returns 1.
		 */
		private int insertAt(char c) {
			int trueBound = -1;
			int falseBound = size;
			while (Math.abs(falseBound - trueBound) > 1) {
				int tryBound = (falseBound + trueBound) / 2;
				if (this.index[tryBound].c < c) {
					trueBound = tryBound;
				} else {
					falseBound = tryBound;
				}
			}
			// This is also the position where a new entry for c must go to keep the order.
			return trueBound + 1;
		}

		/**
		 * Insertion sort, so the source table needs no particular order. An entry lands before any
		 * equal one already present, so when a character is listed twice, the later entry in the
		 * table is the one found by transscript and isLetter.
		 */
		private void insert(CharacterTranscript ct) {
			int insertAt = this.insertAt(ct.c);
			// shift all entries behind the insert position by one
			for (int i = size; i > insertAt; i--) {
				// Shift from the end backwards so that no entry is overwritten before it has been
				// moved.
				index[i] = index[i-1];
			}
			index[insertAt] = ct;
			size++;
		}

		/**
		 * Returns the empty string, never null, when c has no entry. Callers therefore treat "" as
		 * "not found".
		 */
		public String transscript(char c) {
			int insertAt = this.insertAt(c);
			if (insertAt == this.size)
				return "";
			// The lower bound may point at a larger character. Only an exact match counts.
			if (this.index[insertAt].c != c)
				return "";
			return this.index[insertAt].transcription;
		}

		/**
		 * Uses the same exact-match lookup as transscript. A missing character is reported as not
		 * being a letter.
		 */
		public boolean isLetter(char c) {
			int insertAt = this.insertAt(c);
			if (insertAt == this.size)
				return false;
			if (this.index[insertAt].c != c)
				return false;
			return this.index[insertAt].isLetter;
		}
	}

}
