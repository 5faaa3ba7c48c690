package org.garnomex.c.uUtils;

import org.garnomex.c.jack.UImageIF;

/**
 * A thumbnail item is an image with a footer and a name.
 * 
 *
 */
public class ThumbItem {

	/**
	 * name
	 */
	private String name = null;

	/**
	 * footer
	 */
	private String footer = null;

	/**
	 * thumbnail image
	 */
	private UImageIF image = null;

	/**
	 * Constructor
	 * 
	 * @param name the name of the item.
	 */
	public ThumbItem(String name) {
		this.name = name;
		// The footer holds this placeholder until setFooter is called. The image stays null until
		// setImage, and the name never changes after construction.
		footer = "thumb item not initialized";
	}

	/**
	 * Setter for image, so it can be initialized later on.
	 * 
	 * @param image a UImageIF image object.
	 */
	public void setImage(UImageIF image) {
		this.image = image;
	}

	/**
	 * Setter for footer
	 * 
	 * @param footer the footer text.
	 */
	public void setFooter(String footer) {
		this.footer = footer;
	}

	/**
	 * @return the image
	 */
	public UImageIF getImage() {
		return image;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the footer
	 */
	public String getFooter() {
		return footer;
	}
}
