package org.garnomex.c.jack;

/**
 * A form of a data base, built from its template.
 */
public interface UFormIF extends CfgItem {

	/**
	 * @return what went wrong, empty when the form was built.
	 */
	public String buildForm();

	public String getHtml();

	public String getParentTableName();

	public boolean isValidTemplate();

	public void refreshFields(boolean forced);

	public void saveTemplate();

	public void setWasModified(boolean wasModified);

	public boolean wasModified();
}
