/*
 * Starts the game: the first startApp, finding nothing on screen, shows and starts a new
 * MainCanvas, while later calls just re-show the current screen. Any startup exception is printed
 * and then ends the MIDlet.
 */
package com.selronia.chess_game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.MainCanvas;

public class GameMIDlet extends MIDlet
{
    public MainCanvas canvas;
    public Display display;
    
    public final void startApp() throws MIDletStateChangeException
    {
	Displayable curDisplayable;
	display = Display.getDisplay(this);
	try {
	    if ((curDisplayable = display.getCurrent()) == null)
	    {
		display.setCurrent(canvas = new MainCanvas(this));
		canvas.start();
	    }
	    else
		Display.getDisplay(this).setCurrent(curDisplayable);
	} catch (Exception exception) {
	    exception.printStackTrace();
	    destroyApp(true);
	}
    }

    /**
     * Asks for garbage collection before reporting the paused state.
     */
    public final void pauseApp() {     System.gc(); notifyPaused();    }
    public final void destroyApp(boolean unconditional) {  notifyDestroyed();  }
}
