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
 * Configuration handle of a tree of configured parameters and items. A handle
 * can be
 * <ul>
 * <li>a primary handle, which owns its configuration record and children</li>
 * <li>an alias handle, which shares the record of a sibling primary handle</li>
 * <li>a docking (link) handle, which shares the record of a primary handle
 * elsewhere in the tree</li>
 * </ul>
 * The root handle is constructed by the Jack and holds the undo sequence.
 */
public class CfgHandle {

	/**
	 * prefix for success messages
	 */
	public static final String PREFIX_DONE = "#+";

	/**
	 * prefix for information messages
	 */
	public static final String PREFIX_INFO = "#:";

	/**
	 * prefix for error messages
	 */
	public static final String PREFIX_FAIL = "#-";

	/**
	 * prefix for warning messages
	 */
	private static final String PREFIX_WARN = "#!";

	/**
	 * line break used for HTML formatted comments
	 */
	public static final String HTML_LINE_BREAK = "<br>\n";

	/**
	 * the handle is hidden.
	 */
	public static final int EDIT_MODE_HIDDEN = 0;

	/**
	 * the handle can only be read.
	 */
	public static final int EDIT_MODE_READ = 1;

	/**
	 * the value of the handle may be edited.
	 */
	public static final int EDIT_MODE_WRITE_VALUE = 2;

	/**
	 * the value and the structure of the handle may be edited.
	 */
	public static final int EDIT_MODE_WRITE_STRUCTURE = 3;

	/**
	 * prefix of comment lines belonging to a handle within a configuration.
	 */
	private static final String HANDLE_COMMENT_PREFIX = PREFIX_WARN + "--";

	/**
	 * Maximum elements in order to avoid endless loop trying to find free names
	 * inscribed by the $ notation.
	 */
	private static final int MAX_ELEMENTS_OF_NAME_VECTOR = 16192;

	/**
	 * char to use for shortened path. A path element consisting of this char only
	 * denotes the same element as in the previous path.
	 */
	private static final char SHORT_FORM_CHAR = ' ';

	/**
	 * string appended per path element in common with the previous path.
	 */
	private static final String SHORT_FORM_STRING = " .";

	//
	// general attributes
	//

	/**
	 * handleNode of this configuration handle
	 */
	private final UNodeIF handleNode;

	/**
	 * child handles. Null for alias and docking handles.
	 */
	private final Vector<CfgHandle> children;

	/**
	 * parents registered to be informed about changes of this handle. Null for
	 * alias handles.
	 */
	private final Vector<EventParent> eventParents;

	/**
	 * name of the handle
	 */
	private final String name;

	/**
	 * Exactly one of these three flags is true, fixed at construction. Primaries own children and
	 * event parents, aliases have neither, and docking handles have event parents but no children.
	 */
	private final boolean isPrimary;
	private final boolean isDocking;
	private final boolean isAlias;

	/**
	 * Native children survive removeChildren and removeChildByName unless removal of natives is
	 * requested. A native primary is written as a value line only.
	 */
	private final boolean isNative;

	/**
	 * parent Jack, responsible for the update structure.
	 */
	private final Jack jack;

	/**
	 * sequence of changed records for undo. Present only at the root handle.
	 */
	private final Vector<CfgRecord> undoSequence;

	/**
	 * defines how the update of the item and the parents is triggered when the
	 * parameter changes.
	 */
	private final int parentUpdatePolicy;

	// ===================
	// configuration handle specific attributes
	// ===================

	/**
	 * Editability of this node, see EDIT_MODE_xxx.
	 */
	private int editMode = EDIT_MODE_WRITE_STRUCTURE;

	/**
	 * transient handles are not written to a configuration unless a user
	 * configuration is requested.
	 */
	private boolean isTransient = false;
	/**
	 * user configuration flag, used when reading out a user configuration.
	 */
	private boolean isUser = false;

	/**
	 * busy flag, set while the native configuration is being built.
	 */
	private boolean ncBusy = false;

	/**
	 * configuration record, shared by all handles referring to it.
	 */
	private CfgRecord cfgRecord;

	/**
	 * native default value of the parameter or null if no native default is given.
	 */
	private TypeDoublet nativeDefault;

	/**
	 * value cache holding a copy of the current parameter value. Null for alias
	 * handles.
	 */
	private TypeDoublet cache;

	/**
	 * cached time stamp of the last item modification.
	 */
	private long cacheItemLastModified;

	/**
	 * an optional human readable comment, read from and written to the
	 * configuration.
	 */
	private String comment;

	// ==================
	// construction of configuration handle instances
	// ==================

	/**
	 * Standard constructor. The given parent handle must exist.
	 * 
	 * @param name               of the handle
	 * @param parentHandle       the parent to add this handle to
	 * @param cfgRecord          an existing record to share (alias or docking
	 *                           handle) or null for a new primary handle
	 * @param isNativeParameter  whether this is a native parameter
	 * @param parentUpdatePolicy see documentation of field
	 * @param successorIndex     the position to insert the node at, -1 to append
	 */
	private CfgHandle(String name, CfgHandle parentHandle, CfgRecord cfgRecord, boolean isNativeParameter,
			int parentUpdatePolicy, int successorIndex) {
		this.jack = parentHandle.jack;
		// The name is made unique among the parent's children before the node is added, so the new
		// handle cannot collide with itself. A taken name receives a "$n" suffix.
		this.name = parentHandle.uniqueName(name);
		this.isNative = isNativeParameter;
		this.undoSequence = null;
		this.parentUpdatePolicy = parentUpdatePolicy;
		// Other methods cast this node's user object back to CfgHandle.
		this.handleNode = (UNodeIF) ItemFactory.getInstance().getNewItem(Jack.bundle("userObject", this),
				Jack.GuiItem.NODE);

		// add to parent
		if (successorIndex == -1) {
			// add to end
			parentHandle.getNode().addNode(handleNode);
		} else {
			// insert at position of the given successor
			parentHandle.getNode().insertNode(handleNode, successorIndex);
		}

		// A null record, or one without handles, makes a primary. Only primaries get a children
		// vector, so tree queries on other handles delegate to the primary.
		if (cfgRecord == null || cfgRecord.handles.isEmpty()) {
			this.isPrimary = true;
			this.isAlias= false;
			this.isDocking= false;
			this.children = new Vector<CfgHandle>();
			this.eventParents = new Vector<EventParent>();

		} else {
			// alias if the record belongs to the parent, docking handle otherwise
			if (cfgRecord.handles.firstElement() == parentHandle) {
				this.isPrimary = false;
				this.isAlias = true;
				this.isDocking = false;
				this.children = null;
				this.eventParents = null;
			} else {
				this.isPrimary = false;
				this.isAlias = false;
				this.isDocking = true;
				this.children = null;
				this.eventParents = new Vector<EventParent>();
			}
		}
		// A handle given a record joins its handle list here. If the list was empty, it becomes
		// the first entry and thus the primary. With a null record, the record constructor adds
		// the handle instead.
		if (cfgRecord != null) {
			cfgRecord.handles.add(this);
			if (parentHandle.getConfiguredItem() == null) {
				System.out.println("CfgHandle Constructor call by parent without item. Parent: " + parentHandle
						+ ", child: " + this);
			}
		}
	}

	/**
	 * Constructor for the root CfgHandle.
	 * 
	 * @param name    of the new configuration handle.
	 * @param itemDef definition of the root.
	 * @param jack    the owning Jack.
	 */
	CfgHandle(String name, String itemDef, Jack jack) {
		this.jack = jack;
		this.isNative = false;
		this.handleNode = (UNodeIF) ItemFactory.getInstance().getNewItem(Jack.bundle("userObject", "root"),
				Jack.GuiItem.NODE);
		// getRoot, getPath and getParent cast the node's user object back to CfgHandle, so the
		// root node must carry this handle.
		this.handleNode.setUserObject(this);
		this.name = name;

		this.isPrimary = true;
		this.isAlias= false;
		this.isDocking= false;
		this.children = new Vector<CfgHandle>();

		// Only the root has an undo sequence. Parameter.setValue always queues changes at
		// getRoot().
		this.undoSequence = new Vector<CfgRecord>();
		this.eventParents = new Vector<EventParent>();
		this.parentUpdatePolicy = CfgUpdater.getParentUpdatePolicyForDefinition(itemDef);
		ItemFactory.Item type = ItemFactory.getTypeForDefinition(itemDef);

		if (type instanceof DataType)
			cache = new TypeDoublet((DataType) type);
		else
			cache = new TypeDoublet(DataType.STRING);
		// The record comes last because setCfgRecord runs initNativeSetAndUpdate, which needs the
		// cache, the policy and jack set above. This record constructor leaves the cache created
		// here untouched.
		setCfgRecord(new CfgRecord(itemDef, this));
	}

	// ==================
	// Path modification and processing
	// ==================

	/**
	 * Find a path defined as Strings separated by a point below topNode and create
	 * missing elements below a handle without children as new configuration
	 * handles with the ItemType.BRANCH template.
	 * 
	 * @param topNode the handle to start from
	 * @param relPath the path in the format like "alpha.beta.gamma"
	 * @return the handle at the end of the path or null, if it could not be found
	 *         or created.
	 */
	private static CfgHandle createPath(CfgHandle topNode, String relPath) {
		// if only "" or "." is given as path, the topNode is returned
		if (relPath.isEmpty() || relPath.equalsIgnoreCase(".")) {
			return topNode;
		}

		// walk down the path, creating missing branches
		String remainder = relPath;
		// The first element is only looked up and never created, so it must already exist below
		// topNode.
		CfgHandle child = topNode.getChild(firstName(remainder));
		remainder = remainder(remainder);
		while (child != null && !remainder.isEmpty()) {
			// Missing elements are created only below a handle without children. Below a handle
			// that has children, an unknown name yields null and ends the walk.
			if (child.hasChildren()) {
				child = child.getChild(firstName(remainder));
			} else {
				// The new branch becomes the current handle, so a chain of missing elements is
				// created one level per iteration.
				child = child.createChild(firstName(remainder), ItemType.BRANCH.getDefaultDefinition(), null);
			}
			remainder = remainder(remainder);
		}
		return child;
	}

	/**
	 * Expand a shortened path: every leading path element consisting of the
	 * SHORT_FORM_CHAR only is replaced by the element at the same position of the
	 * previous path.
	 * 
	 * @param shortPath    an optionally shortened path containing zero or more
	 *                     leading SHORT_FORM_CHAR elements.
	 * @param previousPath the previous full path
	 * @return the expanded path.
	 */
	private static String decodeShortForm(String shortPath, String previousPath) {
		// Both paths are split on literal dots. String.split drops trailing empty elements, so a
		// trailing dot on either path has no effect.
		String[] ppe = previousPath.split("\\.");
		String[] spe = shortPath.split("\\.");
		StringBuilder ret = new StringBuilder();
		int l = 0;
		// Only single-space elements count as short form, and only as a leading run. A space
		// element after a written-out element is copied literally. Short elements beyond the
		// length of the previous path are also copied literally.
		while (l < spe.length && l < ppe.length && (spe[l].length() == 1) && spe[l].charAt(0) == SHORT_FORM_CHAR) {
			ret.append(ppe[l]).append(".");
			l++;
		}
		while (l < spe.length) {
			ret.append(spe[l]).append(".");
			l++;
		}
		if (ret.length() == 0)
			return ret.toString();
		else
			return ret.substring(0, ret.length() - 1);
	}

	/**
	 * Shorten a path: every leading path element in common with the previous path
	 * (compared ignoring case) is replaced by the short form. If the previous path
	 * is longer than the full path, the full path is returned unchanged.
	 * 
	 * @param fullPath     the full path to shorten.
	 * @param previousPath the previous full path.
	 * @return the path with common leading elements replaced by the short form.
	 */
	private static String encodeShortForm(String fullPath, String previousPath) {
		// Worked example: previous path "alpha.beta.gamma", full path "alpha.beta.delta". The two
		// common leading elements add " ." each, giving " . .delta.", and the final dot is cut to
		// " . .delta". decodeShortForm splits this into " ", " ", "delta" and restores
		// "alpha.beta.delta". Matching ignores case, so restored elements take the spelling of the
		// previous path.
		String[] ppe = previousPath.split("\\.");
		String[] fpe = fullPath.split("\\.");
		// A previous path with more elements than the full path turns shortening off entirely,
		// even when the leading elements match.
		if (ppe.length > fpe.length)
			return fullPath;
		StringBuilder ret = new StringBuilder();
		int l = 0;
		while (l < fpe.length && l < ppe.length && fpe[l].equalsIgnoreCase(ppe[l])) {
			ret.append(SHORT_FORM_STRING);
			l++;
		}
		while (l < fpe.length) {
			ret.append(fpe[l]).append(".");
			l++;
		}
		if (ret.length() == 0)
			return ret.toString();
		else
			return ret.substring(0, ret.length() - 1);
	}

	/**
	 * Recursive function to write the configuration of a configuration handle and
	 * possibly the whole branch below.
	 * 
	 * @param configuration  holds the sequentially built up configuration.
	 * @param topNode        the handle the paths are relative to.
	 * @param currentCfg     the handle to add.
	 * @param lastCfg        the previously added handle, used for path shortening.
	 * @param fullBranch     requests to add the full branch.
	 * @param getUserConfig  requests to get a user configuration
	 * @param drillDownLinks whether links are resolved to their primary handle.
	 */
	private static void addConfigString(StringBuilder configuration, CfgHandle topNode, CfgHandle currentCfg,
			CfgHandle lastCfg, boolean fullBranch, boolean getUserConfig, boolean drillDownLinks) {

		// Do not get transient cfg handles if it shall not be got
		if (!getUserConfig && currentCfg.isTransient) {
			// In a user configuration, transient handles pass this check and are filtered only by
			// the conditions below.
			return;
		}

		// Both paths are relative to topNode, so shortening compares paths of the same kind.
		String currentPath = currentCfg.getRelativePath(topNode, drillDownLinks);
		String lastPath = lastCfg.getRelativePath(topNode, drillDownLinks);
		String shortPath = encodeShortForm(currentPath, lastPath);

		// comments
		String cStr = "";
		if (currentCfg.comment != null && !currentCfg.comment.isEmpty()) {
			for (String s : currentCfg.comment.split("\n")) {
				cStr += HANDLE_COMMENT_PREFIX + s + "\n";
			}
		}

		CfgHandle cfgForDrillDown = currentCfg;
		if (drillDownLinks && cfgForDrillDown.isLink()) {
			// drill down to primary
			cfgForDrillDown = cfgForDrillDown.getPrimary();
		}

		assert (cfgForDrillDown != null);

		// There are three output forms. A native primary writes only its value, and only when it
		// differs from its native default or has children; in a user configuration it writes only
		// when it or a descendant is a user handle. In a user configuration a non-user handle
		// writes its value only if a descendant is a user handle. Everything else writes
		// "path=$definition". Handle comments are written only with the first and third forms.
		if (cfgForDrillDown.isPrimary && cfgForDrillDown.isNative) {
			// native parameters are written as value only
			if (!getUserConfig && (!cfgForDrillDown.isNativeDefault() || cfgForDrillDown.hasChildren())
					|| (getUserConfig && cfgForDrillDown.hasUserCfgChildren())) {
				configuration.append(cStr).append(shortPath).append("=")
						.append(UFormatter.format(cfgForDrillDown.stringValue(), DataType.STRING, "cfg"))
						.append("\n");
			}
		} else if (getUserConfig && !cfgForDrillDown.isUser()) {
			// user configuration not sending the standard config.
			if (cfgForDrillDown.hasUserCfgChildren()) {
				// do not add the def but only the value
				configuration.append(shortPath).append("=")
						.append(UFormatter.format(cfgForDrillDown.stringValue(), DataType.STRING, "cfg"))
						.append("\n");
			}
		} else {
			// all other configurations get the definition.
			configuration.append(cStr).append(shortPath).append("=").append("$")
					.append(cfgForDrillDown.getDefinition()).append("\n");
		}

		// The first child is shortened against its parent and each further child against the
		// previous sibling. lastCfg also moves past children that wrote no line; such siblings
		// share only the parent's leading elements, which the previous line shares as well.
		lastCfg = cfgForDrillDown;
		// Only primaries expand their children. With drillDownLinks a link was replaced by its
		// primary above, so the primary's children are written.
		if (fullBranch && cfgForDrillDown.hasChildren() && cfgForDrillDown.isPrimary) {
			for (CfgHandle child : cfgForDrillDown.getChildren()) {
				// in the case of reading a user configuration, only
				// elements with a user parent are set.
				if ((!getUserConfig && !child.isTransient) || (getUserConfig && child.hasUserCfgChildren())) {
					addConfigString(configuration, topNode, child, lastCfg, true, getUserConfig, drillDownLinks);
					lastCfg = child;
				}
			}
		}
	}

	private static String xmlValCoding(String str) {
		// '&' is replaced first; otherwise the ampersands of the entities inserted afterwards
		// would be escaped again. Example: a<b becomes "a&lt;b" including the quotes.
		return "\"" + str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;") + "\"";
	}

	/**
	 * Append the formatted definition of the handle and its children, either as
	 * xml or as HTML.
	 * 
	 * @param cfgToUse  the handle to format
	 * @param forAppend the builder to append to
	 * @param indent    the indentation for the HTML format
	 * @param xml       whether the format is xml or HTML
	 */
	private static void getDefStrFormatted(CfgHandle cfgToUse, StringBuilder forAppend, String indent, boolean xml) {
		// Non-primary handles are shown as LINK and without children, so a shared branch is listed
		// only under its primary.
		String typeStr = !cfgToUse.isPrimary ? ItemFactory.FrameworkItem.LINK.getEnumId()
				: cfgToUse.cfgRecord.type.getEnumId();
		// Only the part after the last '.' of the enum id is shown.
		typeStr = typeStr.substring(typeStr.lastIndexOf('.') + 1);
		// XML names cannot contain "[]" or "~", so vector types end in "Vector" and "~" becomes
		// "__".
		forAppend.append(xml ? "<" + typeStr.replace("[]", "Vector") + " " + cfgToUse.getName().replace("~", "__")
				: (indent + "<i>[" + typeStr + "]</i> " + cfgToUse.getName()));
		if (!cfgToUse.isNullValue()) {
			forAppend.append(xml ? "=" : "=<b>").append(xml ? xmlValCoding(cfgToUse.stringValue()) : cfgToUse.stringValue())
					.append(xml ? "" : "</b>");
		}
		forAppend.append(xml ? ">" : "<br />\n");

		// append the children of this
		if (cfgToUse.hasChildren() && cfgToUse.isPrimary) {
			// Each HTML level adds ". " to the indent; XML relies on nesting instead.
			indent = indent + ". ";
			for (CfgHandle child : cfgToUse.getChildren()) {
				getDefStrFormatted(child, forAppend, indent, xml);
			}
			forAppend.append(xml ? "" : "</ul>\n");
		}
		forAppend.append(xml ? "</" + typeStr.replace("[]", "Vector") + ">" : "");
	}

	/**
	 * "alpha.beta.gamma" gives "alpha". A name without dots is returned whole.
	 */
	private static String firstName(String path) {
		if (path.indexOf('.') >= 0) {
			return path.split("\\.", 2)[0];
		} else {
			return path;
		}
	}

	/**
	 * "alpha.beta.gamma" gives "beta.gamma". The last element gives "", which ends the path walks.
	 */
	private static String remainder(String path) {
		if (path.contains(".")) {
			return path.split("\\.", 2)[1];
		} else {
			return "";
		}
	}

	/**
	 * Keeps the '$': "gain$3" gives "gain$". A name without '$' is returned whole.
	 */
	public static String getItemName(String name) {
		if (name.indexOf('$') < 0) {
			return name;
		} else {
			return name.substring(0, name.indexOf('$') + 1);
		}
	}

	/**
	 * "gain$3" gives 3. A name without '$', or with a non-numeric text after the first '$', gives
	 * -1.
	 */
	public static int getIndex(String name) {
		if (name.indexOf('$') < 0) {
			return -1;
		} else {
			String is = name.substring(name.indexOf('$') + 1);
			int ret;
			try {
				ret = Integer.parseInt(is);
			} catch (Exception e) {
				ret = -1;
			}
			return ret;
		}
	}

	/**
	 * build the native set of the configured item, if any, and trigger the update
	 * according to the parent update policy.
	 * 
	 * @param cfg for which the update and acquisition of the native configuration
	 *            set is done.
	 */
	private static void initNativeSetAndUpdate(CfgHandle cfg) {
		// Only primaries are handled; other handles share the primary's record and item.
		if (!cfg.isPrimary) {
			return;
		}

		if (cfg.hasItem()) {
			if (cfg.getConfiguredItem() instanceof CfgItem.WithNativeSet) {
				((CfgItem.WithNativeSet) cfg.getConfiguredItem()).buildNativeSet();
			}
		}

		// Policy 2 updates the item if there is one and then always the parents. Policy 1 updates
		// the item if there is one, otherwise the parents. Any other policy only refreshes the
		// cache.
		if (cfg.parentUpdatePolicy == 2) {
			if (cfg.cfgRecord.configuredItem != null) {
				cfg.getJack().updater().update(cfg);
			}
			cfg.getJack().updater().triggerParentUpdate(cfg);
		} else if (cfg.parentUpdatePolicy == 1) {
			if (cfg.cfgRecord.configuredItem != null) {
				cfg.getJack().updater().update(cfg);
			} else {
				cfg.getJack().updater().triggerParentUpdate(cfg);
			}
		} else {
			cfg.updateCache();
		}

	}

	/**
	 * Depth-first search upwards. Each path starts with the start handle and grows by one parent
	 * per step. A handle with several parents forks a copy of the current path for each further
	 * parent. Returns the first path ending in upTo, or null.
	 */
	private static Vector<CfgHandle> findAPathUpTo(Vector<Vector<CfgHandle>> allPathsSoFar, int currentPathIndex,
			CfgHandle upTo) {
		// get all parents of the last element of this path
		Vector<CfgHandle> parents = allPathsSoFar.elementAt(currentPathIndex).lastElement().getAllParents();
		// getAllParents returns null only at the root, which ends a branch of the search.
		if (parents != null) {
			Vector<CfgHandle> basePath = new Vector<CfgHandle>(allPathsSoFar.elementAt(currentPathIndex));
			for (int i = 0; i < parents.size(); i++) {
				if (i > 0) {
					// the same path must now be followed up for multiple parents.
					// add it as new branch
					Vector<CfgHandle> nextPath = new Vector<CfgHandle>(basePath);
					allPathsSoFar.add(nextPath);
					currentPathIndex = allPathsSoFar.size() - 1;
				}
				allPathsSoFar.elementAt(currentPathIndex).add(parents.elementAt(i));

				// if the next parent is the required ancestor, return the current path
				if (parents.elementAt(i) == upTo) {
					return allPathsSoFar.elementAt(currentPathIndex);
				}

				// otherwise step further into parents of that handle
				Vector<CfgHandle> newPath = findAPathUpTo(allPathsSoFar, currentPathIndex, upTo);
				if (newPath != null && upTo == newPath.lastElement()) {
					return newPath;
				}
			}
		}
		return null;
	}

	/**
	 * Example: with "gain" and "gain$1" present, both "gain" and "gain$1" yield "gain$2". Names
	 * compare ignoring case. A '$' at index 0 is not stripped. The search stops at index 16192 and
	 * returns that candidate either way.
	 */
	public String uniqueName(String nameToCheck) {
		// does the name exist here - or must it be extended to a unique one.
		if (positionOfName(nameToCheck) < 0) {
			return nameToCheck;
		}

		// first remove possible existing $ clone index
		nameToCheck = nameToCheck.indexOf("$") > 0 ? nameToCheck.split("\\$", 2)[0] : nameToCheck;

		// search gap
		int nameI = 1;
		String testName = nameToCheck + "$" + nameI;
		while (positionOfName(testName) >= 0 && nameI < MAX_ELEMENTS_OF_NAME_VECTOR) {
			nameI++;
			testName = nameToCheck + "$" + nameI;
		}
		return testName;
	}

	/**
	 * True for a user handle or any user handle in its branch. Non-primaries look at their
	 * primary's children.
	 */
	private boolean hasUserCfgChildren() {
		if (isUser()) {
			return true;
		}
		if (hasChildren()) {
			for (CfgHandle childCfg : getChildren()) {
				if (childCfg.hasUserCfgChildren()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Get the path from topHandle to this configuration handle.
	 * 
	 * @param topHandle   the handle the path is relative to.
	 * @param followLinks if true, the path is searched via all handles sharing the
	 *                    record.
	 * @return relative path like "alpha.subBeta.theNumber"
	 */
	private String getRelativePath(CfgHandle topHandle, boolean followLinks) {
		if (handleNode.getParentNode() == null) {
			return "";
		} else if (followLinks) {
			// Following links searches upwards through the parents of all handles sharing each
			// record, and the first route found is used. No route, or this handle being topHandle,
			// gives "".
			Vector<CfgHandle> pathV = this.findPathUpTo(topHandle);
			StringBuilder path = new StringBuilder();
			if (pathV != null && !pathV.isEmpty()) {
				for (CfgHandle cp : pathV) {
					path.insert(0, cp.getName() + ".");
				}
				// Worked example: pathV [beta, alpha, top] for handle gamma builds
				// "top.alpha.beta.". Cutting the top name and its dot and appending the own name
				// gives "alpha.beta.gamma".
				path = new StringBuilder(path.substring(topHandle.getName().length() + 1) + this.getName());
			}
			return path.toString();
		} else {
			String path = this.getName();
			UNodeIF ancestor = handleNode.getParentNode();
			// Without following links, only node parents count. If topHandle is not an ancestor,
			// the walk reaches the root and the path includes the root's name.
			while (ancestor != null && ancestor != topHandle.handleNode) {
				CfgHandle aCH = (CfgHandle) ancestor.getUserObject();
				path = aCH.getName() + "." + path;
				ancestor = ancestor.getParentNode();
			}
			return path;
		}
	}

	/**
	 * requires the presence of a cfgRecord
	 * 
	 * @return primary handle of the cfgRecord
	 */
	private CfgHandle getPrimary() {
		if (cfgRecord == null) {
			return null;
		}
		// The first handle of the record is the primary by construction.
		return cfgRecord.handles.firstElement();
	}

	/**
	 * assigns a cfgRecord at an inserted handle.
	 * 
	 * @param cfgRecord to set.
	 */
	private void setCfgRecord(CfgRecord cfgRecord) {
		this.cfgRecord = cfgRecord;
		// setNativeDefault reads the new record's parameter, so it runs first.
		setNativeDefault();
		// A handle without a cache gets one matching the record type; for data types no update
		// runs on this path. Handles that already had a cache always run initNativeSetAndUpdate.
		// Aliases keep no cache and read through their primary.
		if (!isAlias && cache == null) {
			if (cfgRecord.type instanceof DataType)
				cache = new TypeDoublet((DataType) cfgRecord.type);
			else {
				cache = new TypeDoublet(DataType.STRING);
				initNativeSetAndUpdate(this);
			}
		} else if (!isAlias) {
			initNativeSetAndUpdate(this);
		} else {
			cache = null;
		}
	}

	/**
	 * Read the configuration file and build the configuration from it. Nothing
	 * happens if the file cannot be read.
	 * 
	 * @param filepath   the configuration file
	 * @param charset    used to read the file
	 * @param fullBranch if true all the children are built up, too.
	 */
	public void loadConfiguration(String filepath, String charset, boolean fullBranch) {
		File f = new File(filepath);
		// An unreadable path or a directory is ignored without any message.
		if (!f.canRead() || f.isDirectory()) {
			return;
		} else {
			String cfgStr = TextResource.getContents(new File(filepath), charset);
			buildConfiguration(cfgStr, fullBranch);
		}
	}

	/**
	 * scans through all lines. Definitions ("$...") configure children, creating
	 * the path if needed; other assignments set the value of existing handles.
	 * Handle comment lines are attached to the next configured handle.
	 * 
	 * @param configuration the configuration text
	 * @param fullBranch    if false, only the handle itself is configured.
	 * @param mode          1 to configure everything but links, 2 to configure
	 *                      links only.
	 * @return any message from the configuration.
	 */
	private String buildAllLines(String configuration, boolean fullBranch, int mode) {
		StringBuilder result = new StringBuilder();
		String previousPath = "";
		StringBuilder currentComment = new StringBuilder();
		// Lines with no '=' after the first character are ignored.
		for (String cLine : configuration.split("\n")) {

			// comment lines, only handle comments are kept
			if (cLine.startsWith("#")) {
				// Every line starting with '#' is skipped, so lines carrying the PREFIX_ markers
				// may stand in a file. Only lines with the handle comment prefix are kept.
				if (cLine.startsWith(HANDLE_COMMENT_PREFIX)) {
					// substring(4) drops the four characters of "#!--". Collected lines stay
					// pending until a handle is configured or assigned from a later line.
					currentComment.append(cLine.substring(4)).append("\n");
				}
				continue;
			}

			// now it must be a value assignment.
			if (cLine.indexOf('=') > 0) {
				// The path is split at the first '=', so values may contain further '='
				// characters. The path is not trimmed because its short-form elements are single
				// spaces; only the value is trimmed.
				String path = cLine.split("=", 2)[0];
				// Expansion always uses the line read just before. The writer shortens only by
				// leading elements shared with the parent or the previous sibling, and these are
				// also leading elements of every line written below that sibling, so both sides
				// agree.
				path = decodeShortForm(path, previousPath);
				previousPath = path;
				String value = cLine.split("=", 2)[1].trim();
				String singleRes = "";
				if (value.startsWith("$")) {
					// child definition
				    int lastIndexOfDot = path.lastIndexOf('.');
				    String pathToParent = lastIndexOfDot >= 0 ? path.substring(0, lastIndexOfDot) : "";
					String childName = path.substring(lastIndexOfDot + 1);
					CfgHandle parentOfNew = createPath(this, pathToParent);

					if (parentOfNew != null) {
						// With fullBranch false, only a line defining a direct child of this
						// handle, or this handle itself, is applied. createPath above has already
						// created missing branches for every definition line.
						if (fullBranch || (parentOfNew == this || parentOfNew.getChild(childName) == this)) {
							CfgHandle newCfg = parentOfNew.configureChild(childName, value, null, false, mode);
							if (newCfg != null) {
								// The pending comment is used only when a handle results. It
								// replaces the handle's comment, with an empty string if nothing
								// was collected.
								newCfg.comment = currentComment.toString();
								currentComment = new StringBuilder();
							}
						}
					} else {
						singleRes = PREFIX_FAIL + "ERROR: Adding of cfgRecord failed for: "
								+ cLine + ". Could not create path.\n";
					}
				} else {
					// simple value assignment to an existing handle
					CfgHandle existingCfg = getHandle(path, true);
					// Value lines address existing handles relative to this one; nothing is
					// created for them.
					if (existingCfg != null) {
						// Only quoted string values containing the two-character escape \n are
						// turned into real line breaks.
						if (existingCfg.getType() == DataType.STRING && value.startsWith("\"") && value.endsWith("\"")
								&& value.contains("\\n")) {
							value = UFormatter.decodeElement(value, "\n");
						}
						existingCfg.setValueByString(value);
						existingCfg.comment = currentComment.toString();
						currentComment = new StringBuilder();
					} else {
						singleRes = PREFIX_WARN + "WARNING: Setting of value failed for: "
								+ cLine + ". Could not locate CfgHandle.\n";
					}
				}

				if (!singleRes.isEmpty()) {
					result.append(singleRes).append("\n");
				}

			} else {
				continue;
			}
		}
		return result.toString();
	}

	/**
	 * Build the configuration from the given text. The updater is suspended while
	 * the lines are processed, first without and then with links, and then waited
	 * for (up to 30 seconds) to finish its updates.
	 * 
	 * @param configuration the configuration text
	 * @param fullBranch    if false, only the handle itself is configured. If true,
	 *                      all children are built up, too.
	 * @return any message from the configuration.
	 */
	public String buildConfiguration(String configuration, boolean fullBranch) {
		if (!isPrimary) {
			return PREFIX_FAIL + "ERROR: cannot load a configuration into a link, alias or link docking handle.";
		} else if (cfgRecord == null) {
			return PREFIX_FAIL + "ERROR: cannot load configuration for a handle without a record.";
		} else {
			final long waitMillisForBreak = 30000;
			CfgUpdater updater = jack.updater();
			// suspend the updater during the build up
			updater.setSuspended(true);

			// first pass: all but links, second pass: links, which need their targets.
			String result = buildAllLines(configuration, fullBranch, 1);
			// Both passes read all lines. Link definitions are built only in the second pass, so
			// their targets exist wherever they are defined in the text. Value lines are applied
			// in both passes, and the messages of both passes are concatenated.
			result += buildAllLines(configuration, fullBranch, 2);

			// release the suspension. The updates will be triggered asynchronously, now.
			updater.setSuspended(false);
			long waitMillis = 0;
			// The counter adds 1 per sleep call instead of measuring elapsed time, so the 30000
			// limit means at least 30 seconds and usually more. Interrupts are swallowed and the
			// wait goes on.
			while (!updater.isEmpty()) {
				try {
					Thread.sleep(1);
					waitMillis += 1L;
					if (waitMillis > waitMillisForBreak) {
						System.out.println("#WARNING: CfgHandle.buildConfiguration() "
								+ (waitMillisForBreak / 1000)
								+ " sec time out during configuration update for CfgHandle: " + this);
						break;
					}
				} catch (InterruptedException e) {
					// nothing to do.
				}
			}
			return result;
		}
	}

	/**
	 * debug string showing the properties and all parents of this handle.
	 * 
	 * @return the debug string.
	 */
	@SuppressWarnings("unused")
	private String debugStr() {
		if (!isPrimary) {
			assert (getPrimary() != null);
			return "CfgHandle@" + this.hashCode() + " " + this.getName() + " => " + getPrimary().getPath();
		}
		String props = isHidden() ? "hidden " : "";
		if (cfgRecord != null) {
			props += (isTransient ? "transient " : "") + (isNative ? "native " : "");
		}
		props = props.isEmpty() ? "" : "[" + props.substring(0, props.length() - 1) + "]";
		if (cfgRecord != null) {
			props += "|" + cfgRecord.hashCode();
		}
		String ret = "CfgHandle@" + this.hashCode() + " " + this.getName() + props + ": ";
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
			assert (getPrimary() != null);
			return this.name + " => " + getPrimary().getPath();
		}
		if (cfgRecord == null) {
			return this.name + " [no record]";
		}
		return this.name + " [" + cfgRecord.type + "] @" + this.hashCode();
	}

	/**
	 * get the definition of this configuration handle. A docking handle returns a
	 * link definition to its primary.
	 * 
	 * @return the definition or null, if there is no record.
	 */
	public String getDefinition() {
		// A docking handle describes itself as a link to the primary's absolute path, the form the
		// link branch of configureChild reads back.
		if (isDocking) {
			assert (getPrimary() != null);
			return "[" + ItemFactory.FrameworkItem.LINK.getEnumId() + "," + getPrimary().getPath() + "]";
		} else if (cfgRecord == null) {
			return null;
		}
		return cfgRecord.getDefinition(parentUpdatePolicy);
	}

	/**
	 * get the configuration of this handle and its full branch, relative to its
	 * parent.
	 * 
	 * @return the textual configuration or null for the root.
	 */
	public String getFullBranchConfiguration() {
		if (handleNode.getParentNode() == null) {
			return null;
		}
		// Paths are relative to the parent, so the output starts with this handle's own line.
		CfgHandle topNode = (CfgHandle) this.handleNode.getParentNode().getUserObject();
		StringBuilder configuration = new StringBuilder();
		addConfigString(configuration, topNode, this, topNode, true, false, false);
		return configuration.toString();
	}

	/**
	 * check whether this needs fix, including all child-configurations, i.e.
	 * whether an obsolete ID was found in a definition.
	 * 
	 * @return true, if a fix is necessary before saving the configuration.
	 */
	public boolean needsFix() {
		if (cfgRecord.hadObsoleteID()) {
			return true;
		}
		if (children == null) {
			return false;
		}
		for (CfgHandle c : children) {
			if (c.needsFix()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * provide the formatted configuration of this handle and its branch as xml or
	 * in HTML representation.
	 * 
	 * @param xml whether the format should be xml or HTML
	 * @return the textual configuration of this configuration handle.
	 */
	public String getConfigurationHtml(boolean xml) {
		StringBuilder sb = new StringBuilder();
		getDefStrFormatted(this, sb, "", xml);
		return sb.toString();
	}

	/**
	 * get the configuration of the children of this configuration handle in
	 * load/save format, or write it to a file.
	 * 
	 * @param filepath      not null to write the configuration to that file
	 * @param charset       used to write the configuration file.
	 * @param fullBranch    if true, the full branches of the children are added.
	 * @param getUserConfig if true, only the user configuration is provided.
	 * @return an error message, an empty string on successful write, or the
	 *         configuration string if filepath is null.
	 */
	public String getOrWriteConfiguration(String filepath, String charset, boolean fullBranch, boolean getUserConfig) {
		if (!isPrimary) {
			return null;
		} else if (cfgRecord == null) {
			return null;
		}
		StringBuilder configuration = new StringBuilder();
		for (CfgHandle child : children) {
			// Only the children are written, with paths relative to this handle; this handle's own
			// line is not part of the output.
			addConfigString(configuration, this, child, this, fullBranch, getUserConfig, false);
		}

		if (filepath == null) {
			return configuration.toString();
		}

		File f = new File(filepath);
		// An existing read-only file or a directory is refused before writing.
		if (f.exists() && !f.canWrite()) {
			return PREFIX_FAIL + "ERROR: can't write to " + filepath;
		} else if (f.isDirectory()) {
			return PREFIX_FAIL + "ERROR: " + filepath + " is directory.";
		} else if (TextResource.setContents(new File(filepath), configuration.toString(), charset, false)) {
			return "";
		} else {
			return PREFIX_FAIL + "ERROR: unspecified error when trying to write " + filepath;
		}
	}

	/**
	 * get the configuration of the children of this configuration handle with all
	 * links resolved to their primary handles.
	 * 
	 * @return the textual children configuration with links resolved.
	 */
	public String getConfigurationWithLinksResolved() {
		if (!isPrimary) {
			return null;
		} else if (cfgRecord == null) {
			return null;
		}
		StringBuilder configuration = new StringBuilder();
		for (CfgHandle child : children) {
			addConfigString(configuration, this, child, this, true, false, true);
		}
		return configuration.toString();

	}

	// =======================
	// configuration handle management
	// =======================

	/**
	 * Update or create a child handle, which may be a link. An existing child is
	 * reconfigured by the definition.
	 * 
	 * @param nameOrNames of one or more parameters separated by a comma ","
	 * @param definition  string.
	 * @param successor   the child before which the newly configured children
	 *                    shall be inserted - or null to add them at the end.
	 * @return the last configured handle or null.
	 */
	public CfgHandle configureChild(String nameOrNames, String definition, String successor) {
		return configureChild(nameOrNames, definition, successor, false, CfgHandle.EDIT_MODE_HIDDEN);
	}

	/**
	 * @param nameOrNames of one or more parameters separated by a comma ","; the
	 *                    further names become aliases of the first one.
	 * @param definition  string.
	 * @param successor   the child before which the newly configured children
	 *                    shall be inserted - or null to add them at the end.
	 * @param isNative    whether a native parameter is set.
	 * @param editMode    0: configure all, 1: all but links, 2: links only.
	 * @return the last configured handle or null.
	 */
	private CfgHandle configureChild(String nameOrNames, String definition, String successor, boolean isNative,
			int editMode) {
		assert (isPrimary || getPrimary() != null);
		if (!isPrimary) {
			// delegate to the primary handle.
			return getPrimary().configureChild(nameOrNames, definition, successor, isNative, editMode);
		}

		// get the policy from the definition.
		int parentUpdatePolicy = CfgUpdater.getParentUpdatePolicyForDefinition(definition);

		String[] namesSplit = nameOrNames.split(",");
		CfgHandle retChild = null;
		int childIndex = positionOfName(namesSplit[0]);

		ItemFactory.Item item = ItemFactory.getTypeForDefinition(definition);

		// The editMode argument carries the pass mode of buildAllLines: 0 configures everything, 1
		// all but links, 2 links only. The public overloads pass EDIT_MODE_HIDDEN, whose value 0
		// selects everything.
		if (item == ItemFactory.FrameworkItem.LINK && (editMode == 0 || editMode == 2)) {

			// type check before applying - no action in case of error.
			Vector<String> def = (Vector<String>) UFormatter.parse(definition.substring(1), DataType.STRING_VECTOR);
			assert (def != null);
			// Element 1 of a link definition is an absolute path starting with the root name, the
			// form that getDefinition writes for docking handles via getPath.
			CfgHandle primaryAtTarget = getHandle(def.elementAt(1), false);
			if (primaryAtTarget == null) {
				System.out.println(
						"### ERROR CfgHandle.configureChild(): Failed to add link: " + def.elementAt(1) + ". Target not found.");
			} else if (childIndex >= 0 && (getChild(namesSplit[0]).getType() != primaryAtTarget.getType())) {
				System.out.println(
						"### ERROR CfgHandle.configureChild(): Failed to replace object by link. Types do not match. Nothing changed.");
			} else {
				// An existing child is replaced only after the target was found and the types
				// matched. On either failure nothing changes and null is returned.
				if (childIndex >= 0) {
					this.removeChildByName(namesSplit[0], true);
				}

				// The index is computed after the removal, so it fits the shortened list. The node
				// insert in the constructor and children.add use the same index, which keeps the
				// children vector in node order.
				int successorIndex = successor == null ? children.size() : positionOfName(successor);
				// Passing the target's record lets the constructor classify the new handle. The
				// update policy is taken from the target, not parsed from the link definition.
				retChild = new CfgHandle(namesSplit[0], this, primaryAtTarget.cfgRecord, isNative,
						primaryAtTarget.parentUpdatePolicy, successorIndex);
				// setCfgRecord gives the non-alias handle its own cache of the record type.
				// initNativeSetAndUpdate returns at once for non-primary handles.
				retChild.setCfgRecord(primaryAtTarget.cfgRecord);
				
				children.add(successorIndex, retChild);
			}

		} else if (item != ItemFactory.FrameworkItem.LINK && (editMode == 0 || editMode == 1)) {
			// existing children are reused
			for (int i = 0; i < namesSplit.length; i++) {
				// An existing name is reconfigured in place. Its record is rebuilt from the
				// definition, so every handle sharing that record sees the change. For native
				// parameters the native default is also refreshed from the new value.
				childIndex = positionOfName(namesSplit[i]);
				if (childIndex >= 0) {
					retChild = (CfgHandle) handleNode.getChildNodeAt(childIndex).getUserObject();
					if (retChild != null && retChild.cfgRecord != null) {
						// rebuild the record from the new definition
						retChild.cfgRecord.buildFromDefinition(definition);
						if (isNative) {
							retChild.setNativeDefault();
						}
					}
				} else {
					// the insertion index is determined by the successor child, if any.
					int successorIndex = (successor == null) ? handleNode.getChildCount() : positionOfName(successor);

					// Only the first name can create a primary. A later new name shares the record
					// of retChild, the handle of the previous name, whether that one was new or
					// reused.
					if (i == 0) {
						// a new primary configuration handle
						retChild = new CfgHandle(namesSplit[0], this, null, isNative, parentUpdatePolicy, successorIndex);

						// configure cache
						ItemFactory.Item type = ItemFactory.getTypeForDefinition(definition);
						// The cache is set before setCfgRecord so that it is non-null there. This
						// makes setCfgRecord always run initNativeSetAndUpdate for the new
						// primary.
						if (type instanceof DataType)
							retChild.cache = new TypeDoublet((DataType) type);
						else
							retChild.cache = new TypeDoublet(DataType.STRING);
						// The record constructor puts retChild first in its handle list, which
						// makes it the primary. The Extendable callback comes after the record is
						// set, so the parent's item receives a configured child.
						retChild.setCfgRecord(new CfgRecord(retChild, definition));
						// an extendable parent receives a callback once an object is added.
						if (getConfiguredItem() instanceof CfgItem.Extendable) {
							((CfgItem.Extendable) getConfiguredItem()).onItemConfigAdded(retChild);
						}
					} else if (retChild != null) {
						// further names become aliases sharing the record of the previous one.
						CfgRecord aliasRecord = retChild.cfgRecord;
						// The constructor appends the new handle to aliasRecord's handle list.
						// Being transient, it is written only to a user configuration.
						retChild = new CfgHandle(namesSplit[i], this, aliasRecord, false, parentUpdatePolicy,
								successorIndex);
						retChild.setCfgRecord(aliasRecord);
						retChild.setTransient(true);
						// aliases are hidden.
						retChild.setEditMode(EDIT_MODE_HIDDEN);
					}

					if (successorIndex > children.size()) {
						System.out.println("successorIndex > children.size(): " + successorIndex);
					}

					if (retChild != null) {
						children.add(successorIndex, retChild);
					}
				}
			}
		}

		// Policy 0 involves no updater, so the cache is filled from the parameter right away.
		if (parentUpdatePolicy == 0 && retChild != null) {
			// cache only policy: update the cache right away
			retChild.updateCache();
		}

		return retChild;
	}

	/**
	 * add a new parameter or item to the child handles of this handle with the
	 * default definition of the type.
	 * 
	 * @param name      of the new parameter or item. If null, a unique name is
	 *                  given.
	 * @param type      of the newly configured child
	 * @param successor the child before which the new child shall be inserted - or
	 *                  null to add it at the end.
	 * @return the new configured handle or null.
	 */
	public CfgHandle configureChild(String name, ItemFactory.Item type, String successor) {
		String nameToUse = name == null ? uniqueName(type.toString().toLowerCase(Locale.US)) : name;
		return configureChild(nameToUse, type.getDefaultDefinition(), successor, false, CfgHandle.EDIT_MODE_HIDDEN);
	}

	/**
	 * add a new parameter or item with a unique name to the child handles of this
	 * handle.
	 * 
	 * @param name       of the new parameter or item. If null, a unique name is
	 *                   derived from the type.
	 * @param definition of the newly configured child
	 * @param successor  the child before which the new child shall be inserted -
	 *                   or null to add it at the end.
	 * @return the new configured handle or null.
	 */
	public CfgHandle createChild(String name, String definition, String successor) {
		ItemFactory.Item item = ItemFactory.getTypeForDefinition(definition);
		String nameToUse = name == null ? uniqueName(item.toString().toLowerCase(Locale.US)) : uniqueName(name);
		return configureChild(nameToUse, definition, successor, false, CfgHandle.EDIT_MODE_HIDDEN);
	}

	/**
	 * set the native default by copying the current parameter value, for native
	 * handles and handles with an item. Otherwise it is null.
	 */
	private void setNativeDefault() {
		// The value is cloned, so later changes of the parameter leave the default untouched.
		// Non-native parameters without an item have no default.
		nativeDefault = (!isNative && cfgRecord.configuredItem == null) ? null
				: new TypeDoublet(cfgRecord.parameter.history.t(),
						TypeDoublet.clone(cfgRecord.parameter.history.t(), cfgRecord.parameter.history.o()));
	}

	/**
	 * Add the native configuration parameters as children of this handle.
	 * 
	 * @param nc               array receiving the configured native handles
	 * @param nativeParameters the native parameters to configure
	 */
	public void buildNativeConfiguration(CfgHandle[] nc, CfgNativeParameter[] nativeParameters) {
		ncBusy(1);
		int i = 0;
		for (CfgNativeParameter parameter : nativeParameters) {
			// Definitions have the form "name=definition". Splitting at the first '=' keeps
			// further '=' in the definition, and the name part may list several names separated by
			// commas.
			String[] nvp = parameter.getDefinition().split("=", 2);
			nc[i] = configureChild(nvp[0], nvp[1], null, true, EDIT_MODE_HIDDEN);
			// The index stops at the last slot, so with more parameters than slots the surplus
			// results overwrite the last entry.
			if (i < (nc.length - 1)) {
				i++;
			}
		}
		ncBusy(0);
		return;
	}

	/**
	 * Sets the given native parameters and this handle back to their native
	 * defaults.
	 */
	public void restoreNativeDefaults(CfgHandle[] nativeConfiguration) {
		for (CfgHandle aNativeConfiguration : nativeConfiguration) {
			if (aNativeConfiguration.cfgRecord != null) {
				aNativeConfiguration.cfgRecord.setValueToNativeDefault();
			}
		}
		// This handle's own record is reset too and must exist.
		this.cfgRecord.setValueToNativeDefault();
	}

	/**
	 * Get the child handle of the given name
	 * 
	 * @param childName to identify
	 * @return the child handle or null if it does not exist.
	 */
	public CfgHandle getChild(String childName) {
		if (!isPrimary) {
			assert (getPrimary() != null);
			return getPrimary().getChild(childName);
		}
		int childPosition = positionOfName(childName);
		if (childPosition >= 0) {
			return (CfgHandle) handleNode.getChildNodeAt(childPosition).getUserObject();
		} else {
			return null;
		}
	}

	/**
	 * Remove the child handle of the given name.
	 * 
	 * @param extra           name of the child handle to remove.
	 * @param removeNativeToo if true also native parameters can be removed.
	 * @return true, if the child was removed.
	 */
	public boolean removeChildByName(String extra, boolean removeNativeToo) {
		CfgHandle toRemove = getChild(extra);
		if (toRemove == null) {
			return false;
		} else if (toRemove.isNative && !removeNativeToo) {
			return false;
		}
		// The handle leaves the record's handle list first, so the record no longer reaches it.
		// Removing a non-primary keeps the shared record for the primary.
		toRemove.cfgRecord.handles.remove(toRemove);
		handleNode.removeNode(toRemove.getNode());
		children.remove(toRemove);
		// Disposing a primary clears its record's item and parameter, including for links sharing
		// that record.
		if (toRemove.isPrimary) {
			toRemove.dispose();
		}
		return true;
	}

	/**
	 * Remove all children, native parameters only if removeNativeToo is set.
	 */
	public void removeChildren(boolean removeNativeToo) {
		if (!isPrimary) {
			assert (getPrimary() != null);
			getPrimary().removeChildren(removeNativeToo);
		} else {
			int childIndex = 0;
			while (childIndex < children.size()) {
				CfgHandle child = children.elementAt(childIndex);
				// The index advances only past kept native children; removing a child shifts the
				// next one into the current index.
				if (child.isNative && !removeNativeToo) {
					childIndex++;
					continue;
				}
				child.cfgRecord.handles.remove(child);
				handleNode.removeNode(child.getNode());
				children.remove(child);
				if (child.isPrimary) {
					child.dispose();
				}
			}
		}
	}

	/**
	 * dispose this primary handle and all its children. Non-primary handles are
	 * left untouched.
	 */
	public void dispose() {
		if (!isPrimary) {
			return;
		}
		// Children are disposed first, depth first. Afterwards the node is detached and its user
		// object cleared.
		for (CfgHandle child : children) {
			child.dispose();
		}
		cfgRecord.disposeItemAndParameter();
		if (handleNode.getParentNode() != null) {
			handleNode.getParentNode().removeNode(handleNode);
		}
		handleNode.setUserObject(null);
		children.removeAllElements();
	}

	/**
	 * Set the caches of the given handles back to their previous values.
	 * 
	 * @param updated the handles to undo.
	 */
	void updateCfgCachesUndo(ArrayList<CfgHandle> updated) {
		for (CfgHandle c : updated) {
			c.updateCacheUndo();
		}
	}

	/**
	 * Update the caches of all children and, if it has an item, of this handle.
	 * 
	 * @return the updated handles or null for a non-primary handle.
	 */
	ArrayList<CfgHandle> updateCfgCaches() {
		if (!isPrimary) {
			return null;
		}

		// Collects only children whose cache or time stamp changed, plus this handle if it has an
		// item. updateCfgCachesUndo expects this same list.
		ArrayList<CfgHandle> updated = new ArrayList<CfgHandle>();
		CfgHandle c;

		for (int i = 0; i < getChildren().size(); i++) {
			c = getChildren().elementAt(i);
			if (c.updateCache()) {
				updated.add(c);
			}
		}

		if (hasItem() && updateCache()) {
			updated.add(this);
		}
		return updated;
	}

	/**
	 * set the value of the child named like the native parameter, if existing.
	 * 
	 * @param p           native parameter identifying the child.
	 * @param valueString holding the human readable value.
	 */
	public void setValueByString(CfgNativeParameter p, String valueString) {
		CfgHandle child = getChild(p.toString());
		if (child != null) {
			child.setValueByString(valueString);
		} else
			return;
	}

	/**
	 * sets a new value to the CfgRecord of a handle. A non-primary handle
	 * redirects it to the primary handle.
	 * 
	 * @param valueString human readable value String
	 * @return the result message.
	 */
	public String setValueByString(String valueString) {
		if (!isPrimary) {
			assert (getPrimary() != null);
			return getPrimary().setValueByString(valueString);
		} else if (cfgRecord == null) {
			return PREFIX_FAIL + "ERROR: no parameter to be set for jackRoot";
		} else if (cfgRecord.parameter == null) {
			return PREFIX_INFO + "INFORMATION: no parameter to be set for " + getPath();
		}
		String res = cfgRecord.setValueByString(valueString);
		// Under policy 0 no updater runs, so the parents are informed here. A failed assignment
		// informs nobody.
		if (!res.startsWith(CfgHandle.PREFIX_FAIL)) {
			if (parentUpdatePolicy == 0) {
				triggerItemChangedEvent();
			}
		}
		return res;
	}

	void setItemLastModified() {
		cfgRecord.itemLastModified = System.currentTimeMillis();
	}

	public Vector<CfgHandle> getChildren() {
		if (!isPrimary) {
			assert (getPrimary() != null);
			return getPrimary().getChildren();
		}
		return children;
	}

	/**
	 * Find the handle at a path defined as Strings separated by a point.
	 * 
	 * @param path       the path like "alpha.beta.gamma"
	 * @param isRelative if true, the path starts below this handle, otherwise with
	 *                   the name of the root.
	 * @return the handle - or null if it does not exist.
	 */
	public CfgHandle getHandle(String path, boolean isRelative) {
		CfgHandle child;

		if (path.isEmpty())
			return null;

		if (isRelative) {
			child = getChild(firstName(path));
		} else {
			// the path starts at the root, so its first element must be the root's name.
			child = getRoot();
			// An absolute path must begin with the root name, compared ignoring case.
			if (!(firstName(path)).equalsIgnoreCase(child.name)) {
				return null;
			}
		}
		String remainder = remainder(path);
		while (!remainder.isEmpty() && child != null) {
			child = child.getChild(firstName(remainder));
			remainder = remainder(remainder);
		}
		return (remainder.isEmpty()) ? child : null;
	}

	/**
	 * get the comment of this handle.
	 * 
	 * @param mode the mode, which can be 0..2
	 *             <ul>
	 *             <li>0: unchanged</li>
	 *             <li>1: each line starts with
	 *             {@link CfgHandle#HANDLE_COMMENT_PREFIX}</li>
	 *             <li>2: as 1, but HTML formatted, each line ended by a HTML line
	 *             break</li>
	 *             </ul>
	 * @return the desired comment string.
	 */
	public String getComment(int mode) {
		switch (mode) {
		case 0:
			return comment == null ? "" : comment;
		case 1:
		case 2:
			if (comment == null || comment.isEmpty()) {
				return "";
			} else {
				StringBuilder cStr = new StringBuilder();
				for (String l : comment.split("\n")) {
					if (mode == 1)
						cStr.append(HANDLE_COMMENT_PREFIX).append(l).append("\n");
					else
						cStr.append("<font color=\"#A000A0\"><i>").append(HANDLE_COMMENT_PREFIX).append(l)
								.append("</i></font>").append(HTML_LINE_BREAK);
				}
				return cStr.toString();
			}
		default:
			return "";
		}
	}

	/**
	 * determine the position of the child node with the given name, ignoring case.
	 * 
	 * @param name the name of the child
	 * @return the position of the child or -1.
	 */
	private int positionOfName(String name) {
		for (int i = 0; i < handleNode.getChildCount(); i++) {
			CfgHandle childHandle = (CfgHandle) (handleNode.getChildNodeAt(i).getUserObject());
			// Names compare ignoring case, so "Gain" and "gain" cannot coexist among siblings.
			if (childHandle.getName().equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	public int getChildCount() {
		if (!isPrimary) {
			assert (getPrimary() != null);
			return getPrimary().getChildCount();
		}
		return handleNode.getChildCount();
	}

	public boolean hasChildren() {
		if (!isPrimary) {
			assert (getPrimary() != null);
			return getPrimary().hasChildren();
		}
		return (handleNode.getChildCount() > 0);
	}

	/**
	 * A parent can register to the configuration handle for being informed about
	 * changes. Registering twice has no effect.
	 * 
	 * @param eventParent to register.
	 */
	public void registerParent(EventParent eventParent) {
		// The duplicate check uses equals, while unregisterParent compares identity.
		if (eventParents.indexOf(eventParent) >= 0) {
			return;
		}
		eventParents.add(eventParent);
	}

	/**
	 * @param eventParent to remove.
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
	 * inform all registered parents about a change.
	 */
	public void triggerItemChangedEvent() {
		if (eventParents.isEmpty()) {
			return;
		}
		// One event object is created and handed to every registered parent in registration order.
		UEventIF e = (UEventIF) ItemFactory.getInstance().getNewItem(Jack.bundle("type", 8), Jack.GuiItem.EVENT);
		for (int i = 0; i < eventParents.size(); i++) {
			eventParents.elementAt(i).occurred(this, e);
		}
	}

	/**
	 * take over the item last modified time stamp of the record into the cache.
	 * 
	 * @return true, if the time stamp has changed.
	 */
	private boolean updateItemLastModifiedCache() {
		if (isAlias) {
			assert (getPrimary() != null);
			return getPrimary().updateItemLastModifiedCache();
		} else {
			if (cacheItemLastModified == cfgRecord.itemLastModified) {
				return false;
			}
			cacheItemLastModified = cfgRecord.itemLastModified;
			return true;
		}
	}

	/**
	 * Update the cache value from the parameter of the cfgRecord and inform the
	 * registered parents on change.
	 * 
	 * @return true if the cache or the item time stamp has changed.
	 */
	boolean updateCache() {
		if (isAlias) {
			assert (getPrimary() != null);
			return getPrimary().updateCache();
		} else if (cfgRecord == null) {
			return false;

		} else if (cfgRecord.parameter == null) {
			return false;
		} else if (cfgRecord.parameter.history == null) {
			return false;
		}

		DataType dt = cfgRecord.parameter.history.t();
		Object newObject = cfgRecord.parameter.history.o();
		// If the value is unchanged, only the item time stamp is checked. A change of either one
		// reports true.
		boolean equal = UCompare.compare(newObject, dt, 0, cache.o(), cache.t());
		if (equal) {
			return updateItemLastModifiedCache();
		} else {
			cache.t(dt);
			// A clone is cached, so later changes of the parameter's object do not alter the
			// cache.
			cache.o(TypeDoublet.clone(dt, newObject));
			// Parents are informed before the time stamp is taken over.
			triggerItemChangedEvent();
			updateItemLastModifiedCache();
			return true;
		}
	}

	/**
	 * add a changed record to the undo queue.
	 * 
	 * @param cfgToAdd to be undone if undo is selected.
	 */
	private void addToUndoQueue(CfgRecord cfgToAdd) {
		undoSequence.add(cfgToAdd);
	}

	/**
	 * undo the last change in the configuration. Only available at the root.
	 * 
	 * @return the result message.
	 */

	public String undoLastChange() {
		if (undoSequence == null) {
			return PREFIX_FAIL + "FAILED: tried to call for a configuration handle which is not root..";
		} else if (undoSequence.isEmpty()) {
			return PREFIX_FAIL + "FAILED: undo sequence is empty.";
		} else {
			// The latest record is popped even if its history cannot step back any further.
			CfgRecord undoCfgRecord = undoSequence.lastElement();
			undoSequence.remove(undoSequence.size() - 1);
			return undoCfgRecord.recordUndoLastChange();
		}
	}

	/**
	 * Set the cache value back to the previous value of the parameter history and
	 * inform the registered parents.
	 */
	private void updateCacheUndo() {
		if (isAlias) {
			assert (getPrimary() != null);
			getPrimary().updateCacheUndo();
		} else {
			DataType dt = cfgRecord.parameter.history.t();
			TypeDoublet.ObjectWithHistory owh = cfgRecord.parameter.history.owh();
			// The cache receives the previous history entry and keeps its cached type.
			Object previous = owh.previous();
			cache.o(TypeDoublet.clone(dt, previous));
			triggerItemChangedEvent();
		}
	}

	/**
	 * React on a parameter change according to the parent update policy: either
	 * update the cache or trigger the item and parent updates.
	 */
	private void parameterChanged(TypeDoublet newValue) {
		if (this.isAlias) {
			assert (getPrimary() != null);
			getPrimary().parameterChanged(newValue);
		}
		// Policies 0 and 3 only copy the new value into the cache, without cloning and without an
		// event here. Policies 1 and 2 hand over to the updater, as in initNativeSetAndUpdate.
		if (parentUpdatePolicy != 0 && parentUpdatePolicy != 3) {
			if (parentUpdatePolicy == 1) {
				if (hasItem()) {
					jack.updater().update(this);
				} else {
					jack.updater().triggerParentUpdate(this);
				}
			} else if (parentUpdatePolicy == 2) {
				if (hasItem()) {
					jack.updater().update(this);
				}
				jack.updater().triggerParentUpdate(this);
			}
		} else {
			cache.t(newValue.t());
			cache.o(newValue.o());
		}
	}

	// ====================
	// Externalized (read-only) access to the cache
	// ====================

	public long longValue() {
		if (isAlias) {
			assert (getPrimary() != null);
			return getPrimary().longValue();
		} else if (cache == null) {
			return 0;
		} else {
			return cache.longValue();
		}
	}

	public Calendar calendarValue() {
		if (isAlias) {
			assert (getPrimary() != null);
			return getPrimary().calendarValue();
		} else if (cache == null) {
			// Without a value, time 0 is returned instead of null.
			Calendar ret = GregorianCalendar.getInstance();
			ret.setTimeInMillis(0);
			return ret;
		} else {
			Calendar ret = cache.calendarValue();
			if (ret == null) {
				ret = GregorianCalendar.getInstance();
				ret.setTimeInMillis(0);
			}
			return ret;
		}
	}

	public double doubleValue() {
		if (isAlias) {
			assert (getPrimary() != null);
			return getPrimary().doubleValue();
		} else if (cache == null) {
			// NaN marks a missing value.
			return Double.NaN;
		} else {
			return cache.doubleValue();
		}
	}

	public double[] cpxValue() {
		if (isAlias) {
			assert (getPrimary() != null);
			return getPrimary().cpxValue();
		} else if (cache == null) {
			return new double[] { Double.NaN, Double.NaN };
		} else {
			double[] ret = cache.cpxValue();
			return ret == null ? new double[] { Double.NaN, Double.NaN } : ret;
		}
	}

	public String stringValue() {
		if (isAlias) {
			assert (getPrimary() != null);
			return getPrimary().stringValue();
		} else if (cache == null) {
			return "";
		} else {
			String ret = cache.stringValue();
			return ret == null ? "" : ret;
		}
	}

	public Vector<Long> longVector() {
		if (isAlias) {
			assert (getPrimary() != null);
			return getPrimary().longVector();
		} else if (cache == null) {
			return null;
		} else {
			return cache.longVector();
		}
	}

	public Vector<Calendar> calendarVector() {
		if (isAlias) {
			assert (getPrimary() != null);
			return getPrimary().calendarVector();
		} else if (cache == null) {
			return null;
		} else {
			return cache.calendarVector();
		}
	}

	public Vector<Double> doubleVector() {
		if (isAlias) {
			assert (getPrimary() != null);
			return getPrimary().doubleVector();
		} else if (cache == null) {
			return null;
		} else {
			return cache.doubleVector();
		}
	}

	public Vector<double[]> cpxVector() {
		if (isAlias) {
			assert (getPrimary() != null);
			return getPrimary().cpxVector();
		} else if (cache == null) {
			return null;
		} else {
			return cache.cpxVector();
		}
	}

	public Vector<String> stringVector() {
		if (isAlias) {
			assert (getPrimary() != null);
			return getPrimary().stringVector();
		} else if (cache == null) {
			return null;
		} else {
			return cache.stringVector();
		}
	}

	public boolean isNullValue() {
		if (isAlias) {
			assert (getPrimary() != null);
			return getPrimary().isNullValue();
		} else {
			return cache == null ? true : (cache.o() == null);
		}
	}

	/**
	 * Check for an empty value or a NaN double value.
	 * 
	 * @return true if the value is empty or NaN
	 */
	public boolean isNaN() {
		if (isAlias) {
			assert (getPrimary() != null);
			return getPrimary().isNaN();
		} else {
			// Only values of storage type DOUBLE can be NaN.
			return cache == null ? true
					: (cache.o() == null
							|| ((cache.t().dst() == DataType.Dst.DOUBLE) && Double.isNaN(((double) cache.o()))));
		}
	}

	/**
	 * check if this handle has an item.
	 * 
	 * @return true, if an item is hold by this handle
	 */
	public boolean hasItem() {
		if (isAlias) {
			assert (getPrimary() != null);
			return getPrimary().hasItem();
		} else {
			return (cfgRecord != null && cfgRecord.configuredItem != null);
		}
	}

	/**
	 * @return the cached item last modified time stamp.
	 */
	public long getItemLastModified() {
		return cacheItemLastModified;
	}

	// ==================
	// Externalized Tree Management Functions
	// ==================

	/**
	 * provide the configuration handle's configured item if existing or null. An
	 * alias handle returns the item of the primary handle.
	 * 
	 * @see ItemFactory
	 * @see CfgItem
	 * @return configuredItem if existing.
	 */
	public CfgItem getConfiguredItem() {
		if (isAlias) {
			assert (getPrimary() != null);
			return getPrimary().getConfiguredItem();
		}
		if (cfgRecord == null) {
			return null;
		}
		return cfgRecord.configuredItem == null ? null : cfgRecord.configuredItem;
	}

	public Jack getJack() {
		return jack;
	}

	public CfgHandle getRoot() {
		if (handleNode.getParentNode() == null) {
			return this;
		} else {
			UNodeIF ancestor = handleNode;
			while (ancestor.getParentNode() != null) {
				ancestor = ancestor.getParentNode();
			}
			return (CfgHandle) ancestor.getUserObject();
		}
	}

	public CfgHandle getParent() {
		UNodeIF parent = handleNode.getParentNode();
		return parent == null ? null : (CfgHandle) parent.getUserObject();
	}

	/**
	 * With a record, the parents of all handles on that record are collected in record order, the
	 * primary's parent first. A parent can appear more than once. Without a record, only the node
	 * parent counts.
	 */
	public Vector<CfgHandle> getAllParents() {
		UNodeIF parentNode = handleNode.getParentNode();
		if (parentNode == null) {
			return null;
		} else {
			Vector<CfgHandle> ret = new Vector<CfgHandle>();
			if (cfgRecord != null) {
				for (CfgHandle handle : cfgRecord.handles) {
					CfgHandle parentHandle = handle.getParent();
					if (parentHandle != null) {
						ret.add(handle.getParent());
					}
				}
			} else {
				ret.add(getParent());
			}
			return ret;
		}
	}

	public String getPath() {
		StringBuilder path = new StringBuilder(this.getName());
		UNodeIF ancestor = handleNode.getParentNode();
		while (ancestor != null) {
			path.insert(0, ((CfgHandle) ancestor.getUserObject()).getName() + ".");
			ancestor = ancestor.getParentNode();
		}
		return path.toString();
	}

	public Vector<CfgHandle> findPathUpTo(CfgHandle ancestor) {
		// The path to itself is null, not an empty vector.
		if (this == ancestor) {
			return null;
		} else if (ancestor == null) {
			// A null ancestor stands for the root.
			ancestor = this.getRoot();
		}
		Vector<CfgHandle> firstPath = new Vector<CfgHandle>();
		firstPath.add(this);
		Vector<Vector<CfgHandle>> allPaths = new Vector<Vector<CfgHandle>>();
		allPaths.add(firstPath);
		// The start handle is removed, so the result lists ancestors only, nearest first and
		// ending with the requested one.
		Vector<CfgHandle> ret = findAPathUpTo(allPaths, 0, ancestor);
		if (ret != null && !ret.isEmpty()) {
			ret.remove(0);
		}
		return ret;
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

	/**
	 * get the type of the record. Aliases return the type of their primary.
	 * 
	 * @return the item type or null, if there is no record.
	 */
	public ItemFactory.Item getType() {
		if (isAlias) {
			assert (getPrimary() != null);
			return getPrimary().getType();
		} else if (cfgRecord == null) {
			return null;
		} else {
			return cfgRecord.type;
		}
	}

	/**
	 * check whether this handle has a configuration record. Aliases check their
	 * primary handle.
	 * 
	 * @return true, if a cfgRecord is present.
	 */
	public boolean hasRecord() {
		if (isAlias) {
			assert (getPrimary() != null);
			return getPrimary().hasRecord();
		} else {
			return cfgRecord != null;
		}
	}

	public boolean isNativeDefault() {
		if (isAlias) {
			assert (getPrimary() != null);
			return getPrimary().isNativeDefault();
		}

		// Non-native handles never report a native default.
		if (!isNative) {
			return false;
		} else if (cfgRecord.parameter == null && nativeDefault == null) {
			return true;
		} else if (cfgRecord.parameter == null) {
			return false;
		} else if (cfgRecord.parameter.history == null && nativeDefault == null) {
			return true;
		} else if (cfgRecord.parameter.history == null) {
			return false;
		} else if (cfgRecord.parameter.history.t().isVector()) {
			// null and empty vectors are considered equal.
			if (!nativeDefault.t().isVector()) {
				return false;
			} else {
				// For vectors, null and empty are treated alike on both sides.
				if (((cfgRecord.parameter.owh.getValue(0) == null)
						|| (((Vector<?>) cfgRecord.parameter.owh.getValue(0)).isEmpty()))
						&& ((nativeDefault.o() == null) || ((Vector<?>) nativeDefault.o()).isEmpty())) {
					return true;
				}
			}
		}

		// Both sides are compared with the type of the current history.
		return UCompare.compare(cfgRecord.parameter.owh.getValue(0), cfgRecord.parameter.history.t(), 0,
				nativeDefault.o(), cfgRecord.parameter.history.t());
	}

	public String getNativeDefault() {
		if (!isPrimary) {
			assert (getPrimary() != null);
			return getPrimary().getNativeDefault();
		} else if (nativeDefault == null) {
			return null;
		} else {
			return nativeDefault.stringValue();
		}
	}

	/**
	 * @return true, if this is a link configuration handle.
	 */
	public boolean isLink() {
		return isDocking;
	}

	/**
	 * transient handles are not written to a configuration unless a user
	 * configuration is requested.
	 * 
	 * @param isTransient flag, default false.
	 */
	public void setTransient(boolean isTransient) {
		this.isTransient = isTransient;
	}

	/**
	 * @return true if hidden.
	 */
	public boolean isHidden() {
		return editMode == EDIT_MODE_HIDDEN;
	}

	/**
	 * get the edit mode of this configuration handle, see EDIT_MODE_xxx.
	 * 
	 * @return edit mode.
	 */
	public int editMode() {
		return editMode;
	}

	/**
	 * Get the user status of the element. This is used when reading out a user
	 * configuration.
	 * 
	 * @return the user status.
	 */
	private boolean isUser() {
		return isUser;
	}

	public void setUser(boolean isUser) {
		this.isUser = isUser;
	}

	/**
	 * Synchronized access on the busy flag of the native configuration.
	 * 
	 * @param setBusy 0 to clear, positive to set, negative to just get.
	 * @return the busy state.
	 */
	synchronized boolean ncBusy(int setBusy) {
		// 0 clears the flag, any positive value sets it, and a negative value leaves it unchanged
		// and only reads it.
		if (setBusy >= 0) {
			ncBusy = setBusy != 0;
		}
		return ncBusy;
	}

	/**
	 * set the edit mode to a desired mode value.
	 * 
	 * @param editMode mode as desired.
	 */
	public void setEditMode(int editMode) {
		this.editMode = editMode;
	}

	/**
	 * @return the current lock holder of the cfgRecord.
	 */
	Object getLock() {
		return cfgRecord.lock;
	}

	/**
	 * Acquire or release the lock of the cfgRecord. If a lock is held for more
	 * than 5 seconds, a warning is written; if it is still held 30 seconds after
	 * the warning, the lock is taken over by the caller.
	 * 
	 * @param get    true if the CfgRecord shall be locked, false to release
	 * @param caller the locker.
	 * @return true, if it has been locked or released.
	 */
	synchronized boolean lock(boolean get, Object caller) {
		// Lock rules: a free record is taken at once, and only the identical caller object can
		// release it. If a holder has kept it longer than 5000 ms, the next request writes one
		// warning and is refused. A request made more than 30000 ms after that warning takes the
		// lock over, so a stuck lock passes on after about 35 seconds at the earliest, and only on
		// such a request.
		if (get && cfgRecord != null && cfgRecord.lock == null) {
			cfgRecord.lock = caller;
			cfgRecord.lockedAt = System.currentTimeMillis();
			cfgRecord.lockedFirstWarning = 0L;
			return true;
		} else if (!get && cfgRecord != null && cfgRecord.lock == caller) {
			cfgRecord.lock = null;
			cfgRecord.lockedAt = 0L;
			cfgRecord.lockedFirstWarning = 0L;
			return true;
		} else if (get && cfgRecord != null && cfgRecord.lockedFirstWarning == 0
				&& System.currentTimeMillis() - cfgRecord.lockedAt > 5000L) {
			System.out.println("#WARNING: CfgRecord locked for more than 5 seconds: " + this + ". Locked by: "
					+ cfgRecord.lock);
			cfgRecord.lockedFirstWarning = System.currentTimeMillis();
			return false;
		} else if (get && cfgRecord != null && cfgRecord.lock != null && cfgRecord.lockedFirstWarning > 0
				&& System.currentTimeMillis() - cfgRecord.lockedFirstWarning > 30000) {
			System.out.println("#ERROR: CfgRecord locked for more than 35 seconds. Lock will be released: " + this
					+ ". Locked by: " + cfgRecord.lock);
			cfgRecord.lock = caller;
			cfgRecord.lockedAt = System.currentTimeMillis();
			cfgRecord.lockedFirstWarning = 0L;
			return true;
		} else {
			return false;
		}
	}

	// ==================
	// Inner Support Classes
	// ==================

	/**
	 * A native parameter, provided with its definition.
	 */
	public interface CfgNativeParameter {

		/**
		 * @param nativeConfiguration the native configuration handles
		 * @return the configured handle.
		 */
		CfgHandle c(CfgHandle[] nativeConfiguration);

		/**
		 * @return the definition string in the form name=definition.
		 */
		String getDefinition();

	}

	/**
	 * Configuration record shared by all handles referring to it. It holds
	 * <ul>
	 * <li>the type</li>
	 * <li>the parameter holding the value</li>
	 * <li>any configured item</li>
	 * <li>the referring handles, the primary handle as first element</li>
	 * <li>the lock state</li>
	 * </ul>
	 */
	private class CfgRecord {

		/**
		 * the referring handles, the primary handle as first element.
		 */
		final Vector<CfgHandle> handles;

		/**
		 * a flag indicating that the definition needed a fix
		 */
		final boolean hadObsoleteID;

		/**
		 * type of the record.
		 */
		ItemFactory.Item type;

		/**
		 * holder of the lock, null if unlocked.
		 */
		Object lock;

		/**
		 * time stamp of the last item modification.
		 */
		long itemLastModified;

		/**
		 * the system time of the lock acquisition. Set to 0 if unlocked.
		 */
		long lockedAt;

		/**
		 * system time when the lock time warning has been issued, 0 if none.
		 */
		long lockedFirstWarning;

		/**
		 * parameter holding the value.
		 */
		Parameter parameter;

		/**
		 * the item configured from this record, null for parameters.
		 */
		CfgItem configuredItem;

		/**
		 * Constructor for a new primary handle, which also sets its cache type.
		 * 
		 * @param primaryHandle primary handle.
		 * @param definition    the definition to build from.
		 */
		CfgRecord(CfgHandle primaryHandle, String definition) {
			lock = null;
			itemLastModified = 0;
			lockedAt = 0;
			lockedFirstWarning = 0;
			parameter = null;
			configuredItem = null;
			handles = new Vector<CfgHandle>();
			handles.add(primaryHandle);
			ItemFactory.Item type = ItemFactory.getTypeForDefinition(definition);
			if (type instanceof DataType)
				primaryHandle.cache = new TypeDoublet((DataType) type);
			else
				primaryHandle.cache = new TypeDoublet(DataType.STRING);
			this.hadObsoleteID = buildFromDefinition(definition);
		}

		/**
		 * Constructor leaving the cache of the handle untouched.
		 * 
		 * @param definition  the definition to build from.
		 * @param firstHandle the primary handle.
		 */
		CfgRecord(String definition, CfgHandle firstHandle) {
			lock = null;
			itemLastModified = 0;
			lockedAt = 0;
			lockedFirstWarning = 0;
			parameter = null;
			configuredItem = null;
			handles = new Vector<CfgHandle>();
			handles.add(firstHandle);
			this.hadObsoleteID = buildFromDefinition(definition);
		}

		/**
		 * build type, parameter and item from the definition.
		 * 
		 * @param definition the definition string.
		 * @return true, if the definition needs a fix.
		 */
		boolean buildFromDefinition(String definition) {
			Vector<String> def;
			ItemFactory.Item item = null;
			boolean needsFix = ItemFactory.definitionNeedsFix(definition);
			// Definition forms: "$[...]" is a vector with the type id first; "'name'" names a data
			// type; "$name" selects the element "UBaseItem.name"; anything else falls back to
			// NOTHING.
			if (definition.startsWith("$[")) {
				// a vector def, the identifier at position 1 is dropped if present.
				def = (Vector<String>) UFormatter.parse(definition.substring(1), DataType.STRING_VECTOR);
				item = ItemFactory.getTypeForDefinition(definition);
				assert (def != null);
				// For a type with limits, a five-element vector [type, id, value, min, max] loses
				// the id. For other types, element 1 is dropped whenever there are more than two
				// elements, leaving [type, value, ...].
				if (item instanceof DataType && ((DataType) item).useMinMax()) {
					if (def.size() == 5) {
						def.remove(1);
					}
				} else {
					if (def.size() > 2) {
						def.remove(1);
					}
				}
			} else if (definition.startsWith("\'")) {
				item = DataType.getType(definition.substring(1, definition.length() - 1));
				def = null;
			} else if (definition.startsWith("$")) {
				item = ItemFactory.getInstance().getElement("UBaseItem." + definition.substring(1));
				def = null;
			} else {
				def = null;
			}

			// Definitions without a value fall back to the item's default definition, or to
			// NOTHING's when the type is unknown.
			if (def == null || def.size() < 2) {
				if (item != null) {
					def = (Vector<String>) UFormatter.parse(item.getDefaultDefinition().substring(1),
							DataType.STRING_VECTOR);
				} else {
					def = (Vector<String>) UFormatter.parse(ItemType.NOTHING.getDefaultDefinition().substring(1),
							DataType.STRING_VECTOR);
					item = ItemType.NOTHING;
				}
			}

			// a native handle keeps its type.
			if (isNative && type != null && type != item) {
				// isNative and jack are fields of the handle whose code created this record; for a
				// new child that is its parent. On a rebuild, a native record keeps its earlier
				// type.
				jack.sysOut("Configuration message. Parsed definition does not fit native type for '"
						+ (this.handles.isEmpty() ? "<no handle path> " : this.handles.firstElement().getPath())
						+ "'. Definition: " + definition + ". Native type " + type + " used.", 2);
				item = type;
			}

			type = item;
			boolean isParameter = item instanceof DataType;
			// Items keep their value as STRING.
			DataType dataType = isParameter ? (DataType) item : DataType.STRING;

			assert (def != null);
			// After the fallback, def always has a value at index 1. Min and max are optional at 2
			// and 3.
			String value = def.elementAt(1);
			String min = def.size() > 2 ? def.elementAt(2) : null;
			String max = def.size() > 3 ? def.elementAt(3) : null;
			// A rebuild keeps the Parameter object, so its history survives unless the data type
			// changes.
			if (parameter == null) {
				parameter = new Parameter(dataType, value, min, max, this);

			} else {
				parameter.setDataType(dataType);
				parameter.setValue(value);
			}

			// An item is created only once. A rebuild never changes the item's type; the record
			// type reverts to the item's.
			if (!isParameter) {
				if (configuredItem == null) {
					configuredItem = (CfgItem) ItemFactory.getInstance().getNewItem(this.handles.firstElement(), type);
				} else if (configuredItem.getCfg() == null) {
					System.out.println("cfgItem = null in buildfromDefinition. " + definition);
				} else if (configuredItem.getCfg().getType() != type) {
					jack.sysOut("Configuration message. CfgRecord.parseDefinition: item type conversion not allowed. "
							+ configuredItem.getCfg().getType() + ". Will not become: " + type, 2);
					type = configuredItem.getCfg().getType();
				}
			}
			return needsFix;
		}

		/**
		 * In order to release resources, the item and parameter are discarded.
		 */
		void disposeItemAndParameter() {
			configuredItem = null;
			parameter = null;
		}

		/**
		 * Get the value String from the parameter.
		 * 
		 * @return the formatted value or an empty string without parameter.
		 */
		String getValueString() {
			if (parameter == null) {
				return "";
			}
			return UFormatter.format(parameter.history);
		}

		/**
		 * get the definition of this record
		 * 
		 * @param parentUpdatePolicy the policy to add to the type, omitted if
		 *                           negative.
		 * @return the formatted definition with type, value and, if not the
		 *         defaults, min and max.
		 */
		String getDefinition(int parentUpdatePolicy) {
			Vector<String> def = new Vector<String>();
			if (type != null) {
				// The policy follows the type id after ':' unless negative, as in toString.
				def.add(type.getEnumId() + (parentUpdatePolicy >= 0 ? ":" + parentUpdatePolicy : ""));
			} else {
				def.add(ItemFactory.FrameworkItem.NULL.getEnumId() + (parentUpdatePolicy >= 0 ? ":" + parentUpdatePolicy : ""));
			}

			if (parameter != null) {
				def.add(getValueString());
				if (parameter.history.t().useMinMax()) {
					DataType dt = parameter.history.t();
					TypeDoublet defMin = UFormatter.parseTD(dt.getDefaultMin(), dt);
					TypeDoublet defMax = UFormatter.parseTD(dt.getDefaultMax(), dt);
					// Limits are written only when they differ from the type defaults. A
					// non-default max forces both, because the reader takes index 2 as min and
					// index 3 as max. A non-default min alone is written alone.
					if (!UCompare.compare(defMax, 0, parameter.max)) {
						// non-default max: min and max are needed
						def.add(UFormatter.format(parameter.min));
						def.add(UFormatter.format(parameter.max));
					} else if (!UCompare.compare(defMin, 0, parameter.min)) {
						// only min differs from the default
						def.add(UFormatter.format(parameter.min));
					}
				}
			} else {
				// Without a parameter, an empty value keeps the value position filled.
				def.add("");
			}
			return UFormatter.format(def, DataType.STRING_VECTOR);
		}

		boolean hadObsoleteID() {
			return hadObsoleteID;
		}

		@Override
		public String toString() {
			return getDefinition(-1);
		}

		String setValueByString(String valueString) {
			if (parameter == null) {
				return PREFIX_INFO + "INFORMATION: no parameter to be set for "
						+ (this.handles.isEmpty() ? "<no handle path>" : this.handles.firstElement().getPath());
			} else {
				return parameter.setValue(valueString);
			}
		}

		String recordUndoLastChange() {
			if (parameter == null) {
				return PREFIX_INFO + "INFORMATION: no parameter to be set for "
						+ (this.handles.isEmpty() ? "<no handle path>" : this.handles.firstElement().getPath());
			} else {
				return parameter.undoLastChange();
			}
		}

		/**
		 * Set the value to the native default value of the primary handle.
		 */
		void setValueToNativeDefault() {
			if (parameter == null) {
				return;
			} else {
				parameter.setValue(TypeDoublet.clone(this.handles.firstElement().nativeDefault));
			}
		}

		/**
		 * Call parameter changed for all non-alias handles
		 * 
		 * @param newValue the new value.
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
	 * A Parameter keeps the value, limits and history of a configured value.
	 */
	private class Parameter {
		/**
		 * history including type of the parameter
		 */
		final TypeDoublet history;

		/**
		 * belonging configuration record.
		 */
		final CfgRecord parentRecord;

		/**
		 * minimum allowed value
		 */
		TypeDoublet min;

		/**
		 * maximum allowed value
		 */
		TypeDoublet max;

		/**
		 * ObjectWithHistory for the parameter
		 */
		final TypeDoublet.ObjectWithHistory owh;

		/**
		 * Constructor for a parameter, including the initial value.
		 * 
		 * @param type         of data object like e.g. DATE_TIME, INT, ...
		 * @param initial      value string
		 * @param min          the minimum, or null, if not explicitly given
		 * @param max          the maximum, or null, if not explicitly given
		 * @param parentRecord the belonging configuration record
		 */
		Parameter(DataType type, String initial, String min, String max, CfgRecord parentRecord) {
			this.parentRecord = parentRecord;
			owh = new TypeDoublet.ObjectWithHistory(10);
			history = new TypeDoublet(type, owh);
			initByStrings(initial, min, max, type);
		}

		/**
		 * initialize type, limits and value from Strings.
		 * 
		 * @param initial the value
		 * @param min     may be null
		 * @param max     may be null
		 * @param type    the data type
		 */
		void initByStrings(String initial, String min, String max, DataType type) {
			// A type change empties the history, so undo cannot step back across it.
			if (type != history.t()) {
				// the whole history is dropped if the type has changed
				owh.clear();
				history.t(type);
			}
			// Types without limits get limits parsed from an empty string.
			if (!type.useMinMax()) {
				// use empty limits for types without min and max.
				this.min = UFormatter.parseTD("", type.dbt());
				this.max = UFormatter.parseTD("", type.dbt());
			} else {
				if (min == null) {
					this.min = UFormatter.parseTD(type.getDefaultMin(), type.dbt());
				} else {
					this.min = UFormatter.parseTD(min, type.dbt());
				}
				if (max == null) {
					this.max = UFormatter.parseTD(type.getDefaultMax(), type.dbt());
				} else {
					this.max = UFormatter.parseTD(max, type.dbt());
				}
			}
			// The initial value goes through setValue, so it is clamped to the limits just set
			// and, if it differs, queued for undo at the root.
			setValue(initial);
		}

		/**
		 * set a value given as String.
		 * 
		 * @param valueString the value
		 * @return human readable result String
		 */
		String setValue(String valueString) {
			DataType t = history.t();
			TypeDoublet setter = UFormatter.parseTD(valueString, t);
			return setValue(setter);
		}

		/**
		 * set a value, limited to min and max for numerical types.
		 * 
		 * @param value new value
		 * @return human readable result String
		 */
		String setValue(TypeDoublet value) {
			// Only scalar DATE, DATE_TIME, INT, COLOR, REAL, RANGE and COMPLEX values are range
			// checked. All other types go straight to the equality test.
			DataType t = history.t();

			// min-max check for numerical non-vector types only.
			if (!t.isVector() && (t == DataType.DATE || t == DataType.DATE_TIME || t == DataType.INT
					|| t == DataType.COLOR || t == DataType.REAL || t == DataType.RANGE || t == DataType.COMPLEX)) {
				// a numerical object can be null'ed
				if (value.o() == null) {
					// A null value is stored and announced without an undo entry. The test below
					// then finds it equal to the stored null and returns the INFO message.
					owh.put(null, t, (short) 0, System.currentTimeMillis());
					parentRecord.parameterChanged(new TypeDoublet(t));
				} else if (UCompare.compare(value, 3, min)) {
					// Out-of-range values are clamped: mode 3 detects values below min and mode 2
					// values above max, as the messages state. The clamped value is stored without
					// an undo entry.
					owh.put(min.o(), t, (short) 0, System.currentTimeMillis());
					parentRecord.parameterChanged(TypeDoublet.clone(min));
					return PREFIX_WARN + "WARNING: value too small. Set to min value.";
				} else if (UCompare.compare(value, 2, max)) {
					owh.put(max.o(), t, (short) 0, System.currentTimeMillis());
					parentRecord.parameterChanged(TypeDoublet.clone(max));
					return PREFIX_WARN + "WARNING: value too large. Set to max value.";
				}
			}
			if (UCompare.compare(value.o(), t, 0, owh.getValue(0), t)) {
				return PREFIX_INFO + "INFO: CfgRecord value equal to previously set value.";
			} else {
				// Only a changed, unclamped value reaches the history and the root's undo queue.
				// Each queued record steps back one entry of its own history on undo.
				owh.put(value.o(), t, (short) 0, System.currentTimeMillis());
				parentRecord.handles.firstElement().getRoot().addToUndoQueue(parentRecord);
				parentRecord.parameterChanged(value);
				return PREFIX_DONE + "DONE";
			}
		}

		/**
		 * undo the last value change for a parameter.
		 * 
		 * @return human readable result String
		 */
		String undoLastChange() {
			DataType t = history.t();

			// A history of one entry holds only the current value; at least two are needed to step
			// back.
			if (owh.getSize()==1) {
				return PREFIX_INFO + "INFO: No more previous values in record for undo.";
			} else {
			     owh.undoLastPut();
			     parentRecord.parameterChanged(new TypeDoublet(t, owh.o()));
			     return PREFIX_DONE + "DONE";
			}
		}

		/**
		 * change the data type of the parameter. The limits are kept if both types
		 * use min and max, otherwise the defaults of the new type are used.
		 * 
		 * @param dt the new data type.
		 */
		void setDataType(DataType dt) {
			if (dt == history.t()) {
				return;
			} else if (dt.useMinMax() && (history.t()).useMinMax()) {
				// Both types use limits, so the current limits carry over as strings.
				String minStr = UFormatter.format(min);
				String maxStr = UFormatter.format(max);
				// The value is formatted before initByStrings clears the history on the type
				// change, and then parsed again in the new type.
				String value = UFormatter.format(history);
				initByStrings(value, minStr, maxStr, dt);
			} else {
				String min = dt.getDefaultMin();
				String max = dt.getDefaultMax();
				String value = UFormatter.format(history);
				initByStrings(value, min, max, dt);
			}
		}

	}
}
