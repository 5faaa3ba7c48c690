package org.garnomex.c.uBible;

import java.io.Serializable;
import java.util.Locale;

import org.garnomex.c.uText.TextNumber;

/**
 * Undefined must stay the first constant, because getTranslationNames drops the first constant by
 * position. Every constant passes the same acronym array, the one of the Einheitsuebersetzung, but
 * its own names and indices, so an acronym maps to its book through the Einheitsuebersetzung
 * indices and a name through the translation's own.
 */
public enum BibleTranslation implements Serializable {
	//
	// order elements with translationIndex as in the book indices,
	// first is undefined
	//
	Undefined(0, Locale.US, false, false, "[undefined]", "[no source]", "[no information]", new String[] { "" },
			new String[] { "" }, new int[] { -1 }), // Undefined
	Vulgata(1, Locale.US, false, false, "vulgata",
			"http://www.biblegateway.com/versions/?action=getVersionInfo&vid=4",
			"Jerome's translation of the Greek and Hebrew Scriptures into the common language, Latin, was completed in "
					+ "405. It was recognized as authoritative during the Council of Trent (1546) and became the official Bible "
					+ "of the Roman Catholic Church. The widespread use of the Vulgate is also recognizable in its influence in "
					+ "early modern Bible translations, such as the Authorized, or King James, Version. The Vulgate continues to be "
					+ "of scholarly use today in the study of the textual transmission of the Bible and in the historical study of "
					+ "Christian theology. "
					+ "The Vulgate present on the Bible Gateway is the fourth edition of the Biblia Sacra iuxta vulgatam versionem. "
					+ "It was originally published in 1969, and this fourth edition was released in 1994.",
			BibleTranslationsInfo.BookNamesVulgata, BibleTranslationsInfo.BookAcronymsEinheitsUebersetzung,
			BibleTranslationsInfo.BookIndicesVulgata), // Vulgata
	Luther1545(2, Locale.GERMAN, true, false, "luther1545",
			"http://www.biblegateway.com/versions/?action=getVersionInfo&vid=LUTH1545#books",
			"The Luther Bible is a German language Bible translation from Hebrew and ancient Greek by Martin Luther, of which "
					+ "the New Testament was published in 1522 and the complete Bible, containing the Old and New Testaments and Apocrypha, "
					+ "in 1534. The project absorbed Luther's later years. The new translation was widely disseminated thanks to the printing press, "
					+ "and it became a force in shaping the modern High German language.",
			BibleTranslationsInfo.BookNamesLuther1545, BibleTranslationsInfo.BookAcronymsEinheitsUebersetzung,
			BibleTranslationsInfo.BookIndicesLuther1545), // Luther1545
	Knox1955(3, Locale.UK, false, false, "knox1955",
			"http://www.biblegateway.com/versions/?action=getVersionInfo&vid=KNOX#books",
			"In the early twentieth century with the blessings of the English bishops, Msgr. Ronald Knox embarked on an entirely new English "
					+ "Bible. It was to be based upon the Clementine edition of the Latin Vulgate of St. Jerome, but Knox consulted the texts "
					+ "in Greek and Hebrew where necessary in order to ensure the accuracy of the translation. The unique features of the Knox "
					+ "Bible are: 1. Translated from the Latin Vulgate and compared with the Greek and Hebrew Texts single handedly by Ronald "
					+ "Knox over nine years. 2. Uses timeless English, which is both sacral and reverent. 3. Was hailed as the finest translation "
					+ "of the 20th Century, was approved for liturgical use and was endorsed by Pope Pius XII, Archbishop Fulton Sheen and many "
					+ "more. © Westminster Diocese",
			BibleTranslationsInfo.BookNamesKnox1955, BibleTranslationsInfo.BookAcronymsEinheitsUebersetzung,
			BibleTranslationsInfo.BookIndicesKnox1955), // Knox1955
	Einheitsuebersetzung(4, Locale.GERMAN, true, false, "einheitsuebersetzung",
			"http://www.die-bibel.de/online-bibeln/einheitsuebersetzung/bibeltext/",
			"Einheitsübersetzung (EÜ) (\"Unified\" or \"Unity Translation\") is a German translation of the Bible for liturgical use in "
					+ "the Roman Catholic worship. It is published by the Katholischen Bibelwerk (\"Catholic Bible Society\") and was compiled from "
					+ "1962 to 1980 by catholic theologians with contributions from Evangelical theologians. Collaboration was done on the New "
					+ "Testament and the Psalms. The Evangelical side withdrew support from a project revising the Einheitsübersetzung in 2005.",
			BibleTranslationsInfo.BookNamesEinheitsUebersetzung, BibleTranslationsInfo.BookAcronymsEinheitsUebersetzung,
			BibleTranslationsInfo.BookIndicesEinheitsUebersetzung), // Einheitsuebersetzung
	Neg1979(5, Locale.FRENCH, false, false, "neg1979",
			"http://www.biblegateway.com/versions/?action=getVersionInfo&vid=NEG1979#books",
			"La Nouvelle Edition de Genève correspond à une révision relativement légère de la version Louis Segond. "
					+ "Jacques-J.-Louis Segond, né à Genève en octobre 1810, de parents français, fait ses études littéraires et "
					+ "théologiques au collège et à l'académie de Genève. En 1840, il est nommé pasteur de la paroisse de "
					+ "Chênes-Bougeries et il occupe ce poste jusqu'en 1864, moment où il se fixe à Genève pour y travailler à la "
					+ "version de l'Ancien Testament, une commande de la Compagnie des Pasteurs. La même Compagnie a commandé à "
					+ "Oltramare la traduction du Nouveau Testament. Cependant, son style étant très populaire à l'époque, Louis "
					+ "Segond traduit aussi le Nouveau Testament, de sa propre initiative, et vend les droits à Oxford University "
					+ "Press. C'est en 1880 que paraît pour la première fois – à Oxford – la Bible française de Louis Segond. "
					+ "Depuis lors, ce texte, révisé à plusieurs reprises, s'est imposé en particulier dans les milieux protestants, "
					+ "au point de devenir la Bible la plus largement répandue dans les pays de langue française. Certains sont allés "
					+ "jusqu'à comparer l'influence de cette version sur la francophonie à l'emprise de la King James Version sur la "
					+ "culture anglo-saxonne. " + "Toute version qui se respecte mérite d'être révisée à chaque génération. Ainsi, la Bible Segond "
					+ "est révisée une première fois en 1910 par une commission d'experts. Il faut attendre plus de 50 ans avant qu'on "
					+ "ne remette l'ouvrage sur le métier. C'est ainsi que deux révisions simultanées sortent à la fin des années 1970: "
					+ "la Bible à la Colombe (1978) et la Nouvelle Edition de Genève (1979). La Nouvelle Edition de Genève se 'limite' "
					+ "à quelque 2000 retouches ou corrections. " + "Copyright Information: Nouvelle Edition de Genève Copyright © 1979 Société Biblique de Genève.",
			BibleTranslationsInfo.BookNamesNeg1979, BibleTranslationsInfo.BookAcronymsEinheitsUebersetzung,
			BibleTranslationsInfo.BookIndicesNeg1979), // Neg1979
	ceItaliana(6, Locale.ITALY, false, false, "ceItaliana",
			"http://www.biblegateway.com/versions/?action=getVersionInfo&vid=CEI#books",
			"La storia della Bibbia Conferenza Episcopale Italiana inizia il 7 ottobre 1965, quando la segreteria della Conferenza Episcopale Italiana "
					+ "nominò una commissione di vescovi per progettare una nuova traduzione in italiano della Bibbia, con lo scopo di fornire una traduzione "
					+ "adatta all’uso liturgico italiano, secondo le indicazioni del Concilio Vaticano II. Il 'piano di lavoro' del 18 novembre 1965 della "
					+ "neonata commissione indicava cinque esigenze prioritarie: " + "1 esattezza nel rendere il testo originale; " + "2 precisione teologica, nell'ambito della "
					+ "stessa Scrittura; " + "3 modernità e bellezza della lingua italiana; " + "4 eufonia della frase per favorirne la proclamazione; "
					+ "5 ritmo che permetta la possibilità di musicare, cantare, recitare i testi (in particolare i Salmi e gli inni contenuti negli altri libri biblici). Inoltre, in conformità "
					+ "con le direttive del Concilio Vaticano II (costituzione Sacrosanctum Concilium, n. 36 par. 4.), la traduzione doveva risultare in accordo con la Vulgata. Tale obiettivo "
					+ "tricefalo (fedeltà ai testi originali, alla lingua italiana, alla Vulgata) lascia intuire le difficoltà e i dilemmi che devono aver divorato traduttori e revisori, in "
					+ "particolare lavorando alla versione dei Salmi. "
					+ "Per la realizzazione pratica, nel 'piano di lavoro' si proponeva non una traduzione ex novo dai testi originali, ma un confronto "
					+ "con le principali versioni italiane dai testi originali allora esistenti: " + "Edizioni Paoline, " + "Bibbia della Libreria Fiorentina; "
					+ "Bibbia UTET; " + "Bibbia Garofano ed. Marietti; " + "Bibbia dei Professori Francescani, "
					+ "Bibbia del Pontificio Istituto Biblico. "
					+ "In un secondo tempo fu deciso di operare una revisione della sola versione UTET del 1963, abbastanza omogenea e uniforme in quanto opera "
					+ "di tre soli traduttori. "
					+ "In data 25 dicembre 1971 fu pubblicato il lavoro ultimato per i tipi delle Edizioni Pastorali Italiane di Roma, detto poi Editio princeps. L'edizione constava "
					+ "inizialmente di due volumi: nel primo era contenuta la traduzione vera e propria; il secondo comprendeva le note al testo, senza alcun carattere di ufficialità ma "
					+ "curate da mons. Salvatore Garofalo, allora probabilmente il più noto e autorevole biblista italiano.",
			BibleTranslationsInfo.BookNamesCeItaliana, BibleTranslationsInfo.BookAcronymsEinheitsUebersetzung,
			BibleTranslationsInfo.BookIndicesCeItaliana), // ceItaliana
	septuaginta(7, Locale.US, false, true, "septuaginta", "http://www.apostoliki-diakonia.gr/bible/bible.asp",
			"The Septuagint /ˈsɛptjuːəˌdʒɪnt/, /ˈsɛptuːəˌdʒɪnt/, /ˌsɛpˈtuːədʒɪnt/, /ˈsɛptʃuːəˌdʒɪnt/, from the Latin word septuaginta (meaning seventy), is a translation of the Hebrew Bible "
					+ "and some related texts into Koine Greek. The title and its Roman numeral acronym \"LXX\" refer to the legendary seventy Jewish scholars "
					+ "that completed the translation as early as the late 2nd century BCE. Its contents comprise the Eastern Orthodox Old Testament,[1] for "
					+ "which reason it is sometimes called the \"Greek Old Testament\" (\"Η μετάφραση των Εβδομήκοντα or Ο'\"). This translation is quoted in the New Testament,[2] "
					+ "particularly in the writings of Paul the Apostle,[3] and also by the Apostolic Fathers and later Greek Church Fathers. The traditional story is that Ptolemy II "
					+ "sponsored the translation for use by the many Alexandrian Jews who were not fluent in Hebrew but fluent in Koine Greek,[4] which was the lingua franca of "
					+ "Alexandria, Egypt and the Eastern Mediterranean[5] from the death of Alexander the Great in 323 BCE until the development of Byzantine Greek around 600 CE. "
					+ "The Septuagint should not be confused with the seven or more other Greek versions of the Old Testament, most of which did not survive except "
					+ "as fragments (some parts of these being known from Origen's Hexapla, a comparison of six translations in adjacent columns, now almost wholly lost). "
					+ "Of these, the most important are \"the three:\" those by Aquila, Symmachus, and Theodotion.",
			BibleTranslationsInfo.BookNamesSeptuaginta, BibleTranslationsInfo.BookAcronymsEinheitsUebersetzung,
			BibleTranslationsInfo.BookIndicesSeptuaginta), // septuaginta
	bíbliaSagradaPastoral(8, new Locale("pt", "BR"), false, true, "Bíblia Sagrada - Edição Pastoral",
			"http://www.paulus.com.br/BP/_INDEX.HTM",
			"A partir do Concílio Vaticano II, a Bíblia retomou seu lugar na Igreja, como fonte e alma da "
					+ "vida cristã. A cada dia o povo descobre o tesouro dos Livros Sagrados e, progressivamente, vai "
					+ "tomando consciência da relação que existe entre Bíblia e Vida. Podemos dizer que o povo cristão "
					+ "percebe cada vez mais a Bíblia dentro de sua vida e passa a encontrar sua vida dentro da Bíblia. A "
					+ "Palavra de Deus se torna, assim, verdadeira «lâmpada para os pés, e luz para o caminho» (Sl "
					+ "119,105). A Bíblia é fonte inesgotável, e sem fim é também nossa sede. "
					+ "Nós fomos a essa fonte e procuramos ler os Livros Sagrados à luz da realidade desafiadora do "
					+ "nosso país e do nosso continente. Nossa intenção foi a de tornar o texto mais acessível, abrindo "
					+ "canais para que a água dessa fonte fecunde o chão dos nossos problemas e das nossas buscas. "
					+ "O fruto desse trabalho é esta BÍBLIA SAGRADA - Edição Pastoral, que oferecemos a todos "
					+ "como contribuição para a nossa caminhada em comum. "
					+ "Em vista de melhor aproveitamento do texto bíblico, levamos em conta os seguintes critérios: "
					+ "1. Tradução: Conservando a fidelidade aos textos originais, procuramos traduzi-los em linguagem "
					+ "corrente, evitando construções rebuscadas e palavras de uso menos comum. "
					+ "2. Introduções, " + "3. Títulos, " + "4. Notas. "
					+ "Nosso desejo é que esta BÍBLIA SAGRADA - Edição Pastoral venha se inserir nas buscas e "
					+ "caminhos para uma renovação da vida cristã no contexto da nossa realidade. " + "OS EDITORES " + "São Paulo, 15 de abril de 1990",
			BibleTranslationsInfo.BookNamesBíbliaSagradaPastoral, BibleTranslationsInfo.BookAcronymsEinheitsUebersetzung,
			BibleTranslationsInfo.BookIndicesBíbliaSagradaPastoral); // bíblia Sagrada: Edição Pastoral;

	private final int translationIndex;
	private final Locale locale;
	private final boolean allowSubVerses;
	private final boolean allowMultipleVersesPerTag;
	private final String translationName;
	private final String translationSource;
	private final String translationInformation;
	/**
	 * Entry i of bookNames and bookIndices describes one book. The bookAcronyms are those of the
	 * Einheitsuebersetzung, in its order and with its indices.
	 */
	private final String[] bookNames;
	private final String[] bookAcronyms;
	private final int[] bookIndices;

	BibleTranslation(int translationIndex, Locale locale, boolean allowSubVerses, boolean allowMultipleVersesPerTag,
			String translationName, String translationSource, String translationInformation, String[] bookNames,
			String[] bookAcronyms, int[] bookIndices) {
		this.translationIndex = translationIndex;
		this.locale = locale;
		this.allowSubVerses = allowSubVerses;
		this.allowMultipleVersesPerTag = allowMultipleVersesPerTag;
		this.translationName = translationName;
		this.translationSource = translationSource;
		this.translationInformation = translationInformation;
		this.bookNames = bookNames;
		this.bookAcronyms = bookAcronyms;
		this.bookIndices = bookIndices;
	}

	/**
	 * From a string find the translation it chooses. The rule is that the search
	 * string starts with the name of the translation, ignoring case. If none fits,
	 * return "Undefined".
	 * 
	 * @param searchString
	 * @return the translation.
	 */
	public BibleTranslation getTranslation(String searchString) {
		// Returns the first constant in declaration order whose name is a case-insensitive prefix
		// of searchString. Where two names share a prefix, the earlier constant wins. Both sides
		// are lower-cased with the German locale. A null searchString throws a
		// NullPointerException.
		for (BibleTranslation bt : BibleTranslation.values()) {
			if (searchString.toLowerCase(Locale.GERMAN).startsWith(bt.getTranslationName().toLowerCase(Locale.GERMAN)))
				return bt;
		}
		return BibleTranslation.Undefined;
	}

	/**
	 * From a search integer (presumably the internal translation index) find the
	 * translation it belongs to. Return "Undefined" if none found
	 * 
	 * @param index
	 * @return the translation
	 */
	public static BibleTranslation getTranslation(int index) {
		for (BibleTranslation bt : BibleTranslation.values()) {
			if (index == bt.getTranslationIndex())
				return bt;
		}
		return BibleTranslation.Undefined;
	}

	/** @return allowSubVerses */
	public boolean allowsSubVerses() {
		return allowSubVerses;
	}

	/** @return allowMultipleVersesPerTag */
	public boolean allowsMultipleVersesPerTag() {
		return allowMultipleVersesPerTag;
	}

	/** @return the locale of the translation */
	public Locale getLocale() {
		return locale;
	}

	/** @return the translationIndex */
	public int getTranslationIndex() {
		return translationIndex;
	}

	/**
	 * Map the bookName or its acronym into the index number. The string is search
	 * in the acronyms and the full names in the language of the translated bible.
	 * This is the reverse of getBookName
	 * 
	 * @param bookNameOrAcronym the acronym or the full name, case is ignored.
	 * @return the index, -1 if no book matches.
	 */
	public int getBookIndex(String bookNameOrAcronym) {
		// Acronyms are tried before full names, so an acronym equal to another book's full name
		// resolves to the acronym's book. An acronym at position i returns the Einheitsuebersetzung
		// index i, a name at position i returns bookIndices[i].
		int i = 0;
		for (String a : bookAcronyms) {
			if (a.equalsIgnoreCase(bookNameOrAcronym))
				return BibleTranslationsInfo.BookIndicesEinheitsUebersetzung[i];
			i++;
		}
		i = 0;
		for (String b : bookNames) {
			if (b.equalsIgnoreCase(bookNameOrAcronym))
				return bookIndices[i];
			i++;
		}
		return -1;
	}

	/**
	 * Get the bookIndex of the next book in the list of books of this translated
	 * Bible.
	 * 
	 * @param bookIndex
	 * @return the index, -1 when the bookIndex is the last one or not in the list.
	 */
	public int getNextBookIndex(int bookIndex) {
		// The loop stops one short of the end so that bookIndices[i + 1] stays in range. Both the
		// last book and an unknown index give -1.
		for (int i = 0; i < bookIndices.length - 1; i++)
			if (bookIndices[i] == bookIndex)
				return bookIndices[i + 1];
		return -1;
	}

	/**
	 * Get the information whether the bookIndex given is the last one in the list
	 * of books of this translated Bible.
	 * 
	 * @param bookIndex
	 * @return true, if there is a next one
	 */
	public boolean hasNextBookIndex(int bookIndex) {
		// This relies on -1 never being the index of a real following book.
		return (getNextBookIndex(bookIndex) != -1);
	}

	/**
	 * Get the index of the first book of this translation.
	 * 
	 * @return the index
	 */
	public int getFirstBookIndex() {
		// For Undefined this returns -1.
		return bookIndices[0];
	}

	/**
	 * Get the previous book index in the list of books of this translated Bible.
	 * 
	 * @param bookIndex
	 * @return -1 if this index is not in the list or this is the first.
	 */
	public int getPreviousBookIndex(int bookIndex) {
		// The first book has no predecessor. The loop starts at 1 so that i - 1 always stays in
		// range.
		if (bookIndex == bookIndices[0])
			return -1;
		for (int i = 1; i < bookIndices.length; i++)
			if (bookIndices[i] == bookIndex)
				return bookIndices[i - 1];
		return -1;
	}

	/**
	 * Reverses the mapping bookIndex -> individual book name.
	 * 
	 * @param bookIndex
	 * @return the individual name in the target language
	 */
	public String getBookName(int bookIndex) {
		int i = 0;
		for (int n : bookIndices) {
			if (n == bookIndex)
				return bookNames[i];
			i++;
		}
		// An unknown index gives an empty string, never null.
		return "";
	}

	/**
	 * Converts a Psalm reference from Vulgata numbering to Einheitsuebersetzung numbering. Books
	 * other than 19 and chapters below 9 keep their chapter and verse, and only the translation
	 * index changes.
	 */
	private TextNumber setEUtextNumberForPsalmsWithVulgataNumbering(long vtn) {
		int transBook = TextNumber.getBookIndex(vtn);
		int transChapter = TextNumber.getChapterIndex(vtn);
		int transVerse = TextNumber.getVerseIndex(vtn);

		TextNumber refTn = new TextNumber(vtn);
		// The result always carries the Einheitsuebersetzung index, whichever translation vtn came
		// from.
		refTn.setTranslationIndex(Einheitsuebersetzung.getTranslationIndex());

		// book 19 are the psalms, their chapter numbering differs
		if (transBook == 19) {
			if (transChapter >= 9) {
				if (transChapter == 9) {
					// Chapter 9 is split after verse 21. 9:1 to 9:21 stay as they are, 9:22
					// becomes 10:1 and 9:30 becomes 10:9.
					if (transVerse > 21) {
						// split number. Take value.
						refTn.setVerseIndex(transVerse - 21);
						refTn.setChapterIndex(transChapter + 1);
					} else {
						// keep as is
					}
				} else if (transChapter <= 112) {
					// Chapters 10 to 112 move up by one, so 50 becomes 51.
					refTn.setChapterIndex(transChapter + 1);
				} else if (transChapter == 113) {
					if (transVerse > 8) {
						// split number. Take value.
						refTn.setVerseIndex(transVerse - 8);
						// Chapter 113 is split after verse 8. 113:1 to 113:8 become 114:1 to
						// 114:8, and 113:9 becomes 115:1.
						refTn.setChapterIndex(transChapter + 2);
					} else {
						// use part 1
						refTn.setChapterIndex(transChapter + 1);
					}
				} else if (transChapter <= 114) {
					// Only chapter 114 reaches this branch. It becomes 116 with the verse
					// unchanged.
					refTn.setChapterIndex(transChapter + 2);
				} else if (transChapter == 115) {
					// add verses ...
					refTn.setVerseIndex(transVerse + 9);
					// Vulgata 115 continues Einheitsuebersetzung 116 from verse 10 on, so 115:1
					// becomes 116:10.
					refTn.setChapterIndex(transChapter + 1);
				} else if (transChapter <= 146) {
					// Chapters 116 to 146 move up by one. Chapter 147 keeps its number, but its
					// verses move up by 11, so 147:1 becomes 147:12. Chapters 148 and above are
					// unchanged.
					refTn.setChapterIndex(transChapter + 1);
				} else if (transChapter == 147) {
					// add verses ...
					refTn.setVerseIndex(transVerse + 11);
				}
			}
		}

		return refTn;
	}

	/**
	 * Converts an Einheitsuebersetzung Psalm reference into Vulgata numbering and stamps it with
	 * this translation's index. Books other than 19 and chapters below 10 pass through unchanged.
	 */
	private TextNumber setVulgataTextNumberForPsalmsWithEUnumbering(long eutn) {
		int refBook = TextNumber.getBookIndex(eutn);
		int refChapter = TextNumber.getChapterIndex(eutn);
		int refVerse = TextNumber.getVerseIndex(eutn);

		TextNumber transTn = new TextNumber(eutn);
		transTn.setTranslationIndex(this.translationIndex);

		// book 19 are the psalms, their chapter numbering differs
		if (refBook == 19) {
			if (refChapter >= 10) {
				// chapter 10 is the first one with changing chapter number.
				if (refChapter == 10) {
					// we are in chapter 9, add 21 verses to chapter 9
					transTn.setVerseIndex(refVerse + 21);
					// EU 10:1 becomes 9:22, which matches the forward split of chapter 9.
					transTn.setChapterIndex(refChapter - 1);
				} else if (refChapter <= 114) {
					// Chapters 11 to 114 move down by one.
					transTn.setChapterIndex(refChapter - 1);
				} else if (refChapter == 115) {
					// add verses ...
					transTn.setVerseIndex(refVerse + 8);
					// EU 115:1 becomes 113:9.
					transTn.setChapterIndex(refChapter - 2);
				} else if (refChapter == 116) {
					// add verses ...
					if (refVerse < 10) {
						// first part
						transTn.setChapterIndex(refChapter - 2);
					} else {
						// second part
						transTn.setVerseIndex(refVerse - 9);
						// EU 116 verses 1 to 9 go to 114 with the verse kept. From verse 10 on
						// they go to 115, so 116:10 becomes 115:1.
						transTn.setChapterIndex(refChapter - 1);
					}
				} else if (refChapter < 147) {
					// Chapters 117 to 146 move down by one.
					transTn.setChapterIndex(refChapter - 1);
				} else if (refChapter == 147) {
					if (refVerse < 12) {
						// EU 147 verses below 12 go to chapter 146 with the verse kept.
						transTn.setChapterIndex(refChapter - 1);
					} else {
						// From verse 12 on, the verse is reduced by 11 and the chapter stays
						// 147, so EU 147:12 becomes 147:1.
						transTn.setVerseIndex(refVerse - 11);
						transTn.setChapterIndex(refChapter);
					}
				}
			}
		}

		return transTn;
	}

	/**
	 * Get the corresponding EU text number for a number of the translation
	 * 
	 * @param transTextNumber found in that translation
	 * @return corresponding EU text number.
	 */
	public long getEUtextNumber(long transTextNumber) {
		TextNumber refTn = new TextNumber(transTextNumber);
		refTn.setTranslationIndex(Einheitsuebersetzung.getTranslationIndex());

		// Zero is returned as is, without a translation index being set.
		if (transTextNumber == 0)
			return 0;

		// Only the translations that number the Psalms as the Vulgata does (Vulgata, Knox and
		// Septuaginta) are converted. Any other index takes the default and returns the input
		// with only the translation index changed to that of Einheitsuebersetzung.
		switch (this.translationIndex) {
		case 1:
			// Vulgata
		case 3:
		case 7:
			refTn = setEUtextNumberForPsalmsWithVulgataNumbering(transTextNumber);
			break;
		default:
			break;
		}
		return refTn.getTextNumberLong();
	}

	/**
	 * Get the index of a book of the translation from its short or long name. The
	 * given bookReference must start with the acronym or the full name, e.g.
	 * "1 Thess 4,6", or be the beginning of a full name.
	 * 
	 * @param bookReference has to start with the acronym or name, followed by
	 *                      arbitrary text, or be the start of a full book name
	 * @return the bookIndex in the translation, -1 when no book is found.
	 */
	public int bookIndex(String bookReference) {
		// The reference is trimmed and lower-cased with this translation's locale. A book matches
		// if the reference starts with its acronym or full name, or if the reference is the
		// beginning of its full name. Acronyms are tried first and map through the
		// Einheitsuebersetzung indices, then names through bookIndices. The first match in list
		// order wins, so "ge" picks the first book whose acronym or name fits.
		String brl = bookReference.toLowerCase(locale).trim();
		for (int i = 0; i < bookAcronyms.length; i++) {
			if (brl.startsWith(bookAcronyms[i].toLowerCase(locale)))
				return BibleTranslationsInfo.BookIndicesEinheitsUebersetzung[i];
		}
		for (int i = 0; i < bookNames.length; i++) {
			if (brl.startsWith(bookNames[i].toLowerCase(locale))
					|| bookNames[i].toLowerCase(locale).startsWith(brl))
				return bookIndices[i];
		}
		return -1;
	}

	/**
	 * get the bible translation text number from the EU text number.
	 * 
	 * @param euTextNumber the EU text number
	 * @return the text number for this specific translation.
	 */
	public long getTransTextNumber(long euTextNumber) {

		// Zero is returned as is, without a translation index being set.
		if (euTextNumber == 0)
			return 0;

		TextNumber transTn = new TextNumber(euTextNumber);
		transTn.setTranslationIndex(this.translationIndex);

		// As in getEUtextNumber, only Vulgata, Knox and Septuaginta are converted. Other indices
		// return the input stamped with this translation's index and with chapter and verse
		// unchanged.
		switch (this.translationIndex) {
		case 1:
			// Vulgata
		case 3:
		case 7:
			transTn = setVulgataTextNumberForPsalmsWithEUnumbering(euTextNumber);
			break;
		default:
			break;
		}
		return transTn.getTextNumberLong();
	}

	/**
	 * @return the names of all translations known by this class, that is all
	 *         translations except Undefined
	 */
	public static String[] getTranslationNames() {
		// The array is one shorter than values() because the first constant, Undefined, is left
		// out. The counter i counts positions, not translation indices.
		String[] ret = new String[values().length - 1];
		int i = 0;
		for (BibleTranslation bt : BibleTranslation.values()) {
			if (i > 0) {
				ret[i - 1] = bt.getTranslationName();
			}
			i++;
		}
		return ret;
	}

	/**
	 * @return the translationName
	 */
	public String getTranslationName() {
		return translationName;
	}

	/** @return the translationSource */
	public String getTranslationSource() {
		return translationSource;
	}

	/** @return the translationInformation */
	public String getTranslationInformation() {
		return translationInformation;
	}

	/** @return the translationInformation modified for HTML Usage. */
	public String getTranslationInformationHTML() {
		// translation name as H3 headline, information as paragraph.
		return "<html><h3>" + translationName + "</h3>\n<p>" + translationInformation + "</p></html>";
	}

	/** @return the bookIndices */
	public int[] getBookIndices() {
		// This is the enum's own array, not a copy, so writing into it changes every later lookup
		// for this translation.
		return bookIndices;
	}

}
