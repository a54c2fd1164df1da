/*
 * Base FrameLayout for message views; holds the Avg context and truncates lengths scaled by screen
 * magnification.
 */
package jp.garrerix.oshilove;

import android.widget.FrameLayout;

public class TMessageLayout extends FrameLayout {
	protected Avg avg;

	TMessageLayout(Avg avg) {
		super(avg);
		this.avg = avg;

	}
	protected int getScaled(final float val) {
		return (int)(val*avg.tScreenStatus.magnification);
	}

}
