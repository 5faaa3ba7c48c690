/*
 * Forwards each key release to DsGUI.keyReleased without passing on the event; key presses and
 * typed keys are ignored.
 */
package org.garnomex.j.jpgDownsizer;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

class GUI_keyListener implements KeyListener {
    private final DsGUI adaptee;

    GUI_keyListener(DsGUI adaptee) {
        this.adaptee = adaptee;
    }

    @Override
    public void keyPressed(KeyEvent event) {
    }

    @Override
    public void keyReleased(KeyEvent event) {
        adaptee.keyReleased();
    }

    @Override
    public void keyTyped(KeyEvent event) {
    }
}
