/*
 * Wraps a vlcj embedded media player behind PlayerI. getView lazily builds the player and a black
 * Canvas as its video surface, and the other calls reach the player through getPlayer, which
 * forces that build first. Time-change events from the player are passed to position listeners on
 * a shared scheduled executor. That executor also runs the delayed retries for open and seekTo and
 * the timer that clears the rate text. A transparent JWindow overlay follows the frame and draws a
 * line of text below the video. PositionHack sits between the player's reported time and
 * getPosition, extrapolating it from the current rate and play/pause state.
 */
package com.renrerex.svaswingplayerplugin.player;

import com.renrerex.svaswingplayerplugin.conn.PlayerI;
import com.sun.jna.NativeLibrary;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import uk.co.caprica.vlcj.binding.RuntimeUtil;
import uk.co.caprica.vlcj.factory.MediaPlayerFactory;
import uk.co.caprica.vlcj.player.base.MediaPlayer;
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter;
import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent;
import uk.co.caprica.vlcj.player.component.overlay.AbstractJWindowOverlayComponent;
import uk.co.caprica.vlcj.player.embedded.OverlayApi;

public class PlayerComponent extends Canvas implements PlayerI {
	
	/**
	 * Static, so setJumpDistance on any instance changes the jump distance for all of them.
	 */
	public static int JUMP_DISTANCE_MS = 3000;
	
	private EmbeddedMediaPlayerComponent player;
	private MediaPlayerFactory mediaPlayerFactory;
	private Canvas surface;
	
	/**
	 * Copy-on-write because executor threads iterate this list while callers may still be adding
	 * to it.
	 */
	private final CopyOnWriteArrayList<Runnable> positionListeners = new CopyOnWriteArrayList<>();
	private final ArrayList<Runnable> timeSliderActionListeners = new ArrayList<>();
	/**
	 * Playback speed factor. It starts at 1 and is only doubled or halved, so setRate's bounds
	 * keep it between 0.25 and 4.
	 */
	private float _rate = 1f;
	private final PositionHack _positionHack = new PositionHack();
	/**
	 * Cleared by open. seekTo seeks directly only while this is true, and otherwise keeps
	 * rescheduling itself.
	 */
	public boolean _ready;
	private ScheduledExecutorService _exe;
	private String _overlayText;
	private AbstractJWindowOverlayComponent _overlay;
	private JFrame _frame;

	private static Font FONT;
	private Component overlay;
	
    /**
     * Points JNA at one directory for both the libvlc and libvlccore libraries, with backslashes
     * turned into forward slashes.
     */
    public static void addSearchPathForNativeLibraries(File f) {
    	NativeLibrary.addSearchPath(RuntimeUtil.getLibVlcLibraryName(), f.getAbsolutePath().replace("\\", "/"));
    	NativeLibrary.addSearchPath(RuntimeUtil.getLibVlcCoreLibraryName(), f.getAbsolutePath().replace("\\", "/"));
    }

    @Override
	public void setPositionListener(Runnable listener) {
    	// A listener already in the list, by equals, is not added twice, and the same holds for
    	// time-slider listeners below.
    	if (!positionListeners.contains(listener)) {
    		positionListeners.add(listener);
    	}
    	
	}
    
    @Override
    public void setListenerToTimeSliderActions(Runnable r) {
    	if (!timeSliderActionListeners.contains(r)) {
    		timeSliderActionListeners.add(r);
    	}
    }
    
    /**
     * Runs the time-slider listeners on the calling thread, in the order they were registered.
     */
    void timeSliderClicked() {
    	for (Runnable r: timeSliderActionListeners) {
    		r.run();
    	}
    }

	public ScheduledExecutorService getExe() {
		// Created lazily with five threads and shared by listener fan-out, retries and timers.
		if (_exe == null) { _exe = Executors.newScheduledThreadPool(5); }
		
		return _exe;
	}

	@Override
	public void setOverlayText(String txt) {
		_overlayText = txt;
		// Without an overlay the text is only stored. An empty string hides an existing overlay,
		// and any other text shows it.
		if (_overlay != null) {
			_overlay.setVisible(!_overlayText.isEmpty());
			_overlay.revalidate();
			_overlay.repaint();
		}
	}
	
	@Override
	public void createOverlay(JFrame frame) {
		// Only the first call has any effect, so one overlay is bound to the first frame passed
		// in.
		if (_overlay != null) { return; }

		getView(); // ensure the player is created
		_frame = frame;
		
		// The paint method reads _overlayText on each repaint, drawing it in white with its
		// baseline 10 pixels from the top.
		_overlay = new AbstractJWindowOverlayComponent(frame) {
			@Override
			protected void onPaintOverlay(Graphics2D g2) {
				if (_overlayText == null || _overlayText.isEmpty()) { return; }

				// A bold 13-point version of the default label font, built once and shared
				// statically.
				if (FONT == null) {
					FONT = new JLabel().getFont().deriveFont(13f).deriveFont(Font.BOLD);
				}

				g2.setFont(FONT);
				g2.setColor(Color.WHITE);
				
				g2.drawString(_overlayText, 0, 10);
			}

			@Override
			protected boolean onHideCursor() {
				// Returning false keeps the mouse cursor visible over the overlay.
				return false;
			}
		};

		// The window background is fully transparent and the content pane is almost transparent
		// (alpha 1), so only the text shows.
		_overlay.setBackground(new Color(1, 1, 1, 0f));
		_overlay.getContentPane().setBackground(new Color(255, 255, 255, 1));
		_overlay.setVisible(true);
		
		// Any window or component event on the frame re-runs checkOverlay, so the overlay follows
		// moves, resizes and minimising.
		frame.addWindowListener(new WindowListener() {
			@Override public void windowOpened(WindowEvent e) { checkOverlay(); }
			@Override public void windowClosing(WindowEvent e) { checkOverlay(); }
			@Override public void windowClosed(WindowEvent e) { checkOverlay(); }
			@Override public void windowIconified(WindowEvent e) { checkOverlay(); }
			@Override public void windowDeiconified(WindowEvent e) { checkOverlay(); }
			@Override public void windowActivated(WindowEvent e) { checkOverlay(); }
			@Override public void windowDeactivated(WindowEvent e) { checkOverlay(); }
		});
		
		frame.addComponentListener(new ComponentListener() {
			@Override public void componentResized(ComponentEvent e) { checkOverlay(); }
			@Override public void componentMoved(ComponentEvent e) { checkOverlay(); }
			@Override public void componentShown(ComponentEvent e) { checkOverlay(); }
			@Override public void componentHidden(ComponentEvent e) { checkOverlay(); }
		});
		// The frame is already shown, so its events so far have passed; place the overlay now.
		checkOverlay();
	}

	private void checkOverlay() {
		// Hidden while the frame is not visible or is minimised, and re-shown on the next event
		// otherwise.
		if (!_frame.isVisible() || _frame.getState() == Frame.ICONIFIED) {
			_overlay.setVisible(false);
			return;
		}
		if (!_overlay.isVisible()) { _overlay.setVisible(true); }
		Rectangle pb = getView().getBounds();
		Rectangle f = _frame.getBounds();
		// Sets a 30-pixel strip at the view's bottom edge, inset 20 pixels on each side. For
		// example, a view at (0,0) sized 784x411 in a frame at (100,50) gives an overlay at
		// (120,461) sized 744x30.
		_overlay.setBounds(pb.x + f.x + 20, pb.y + f.y + pb.height, pb.width - 40, 30);
	}

	/**
	 * Static, so the lazy build in getView is serialised across all instances.
	 */
	private final static Object LOCK = new Object();
	@Override
	public Canvas getView() {
		if (surface == null) {
			synchronized (LOCK) {
				if (surface == null) {
			        // The video goes to this separate Canvas, not to this PlayerComponent. The
			        // player is also set to repeat the media.
			        surface = new Canvas();
			        mediaPlayerFactory = new MediaPlayerFactory();
			        mediaPlayerFactory.application().setUserAgent("vlcj");
			        
			        surface.setBackground(Color.black);
			        player = new EmbeddedMediaPlayerComponent();
			        player.mediaPlayer().controls().setRepeat(true);

					player.mediaPlayer().videoSurface().set(mediaPlayerFactory.videoSurfaces().newVideoSurface(surface));
			        player.mediaPlayer().events().addMediaPlayerEventListener(new MediaPlayerEventAdapter() {
						@Override public void timeChanged(MediaPlayer mediaPlayer, long time) {
							// Each timeChanged callback hands listener work to the executor so
							// that no listener runs on the player's event thread.
							getExe().submit(new Runnable() { @Override public void run() {
								for (Runnable next: positionListeners) {
									next.run();
								}
							}});
						}
					});
				}
			}
		}
		return surface;
	}
	
	@Override
	public void setOverlay(Window window) {
		OverlayApi overlay = getPlayer().mediaPlayer().overlay();
		overlay.set(window);
		overlay.enable(true);
	}

	/**
	 * Never returns null, because getView has always built the player by the time it returns.
	 */
	EmbeddedMediaPlayerComponent getPlayer() {
		getView();
		return player;
	}

	private Runnable _playCallback;
	private Runnable _pauseCallback;

	@Override
	public JPanel createControls(Runnable playCallback, Runnable pauseCallback) {
		// Kept for internalPlay and internalPause. Null makes those methods use play() and pause()
		// directly.
		_playCallback = playCallback;
		_pauseCallback = pauseCallback;
		PlayerControls ret = new PlayerControls(this);
		return ret.getView();
	}

	@Override
	public long getPosition() {
		EmbeddedMediaPlayerComponent p = getPlayer();
		if (p == null) { return 0; }
		long t = p.mediaPlayer().status().time();
		// The raw player time is smoothed by PositionHack before callers see it.
		return _positionHack.getPosition(t);
	}
	
	@Override
	public boolean isPlayerReady() {
		return _ready;
	}

	@Override
	public boolean isMediaValid() {
		return getPlayer().mediaPlayer().media().isValid();
	}
	
	/**
	 * Token of the most recent seekTo call, used to drop retries that a newer seek has replaced.
	 */
	private double _seekInvo;
	
	@Override
	public void seekTo(final long millis) {
		final double thisInvo = Math.random();
		_seekInvo = thisInvo;
		if (_ready && getPlayer().mediaPlayer() != null && getPlayer().mediaPlayer().controls() != null) {
			_positionHack.seekingWasDone(millis);
			getPlayer().mediaPlayer().controls().setTime(millis);
		} else {
			// not yet ready
			getExe().schedule(new Runnable() { @Override public void run() {
				// Each call stores a fresh random token, so a 25 ms retry continues only if no
				// newer seekTo came in meanwhile. For example, seekTo(5000) and then seekTo(9000)
				// leaves only the 9000 retry chain alive.
				if (thisInvo != _seekInvo) { return; }
				seekTo(millis);
			}}, 25, TimeUnit.MILLISECONDS);
		}
	}
	
	@Override
	public void open(File f) {
		open(f.getAbsolutePath(), 0);
	}
	
	boolean _online;
	@Override
	public void open(final String path, final long seekTo) {
		_ready = false;
		// Any path starting with "http", in any letter case and including https, counts as online.
		// Online paths get a longer smoothing window in PositionHack.
		_online = path != null && path.toLowerCase().startsWith("http");
		// Retries every 10 ms until the player's media API is available.
		if (getPlayer() == null || getPlayer().mediaPlayer() == null || getPlayer().mediaPlayer().media() == null) {
			getExe().schedule(new Runnable() { @Override public void run() {
				open(path, seekTo);
			}}, 10, TimeUnit.MILLISECONDS);
			
		} else {
			// Offsets below 1 ms play from the start.
			if (seekTo < 1) { getPlayer().mediaPlayer().media().play(path); }
			else {
				if (!_online) {
					// Local files start at the offset through a VLC start-time option given in
					// seconds, e.g. 700000 ms becomes ":start-time=700.0".
					String options = ":start-time=" + Double.toString(seekTo / 1000.0);
					getPlayer().mediaPlayer().media().play(path, options);
					_positionHack.seekingWasDone(seekTo);
				} else {
					// Streams start from the beginning, and then seekTo waits, retrying, until
					// _ready allows the seek.
					getPlayer().mediaPlayer().media().play(path);
					seekTo(seekTo);
				}
			}
		}
	}
	
	public void internalPlay() {
		if (_playCallback != null) { _playCallback.run(); }
		else { play(); }
	}
	
	public void internalPause() {
		if (_pauseCallback != null) { _pauseCallback.run(); }
		else { pause(); }
	}
	
	@Override
	public void play() {
		// Playing state is recorded before unpausing so that getPosition starts extrapolating
		// again.
		_positionHack.playWasDone();
		getPlayer().mediaPlayer().controls().setPause(false);
	}

	@Override
	public void pause() {
		_positionHack.pauseWasDone();
		// Any exception from pausing is ignored, but the paused state has already been recorded.
		try { getPlayer().mediaPlayer().controls().setPause(true); } catch (Exception ex) {}
	}

	@Override
	public void setVolume(int volume) {
		try { getPlayer().mediaPlayer().audio().setVolume(volume); } catch (NullPointerException ex) { }
	}

	@Override
	public long stepBack() {
		// A step pauses first and moves 40 ms, whereas a jump keeps the current play state.
		final int STEP_DISTANCE = 40;
		return move(-STEP_DISTANCE, true);
	}
	
	@Override
	public long stepForward() {
		final int STEP_DISTANCE = 40;
		return move(STEP_DISTANCE, true);
	}
	
	@Override
	public long jumpBack() {
		return move(-JUMP_DISTANCE_MS, false);
	}
	
	@Override
	public long jumpForward() {
		return move(JUMP_DISTANCE_MS, false);
	}

	@Override
	public void faster() {
		setRate(_rate * 2);
	}

	@Override
	public boolean isPaused() {
		return _positionHack.isPaused();
	}
	
	@Override
	public void slower() {
		setRate(_rate / 2);
	}

	@Override
	public void setJumpDistance(int distance) {
		JUMP_DISTANCE_MS = distance;
	}
	
	private void setRate(float rate) {
		// Rates of 0.125 or less, 8 or more, or equal to the current rate are ignored, so faster
		// stops at 4 and slower stops at 0.25.
		if (rate <= 0.125f || rate >= 8 || rate == _rate) { return; }
		_rate = rate;
		getPlayer().mediaPlayer().controls().setRate(_rate);
		_positionHack.rateWasChanged();
		// Shows the new rate as a locale percent, e.g. 2.0 becomes "200%".
		final String txt = NumberFormat.getPercentInstance().format(rate);
		setOverlayText(txt);
		getExe().schedule(new Runnable() { @Override public void run() {
			// The reference comparison clears the text only if this exact string is still shown. A
			// later rate change, with its own new string, keeps its text for its own 3 seconds.
			if (_overlayText == txt) {
				setOverlayText("");
			}
		}}, 3, TimeUnit.SECONDS);
	}
	
	private long move(int ms, boolean pause) {
		if (pause) { pause(); }
		// Clamped at zero, so jumping back 3000 ms from 1200 ms goes to 0.
		long t = Math.max(0, getPosition() + ms);
		getPlayer().mediaPlayer().controls().setTime(t);
		return t;
	}

	/**
	 * Smooths the player's reported time, which can hold the same value for a while between
	 * updates during playback, by extrapolating from the last real change.
	 */
	private class PositionHack {
		private boolean _hackPlaying = true;
		private long _hackLastTimeChange;
		private long _hackLastTime;
		
		private long getPosition(long timeReportedByPlayer) {
			long now = System.currentTimeMillis();
			
			long threshold = _online ? 3000 : 1000;
			// Extrapolates only while the reported time is unchanged, playback is not paused, and
			// the last change is within 3000 ms for online media or 1000 ms otherwise. For
			// example, 5000 reported 200 ms ago at rate 2 gives 5000 + 2*200 = 5400. Any other
			// case takes the reported value and restarts the clock.
			boolean hack = timeReportedByPlayer == _hackLastTime && _hackPlaying && _hackLastTimeChange > (now - threshold);
			long ret;
			if (hack) {
				ret = (long) (_hackLastTime + (_rate * (now - _hackLastTimeChange)));
			} else {
				_hackLastTime = timeReportedByPlayer;
				_hackLastTimeChange = now;
				ret = timeReportedByPlayer;
			}
			
			return ret;
		}
		
		/**
		 * While playing, the seek target becomes the baseline so that estimates continue from
		 * there. While paused, a seek leaves the baseline unchanged.
		 */
		private void seekingWasDone(long millis) {
			if (_hackPlaying) {
				_hackLastTime = millis;
				_hackLastTimeChange = System.currentTimeMillis();
			}
		}

		private void playWasDone() {
			_hackPlaying = true;
		}

		private void pauseWasDone() {
			_hackPlaying = false;
		}

		private boolean isPaused() {
			return !_hackPlaying;
		}

		private void rateWasChanged() {
			// Resetting the baseline makes the next reported time, unless it is 0, count as a
			// fresh change, so extrapolation restarts under the new rate.
			_hackLastTime = 0;
		}
	}

}
