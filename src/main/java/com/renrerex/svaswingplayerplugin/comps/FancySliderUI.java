/*
 * Paints a JSlider thumb as a light grey disc with a darker grey outline in place of the
 * look-and-feel thumb, centred in the square part of thumbRect. The disc's diameter is the smaller
 * side of that rectangle, rounded up to an even number.
 */
package com.renrerex.svaswingplayerplugin.comps;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

public  class FancySliderUI extends BasicSliderUI {
	
	public FancySliderUI(JSlider slider) {
		super(slider);
	}

	@Override
	public void paintThumb(Graphics g) {
		// A disabled slider gets no thumb at all, only its track.
		if (!slider.isEnabled()) {
			return;
		}

		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		
		Rectangle knobBounds = thumbRect;
		int w = Math.min(knobBounds.width, knobBounds.height);
		// Odd sizes are bumped to even, e.g. an 11x19 thumbRect gives w=12, x=0, y=(19-11)/2=4,
		// and then y=3 after the shift below.
		if ((w % 2) == 1) { w++; }

		int x = knobBounds.width < knobBounds.height ? 0
				: (knobBounds.width - knobBounds.height) / 2;
		int y = knobBounds.width > knobBounds.height ? 0
				: (knobBounds.height - knobBounds.width) / 2;
		
		// Moves the disc up one pixel from its centred spot.
		y--;

		// Offsets are relative to thumbRect, so the origin moves there and is restored after
		// drawing, leaving the Graphics as it was received.
		g.translate(knobBounds.x, knobBounds.y);
		
		g.setColor(new Color(231, 231, 231));
		g.fillOval(x, y, w, w);
		
		g.setColor(new Color(163, 163, 163));
		g.drawOval(x, y, w, w);

		g.translate(-knobBounds.x, -knobBounds.y);
	}
	
}
