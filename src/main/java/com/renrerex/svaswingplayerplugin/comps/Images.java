/*
 * Loads ImageIcons from a fixed classpath folder and keeps them in a concurrent map keyed by file
 * name, so repeat requests reuse one icon. When loading fails, a red 10x10 square is returned
 * instead.
 */
package com.renrerex.svaswingplayerplugin.comps;

import com.renrerex.svaswingplayerplugin.player.PlayerControls;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.ImageIcon;

public class Images {
	/**
	 * Shared by every caller and thread, and only successful loads are stored.
	 */
	private final static ConcurrentHashMap<String, ImageIcon> IMG_CACHE = new ConcurrentHashMap<>();
	public static ImageIcon getIcon(String image) {
		ImageIcon ret = IMG_CACHE.get(image);
		if (ret == null) {
			try {
				// A missing resource makes getResource return null, which the ImageIcon
				// constructor rejects with an exception, so control ends up in the catch below.
				ret = new ImageIcon(PlayerControls.class.getResource("/com/renrerex/svaswingplayerplugin/resources/" + image));
				IMG_CACHE.put(image, ret);
			} catch (Exception e) {
				// The red placeholder is not cached, so each later request for the same name tries
				// the load again.
				e.printStackTrace();
				BufferedImage img = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
				Graphics g = img.createGraphics();
				g.setColor(Color.RED);
				g.fillRect(0, 0, 10, 10);
				g.dispose();
				return new ImageIcon(img);
			}
		}
		return ret;
	}

}
