package com.renrerex.svaswingplayerplugin;

import static org.junit.Assert.fail;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.io.File;

import javax.swing.SwingUtilities;

/**
 * Shared by the tests: the clip, waiting for a condition, and reading the screen.
 */
public class TestSupport {
	/** 720 s of 64x36 video at 1 frame a second: blue before 700 s, red from 700 s; 1 s of silent sound. */
	public static final File CLIP = new File("src/test/resources/clip.mp4").getAbsoluteFile();

	public interface Condition {
		boolean met() throws Exception;
	}

	/** Polls every 20 ms for up to 30 s; machines here are slow. */
	public static void waitFor(String what, Condition c) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!c.met()) {
			if (System.currentTimeMillis() > end) { fail("timed out waiting for " + what); }
			Thread.sleep(20);
		}
	}

	public static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** The colour on the screen at the centre of a showing component. */
	public static Color screenColor(Component c) throws AWTException {
		Point p = c.getLocationOnScreen();
		return new Robot().getPixelColor(p.x + c.getWidth() / 2, p.y + c.getHeight() / 2);
	}

	public static boolean isBlue(Color c) { return c.getBlue() > 200 && c.getRed() < 60; }

	public static boolean isRed(Color c) { return c.getRed() > 200 && c.getBlue() < 60; }

	/** The first component of the type in the tree, depth first. */
	public static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c)) { return type.cast(c); }
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type);
				if (found != null) { return found; }
			}
		}
		return null;
	}
}
