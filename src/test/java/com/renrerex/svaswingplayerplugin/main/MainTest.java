/*
 * Starts each program's main as a user would and judges the result by pixels read from the real
 * screen at the video's centre, so a display and a working libvlc are needed. Programs leave their
 * windows in Window.getWindows, so the After step hides them all and every search checks isShowing
 * to skip windows from earlier tests. The clip's colour tells whether playback started at the
 * beginning or from 700 s.
 */
package com.renrerex.svaswingplayerplugin.main;

import static com.renrerex.svaswingplayerplugin.TestSupport.CLIP;
import static com.renrerex.svaswingplayerplugin.TestSupport.edt;
import static com.renrerex.svaswingplayerplugin.TestSupport.find;
import static com.renrerex.svaswingplayerplugin.TestSupport.isBlue;
import static com.renrerex.svaswingplayerplugin.TestSupport.isRed;
import static com.renrerex.svaswingplayerplugin.TestSupport.screenColor;
import static com.renrerex.svaswingplayerplugin.TestSupport.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrerex.svaswingplayerplugin.TestSupport.Condition;
import com.renrerex.svaswingplayerplugin.comps.GradientPanelLikeItunes;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Robot;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.co.caprica.vlcj.player.component.overlay.AbstractJWindowOverlayComponent;

/**
 * Each program as a user starts it; the clip is blue before 700 s and red from there.
 */
public class MainTest {
	/**
	 * A fresh folder for each test, holding the files the chooser's filter is tried on.
	 */
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@After
	public void hideWindows() throws Exception {
		// Hidden rather than disposed. isShowing turns false for these windows, so later searches
		// pass over them.
		edt(new Runnable() { @Override public void run() {
			for (Window w : Window.getWindows()) { w.setVisible(false); }
		}});
	}

	/** The video of the program's frame, the newest one shown. */
	private static Canvas video() throws Exception {
		// A one-element array so the anonymous Condition can set it. The loop keeps the last
		// showing frame in getFrames order, which is taken as the newest.
		final Frame[] frame = new Frame[1];
		waitFor("the frame", new Condition() { @Override public boolean met() {
			for (Frame f : Frame.getFrames()) {
				if (f.isShowing()) { frame[0] = f; }
			}
			return frame[0] != null;
		}});
		// The first Canvas found depth first is taken as the video.
		return find(frame[0], Canvas.class);
	}

	@Test
	public void runnerChoosesFoldersAndMp4FilesAndPlaysTheChosenOne() throws Exception {
		// With no arguments Runner is expected to open a file chooser.
		Runner.main(new String[0]);
		final JFileChooser[] chooser = new JFileChooser[1];
		waitFor("the chooser", new Condition() { @Override public boolean met() {
			for (Window w : Window.getWindows()) {
				// The last showing window that holds a chooser wins, as with the frame above.
				if (w.isShowing() && find(w, JFileChooser.class) != null) { chooser[0] = find(w, JFileChooser.class); }
			}
			return chooser[0] != null;
		}});
		FileFilter filter = chooser[0].getFileFilter();
		// Folders pass. So do existing files ending in mp4 in any case. Other extensions are
		// rejected, and so is none.mp4, which is never created.
		assertTrue(filter.accept(_tmp.newFolder()));
		assertTrue(filter.accept(_tmp.newFile("CLIP.Mp4")));
		assertFalse(filter.accept(_tmp.newFile("clip.avi")));
		assertFalse(filter.accept(new File(_tmp.getRoot(), "none.mp4")));

		edt(new Runnable() { @Override public void run() {
			// Selecting and approving on the EDT stands for a user's choice. The chooser should
			// then close and the clip should open.
			chooser[0].setSelectedFile(CLIP);
			chooser[0].approveSelection();
		}});
		final Canvas video = video();
		// Blue means the clip is playing from before 700 s.
		waitFor("the clip on screen", new Condition() { @Override public boolean met() throws Exception {
			return isBlue(screenColor(video));
		}});
	}

	@Test
	public void runner3PlaysTheGivenClipFrom700sWithTheOverlayUnderIt() throws Exception {
		// Runner3 is given a path and is expected to start at 700 s, where the clip turns red.
		Runner3.main(new String[] { CLIP.getPath() });
		final Canvas video = video();
		waitFor("the clip from 700 s", new Condition() { @Override public boolean met() throws Exception {
			return isRed(screenColor(video));
		}});
		// "rax" in white in the overlay, just under the video.
		waitFor("the overlay's text", new Condition() { @Override public boolean met() throws Exception {
			for (Window w : Window.getWindows()) {
				// Only an overlay whose top edge lies exactly on the video's bottom edge counts.
				if (w instanceof AbstractJWindowOverlayComponent && w.isShowing()
						&& w.getY() == video.getLocationOnScreen().y + video.getHeight()) {
					BufferedImage img = new Robot().createScreenCapture(w.getBounds());
					for (int x = 0; x < img.getWidth(); x++) {
						for (int y = 0; y < img.getHeight(); y++) {
							// A pixel high in both red and blue counts as the white text. Green is
							// not checked.
							if (new Color(img.getRGB(x, y)).getBlue() > 200 && new Color(img.getRGB(x, y)).getRed() > 200) { return true; }
						}
					}
				}
			}
			return false;
		}});
	}

	@Test
	public void runner2PlaysTheGivenClipWithTheBarUnderIt() throws Exception {
		Runner2.main(new String[] { CLIP.getPath() });
		final Canvas video = video();
		// The bar is looked for in the video's parent, and its top must be at or below the video's
		// bottom edge.
		final GradientPanelLikeItunes bar = find(video.getParent(), GradientPanelLikeItunes.class);
		assertTrue(bar.getY() >= video.getY() + video.getHeight());
		waitFor("the clip and the bar enabled", new Condition() { @Override public boolean met() throws Exception {
			// An enabled button shows the controls' listener has run once the media opened.
			return isBlue(screenColor(video)) && find(bar, JButton.class).isEnabled();
		}});
	}
}
