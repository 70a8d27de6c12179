/*
 * MIDlet entry point that keeps a static handle to the running instance and lazily creates the
 * main canvas, a blank canvas and a shared Timer. startApp shows the main canvas, and quit runs
 * destroyApp, which cancels the timer and releases resources, then notifies the platform and
 * clears the instance.
 */
package wit.mobileatm.core;

import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ResourceReleaser;
import unnamed.MainCanvas;
import unnamed.MainCanvas2;

public class TMB extends MIDlet {

	private MainCanvas2 tmbScreen = null;
	private Timer timer = null;

	/**
	 * Set on the first startApp and cleared by quit, so getInstance returns null before start and
	 * after quit.
	 */
	private static TMB instance = null;

	private MainCanvas blankScreen = null;

	public static TMB getInstance() {
		return instance;
	}

	public Display getDisplay() {
		return Display.getDisplay(this);
	}

	private void initialize() {
		instance = this;
		tmbScreen = null;
		timer = null;
	}

	public void startApp() {
		// A non-null instance means this is a resume after pauseApp, so the existing canvas is
		// kept.
		if (instance == null) {
			initialize();
		}
		else {
			// Resuming: make the existing screen repaint fully
			getTMBScreen().forceRepaint = true;
		}
		getDisplay().setCurrent(getTMBScreen());
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		if (timer != null) {
			timer.cancel();
			// A cancelled Timer rejects new tasks, so nulling it lets getTmbTimer build a fresh
			// one.
			timer = null;
		}
		ResourceReleaser.release();
		tmbScreen = null;
	}

	public MainCanvas getBlankScreen() {
		if (blankScreen == null) {
			blankScreen = new  MainCanvas();
		}
		return blankScreen;
	}

	public MainCanvas2 getTMBScreen() {
		if (tmbScreen == null) {
			setTMBScreen(new MainCanvas2());
		}
		return tmbScreen;
	}
	public void setTMBScreen(MainCanvas2 screen) {
		this.tmbScreen = screen;
	}

	public Timer getTmbTimer() {
		if (timer == null) {
			timer = new Timer();
		}
		return timer;
	}

	public static final void quit() {
		if (instance != null) {
			instance.destroyApp(true);
			instance.notifyDestroyed();
			// Clearing the instance makes any later quit do nothing.
			instance = null;
		}
	}

}
