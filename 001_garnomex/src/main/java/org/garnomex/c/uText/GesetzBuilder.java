package org.garnomex.c.uText;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.ItemType;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.uUtils.ConvertText;
import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.Pedigree;
import org.garnomex.c.uUtils.TextResource;
import org.garnomex.c.uUtils.UFormatter;
import org.garnomex.c.uUtils.UrlFile;
import org.garnomex.c.uUtils.XmlTag;
import org.garnomex.c.uUtils.Zipper;

/**
 * Download from www.gesetze-im-internet.de or read a local XML file. Read and
 * parse all elements inside a "Gesetz" (like BGB).
 * <p>
 * Use only the XmlTag class, irrespective of the element type, and the tag IDs
 * for parsing. On built, store locally the configuration with version
 * information and the title information of the Gesetz.
 */
public class GesetzBuilder {

    /**
     * string to be handled as non-existent and set for this output format
     */
    private final static String DROP_ID = "x-drop-x";

    /**
     * definition of how tags are to be translated to HTML. Tags to be removed
     * contain the specific drop ID
     */
    private final static HashMap<String, String> tagMap;
    static {
        // Keys are matched against the lower-cased tag id. DROP_ID leaves out the tag itself
        // but keeps its text and children. A tag with no key is left out with everything inside
        // it.
        tagMap = new HashMap<String, String>();
        tagMap.put("p", "p");
        tagMap.put("pre", "pre");
        tagMap.put("i", "i");
        tagMap.put("b", "b");
        tagMap.put("u", DROP_ID);
        tagMap.put("sup", "sup");
        tagMap.put("sub", "sub");
        tagMap.put("br", "br");
        tagMap.put("small", "small");
        tagMap.put("dl", "dl");
        tagMap.put("dd", "dd");
        tagMap.put("dt", "dt");
        tagMap.put("la", DROP_ID); // ??? 'label' of definition list element
        tagMap.put("thead", "thead");
        tagMap.put("table", "table");
        tagMap.put("tbody", "tbody");
        tagMap.put("entry", "td"); // table data
        tagMap.put("row", "tr");
        tagMap.put("!--[comment]--", DROP_ID);
        tagMap.put("img", "img");
        // processed by this very class
        tagMap.put("text", "div class=\"text\"");
        tagMap.put("metadaten", "div class=\"metadaten\"");
        tagMap.put("norm", "div class=\"norm\"");
        // special tags
        tagMap.put("fnarea", "span class=\"fnarea\"");
        tagMap.put("sp", "span class=\"sp\"");
        tagMap.put("abwformat", "span class=\"abwformat\"");
        tagMap.put("noindex", "span class=\"noindex\"");
        tagMap.put("kurzue", "span class=\"kurzue\"");
        tagMap.put("toc", "span class=\"toc\"");
        tagMap.put("footnotes", "span class=\"footnotes\"");
        tagMap.put("footnote", "span class=\"footnote\"");
        tagMap.put("fnr", "span class=\"fnr\"");
        tagMap.put("ident", "span class=\"ident\"");
        // metadata
        tagMap.put("title", "span class=\"title\"");
        tagMap.put("amtabk", "span class=\"amtabk\"");
        tagMap.put("titel", "span class=\"titel\"");
        tagMap.put("enbez", "span class=\"enbez\"");
        tagMap.put("fussnoten", "span class=\"fussnoten\"");
        tagMap.put("textdaten", "span class=\"textdaten\"");
        tagMap.put("jurabk", "span class=\"jurabk\"");
        tagMap.put("gliederungsbez", "span class=\"gliederungsbez\"");
        tagMap.put("gliederungseinheit", "span class=\"gliederungseinheit\"");
        tagMap.put("gliederungskennzahl", "span class=\"gliederungskennzahl\"");
        tagMap.put("gliederungstitel", "span class=\"gliederungstitel\"");

        // not processed yet, metadata wise
        tagMap.put("ausfertigung-datum", "span class=\"ausfertigung-datum\"");
        tagMap.put("dokumente", "span class=\"dokumente\"");
        tagMap.put("fundstelle", "span class=\"fundstelle\"");
        tagMap.put("langue", "span class=\"langue\"");
        tagMap.put("periodikum", "span class=\"periodikum\"");
        tagMap.put("zitstelle", "span class=\"zitstelle\"");
        tagMap.put("kommentar", "span class=\"kommentar\"");
        tagMap.put("file", "span class=\"file\"");
        tagMap.put("standangabe", "span class=\"standangabe\"");
        tagMap.put("standkommentar", "span class=\"standkommentar\"");
        tagMap.put("standtyp", "span class=\"standtyp\"");

        // internal encoded footnotes
        tagMap.put("f", "span class=\"f\"");

        // numbers in paragraph names
        tagMap.put("nb", "span class=\"number\"");

        // probably image map entries
        tagMap.put("subtitle", "span class=\"subtitle\"");
        tagMap.put("revision", "span class=\"revision\"");

        // to be dropped
        tagMap.put("colspec", DROP_ID); // don't know: table font
        tagMap.put("content", DROP_ID); // don't know: table ...
        tagMap.put("quotel", DROP_ID); // don't know: '"'
        tagMap.put("quoter", DROP_ID); // don't know: '"'
        tagMap.put("accolade", DROP_ID); // don't know: open or close paragraph
        tagMap.put("citation", DROP_ID); // don't know: quotation string
        tagMap.put("split", DROP_ID); // don't know: extensive text colors
        tagMap.put("tgroup", DROP_ID); // don't know: table group
    }

    /**
     * A list of all HTML tag numbers of table tag elements
     */
    private final static String[] tableTags = { "table", "tbody", "tgroup", "row", "entry" };

    /**
     * parameter translations for the table tag. Tags to drop have the drop id.
     */
    private final static HashMap<String, String> tableMap;
    static {
        // Keys are whole name=value tokens as they appear between spaces in the tag, quotes
        // included.
        tableMap = new HashMap<String, String>();
        tableMap.put("align=\"center\"", "style=\"text-align: center;\"");
        tableMap.put("align=\"right\"", "style=\"text-align: right;\"");
        tableMap.put("align=\"left\"", "style=\"text-align: left;\"");
        tableMap.put("align=\"justify\"", "style=\"text-align: justify;\"");
        tableMap.put("valign=\"top\"", "style=\"vertical-align: top;\"");
        tableMap.put("valign=\"middle\"", "style=\"vertical-align: middle;\"");
        tableMap.put("valign=\"bottom\"", "style=\"vertical-align: bottom;\"");
        tableMap.put("VJ=\"1\"", DROP_ID);
        tableMap.put("Break=\"Page\"", DROP_ID);
        tableMap.put("diagonal=\"down\"", DROP_ID);
        tableMap.put("orient=\"port\"", DROP_ID);
        tableMap.put("label=\"1\"", DROP_ID);
        tableMap.put("tocentry=\"%yes;\"", DROP_ID);
        tableMap.put("tocentry=\"%yes\"", DROP_ID);
        tableMap.put("char=\",\"", DROP_ID);
        tableMap.put("/", DROP_ID); // end of table tag, value of last param
    }

    /**
     * parameter NAME translations for the table tag. This is the translation of
     * a tag parameter name with value 'x-drop-x'. These parameters are to be
     * dropped while translating the parameter. If the parameter itself is not
     * found, it is assumed that it has a special translation to be used only
     * together with the parameter value. Hence, the parameter-value translation
     * map tableMap is checked.
     */
    private final static HashMap<String, String> tableParamDropMap;
    static {
        // Only the presence of a name is checked, case-sensitively, against the part before '='.
        // The mapped value is never read.
        tableParamDropMap = new HashMap<String, String>();
        tableParamDropMap.put("Class", DROP_ID);
        tableParamDropMap.put("colname", DROP_ID);
        tableParamDropMap.put("colsep", DROP_ID);
        tableParamDropMap.put("frame", DROP_ID);
        tableParamDropMap.put("morerows", DROP_ID);
        tableParamDropMap.put("nameend", DROP_ID);
        tableParamDropMap.put("namest", DROP_ID);
        tableParamDropMap.put("pgwide", DROP_ID);
        tableParamDropMap.put("rotate", DROP_ID);
        tableParamDropMap.put("rowsep", DROP_ID);
    };

    /**
     * Semicolon separated summary line of this Gesetz.
     */
    private String listStr = "";

    private String jurabk = "";

    private static final String HAS_LIST_TAG = "<!--- has list --->";

    private static final String DEFINITION_LIST_STYLE = "<style type=\"text/css\">dl { margin:0; width:100%; } dt { margin:0; padding:1%; float:left; width:4% } dd { margin:0; padding:1%; float:left; width:92%;}</style>";

    /**
     * Fetch the content from an online BMJ zipped XML or from a local XML file
     * and build the tree elements.
     * 
     * @param source
     * @param localPath
     * @param jack
     * @param shelf
     *            BMJ bookshelf. May be set to 0 and later corrected into a
     *            proper, real bookshelf.
     * @param buildDate
     * @param forceUpdate
     * @param download
     * @param verbose
     */
    public GesetzBuilder(String source, String localPath, Jack jack, int shelf, String buildDate,
            boolean forceUpdate, boolean download, boolean verbose) {
        this.localPath = localPath;
        this.cfg = Gesetz.getDefaultCfg(jack);
        // A shelf of 0 and a null buildDate keep the defaults from Gesetz.getDefaultCfg.
        if (shelf != 0)
            cfg.getChild("shelf").setValueByString(Integer.toString(shelf));
        if (buildDate != null)
            cfg.getChild("buildDate").setValueByString(buildDate);
        wasUpdated = false;
        if (download) {
            try {
                // In download mode, source is the gDirName. Otherwise source is a path to a local
                // XML file.
                cfg.getChild("gDirName").setValueByString(source);
                Vector<String> extractedFilesFromBMJzip = readFromBMJsite(verbose);
                // Failures are appended to failedStr as new list lines with placeholder date and
                // dashes. listStr then stays empty, since the loop below gets nothing to build.
                if (extractedFilesFromBMJzip.isEmpty()) {
                    failedStr = failedStr + "\n0;" + "zzzWebNotFound_" + source + ";" + shelf + ";"
                            + buildDate + ";" + "1900-01-01;----;----"; // unknown jurabk
                } else if (extractedFilesFromBMJzip.firstElement().startsWith("Unzipper failed")) {
                    failedStr = failedStr + "\n0;" + "zzzWebDownloadError_" + source + ";" + shelf + ";"
                            + buildDate + ";" + "1900-01-01;----;----"; // unknown jurabk
                    extractedFilesFromBMJzip.removeAllElements();
                }
                boolean done = false;
                // Only the first .xml entry is built, and all extracted files are removed right
                // after it.
                for (String s : extractedFilesFromBMJzip) {
                    if (!done && s.endsWith(".xml")) {
                        listStr = buildFromXmlAndStore(s, forceUpdate, verbose);
                        Zipper.removeExtracted(extractedFilesFromBMJzip);
                        done = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("Failed to download and parse XML for Gesetz in " + source + "");
                failedStr = failedStr + "\n0;" + "zzzXmlParseError_" + source + ";" + shelf + ";"
                        + buildDate + ";" + "1900-01-01;----;----"; // unknown jurabk
            }
        } else {
            try {
                // The local file names the directory of the law: "abc.xml" gives gDirName "abc/".
                cfg.getChild("gDirName").setValueByString(new File(source).getName().replaceFirst("\\.[^.]*$", "") + "/");
                listStr = buildFromXmlAndStore(source, forceUpdate, verbose);
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("Failed to parse XML for Gesetz in " + source + "");
                // A parse failure still yields a list line, with the zzzXmlParseError_ prefix in
                // the name field.
                listStr = "0;" + "zzzXmlParseError_" + source + ";" + shelf + ";" + buildDate + ";"
                        + "1900-01-01;----;----"; // unknown jurabk
            }
        }
    }

    /**
     * Translate the tag into HTML.
     * 
     * @param htmlStr
     * @param xmlTag
     * @return
     */
    private static String convertToHtml(String htmlStr, XmlTag xmlTag) {
        String htmlTagID = tagMap.get(xmlTag.tagID().toLowerCase());

        boolean isTableTag = false;
        // Only table tags not mapped to DROP_ID reach the parameter translation, which leaves
        // table, tbody, row and entry.
        for (String tt : tableTags) {
            if (xmlTag.tagID().equalsIgnoreCase(tt)) {
                isTableTag = true;
            }
        }
        // Returning before the child loop leaves out the unknown tag together with all its
        // children and their text.
        if (htmlTagID == null) {
            // no match for new tags produces no output for this tag
            System.out.println("new Tag: " + xmlTag.tagID());
            return htmlStr;
        }
        // Dropped tags keep their own text and their children, but emit neither an open nor a
        // close tag. This check runs before the table check, so tgroup is dropped even though it
        // is listed in tableTags.
        if (htmlTagID.equalsIgnoreCase(DROP_ID)) {
            // for certain tags the parent tags are dropped
            if (!xmlTag.getOpenTagText().isEmpty())
                htmlStr += xmlTag.getOpenTagText() + "\n";
        } else if (isTableTag) {
            // for table tags the tag parameters have to be substituted one by
            // one.
            String[] elements = xmlTag.getTagStr().substring(1, xmlTag.getTagStr().length() - 1).split(" ");
            String params = " ";
            for (int p = 1; p < elements.length; p++) {
                String elementP = elements[p];
                String elementParameter = elementP.split("=")[0];
                String dropMapped = tableParamDropMap.get(elementParameter);
                if (dropMapped == null) {
                    if (tableMap.get(elementP) == null && !elementP.toLowerCase(Locale.US).startsWith("tabstyle"))
                        System.out.println("new table parameter: " + elementP); // no
                                                                                // translation
                    else if (!elementP.toLowerCase(Locale.US).startsWith("tabstyle")
                            && !tableMap.get(elementP).equalsIgnoreCase(DROP_ID))
                        params += tableMap.get(elementP) + " ";
                }
            }
            // params starts with a space and every appended value ends with one, so cutting the
            // last char tidies both ends. For example, entry align="center" colname="c1" becomes
            // <td style="text-align: center;">. A tag with no kept parameter becomes <td>.
            htmlStr += "<" + htmlTagID + params.substring(0, params.length() - 1) + ">\n" + xmlTag.getOpenTagText()
                    + "\n";
        } else if (htmlTagID.startsWith("span")) {
            // The start tag is kept in a raw format
            htmlStr += "<" + htmlTagID + ">" + xmlTag.getOpenTagText();
        } else {
            // for other normal tags the tag id is just transformed.
            // convert the open tag ...
            htmlStr += xmlTag.getTagStr().replace(xmlTag.tagID(), htmlTagID) + xmlTag.getOpenTagText() + "\n";
        }
        // Marks the accumulated string once, at its front, when a definition list tag is emitted.
        // GesTxtTextdaten later swaps the marker for DEFINITION_LIST_STYLE.
        if (htmlTagID.length() == 2 && (htmlTagID.equalsIgnoreCase("dl") || htmlTagID.equalsIgnoreCase("dt") || htmlTagID
                .equalsIgnoreCase("dd")) && !htmlStr.startsWith(HAS_LIST_TAG))
            htmlStr = HAS_LIST_TAG + htmlStr;
        // Every child is cast to XmlTag; any other Pedigree raises a ClassCastException.
        if (xmlTag.getChildren() != null)
            for (Pedigree t : xmlTag.getChildren())
                htmlStr = convertToHtml(htmlStr, (XmlTag) t);
        // The close tag uses only the first word of the mapped id, so span class="fnr" closes with
        // </span>. Self-closing and dropped tags get no close tag.
        if (!xmlTag.isSelfClosing() && !htmlTagID.equalsIgnoreCase(DROP_ID)) {
            // ... and the close tag, if present
            if (xmlTag.getCloseTagText().isEmpty()) {
                htmlStr += "</" + htmlTagID.split(" ")[0] + ">\n";
            } else
                htmlStr += "</" + htmlTagID.split(" ")[0] + ">" + xmlTag.getCloseTagText() + "\n";
        }
        return htmlStr;
    }

    /**
     * In text, take the content only.
     * 
     * @param textStr
     * @param xmlTag
     * @return
     */
    private static String convertToText(String textStr, XmlTag xmlTag) {
        // Collects only the open-tag text of each tag, each followed by a space and a newline.
        // Close-tag text is left out, and tagMap is not consulted, so unknown tags still
        // contribute.
        if (!xmlTag.getOpenTagText().isEmpty())
            textStr += xmlTag.getOpenTagText() + " \n";
        if (xmlTag.getChildren() != null)
            for (Pedigree t : xmlTag.getChildren())
                textStr = convertToText(textStr, (XmlTag) t);
        return textStr;
    }

    private final String localPath;

    private final CfgHandle cfg;

    public String failedStr = "";

    /**
     * @return the configuration of this Gesetz.
     */
    public CfgHandle getCfg() {
        return cfg;
    }

    private String getGDirName() {
        return cfg.getChild("gDirName").stringValue();
    }

    /**
     * The system property that sets the address the law zips are downloaded from.
     */
    public static final String DOWNLOAD_BASE_PROPERTY = "garnomex.gesetze.url";

    private Vector<String> readFromBMJsite(boolean verbose) {
        String gDirNameThis = getGDirName();
        // An empty gDirName returns an empty vector, which the constructor reports as
        // zzzWebNotFound_.
        if (gDirNameThis.isEmpty()) {
            // probably, this had been prepared only
            System.out.println("gDirName  is empty. No download.");
            return new Vector<String>();
        }
        // gDirName is expected to end with a separator: "abc/" gives the zip path "abc/xml.zip"
        // under the site root, which the setting DOWNLOAD_BASE_PROPERTY may replace.
        String url = System.getProperty(DOWNLOAD_BASE_PROPERTY, "https://www.gesetze-im-internet.de/") + getGDirName()
                + "xml.zip";
        UrlFile.readTreeResource(url, localPath);
        String resFilePath = UrlFile.getFileSystemLocation(url, localPath);
        return Zipper.unzip(resFilePath, localPath, null, verbose);
    }

    private String buildFromXmlAndStore(String sourceXmlFilePath, boolean forceUpdate, boolean verbose) {
        Calendar buildDate = GregorianCalendar.getInstance();
        Calendar lastBuildDate = GregorianCalendar.getInstance();
        // The previous build date is copied before parsing, because the same cfg entry is
        // overwritten with the new date before the comparison below.
        lastBuildDate.setTimeInMillis(cfg.getChild("buildDate").calendarValue().getTimeInMillis());
        // read the full xml file into one instance of a parsed tree.
        if (verbose)
            System.out.println("reading: " + sourceXmlFilePath);
        String xmlFile = TextResource.getContents(new File(sourceXmlFilePath), "UTF-8");
        XmlTag rootTag = new XmlTag(xmlFile);
        rootTag = rootTag.readFile(xmlFile, new String[] { "BR" }, true);
        Headline rootHeadline = new Headline(this, 0, -1, null);
        Headline currentHeadline = rootHeadline;
        Vector<XmlTag> allTags = rootTag.getBranchTags();
        headlines = new Vector<Headline>();
        headlines.add(rootHeadline);
        norms = new Vector<Norm>();
        int t = 0;
        for (XmlTag tag : allTags) {
            t++;
            // Same as t % 5000 == 0, so a progress line is printed every 5000 tags.
            if (verbose && t - (t / 5000) * 5000 == 0)
                System.out.println("> tag #" + t + " processed.");
            if (tag.tagID().equalsIgnoreCase("norm")) {
                // use the builddate attribute of the norm as build date.
                String builddate = tag.getValueFor("builddate");
                // Every norm with a builddate attribute overrides the one before, so the last such
                // norm in the file sets the build date.
                if (builddate != null) {
                    long millis = ConvertText.getLogTime(builddate).getTimeInMillis();
                    buildDate.setTimeInMillis(millis);
                }
            } else if (tag.tagID().equalsIgnoreCase("metadaten")) {
                CfgHandle metaDatenDefined = cfg.getChild("metadaten");
                // The presence of a metadaten child in cfg decides which tag counts as the first.
                // Only that tag builds its handle under cfg; later ones use the jack's
                // metadatenRoot handle.
                boolean firstMetadaten = (metaDatenDefined == null);
                GesTxtMetadaten metadaten;
                if (firstMetadaten)
                    // the first metadaten tag may create the definition for all
                    // other
                    // metadaten tags later ...
                    metadaten = new GesTxtMetadaten(tag,
                            cfg.configureChild("metadaten", ItemType.BRANCH, null));
                else
                    // ... because all other metadaten tags read from the cfg
                    // handle,
                    // created by the first one.
                    metadaten = new GesTxtMetadaten(tag, cfg.getJack().getCfgRootHandle("metadatenRoot",
                            ItemType.BRANCH));
                if (metadaten.hasGliederung()) {
                    // if this is from a gliedeungseinheit, make a new headline.
                    while (metadaten.getGliederungsebene() <= currentHeadline.getGliederungsebene())
                        currentHeadline = currentHeadline.getParent();
                    // The index is the current size, so a headline's index always equals its
                    // position in headlines. Its parent index always points to an earlier entry.
                    Headline headline = new Headline(this, headlines.size(), currentHeadline.getIndex(),
                            metadaten);
                    currentHeadline = headline;
                    headlines.add(headline);
                }
                // A metadaten with enbez describes one norm. The first metadaten sets jurabk and
                // the title columns of listStr only when it has no enbez.
                if (metadaten.getValue("enbez") != null) {
                    // if this is a norm, make a new norm with this title.
                    XmlTag normTag = tag.getParent();
                    XmlTag textTag = null;
                    for (Pedigree normTagChild : normTag.getChildren())
                        if (((XmlTag) normTagChild).tagID().equalsIgnoreCase("textdaten"))
                            textTag = (XmlTag) normTagChild;
                    Norm norm = new Norm(this, norms.size(), metadaten, new GesTxtTextdaten(textTag),
                            currentHeadline.getIndex());
                    norms.add(norm);
                } else if (firstMetadaten) {
                    // if it is the first metadaten tag, it has to create the
                    // configuration Gesetz
                    XmlTag textTag = null;
                    for (Pedigree normTagChild : tag.getParent().getChildren())
                        if (((XmlTag) normTagChild).tagID().equalsIgnoreCase("textdaten"))
                            textTag = (XmlTag) normTagChild;
                    GesTxtTextdaten text = new GesTxtTextdaten(textTag);
                    CfgHandle metaDataFootnotes = metadaten.cfg.createChild("metaFootNotes",
                            "$[DataType.string:0,]", null);
                    metaDataFootnotes.setValueByString(text.getFussnotenHtml());
                    cfg.configureChild("metadaten", metadaten.cfg.getType(), null);
                    jurabk = metadaten.cfg.getChild("jurabk").stringValue();
                    listStr = metadaten.cfg.getChild("jurabk").stringValue();
                    // At this point listStr holds only the jurabk and title columns; the file and
                    // date columns are put in front after the loop.
                    listStr = UFormatter.format(listStr, DataType.STRING, "lst") + ";";
                    String ue = "";
                    // kurzue takes precedence over langue; with neither, the title column is
                    // empty.
                    if (metadaten.cfg.getChild("kurzue") != null)
                        ue = metadaten.cfg.getChild("kurzue").stringValue();
                    else if (metadaten.cfg.getChild("langue") != null)
                        ue = metadaten.cfg.getChild("langue").stringValue();
                    listStr += UFormatter.format(ue, DataType.STRING, "lst");
                }
                // This must stay after the Norm and Headline construction above, because Norm
                // reads enbez and titel from this handle. Only a handle whose parent is cfg
                // survives.
                if (metadaten.cfg.getParent() != cfg)
                    // in all cases where this is not the configuration instance,
                    // dispose it to save space
                    metadaten.cfg.dispose();
            }
        }

        // listStr becomes 0 (herausgeber bund);gDirName;shelf;buildDate;parsedAt followed by the
        // jurabk and title columns built above: the 7 fields of Gesetz.GListEntry, as in the
        // failure lines.
        cfg.getChild("buildDate").setValueByString(UFormatter.format(buildDate, DataType.DATE_TIME));
        cfg.getChild("parsedAt").setValueByString(UFormatter.format(GregorianCalendar.getInstance(), DataType.DATE_TIME));
        String listStr2 = "0;" + cfg.getChild("gDirName").stringValue() + ";";
        listStr2 = listStr2 + cfg.getChild("shelf").stringValue() + ";";
        listStr2 = listStr2 + cfg.getChild("buildDate").stringValue() + ";";
        listStr2 = listStr2 + cfg.getChild("parsedAt").stringValue() + ";";
        listStr = listStr2 + listStr;

        String gDirPath = localPath + getGDirName();
        File outF = new File(gDirPath);
        outF.mkdirs();
        // unzip the config.cfg from the existing archive, if any.
        Vector<String> filesExtracted;
        // Cuts the trailing separator. localPath "/data/" plus gDirName "abc/" gives "/data/abc/"
        // and the zip "/data/abc.zip".
        String zipFilePath = gDirPath.substring(0, gDirPath.length() - 1) + ".zip";
        if (new File(zipFilePath).canRead()) {
            filesExtracted = Zipper.unzip(zipFilePath, localPath, "config.cfg", verbose);
            if (filesExtracted.size() == 1 && filesExtracted.firstElement().startsWith("Unzipper failed"))
                filesExtracted = null;
        } else
            filesExtracted = null;

        // check build date
        if (!forceUpdate && buildDate.getTimeInMillis() < lastBuildDate.getTimeInMillis() + (24 * 3600) * 1000)
            // same build date then files set up before
        {
            if (verbose)
                System.out.println("same build date than in existing files. Not updated.");
            // The directory delete succeeds only while the directory is still empty. listStr is
            // still returned, carrying the new build and parse times.
            Zipper.removeExtracted(filesExtracted);
            new File(gDirPath).delete();
            return listStr;
        }

        // time to update everything
        if (verbose)
            System.out.println("Updating files...");
        wasUpdated = true;

        int fileCount = 0;
        int byteCount = 0;
        // process the TOC
        if (verbose)
            System.out.println("> Processing table of contents.");
        outF = new File(gDirPath + "inhalt.txt");
        String toc = "";
        for (Headline headline : headlines) {
            toc += headline.getListText() + "\n";
        }
        TextResource.setContents(outF, toc, false);
        // byteCount adds String.length(), which counts chars rather than the encoded file size.
        byteCount += toc.length();
        fileCount++;

        // process the index
        if (verbose)
            System.out.println("> Processing index.");
        outF = new File(gDirPath + "index.txt");
        String indexStr = "";
        int i = 0;
        for (Norm norm : norms) {
            indexStr += norm.getTitelAsList() + "\n";
            i++;
        }
        TextResource.setContents(outF, indexStr, false);
        byteCount += indexStr.length();
        fileCount++;

        // process the texts and the footnotes, 50 norms per file.
        String content = "";
        String footnotes = "";
        String fNum = "";
        int normCount = 0;
        // Each record is "n;<text><###>" on its own line, where n is the running norm number.
        // Contents and footnotes go to parallel files with the same four-digit prefix from
        // normFileIndex.
        for (Norm norm : norms) {
            String[] texte = norm.getTexte();
            content = content + normCount + ";" + texte[0] + "<###>" + "\n";
            footnotes = footnotes + normCount + ";" + texte[1] + "<###>" + "\n";
            int nfi = Gesetz.normFileIndex(normCount, 50);
            // A file is written when normCount is 49 past the index normFileIndex returns for it,
            // and then both buffers restart.
            if (normCount - nfi == 49) {
                // write the norm
                fNum = ConvertText.addLeading0s(nfi, 4);
                outF = new File(gDirPath + fNum + "-normen.txt");
                TextResource.setContents(outF, content, false);
                byteCount += content.length();
                fileCount++;
                // write the footnotes of the norm
                outF = new File(gDirPath + fNum + "-fn.txt");
                TextResource.setContents(outF, footnotes, false);
                byteCount += footnotes.length();
                fileCount++;
                System.out.println("> norm text# " + (normCount + 1) + " processed.");
                content = "";
                footnotes = "";
            }
            normCount++;
        }
        // finish the last file
        fNum = ConvertText.addLeading0s(Gesetz.normFileIndex(i, 50), 4);
        outF = new File(gDirPath + fNum + "-normen.txt");
        byteCount += content.length();
        fileCount++;
        TextResource.setContents(outF, content, false);
        // write the footnotes of the norm
        outF = new File(gDirPath + fNum + "-fn.txt");
        TextResource.setContents(outF, footnotes, false);
        byteCount += footnotes.length();
        fileCount++;
        if (verbose)
            System.out.println("> last norm text# " + i + " processed.");

        // build the word index
        WordIndexBuilder wib = new WordIndexBuilder(Locale.GERMANY, 0, gDirPath);
        for (Norm n : norms) {
            // The plain text is indexed under the norm's running index.
            wib.insertVerse(n.getTexte()[2], TextNumber.getTextNumber(0, 0, 0, n.index));
        }
        wib.storeToFileSystem(200);

        // store the insertion of these files
        cfg.getChild("normCount").setValueByString(Integer.toString(normCount));
        cfg.getChild("fileCount").setValueByString(Integer.toString(fileCount));
        cfg.getChild("byteCount").setValueByString(Integer.toString(byteCount));
        // config.cfg is written first and then read back, so config.dat is derived from the file
        // just written.
        cfg.getOrWriteConfiguration(gDirPath + "config.cfg", "UTF-8", true, false);
        // normalize the config.cfg to the config.dat file format with v1
        File cfgFile = new File(gDirPath + "config.cfg");
        String fixIt = TextResource.getContents(cfgFile, "UTF-8");
        // Removes the ":0" after each type, e.g. "$[DataType.string:0, ABC]" becomes
        // "$[DataType.string, ABC]". Branch definitions become $[EnumTypeUnknown.unknownValue].
        fixIt = fixIt.replace("$[ItemType.branch:1,branch]", "$[EnumTypeUnknown.unknownValue]");
        fixIt = fixIt.replace("$[DataType.string:0", "$[DataType.string");
        fixIt = fixIt.replace("$[DataType.integer:0", "$[DataType.integer");
        fixIt = fixIt.replace("$[DataType.dateTime:0", "$[DataType.dateTime");
        fixIt = fixIt.replace("$[DataType.date:0", "$[DataType.date");
        fixIt = fixIt.replace("$[ItemType.branch,branch]", "$[EnumTypeUnknown.unknownValue]");
        fixIt = fixIt.replace("$[ItemType.branch,branch]", "$[EnumTypeUnknown.unknownValue]");
        
        File cfgV1File = new File(gDirPath + "config.dat");
        TextResource.setContents(cfgV1File, fixIt, false);

        // zip all file from this directory as full record backup
        try {
            if (verbose)
                System.out.println("> creating " + zipFilePath);
            // Files are deleted only after zipping succeeds; on IOException they stay in gDirPath.
            // The list holds top-level names only, and the directory delete fails unless that left
            // it empty.
            Zipper.zipTree(gDirPath, zipFilePath);
            // remove all the files from this directory
            File gDir = new File(gDirPath);
            String[] contentFiles = gDir.list();
            for (String cf : contentFiles)
                new File(gDirPath + cf).delete();
            new File(gDirPath).delete();
        } catch (IOException e) {
            System.out.println("Zipping failed for " + zipFilePath + ". Reason: " + e.getMessage());
        }
        return listStr;
    }

    public String jurabk() {
        return jurabk;
    }

    /**
     * A string that can be quickly repeated in a mass action reporting situation
     * and accumulated as line contents in a list file.
     * 
     * @return
     */
    public String listStr() {
        return listStr;
    }

    /**
     * true, if the files were rebuilt.
     */
    private boolean wasUpdated;

    public boolean wasUpdated() {
        return wasUpdated;
    }

    private Vector<Headline> headlines;

    private Vector<Norm> norms;

    /**
     * One entry of the table of contents. The root has index 0, parent -1, level 0, and empty bez
     * and titel.
     */
    private class Headline {

        /**
         * The builder, used to look up the parent headline.
         */
        private final GesetzBuilder gesetz;

        /**
         * The ebene of the root headline is 0, otherwise it is the ebene found.
         */
        private final int gliederungsEbene;

        /**
         * The gliederungsbez of the gliederungseinheit.
         */
        private final String gliederungsBez;

        /**
         * The gliederungstitel of the gliederungseinheit. Can be empty.
         */
        private final String gliederungsTitel;

        /**
         * The parent index of this headline.
         */
        private final int parentIndex;

        /**
         * The running list index. Should be equal to the position in the
         * surrounding collection, but it is essential that it is never changed.
         * It is kept in the tree hierarchy for reference from the children upon
         * the parents' life time.
         */
        private final int index;

        private Headline(GesetzBuilder gesetz, int index, int parentIndex, GesTxtMetadaten metadaten) {
            this.gesetz = gesetz;
            this.index = index;
            this.parentIndex = parentIndex;
            this.gliederungsEbene = (metadaten == null ? 0 : metadaten.getGliederungsebene());
            this.gliederungsBez = (metadaten == null ? "" : metadaten.getGliederungsbez());
            // A missing gliederungsbez or gliederungstitel tag leaves null, which getListText
            // writes as "null".
            this.gliederungsTitel = (metadaten == null ? "" : metadaten.getGliederungstitel());
        }

        private int getGliederungsebene() {
            return gliederungsEbene;
        }

        private Headline getParent() {
            // Returns null for the root, since getHeadline rejects index -1.
            return gesetz.getHeadline(parentIndex);
        }

        private int getIndex() {
            return index;
        }

        private String getListText() {
            // Format: index;parentIndex;bez;titel.
            return Integer.toString(index) + ";" + Integer.toString(parentIndex) + ";" + gliederungsBez
                    + ";" + gliederungsTitel;
        }
    }

    private Headline getHeadline(int headlineIndex) {
        if (headlineIndex >= 0 && headlineIndex < headlines.size()) {
            return headlines.elementAt(headlineIndex);
        }
        return null;
    }

    /**
     * One norm with its texts. texte[0] is the headline plus the content HTML, texte[1] the
     * footnote HTML, and texte[2] the plain text.
     */
    private class Norm {

        private final int index;

        // index in headlines vector
        private final int headlineIndex;

        private final String enbez;

        private final String numericIDs;

        private final String[] searchIDs;

        private final String[] texte;

        private final String title;

        private Norm(GesetzBuilder gesetz, int index, GesTxtMetadaten metadaten,
                GesTxtTextdaten textdaten, int headlineIndex) {
            this.index = index;
            this.headlineIndex = headlineIndex;
            if (metadaten != null) {
                enbez = metadaten.getValue("enbez");
                title = metadaten.getValue("titel");
                // Collects the tokens that start with a digit. With two or more, and both ends
                // integers, the span is filled in: "§§ 4 bis 7" gives 4, 5, 6, 7. A single token
                // like "12a" stays as it is. If the first number exceeds the last, the list ends
                // up empty.
                String[] ids = enbez.split(" ");
                Vector<String> nids = new Vector<String>();
                for (String s : ids) {
                    if (!s.trim().isEmpty() && s.charAt(0) >= '0' && s.charAt(0) <= '9') {
                        nids.add(s.trim());
                    }
                }
                if (nids.size() > 1 && UFormatter.isInteger(nids.firstElement())
                        && UFormatter.isInteger(nids.lastElement())) {
                    int start = Integer.parseInt(nids.firstElement());
                    int end = Integer.parseInt(nids.lastElement());
                    nids.removeAllElements();
                    for (int j = start; j <= end; j++)
                        nids.add(Integer.toString(j));
                }

                numericIDs = UFormatter.format(nids, DataType.STRING_VECTOR);
                texte = new String[] { getHeadlineHtml() + textdaten.getContentHtml(),
                        textdaten.getFussnotenHtml(), textdaten.getText() };
            } else {
                numericIDs = "[0]";
                enbez = "-";
                title = "";
                texte = new String[] { "", "" };
            }
            @SuppressWarnings("unchecked")
            Vector<String> ids = (Vector<String>) UFormatter.parse(numericIDs, DataType.STRING_VECTOR);
            searchIDs = new String[ids.size()];
            for (int s = 0; s < searchIDs.length; s++)
                searchIDs[s] = ids.elementAt(s);
        }

        private String getHeadlineHtml() {
            if (title != null && !title.isEmpty()) {
                return "<p align=\"center\"><font size=\"+1\"><b>" + enbez + "<br>" + title
                        + "</b></font></p>";
            } else
                return "<p align=\"center\"><font size=\"+1\"><b>" + enbez + "</b></font></p>";
        }

        /**
         * Similar to toString, but without the direct dump of each instance. A
         * list to be written in a file or in a ListTableWidget.
         * 
         * @return
         */
        private String getTitelAsList() {
            // Without a title, the plain text stands in, bracketed and cut to 40 chars with "..."
            // added. A newline cuts it to the first line, so the plain text "ab \ncd \n" gives
            // "[ab ...]".
            String ts = (title != null && !title.isEmpty()) ? title
                    : ((texte[2].length() < 40) ? "[" + texte[2] + "]" : "["
                            + texte[2].substring(0, 40) + "...]");
            if (ts.contains("\n"))
                ts = ts.split("\n")[0] + "...]";
            return Integer.toString(index) + ";" + Integer.toString(headlineIndex) + ";" + enbez + ";"
                    + numericIDs + ";" + ts.split("\n")[0];
        }

        private String[] getTexte() {
            return texte;
        }
    }

    // =============================================================================

    /**
     * represents a part of the text as written in the xml file and its
     * conversions.
     * 
     */
    private class GesTxtTextdaten {

        private String contentHtml = "";
        private String fussnotenHtml = "";
        private String blankText = "";

        private GesTxtTextdaten(XmlTag textdatenTag) {
            // Only non-self-closing text and fussnoten children are converted, and several of them
            // are appended. The list marker is swapped for the style block after each conversion.
            for (Pedigree ttChildp : textdatenTag.getChildren()) {
                XmlTag ttChild = (XmlTag) ttChildp;
                if (ttChild.tagID().equalsIgnoreCase("text") && !ttChild.isSelfClosing()) {
                    contentHtml = convertToHtml(contentHtml, ttChild);
                    if (contentHtml.startsWith(HAS_LIST_TAG))
                        contentHtml = DEFINITION_LIST_STYLE + contentHtml.substring(HAS_LIST_TAG.length());
                    blankText = convertToText(blankText, ttChild);
                } else if (ttChild.tagID().equalsIgnoreCase("fussnoten") && !ttChild.isSelfClosing()) {
                    fussnotenHtml = convertToHtml(fussnotenHtml, ttChild);
                    if (fussnotenHtml.startsWith(HAS_LIST_TAG))
                        fussnotenHtml = DEFINITION_LIST_STYLE
                                + fussnotenHtml.substring(HAS_LIST_TAG.length());
                }
            }
        }

        private String getContentHtml() {
            return contentHtml;
        }

        private String getText() {
            return blankText;
        }

        private String getFussnotenHtml() {
            return fussnotenHtml;
        }
    }

    // =============================================================================

    private class GesTxtMetadaten {
        private final CfgHandle cfg;

        private Gliederungseinheit gliederungseinheit;

        /**
         * Each value is put unchanged into a "$[DataType.string:0, value]" definition.
         */
        private GesTxtMetadaten(XmlTag metadatenTag, CfgHandle cfgMetadaten) {
            this.cfg = cfgMetadaten;
            for (Pedigree mtChildp : metadatenTag.getChildren()) {
                XmlTag mtChild = (XmlTag) mtChildp;
                if (mtChild.tagID().equalsIgnoreCase("jurabk")) {
                    String jurabk = mtChild.getOpenTagText();
                    cfgMetadaten.createChild("jurabk", "$[DataType.string:0, " + jurabk + "]", null);
                } else if (mtChild.tagID().equalsIgnoreCase("amtabk")) {
                    String amtabk = mtChild.getOpenTagText();
                    cfgMetadaten.createChild("amtabk", "$[DataType.string:0, " + amtabk + "]", null);
                } else if (mtChild.tagID().equalsIgnoreCase("ausfertigung-datum")) {
                    String ausfertigungDatum = mtChild.getOpenTagText();
                    cfgMetadaten.createChild("ausfertigungDatum",
                            "$[DataType.date:0, " + ausfertigungDatum + "]",
                            null);
                } else if (mtChild.tagID().equalsIgnoreCase("kurzue")) {
                    String kurzue = mtChild.getOpenTagText();
                    cfgMetadaten.createChild("kurzue", "$[DataType.string:0, " + kurzue + "]", null);
                } else if (mtChild.tagID().equalsIgnoreCase("langue")) {
                    String langue = mtChild.getOpenTagText();
                    cfgMetadaten.createChild("langue", "$[DataType.string:0, " + langue + "]", null);
                } else if (mtChild.tagID().equalsIgnoreCase("titel")
                        || mtChild.tagID().equalsIgnoreCase("title")) {
                    // there are two kinds of title tags. Unify it.
                    String titel = mtChild.getOpenTagText();
                    cfgMetadaten.createChild("titel", "$[DataType.string:0, " + titel + "]", null);
                } else if (mtChild.tagID().equalsIgnoreCase("fundstelle")) {
                    new Fundstelle(mtChild, cfgMetadaten.createChild("fundstelle",
                            ItemType.BRANCH.getDefaultDefinition(), null));
                } else if (mtChild.tagID().equalsIgnoreCase("standangabe")) {
                    new Standangabe(mtChild, cfgMetadaten.createChild("standangabe",
                            ItemType.BRANCH.getDefaultDefinition(), null));
                } else if (mtChild.tagID().equalsIgnoreCase("enbez")) {
                    String enbez = mtChild.getOpenTagText();
                    cfgMetadaten.createChild("enbez", "$[DataType.string:0, " + enbez + "]", null);
                } else if (mtChild.tagID().equalsIgnoreCase("gliederungseinheit")) {
                    this.gliederungseinheit = new Gliederungseinheit(mtChild, cfg.createChild(
                            "gliederungseinheit", ItemType.BRANCH.getDefaultDefinition(), null));
                }
            }
        }

        /**
         * Get a metadaten value by name or null, if it has not been set.
         * 
         * @param parameterName
         * @return
         */
        private String getValue(String parameterName) {
            CfgHandle c = cfg.getChild(parameterName);
            if (c == null)
                return null;
            return c.stringValue();
        }

        /**
         * 
         * @return the 'embedding level' of the gliederungseinheit described by
         *         this metadaten. If there is no gliederungseinheit or no
         *         gliederungskennzahl, the result is -1.
         */
        private int getGliederungsebene() {

            // The level is the number of groups in the kennzahl, e.g. "010020" gives 2.
            if (gliederungseinheit == null)
                return -1;
            else if (gliederungseinheit.gliederungsVector == null)
                return -1;
            else
                return gliederungseinheit.gliederungsVector.size();
        }

        private String getGliederungsbez() {
            // Meaningful only when hasGliederung() is true.
            return gliederungseinheit.gliederungsbez;
        }

        private String getGliederungstitel() {
            return gliederungseinheit.gliederungstitel;
        }

        private boolean hasGliederung() {
            return gliederungseinheit != null;
        }

        private class Gliederungseinheit {

            private Vector<Long> gliederungsVector;

            private String gliederungsbez;

            private String gliederungstitel;

            private Gliederungseinheit(XmlTag xtag, CfgHandle cfg) {
                for (Pedigree t : xtag.getChildren()) {
                    XmlTag tag = (XmlTag) t;
                    if (tag.tagID().equalsIgnoreCase("gliederungskennzahl")) {
                        String gliederungskennzahl = tag.getOpenTagText();
                        cfg.createChild("gliederungskennzahl", "$[DataType.string:0, " + gliederungskennzahl + "]",
                                null);
                        gliederungsVector = parseGliederungskennzahl(gliederungskennzahl);
                        cfg.createChild("gliederungsVector", "$[DataType.integer[]:0, " + gliederungsVector + "]",
                                null);
                    } else if (tag.tagID().equalsIgnoreCase("gliederungsbez")) {
                        this.gliederungsbez = tag.getOpenTagText();
                        cfg.createChild("gliederungsbez", "$[DataType.string:0, " + gliederungsbez + "]", null);
                    } else if (tag.tagID().equalsIgnoreCase("gliederungstitel")) {
                        this.gliederungstitel = tag.getOpenTagText();
                        cfg.createChild("gliederungstitel", "$[DataType.string:0, " + gliederungstitel + "]",
                                null);
                    }
                }
            }
            
            /**
             * Parse the gliederungskennzahl as Vector<Long>.
             * 
             * 
             * @param kennzahl
             */
            private Vector<Long> parseGliederungskennzahl(String kennzahl) {
                // Cuts the kennzahl into three-digit groups, one group per level, so the vector
                // size is the nesting depth. A group that starts with two zeros is widened to six
                // digits. For example, "010000002" gives "010" and "000002", which is [10, 2].
                // "000" and "000000" both give [0]. Trailing digits that do not fill a group are
                // ignored, and an empty kennzahl gives an empty vector. The array size length/3 is
                // enough, because widening only lowers the number of groups.
                String[] triplets = new String[kennzahl.length()/3];
                int nextCut = 3;
                int lastCut = 0;
                int index = 0;
                if (kennzahl.equalsIgnoreCase("000") || kennzahl.equalsIgnoreCase("000000")) {
                    triplets[0] = "000";
                    index = 1;
                } else while (nextCut <= kennzahl.length()) {
                    triplets[index] = kennzahl.substring(lastCut, nextCut);
                    
                    // handle the case with double leading zeros, e.g. 00002.
                    if (triplets[index].charAt(0) == '0' && triplets[index].charAt(1) == '0') {   
                        nextCut += 3;
                        // If the widened cut runs past the end, the exception is printed and the
                        // three-digit group is kept. The loop then carries on past the widened
                        // end, so "001" gives [1].
                        try {
                            triplets[index] = kennzahl.substring(lastCut, nextCut);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    
                    lastCut = nextCut;
                    nextCut += 3;
                    index++;
                }
                // repack into proper long values.
                Vector<Long> ret = new Vector<Long>();
                for (int i = 0; i < index; i++) {
                    Long l = 0L;
                    // A group that is not a number becomes 0 instead of failing the parse.
                    try {
                        l = Long.parseLong(triplets[i]);
                    } catch (Exception e) {
                        // nothing to do
                    }
                    ret.add(l);
                }
                return ret;
            }
        }

        private class Fundstelle {

            private Fundstelle(XmlTag xtag, CfgHandle cfg) {
                for (Pedigree t : xtag.getChildren()) {
                    XmlTag tag = (XmlTag) t;
                    if (tag.tagID().equalsIgnoreCase("periodikum")) {
                        String periodikum = tag.getOpenTagText();
                        cfg.createChild("periodikum", "$[DataType.string:0, " + periodikum + "]", null);
                    } else if (tag.tagID().equalsIgnoreCase("zitstelle")) {
                        String zitstelle = tag.getOpenTagText();
                        cfg.createChild("zitstelle", "$[DataType.string:0, " + zitstelle + "]", null);
                    }
                }
            }

        }

        private class Standangabe {

            private Standangabe(XmlTag xTag, CfgHandle cfg) {
                for (Pedigree t : xTag.getChildren()) {
                    XmlTag tag = (XmlTag) t;
                    if (tag.tagID().equalsIgnoreCase("standtyp")) {
                        String standtyp = tag.getOpenTagText();
                        cfg.createChild("standtyp", "$[DataType.string:0, " + standtyp + "]", null);
                    } else if (tag.tagID().equalsIgnoreCase("standkommentar")) {
                        String standkommentar = tag.getOpenTagText();
                        cfg.createChild("standkommentar", "$[DataType.string:0, " + standkommentar + "]", null);
                    }
                }
            }

        }

    }

}
