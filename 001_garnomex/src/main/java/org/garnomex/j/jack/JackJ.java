/*
 * Registers the Swing item set and creates the shared Jack of the desktop side, then builds Swing
 * components on request. getNewItem takes either a CfgHandle (buttons only) or a HashMap bundle of
 * named arguments and returns the matching component.
 */
package org.garnomex.j.jack;

import java.util.EventObject;
import java.util.HashMap;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.EventParent;
import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.jack.TaskManager;
import org.garnomex.c.jack.UImageIF;
import org.garnomex.c.jack.UNodeIF;

/**
 * The Jack of the Java desktop (Swing) side. Before it creates that Jack, it registers the Swing
 * implementations of the neutral Jack.GuiItem names as the item set "GuiItem".
 */
public class JackJ {

	public static Jack jack;

	static {
		// values() forces the enum to initialize, which runs each constant's constructor and so
		// registers the set before new Jack() runs.
		GuiItemJ.values();
		jack = new Jack();
	}

	/**
	 * The Swing implementations of Jack.GuiItem, created from the bundle keys of their callers.
	 */
	public enum GuiItemJ implements ItemFactory.Item, Jack.ItemCreator {
		UI_CALLBACK, BUTTON, AUTO_TEXT_COMPLETE, CFG_CUT_N_PASTE_BAR, CFG_RECORD_EDIT_LIST, CFG_RECORD_SELECTOR, EVENT,
		IMAGE, IMAGE_PANEL, NODE, TREE;

		private final ItemFactory.EFSet set;
		private final ItemFactory.EFAttributes attr;
		/**
		 * Set before the constructor body runs, so getEnumId can use it there; e.g.
		 * AUTO_TEXT_COMPLETE gives "auto_text_complete".
		 */
		private final String name = name().toLowerCase();

		private GuiItemJ() {
			set = ItemFactory.getInstance().registerSet(this, "GuiItem", false);
			// Must follow the assignment of set, because getEnumId reads it.
			attr = ItemFactory.getInstance().new EFAttributes(this, "$[" + getEnumId() + ":0,]");
		}

		@Override
		public Object getNewItem(Object configuration) {
			// From a CfgHandle only BUTTON can be built; every other constant gives null.
			if (configuration instanceof CfgHandle) {
				return (this == BUTTON) ? new UButton((CfgHandle) configuration) : null;
			}
			// Any other configuration is cast to a HashMap keyed by argument name; a value of
			// another type fails the cast.
			HashMap<?, ?> b = (HashMap<?, ?>) configuration;
			EventParent eventParent = (EventParent) b.get("eventParent");
			switch (this) {
			case UI_CALLBACK:
				return new UIcallbackHandler((TaskManager.RequestHandlerIF) b.get("ui"));
			case BUTTON:
				return new UButton(eventParent, (String) b.get("iconName"), (String) b.get("labelText"));
			case AUTO_TEXT_COMPLETE:
				return new UAutoTextComplete(eventParent);
			case CFG_CUT_N_PASTE_BAR:
				return new UCfgCutNPasteBar((UCfgRecordEditList) eventParent);
			case CFG_RECORD_EDIT_LIST:
				return new UCfgRecordEditList((CfgHandle) b.get("cfg"), eventParent);
			case CFG_RECORD_SELECTOR:
				return new UCfgRecordSelector(null, eventParent);
			case EVENT:
				// Sources are tried in order: an AWT event, then an array of four ints (key, type,
				// x, y), then single keys, each missing one read as -1.
				if (b.get("eventObject") != null)
					return new UEvent((EventObject) b.get("eventObject"));
				if (b.get("eventKeys") != null) {
					int[] k = (int[]) b.get("eventKeys");
					return new UEvent(k[0], k[1], k[2], k[3]);
				}
				return new UEvent(intOf(b, "key"), intOf(b, "type"), intOf(b, "x"), intOf(b, "y"));
			case IMAGE:
				// Tried in order: resource path with its caller, file path, raw bytes; with none,
				// an empty UImage.
				if (b.get("resourcePath") != null)
					return new UImage(b.get("caller"), (String) b.get("resourcePath"));
				if (b.get("filePath") != null)
					return new UImage((String) b.get("filePath"));
				if (b.get("rawFile") != null)
					return new UImage((byte[]) b.get("rawFile"));
				return new UImage();
			case IMAGE_PANEL:
				return new UImagePanel(eventParent, intOf(b, "mode"), (CfgHandle) b.get("selectionCfg"));
			case NODE:
				return new UNode(b.get("userObject"));
			case TREE:
				return new UTree((UNodeIF) b.get("rootNode"));
			}
			return null;
		}

		private static int intOf(HashMap<?, ?> b, String key) {
			// A missing key gives -1; any Number, Integer or Long alike, is narrowed to int.
			return (b.get(key) == null) ? -1 : ((Number) b.get(key)).intValue();
		}

		@Override
		public String getEnumId() {
			return set.getName() + "." + name;
		}

		@Override
		public ItemFactory.EFSet getSet() {
			return set;
		}

		@Override
		public ItemFactory.Item[] getKinValues() {
			return getDeclaringClass().getEnumConstants();
		}

		@Override
		public String getDefaultDefinition() {
			return attr.getDefaultDefinition();
		}

		@Override
		public UImageIF getIcon(Jack jack, int width, boolean isLink) {
			return attr.getIcon(jack, width, isLink);
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
