/*
 * Drives one PlayerComponent, shown once for the whole class with its bar and overlay, through
 * opening, pausing, seeking, stepping, jumps, rate, volume, the overlay and the position listener.
 * The tests share this player and run in no fixed order. Most start with openClip, and any that
 * changes the jump distance, rate or overlay text puts it back. getPosition is the component's
 * view of time, while mp() gives the vlcj player's own state to compare it against.
 */
package com.renrerex.svaswingplayerplugin.player;

import static com.renrerex.svaswingplayerplugin.TestSupport.CLIP;
import static com.renrerex.svaswingplayerplugin.TestSupport.edt;
import static com.renrerex.svaswingplayerplugin.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrerex.svaswingplayerplugin.TestSupport.Condition;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Rectangle;
import java.awt.Window;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.text.NumberFormat;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JFrame;
import javax.swing.JWindow;

import org.junit.BeforeClass;
import org.junit.Test;


import uk.co.caprica.vlcj.player.base.State;
import uk.co.caprica.vlcj.player.component.overlay.AbstractJWindowOverlayComponent;
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer;

public class PlayerComponentTest {
	/**
	 * Static and shared across tests, so what one test leaves behind is what the next one starts
	 * from.
	 */
	private static PlayerComponent _pc;
	private static JFrame _frame;

	@BeforeClass
	public static void showPlayer() {
		// Joined as a host joins it: the video, the control bar under it, then the overlay.
		_pc = new PlayerComponent();
		_frame = new JFrame();
		_frame.setSize(800, 450);
		_frame.getContentPane().add(_pc.getView());
		_frame.getContentPane().add(_pc.createControls(null, null), BorderLayout.SOUTH);
		_frame.setVisible(true);
		_pc.createOverlay(_frame);
	}

	private static EmbeddedMediaPlayer mp() {
		return _pc.getPlayer().mediaPlayer();
	}

	/**
	 * The range is half-open, from to to. Requiring isPlayerReady keeps a position left over from
	 * before a reopen from being accepted.
	 */
	private static void waitForPosition(final long from, final long to) throws Exception {
		waitFor("a position from " + from + " to " + to, new Condition() { @Override public boolean met() {
			long p = _pc.getPosition();
			return _pc.isPlayerReady() && p >= from && p < to;
		}});
	}

	private static void waitForPaused() throws Exception {
		waitFor("paused", new Condition() { @Override public boolean met() { return mp().status().state() == State.PAUSED; }});
	}

	private static void openClip() throws Exception {
		_pc.open(CLIP);
		// open keeps an earlier test's pause in isPaused; play clears it.
		_pc.play();
		// A position of at least 1 ms shows that playback has moved past the start.
		waitForPosition(1, 30000);
	}

	@Test
	public void openPlaysFromTheStartOrTheGivenTimeLocallyAndOverHttp() throws Exception {
		// A new component has no media until open is called.
		assertFalse(new PlayerComponent().isMediaValid());
		_pc.open(CLIP);
		assertTrue(_pc.isMediaValid());
		waitForPosition(1, 30000);
		_pc.open(CLIP.getPath(), 600000);
		// Opening resets readiness, so right after open it is false until the player reports back.
		assertFalse(_pc.isPlayerReady());
		waitForPosition(600000, 630000);

		// Remote media seeks once the player is ready; busybox serves the byte ranges it needs.
		int port;
		// Binding port 0 gets a free port from the system. The socket is closed at once so busybox
		// can take that port.
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		Process httpd = new ProcessBuilder("busybox", "httpd", "-f", "-p", "127.0.0.1:" + port,
				"-h", CLIP.getParent()).start();
		try {
			// Gives the server time to start listening before the player connects.
			Thread.sleep(500);
			_pc.open("http://127.0.0.1:" + port + "/" + CLIP.getName(), 300000);
			waitForPosition(300000, 330000);
		} finally {
			// Done in finally so the server is stopped even when the wait fails.
			httpd.destroy();
		}
	}

	@Test
	public void pauseAndPlay() throws Exception {
		openClip();
		_pc.pause();
		// isPaused changes at once. The player reaches PAUSED asynchronously, hence the wait after
		// it.
		assertTrue(_pc.isPaused());
		waitForPaused();
		final long p = mp().status().time();
		_pc.play();
		assertFalse(_pc.isPaused());
		waitFor("playing on", new Condition() { @Override public boolean met() { return mp().status().time() > p; }});
	}

	@Test
	public void positionIsEstimatedBetweenUpdatesAndSeekWaitsForTheLatestTarget() throws Exception {
		openClip();
		waitFor("an estimate ahead of the player's time", new Condition() { @Override public boolean met() {
			// An estimate at least 100 ms ahead of the player's last reported time shows
			// getPosition extrapolating between time updates.
			return _pc.getPosition() - mp().status().time() >= 100;
		}});
		_pc.seekTo(300000);
		waitForPosition(300000, 330000);

		// Given before the player is ready, only the latest target is applied once it is.
		_pc.open(CLIP);
		_pc.seekTo(600000);
		Thread.sleep(20);
		// Two targets given before the player is ready: 600 s, then 100 s. Only 100 s should be
		// applied.
		_pc.seekTo(100000);
		waitForPosition(100000, 130000);
		final long reached = _pc.getPosition();
		waitFor("playing on", new Condition() { @Override public boolean met() { return _pc.getPosition() > reached + 1000; }});
		// After playing more than a second past where it settled, the position is still below 130
		// s, so the 600 s target was never applied later.
		assertTrue(_pc.getPosition() < 130000);
	}

	@Test
	public void stepsPauseAndMove40MsAndJumpsMoveTheJumpDistanceNotBelow0() throws Exception {
		openClip();
		// Near the start a 3 s jump back is clamped to 0.
		assertEquals(0, _pc.jumpBack());
		long p = _pc.getPosition();
		long t = _pc.jumpForward();
		// jumpForward returns its target. With the default 3000 ms, the extra 500 ms allows for
		// play between reading p and jumping.
		assertTrue(t >= p + 3000 && t < p + 3500);
		waitForPosition(t, t + 30000);
		_pc.setJumpDistance(10000);
		try {
			p = _pc.getPosition();
			t = _pc.jumpForward();
			assertTrue(t >= p + 10000 && t < p + 10500);
		} finally {
			// Restores the default so later tests see 3000 ms again.
			_pc.setJumpDistance(3000);
		}

		// The first step pauses playback before it moves.
		_pc.stepForward();
		assertTrue(_pc.isPaused());
		waitForPaused();
		p = _pc.getPosition();
		// While paused, stepForward returns p + 40 and stepBack returns to p. The position is
		// expected to settle exactly on the target.
		assertEquals(p + 40, _pc.stepForward());
		waitForPosition(p + 40, p + 41);
		assertEquals(p, _pc.stepBack());
		// Resumes playback for the tests that follow.
		_pc.play();
	}

	@Test
	public void rateDoublesAndHalvesOnlyFrom025To4AndShowsInTheOverlay() throws Exception {
		openClip();
		// From rate 1, three doublings would reach 8. The third is held at the 4 limit.
		for (int i = 0; i < 3; i++) { _pc.faster(); }
		assertEquals(4f, mp().status().rate(), 0.01f);
		assertEquals(NumberFormat.getPercentInstance().format(4), overlayText());
		assertTrue(overlay().isVisible());
		// From 4, five halvings run 2, 1, 0.5, 0.25 and would reach 0.125. The last is held at the
		// 0.25 floor.
		for (int i = 0; i < 5; i++) { _pc.slower(); }
		assertEquals(0.25f, mp().status().rate(), 0.01f);
		assertEquals(NumberFormat.getPercentInstance().format(0.25), overlayText());
		// The rate's text is expected to clear by itself some time later, and the overlay to hide
		// with it.
		waitFor("the rate's text to clear", new Condition() { @Override public boolean met() throws Exception {
			return overlayText().isEmpty() && !overlay().isVisible();
		}});
		// Two doublings from 0.25 bring the rate back to 1, via 0.5.
		_pc.faster();
		_pc.faster();
	}

	@Test
	public void setVolume() throws Exception {
		openClip();
		// A negative volume is taken to mean there is no sound output yet, so setting the volume
		// is delayed until one exists.
		waitFor("the sound output", new Condition() { @Override public boolean met() { return mp().audio().volume() >= 0; }});
		_pc.setVolume(30);
		waitFor("volume 30", new Condition() { @Override public boolean met() { return mp().audio().volume() == 30; }});
	}

	@Test
	public void overlayIsHiddenWhileEmptyAndPlacedUnderTheVideoAsTheFrameMoves() throws Exception {
		// No clip is opened here: the overlay comes from createOverlay in showPlayer.
		final Window o = overlay();
		_pc.setOverlayText("");
		assertFalse(o.isVisible());
		_pc.setOverlayText("text");
		assertTrue(o.isVisible());
		edt(new Runnable() { @Override public void run() { _frame.setLocation(40, 30); }});
		waitFor("the overlay under the moved video", new Condition() { @Override public boolean met() {
			Canvas v = _pc.getView();
			Rectangle r = new Rectangle(v.getLocationOnScreen(), v.getSize());
			// The overlay sits 20 px in from each side of the video, starts at its bottom edge,
			// and is 30 px high. For example, a video 780 wide at x 50 gives an overlay at x 70,
			// 740 wide.
			return o.getBounds().equals(new Rectangle(r.x + 20, r.y + r.height, r.width - 40, 30));
		}});
		// Cleared again so the overlay is hidden for later tests.
		_pc.setOverlayText("");
	}

	@Test
	public void setOverlayShowsTheWindowOverTheVideo() throws Exception {
		openClip();
		JWindow w = new JWindow(_frame);
		try {
			_pc.setOverlay(w);
			assertTrue(w.isVisible());
			Canvas v = _pc.getView();
			// A window given to setOverlay is shown covering the video exactly.
			assertEquals(new Rectangle(v.getLocationOnScreen(), v.getSize()), w.getBounds());
		} finally {
			// The overlay is turned off before the window is disposed, so later overlay tests do
			// not meet this window.
			mp().overlay().enable(false);
			w.dispose();
		}
	}

	@Test
	public void positionListenerRunsAsTimeChanges() throws Exception {
		final AtomicInteger runs = new AtomicInteger();
		// Set before openClip so its runs count from the open onward.
		_pc.setPositionListener(new Runnable() { @Override public void run() { runs.incrementAndGet(); }});
		openClip();
		// More than one run shows it repeats as time changes, not just once.
		waitFor("the listener", new Condition() { @Override public boolean met() { return runs.get() > 1; }});
	}

	/**
	 * The first overlay window found, or null if there is none.
	 */
	private static Window overlay() {
		for (Window w : Window.getWindows()) {
			if (w instanceof AbstractJWindowOverlayComponent) { return w; }
		}
		return null;
	}

	private static String overlayText() throws Exception {
		// Reads the private text by reflection, because the tests need the exact string the rate
		// put there.
		Field f = PlayerComponent.class.getDeclaredField("_overlayText");
		f.setAccessible(true);
		return (String) f.get(_pc);
	}
}
