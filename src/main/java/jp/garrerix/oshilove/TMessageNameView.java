/*
 * Builds the background of a window's name plate from config images; resize then places the name
 * text view and fits the plate to the text width. In plain mode one background image sets the
 * plate size, and resize aligns or squeezes the text inside a fixed frame. In transform mode, left
 * and right cap images, named after the background with an "l" or "r" suffix, flank a middle image
 * that resize stretches to the text. The debug flag outlines the plate in red and the text frame
 * in blue.
 */
package jp.garrerix.oshilove;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

class TMessageNameView extends TMessageLayout {
	private TMessageConfig.Config config;
	private ImageView bg,bgLeft,bgRight;

	TMessageNameView(Avg avg, TMessageConfig.Config config) {
		super(avg);
		this.config = config;

		// 背景を描画
		Bitmap bitmap = avg.tStorageBeta.loadImage(config.name.image_file);
		// Stays 0 by 0 when the image is missing, so the plate gets no size from it.
		LayoutParams lpt = new LayoutParams(0, 0);
		if (bitmap != null) {
			lpt.width = getScaled(bitmap.getWidth());
			lpt.height = getScaled(bitmap.getHeight());
			bg = new ImageView(avg);
			bg.setImageBitmap(bitmap);
			addView(bg, lpt);
		}
		if (!config.name.transform) {
			FrameLayout.LayoutParams flp = new MakeFLP(getScaled(config.name.image_x), getScaled(config.name.image_y), lpt.width, lpt.height);
			setLayoutParams(flp);
		} else {
			bitmap = avg.tStorageBeta.loadImage(config.name.image_file + "l");
			Bitmap bitmapR = avg.tStorageBeta.loadImage(config.name.image_file + "r");
			LayoutParams lptLeft = new LayoutParams(0, 0);
			LayoutParams lptRight = new LayoutParams(0, 0);
			if (bitmap != null) {
				lptLeft.width = getScaled(bitmap.getWidth());
				lptLeft.height = getScaled(bitmap.getHeight());
				bgLeft = new ImageView(avg);
				bgLeft.setImageBitmap(bitmap);
				addView(bgLeft, lptLeft);
			}
			if (bitmapR != null) {
				lptRight.width = getScaled(bitmapR.getWidth());
				lptRight.height = getScaled(bitmapR.getHeight());
				bgRight = new ImageView(avg);
				bgRight.setImageBitmap(bitmapR);
				addView(bgRight, lptRight);
			}
			// The middle image starts after the left cap and the right cap after both; the plate
			// width is the sum of all three.
			lpt.leftMargin = lptLeft.width;
			lptRight.leftMargin = lpt.width + lptLeft.width;
			
			FrameLayout.LayoutParams flp = new MakeFLP(
					getScaled(config.name.image_x), 
					getScaled(config.name.image_y), 
					lpt.width+lptLeft.width+lptRight.width, lpt.height);
			setLayoutParams(flp);
		}
		if (avg.tDebugConfig.messagelayout) {
			GradientDrawable shape = new GradientDrawable();
			shape.setStroke(2, Color.RED);
			setBackground(shape);
			
			FrameLayout item = new FrameLayout(avg);
			GradientDrawable shape2 = new GradientDrawable();
			shape2.setStroke(2, Color.BLUE);
			item.setBackground(shape2);
			FrameLayout.LayoutParams lptFrame = new MakeFLP(getScaled(config.name.rect_x), getScaled(config.name.rect_y), getScaled(config.name.frame_width), getScaled(config.name.rect_height));
			addView(item, lptFrame);
		}
	}

	void release() {
		removeAllViews();
	}

	/**
	 * The name width comes from totalSize of the text view's first line, so the view needs at
	 * least one line.
	 */
	void resize(TMessageCanvasView tMessageCanvasView) {
		int textWidth;
		if (!config.name.transform) {
			LayoutParams lpt = (LayoutParams) tMessageCanvasView.getLayoutParams();
			textWidth = tMessageCanvasView.tMessageItem.lines.get(0).totalSize;

			// 文字幅がフレーム幅を超えていなければ表示に合わせる
			if (textWidth <= config.name.frame_width) {
				switch (config.name.align) {
					case TMessageConfig.AlignLeft: {
						lpt.leftMargin = getScaled(config.name.rect_x);
						break;
					}
					case TMessageConfig.AlignCenter: {
						// Example: rect_x 10, frame_width 200 and a text width of 120 give a
						// margin of getScaled(10 + 40).
						lpt.leftMargin = getScaled(config.name.rect_x + (config.name.frame_width - textWidth) / 2);
						break;
					}
					case TMessageConfig.AlignRight: {
						lpt.leftMargin = getScaled(config.name.rect_x + config.name.frame_width - textWidth);
						break;
					}
				}
				lpt.width = getScaled(config.name.rect_width);
				tMessageCanvasView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			} else {
				lpt.leftMargin = getScaled(config.name.rect_x);
				// Too wide: the width becomes frame_width × rect_width / textWidth, so 200, 250
				// and 400 give getScaled(125), and FIT_XY squeezes the text into it.
				lpt.width = getScaled((float)config.name.frame_width / ((float)textWidth / (float)config.name.rect_width));
				tMessageCanvasView.setScaleType(ImageView.ScaleType.FIT_XY);
			}
			tMessageCanvasView.setLayoutParams(lpt);
		} else {
			LayoutParams lpt = (LayoutParams) tMessageCanvasView.getLayoutParams();
			textWidth = tMessageCanvasView.tMessageItem.lines.get(0).totalSize;
			
			// Transform mode needs all three images to have loaded.
			LayoutParams lptBg = (LayoutParams) bg.getLayoutParams();
			LayoutParams lptLeft = (LayoutParams) bgLeft.getLayoutParams();
			LayoutParams lptRight = (LayoutParams) bgRight.getLayoutParams();

			lpt.leftMargin = lptLeft.width;
			lptBg.leftMargin = lptLeft.width;
			// The middle image is stretched to the scaled text width and the right cap moved after
			// it. The plate is then resized to the new total width at its configured position.
			lptBg.width = getScaled( textWidth );
			lptRight.leftMargin = lptLeft.width + lptBg.width;
						
			tMessageCanvasView.setLayoutParams(lpt);					
			bg.setLayoutParams(lptBg);
			bg.setScaleType(ImageView.ScaleType.FIT_XY);
			bgRight.setLayoutParams(lptRight);
			
			setLayoutParams(new MakeFLP(getScaled(  config.name.image_x), 
					getScaled(  config.name.image_y), 
					lptBg.width+lptLeft.width+lptRight.width, lptBg.height ));
		}
	}

}
