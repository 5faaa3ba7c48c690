package org.garnomex.j.uBase;

import java.util.ArrayList;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.UFormIF;
import org.garnomex.c.uBase.AccessResponse;
import org.garnomex.c.uBase.Field;
import org.garnomex.c.uBase.RawTable;
import org.garnomex.c.uBase.Socket;
import org.garnomex.c.uBase.UbRoot;
import org.garnomex.c.uUtils.TypeDoublet;

/**
 * A form of a data base (item type UBaseGuiItem.form). Its template &lt;name&gt;.ufm in the data
 * base's archive is the configuration text of the form: the parent table, the table view, and the
 * branches of fields, sortings, filters and buttons, as the autoform of a table writes it. The
 * fields show the values of one row of the parent table, at first its first row.
 */
public class UForm implements UFormIF {

	private final CfgHandle cfg;
	private final CfgHandle[] nc = new CfgHandle[P.values().length];
	private final UbRoot root;
	private Socket socket;
	private String buildResult = "Form not built.";
	private boolean wasModified = false;
	private long currentRowID = -1;
	private long readAtTransactionID = -1;

	UForm(CfgHandle cfg) {
		this.cfg = cfg;
		// the forms branch is a child of the data base root
		this.root = (UbRoot) cfg.getParent().getParent().getConfiguredItem();
	}

	private String getTemplateName() {
		return cfg.getName() + UbRoot.FORM_TEMPLATE_FILE_EXTENSION;
	}

	@Override
	public String buildForm() {
		String template = (String) root.getFiles().getContent(root.getFiles().getIndexFor(getTemplateName()));
		cfg.removeChildren(true);
		cfg.buildNativeConfiguration(nc, P.values());
		buildResult = (template == null) ? "Form template " + getTemplateName() + " not found.\n"
				: cfg.buildConfiguration(template, true);
		if (!root.isTableName(getParentTableName()))
			buildResult += "Parent table '" + getParentTableName() + "' of form " + cfg.getName() + " not found.\n";
		refreshFields(true);
		return buildResult;
	}

	@Override
	public boolean isValidTemplate() {
		return buildResult.isEmpty();
	}

	@Override
	public String getParentTableName() {
		return (nc[0] == null) ? "" : P.parentTableName.c(nc).stringValue();
	}

	/**
	 * Reads the values of the fields from the current row, if the data base was written since
	 * the last read or if forced.
	 */
	@Override
	public void refreshFields(boolean forced) {
		long transactionID = root.getCfg().getChild("maxTransactionID").longValue();
		if (!isValidTemplate() || (!forced && (transactionID == readAtTransactionID)))
			return;
		readAtTransactionID = transactionID;
		ArrayList<Field> fields = new ArrayList<Field>();
		String locator = "rowID";
		for (CfgHandle f : P.fieldsNode.c(nc).getChildren()) {
			fields.add((Field) f.getConfiguredItem());
			locator += ":" + fields.get(fields.size() - 1).location();
		}
		if (socket == null)
			socket = new Socket(root, root.getUser(), false, this, "form " + cfg.getName());
		AccessResponse resp = socket.processRequest(UbRoot.DBactType.GET,
				getParentTableName() + "::" + locator + ((currentRowID < 0) ? "" : "::" + currentRowID), "");
		RawTable data = resp.getData();
		boolean hasRow = (data != null) && (data.getHeight() > 0) && (data.getWidth() == fields.size() + 1);
		currentRowID = hasRow ? (Long) data.getEntry(0, 0) : -1;
		for (int i = 0; i < fields.size(); i++) {
			fields.get(i).setDataType(hasRow ? data.getColDt(i + 1) : fields.get(i).getDataType());
			fields.get(i).setValue(new TypeDoublet(fields.get(i).getDataType(), hasRow ? data.getEntry(i + 1, 0) : null));
		}
	}

	/**
	 * Writes the template of a built form from its configuration into the data base's archive.
	 */
	@Override
	public void saveTemplate() {
		if (isValidTemplate())
			root.getFiles().putContent(root.getFiles().getIndexFor(getTemplateName()),
					cfg.getOrWriteConfiguration(null, root.getDbCharset(), true, false));
		wasModified = false;
	}

	@Override
	public void setWasModified(boolean wasModified) {
		this.wasModified = wasModified;
	}

	@Override
	public boolean wasModified() {
		return wasModified;
	}

	/**
	 * @return the documentation of the form: its parent table and its fields, or the errors of
	 *         its template.
	 */
	@Override
	public String getHtml() {
		String html = "<p>Form of table <a href=\"#Table_" + getParentTableName() + "\">" + getParentTableName()
				+ "</a></p>\n";
		if (!isValidTemplate())
			return html + "<p><font color=\"#C00000\"><b>" + buildResult.replace("\n", "<br>\n") + "</b></font></p>\n";
		html += "<h4>Fields</h4>\n<p>";
		for (CfgHandle f : P.fieldsNode.c(nc).getChildren())
			html += ((Field) f.getConfiguredItem()).getCompiledHtml() + "<br>\n";
		return html + "</p>\n";
	}

	@Override
	public CfgHandle getCfg() {
		return cfg;
	}

	@Override
	public boolean updateItem(ArrayList<CfgHandle> updated) {
		return true;
	}

	/**
	 * The parameters of a form, as written by the autoform of a table.
	 */
	private enum P implements CfgHandle.CfgNativeParameter {
		parentTableName("parentTableName=$[DataType.string:0,]"), //
		tableViewLocator("tableViewLocator=$[DataType.string:0,rowID]"), //
		tableViewCWs("tableViewCWs=$[DataType.integer[]:0,[100]]"), //
		noColInColAndLinks("noColInColAndLinks=$[DataType.integer:0,1]"), //
		fieldsNode("fieldsNode=$[ItemType.branch:0,branch]"), //
		sortingsNode("sortingsNode=$[ItemType.branch:0,branch]"), //
		filtersNode("filtersNode=$[ItemType.branch:0,branch]"), //
		buttonsNode("buttonsNode=$[ItemType.branch:0,branch]");

		final String definition;

		private P(String definition) {
			this.definition = definition;
		}

		public String getDefinition() {
			return definition;
		}

		public CfgHandle c(CfgHandle[] nativeConfiguration) {
			return nativeConfiguration[ordinal()];
		}
	}
}
