/*
 * Builds the Swing control bar for a vlcj player: a time slider, a time label, speed and skip
 * buttons, play/pause, and volume controls. A daemon thread polls every 100 ms and posts an
 * event-thread task that refreshes the label and both sliders from the component's position and
 * the cached duration and volume. Player events reach an inner listener, registered on the first
 * getView call, which caches length, time and volume and swaps the play/pause icons. User slider
 * moves are sent to the player in stateChanged, and two fields stop the poller's own updates from
 * being echoed back or overriding a drag.
 */
package com.renrerex.svaswingplayerplugin.player;

import com.renrerex.svaswingplayerplugin.comps.GradientPanelLikeItunes;
import com.renrerex.svaswingplayerplugin.comps.GuiFactory;
import com.renrerex.svaswingplayerplugin.comps.Images;
import com.renrerex.svaswingplayerplugin.conn.PlayerI;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import uk.co.caprica.vlcj.media.MediaRef;
import uk.co.caprica.vlcj.media.TrackType;
import uk.co.caprica.vlcj.player.base.MediaPlayer;
import uk.co.caprica.vlcj.player.base.MediaPlayerEventListener;

public class PlayerControls implements ActionListener, ChangeListener {

	/**
	 * Used for times under one hour; the hour format is used from one hour on.
	 */
	private static final DateFormat FORMAT_WITHOUT_HOUR = new SimpleDateFormat("mm:ss");
	private static final DateFormat FORMAT_WITH_HOUR = new SimpleDateFormat("H:mm:ss");
	static {
		// Positions are durations, not dates, so no time zone may shift them.
		FORMAT_WITHOUT_HOUR.setTimeZone(TimeZone.getTimeZone("UTC"));
		FORMAT_WITH_HOUR.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	/**
	 * Wall-clock milliseconds of the last user slider change; the poller leaves the sliders alone
	 * for 1000 ms after it so a drag is not overwritten.
	 */
	private long _slid;
	/**
	 * True only while the poller sets slider values, so stateChanged ignores those programmatic
	 * changes.
	 */
	private boolean _playerIsChangingSliders;
	/**
	 * Media length in ms from lengthChanged; zero until that event arrives.
	 */
	private long _duration;
	/**
	 * Last known position in ms, written by skip results, slider seeks and timeChanged.
	 */
	private long _position;
	/**
	 * Player volume from volumeChanged, scaled by 100 onto the 0–100 volume slider.
	 */
	private float _volume;
	/**
	 * Built lazily by getView.
	 */
	private JPanel _view;
	private final PlayerComponent _pc;
	private static final String IMG_PLAY = "play.png";
	private static final String IMG_PLAY_PRESS = "play_pressed.png";
	private static final String IMG_PAUSE = "pause.png";
	private static final String IMG_PAUSE_PRESS = "pause_pressed.png";
	
	private final JLabel _lblTime = new JLabel();

	private final JButton _btnDecreaseSpeed = GuiFactory.createButton2("decrease_speed.png", "decrease_speed_pressed.png");
	private final JButton _btnIncreaseSpeed = GuiFactory.createButton2("increase_speed.png", "increase_speed_pressed.png");
	private final JButton _btnPlayPrevious = GuiFactory.createButton2("skip_back.png", "skip_back_pressed.png");
	private final JButton _btnPlayNext = GuiFactory.createButton2("skip_next.png", "skip_next_pressed.png");
	private final JButton _btnPlayPause = GuiFactory.createButton2(IMG_PLAY, IMG_PLAY_PRESS);
	/**
	 * Fixed slider resolution of 1800 steps over the whole media, whatever its length; for
	 * 90-minute media (5,400,000 ms) one step is 3000 ms.
	 */
	private int TIME_MAX = 30*60;
	private final JSlider _sliderTime = GuiFactory.createSlider(0, TIME_MAX, 0);
	private final JButton _btnMute = GuiFactory.createButton2("volume_down.png", "volume_down.png");
	private final JButton _btnMaxVolume = GuiFactory.createButton2("volume_up.png", "volume_up.png");
	/**
	 * The 0–100 range matches the percent values passed to setVolume.
	 */
	private final JSlider _sliderVolume = GuiFactory.createSlider(0, 100, 50);
	
	public PlayerControls(final PlayerComponent pc) {
		_pc = pc;

		_btnDecreaseSpeed.addActionListener(this);
		_btnIncreaseSpeed.addActionListener(this);
		_btnPlayPrevious.addActionListener(this);
		_btnPlayNext.addActionListener(this);
		_btnPlayPause.addActionListener(this);
		_btnMute.addActionListener(this);
		_btnMaxVolume.addActionListener(this);
		
		_sliderTime.setFocusable(false);
		_sliderVolume.setFocusable(false);

		_sliderTime.setMinorTickSpacing(1);
		_sliderTime.addChangeListener(this);
		_sliderVolume.addChangeListener(this);
		
		// Everything stays disabled until mediaChanged enables it.
		setVideoReady(false);

		_lblTime.setFont(_lblTime.getFont().deriveFont(12f));
		_lblTime.setForeground(new Color(50, 57, 66));
		
		Thread t = new Thread() {
			public void run() {
				while(true) {
					try {
						// The class's sleep swallows interruption, so this loop runs until the JVM
						// exits; setDaemon below keeps it from holding the JVM open.
						sleep(100);
						// Swing components are touched only on the event thread, and _duration and
						// _volume are read there too.
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								long msPos = pc.getPosition();
								Date pos = new Date(msPos);
								Date dur = new Date(_duration);
								// 125,000 ms gives 02:05; 3,725,000 ms reaches the one-hour
								// threshold and gives 1:02:05.
								String s1 = msPos < 60*60*1000 ? FORMAT_WITHOUT_HOUR.format(pos) : FORMAT_WITH_HOUR.format(pos);
								String s2 = _duration < 60*60*1000 ? FORMAT_WITHOUT_HOUR.format(dur) : FORMAT_WITH_HOUR.format(dur);
								_lblTime.setText(s1 + "/" + s2);
								// The label keeps updating during a drag; only the slider updates
								// are held off.
								if(_slid > System.currentTimeMillis() - 1000) return;
								_playerIsChangingSliders = true;
								// A zero position sets the slider directly, without dividing by
								// _duration, which is zero before lengthChanged.
								if(msPos == 0) {
									_sliderTime.setValue(0);
								} else {
									// Example: 900,000 ms of 3,600,000 gives 1800 × 0.25 = 450.
									_sliderTime.setValue((int)(TIME_MAX * (double)msPos / _duration));
								}
								_sliderVolume.setValue((int) (100 * _volume));
								_playerIsChangingSliders = false;
							}
						});
					} catch(Throwable t) {
						t.printStackTrace();
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	
	}

	/**
	 * Enables or disables all seven buttons and both sliders together.
	 */
	private void setVideoReady(boolean b) {
		_btnDecreaseSpeed.setEnabled(b);
		_btnIncreaseSpeed.setEnabled(b);
		_btnPlayPrevious.setEnabled(b);
		_btnPlayNext.setEnabled(b);
		_btnPlayPause.setEnabled(b);
		_btnMute.setEnabled(b);
		_btnMaxVolume.setEnabled(b);
		_sliderTime.setEnabled(b);
		_sliderVolume.setEnabled(b);
	}
	
	/**
	 * Ignores interruption; used by the poller and by getView's wait loop.
	 */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch(Exception e) {
		}
	}
	
	/**
	 * On the first call, waits for the player's event API, registers the listener once, and lays
	 * out the panel; later calls return the same panel.
	 */
	public JPanel getView() {
		if(_view == null) {
			long t = System.currentTimeMillis();
			// i advances 10 per 10 ms sleep, so this gives up after 500 checks (about five
			// seconds) and carries on either way.
			for(int i = 0; i < 5000; i += 10) {
				if(_pc.getPlayer() != null && _pc.getPlayer().mediaPlayer() != null && _pc.getPlayer().mediaPlayer().events() != null) {
					break;
				}
				sleep(10);
			}
			// Reports waits longer than one second.
			if(System.currentTimeMillis() - t > 1000) {
				System.err.println("PlayerControls.getView() had to sleep for " + (System.currentTimeMillis() - t));
			}

			// Runs only on the first call, because it sits inside the null check on _view.
			_pc.getPlayer().mediaPlayer().events().addMediaPlayerEventListener(new TheListener());
		
			_view = new GradientPanelLikeItunes();
			// Insets are 0 top, 12 left, 0 bottom, 12 right, with no gaps; the row constraints
			// come from PlayerI.
			_view.setLayout(new MigLayout("ins 0 12 0 12, gap 0 0", "", PlayerI.MIG_LAYOUT_FOR_2_ROWS_CTRL));
			
			// "span" gives the time slider the whole first row.
			_view.add(_sliderTime, "span, growx, aligny center");
			_view.add(_lblTime, "gapbefore 15, gaptop 5, w 105!, aligny top");
			// This and the second pushx label take up spare width on both sides, centering the
			// transport buttons between the time label and the volume controls.
			_view.add(new JLabel(), "pushx");
			
			_view.add(_btnDecreaseSpeed, "gapbottom 8, gapbefore 18, gapafter 18, alignx center, aligny center");
			_view.add(_btnPlayPrevious, "gapbottom 8, gapbefore 18, gapafter 18, alignx center, aligny center");
			_view.add(_btnPlayPause, "w 25::, gapbottom 8, gapbefore 18, gapafter 18, alignx center, aligny center");
			_view.add(_btnPlayNext, "gapbottom 8, gapbefore 18, gapafter 18, alignx center, aligny center");
			_view.add(_btnIncreaseSpeed, "gapbottom 8, gapbefore 18, gapafter 18, alignx center, aligny center");

			_view.add(new JLabel(), "pushx");
			
			_view.add(_btnMute, "gapbottom 8, aligny center");
			_view.add(_sliderVolume, "w 100!, gapbottom 8, aligny center");
			_view.add(_btnMaxVolume, "gapbottom 8, aligny center");
		}
		return _view;
	}

	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == _btnDecreaseSpeed) {
			_pc.slower();
		} else if(e.getSource() == _btnPlayPrevious) {
			_position = _pc.jumpBack();
		} else if(e.getSource() == _btnPlayPause) {
			// The pause icon is shown while playing (set by the playing event), so seeing it means
			// the click should pause; the check compares by reference with the object
			// Images.getIcon returns.
			if(_btnPlayPause.getIcon() == Images.getIcon(IMG_PAUSE)) {
				_pc.internalPause();
			} else {
				_pc.internalPlay();
			}
		} else if(e.getSource() == _btnPlayNext) {
			_position = _pc.jumpForward();
		} else if(e.getSource() == _btnIncreaseSpeed) {
			_pc.faster();
		} else if(e.getSource() == _btnMute) {
			// The volume slider follows on a later poll, once volumeChanged updates _volume.
			_pc.getPlayer().mediaPlayer().audio().setVolume(0);
		} else if(e.getSource() == _btnMaxVolume) {
			_pc.getPlayer().mediaPlayer().audio().setVolume(100);
		} else {
			System.err.println("actionPerformed: " + e.getSource());
		}
	}

	public void stateChanged(ChangeEvent e) {
		if(_playerIsChangingSliders) {
			return;
		}
		// Stamps the time before forwarding, so the poller holds off for a second.
		_slid = System.currentTimeMillis();
		if(e.getSource() == _sliderVolume) {
			_pc.getPlayer().mediaPlayer().audio().setVolume(_sliderVolume.getValue());
			_sliderVolume.repaint();
		} else if(e.getSource() == _sliderTime) {
			// Reverse of the poller's mapping: value 450 with a duration of 3,600,000 gives 0.25 ×
			// 3,600,000 = 900,000 ms.
			float f = (float) _sliderTime.getValue() / TIME_MAX;
			long t = (long) (f * _duration);
			_pc.getPlayer().mediaPlayer().controls().setTime(t);
			_position = t;
			_sliderTime.repaint();
			// Tells the component a seek came from the slider, after the player time is set.
			_pc.timeSliderClicked();
		} else {
			System.err.println("stateChanged: " + e.getSource());
		}
	}

	/**
	 * Callbacks that touch Swing post their work with invokeLater; the others only store a field
	 * or do nothing.
	 */
	private class TheListener implements MediaPlayerEventListener {

		/**
		 * Resets to the play icon and enables the controls through two posted tasks, which run in
		 * posting order.
		 */
		@Override public void mediaChanged(MediaPlayer mediaPlayer, MediaRef media) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					_btnPlayPause.setIcon(Images.getIcon(IMG_PLAY));
					_btnPlayPause.setPressedIcon(Images.getIcon(IMG_PLAY_PRESS));
				}
			});
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setVideoReady(true);
				}
			});
		}

		@Override public void opening(MediaPlayer mediaPlayer) {
		}

		@Override public void buffering(MediaPlayer mediaPlayer, float newCache) {
		}

		@Override public void playing(MediaPlayer mediaPlayer) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					_btnPlayPause.setIcon(Images.getIcon(IMG_PAUSE));
					_btnPlayPause.setPressedIcon(Images.getIcon(IMG_PAUSE_PRESS));
				}
			});
		}

		@Override public void paused(MediaPlayer mediaPlayer) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					_btnPlayPause.setIcon(Images.getIcon(IMG_PLAY));
					_btnPlayPause.setPressedIcon(Images.getIcon(IMG_PLAY_PRESS));
				}
			});
		}

		@Override public void stopped(MediaPlayer mediaPlayer) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					_btnPlayPause.setIcon(Images.getIcon(IMG_PLAY));
					_btnPlayPause.setPressedIcon(Images.getIcon(IMG_PLAY_PRESS));
				}
			});
		}

		@Override public void forward(MediaPlayer mediaPlayer) {
		}

		@Override public void backward(MediaPlayer mediaPlayer) {
		}

		/**
		 * Unless the component is online, rewinds finished media to the start and leaves it paused
		 * with the play icon.
		 */
		@Override public void finished(MediaPlayer mediaPlayer) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if(_pc._online) return;
					_btnPlayPause.setIcon(Images.getIcon(IMG_PLAY));
					_btnPlayPause.setPressedIcon(Images.getIcon(IMG_PLAY_PRESS));
					_pc.pause();
					_pc.seekTo(0);
				}
			});
		}
		
		/**
		 * Keeps _position current between user actions.
		 */
		@Override public void timeChanged(MediaPlayer mediaPlayer, long newTime) {
			_position = newTime;
		}
		
		@Override public void positionChanged(MediaPlayer mediaPlayer, float newPosition) {
		}

		/**
		 * Marks the component ready when the media becomes seekable (value 1); a later change to 0
		 * does not clear it.
		 */
		@Override public void seekableChanged(MediaPlayer mediaPlayer, int newSeekable) {
			if(newSeekable == 1) {
				_pc._ready = true;
			}
		}

		@Override public void pausableChanged(MediaPlayer mediaPlayer, int newPausable) {
		}

		@Override public void titleChanged(MediaPlayer mediaPlayer, int newTitle) {
		}

		@Override public void snapshotTaken(MediaPlayer mediaPlayer, String filename) {
		}

		/**
		 * Supplies the duration that the label and both slider mappings use.
		 */
		@Override public void lengthChanged(MediaPlayer mediaPlayer, long newLength) {
			_duration = newLength;
		}

		@Override
		public void videoOutput(MediaPlayer mediaPlayer, int newCount) {
		}

		@Override
		public void scrambledChanged(MediaPlayer mediaPlayer, int newScrambled) {
		}

		@Override
		public void elementaryStreamAdded(MediaPlayer mediaPlayer, TrackType type, int id) {
		}

		@Override
		public void elementaryStreamDeleted(MediaPlayer mediaPlayer, TrackType type, int id) {
		}

		@Override
		public void elementaryStreamSelected(MediaPlayer mediaPlayer, TrackType type, int id) {
		}

		@Override
		public void corked(MediaPlayer mediaPlayer, boolean corked) {
		}

		@Override
		public void muted(MediaPlayer mediaPlayer, boolean muted) {
		}

		/**
		 * Lets the volume slider track changes made by the mute and max buttons.
		 */
		@Override public void volumeChanged(MediaPlayer mediaPlayer, float volume) {
			_volume = volume;
		}

		@Override public void audioDeviceChanged(MediaPlayer mediaPlayer, String audioDevice) {
		}

		@Override public void chapterChanged(MediaPlayer mediaPlayer, int newChapter) {
		}

		@Override public void error(MediaPlayer mediaPlayer) {
		}

		@Override
		public void mediaPlayerReady(MediaPlayer mediaPlayer) {
		}
	}
	
}
