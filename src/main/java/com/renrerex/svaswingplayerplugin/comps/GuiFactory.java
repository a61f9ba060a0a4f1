/*
 * Static helpers build bare icon buttons and sliders that use FancySliderUI. A press on such a
 * slider jumps its value straight to the clicked position.
 */
package com.renrerex.svaswingplayerplugin.comps;

import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JSlider;

public class GuiFactory {

	/**
	 * Builds a button that shows only its icons, with no fill, border, margin, focus ring or
	 * keyboard focus. Both icons are loaded through the Images cache.
	 */
	public static JButton createButton2(String image, String pressedImage) {
		 JButton ret = new JButton();

		 ret.setContentAreaFilled(false);
		 ret.setFocusPainted(false);

		 ret.setBorder(BorderFactory.createEmptyBorder());
		 ret.setMargin(new Insets(0, 0, 0, 0));
		 ret.setFocusable(false);

		 ret.setIcon(Images.getIcon(image));
		 ret.setPressedIcon(Images.getIcon(pressedImage));
		 
		 return ret;
	}

	public static JSlider createSlider(int min, int max, int value) {
		final JSlider ret = new JSlider(min, max, value);
		ret.setUI(new FancySliderUI(ret));
		ret.setOpaque(false);
		
		// A press maps its x coordinate linearly over the slider's full width onto the value
		// range. For example, min 0, max 100, width 200 and x=50 give 0.25 * 100 = 25. The cast to
		// int truncates the value.
		ret.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mousePressed(MouseEvent e) {
				Point p = e.getPoint();
				double percent = (double)p.x / ret.getWidth();
				int range = ret.getMaximum() - ret.getMinimum();
				double newVal = range * percent;
				int result = (int) (ret.getMinimum() + newVal);
				ret.setValue(result);
			}
			
		});
		return ret;
	}
}
