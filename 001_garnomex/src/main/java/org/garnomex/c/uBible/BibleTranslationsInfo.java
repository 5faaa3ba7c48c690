/*
 * Holds reference data for seven Bible translations and no methods. Each translation has a
 * descriptive text, an array of book names in that translation's own order, and an int array of
 * the same length that gives each name a number from one shared numbering. The name and number
 * arrays are read together by position, so names[i] and indices[i] describe the same book. Across
 * translations the numbers line up, not the positions: Esther sits at position 18 in the Vulgata
 * table and at 16 in the Luther table, yet carries 17 in both. The class is abstract, so its
 * package-private constants are reached through the class name.
 */
package org.garnomex.c.uBible;

/**
 * The Bible includes some general information about the translations used.
 * This here keeps all the information together in one place.
 */
abstract class BibleTranslationsInfo {

  // ================================================================================
  // Vulgata
  // ================================================================================

  static final String InformationVulgata = "Jerome's translation of the Greek and Hebrew Scriptures into the common language, Latin, was "
      + "completed in 405. It was recognized as authoritative during the Council of Trent (1546) and became the official "
      + "Bible of the Roman Catholic Church. The widespread use of the Vulgate is also recognizable in its influence in "
      + "early modern Bible translations, such as the Authorized, or King James, Version. The Vulgate continues to be of "
      + "scholarly use today in the study of the textual transmission of the Bible and in the historical study of Christian "
      + "theology. The Vulgate present on the Bible Gateway is the fourth edition of the Biblia Sacra iuxta vulgatam versionem. "
      + "It was originally published in 1969, and this fourth edition was released in 1994.";

  /**
   * 73 names, read together with BookIndicesVulgata at the same position. Tobiae, Iudith and
   * Esther follow Nehemiae, then come both Machabaeorum books. Sapientia and Ecclesiasticus come
   * after Canticum Canticorum, and Baruch after Lamentationes. Because of this, positions here do
   * not match the Luther or NEG tables, and only the parallel numbers compare across translations.
   * Every insertion, removal or reorder here must be made at the same position in the index array,
   * or every later book gets the wrong number.
   */
  static final String[] BookNamesVulgata = { "Genesis", "Exodus", "Leviticus", "Numeri", "Deuteronomium", "Iosue",
      "Iudicum", "Ruth", "I Samuelis", "II Samuelis", "I Regum", "II Regum", "I Paralipomenon", "II Paralipomenon",
      "Esdrae", "Nehemiae", "Tobiae", "Iudith", "Esther", "I Machabaeorum", "II Machabaeorum", "Iob", "Psalmi",
      "Proverbia", "Ecclesiastes", "Canticum Canticorum", "Sapientia", "Ecclesiasticus", "Isaias", "Ieremias",
      "Lamentationes", "Baruch", "Ezechiel", "Daniel", "Osee", "Ioel", "Amos", "Abdias", "Ionas", "Michaeas", "Nahum",
      "Habacuc", "Sophonias", "Aggaeus", "Zacharias", "Malachias", "Matthaeus", "Marcus", "Lucas", "Ioannes",
      "Actus Apostolorum", "Romanos", "I Corinthios", "II Corinthios", "Galatas", "Ephesios", "Philippenses",
      "Colossenses", "I Thessalonicenses", "II Thessalonicenses", "I Timotheum", "II Timotheum", "Titum", "Philemonem",
      "Hebraeos", "Iacobi", "I Petri", "II Petri", "I Ioannis", "II Ioannis", "III Ioannis", "Iudae", "Apocalypsis" };
  
  /**
   * 73 numbers, one per name at the same position. Positions 0..15 hold 1..16, and then the order
   * departs from a plain count. Tobiae at 16 gets 42, Iudith at 17 gets 40, Esther at 18 gets 17,
   * and the two Machabaeorum books at 19 and 20 get 45 and 46. From Matthaeus at 46 onward each
   * number is the position plus four, so Apocalypsis at 72 gets 76. No number from 47 to 49 occurs
   * in this array.
   */
  static final int[] BookIndicesVulgata = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 42, 40, 17, 45, 46, 18, 19, 20, 21, 22, 41, 43, 23, 24, 25, 44, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76};

  // ================================================================================
  // Luther 1545
  // ================================================================================

  static final String InformationLuther1545 = "The Luther Bible is a German language Bible translation from Hebrew and ancient Greek by Martin "
      + "Luther, of which the New Testament was published in 1522 and the complete Bible, containing the Old and New Testaments "
      + "and Apocrypha, in 1534. The project absorbed Luther's later years. The new translation was widely disseminated thanks "
      + "to the printing press, and it became a force in shaping the modern High German language.";
  /**
   * 66 names covering only books whose numbers are 1..39 and 50..76, with nothing numbered 40..49.
   * The book order matches the NEG 1979 table, so the two index arrays hold identical numbers.
   */
  static final String[] BookNamesLuther1545 = { "1 Mose", "2 Mose", "3 Mose", "4 Mose", "5 Mose", "Josua", "Richter",
      "Rut", "1 Samuel", "2 Samuel", "1 Koenige", "2 Koenige", "1 Chronik", "2 Chronik", "Esra", "Nehemia", "Ester",
      "Hiob", "Psalm", "Sprueche", "Prediger", "Hohelied", "Jesaja", "Jeremia", "Klagelieder", "Hesekiel", "Daniel",
      "Hosea", "Joel", "Amos", "Obadja", "Jona", "Mica", "Nahum", "Habakuk", "Zephanja", "Haggai", "Sacharja",
      "Maleachi", "Matthaeus", "Markus", "Lukas", "Johannes", "Apostelgeschichte", "Roemer", "1 Korinther",
      "2 Korinther", "Galater", "Epheser", "Philipper", "Kolosser", "1 Thessalonicher", "2 Thessalonicher",
      "1 Timotheus", "2 Timotheus", "Titus", "Philemon", "Hebraeer", "Jakobus", "1 Petrus", "2 Petrus", "1 Johannes",
      "2 Johannes", "3 Johannes", "Judas", "Offenbarung" };

  /**
   * The gap from 40 to 49 is skipped, not filled. For positions 0..38 the number is the position
   * plus one, and for positions 39..65 it is the position plus eleven. Traced: Maleachi at 38 gets
   * 39, Matthaeus at 39 gets 50, and Offenbarung at 65 gets 76. No single offset maps numbers back
   * to positions across the whole array.
   */
  static final int[] BookIndicesLuther1545 = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76};
  
  // ================================================================================
  // Knox
  // ================================================================================

  static final String InformationKnox1955 = "In the early twentieth century with the blessings of the English bishops, Msgr. Ronald Knox embarked on "
      + "an entirely new English Bible. It was to be based upon the Clementine edition of the Latin Vulgate of St. Jerome, but "
      + "Knox consulted the texts in Greek and Hebrew where necessary in order to ensure the accuracy of the translation. "
      + "The unique features of the Knox Bible are: 1. Translated from the Latin Vulgate and compared with the Greek and Hebrew Texts "
      + "single handedly by Ronald Knox over nine years. 2. Uses timeless English, which is both sacral and reverent. 3. "
      + "Was hailed as the finest translation of the 20th Century, was approved for liturgical use and was endorsed by Pope "
      + "Pius XII, Archbishop Fulton Sheen and many more. © Westminster Diocese";
  /**
   * 73 names. As in the Vulgata table, Tobias, Judith and Esther follow II Esdras, but here both
   * Machabees books come at the end of the Old Testament, after Malachias. Some entries carry a
   * second name in parentheses inside the same string, such as "I Kings (I Samuel)", and each such
   * string still counts as one entry and takes one number.
   */
  static final String[] BookNamesKnox1955 = { "Genesis", "Exodus", "Leviticus", "Numbers", "Deuteronomy", "Josue",
      "Judges", "Ruth", "I Kings (I Samuel)", "II Kings (II Samuel)", "III Kings", "IV Kings", "I Paralipomena",
      "II Paralipomena", "I Esdras (Ezra)", "II Esdras (Nehemiah)", "Tobias", "Judith", "Esther", "Job", "Psalms",
      "Proverbs", "Ecclesiastes", "Song of Songs", "Wisdom", "Ecclesiasticus", "Isaias", "Jeremias", "Lamentations",
      "Baruch", "Ezechiel", "Daniel", "Osee", "Joel", "Amos", "Abdias", "Jonas", "Micheas", "Nahum", "Habacuc",
      "Sophonias", "Aggaeus", "Zacharias", "Malachias", "I Machabees", "II Machabees", "Matthew", "Mark", "Luke",
      "John", "The Acts", "Romans", "I Corinthians", "II Corinthians", "Galatians", "Ephesians", "Philippians",
      "Colossians", "I Thessalonians", "II Thessalonians", "I Timothy", "II Timothy", "Titus", "Philemon", "Hebrews",
      "James", "I Peter", "II Peter", "I John", "II John", "III John", "Jude", "Apocalypse" };

  static final int[] BookIndicesKnox1955 = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 42, 40, 17, 18, 19, 20, 21, 22, 41, 43, 23, 24, 25, 44, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 45, 46, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76};
  
  // ================================================================================
  // EinheitsUebersetzung
  // ================================================================================

  static final String InformationEinheitsuebersetzung = "Einheitsübersetzung (EÜ) (\"Unified\" or \"Unity Translation\") is a German translation of "
      + "the Bible for liturgical use in the Roman Catholic worship. It is published by the Katholischen Bibelwerk (\"Catholic "
      + "Bible Society\") and was compiled from 1962 to 1980 by catholic theologians with contributions from Evangelical "
      + "theologians. Collaboration was done on the New Testament and the Psalms. The Evangelical side withdrew support "
      + "from a project revising the Einheitsübersetzung in 2005.";
  
  /**
   * 73 names. Several entries hold two forms of one book's name joined by a slash, such as
   * "Genesis/1. Mose" or "Ijob/Hiob". Each such string remains a single entry with a single
   * number. Judit, Weisheit, Tobit/Tobias, Sirach, Baruch and both Makkabäer follow Maleachi as
   * one block at positions 39..45.
   */
  static final String[] BookNamesEinheitsUebersetzung = {"Genesis/1. Mose","Exodus/2. Mose","Levitikus/3. Mose","Numeri/4. Mose","Deuteronomium/5. Mose",
      "Josua","Richter","Rut","1. Samuel","2. Samuel","1. Könige","2. Könige","1. Chronik","2. Chronik","Esra","Nehemia","Ester",
      "Ijob/Hiob","Psalter","Sprichwörter/Sprüche","Ecclesiastes","Hoheslied","Jesaja","Jeremia","Klagelieder","Ezechiel/Hesekiel","Daniel","Hosea",
      "Joel","Amos","Obadja","Jona","Micha","Nahum","Habakuk","Zefanja","Haggai","Sacharja","Maleachi","Judit","Weisheit","Tobit/Tobias","Sirach",
      "Baruch","1. Makkabäer","2. Makkabäer","Matthäus","Markus","Lukas","Johannes","Apostelgeschichte","Römer","1. Korinther","2. Korinther","Galater",
      "Epheser","Philipper","Kolosser","1. Thessalonicher","2. Thessalonicher","1. Timotheus","2. Timotheus","Titus","Philemon","Hebräer","Jakobus","1. Petrus",
      "2. Petrus","1. Johannes","2. Johannes","3. Johannes","Judas","Offenbarung"};
  
  /**
   * For positions 0..45 the number is the position plus one, even though the block after Maleachi
   * runs Judit, Weisheit, Tobit. So Judit at 39 gets 40, Weisheit at 40 gets 41 and Tobit at 41
   * gets 42. These match the numbers Iudith, Sapientia and Tobiae carry in the Vulgata table. From
   * Matthäus at 46 onward each number is the position plus four, so Offenbarung at 72 gets 76.
   */
  static final int[] BookIndicesEinheitsUebersetzung = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26,
      27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65,
      66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76};

  /**
   * The only acronym table in the class. Its 73 short forms are matched by position to
   * BookNamesEinheitsUebersetzung and BookIndicesEinheitsUebersetzung. For example, "Mt" at
   * position 46 pairs with "Matthäus" and with number 50, and "Offb" at 72 pairs with 76.
   * Inserting or removing an acronym shifts every later one onto the wrong book, so all three
   * arrays have to change together. Some acronyms contain a space, such as "1 Sam" or "2 Makk",
   * and some contain umlauts, such as "Röm".
   */
  static final String[] BookAcronymsEinheitsUebersetzung = {"Gen", "Ex", "Lev", "Num", "Dtn", "Jos", "Ri", "Rut", "1 Sam", "2 Sam",
      "1 Kön", "2 Kön", "1 Chr", "2 Chr", "Esra", "Neh", "Est", "Ijob", "Ps", "Spr", "Koh", "Hld", "Jes", "Jer", "Klgl", "Ez",
      "Dan", "Hos", "Joel", "Am", "Obd", "Jona", "Mi", "Nah", "Hab", "Zef", "Hag", "Sach", "Mal", "Jdt", "Weish", "Tob", "Sir",
      "Bar", "1 Makk", "2 Makk", "Mt", "Mk", "Lk", "Joh", "Apg", "Röm", "1 Kor", "2 Kor", "Gal", "Eph", "Phil", "Kol", "1 Thess",
      "2 Thess", "1 Tim", "2 Tim", "Tit", "Phlm", "Hebr", "Jak", "1 Petr", "2 Petr", "1 Joh", "2 Joh", "3 Joh", "Jud", "Offb"};

  // ================================================================================
  // NEG1979 - Nouvelle Edition Genève, 1979
  // ================================================================================

  static final String InformationNeg1979 = "La Nouvelle Edition de Genève correspond à une révision relativement légère de la version Louis "
      + "Segond. Jacques-J.-Louis Segond, né à Genève en octobre 1810, de parents français, fait ses études littéraires et "
      + "théologiques au collège et à l'académie de Genève. En 1840, il est nommé pasteur de la paroisse de Chênes-Bougeries "
      + "et il occupe ce poste jusqu'en 1864, moment où il se fixe à Genève pour y travailler à la version de l'Ancien Testament, "
      + "une commande de la Compagnie des Pasteurs. La même Compagnie a commandé à Oltramare la traduction du Nouveau Testament. "
      + "Cependant, son style étant très populaire à l'époque, Louis Segond traduit aussi le Nouveau Testament, de sa propre "
      + "initiative, et vend les droits à Oxford University Press. C'est en 1880 que paraît pour la première fois – à Oxford – "
      + "la Bible française de Louis Segond. Depuis lors, ce texte, révisé à plusieurs reprises, s'est imposé en particulier "
      + "dans les milieux protestants, au point de devenir la Bible la plus largement répandue dans les pays de langue française. "
      + "Certains sont allés jusqu'à comparer l'influence de cette version sur la francophonie à l'emprise de la King James "
      + "Version sur la culture anglo-saxonne. Toute version qui se respecte mérite d'être révisée à chaque génération. "
      + "Ainsi, la Bible Segond est révisée une première fois en 1910 par une commission d'experts. Il faut attendre plus de "
      + "50 ans avant qu'on ne remette l'ouvrage sur le métier. C'est ainsi que deux révisions simultanées sortent à la fin "
      + "des années 1970: la Bible à la Colombe (1978) et la Nouvelle Edition de Genève (1979). La Nouvelle Edition de Genève "
      + "se 'limite' à quelque 2000 retouches ou corrections. Copyright Information: "
      + "Nouvelle Edition de Genève Copyright © 1979 Société Biblique de Genève.";

  /**
   * 66 names: the Old Testament books numbered 1..39, then the New Testament. The strings keep
   * their accented letters, as in "Ésaïe" or "Ézéchiel". Exact string comparison with
   * String.equals therefore only matches these accented forms.
   */
  static final String[] BookNamesNeg1979 = {"Genèse","Exode","Lévitique","Nombres","Deutéronome","Josué","Juges","Ruth","1 Samuel",
      "2 Samuel","1 Rois","2 Rois","1 Chroniques","2 Chroniques","Esdras","Néhémie","Esther","Job","Psaumes","Proverbes","Ecclésiaste",
      "Cantique des cantiques","Ésaïe","Jérémie","Lamentations","Ézéchiel","Daniel","Osée","Joël","Amos","Abdias","Jonas","Michée",
      "Nahum","Habakuk","Sophonie","Aggée","Zacharie","Malachie","Matthieu","Marc","Luc","Jean","Actes","Romains","1 Corinthiens",
      "2 Corinthiens","Galates","Éphésiens","Philippiens","Colossiens","1 Thessaloniciens","2 Thessaloniciens","1 Timothée",
      "2 Timothée","Tite","Philémon","Hébreux","Jacques","1 Pierre","2 Pierre","1 Jean","2 Jean","3 Jean","Jude","Apocalypse" };

  /**
   * Holds the same numbers in the same positions as BookIndicesLuther1545. Positions 0..38 hold
   * 1..39 and positions 39..65 hold 50..76. So Malachie at 38 gets 39, Matthieu at 39 gets 50, and
   * Apocalypse at 65 gets 76.
   */
  static final int[] BookIndicesNeg1979 = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29,
      30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76};

  // ================================================================================
  // Conferenza Episcopale Italiana (CEI)
  // ================================================================================

  static final String InformationCeItaliana = "La storia della Bibbia Conferenza Episcopale Italiana inizia il 7 ottobre 1965, quando la segreteria della "
      + "Conferenza Episcopale Italiana nominò una commissione di vescovi per progettare una nuova traduzione in italiano "
      + "della Bibbia, con lo scopo di fornire una traduzione adatta all’uso liturgico italiano, secondo le indicazioni del "
      + "Concilio Vaticano II. Il 'piano di lavoro' del 18 novembre 1965 della neonata commissione indicava cinque esigenze "
      + "prioritarie: 1 esattezza nel rendere il testo originale; 2 precisione teologica, nell'ambito della stessa Scrittura; "
      + "3 modernità e bellezza della lingua italiana; 4 eufonia della frase per favorirne la proclamazione; 5 ritmo che "
      + "permetta la possibilità di musicare, cantare, recitare i testi (in particolare i Salmi e gli inni contenuti negli "
      + "altri libri biblici). Inoltre, in conformità con le direttive del Concilio Vaticano II (costituzione Sacrosanctum "
      + "Concilium, n. 36 par. 4.), la traduzione doveva risultare in accordo con la Vulgata. Tale obiettivo tricefalo "
      + "(fedeltà ai testi originali, alla lingua italiana, alla Vulgata) lascia intuire le difficoltà e i dilemmi che "
      + "devono aver divorato traduttori e revisori, in particolare lavorando alla versione dei Salmi. Per la realizzazione "
      + "pratica, nel 'piano di lavoro' si proponeva non una traduzione ex novo dai testi originali, ma un confronto con le "
      + "principali versioni italiane dai testi originali allora esistenti: Edizioni Paoline, Bibbia della Libreria Fiorentina; "
      + "Bibbia UTET; Bibbia Garofano ed. Marietti; Bibbia dei Professori Francescani, Bibbia del Pontificio Istituto Biblico. "
      + "In un secondo tempo fu deciso di operare una revisione della sola versione UTET del 1963, abbastanza omogenea e "
      + "uniforme in quanto opera di tre soli traduttori. In data 25 dicembre 1971 fu pubblicato il lavoro ultimato per i tipi "
      + "delle Edizioni Pastorali Italiane di Roma, detto poi Editio princeps. L'edizione constava inizialmente di due volumi: "
      + "nel primo era contenuta la traduzione vera e propria; il secondo comprendeva le note al testo, senza alcun carattere "
      + "di ufficialità ma curate da mons. Salvatore Garofalo, allora probabilmente il più noto e autorevole biblista italiano.";

  /**
   * 73 names in the same book order as the Vulgata table. Tobi, Giuditta, Ester and both Maccabei
   * come right after Neemia, and Sapienza and Siracide come after the Cantico dei Cantici. Because
   * of this shared order, BookIndicesCeItaliana repeats the Vulgata numbers entry for entry.
   */
  static final String[] BookNamesCeItaliana = { "Genesi", "Esodo", "Levitico", "Numeri", "Deuteronomio", "Giosué",
      "Giudici", "Rut", "1 Samuele", "2 Samuele", "1 Re", "2 Re", "1 Cronache", "2 Cronache", "Esdra", "Neemia",
      "Tobi", "Giuditta", "Ester", "1 Maccabei", "2 Maccabei", "Giobbe", "Salmi", "Proverbi", "Ecclesiaste",
      "Cantico dei Cantici", "Sapienza", "Siracide", "Isaia", "Geremia", "Lamentazioni", "Baruc", "Ezechiele",
      "Daniele", "Osea", "Gioele", "Amos", "Abdia", "Giona", "Michea", "Nahum", "Abacuc", "Sofonia", "Aggeo",
      "Zaccaria", "Malachia", "Matteo", "Marco", "Luca", "Giovanni", "Atti", "Romani", "1 Corinzi", "2 Corinzi",
      "Galati", "Efesini", "Filippesi", "Colossesi", "1 Tessalonicesi", "2 Tessalonicesi", "1 Timoteo", "2 Timoteo",
      "Tito", "Filemone", "Ebrei", "Giacomo", "1 Pietro", "2 Pietro", "1 Giovanni", "2 Giovanni", "3 Giovanni",
      "Giuda", "Apocalisse" };
  
  /**
   * Entry for entry equal to BookIndicesVulgata. Traced against the names: Giobbe at 21 gets 18,
   * Sapienza at 26 gets 41, Siracide at 27 gets 43, Baruc at 31 gets 44, and Matteo at 46 gets 50.
   * If either this name table or the Vulgata one is reordered, the two index arrays stop being
   * interchangeable.
   */
  static final int[] BookIndicesCeItaliana = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 42, 40, 17, 45, 46, 18, 19, 20, 21, 22, 41, 43, 23, 24, 25, 44, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76};

  // ================================================================================
  // Septuaginta
  // ================================================================================

  static final String InformationSeptuaginta = "The Septuagint /ˈsɛptjuːəˌdʒɪnt/, /ˈsɛptuːəˌdʒɪnt/, /ˌsɛpˈtuːədʒɪnt/, /ˈsɛptʃuːəˌdʒɪnt/, from the "
      + "Latin word septuaginta (meaning seventy), is a translation of the Hebrew Bible and some related texts into Koine "
      + "Greek. The title and its Roman numeral acronym \"LXX\" refer to the legendary seventy Jewish scholars that completed "
      + "the translation as early as the late 2nd century BCE. Its contents comprise the Eastern Orthodox Old Testament,[1] "
      + "for which reason it is sometimes called the \"Greek Old Testament\" (\"Η μετάφραση των Εβδομήκοντα or Ο'\"). "
      + "This translation is quoted in the New Testament,[2] particularly in the writings of Paul the Apostle,[3] and also "
      + "by the Apostolic Fathers and later Greek Church Fathers. The traditional story is that Ptolemy II sponsored the "
      + "translation for use by the many Alexandrian Jews who were not fluent in Hebrew but fluent in Koine Greek,[4] which "
      + "was the lingua franca of Alexandria, Egypt and the Eastern Mediterranean[5] from the death of Alexander the Great "
      + "in 323 BCE until the development of Byzantine Greek around 600 CE. The Septuagint should not be confused with the "
      + "seven or more other Greek versions of the Old Testament, most of which did not survive except as fragments (some "
      + "parts of these being known from Origen's Hexapla, a comparison of six translations in adjacent columns, now almost "
      + "wholly lost). Of these, the most important are \"the three:\" those by Aquila, Symmachus, and Theodotion.";

  /**
   * 78 names, the only table longer than 73. Some strings repeat: "E_petrou" appears at positions
   * 70 and 71, and "E_ioannou" at 72, 73 and 74. Within this table a name alone therefore does not
   * pick out one entry, while the parallel numbers (70, 71 and 72, 73, 74) do. The last entry,
   * "kainodiathikika", has its own number, 77.
   */
  static final String[] BookNamesSeptuaginta = { "genesis", "exodos", "levitikon", "arithmoi", "defteronomion", "navi",
      "kritai", "routh", "vasilionA", "vasilionB", "vasilionG", "vasilionD", "paralipomenonA", "paralipomenonB",
      "esdrasA", "esdrasB", "tovit", "ioudith", "esthir", "makkavaionA", "makkavaionB", "makkavaionG", "psalmoi",
      "iov", "parimiai", "ekklhsiastis", "asma_asmaton", "sofia", "sofia_sirah", "osie", "amos", "miheas", "iohl",
      "ovdiou", "ionas", "naoum", "amvakoum", "sofonias", "aggaios", "zaharias", "malahias", "hsaias", "ieremias",
      "varouh", "thrinoi", "epistoli_ier", "iezekihl", "danihl", "neemias", "makkavaionD", "mathaiou", "markou",
      "louka", "ioanni", "praxeis", "E_Paulou_Romaioi", "E_Paulou_KorinthA", "E_Paulou_KorinthB",
      "E_Paulou_Galatas", "E_Paulou_Efesious", "E_Paulou_Filippisious", "E_Paulou_Colosaeis",
      "E_Paulou_ThessalonA", "E_Paulou_ThessalonB", "E_Paulou_TimotheonA", "E_Paulou_TimotheonB",
      "E_Paulou_Titon", "E_Paulou_Filimona", "E_Paulou_Evraious", "E_iakobou", "E_petrou", "E_petrou",
      "E_ioannou", "E_ioannou", "E_ioannou", "E_iouda", "apokalipsis", "kainodiathikika"};
  
  /**
   * 78 numbers, and the only array that uses 47, 48, 49, 77 or 78. makkavaionG at 21 gets 47,
   * epistoli_ier at 45 gets 49, neemias at 48 gets 78, makkavaionD at 49 gets 48, and
   * kainodiathikika at 77 gets 77. Its Old Testament order differs most from the other tables:
   * psalmoi at 22 gets 19 while iov after it gets 18. The entries from osie to malahias hold
   * 28..39 out of order, with miheas at 31 getting 33 and iohl at 32 getting 29. From mathaiou at
   * 50 onward each number equals its position.
   */
  static final int[] BookIndicesSeptuaginta = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 42, 40, 17, 45, 46, 47, 19, 18, 20, 21, 22, 41, 43,
      28, 30, 33, 29, 31, 32, 34, 35, 36, 37, 38, 39, 23, 24, 44, 25, 49, 26, 27, 78, 48, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65,
      66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77};

  // ================================================================================
  // Bíblia Sagrada Pastoral
  // ================================================================================

  static final String InformationBíbliaSagradaPastoral = "A partir do Concílio Vaticano II, a Bíblia retomou seu lugar na Igreja, como fonte e alma da vida "
      + "cristã. A cada dia o povo descobre o tesouro dos Livros Sagrados e, progressivamente, vai tomando consciência da relação "
      + "que existe entre Bíblia e Vida. Podemos dizer que o povo cristão percebe cada vez mais a Bíblia dentro de sua vida e "
      + "passa a encontrar sua vida dentro da Bíblia. A Palavra de Deus se torna, assim, verdadeira «lâmpada para os pés, e "
      + "luz para o caminho» (Sl 119,105). A Bíblia é fonte inesgotável, e sem fim é também nossa sede. Nós fomos a essa fonte "
      + "e procuramos ler os Livros Sagrados à luz da realidade desafiadora do nosso país e do nosso continente. Nossa intenção "
      + "foi a de tornar o texto mais acessível, abrindo canais para que a água dessa fonte fecunde o chão dos nossos problemas "
      + "e das nossas buscas. O fruto desse trabalho é esta BÍBLIA SAGRADA - Edição Pastoral, que oferecemos a todos como "
      + "contribuição para a nossa caminhada em comum. Em vista de melhor aproveitamento do texto bíblico, levamos em conta os "
      + "seguintes critérios: 1. Tradução: Conservando a fidelidade aos textos originais, procuramos traduzi-los em linguagem "
      + "corrente, evitando construções rebuscadas e palavras de uso menos comum. 2. Introduções, 3. Títulos, 4. Notas. Nosso "
      + "desejo é que esta BÍBLIA SAGRADA - Edição Pastoral venha se inserir nas buscas e caminhos para uma renovação da vida "
      + "cristã no contexto da nossa realidade. OS EDITORES São Paulo, 15 de abril de 1990";

  /**
   * 73 names in capitals, in the same book order as the Einheitsübersetzung table. The Old
   * Testament runs through MALAQUIAS at 38, followed by JUDITE, SABEDORIA, TOBIAS, ECLESIÁSTICO,
   * BARUC and both Macabeus books. Then come the 27 New Testament books, starting with Mateus at
   * position 46. This shared order is why BookIndicesBíbliaSagradaPastoral holds exactly the
   * numbers of BookIndicesEinheitsUebersetzung.
   */
  static final String[] BookNamesBíbliaSagradaPastoral = {"GÊNESIS","ÊXODO","LEVÍTICO","NÚMEROS","DEUTERONÔMIO ","JOSUÉ",
      "JUÍZES","RUTE","PRIMEIRO LIVRO DE SAMUEL","SEGUNDO LIVRO DE SAMUEL","PRIMEIRO LIVRO DOS REIS","SEGUNDO LIVRO DOS REIS",
      "PRIMEIRO LIVRO DAS CRÔNICAS","SEGUNDO LIVRO DAS CRÔNICAS","ESDRAS","NEEMIAS","ESTER","JÓ","SALMOS","PROVÉRBIOS","ECLESIASTES",
      "CÂNTICO DOS CÂNTICOS","ISAÍAS","JEREMIAS","LAMENTAÇÕES","EZEQUIEL","DANIEL","OSÉIAS","JOEL","AMÓS","ABDIAS","JONAS","MIQUÉIAS","NAUM",
      "HABACUC","SOFONIAS","AGEU","ZACARIAS","MALAQUIAS","JUDITE","SABEDORIA","TOBIAS","ECLESIÁSTICO","BARUC","PRIMEIRO LIVRO DOS MACABEUS",
      "SEGUNDO LIVRO DOS MACABEUS","EVANGELHO SEGUNDO SÃO MATEUS","EVANGELHO SEGUNDO SÃO MARCOS","EVANGELHO SEGUNDO SÃO LUCAS","EVANGELHO SEGUNDO SÃO JOÃO",
      "ATOS DOS APÓSTOLOS","CARTA AOS ROMANOS","PRIMEIRA CARTA AOS CORÍNTIOS","SEGUNDA CARTA AOS CORÍNTIOS","CARTA AOS GÁLATAS","CARTA AOS EFÉSIOS",
      "CARTA AOS FILIPENSES","CARTA AOS COLOSSENSES","PRIMEIRA CARTA AOS TESSALONICENSES","SEGUNDA CARTA AOS TESSALONICENSES","PRIMEIRA CARTA A TIMÓTEO",
      "SEGUNDA CARTA A TIMÓTEO","CARTA A TITO","CARTA A FILEMON","CARTA AOS HEBREUS","CARTA DE SÃO TIAGO","PRIMEIRA CARTA DE SÃO PEDRO",
      "SEGUNDA CARTA DE SÃO PEDRO","PRIMEIRA CARTA DE SÃO JOÃO","SEGUNDA CARTA DE SÃO JOÃO","TERCEIRA CARTA DE SÃO JOÃO","CARTA DE SÃO JUDAS",
      "APOCALIPSE DE SÃO JOÃO"};

  /**
   * Parallel to BookNamesBíbliaSagradaPastoral, 73 entries. The numbers cover 1..46 and 50..76,
   * each once. For the first 46 positions the book number is the index plus one, so index 16
   * "ESTER" holds 17 and index 39 "JUDITE" holds 40.
   */
  static final int[] BookIndicesBíbliaSagradaPastoral = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26,
      27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65,
      66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76};


}
