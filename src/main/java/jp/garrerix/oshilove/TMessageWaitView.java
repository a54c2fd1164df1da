/*
 * Shows a message window's animated wait indicator, drawn from config wait entries whose image is
 * a horizontal strip of frames. show loads an entry only when its ID changes and leaves the view
 * hidden. tick advances the frame and, unless the entry's type is 2, makes the view visible.
 */
package jp.garrerix.oshilove;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

class TMessageWaitView extends TMessageLayout {
	private Bitmap imageBitmap;
	private ImageView imageView;
	private TMessageConfig.Config config;

	private boolean visible;
	private int waitId;
	private int waitTime;
	private int waitInterval;
	private int waitPitch;
	private int waitCount;
	private int waitPosType;
	private int waitX, waitY;

	TMessageWaitView(Avg avg, TMessageConfig.Config config) {
		super(avg);
		this.config = config;
		// -1 matches no entry, so the first show always loads an image.
		waitId = -1;
		hide();
		
	}

	void show(int id) {
		if (waitId != id) {
			if (imageBitmap != null) {
				imageBitmap.recycle();
				imageBitmap = null;
			}
			if (imageView==null) {
				imageView = new ImageView(avg);
				addView(imageView);
			}
			// An out-of-range ID falls back to entry 0.
			if (id >= config.wait.size()) {
				id = 0;
			}
			waitId = id;
			TMessageConfig.WaitParam p = config.wait.get(id);
			imageBitmap = avg.tStorageBeta.loadImage(p.image_file);
			int width = getScaled(imageBitmap.getWidth());
			int height = getScaled(imageBitmap.getHeight());
			waitTime = 0;
			waitInterval = p.interval;
			waitCount = p.count;
			// The view is one frame wide, so only one frame of the strip shows at a time.
			waitPitch = getScaled(imageBitmap.getWidth() / p.count);
			waitPosType = p.type;
			waitX = p.image_x;
			waitY = p.image_y;

			imageView.setImageBitmap(imageBitmap);
			imageView.setLayoutParams(new MakeFLP(0, 0, width, height));
			
			setLayoutParams(new MakeFLP(getScaled(waitX), getScaled(waitY), waitPitch, height));
		}
		setVisibility(View.INVISIBLE);
		visible = true;
	}

	void hide() {
		setVisibility(View.INVISIBLE);
		visible = false;
	}

	void tick(int diffTime, final int offsetX, final int offsetY) {
		if (visible) {
			waitTime += diffTime;
			LayoutParams layoutParams = (LayoutParams) imageView.getLayoutParams();
			// The frame index is elapsed time divided by the interval, modulo the count. With
			// interval 100, count 4 and 650 ms elapsed it is frame 2, which shifts the strip left
			// by two frame widths.
			layoutParams.leftMargin = -(waitTime / waitInterval % waitCount) * waitPitch;
			imageView.setLayoutParams(layoutParams);
			
			// Type 1 works out its position from the message rect plus the text offset passed in.
			if (waitPosType == 1) {
				LayoutParams lpt = (LayoutParams) getLayoutParams();
				lpt.leftMargin = getScaled(config.mes.rect_x + offsetX + waitX);
				lpt.topMargin = getScaled(config.mes.rect_y + offsetY + waitY);
			}

			if (waitPosType != 2) {
				setVisibility(View.VISIBLE);
			}
			
		}
	}
}
