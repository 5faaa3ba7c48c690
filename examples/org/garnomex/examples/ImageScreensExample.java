package org.garnomex.examples;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.EventParent;
import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.ItemType;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.jack.UEventIF;
import org.garnomex.j.jack.JackJ;
import org.garnomex.j.uGraphics.ClipEditor;
import org.garnomex.j.uGraphics.PreviewFrame;
import org.garnomex.j.uGraphics.UGraphicsJItem;

/**
 * Example host of the image screens. The preview window shows the first image: select an area with
 * the mouse or the panel's keys (F full, C center, arrows), then X crops the image to it and S
 * saves it as JPEG to the output path. The clip editor window composes both images as sources into
 * its target. Closing a window ends the program.
 */
public class ImageScreensExample implements EventParent {

	public static void main(String[] args) {
		if (args.length < 3) {
			System.out.println("Syntax: ImageScreensExample <image1> <image2> <output.jpg>");
			return;
		}
		SwingUtilities.invokeLater(() -> new ImageScreensExample().open(args[0], args[1], args[2]));
	}

	void open(String image1, String image2, String outPath) {
		WindowAdapter exit = new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		};

		PreviewFrame preview = new PreviewFrame(null);
		preview.setTitle("preview: X crops, S saves " + outPath);
		preview.setImage(image1);
		preview.showPanel();
		preview.addWindowListener(exit);
		preview.setVisible(true);
		// the frame keeps the keys its panel does not handle for its host.
		new Timer(100, e -> {
			KeyEvent key = preview.getKeyEvent();
			if (key != null && key.getKeyCode() == KeyEvent.VK_X)
				preview.cropImage();
			if (key != null && key.getKeyCode() == KeyEvent.VK_S)
				System.out.println("saved " + outPath + " " + preview.saveImage(outPath, 0.8f, 0, false, false, true));
		}).start();

		CfgHandle root = JackJ.jack.getCfgRootHandle("imageScreens", ItemType.BRANCH);
		ClipEditor editor = (ClipEditor) root.configureChild("clip_editor", UGraphicsJItem.CLIP_EDITOR, null)
				.getConfiguredItem();
		JTree tree = (JTree) ItemFactory.getInstance().getNewItem(Jack.bundle("rootNode", root.getNode()),
				Jack.GuiItem.TREE);
		editor.setEventParent(this);
		editor.setProjectTree(tree);
		editor.init();
		JFrame clipFrame = new JFrame("clip editor");
		JPanel choosers = new JPanel(new GridLayout(0, 1));
		choosers.add(editor.getClipChooser());
		choosers.add(editor.getBlobChooser());
		clipFrame.add(new JScrollPane(tree), BorderLayout.WEST);
		clipFrame.add(editor.getPanel(), BorderLayout.CENTER);
		clipFrame.add(choosers, BorderLayout.EAST);
		clipFrame.setBounds(760, 50, 1100, 800);
		clipFrame.addWindowListener(exit);
		clipFrame.setVisible(true);
		editor.addSourceBlobAndPanel(image1);
		editor.addSourceBlobAndPanel(image2);
	}

	@Override
	public void occurred(Object sender, UEventIF event) {
		// the editor reports its changes here; this host has nothing to add.
	}
}
