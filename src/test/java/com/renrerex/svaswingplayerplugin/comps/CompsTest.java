package com.renrerex.svaswingplayerplugin.comps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JSlider;

import org.junit.Test;

public class CompsTest {

	/**
	 * The component must be sized first: the image takes its width and height, and BufferedImage
	 * throws on a width or height of zero.
	 */
	private static BufferedImage paint(JComponent c) {
		BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		c.paint(g);
		g.dispose();
		return img;
	}

	@Test
	public void sliderTakesItsValueFromTheClicksX() {
		JSlider s = GuiFactory.createSlider(0, 1000, 0);
		s.setSize(200, 20);
		// A press at x 50 on a 200-pixel slider over 0 to 1000 is a quarter of the way along, so
		// the value becomes 250 rather than stepping by a block.
		s.dispatchEvent(new MouseEvent(s, MouseEvent.MOUSE_PRESSED, 0, 0, 50, 10, 1, false, MouseEvent.BUTTON1));
		assertEquals(250, s.getValue());
	}

	@Test
	public void iconsAreCachedByNameAndAMissingOneIsAnUncachedRedSquare() {
		// The same name gives the same instance. A missing name gives a new 10x10 image on every
		// call, red at its centre pixel (5, 5).
		assertSame(Images.getIcon("play.png"), Images.getIcon("play.png"));
		ImageIcon missing = Images.getIcon("missing.png");
		assertNotSame(missing, Images.getIcon("missing.png"));
		assertEquals(10, missing.getIconWidth());
		assertEquals(10, missing.getIconHeight());
		assertEquals(Color.RED.getRGB(), ((BufferedImage) missing.getImage()).getRGB(5, 5));
	}

	@Test
	public void disabledSliderPaintsNoKnob() {
		JSlider s = GuiFactory.createSlider(0, 100, 50);
		s.setSize(100, 20);
		// This grey is taken as the knob's colour: at least one pixel of it while enabled, none
		// once disabled.
		assertTrue(paints(s, new Color(231, 231, 231)));
		s.setEnabled(false);
		assertFalse(paints(s, new Color(231, 231, 231)));
	}

	/**
	 * Needs an exact RGB match and stops at the first pixel that has one.
	 */
	private static boolean paints(JComponent c, Color color) {
		BufferedImage img = paint(c);
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < img.getHeight(); y++) {
				if (img.getRGB(x, y) == color.getRGB()) { return true; }
			}
		}
		return false;
	}

	@Test
	public void gradientRunsFromTopToBottom() {
		GradientPanelLikeItunes p = new GradientPanelLikeItunes(new float[] { 0f, 1f }, new Color[] { Color.WHITE, Color.BLACK });
		p.setSize(300, 100);
		BufferedImage img = paint(p);
		// Both ends of the top row are equal, so the colour depends only on y.
		assertEquals(img.getRGB(0, 0), img.getRGB(299, 0));
		assertTrue(new Color(img.getRGB(150, 0)).getRed() > 240);
		// Halfway down, at y 50 of 100, red sits between 100 and 150, around the midpoint of 255
		// and 0.
		assertTrue(new Color(img.getRGB(150, 50)).getRed() < 150 && new Color(img.getRGB(150, 50)).getRed() > 100);
		assertTrue(new Color(img.getRGB(150, 99)).getRed() < 15);
	}
}
