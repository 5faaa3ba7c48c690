/*
 * Drives Swing controls of the configuration editor, the image panel and the list choosers without
 * a user. It sets fields, clicks buttons, sends key and mouse events, and answers modal dialogs
 * from a helper thread. Configuration trees come from the shared Jack, whose updater applies
 * changes, and settle() waits on it before values are checked. find() walks component trees so
 * controls can be located by type, text or tooltip.
 */
package org.garnomex.j.jack;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.garnomex.c.jack.CfgBranch;
import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.EventParent;
import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.ItemType;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.uGraphics.UGraphicsItem;
import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.ThumbItem;
import org.garnomex.j.uUtils.ListChooser;
import org.garnomex.j.uUtils.ListChooserTxt;
import org.junit.jupiter.api.Test;

class SwingControlsTest {

	static final Jack jack = JackJ.jack;
	static {
		// Forces these enum classes to be initialized before any record using their types is
		// configured.
		DataType.values();
		UGraphicsItem.values();
	}
	/**
	 * An event receiver that ignores everything, for controls that need one.
	 */
	static final EventParent ignore = (s, e) -> {
	};

	static void settle() throws InterruptedException {
		// Polls at most 200 times at 10 ms, then always waits a fixed 50 ms more.
		for (int i = 0; i < 200 && !jack.updater().isEmpty(); i++)
			Thread.sleep(10);
		Thread.sleep(50);
	}

	/**
	 * Searches depth first: each matching child is listed before the matches inside it, and all
	 * nested containers are searched.
	 */
	static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(find((Container) child, type));
		}
		return found;
	}

	static UButton button(Container c, String text) {
		// Takes the first UButton whose text matches exactly; get() throws if there is none, which
		// fails the test.
		return find(c, UButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	/** Answers the name dialog by pressing the button of the given key, e.g. OK for its default. */
	static Thread dialogCloser(String buttonKey) {
		// Scans every 50 ms for showing dialogs and clicks the matching button on the event
		// dispatch thread. It may click again while the dialog is still open, and it ends when
		// interrupted.
		Thread t = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				// The button text is compared with the look-and-feel's label for the key, not with
				// a fixed word.
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing())
						for (JButton b : find((JDialog) w, JButton.class))
							if (b.getText().equals(UIManager.getString(buttonKey)))
								SwingUtilities.invokeLater(b::doClick);
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		// A daemon thread, so a closer left running never keeps the JVM alive; callers still
		// interrupt it in finally.
		t.setDaemon(true);
		t.start();
		return t;
	}

	@Test
	void recordEditorEditsUndoesAddsCutsAndPastes() throws Exception {
		CfgHandle root = jack.getCfgRootHandle("edited", ItemType.BRANCH);
		root.configureChild("title", "$[DataType.string:1,a demo]", null);
		CfgHandle count = root.configureChild("count", "$[DataType.integer:1,3]", null);
		CfgHandle sub = root.configureChild("sub", "$[ItemType.branch:1,]", null);
		((CfgBranch) root.getConfiguredItem()).setAddables(new ItemFactory.Item[] { DataType.INT });
		// Waits until the three records and the INT addable, which lets the add button create
		// integer records, have taken effect.
		settle();
		UCfgRecordEditList editor = new UCfgRecordEditList(root, ignore);
		JTextField field = find(editor, JTextField.class).stream().filter(f -> "3".equals(f.getText())).findFirst()
				.get();
		field.setText("9");
		// The listeners are called directly with an Enter release, and this is what makes the
		// editor store the typed text.
		KeyEvent enter = new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n');
		for (java.awt.event.KeyListener l : field.getKeyListeners())
			l.keyReleased(enter);
		settle();
		assertEquals(9, count.longValue());
		assertTrue(root.getOrWriteConfiguration(null, null, true, false).contains("9"));
		// The undo button is found by its tooltip, and undo must bring count back to 3.
		find(editor, UButton.class).stream().filter(b -> "Undo last configuration change".equals(b.getToolTipText()))
				.findFirst().get().doClick();
		settle();
		assertEquals(3, count.longValue());

		// Pressing OK accepts the default name the dialog offers, so the added record is named
		// integer and the pasted one string.
		Thread closer = dialogCloser("OptionPane.okButtonText");
		try {
			button(editor, "add").doClick();
			settle();
			assertNotNull(root.getChild("integer"));

			UCfgCutNPasteBar bar = find(editor, UCfgCutNPasteBar.class).get(0);
			// Cut acts on the selected record, and paste puts it into whichever record is selected
			// at that time.
			editor.changeSelectedCfgRecord(root.getChild("title"));
			button(bar, "cut").doClick();
			editor.changeSelectedCfgRecord(sub);
			button(bar, "paste").doClick();
			settle();
		} finally {
			closer.interrupt();
		}
		assertNull(root.getChild("title"));
		assertEquals("a demo", sub.getChild("string").stringValue());
	}

	@Test
	void aCutRecordStaysWhenItsPasteIsCancelled() throws Exception {
		CfgHandle root = jack.getCfgRootHandle("cancelled", ItemType.BRANCH);
		root.configureChild("title", "$[DataType.string:1,kept]", null);
		CfgHandle sub = root.configureChild("sub", "$[ItemType.branch:1,]", null);
		settle();
		UCfgRecordEditList editor = new UCfgRecordEditList(root, ignore);
		UCfgCutNPasteBar bar = find(editor, UCfgCutNPasteBar.class).get(0);
		// Cancel closes the paste's name dialog, and the cut record must then stay where it was.
		Thread closer = dialogCloser("OptionPane.cancelButtonText");
		try {
			editor.changeSelectedCfgRecord(root.getChild("title"));
			button(bar, "cut").doClick();
			editor.changeSelectedCfgRecord(sub);
			button(bar, "paste").doClick();
			settle();
		} finally {
			closer.interrupt();
		}
		assertEquals("kept", root.getChild("title").stringValue());
		assertNull(sub.getChild("string"));
	}

	@Test
	void imagePanelMovesScalesAndSpins() throws Exception {
		CfgHandle selection = jack.getCfgRootItem(UGraphicsItem.IMAGE_AREA).getCfg();
		UImagePanel panel = new UImagePanel(ignore, -1, selection);
		javax.swing.JFrame frame = new javax.swing.JFrame();
		frame.add(panel);
		frame.setSize(400, 300);
		// The frame is shown on the event dispatch thread so that the canvas has a size before its
		// centre is taken.
		SwingUtilities.invokeAndWait(() -> frame.setVisible(true));
		panel.setImage(new UImage(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB)));
		Component canvas = panel.getComponent(0);
		int cx = canvas.getWidth() / 2, cy = canvas.getHeight() / 2;
		// A left drag from the centre must move the image centre.
		drag(canvas, cx, cy, cx + 30, cy + 10, false);
		assertNotEquals(0.0, panel.getDraggedCenter().x() - (double) cx + panel.getDraggedCenter().y() - cy);
		// A drag down the left edge, away from the centre, must change the spin.
		drag(canvas, 5, 5, 5, canvas.getHeight() - 5, false);
		assertNotEquals(0.0, panel.getDraggedSpin());
		// After a right click at the centre, the next drag must change the scale.
		canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON3_DOWN_MASK, cx, cy,
				1, false, MouseEvent.BUTTON3));
		drag(canvas, cx + 20, cy, cx + 60, cy, false);
		assertNotEquals(1.0, panel.getDraggedScale());
		assertNotNull(panel.getSelectionCfg());
		frame.dispose();
	}

	static void drag(Component c, int x0, int y0, int x1, int y1, boolean right) {
		int mask = InputEvent.BUTTON1_DOWN_MASK;
		// Sends a press, two drag steps via the midpoint, and a release with no buttons down,
		// straight to the component.
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, mask, x0, y0, 1, false, MouseEvent.BUTTON1));
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, 0, mask, (x0 + x1) / 2, (y0 + y1) / 2, 0, false,
				MouseEvent.BUTTON1));
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, 0, mask, x1, y1, 0, false, MouseEvent.BUTTON1));
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, x1, y1, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	void listChoosersMoveTheSelectedItem() throws Exception {
		Vector<ThumbItem> thumbs = new Vector<ThumbItem>();
		for (String s : new String[] { "one", "two", "three" })
			thumbs.add(new ThumbItem(s));
		ListChooser chooser = new ListChooser("t", null, ignore, 100);
		// Nothing is selected before a choice is given.
		assertNull(chooser.getSelectedItem());
		chooser.updateChoice(thumbs);
		ThumbItem first = chooser.getSelectedItem();
		// down moves the selected item one place, so the same item stays selected at index 1.
		button(chooser, "down").doClick();
		assertEquals(1, chooser.getSelectedIndex());
		assertSame(first, chooser.getSelectedItem());

		Vector<String> texts = new Vector<String>();
		for (String s : new String[] { "alpha", "beta", "gamma" })
			texts.add(s);
		ListChooserTxt txt = new ListChooserTxt("x", texts, ignore, 100, false);
		Object alpha = txt.getSelectedItem();
		button(txt, "down").doClick();
		assertEquals(1, txt.getSelectedIndex());
		assertSame(alpha, txt.getSelectedItem());
		button(txt, "up").doClick();
		assertEquals(0, txt.getSelectedIndex());
	}

	@Test
	void listChooserTxtLaysOutAnUpdatedChoice() throws Exception {
		Vector<String> texts = new Vector<String>();
		texts.add("alpha");
		ListChooserTxt txt = new ListChooserTxt("x", texts, ignore, 100, false);
		javax.swing.JFrame frame = new javax.swing.JFrame();
		frame.add(txt);
		frame.setSize(400, 300);
		SwingUtilities.invokeAndWait(() -> frame.setVisible(true));
		settle();
		texts.add("beta");
		// updateChoice runs on the event dispatch thread, because a visible frame's components
		// should only be changed there.
		SwingUtilities.invokeAndWait(() -> txt.updateChoice(texts));
		settle();
		// An empty task returns only after all events queued before it, such as layout, have run.
		SwingUtilities.invokeAndWait(() -> {
		});
		assertTrue(find(txt, javax.swing.JList.class).get(0).getHeight() > 0);
		frame.dispose();
	}

	@Test
	void untickedCheckBoxIsStored() throws Exception {
		CfgHandle root = jack.getCfgRootHandle("ticked", ItemType.BRANCH);
		CfgHandle visible = root.configureChild("visible", "$[DataType.boolean:1,true]", null);
		settle();
		// Clicking the single check box clears the true value, which must then be stored as 0.
		find(new UCfgRecordEditList(root, ignore), JCheckBox.class).get(0).doClick();
		settle();
		assertEquals(0, visible.longValue());
	}
}
