/*
 * Builds a small configuration tree under a branch root and shows it two ways, in a record editor
 * and in a JTree. Next to them sit an image panel with a selection over a drawn image, and two
 * list choosers. All of the controls get this frame as their event parent. Only the editor's
 * events are acted on: they reload the tree and select the record the editor has active. main
 * builds the frame on the Swing event thread and sets up the image selection after the frame is
 * shown.
 */
package org.garnomex.examples;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.garnomex.c.jack.CfgBranch;
import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.EventParent;
import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.ItemType;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.jack.UEventIF;
import org.garnomex.c.uGraphics.UGraphicsItem;
import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.ThumbItem;
import org.garnomex.j.jack.JackJ;
import org.garnomex.j.jack.UCfgRecordEditList;
import org.garnomex.j.jack.UImage;
import org.garnomex.j.jack.UImagePanel;
import org.garnomex.j.uUtils.ListChooser;
import org.garnomex.j.uUtils.ListChooserTxt;

/**
 * Example host of the Swing controls: a configuration tree in the record editor and as a tree, an
 * image panel with a selection, and the two list choosers. Closing the window prints the
 * configuration text.
 */
public class ControlsExample extends JFrame implements EventParent {

	private static final long serialVersionUID = 1L;

	final CfgHandle root;
	final UCfgRecordEditList editor;
	final JTree tree;
	final UImagePanel imagePanel;
	final ListChooser listChooser;
	final ListChooserTxt listChooserTxt;

	ControlsExample() {
		super("garnomex controls");
		// Calling values() forces both enum classes to be initialized before the configuration
		// texts below refer to their types.
		DataType.values();
		UGraphicsItem.values();
		Jack jack = JackJ.jack;
		root = jack.getCfgRootHandle("demo", ItemType.BRANCH);
		root.configureChild("title", "$[DataType.string:1,a demo]", null);
		root.configureChild("count", "$[DataType.integer:1,3]", null);
		root.configureChild("visible", "$[DataType.boolean:1,true]", null);
		// The handle of this branch child is kept so that ratio can be configured beneath it,
		// which gives the tree a second level.
		CfgHandle sub = root.configureChild("sub", "$[ItemType.branch:1,]", null);
		sub.configureChild("ratio", "$[DataType.real:1,0.5]", null);
		((CfgBranch) root.getConfiguredItem())
				.setAddables(new ItemFactory.Item[] { DataType.INT, DataType.STRING, ItemType.BRANCH });
		((CfgBranch) sub.getConfiguredItem()).setAddables(new ItemFactory.Item[] { DataType.REAL });

		// Passing this frame as eventParent is how the editor's changes reach occurred.
		editor = (UCfgRecordEditList) ItemFactory.getInstance()
				.getNewItem(Jack.bundle("cfg", root, "eventParent", this), Jack.GuiItem.CFG_RECORD_EDIT_LIST);
		// The tree is built on the root's node, and occurred later casts the editor's active node
		// to DefaultMutableTreeNode to select it in this tree.
		tree = (JTree) ItemFactory.getInstance().getNewItem(Jack.bundle("rootNode", root.getNode()),
				Jack.GuiItem.TREE);

		// The selection is configured by the root item registered for IMAGE_AREA, not by a child
		// of the demo tree.
		CfgHandle selection = jack.getCfgRootItem(UGraphicsItem.IMAGE_AREA).getCfg();
		imagePanel = (UImagePanel) ItemFactory.getInstance().getNewItem(
				Jack.bundle("eventParent", this, "mode", 1, "selectionCfg", selection), Jack.GuiItem.IMAGE_PANEL);
		// A 320 by 240 orange image with a blue circle: the 160 by 160 oval starts at (80, 40), so
		// it is centred at (160, 120).
		BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(Color.ORANGE);
		g.fillRect(0, 0, 320, 240);
		g.setColor(Color.BLUE);
		g.fillOval(80, 40, 160, 160);
		imagePanel.setImage(new UImage(img));

		Vector<ThumbItem> thumbs = new Vector<ThumbItem>();
		for (String s : new String[] { "one", "two", "three" })
			thumbs.add(new ThumbItem(s));
		// The list choosers also report to this frame, but occurred ignores any sender other than
		// the editor.
		listChooser = new ListChooser("thumbs", thumbs, this, 160);
		Vector<String> texts = new Vector<String>();
		for (String s : new String[] { "alpha", "beta", "gamma" })
			texts.add(s);
		listChooserTxt = new ListChooserTxt("texts", texts, this, 160, false);

		// Three equal columns: the editor, the tree, and a right column with the image panel above
		// the two lists side by side.
		JPanel lists = new JPanel(new GridLayout(1, 2));
		lists.add(listChooser);
		lists.add(listChooserTxt);
		JPanel right = new JPanel(new GridLayout(2, 1));
		right.add(imagePanel);
		right.add(lists);
		getContentPane().setLayout(new GridLayout(1, 3));
		getContentPane().add(new JScrollPane(editor));
		getContentPane().add(new JScrollPane(tree));
		getContentPane().add(right);
		setSize(1200, 600);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				System.out.println(root.getOrWriteConfiguration(null, null, true, false));
				System.exit(0);
			}
		});
	}

	/**
	 * The editor tells its changed record: show it in the tree.
	 */
	@Override
	public void occurred(Object sender, UEventIF event) {
		// reload rebuilds the whole tree from its model, so added or removed children show up. The
		// active record's node path then selects it.
		if (sender == editor) {
			((javax.swing.tree.DefaultTreeModel) tree.getModel()).reload();
			tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) editor.getActiveCfg().getNode()).getPath()));
		}
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> {
			ControlsExample frame = new ControlsExample();
			frame.setVisible(true);
			frame.imagePanel.initSelection(0.5f);
		});
	}
}
