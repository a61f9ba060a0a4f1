/*
 * Opens an 800x450 frame that holds a black Canvas used as the video surface of a vlcj player. It
 * then asks the user for an MP4 file and plays it. Player, surface and factory live in static
 * fields, so only one such test player exists per JVM.
 */
package com.renrerex.svaswingplayerplugin.main;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;

import uk.co.caprica.vlcj.factory.MediaPlayerFactory;
import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent;

public class Runner {

	private static EmbeddedMediaPlayerComponent player;
	private static Component videoSurface;
	private static MediaPlayerFactory mediaPlayerFactory;

    public static void test() {
    	JFrame f = new JFrame();
    	f.setSize(800, 450);
    	// The surface is built and added before the frame is made visible.
    	f.getContentPane().add(createVideoSurface(f));
    	f.setVisible(true);
    	f.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    }

    private static Component createVideoSurface(final JFrame parent) {
        mediaPlayerFactory = new MediaPlayerFactory();
        mediaPlayerFactory.application().setUserAgent("vlcj test player");

        // The component's media player draws into a separate Canvas, and that Canvas, not the
        // component, is what goes into the frame.
        player = new EmbeddedMediaPlayerComponent();
        videoSurface = new Canvas();
        player.mediaPlayer().videoSurface().set(mediaPlayerFactory.videoSurfaces().newVideoSurface(videoSurface));
        videoSurface.setBackground(Color.black);
        videoSurface.setSize(parent.getContentPane().getSize());

        // The chooser is queued on the event thread so it runs after test() has shown the frame.
        SwingUtilities.invokeLater(new Runnable() {
	        	@Override
				public void run() {
		        	JFileChooser chooser = new JFileChooser();
		        	// Directories pass so the user can navigate, and only files whose names end in
		        	// .mp4, in any letter case, are selectable.
		        	chooser.setFileFilter(new FileFilter() {
						@Override
						public boolean accept(File f) {
								if (f.isDirectory()) { return true; }
								if ((f.isFile()) && (f.getName().toLowerCase().endsWith(".mp4"))) { return true; }
								return false;
							}
						@Override
						public String getDescription() {
							return "mp4";
						}
		        	});
		        	int result = chooser.showOpenDialog(parent);
		        	if (result == JFileChooser.APPROVE_OPTION) {
		        		final File f = chooser.getSelectedFile();
		        		if (f != null) {
		        			// The play call runs on its own thread, outside the Swing event
		        			// thread.
		        			new Thread() { @Override public void run() {
		        				player.mediaPlayer().media().play(f.getAbsolutePath());
		        			}}.start();
		        		}
		        	}
				}
			}
        );

        return videoSurface;
	}

	public static void main(String[] args) {
        test();
    }
}
