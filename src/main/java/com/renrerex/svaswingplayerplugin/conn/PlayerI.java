/*
 * Defines the player operations a host uses: opening media, play, pause and seeking, stepping and
 * jumping, rate and volume, overlay text, and listeners for position and time-slider actions. It
 * also holds two MigLayout row constraint strings for the control rows.
 */
package com.renrerex.svaswingplayerplugin.conn;

import java.awt.Canvas;
import java.awt.Window;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JPanel;

public interface PlayerI {
	/**
	 * Two rows of 30 and 41 pixels with no gap between them. The next constant uses two 30-pixel
	 * rows with a 1-pixel gap.
	 */
	public final static String MIG_LAYOUT_FOR_2_ROWS_CTRL = "[30]0[41]";
	public final static String MIG_LAYOUT_FOR_2_ROWS = "[30]1[30]";
	public void setPositionListener(Runnable runnable);
	public void setListenerToTimeSliderActions(Runnable r);
	public void setOverlayText(String txt);
	public void createOverlay(JFrame f);
	public Canvas getView();
	public void setOverlay(Window w);
	public JPanel createControls(Runnable play, Runnable pause);
	public long getPosition();
	public boolean isMediaValid();
	public boolean isPlayerReady();
	public void seekTo(long position);
	public void open(File f);
	public void open(String path, long seekTo);
	public void play();
	public void pause();
	public void setVolume(int value);
	public long stepBack();
	public long stepForward();
	public long jumpBack();
	public long jumpForward();
	public void faster();
	public void slower();
	public void setJumpDistance(int distance);
	public boolean isPaused();
}
