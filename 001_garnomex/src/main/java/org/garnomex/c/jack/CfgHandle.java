package org.garnomex.c.jack;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Vector;

import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.TextResource;
import org.garnomex.c.uUtils.TypeDoublet;
import org.garnomex.c.uUtils.UCompare;
import org.garnomex.c.uUtils.UFormatter;

/**
 * The configuration handle. A handle is equal to a path to a configuration
 * item within the tree. The handle and the configured item belong together.
 * Several handles may share one configuration record: the primary handle, its
 * aliases and docking handles (links).
 * 
 * Each branch configuration can be exported as a string and rebuilt from such a
 * string.
 * 
 * To store data of the GUI, the CfgHandle contains also a "handleNode" data
 * object which can be used by the GUI elements.
 */
public class CfgHandle {

	public static final String PREFIX_DONE = "#+";
	public static final String PREFIX_INFO = "#:";
	public static final String PREFIX_FAIL = "#-";
	private static final String PREFIX_WARN = "#!";
	/**
	 * Starts with "#" like every comment line. buildAllLines checks this prefix before it skips
	 * other "#" lines.
	 */
	private static final String HANDLE_COMMENT_PREFIX = "#!--";
	private static final int MAX_ELEMENTS_OF_NAME_VECTOR = 16192;
	private static final char SHORT_FORM_CHAR = ' ';
	private static final String SHORT_FORM_STRING = " .";

	public final static String HTML_LINE_BREAK = "<br>\n";

	/**
	 * the GUI node which holds the CfgHandle. The CfgHandle is assigned as user
	 * object to this node.
	 */
	private final UNodeIF handleNode;

	/**
	 * the child handles, <code>null</code> for non-primary handles
	 */
	private final Vector<CfgHandle> children;

	/**
	 * the event parents which are notified when the item changes.
	 * <code>null</code> for aliases.
	 */
	private final Vector<EventParent> eventParents;

	/**
	 * the name of the handle
	 */
	private final String name;

	/**
	 * Indicator whether the handle is a primary. Primaries are the first
	 * handles of a record. Aliases and docking handles are non-primary.
	 */
	private final boolean isPrimary;

	/**
	 * indicator whether the handle is an alias, i.e. an additional handle to a
	 * record within the same parent.
	 */
	private final boolean isAlias;

	/**
	 * indicator whether the handle is a docking handle, i.e. a link to a
	 * primary in another branch.
	 */
	private final boolean isDocking;

	/**
	 * whether the handle is a native parameter of an item class.
	 */
	private final boolean isNative;

	/**
	 * the undo queue of records. Only the root has one, <code>null</code>
	 * otherwise.
	 */
	private final Vector<CfgRecord> undoSequence;

	/**
	 * the update policy towards the parent.
	 */
	private final int parentUpdatePolicy;

	/**
	 * Constructor for all non-root handles. The handle node is added to the
	 * parent node. Depending on the record, the handle becomes a primary, an
	 * alias or a docking handle.
	 * 
	 * @param name
	 *            the name, which will be made unique within the parent
	 * @param parentHandle
	 *            the parent branch handle
	 * @param cfgRecord
	 *            if not <code>null</code> the handle is just referencing this
	 *            record. Otherwise it becomes a new primary.
	 * @param isNative
	 *            whether the handle is a native parameter
	 * @param parentUpdatePolicy
	 *            the update policy towards the parent
	 * @param successorIndex
	 *            setting the position of the handle in the list of handle of the
	 *            immediate parent, -1 to append it
	 */
	private CfgHandle(String name, CfgHandle parentHandle, CfgRecord cfgRecord, boolean isNative,
			int parentUpdatePolicy, int successorIndex) {
		// set the jack, node and name
		this.jack = parentHandle.jack;
		this.name = parentHandle.uniqueName(name);
		this.isNative = isNative;
		this.undoSequence = null;
		this.parentUpdatePolicy = parentUpdatePolicy;
		this.handleNode = (UNodeIF) ItemFactory.getInstance().getNewItem(Jack.bundle("userObject", this),
				Jack.GuiItem.NODE);
		// Only the GUI node is placed here. The caller inserts the handle into the children vector
		// at the same index, so that the node list and children stay parallel.
		if (successorIndex == -1) {
			parentHandle.getNode().addNode(handleNode);
		} else
			parentHandle.getNode().insertNode(handleNode, successorIndex);

		// Define the type of node: primary, alias or docking.
		if (cfgRecord == null || cfgRecord.handles.isEmpty()) {
			// no config Handle yet, hence this one is the primary
			isPrimary = true;
			// A handle is primary when it gets no record or the record has no handles yet. It then
			// owns the child list and the event parents.
			isAlias = false;
			isDocking = false;
			children = new Vector<CfgHandle>();
			eventParents = new Vector<EventParent>();
		} else if (cfgRecord.handles.firstElement() == parentHandle) {
			// the records first handle is the parent, hence this is an alias
			isPrimary = false;
			// The record's first handle is the parent itself, so this handle is a second name
			// inside the same branch. It gets no children and no event parents, and its value
			// calls go to the primary.
			isAlias = true;
			isDocking = false;
			children = null;
			eventParents = null;
		} else {
			// a link to a primary elsewhere
			isPrimary = false;
			// Docking handles have no children of their own and use the primary's children. They
			// keep their own event parents and are notified by the record.
			isAlias = false;
			isDocking = true;
			children = null;
			eventParents = new Vector<EventParent>();
		}

		// add the handle to the record
		if (cfgRecord != null) {
			cfgRecord.handles.add(this);
			if (parentHandle.getConfiguredItem() == null)
				System.out.println("CfgHandle Constructor call by parent without item. Parent: " + parentHandle
						+ ", child: " + this);
		}
	}

	/**
	 * Root constructor.
	 * 
	 * @param name
	 *            name of the root
	 * @param definition
	 *            the configuration definition of the root
	 * @param jack
	 *            the configuration and parametrization core part.
	 */
	CfgHandle(String name, String definition, Jack jack) {
		this.jack = jack;
		this.isNative = false;
		this.handleNode = (UNodeIF) ItemFactory.getInstance().getNewItem(Jack.bundle("userObject", "root"),
				Jack.GuiItem.NODE);
		// The user object is replaced by this handle. getParent, getPath and positionOfName cast
		// it back to CfgHandle.
		this.handleNode.setUserObject(this);

		this.name = name;
		this.isPrimary = true;
		this.isAlias = false;
		this.isDocking = false;
		children = new Vector<CfgHandle>();
		undoSequence = new Vector<CfgRecord>();
		eventParents = new Vector<EventParent>();
		parentUpdatePolicy = CfgUpdater.getParentUpdatePolicyForDefinition(definition);
		ItemFactory.Item type = ItemFactory.getTypeForDefinition(definition);
		if (type instanceof DataType)
			cache = new TypeDoublet((DataType) type);
		else
			cache = new TypeDoublet(DataType.STRING);

		setCfgRecord(new CfgRecord(definition, this));
	}

	/**
	 * The Jack that this belongs to.
	 */
	private final Jack jack;

	/**
	 * the record if one is set for the handle. Several handles may share one
	 * record.
	 */
	private CfgRecord cfgRecord;

	/**
	 * the cached value of the parameter. <code>null</code> for aliases.
	 */
	private TypeDoublet cache;

	/**
	 * the comment of the handle, may be <code>null</code>.
	 */
	private String comment;

	/**
	 * The definition of the configuration element. For docking handles this is
	 * the link definition with the path of the primary.
	 * 
	 * @return the definition, <code>null</code> if there is no record.
	 */
	public String getDefinition() {
		if (isDocking) {
			assert(getPrimary() != null);
			// Written as "[LINK id,absolute path]". configureChild reads element 1 of this back as
			// the target path.
			return "[" + ItemFactory.FrameworkItem.LINK.getEnumId() + "," + getPrimary().getPath() + "]";
		} else {
			if (cfgRecord == null)
				return null;
			else
				return cfgRecord.getDefinition(parentUpdatePolicy);
		}
	}

	// =============================================================================
	// configuration handling
	// =============================================================================

	/**
	 * Create the path below the top node, creating branches where a handle has
	 * no children yet.
	 * 
	 * @param topNode
	 *            the handle to start from
	 * @param relPath
	 *            the relative path, separator "."
	 * @return the handle at the end of the path or <code>null</code>
	 */
	private static CfgHandle createPath(CfgHandle topNode, String relPath) {
		// Empty or "." stands for the top node itself.
		if (relPath.isEmpty() || relPath.equalsIgnoreCase("."))
			return topNode;
		String remainder = relPath;
		// The first element must already exist below topNode. It is never created.
		CfgHandle child = topNode.getChild(firstName(remainder));
		remainder = remainder(remainder);
		while (child != null && !remainder.isEmpty()) {
			// Only a handle without any children gets a new BRANCH child. A handle with other
			// children but not the named one ends the walk with null.
			if (child.hasChildren())
				child = child.getChild(firstName(remainder));
			else
				child = child.createChild(firstName(remainder), ItemType.BRANCH.getDefaultDefinition(), null);
			remainder = remainder(remainder);
		}
		return child;
	}

	/**
	 * Expand a short form path, in which leading elements equal to the previous
	 * path are replaced by a blank, to the full path.
	 * 
	 * @param shortPath
	 *            the short form path
	 * @param previousPath
	 *            the previous full path
	 * @return the full path
	 */
	private static String decodeShortForm(String shortPath, String previousPath) {
		// Blank elements are replaced by the element at the same position of the previous path.
		// Example: previous "a.b.c" and short " . .d" give "a.b.d".
		String[] ppe = previousPath.split("\\.");
		String[] spe = shortPath.split("\\.");
		String ret = "";
		int l = 0;
		// Only elements that are exactly one SHORT_FORM_CHAR count as blanks. Expansion stops at
		// the first other element or at the end of the previous path.
		while (l < spe.length && l < ppe.length && spe[l].length() == 1 && spe[l].charAt(0) == SHORT_FORM_CHAR) {
			ret += ppe[l] + ".";
			l++;
		}
		while (l < spe.length) {
			ret += spe[l] + ".";
			l++;
		}
		if (ret.isEmpty())
			return ret;
		return ret.substring(0, ret.length() - 1);
	}

	/**
	 * Shorten a full path by replacing leading elements equal to the previous
	 * path by a blank.
	 * 
	 * @param fullPath
	 *            the full path
	 * @param previousPath
	 *            the previous full path
	 * @return the short form path
	 */
	private static String encodeShortForm(String fullPath, String previousPath) {
		// This is the inverse of decodeShortForm. Example: full "a.b.d" after previous "a.b.c"
		// gives " . .d". SHORT_FORM_STRING has to stay in step with SHORT_FORM_CHAR.
		String[] ppe = previousPath.split("\\.");
		String[] fpe = fullPath.split("\\.");
		// When the previous path is deeper than the full path, the full path is returned
		// unshortened.
		if (ppe.length > fpe.length)
			return fullPath;
		String ret = "";
		int l = 0;
		// Elements are matched case-insensitively, in line with positionOfName.
		while (l < fpe.length && l < ppe.length && fpe[l].equalsIgnoreCase(ppe[l])) {
			ret += SHORT_FORM_STRING;
			l++;
		}
		while (l < fpe.length) {
			ret += fpe[l] + ".";
			l++;
		}
		if (ret.isEmpty())
			return ret;
		return ret.substring(0, ret.length() - 1);
	}

	/**
	 * Build the full configuration of the branch starting from this element.
	 * Each element of the branch is stored with its path relative to the
	 * parent of this element.
	 * 
	 * @return the configuration or <code>null</code> if this has no parent.
	 */
	public String getFullBranchConfiguration() {
		if (handleNode.getParentNode() == null)
			return null;
		// The top is the parent, so every path starts with this handle's name and the text
		// includes this handle itself.
		CfgHandle topNode = (CfgHandle) handleNode.getParentNode().getUserObject();
		String configuration = "";
		configuration = addConfigString(configuration, topNode, this, topNode, true, false, false);
		return configuration;
	}

	/**
	 * Appends currentCfg and, for fullBranch, its subtree. Paths are relative to topNode and
	 * shortened against lastCfg. getUserConfig writes only handles on a path to user handles.
	 * drillDownLinks writes a link's target content under the link's own path.
	 */
	private static String addConfigString(String configuration, CfgHandle topNode, CfgHandle currentCfg,
			CfgHandle lastCfg, boolean fullBranch, boolean getUserConfig, boolean drillDownLinks) {
		// check, whether the current handle shall be added
		if (getUserConfig == false && currentCfg.isTransient)
			return configuration;
		// determine the relative paths, current and last added
		String currentPath = currentCfg.getRelativePath(topNode, drillDownLinks);
		// The paths come from the handles before links are followed, so a link's content keeps the
		// link's position in the file.
		String lastPath = lastCfg.getRelativePath(topNode, drillDownLinks);

		// print path
		String shortPath = encodeShortForm(currentPath, lastPath);

		// add comment
		String currentComment = "";
		if ((currentCfg.comment != null) && !currentCfg.comment.isEmpty()) {
			for (String s : currentCfg.comment.split("\n")) {
				currentComment += HANDLE_COMMENT_PREFIX + s + "\n";
			}
		}

		// follow links
		CfgHandle cfgForDrillDown = currentCfg;
		if (drillDownLinks && cfgForDrillDown.isLink())
			cfgForDrillDown = cfgForDrillDown.getPrimary();
		assert(cfgForDrillDown != null);

		// add parameters or link definitions
		if (cfgForDrillDown.isPrimary && cfgForDrillDown.isNative) {
			/*
			 *  print out native, but only if it is not default. For a user
			 *  configuration, only items with configured children are added. 
			 */
			if ((!getUserConfig && (!cfgForDrillDown.isNativeDefault() || cfgForDrillDown.hasChildren()))
					|| (getUserConfig && cfgForDrillDown.hasUserCfgChildren())) {
				// A native parameter at its native default and without children is not written,
				// because building the item recreates it.
				configuration += currentComment + shortPath + "=" + cfgForDrillDown.stringValue() + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
			}
		} else if (getUserConfig && !cfgForDrillDown.isUser()) {
			// in a user config, print out non-user values if there are user children
			if (cfgForDrillDown.hasUserCfgChildren())
				configuration += shortPath + "=" + cfgForDrillDown.stringValue() + "\n";
		} else
			configuration += currentComment + shortPath + "=$" + cfgForDrillDown.getDefinition() + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
		lastCfg = cfgForDrillDown;

		// process children
		if (fullBranch && cfgForDrillDown.hasChildren() && cfgForDrillDown.isPrimary) {
			// Only primaries write children. A link without drill-down writes only its link
			// definition.
			for (CfgHandle childCfg : cfgForDrillDown.getChildren()) {
				if (((getUserConfig == false) && (childCfg.isTransient == false))
						|| ((getUserConfig == true) && (childCfg.hasUserCfgChildren()))) {
					configuration = addConfigString(configuration, topNode, childCfg, lastCfg, true, getUserConfig,
							drillDownLinks);
					lastCfg = childCfg;
				}
			}
		}
		return configuration;
	}

	/**
	 * Convert a value to an XML attribute value, escaped and enclosed in
	 * quotation marks.
	 * 
	 * @param str
	 *            value string
	 * @return the escaped value enclosed in quotation marks.
	 */
	private static String xmlValCoding(String str) {
		// "&" is escaped first, so the entities produced by the later replacements are not escaped
		// again. Example: a<b gives "a&lt;b" in quotation marks.
		return "\"" + str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;") + "\"";
	}

	/**
	 * Recursively add the definition from a CfgHandle and it's children to a
	 * HTML or XML string and return that string.
	 * 
	 * @param cfgToUse
	 *            the CfgHandle for which the coding shall be added.
	 * @param forAppend
	 *            the already assembled string.
	 * @param xml
	 *            whether HTML (false) or XML (true) format shall be used. In
	 *            XML format, a "~" in node names is replaced by 2 underscores.
	 * @return the augmented string
	 */
	private static String getDefStrFormatted(CfgHandle cfgToUse, String forAppend, boolean xml) {
		String typeStr = (cfgToUse.isPrimary) ? cfgToUse.cfgRecord.type.getEnumId() : ItemFactory.FrameworkItem.LINK.getEnumId();
		// In XML "[]" and "~" are replaced because they cannot appear in element names. HTML
		// output is not escaped.
		forAppend += ((xml) ? ("<" + typeStr.replace("[]", "Vector") + " " + cfgToUse.getName().replace("~", "__")) : "<li><i>["
				+ typeStr + "</i>] " + cfgToUse.getName());
		if (!cfgToUse.isNullValue()) {
			forAppend += ((xml) ? "=" : "=<b>") + ((xml) ? xmlValCoding(cfgToUse.stringValue()) : cfgToUse.stringValue())
					+ ((xml) ? "" : "</b>");
		}
		forAppend += ((xml) ? ">" : "</li>\n");
		// Non-primaries are shown as LINK, without their target's children.
		if (cfgToUse.hasChildren() && cfgToUse.isPrimary) {
			forAppend += (xml) ? "" : "<ul>\n";
			for (CfgHandle child : cfgToUse.getChildren())
				forAppend = getDefStrFormatted(child, forAppend, xml);
			forAppend += (xml) ? "" : "</ul>\n";
		}
		forAppend += (xml) ? ("</" + typeStr.replace("[]", "Vector") + ">") : "";
		return forAppend;
	}

	/**
	 * Return the first element of a name path.
	 * 
	 * @param path
	 *            rel path
	 * @return first element name path, up to the "." or the whole name if not
	 *         cut.
	 */
	private static String firstName(String path) {
		return (path.indexOf('.') >= 0) ? path.split("\\.", 2)[0] : path; //$NON-NLS-1$
	}

	/**
	 * Return the rest of a path name after cutting the first element.
	 * 
	 * @param path
	 *            rel path
	 * @return the remainder name path after the "." or the empty string if not
	 *         cut.
	 */
	private static String remainder(String path) {
		return (path.contains(".")) ? path.split("\\.", 2)[1] : "";
	}

	/**
	 * Get the identification part of a configuration item name.
	 * 
	 * @param name
	 *            a configuration item name
	 * @return the item name up to and including the "$".
	 */
	public static String getItemName(String name) {
		// Example: "gain$3" gives "gain$". A name without "$" is returned as it is.
		if (name.indexOf('$') < 0)
			return name;
		return name.substring(0, name.indexOf('$') + 1);
	}

	/**
	 * Get the index of a given name. The index is expected to follow after the
	 * "$" in the name.
	 * 
	 * @param name
	 *            a configuration item name
	 * @return -1 or the index
	 */
	public static int getIndex(String name) {
		if (name.indexOf('$') < 0)
			return -1;
		String indexString = name.substring(name.indexOf('$') + 1);
		int ret = -1;
		try {
			// Example: "gain$3" gives 3. "gain" and "gain$x" both give -1.
			ret = Integer.parseInt(indexString);
		} catch (Exception e) {
			ret = -1;
		}
		return ret;
	}

	/**
	 * Build the native set of the item, if any, and update according to the
	 * parent update policy.
	 * 
	 * @param cfg
	 *            the handle to initialize, ignored if not primary
	 */
	private static void initNativeSetAndUpdate(CfgHandle cfg) {
		if (!cfg.isPrimary)
			return;
		// The native set is built first, so that the update sees the native children.
		if (cfg.hasItem() && (cfg.getConfiguredItem() instanceof CfgItem.WithNativeSet))
			((CfgItem.WithNativeSet) cfg.getConfiguredItem()).buildNativeSet();
		// Policy 2 updates the item, if any, and always the parent. Policy 1 updates the item, or
		// the parent when there is no item. Any other policy only refreshes the cache.
		if (cfg.parentUpdatePolicy == 2) {
			if (cfg.cfgRecord.configuredItem != null)
				cfg.getJack().updater().update(cfg);
			cfg.getJack().updater().triggerParentUpdate(cfg);
		} else if (cfg.parentUpdatePolicy == 1) {
			if (cfg.cfgRecord.configuredItem != null)
				cfg.getJack().updater().update(cfg);
			else
				cfg.getJack().updater().triggerParentUpdate(cfg);
		} else
			cfg.updateCache();
	}

	/**
	 * Load a configuration file and apply it. Nothing happens if the file is
	 * not readable or a directory.
	 * 
	 * @param filepath
	 *            a properly formated configuration file
	 * @param charset
	 *            the charset of the file
	 * @param fullBranch
	 *            see buildConfiguration
	 */
	public void loadConfiguration(String filepath, String charset, boolean fullBranch) {
		File f = new File(filepath);
		if (f.canRead() == false || f.isDirectory())
			return;
		String cfgStr = TextResource.getContents(new File(filepath), charset);
		buildConfiguration(cfgStr, fullBranch);
	}
	
	private String buildAllLines(String configuration, boolean fullBranch, int mode) {
		String result = "";
		String previousPath = "";
		String currentComment = "";
		for (String cLine : configuration.split("\n")) {
			// jump over comment lines and over lines without "="
			if (cLine.startsWith("#")) {
				// Only "#!--" lines are kept. They form the comment of the next handle that is
				// configured or set, and other "#" lines are dropped.
				if (cLine.startsWith(HANDLE_COMMENT_PREFIX)) {
					currentComment += cLine.substring(HANDLE_COMMENT_PREFIX.length()) + "\n";
				}
				continue;
			}
			// A line whose "=" is at position 0 has no path and is ignored like text without "=".
			if (cLine.indexOf('=') > 0) {
				String path = cLine.split("=", 2)[0];
				// Each path is expanded against the path of the previous "=" line, even when that
				// line failed, because the writer shortened it against the line before as well.
				path = decodeShortForm(path, previousPath);
				previousPath = path;
				String value = cLine.split("=", 2)[1].trim();
				String singleRes = "";
				if (value.startsWith("$")) {
					// Add Branch - Handle has to be configured
					int lastIndexOfDot = path.lastIndexOf('.');
					String pathToParent = (lastIndexOfDot >= 0) ? path.substring(0, lastIndexOfDot) : "";
					String childName = path.substring(lastIndexOfDot + 1);
					CfgHandle parentOfNew = createPath(this, pathToParent);
					if (parentOfNew != null) {
						// unless the full branch is built, only direct children or this itself are configured
						if (fullBranch || (parentOfNew == this) || (parentOfNew.getChild(childName) == this)) {
							CfgHandle newCfg = parentOfNew.configureChild(childName, value, null, false, mode);
							if (newCfg != null) {
								// The collected comment goes to the handle and is then cleared. If
								// no handle results, it carries on to the next line.
								newCfg.comment = currentComment;
								currentComment = "";
							}
						}
					} else {
						// Branch not added, cfgRecord invalid
						singleRes = PREFIX_FAIL + "ERROR: Adding of cfgRecord failed for: " + cLine
								+ ". Could not create path.\n";
					}
				} else {
					// setValueByString
					CfgHandle existingCfg = getHandle(path, true);
					if (existingCfg != null) {
						existingCfg.setValueByString(value);
						existingCfg.comment = currentComment;
						currentComment = "";
					} else {
						// Value not set
						singleRes = PREFIX_WARN + "WARNING: Setting of value failed for: " + cLine
								+ ". Could not locate CfgHandle.\n";
					}
				}
				if (!singleRes.isEmpty())
					result += singleRes + "\n";
			}
		}
		return result;
	}

	/**
	 * Apply a configuration string to this handle. Lines starting with "#" are
	 * comments, lines of the form "path=$definition" configure items, lines of
	 * the form "path=value" set values. The updater is suspended during the
	 * build and afterwards its queue is awaited for up to 30 seconds.
	 * 
	 * @param configuration
	 *            the configuration string
	 * @param fullBranch
	 *            whether items deeper than the direct children shall be
	 *            configured
	 * @return the collected error and warning messages, empty if none.
	 */
	public String buildConfiguration(String configuration, boolean fullBranch) {
		if (!isPrimary)
			return PREFIX_FAIL + "ERROR: cannot load a configuration into a link, alias or link docking handle.";
		if (cfgRecord == null)
			return PREFIX_FAIL + "ERROR: cannot load configuration for a handle without a record.";

		CfgUpdater updater = jack.updater();
		// While the updater is suspended, the item updates queued by the lines are not processed,
		// so the branch is built first and updated afterwards.
		updater.setSuspended(true);
		
		// Two runs - first run without the links
		String result = buildAllLines(configuration, fullBranch, 1);
		// The second run adds the links once every item from the first run exists, so a link line
		// may come before its target in the text. Value lines are applied again in this run;
		// unchanged values only give an INFO result.
		result += buildAllLines(configuration, fullBranch, 2);
		
		updater.setSuspended(false);
		long waitMillis = 0l;
		// waitMillis counts the one millisecond sleeps, so 30000 passes give a wait of at least 30
		// seconds. An interrupt does not count and the loop waits on. On timeout the collected
		// result is still returned.
		while (updater.isEmpty() == false) {
			try {
				Thread.sleep(1);
				waitMillis += 1l;
				if (waitMillis <= 30000l) continue; 
				System.out.println("#WARNING: CfgHandle.buildConfiguration() 30 sec time out during configuration update for CfgHandle: "
						+ this);
				return result;
			} catch (InterruptedException e) {
				// keep waiting
			}
		}
		
		return result;
	}

	private String debugStr() {
		if (!isPrimary) {
			assert(getPrimary() != null);
			return "CfgHandle@" + hashCode() + " " + getName() + " => " + getPrimary().getPath();
		}
		String props = isHidden() ? "hidden " : "";
		if (cfgRecord != null)
			props += (isTransient ? "transient " : "") + (isNative ? "native " : "");
		if (!props.isEmpty())
			props = "[" + props.substring(0, props.length() - 1) + "]";
		if (cfgRecord != null)
			props += "|" + cfgRecord.hashCode();
		String ret = "CfgHandle@" + hashCode() + " " + getName() + props + ": ";
		CfgHandle upTheTree = getParent();
		while (upTheTree != null) {
			ret += " > " + upTheTree.getName() + "|" + upTheTree.hashCode();
			upTheTree = upTheTree.getParent();
		}
		return ret;
	}

	@Override
	public String toString() {
		if (!isPrimary) {
			assert(getPrimary() != null);
			return name + " => " + getPrimary().getPath();
		}
		if (cfgRecord == null)
			return name + " [no record]";
		return name + " [" + cfgRecord.type + "] @" + hashCode();
	}

	/**
	 * @return whether this record or one of the children's records had an
	 *         obsolete ID in its definition.
	 */
	public boolean needsFix() {
		if (cfgRecord.hadObsoleteID())
			return true;
		if (children == null)
			return false;
		for (CfgHandle c : children)
			if (c.needsFix())
				return true;
		return false;
	}

	/**
	 * @param xml
	 *            whether XML (true) or HTML (false) shall be returned
	 * @return the definitions of this branch formatted as HTML list or XML.
	 */
	public String getConfigurationHtml(boolean xml) {
		String ret = "";
		ret = getDefStrFormatted(this, ret, xml);
		return ret;
	}

	/**
	 * Get the configuration of all children and, if a file path is given,
	 * write it to that file.
	 * 
	 * @param filepath
	 *            the file to write to or <code>null</code> to return the
	 *            configuration
	 * @param charset
	 *            the charset of the file
	 * @param fullBranch
	 *            whether the children shall be added with their full branches
	 * @param getUserConfig
	 *            whether only the user configuration shall be collected
	 * @return the configuration if no file path is given, else an empty string
	 *         on success or an error message. <code>null</code> for a
	 *         non-primary or a handle without record.
	 */
	public String getOrWriteConfiguration(String filepath, String charset, boolean fullBranch, boolean getUserConfig) {
		if (!isPrimary)
			return null;
		if (cfgRecord == null)
			return null;
		String configuration = "";
		// Paths are relative to this handle, so the text can be fed back into buildConfiguration
		// of this handle.
		for (CfgHandle child : children)
			configuration = addConfigString(configuration, this, child, this, fullBranch, getUserConfig, false);
		if (filepath == null)
			return configuration;
		File f = new File(filepath);
		if (f.exists() && !f.canWrite())
			return PREFIX_FAIL + "ERROR: can't write to " + filepath;
		if (f.isDirectory())
			return PREFIX_FAIL + "ERROR: " + filepath + " is directory.";
		if (TextResource.setContents(new File(filepath), configuration, charset, false))
			return "";
		return PREFIX_FAIL + "ERROR: unspecified error when trying to write " + filepath;
	}

	/**
	 * Build the full configuration of all children expanding all links
	 * underneath. Each element is stored with its path relative to this handle.
	 * 
	 * @return the configuration or <code>null</code> for a non-primary or a
	 *         handle without record.
	 */
	public String getConfigurationWithLinksResolved() {
		if (!isPrimary)
			return null;
		if (cfgRecord == null)
			return null;
		CfgHandle topNode = this;
		String configuration = "";
		for (CfgHandle child : children)
			configuration = addConfigString(configuration, topNode, child, topNode, true, false, true);
		return configuration;
	}

	/**
	 * Add a configuration definition directly to this branch element.
	 * 
	 * @param nameOrNames
	 *            The name of the new item in the branch configuration, or a
	 *            comma separated list of names, the further ones becoming
	 *            aliases.
	 * @param definition
	 *            the full definition string including type indication and
	 *            parameter settings.
	 * @param successor
	 *            the successor among the children. Null for "end of children".
	 * @return the handle of the new child or the child with the same name.
	 */
	public CfgHandle configureChild(String nameOrNames, String definition, String successor){
		return configureChild(nameOrNames, definition, successor, false, 0);
	}

	/**
	 * Configure a child element. If a child with the name exists, its record is
	 * rebuilt from the definition. For a non-primary the call is forwarded to
	 * the primary.
	 * 
	 * @param nameOrNames
	 *            child name or comma separated names. The first name gets the
	 *            new record, the further ones become hidden transient aliases.
	 * @param definition
	 *            The definition of the child element
	 * @param successor
	 *            the successor among the children. Null for "end of children".
	 * @param isNative
	 *            Normally false, except for creation time of native objects.
	 * @param mode
	 *            0 - all configuration, 1 - only items, no links, 2 - only
	 *            links
	 * @return the handle of the new child or the child with the same name, or
	 *         <code>null</code> if nothing was configured.
	 */
	private CfgHandle configureChild(String nameOrNames, String definition, String successor, boolean isNative, int mode) {
		assert(getPrimary() != null);
		if (!isPrimary)
			return getPrimary().configureChild(nameOrNames, definition, successor, isNative, mode);
		
		// find out the parent update policy first. The definition may not be parsed 
		// completely as the record may contain a link, not an own item.
		int parentUpdatePolicy = CfgUpdater.getParentUpdatePolicyForDefinition(definition);

		String[] namesSplit = nameOrNames.split(",");
		CfgHandle retChild = null;
		int childIndex = positionOfName(namesSplit[0]);
		ItemFactory.Item item = ItemFactory.getTypeForDefinition(definition);
		// A link line carries "[LINK id,absolute target path]" as written by getDefinition.
		// Element 1 is therefore resolved from the root, not from this handle.
		if (item == ItemFactory.FrameworkItem.LINK) {
			// get the handle and the children of it
			if (mode == 0 || mode == 2) {
				Vector<String> def = (Vector<String>) UFormatter.parse(definition.substring(1), DataType.STRING_VECTOR);
				assert(def != null);
				CfgHandle primaryAtTarget = getHandle(def.elementAt(1), false);
				if (primaryAtTarget == null) {
					System.out.println("#ERROR CfgHandle.configureChild(): Failed to add link: " + def.elementAt(1)
							+ ". Target not found.");
				} else {
					// add or replace
					if (childIndex >= 0){
						// An existing child is replaced by a link only when it has the same type
						// as the target. Otherwise nothing changes and null is returned.
						if (this.getChild(namesSplit[0]).getType() != primaryAtTarget.getType()){
							System.out.println("#ERROR CfgHandle.configureChild(): Failed to replace object by link. Types do not match. Nothing changed.");
							return retChild;
						}else{
							removeChildByName(namesSplit[0], true);							
						}
					}
					int successorIndex = (successor == null) ? children.size() : positionOfName(successor);
					// Passing the target's record makes the new handle a docking handle. It takes
					// over the target's parent update policy, not the one parsed from the
					// definition.
					retChild = new CfgHandle(namesSplit[0], this, primaryAtTarget.cfgRecord, 
							isNative, primaryAtTarget.parentUpdatePolicy, successorIndex);
					retChild.setCfgRecord(primaryAtTarget.cfgRecord);
					children.add(successorIndex, retChild);
				}
			}
		} else {
			if (mode == 0 || mode == 1) {
				for (int i = 0; i < namesSplit.length; i++) {
					// The first name gets the record. Each further name gets a handle sharing that
					// record, marked transient so it is not exported, and hidden.
					childIndex = positionOfName(namesSplit[i]);
					if (childIndex >= 0) {
						// replace in existing object
						retChild = (CfgHandle) handleNode.getChildNodeAt(childIndex).getUserObject();
						// An existing child keeps its handle, node and children. Only the record
						// is rebuilt from the new definition.
						retChild.cfgRecord.buildFromDefinition(definition);
						if (isNative)
							retChild.setNativeDefault();
					} else {
						// add new child
						int successorIndex = (successor == null) ? handleNode.getChildCount() : positionOfName(successor);
						// successorIndex is taken from the node list. The node list and children
						// are kept parallel, so the same index is used for both.
						if (i == 0) {
							// add new child with item
							retChild = new CfgHandle(namesSplit[0], this, null, isNative, parentUpdatePolicy, successorIndex);
							
							// set the type of the cache
							ItemFactory.Item type = ItemFactory.getTypeForDefinition(definition);
							if (type instanceof DataType)
								retChild.cache = new TypeDoublet((DataType) type);
							else
								retChild.cache = new TypeDoublet(DataType.STRING);

							retChild.setCfgRecord(new CfgRecord(retChild, definition));
							if ((this.getConfiguredItem() instanceof CfgItem.Extendable)){
								((CfgItem.Extendable)this.getConfiguredItem()).onItemConfigAdded(retChild);
							}
						} else {
							// add new child as alias, share the record
							CfgRecord aliasRecord = retChild.cfgRecord;
							retChild = new CfgHandle(namesSplit[i], this, aliasRecord, false, parentUpdatePolicy,
									successorIndex);
							retChild.setCfgRecord(aliasRecord);
							retChild.setTransient(true);
							retChild.setEditMode(0);
						}
						if (successorIndex > children.size()) {
							// for debugging: will lead to an index exception
							System.out.println("successorIndex > children.size(): " + successorIndex);
						}
						children.add(successorIndex, retChild);
					}
				}
			}
		}

		// with parent update policy 0 the cache is updated immediately
		if (parentUpdatePolicy == 0 && retChild != null) {
			retChild.updateCache();
		}

		return retChild;
	}

	/**
	 * Configure a branch, by using an ItemFactory item.
	 * 
	 * @param name
	 *            the Name. If <code>null</code> a unique name is built from
	 *            the type.
	 * @param type
	 *            the ItemFactory item which is used for the configuration.
	 * @param successor
	 *            the successor among the children.
	 * @return the new configured child or null
	 */
	public CfgHandle configureChild(String name, ItemFactory.Item type, String successor) {
		String nameToUse = (name == null) ? uniqueName(type.toString().toLowerCase(Locale.US)) : name;
		return configureChild(nameToUse, type.getDefaultDefinition(), successor, false, 0);
	}

	/**
	 * Create a new child from a definition string. Copying the definition,
	 * instead of creating the definition from the ItemFactory item, transfers
	 * also the MIN and MAX values. The ParentUpdatePolicy is parsed from the
	 * definition.
	 * 
	 * @param name
	 *            the name, which will be made unique. If <code>null</code> it
	 *            is built from the type.
	 * @param definition
	 * @param successor
	 * @return the child with the configuration
	 */
	public CfgHandle createChild(String name, String definition, String successor) {
		ItemFactory.Item type = ItemFactory.getTypeForDefinition(definition);
		String nameToUse = (name == null) ? uniqueName(type.toString().toLowerCase(Locale.US)) : uniqueName(name);
		return configureChild(nameToUse, definition, successor, false, 0);
	}

	/**
	 * Return a name for a child configuration item that is not yet existing
	 * among the names of the children. The name is created like "name" + "$" +
	 * i.
	 * 
	 * @param nameToCheck
	 *            a name for a child. If the name is free, it is returned.
	 *            Otherwise a name with a suffix is returned.
	 * @return the unique name as described above. The search stops at index
	 *         16192.
	 */
	public String uniqueName(String nameToCheck) {
		if (positionOfName(nameToCheck) < 0)
			return nameToCheck;

		// An existing "$" suffix is cut before numbering. Example: if "gain" and "gain$1" are
		// taken, both "gain" and "gain$1" lead to "gain$2". A leading "$" is not cut.
		nameToCheck = (nameToCheck.indexOf("$") > 0) ? nameToCheck.split("\\$", 2)[0] : nameToCheck;
		int nameI = 1;
		String testName = nameToCheck + "$" + nameI;
		// The search ends at MAX_ELEMENTS_OF_NAME_VECTOR, and that candidate is returned without a
		// further check.
		while (positionOfName(testName) >= 0 && nameI < MAX_ELEMENTS_OF_NAME_VECTOR) {
			nameI++;
			testName = nameToCheck + "$" + nameI;
		}
		return testName;
	}

	private boolean hasUserCfgChildren() {
		if (isUser) {
			return true;
		} else {
			if (hasChildren()) {
				for (CfgHandle childCfg : getChildren()) {
					if (childCfg.hasUserCfgChildren())
						return true;
				}
			}
			return false;
		}
	}

	/**
	 * Get the path of this handle relative to a top handle.
	 * 
	 * @param topHandle
	 *            the handle that the path has to be relative to
	 * @param followLinks
	 *            whether the path may lead through links up to the top handle
	 * @return the rel. path string with elements beneath topHandle, without top
	 *         name, separator ".". Empty for the root.
	 */
	private String getRelativePath(CfgHandle topHandle, boolean followLinks) {
		if (handleNode.getParentNode() == null)
			return "";
		if (followLinks) {
			/*
			 * not necessarily a straight line up to the top handle, the path
			 * may lead through links.
			 */
			Vector<CfgHandle> pathV = findPathUpTo(topHandle);
			// pathV starts at the parent and ends at topHandle, so prepending gives
			// "top.p1...pn.". Example: pathV [p, top] gives "top.p.", which is then cut to "p."
			// plus this name. No path found gives "".
			String path = "";
			if (pathV != null && !pathV.isEmpty()) {
				for (CfgHandle cp : pathV) {
					path = cp.getName() + "." + path;
				}
				path = path.substring(topHandle.getName().length() + 1) + this.getName();
			}
			return path;
		} else {
			UNodeIF topNode = topHandle.handleNode;
			String path = this.getName();
			UNodeIF ancestor = handleNode.getParentNode();
			while (ancestor != null) {
				// The walk stops below topHandle, so its name is not part of the result. If
				// topHandle is not an ancestor, the path runs up to and includes the root name.
				if (ancestor == topNode)
					break;
				path = ((CfgHandle) ancestor.getUserObject()).getName() + "." + path;
				ancestor = ancestor.getParentNode();
			}
			return path;
		}
	}

	/**
	 * Get the handle that holds the configuration record, i.e. the first
	 * handle of the record.
	 * 
	 * @return the primary CfgHandle for the configuration or <code>null</code>
	 *         if there is no record.
	 */
	private CfgHandle getPrimary() {
		return (cfgRecord == null) ? null : cfgRecord.handles.firstElement();
	}

	/**
	 * Assign the record, set the native default and initialize the cache. For
	 * non-aliases the native set is built and the update triggered, aliases
	 * have no cache.
	 * 
	 * @param cfgRecord
	 */
	private void setCfgRecord(CfgRecord cfgRecord) {
		this.cfgRecord = cfgRecord;
		// The native default is taken from the value the record has at assignment time.
		setNativeDefault();
		// A data type record without a cache gets a typed cache and needs no item update. An item
		// record gets a STRING cache and is initialized.
		if (!isAlias && (this.cache == null)) {
			if (cfgRecord.type instanceof DataType)
				this.cache = new TypeDoublet((DataType) cfgRecord.type);
			else {
				this.cache = new TypeDoublet(DataType.STRING);
				initNativeSetAndUpdate(this);
			}
		} else if (!isAlias)
			initNativeSetAndUpdate(this);
		else
			this.cache = null;
	}

	/**
	 * Add a record to the undo queue of the root.
	 * 
	 * @param cfgToAdd
	 */
	private void addToUndoQueue(CfgRecord cfgToAdd) {
		undoSequence.add(cfgToAdd);
	}

	/**
	 * Take the last record from the undo queue and call the undo on its
	 * parameter. Only available at the root.
	 * 
	 * @return the result message
	 */
	public String undoLastChange() {
		if (undoSequence == null)
			return PREFIX_FAIL + "FAILED: tried to call for a configuration handle which is not root..";
		if (undoSequence.isEmpty())
			return PREFIX_FAIL + "FAILED: undo sequence is empty.";
		// The newest change is undone first. The queue holds one entry for every stored change.
		CfgRecord undoCfgRecord = undoSequence.lastElement();
		undoSequence.remove(undoSequence.size() - 1);
		return undoCfgRecord.recordUndoLastChange();
	}

	/**
	 * Copy the previous value of the parameter history to the cache and notify
	 * the event parents. For an alias the call is forwarded to the primary.
	 */
	private void updateCacheUndo() {
		if (isAlias) {
			getPrimary().updateCacheUndo();
			return;
		}
		DataType dt = cfgRecord.parameter.history.t();
		TypeDoublet.ObjectWithHistory owh = cfgRecord.parameter.history.owh();
		Object previous = owh.previous();
		cache.o(TypeDoublet.clone(dt, previous));

		triggerItemChangedEvent();
	}

	/**
	 * The native default value. <code>null</code> if the handle is neither
	 * native nor has a configured item.
	 */
	private TypeDoublet nativeDefault;

	/**
	 * Fix the nativeDefault to the current value of the parameter.
	 */
	private void setNativeDefault() {
		// Only native handles and handles with an item keep a default. For all others it stays
		// null.
		nativeDefault = (!isNative && (cfgRecord.configuredItem == null)) ? null : new TypeDoublet(
				cfgRecord.parameter.history.t(),
				TypeDoublet.clone(cfgRecord.parameter.history.t(), cfgRecord.parameter.history.o()));
	}

	/**
	 * Populate the native configuration of a configurable item class as
	 * children of this handle.
	 * 
	 * @param nc
	 *            the array which receives the handles of the native
	 *            configuration parameters, in the order of the parameters.
	 * @param nativeParameters
	 *            the native parameters, each providing a "name=definition"
	 *            string.
	 */
	public void buildNativeConfiguration(CfgHandle[] nc, CfgNativeParameter[] nativeParameters) {
		ncBusy(1);
		int i = 0;
		for (CfgNativeParameter np : nativeParameters) {
			// The name is split at the first "=" only, so the definition may contain "=". nc must
			// hold at least nativeParameters.length entries and is filled in parameter order.
			String[] nvp = np.getDefinition().split("=", 2);
			String nameToUse = uniqueName(nvp[0]);
			// isNative true fixes the native default of an existing child to the new definition's
			// value.
			nc[i] = configureChild(nameToUse, nvp[1], null, true, 0);
			i++;
		}
		ncBusy(0);
	}

	/**
	 * Set the values of the given native configuration handles and of this
	 * handle back to their native defaults.
	 * 
	 * @param nativeConfiguration
	 */
	public void restoreNativeDefaults(CfgHandle[] nativeConfiguration) {
		for (int i = 0; i < nativeConfiguration.length; i++) {
			if (nativeConfiguration[i].cfgRecord != null)
				nativeConfiguration[i].cfgRecord.setValueToNativeDefault();
		}
		// Each record is reset to the default kept by its own primary handle.
		this.cfgRecord.setValueToNativeDefault();
	}

	// =============================================================================
	// access to children
	// =============================================================================

	/**
	 * @param childName
	 *            the name of the child which is looked for
	 * @return the handle for the child, or <code>null</code>
	 */
	public CfgHandle getChild(String childName) {
		if (!isPrimary) {
			assert(getPrimary() != null);
			return getPrimary().getChild(childName);
		} else {
			int childPosition = positionOfName(childName);
			return (childPosition >= 0) ? (CfgHandle) handleNode.getChildNodeAt(childPosition).getUserObject() : null;
		}
	}

	/**
	 * @param extra
	 *            the name of the child which is to be removed
	 * @param removeNativeToo
	 *            whether native children may be removed too
	 * @return true if successful
	 */
	public boolean removeChildByName(String extra, boolean removeNativeToo) {
		CfgHandle toRemove = getChild(extra);

		if (toRemove == null)
			return false;
		else if ((toRemove.isNative == true) && (removeNativeToo == false))
			return false;
		else {
			// Other handles of the record stay in place. Only a primary disposes the record's item
			// and parameter.
			toRemove.cfgRecord.handles.remove(toRemove);
			handleNode.removeNode(toRemove.getNode());
			children.remove(toRemove);
			if (toRemove.isPrimary)
				toRemove.dispose();
			return true;
		}
	}

	/**
	 * Remove all children of this handle.
	 * @param removeNativeToo whether native children shall be removed too.
	 */
	public void removeChildren(boolean removeNativeToo) {
		if (!isPrimary) {
			assert(getPrimary() != null);
			getPrimary().removeChildren(removeNativeToo);
		} else {
			int childIndex = 0;
			while (childIndex < children.size()) {
				CfgHandle child = children.elementAt(childIndex);
				// The index advances only for kept children, because a removal shifts the
				// following children down.
				if (child.isNative & !removeNativeToo) {
					childIndex++;
					continue;
				} else {
					child.cfgRecord.handles.remove(child);
					handleNode.removeNode(child.getNode());
					children.remove(child);
					if (child.isPrimary)
						child.dispose();
				}
			}
		}
	}

	/**
	 * Remove this configuration recursively with all subordinates, disposing
	 * the items and parameters. Nothing happens for non-primaries.
	 */
	public void dispose() {
		if (!isPrimary)
			return;
		// Children are disposed before the record, so the whole subtree releases its items.
		for (CfgHandle child : children)
			child.dispose();
		cfgRecord.disposeItemAndParameter();
		if (handleNode.getParentNode() != null)
			handleNode.getParentNode().removeNode(handleNode);
		handleNode.setUserObject(null);
		// The vector is cleared only after the loop, since each child's dispose changes only the
		// node tree.
		children.removeAllElements();
	}

	/**
	 * Call updateCacheUndo() for a list of cfgHandles.
	 * 
	 * @param updated
	 */
	void updateCfgCachesUndo(ArrayList<CfgHandle> updated) {
		for (CfgHandle c : updated)
			c.updateCacheUndo();
	}

	/**
	 * Update the caches of the children and, if there is an item, of this.
	 * 
	 * @return a list of all changed handles or <code>null</code> for a
	 *         non-primary
	 */
	ArrayList<CfgHandle> updateCfgCaches() {
		if (!isPrimary)
			return null;
		ArrayList<CfgHandle> updated = new ArrayList<CfgHandle>();
		for (int i = 0; i < getChildren().size(); i++) {
			CfgHandle c = getChildren().elementAt(i);
			if (c.updateCache())
				updated.add(c);
		}

		if (hasItem() && updateCache())
			updated.add(this);
		return updated;
	}

	/**
	 * Setting a native parameter by finding the child of that name.
	 * 
	 * @param nativeParameter
	 * @param valueString
	 */
	public void setValueByString(CfgNativeParameter nativeParameter, String valueString) {
		CfgHandle child = getChild(nativeParameter.toString());
		if (child != null)
			child.setValueByString(valueString);
	}

	/**
	 * Setting the value parameter by a string.
	 * 
	 * @param valueString
	 *            the String representation of the parameter value.
	 * @return the result message, prefixed by one of the PREFIX_ codes.
	 */
	public String setValueByString(String valueString){
		if (!isPrimary) {
			assert(getPrimary() != null);
			return getPrimary().setValueByString(valueString);
		} else if (cfgRecord == null) {
			return PREFIX_FAIL + "ERROR: no parameter to be set for jackRoot";
		} else if (cfgRecord.parameter == null) {
			return PREFIX_INFO + "INFORMATION: no parameter to be set for " + getPath();
		} else {
			String res = cfgRecord.setValueByString(valueString);
			// Only under policy 0 is the event sent here. The other policies reach the event
			// parents through the updater.
			if (!res.startsWith(PREFIX_FAIL) && (parentUpdatePolicy == 0))
				triggerItemChangedEvent();
			return res;
		}
	}

	/**
	 * Set the item last modified timestamp of the record to now.
	 */
	void setItemLastModified() {
		cfgRecord.itemLastModified = System.currentTimeMillis();
	}

	/**
	 * @return The List of children, for a non-primary those of the primary.
	 */
	public Vector<CfgHandle> getChildren() {
		if (!isPrimary) {
			assert(getPrimary() != null);
			return getPrimary().getChildren();
		} else
			return children;
	}

	/**
	 * Resolve a CfgHandle from an absolute or relative configuration name path.
	 * 
	 * @param path
	 *            the relative or absolute path
	 * @param isRelative
	 *            if <code>true</code> the path is resolved relative to this
	 *            handle. Otherwise the first element is the name of the root.
	 * @return the handle for the path or <code>null</code>
	 */
	public CfgHandle getHandle(String path, boolean isRelative) {
		if (path.isEmpty())
			return null;
		CfgHandle child;
		if (isRelative)
			child = getChild(firstName(path));
		else {
			// The first element of an absolute path must be the root name, compared
			// case-insensitively.
			child = getRoot();
			if (!firstName(path).equalsIgnoreCase(child.name))
				return null;
		}
		String remainder = remainder(path);
		while (!remainder.isEmpty() && child != null) {
			child = child.getChild(firstName(remainder));
			remainder = remainder(remainder);
		}
		// Null if any element is missing, so a partly resolved path never returns an intermediate
		// handle.
		return (remainder.isEmpty()) ? child : null;
	}

	/**
	 * Return the existing comment within the handle if any or an adequately
	 * formatted and commented version of it.
	 * 
	 * @param mode
	 *            0 for plain text, 1 for configuration comment lines, 2 for
	 *            HTML
	 * @return the comment
	 */
	public String getComment(int mode) {
		switch (mode) {
		case 0:
			return (comment == null) ? "" : comment;
		case 1:
		case 2:
			if ((comment != null) && !comment.isEmpty()) {
				String cStr = "";
				for (String l : comment.split("\n"))
					if (mode == 1)
						cStr += "#!--" + l + "\n";
					else
						cStr += "<font color=\"#A000A0\"><i>" + "#!--" + l + "</i></font>" + HTML_LINE_BREAK;
				return cStr;
			} else
				return "";
		default:
			return "";
		}
	}

	/**
	 * @param name
	 *            the name of the searched child
	 * @return the index or -1 if not found
	 */
	private int positionOfName(String name) {
		for (int i = 0; i < handleNode.getChildCount(); i++) {
			CfgHandle childHandle = (CfgHandle) handleNode.getChildNodeAt(i).getUserObject();
			// Names are matched case-insensitively, so "Gain" and "gain" cannot coexist under one
			// parent.
			if (childHandle.getName().equalsIgnoreCase(name))
				return i;
		}
		return -1;
	}

	/**
	 * @return the number of children
	 */
	public int getChildCount() {
		if (!isPrimary) {
			assert(getPrimary() != null);
			return getPrimary().getChildCount();
		} else
			return handleNode.getChildCount();
	}

	/**
	 * @return infomation, if it has children
	 */
	public boolean hasChildren() {
		if (!isPrimary) {
			assert(getPrimary() != null);
			return getPrimary().hasChildren();
		} else
			return (handleNode.getChildCount() > 0);
	}

	// =============================================================================
	// interaction with items
	// =============================================================================

	/**
	 * Register an event parent which is notified when the item changes. Double
	 * registration is ignored.
	 * 
	 * @param eventParent
	 */
	public void registerParent(EventParent eventParent) {
		// Duplicates are detected by equals, while unregisterParent removes by identity.
		if (eventParents.indexOf(eventParent) >= 0)
			return;
		eventParents.add(eventParent);
	}

	/**
	 * Unregister a parent item
	 * 
	 * @param eventParent
	 */
	public void unregisterParent(EventParent eventParent) {
		for (int i = 0; i < eventParents.size(); i++) {
			if (eventParents.elementAt(i) == eventParent) {
				eventParents.remove(i);
				return;
			}
		}
	}

	/**
	 * Notify all registered event parents of an item change.
	 */
	public void triggerItemChangedEvent() {
		if (eventParents.isEmpty())
			return;
		// One event object is shared by all event parents of this notification.
		UEventIF e = (UEventIF) ItemFactory.getInstance().getNewItem(Jack.bundle("type", 8), Jack.GuiItem.EVENT);
		for (int i = 0; i < eventParents.size(); i++) {
			eventParents.elementAt(i).occured(this, e);
		}
	}

	/**
	 * Copy the item last modified timestamp of the record to the cache.
	 * 
	 * @return whether the timestamp changed.
	 */
	private boolean updateItemLastModifiedCache() {
		if (isAlias) {
			assert(getPrimary() != null);
			return getPrimary().updateItemLastModifiedCache();
		}
		if (cacheItemLastModified == cfgRecord.itemLastModified) {
			return false;
		} else {
			cacheItemLastModified = cfgRecord.itemLastModified;
			return true;
		}
	}

	private long cacheItemLastModified;

	/**
	 * Copy the current parameter value to the cache, if it differs, and notify
	 * the event parents. For an alias the call is forwarded to the primary.
	 * 
	 * @return whether a change was made, either of the value or of the item
	 *         last modified timestamp
	 */
	boolean updateCache() {
		if (isAlias) {
			assert(getPrimary() != null);
			return getPrimary().updateCache();
		}
		if (cfgRecord.parameter == null)
			return false;

		if (cfgRecord.parameter.history == null)
			return false;

		DataType dt = cfgRecord.parameter.history.t();
		Object newObject = cfgRecord.parameter.history.o();
		// The cache is written only when the value differs, so an unchanged value raises no event
		// and only the timestamp may change.
		boolean equal = UCompare.compare(newObject, dt, 0, cache.o(), cache.t());
		if (equal) {
			return updateItemLastModifiedCache();
		} else {
			cache.t(dt);
			cache.o(TypeDoublet.clone(dt, newObject));
			triggerItemChangedEvent();
			updateItemLastModifiedCache();
			return true;
		}
	}

	/**
	 * React on a changed parameter value according to the parent update
	 * policy: either hand it to the updater or set the cache directly.
	 * 
	 * @param newValue
	 *            the new value
	 */
	private void parameterChanged(TypeDoublet newValue) {
		if (isAlias) {
			assert(getPrimary() != null);
			getPrimary().parameterChanged(newValue);
		}
		// Policies 1 and 2 go through the updater, which refreshes the cache later. Policies 0 and
		// 3 write the cache at once, without an event.
		if (parentUpdatePolicy != 0 && parentUpdatePolicy != 3) {
			if (parentUpdatePolicy == 1) {
				if (hasItem())
					jack.updater().update(this);
				else
					jack.updater().triggerParentUpdate(this);
			} else if (parentUpdatePolicy == 2) {
				if (hasItem())
					jack.updater().update(this);
				jack.updater().triggerParentUpdate(this);
			}
		} else {
			cache.t(newValue.t());
			cache.o(newValue.o());
		}
	}

	private class Parameter {
		final TypeDoublet history;
		TypeDoublet min;
		TypeDoublet max;
		final CfgRecord parentRecord;
		final TypeDoublet.ObjectWithHistory owh;

		Parameter(DataType type, String initial, String min, String max, CfgRecord parentRecord) {
			this.parentRecord = parentRecord;
			this.owh =  new TypeDoublet.ObjectWithHistory(10);
			this.history = new TypeDoublet(type, owh);
			initByStrings(initial, min, max, type);
		}

		void initByStrings(String initial, String min, String max, DataType type) {
			// A type change clears the value history, so undo cannot go back to values of the old
			// type.
			if (type != this.history.t()) {
				owh.clear();
				history.t(type);
			}
			if (!type.useMinMax()) {
				this.min = UFormatter.parseTD("", type.dbt());
				this.max = UFormatter.parseTD("", type.dbt());
			} else {
				if (min == null)
					this.min = UFormatter.parseTD(type.getDefaultMin(), type.dbt());
				else
					this.min = UFormatter.parseTD(min, type.dbt());
				if (max == null)
					this.max = UFormatter.parseTD(type.getDefaultMax(), type.dbt());
				else
					this.max = UFormatter.parseTD(max, type.dbt());
			}
			setValue(initial);
		}

		String setValue(String valueString) {
			DataType t = history.t();

			// parse the value string
			TypeDoublet setter = UFormatter.parseTD(valueString, t);
			return setValue(setter);
		}

		/**
		 * Set the value. Values of the min-max types are bounded to min and
		 * max. Values equal to the current value are not stored.
		 * 
		 * @param value
		 *            the new value to be set
		 * @return the result message, prefixed by one of the PREFIX_ codes.
		 */
		String setValue(TypeDoublet value) {
			DataType t = history.t();

			// check for MIN MAX case and if necessary apply MIN and MAX bounds
			// (DATE TIME, INT, REAL, RANGE, COMPLEX, COLOR)
			if (!t.isVector() && ((t == DataType.DATE) || (t == DataType.DATE_TIME) || (t == DataType.INT)
					|| (t == DataType.COLOR) || (t == DataType.REAL) || (t == DataType.RANGE) || (t == DataType.COMPLEX))) {
				// A null value is stored without checking bounds and without an entry in the undo
				// queue.
				if (value.o() == null) {
					// just nulling the value
					owh.put(null, t, (short) 0, System.currentTimeMillis());
					parentRecord.parameterChanged(new TypeDoublet(t));
				} else {
					// Apply min and max boundaries
					if (UCompare.compare(value, 3, min)) {
						// Values out of bounds are replaced by the bound and returned as a
						// warning. The bound is stored without an entry in the undo queue.
						owh.put(min.o(), t, (short) 0, System.currentTimeMillis());
						parentRecord.parameterChanged(TypeDoublet.clone(min));
						return PREFIX_WARN + "WARNING: value too small. Set to min value.";
					}

					if (UCompare.compare(value, 2, max)) {
						owh.put(max.o(), t, (short) 0, System.currentTimeMillis());
						parentRecord.parameterChanged(TypeDoublet.clone(max));
						return PREFIX_WARN + "WARNING: value too large. Set to max value.";
					}
				}
			}

			// put - only if not equal.
			if (UCompare.compare(value.o(), t, 0, owh.getValue(0), t)) {
				// Nothing is stored and no handle is notified when the value equals the newest
				// entry.
				return PREFIX_INFO + "INFO: CfgRecord value equal to previously set value.";
			}

			// Every stored change adds the record once more to the root's undo queue.
			// undoLastChange at the root pops one entry per change.
			owh.put(value.o(), t, (short) 0, System.currentTimeMillis());

			// add to the undo queue of the root of the primary handle.
			parentRecord.handles.firstElement().getRoot().addToUndoQueue(parentRecord);

			parentRecord.parameterChanged(value);

			return PREFIX_DONE + "DONE";
		}

		String undoLastChange() {
			DataType t = history.t();
			// The last remaining entry is never undone.
			if (owh.getSize() == 1)
				return PREFIX_INFO + "INFO: No more previous values in record for undo.";
			owh.undoLastPut();
			parentRecord.parameterChanged(new TypeDoublet(t, owh.o()));
			return PREFIX_DONE + "DONE";
		}

		void setDataType(DataType dt) {
			if (dt == history.t())
				return;
			// Between two min/max types the current bounds are carried over. Otherwise the new
			// type's default bounds are used. The value is formatted in the old type and parsed in
			// the new one.
			if (dt.useMinMax() && history.t().useMinMax()) {
				initByStrings(UFormatter.format(history), UFormatter.format(min), UFormatter.format(max), dt);
			} else {
				initByStrings(UFormatter.format(history), dt.getDefaultMin(), dt.getDefaultMax(), dt);
			}
		}
	}

	public long longValue() {
		if (isAlias) {
			assert(getPrimary() != null);
			return getPrimary().longValue();
		} else if (cache == null)
			return 0l;
		else
			return cache.longValue();
	}

	public Calendar calendarValue() {
		if (isAlias) {
			assert(getPrimary() != null);
			return getPrimary().calendarValue();
		} else if (cache == null) {
			// Without a value, the epoch (time 0) is returned instead of null.
			Calendar ret = GregorianCalendar.getInstance();
			ret.setTimeInMillis(0l);
			return ret;
		} else {
			Calendar ret = cache.calendarValue();
			if (ret == null) {
				ret = GregorianCalendar.getInstance();
				ret.setTimeInMillis(0l);
			}
			return ret;
		}
	}

	public double doubleValue() {
		if (isAlias) {
			assert(getPrimary() != null);
			return getPrimary().doubleValue();
		} else if (cache == null)
			return Double.NaN;
		else
			return cache.doubleValue();
	}

	public double[] cpxValue() {
		if (isAlias) {
			assert(getPrimary() != null);
			return getPrimary().cpxValue();
		} else if (cache == null)
			return new double[] { Double.NaN, Double.NaN };
		else {
			double[] ret = cache.cpxValue();
			return (ret == null) ? new double[] { Double.NaN, Double.NaN } : ret;
		}
	}

	public String stringValue() {
		if (isAlias) {
			assert(getPrimary() != null);
			return getPrimary().stringValue();
		}
		if (cache == null)
			return "";
		String ret = cache.stringValue();
		return (ret == null) ? "" : ret;
	}

	public Vector<Long> longVector() {
		if (isAlias) {
			assert(getPrimary() != null);
			return getPrimary().longVector();
		} else if (cache == null)
			return null;
		else
			return cache.longVector();
	}

	public Vector<Calendar> calendarVector() {
		if (isAlias) {
			assert(getPrimary() != null);
			return getPrimary().calendarVector();
		} else if (cache == null)
			return null;
		else
			return cache.calendarVector();
	}

	public Vector<Double> doubleVector() {
		if (isAlias) {
			assert(getPrimary() != null);
			return getPrimary().doubleVector();
		} else if (cache == null)
			return null;
		else
			return cache.doubleVector();
	}

	public Vector<double[]> cpxVector() {
		if (isAlias) {
			assert(getPrimary() != null);
			return getPrimary().cpxVector();
		} else if (cache == null)
			return null;
		else
			return cache.cpxVector();
	}

	public Vector<String> stringVector() {
		if (isAlias) {
			assert(getPrimary() != null);
			return getPrimary().stringVector();
		} else if (cache == null)
			return null;
		else
			return cache.stringVector();
	}

	public boolean isNullValue() {
		if (isAlias) {
			assert(getPrimary() != null);
			return getPrimary().isNullValue();
		}
		return (cache == null) ? true : (cache.o() == null);
	}

	public boolean isNaN() {
		if (isAlias) {
			assert(getPrimary() != null);
			return getPrimary().isNaN();
		}
		return (cache == null) ? true : (cache.o() == null) ? true : ((cache.t().dst() == DataType.Dst.DOUBLE) && Double
				.isNaN((Double) cache.o()));
	}

	/**
	 * time stamp variant of the cfg cache.
	 * 
	 * @return the timestamp
	 */
	public long getItemLastModified() {
		return cacheItemLastModified;
	}

	public CfgItem getConfiguredItem() {
		if (isAlias) {
			assert(getPrimary() != null);
			return getPrimary().getConfiguredItem();
		}
		if (cfgRecord == null)
			return null;
		return (cfgRecord.configuredItem == null) ? null : cfgRecord.configuredItem;
	}

	public Jack getJack() {
		return jack;
	}

	public CfgHandle getRoot() {
		if (handleNode.getParentNode() == null)
			return this;
		else {
			UNodeIF ancestor = handleNode;
			while (ancestor.getParentNode() != null) {
				ancestor = ancestor.getParentNode();
			}
			return (CfgHandle) ancestor.getUserObject();
		}
	}

	public CfgHandle getParent() {
		UNodeIF parent = handleNode.getParentNode();
		return (parent == null) ? null : (CfgHandle) parent.getUserObject();
	}

	/**
	 * Get the parents of all handles which share the record of this handle.
	 * Without record, this is the single parent.
	 * 
	 * @return a vector of the parent handles, <code>null</code> for the root.
	 */
	public Vector<CfgHandle> getAllParents() {
		UNodeIF parentNode = handleNode.getParentNode();
		if (parentNode == null)
			return null;
		Vector<CfgHandle> ret = new Vector<CfgHandle>();
		if (cfgRecord != null) {
			for (CfgHandle handle : cfgRecord.handles) {
				CfgHandle parentHandle = handle.getParent();
				if (parentHandle != null)
					ret.add(handle.getParent());
			}
		} else
			ret.add(getParent());
		return ret;
	}

	public String getPath() {
		String path = this.getName();
		UNodeIF ancestor = handleNode.getParentNode();
		while (ancestor != null) {
			path = ((CfgHandle) ancestor.getUserObject()).getName() + "." + path;
			ancestor = ancestor.getParentNode();
		}
		return path;
	}

	public Vector<CfgHandle> findPathUpTo(CfgHandle ancestor) {
		// Null when the handle is its own ancestor. A null ancestor means the root.
		if (this == ancestor)
			return null;
		if (ancestor == null)
			ancestor = this.getRoot();
		Vector<CfgHandle> firstPath = new Vector<CfgHandle>();
		firstPath.add(this);
		Vector<Vector<CfgHandle>> allPaths = new Vector<Vector<CfgHandle>>();
		allPaths.add(firstPath);
		Vector<CfgHandle> ret = findAPathUpTo(allPaths, 0, ancestor);
		// The start handle is removed, so the result begins with the first parent.
		if (ret != null && !ret.isEmpty())
			ret.remove(0);
		return ret;
	}

	/**
	 * Find a path, possibly through any number of links, by recursively
	 * extending the path with the parents of its last handle. For each further
	 * parent, a copy of the path is added to the list of all paths.
	 * 
	 * @param allPathsSoFar
	 *            all paths found so far
	 * @param currentPathIndex
	 *            the index of the path to extend
	 * @param upTo
	 *            the handle at which the path shall end
	 * @return the first path found which ends at upTo, or <code>null</code>
	 */
	private static Vector<CfgHandle> findAPathUpTo(Vector<Vector<CfgHandle>> allPathsSoFar, int currentPathIndex,
			CfgHandle upTo) {
		// The parents of every handle sharing this record are searched depth first, so the path
		// may pass through aliases and docking handles.
		Vector<CfgHandle> parents = allPathsSoFar.elementAt(currentPathIndex).lastElement().getAllParents();
		if (parents != null) {
			Vector<CfgHandle> basePath = new Vector<CfgHandle>(allPathsSoFar.elementAt(currentPathIndex));
			for (int i = 0; i < parents.size(); i++) {
				// Branch out of the paths for the other parents
				if (i > 0) {
					// Further parents get a copy of the path, so the branches do not share one
					// vector.
					Vector<CfgHandle> nextPath = new Vector<CfgHandle>();
					nextPath.addAll(basePath);
					allPathsSoFar.add(nextPath);
					currentPathIndex = allPathsSoFar.size() - 1;
				}
				// check and extend the current path.
				allPathsSoFar.elementAt(currentPathIndex).add(parents.elementAt(i));
				// if upTo found, stop with this path, if not continue
				if (parents.elementAt(i) == upTo)
					return allPathsSoFar.elementAt(currentPathIndex);
				else {
					Vector<CfgHandle> newPath = findAPathUpTo(allPathsSoFar, currentPathIndex, upTo);
					if (newPath != null)
						if (upTo == newPath.lastElement())
							return newPath;
				}
			}
		}
		return null;
	}

	public int getParentUpdatePolicy() {
		return parentUpdatePolicy;
	}

	public String getName() {
		return name;
	}

	public UNodeIF getNode() {
		return handleNode;
	}

	public ItemFactory.Item getType() {
		if (isAlias) {
			assert(getPrimary() != null);
			return getPrimary().getType();
		}
		return (cfgRecord == null) ? null : cfgRecord.type;
	}

	/**
	 * Check whether this handle is based on a record
	 * 
	 * @return
	 */
	public boolean hasRecord() {
		if (isAlias) {
			assert(getPrimary() != null);
			return getPrimary().hasRecord();
		}
		return (cfgRecord != null);
	}

	/**
	 * Check whether this hande is based on an item.
	 * 
	 * @return
	 */
	public boolean hasItem() {
		if (isAlias) {
			assert(getPrimary() != null);
			return getPrimary().hasItem();
		}
		return (cfgRecord == null) ? false : (cfgRecord.configuredItem != null);
	}

	public boolean isNativeDefault() {
		if (isAlias) {
			assert(getPrimary() != null);
			return getPrimary().isNativeDefault();
		}
		if (!isNative)
			return false;
		else if ((cfgRecord.parameter == null) && (nativeDefault == null))
			return true;
		else if (cfgRecord.parameter == null)
			return false;
		else if ((cfgRecord.parameter.history == null) && (nativeDefault == null))
			return true;
		else if (cfgRecord.parameter.history == null)
			return false;
		// An empty current vector counts as equal to an empty or null default vector.
		if (cfgRecord.parameter.history.t().isVector()) {
			if (!nativeDefault.t().isVector())
				return false;
			// an empty current vector and an empty default vector are equal
			if (((cfgRecord.parameter.owh.getValue(0) == null) || ((Vector<Object>) cfgRecord.parameter.owh.getValue(0))
					.isEmpty()) && ((nativeDefault.o() == null) || ((Vector<Object>) nativeDefault.o()).isEmpty()))
				return true;
		}
		return UCompare.compare(cfgRecord.parameter.owh.getValue(0), cfgRecord.parameter.history.t(), 0,
				nativeDefault.o(), cfgRecord.parameter.history.t());
	}

	/**
	 * @return the string value of the native default or <code>null</code>
	 */
	public String getNativeDefault() {
		if (!isPrimary) {
			assert(getPrimary() != null);
			return getPrimary().getNativeDefault();
		} else
			return (nativeDefault == null) ? null : nativeDefault.stringValue();
	}

	/**
	 * @return whether this is a docking handle, i.e. a link to a primary in
	 *         another branch.
	 */
	public boolean isLink() {
		return isDocking;
	}

	/**
	 * @return whether the edit mode is EDIT_MODE_HIDDEN
	 */
	public boolean isHidden() {
		return (editMode == CfgHandle.EDIT_MODE_HIDDEN);
	}

	/**
	 * edit mode: the handle is not shown.
	 */
	public final static int EDIT_MODE_HIDDEN = 0;

	/**
	 * edit mode: the handle is shown read only.
	 */
	public final static int EDIT_MODE_READ = 1;

	/**
	 * edit mode: the value may be changed.
	 */
	public final static int EDIT_MODE_WRITE_VALUE = 2;

	/**
	 * edit mode: the value and the structure may be changed.
	 */
	public final static int EDIT_MODE_WRITE_STRUCTURE = 3;

	/**
	 * Set whether a parameter is transient or not. Transient handles are not
	 * added to the exported configuration.
	 * 
	 * @param isTransient
	 *            the value to be set
	 */
	public void setTransient(boolean isTransient) {
		this.isTransient = isTransient;
	}

	/**
	 * Set whether a parameter is a user parameter.
	 * 
	 * @param isUser
	 *            the value to be set
	 */
	public void setUser(boolean isUser) {
		this.isUser = isUser;
	}

	/**
	 * @return whether the parameter is a user parameter.
	 */
	private boolean isUser() {
		return isUser;
	}

	
	/**
	 * @return the edit mode, one of the EDIT_MODE_ codes.
	 */
	public int editMode(){
		return editMode;
	}

	/**
	 * busy indicator while the native configuration is built
	 */
	private boolean ncBusy = false;

	/**
	 * @param setBusy
	 *            0 to clear, positive to set, negative to just read the
	 *            indicator
	 * @return the busy indicator
	 */
	synchronized boolean ncBusy(int setBusy) {
		if (setBusy >= 0)
			ncBusy = setBusy != 0;
		return ncBusy;
	}

	/**
	 * @param editMode
	 *            one of the EDIT_MODE_ codes above.
	 */
	public void setEditMode(int editMode) {
		this.editMode = editMode;
	}

	/**
	 * the edit mode, one of the EDIT_MODE_ codes.
	 */
	private int editMode = CfgHandle.EDIT_MODE_WRITE_STRUCTURE;

	/**
	 * Transient handles are not added to the exported configuration.
	 */
	private boolean isTransient = false;

	/**
	 * whether the handle belongs to the user configuration.
	 */
	private boolean isUser = false;

	/**
	 * @return the current holder of the record lock or <code>null</code>.
	 */
	Object getLock() {
		return cfgRecord.lock;
	}

	/**
	 * Acquire or release the record lock. A lock held for more than 5 seconds
	 * causes a warning, and 30 seconds after that warning the lock is handed to
	 * the new requester.
	 * 
	 * @param get
	 *            whether the lock shall be acquired. If this is set to
	 *            <code>false</code> then the lock of the caller is freed.
	 * @param caller
	 *            the object which holds the lock
	 * @return whether the lock was acquired or released.
	 */
	synchronized boolean lock(boolean get, Object caller) {
		// The lock is free, so the caller takes it and the warning timer restarts.
		if (get && (cfgRecord != null) && (cfgRecord.lock == null)) {
			cfgRecord.lock = caller;
			cfgRecord.lockedAt = System.currentTimeMillis();
			cfgRecord.lockedFirstWarning = 0l;
			return true;
		} else if (!get && (cfgRecord != null) && (cfgRecord.lock == caller)) {
			// Only the current holder can release. A release by anybody else returns false.
			cfgRecord.lock = null;
			cfgRecord.lockedAt = 0l;
			cfgRecord.lockedFirstWarning = 0l;
			return true;
		} else if (get && (cfgRecord != null) && (cfgRecord.lockedFirstWarning == 0l)
				&& ((System.currentTimeMillis() - cfgRecord.lockedAt) > 5000l)) {
			// If a different holder has kept the lock for more than 5 s, the first request only
			// prints a warning, sets the warning time and returns false.
			System.out.println("#WARNING: CfgRecord locked for more than 5 seconds: " + this + ". Locked by: "
					+ cfgRecord.lock);
			cfgRecord.lockedFirstWarning = System.currentTimeMillis();
		} else if (get && (cfgRecord != null) && (cfgRecord.lock != null) && (cfgRecord.lockedFirstWarning > 0l)
				&& ((System.currentTimeMillis() - cfgRecord.lockedFirstWarning) > 30000l)) {
			System.out.println("#ERROR: CfgRecord locked for more than 35 seconds. Lock will be released: " + this
					+ ". Locked by: " + cfgRecord.lock);
			// 30 s after the warning, the lock is taken from the holder and given to the caller,
			// that is 35 s or more after locking.
			cfgRecord.lock = caller;
			cfgRecord.lockedAt = System.currentTimeMillis();
			cfgRecord.lockedFirstWarning = 0l;
			return true;
		}
		return false;
	}

	/*
	 * The configuration record. There may be several handles for one record in
	 * the handle tree: the primary, aliases and docking handles.
	 */
	private class CfgRecord {

		/**
		 * The type of the record. Types can not be converted for configured
		 * items.
		 */
		ItemFactory.Item type;

		/**
		 * The associated parameter.
		 */
		Parameter parameter;

		/**
		 * The item configured, <code>null</code> for pure data parameters.
		 */
		CfgItem configuredItem;

		/**
		 * All handles of this record, the first one being the primary.
		 */
		final Vector<CfgHandle> handles = new Vector<CfgHandle>();

		final boolean hadObsoleteID;

		/**
		 * The current holder of the lock or <code>null</code>.
		 */
		Object lock = null;
		
		/**
		 * Timestamp of the last modification of the item.
		 */
		long itemLastModified = 0l;

		/**
		 * Time (in ms since 1970) when the lock has started.
		 */
		long lockedAt = 0l;

		/**
		 * Time (in ms since 1970) when the lock warning has been given. Zero
		 * if no warning was given.
		 */
		long lockedFirstWarning = 0l;

		/**
		 * constructor for a primary, also setting the cache of the primary
		 * handle.
		 * 
		 * @param primaryHandle
		 * @param definition
		 */
		CfgRecord(CfgHandle primaryHandle, String definition) {
			// The primary's cache is typed before the parameter is built. The parameter may notify
			// the handles, and updateCache compares against this cache.
			handles.add(primaryHandle);
			ItemFactory.Item type = ItemFactory.getTypeForDefinition(definition);
			if (type instanceof DataType)
				primaryHandle.cache = new TypeDoublet((DataType) type);
			else {
				primaryHandle.cache = new TypeDoublet(DataType.STRING);
			}
			hadObsoleteID = buildFromDefinition(definition);
		}

		/**
		 * constructor with a first handle, the cache of which is not touched.
		 * 
		 * @param definition
		 * @param firstHandle
		 */
		CfgRecord(String definition, CfgHandle firstHandle) {
			handles.add(firstHandle);
			hadObsoleteID = buildFromDefinition(definition);
		}

		/**
		 * Build the parameter and, for non-data types, the item from the
		 * definition. The definition is either "$[type,value,min,max]", "$item"
		 * or "'type'".
		 * 
		 * @param definition
		 *            the definition
		 * @return whether the definition will need a fix for the ID.
		 */
		boolean buildFromDefinition(String definition) {
			ItemFactory.Item item = null;
			Vector<String> def = null;
			boolean needsFix = ItemFactory.definitionNeedsFix(definition);

			// A "$[...]" definition is parsed as a string vector. For min/max types a 5 element
			// form and for other types any form longer than 2 has element 1 dropped, so that
			// element 1 is then the value, 2 the min and 3 the max.
			if (definition.startsWith("$[")) {
				// for an item
				def = (Vector<String>) UFormatter.parse(definition.substring(1), DataType.STRING_VECTOR);
				item = ItemFactory.getTypeForDefinition(definition);
				assert(def != null);
				if (item instanceof DataType && ((DataType) item).useMinMax()) {
					// MIN_MAX types
					if (def.size() == 5)
						def.remove(1);
				} else {
					// OTHER_TYPES
					if (def.size() > 2)
						def.remove(1);
				}
			} else if (definition.startsWith("'")) {
				// a data type only
				item = DataType.getType(definition.substring(1, definition.length() - 1));
			} else if (definition.startsWith("$")) {
				// the pure literal, the item can be found
				item = ItemFactory.getInstance().getElement("UBaseItem." + definition.substring(1));
			}

			// only the type remained, take the default initial value
			if (def == null || def.size() < 2) {
				// A bare type definition takes the value and bounds from the type's default
				// definition.
				assert(item != null);
				def = (Vector<String>) UFormatter.parse(item.getDefaultDefinition().substring(1),
						DataType.STRING_VECTOR);
			}

			// for a native parameter, keep the native type
			if (isNative && (type != null) && (type != item)) {
				// A native handle keeps the type it was first built with. A differing definition
				// only gives a GUI warning.
				jack.showGuiMessage(Jack.GuiMessageType.CONFIGURATION_WARNING, "Configuration message.",
						"Parsed definition does not fit native type for '"
								+ (handles.isEmpty() ? "<no handle path> " : handles.firstElement().getPath())
								+ "'. Definition: " + definition + ". Native type " + type + " used.", this);
				item = type;
			}

			type = item;
			boolean isParameter = (item instanceof DataType);
			DataType dataType = (isParameter) ? (DataType) item : DataType.STRING;
			assert(def != null);
			String value = def.elementAt(1);
			String min = (def.size() > 2) ? def.elementAt(2) : null;
			String max = (def.size() > 3) ? def.elementAt(3) : null;

			/*
			 * reuse in case of a replacement, where there is already a parameter
			 */
			if (parameter == null) {
				// new parameter from scratch
				parameter = new Parameter(dataType, value, min, max, this);
			} else {
				// modification of an existing parameter
				parameter.setDataType(dataType);
				// When the record is rebuilt, the existing parameter is converted and set, so its
				// value history and undo chain are kept.
				parameter.setValue(value);
			}

			/*
			 * for items: create the item, if not yet existing. An existing item
			 * keeps its type.
			 */
			if (!isParameter) {
				// An existing item is never replaced. If the new type differs, the record goes
				// back to the item's type.
				if (configuredItem == null) {
					configuredItem = (CfgItem) ItemFactory.getInstance().getNewItem(handles.firstElement(), type);
				} else if (configuredItem.getCfg() == null) {
					System.out.println("cfgItem = null in buildfromDefinition. " + definition);
				} else if (configuredItem.getCfg().getType() != type) {
					jack.showGuiMessage(Jack.GuiMessageType.CONFIGURATION_WARNING, "Configuration message.",
							"CfgRecord.parseDefinition: item type conversion not allowed. "
									+ configuredItem.getCfg().getType() + ". Will not become: " + type, this);
					type = configuredItem.getCfg().getType();
				}
			}

			return needsFix;
		}

		void disposeItemAndParameter() {
			configuredItem = null;
			parameter = null;
		}

		/**
		 * Get the value of the parameter formatted as string.
		 * 
		 * @return the formatted string, empty if there is no parameter.
		 */
		String getValueString() {
			return (parameter == null) ? "" : UFormatter.format(parameter.history);
		}

		/**
		 * @param parentUpdatePolicy
		 *            the policy to add to the type, not added if negative
		 * @return the definition in string form.
		 */
		String getDefinition(int parentUpdatePolicy) {
			Vector<String> def = new Vector<String>();

			// type and parent update policy
			if (type != null)
				def.add(type.getEnumId() + ((parentUpdatePolicy >= 0) ? ":" + parentUpdatePolicy : ""));
			else
				def.add(ItemFactory.FrameworkItem.NULL.getEnumId() + ((parentUpdatePolicy >= 0) ? ":" + parentUpdatePolicy : ""));

			// value and, if not default, min and max
			if (parameter != null) {
				// Bounds are written only when they differ from the type defaults. A changed max
				// writes both min and max, while a changed min alone writes only min.
				// buildFromDefinition reads them back as elements 2 and 3.
				def.add(getValueString());
				if (parameter.history.t().useMinMax()) {
					DataType dt = parameter.history.t();
					TypeDoublet defMin = UFormatter.parseTD(dt.getDefaultMin(), dt);
					TypeDoublet defMax = UFormatter.parseTD(dt.getDefaultMax(), dt);
					if (!UCompare.compare(defMax, 0, parameter.max)) {
						def.add(UFormatter.format(parameter.min));
						def.add(UFormatter.format(parameter.max));
					} else if (!UCompare.compare(defMin, 0, parameter.min)) {
						def.add(UFormatter.format(parameter.min));
					}
				}
			} else {
				def.add("");
			}

			return UFormatter.format(def, DataType.STRING_VECTOR);
		}

		/**
		 * @return whether the definition had an obsolete ID.
		 */
		boolean hadObsoleteID() {
			return hadObsoleteID;
		}

		@Override
		public String toString() {
			return getDefinition(-1);
		}

		/**
		 * @return the result message, prefixed by one of the PREFIX_ codes.
		 */
		String setValueByString(String valueString) {
			if (parameter == null)
				return PREFIX_INFO + "INFORMATION: no parameter to be set for "
						+ (handles.isEmpty() ? "<no handle path>" : handles.firstElement().getPath());
			else
				return parameter.setValue(valueString);
		}

		/**
		 * Undo the last change of the parameter.
		 * 
		 * @return the result message, prefixed by one of the PREFIX_ codes.
		 */
		String recordUndoLastChange() {
			if (parameter == null)
				return PREFIX_INFO + "INFORMATION: no parameter to be set for "
						+ (handles.isEmpty() ? "<no handle path>" : handles.firstElement().getPath());
			else
				return parameter.undoLastChange();
		}

		/**
		 * Set the parameter to the native default of the primary handle.
		 */
		void setValueToNativeDefault() {
			if (parameter == null)
				// may have been disposed
				return;
			parameter.setValue(TypeDoublet.clone(handles.firstElement().nativeDefault));
		}

		/**
		 * Pass a changed parameter value to all handles of the record which are
		 * not aliases.
		 * 
		 * @param newValue
		 *            the new value
		 */
		private void parameterChanged(TypeDoublet newValue) {
			for (CfgHandle handle : handles) {
				if (!handle.isAlias) {
					handle.parameterChanged(newValue);
				}
			}
		}
	}

	/**
	 * A native parameter of a configurable item class.
	 */
	public interface CfgNativeParameter {

		/**
		 * @param nativeConfiguration
		 *            the handles of the native configuration
		 * @return the handle of this parameter
		 */
		CfgHandle c(CfgHandle[] nativeConfiguration);

		/**
		 * @return the definition as "name=definition"
		 */
		String getDefinition();
	}

}
