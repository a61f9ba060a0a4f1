package com.renrerex.svaswingplayerplugin.main;

import com.renrerex.svaswingplayerplugin.player.PlayerComponent;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * The plug-in as a host program uses it: the video with the control bar under it, playing the
 * file path or http address given as the first argument.
 */
public class Runner2 {
	public static void main(String[] args) {
		PlayerComponent pc = new PlayerComponent();
		JFrame f = new JFrame();
		f.setSize(800, 450);
		f.getContentPane().add(pc.getView(), BorderLayout.CENTER);
		// The controls must exist before open, since their listener enables them and marks the
		// player ready.
		f.getContentPane().add(pc.createControls(null, null), BorderLayout.SOUTH);
		f.setVisible(true);
		f.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		pc.createOverlay(f);
		pc.open(args[0], 0);
	}
}
