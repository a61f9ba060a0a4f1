/*
 * Fills a panel with a vertical two-tone grey gradient, or one given by the caller, by painting it
 * once into a two-pixel-wide image. That image is then stretched across the full panel width on
 * each paint. The image is rebuilt only when the panel height changes.
 */
package com.renrerex.svaswingplayerplugin.comps;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class GradientPanelLikeItunes extends JPanel {

	/**
	 * Gradient strip for the current height, created on first paint.
	 */
	private BufferedImage cache_ = null;
	private float[] fractions_ = null;
	private Color[] colors_ = null;
	
	public GradientPanelLikeItunes() {
		// By default the two greys blend between 22% and 90% of the panel height.
		this(new float[] { 0.22f, 0.9f }, new Color[] {
				 new Color(225, 225, 225),  new Color(183, 183, 183)
		});
	}
	
	public GradientPanelLikeItunes(float[] fractions, Color[] colors) {
		this.fractions_ = fractions;
		this.colors_ = colors;
	}
	
	@Override
	public void paintComponent(Graphics graphics) {
		if (cache_ == null || cache_.getHeight() != getHeight()) {
			// Only height matters because the gradient runs top to bottom. A width change reuses
			// the strip, since drawImage scales it horizontally.
			cache_ = new BufferedImage(2, getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g2d = cache_.createGraphics();

			LinearGradientPaint paint = new LinearGradientPaint(0, 0, 0, getHeight(), fractions_, colors_, MultipleGradientPaint.CycleMethod.REPEAT);
			g2d.setPaint(paint);
			g2d.fillRect(0, 0, 2, getHeight());
			g2d.dispose();
		}
        // Stretches the 2-pixel strip to the panel's width and height.
        graphics.drawImage(cache_, 0, 0, getWidth(), getHeight(), null);
		

	}
}
