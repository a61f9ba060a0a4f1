/*
 * Clicks the control bar of a shown PlayerComponent and checks how the player responds. Name order
 * makes disabledUntilMediaIsOpen run before the rest, which rely on its media and on what earlier
 * tests leave, such as the play/pause log. The host's play and pause callbacks record each call in
 * _calls before acting, which shows that the button goes through them. Parts are reached by their
 * index among the bar's children, so the constants must follow the order in which the bar adds
 * them.
 */
package com.renrerex.svaswingplayerplugin.player;

import static com.renrerex.svaswingplayerplugin.TestSupport.CLIP;
import static com.renrerex.svaswingplayerplugin.TestSupport.edt;
import static com.renrerex.svaswingplayerplugin.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.renrerex.svaswingplayerplugin.TestSupport.Condition;
import com.renrerex.svaswingplayerplugin.comps.Images;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import uk.co.caprica.vlcj.player.base.MediaPlayer;

/**
 * The control bar, clicked as a user clicks it. The first test opens the clip.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerControlsTest {
	// The bar's parts in the order it adds them.
	private static final int TIME = 0, LABEL = 1, SLOWER = 3, BACK = 4, PLAY_PAUSE = 5, FORWARD = 6,
			FASTER = 7, MUTE = 9, VOLUME = 10, FULL_VOLUME = 11;
	/**
	 * Shared by all tests in this class, so the state left by one test carries into the next.
	 */
	private static PlayerComponent _pc;
	private static JPanel _bar;
	/**
	 * A Vector, so that adds made on the EDT and reads made on the test thread are synchronised.
	 */
	private static final List<String> _calls = new Vector<>();

	@BeforeClass
	public static void showPlayer() {
		// Not a whole number of hours from UTC, so a zone in the label would show in its minutes.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		_pc = new PlayerComponent();
		JFrame frame = new JFrame();
		frame.setSize(800, 450);
		frame.getContentPane().add(_pc.getView());
		// The host's callbacks log the call, then act on the player.
		_bar = _pc.createControls(new Runnable() { @Override public void run() {
			_calls.add("play");
			_pc.play();
		}}, new Runnable() { @Override public void run() {
			_calls.add("pause");
			_pc.pause();
		}});
		frame.getContentPane().add(_bar, BorderLayout.SOUTH);
		frame.setVisible(true);
	}

	/**
	 * An index into the bar's direct children only. Nested components are not counted.
	 */
	private static Component part(int index) {
		return _bar.getComponent(index);
	}

	private static MediaPlayer mp() {
		return _pc.getPlayer().mediaPlayer();
	}

	private static void click(final int index) throws Exception {
		// doClick on the EDT fires the button's action listeners just as a user's click would.
		edt(new Runnable() { @Override public void run() { ((AbstractButton) part(index)).doClick(); }});
	}

	@Test
	public void disabledUntilMediaIsOpen() throws Exception {
		for (Component c : _bar.getComponents()) {
			// Labels are skipped: only controls must start disabled.
			if (!(c instanceof JLabel)) { assertFalse(c.isEnabled()); }
		}
		_pc.open(CLIP);
		waitFor("the bar enabled", new Condition() { @Override public boolean met() {
			for (Component c : _bar.getComponents()) {
				if (!(c instanceof JLabel) && !c.isEnabled()) { return false; }
			}
			// Also waits for the player to be ready and the volume to be readable, so later tests
			// start from a usable player.
			return _pc.isPlayerReady() && mp().audio().volume() >= 0;
		}});
	}

	@Test
	public void jumpButtonsMoveByTheJumpDistance() throws Exception {
		// Paused, so that only the jumps move the position.
		_pc.pause();
		waitFor("paused", new Condition() { @Override public boolean met() { return !mp().status().isPlaying(); }});
		final long p = _pc.getPosition();
		click(FORWARD);
		// Exact equality holds only while paused, since the position then moves only by the jump.
		waitFor("3 s on", new Condition() { @Override public boolean met() { return _pc.getPosition() == p + 3000; }});
		click(BACK);
		waitFor("3 s back", new Condition() { @Override public boolean met() { return _pc.getPosition() == p; }});
		_pc.play();
	}

	@Test
	public void labelShowsPositionAndDurationWhateverTheTimeZone() throws Exception {
		waitFor("the label", new Condition() { @Override public boolean met() {
			// Minutes and seconds of position over duration, with 720 s shown as 12:00. Any zone
			// offset would add 30 minutes in Kolkata and break the 00: prefix.
			return ((JLabel) part(LABEL)).getText().matches("00:\\d\\d/12:00");
		}});
	}

	@Test
	public void playPauseTogglesThroughTheHostsCallbacks() throws Exception {
		waitFor("the pause icon", new Condition() { @Override public boolean met() {
			// Compared by identity, which works because Images returns the cached instance for the
			// same name.
			return ((AbstractButton) part(PLAY_PAUSE)).getIcon() == Images.getIcon("pause.png");
		}});
		click(PLAY_PAUSE);
		// One click while playing calls only the pause callback.
		assertEquals(Arrays.asList("pause"), _calls);
		waitFor("the play icon", new Condition() { @Override public boolean met() {
			return ((AbstractButton) part(PLAY_PAUSE)).getIcon() == Images.getIcon("play.png");
		}});
		click(PLAY_PAUSE);
		assertEquals(Arrays.asList("pause", "play"), _calls);
		waitFor("playing", new Condition() { @Override public boolean met() { return mp().status().isPlaying(); }});
	}

	@Test
	public void speedButtons() throws Exception {
		// This assumes the rate starts at 1: one click doubles it to 2 and one halves it back.
		click(FASTER);
		assertEquals(2f, mp().status().rate(), 0.01f);
		click(SLOWER);
		assertEquals(1f, mp().status().rate(), 0.01f);
	}

	@Test
	public void timeSliderSeeksAndRunsTheListener() throws Exception {
		final AtomicInteger runs = new AtomicInteger();
		// The listener should run once, synchronously inside setValue on the EDT, so the count is
		// checked right after edt returns.
		_pc.setListenerToTimeSliderActions(new Runnable() { @Override public void run() { runs.incrementAndGet(); }});
		// 900 of the slider's 1800 steps is half of the 720 s clip.
		edt(new Runnable() { @Override public void run() { ((JSlider) part(TIME)).setValue(900); }});
		assertEquals(1, runs.get());
		// The slider's midpoint is expected to land between 360 s and 390 s.
		waitFor("360 s", new Condition() { @Override public boolean met() {
			return _pc.getPosition() >= 360000 && _pc.getPosition() < 390000;
		}});
	}

	@Test
	public void volumeButtonsAndSlider() throws Exception {
		// Mute is expected to give 0, full volume 100, and the slider sets the value it is given
		// directly.
		click(MUTE);
		waitForVolume(0);
		click(FULL_VOLUME);
		waitForVolume(100);
		edt(new Runnable() { @Override public void run() { ((JSlider) part(VOLUME)).setValue(40); }});
		waitForVolume(40);
	}

	private static void waitForVolume(final int v) throws Exception {
		waitFor("volume " + v, new Condition() { @Override public boolean met() { return mp().audio().volume() == v; }});
	}
}
