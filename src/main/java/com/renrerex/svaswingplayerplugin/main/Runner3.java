/*
 * Starts a PlayerComponent in an 800x450 frame with overlay text, then opens the URL given as the
 * first argument, or a default stream, 700 seconds in.
 */
package com.renrerex.svaswingplayerplugin.main;

import com.renrerex.svaswingplayerplugin.player.PlayerComponent;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

public class Runner3 {
	public static void main(String[] args) {
		PlayerComponent pc = new PlayerComponent();
    	JFrame f = new JFrame();
    	f.setSize(800, 450);
    	f.getContentPane().add(pc.getView());
    	f.setVisible(true);
    	f.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    	// Called after setVisible, because creating the overlay places it right away using the
    	// frame's current bounds.
    	pc.createOverlay(f);
    	pc.setOverlayText("rax");
    	
    	// Null callbacks make the controls fall back to this component's own play() and pause().
    	pc.createControls(null, null);
    	// Remote stream, or the first argument, starting at 700000 ms.
    	pc.open(args.length > 0 ? args[0] : "https://player.vimeo.com/video/533653349", 700000);
	}
}
