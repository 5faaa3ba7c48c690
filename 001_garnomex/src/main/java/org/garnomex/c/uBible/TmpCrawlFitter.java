/*
 * Prints one tab-separated line per chapter for each title in the table: the title, the zero-based
 * chapter index, and a running code. The code is built from two digit tables. It works like an
 * odometer whose low digit comes from seq1, and whose high digit comes from seq2 and advances each
 * time the low digit wraps. The counter runs across all titles and never resets per title.
 */
package org.garnomex.c.uBible;

/**
 * A temporary class which prints, for every Bible book title, each chapter
 * index together with a running two-character code.
 * 
 */
class TmpCrawlFitter {

	/**
	 * Each row pairs a title with a chapter count held as text. The count is parsed in main and
	 * sets how many lines that title prints, so every second element must be a decimal integer.
	 */
	private final static String[][] list = {
			{ "PENTATEUCO", "7" },
			{ "GÊNESIS", "51" },
			{ "ÊXODO", "41" },
			{ "LEVÍTICO", "28" },
			{ "NÚMEROS", "37" },
			{ "DEUTERONÔMIO ", "35" },
			{ "LIVROS HISTÓRICOS", "1" },
			{ "JOSUÉ", "25" },
			{ "JUÍZES", "22" },
			{ "RUTE", "5" },
			{ "PRIMEIRO E SEGUNDO SAMUEL", "1" },
			{ "PRIMEIRO LIVRO DE SAMUEL", "31" },
			{ "SEGUNDO LIVRO DE SAMUEL", "24" },
			{ "PRIMEIRO E SEGUNDO REIS", "1" },
			{ "PRIMEIRO LIVRO DOS REIS", "22" },
			{ "SEGUNDO LIVRO DOS REIS", "25" },
			{ "A HISTÓRIA DESDE ADÃO ATÉ A FUNDAÇÃO DO JUDAÍSMO", "1" },
			{ "PRIMEIRO LIVRO DAS CRÔNICAS", "29" },
			{ "SEGUNDO LIVRO DAS CRÔNICAS", "36" },
			{ "ESDRAS E NEEMIAS", "1" },
			{ "ESDRAS", "10" },
			{ "NEEMIAS", "13" },
			{ "OUTROS LIVROS HISTÓRICOS", "1" },
			{ "TOBIAS", "15" },
			{ "JUDITE", "17" },
			{ "ESTER", "11" },
			{ "PRIMEIRO LIVRO DOS MACABEUS", "17" },
			{ "SEGUNDO LIVRO DOS MACABEUS", "16" },
			{ "LIVROS SAPIENCIAIS", "1" },
			{ "JÓ", "43" },
			{ "SALMOS", "151" },
			{ "PROVÉRBIOS", "32" },
			{ "ECLESIASTES", "13" },
			{ "CÂNTICO DOS CÂNTICOS", "9" },
			{ "SABEDORIA", "20" },
			{ "ECLESIÁSTICO", "52" },
			{ "LIVROS PROFÉTICOS", "1" },
			{ "ISAÍAS", "67" },
			{ "JEREMIAS", "53" },
			{ "LAMENTAÇÕES", "6" },
			{ "BARUC", "7" },
			{ "EZEQUIEL", "49" },
			{ "DANIEL", "15" },
			{ "OSÉIAS", "15" },
			{ "JOEL", "5" },
			{ "AMÓS", "10" },
			{ "ABDIAS", "2" },
			{ "JONAS", "5" },
			{ "MIQUÉIAS", "8" },
			{ "NAUM", "4" },
			{ "HABACUC", "4" },
			{ "SOFONIAS", "4" },
			{ "AGEU", "3" },
			{ "ZACARIAS", "15" },
			{ "MALAQUIAS", "4" },
			{ "NOVO TESTAMENTO", "1" },
			{ "EVANGELHO SEGUNDO SÃO MATEUS", "29" },
			{ "EVANGELHO SEGUNDO SÃO MARCOS", "17" },
			{ "EVANGELHO SEGUNDO SÃO LUCAS", "25" },
			{ "EVANGELHO SEGUNDO SÃO JOÃO", "22" },
			{ "ATOS DOS APÓSTOLOS", "29" },
			{ "CARTAS DE SÃO PAULO", "1" },
			{ "CARTA AOS ROMANOS", "17" },
			{ "PRIMEIRA CARTA AOS CORÍNTIOS", "17" },
			{ "SEGUNDA CARTA AOS CORÍNTIOS", "14" },
			{ "CARTA AOS GÁLATAS", "7" },
			{ "CARTA AOS EFÉSIOS", "7" },
			{ "CARTA AOS FILIPENSES", "5" },
			{ "CARTA AOS COLOSSENSES", "5" },
			{ "PRIMEIRA CARTA AOS TESSALONICENSES", "6" },
			{ "SEGUNDA CARTA AOS TESSALONICENSES", "4" },
			{ "PRIMEIRA CARTA A TIMÓTEO", "7" },
			{ "SEGUNDA CARTA A TIMÓTEO", "5" },
			{ "CARTA A TITO", "4" },
			{ "CARTA A FILEMON", "2" },
			{ "CARTA AOS HEBREUS", "14" },
			{ "CARTA DE SÃO TIAGO", "6" },
			{ "PRIMEIRA CARTA DE SÃO PEDRO", "6" },
			{ "SEGUNDA CARTA DE SÃO PEDRO", "4" },
			{ "PRIMEIRA CARTA DE SÃO JOÃO", "6" },
			{ "SEGUNDA CARTA DE SÃO JOÃO", "2" },
			{ "TERCEIRA CARTA DE SÃO JOÃO", "2" },
			{ "CARTA DE SÃO JUDAS", "2" },
			{ "APOCALIPSE DE SÃO JOÃO", "23" } };

	private final static String[] seq1 = { "0", "1", "2", "3", "4", "5", "6",
			"7", "8", "9", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
			"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W",
			"X", "Y", "Z" };

	/**
	 * These symbols form the high digit. With 41 entries and seq1's 36, main can print 41 × 36 =
	 * 1476 lines before seq2[index2] goes out of range, so the table's counts must not sum past
	 * that.
	 */
	private final static String[] seq2 = { "0", "1", "2", "3", "4", "5", "6",
			"7", "8", "9", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
			"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W",
			"X", "Y", "Z", "10", "11", "12", "13", "14" };

	public static final String VERSION_STRING = "v1.2";

	public static void main(String[] args) {
		int index1 = 0;
		int index2 = 0;
		int len1 = seq1.length;
		for (String[] tuple : list) {
			int count = Integer.parseInt(tuple[1]);
			for (int i = 0; i < count; i++) {
				// The high digit is printed before the low one. For example, index2 = 1 and index1
				// = 10 give "1A".
				System.out.println(tuple[0] + '\t' + i + '\t' + seq2[index2]
						+ seq1[index1]);
				index1++;
				// When the low digit passes "Z", it resets to "0" and the high digit carries.
				if (index1 == len1) {
					index1 = 0;
					index2++;
				}
			}
		}
	}
}
