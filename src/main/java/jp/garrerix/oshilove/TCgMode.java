/*
 * Shows the CG gallery as an overlay on frameLayout: a grid with one cell per album entry above a
 * close bar, plus a full-screen view for single CGs. An entry is open when at least one of its CGs
 * has its album flag set in globaldata; locked cells show a dark plate and cannot be tapped.
 * Tapping an open cell shows its first seen CG, and each tap on the picture moves to the next seen
 * one until none is left. show() attaches the layout and the following tick() starts the slide-in;
 * hide() slides the layout out, and the next tick() detaches it and returns false.
 */
package jp.garrerix.oshilove;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * CGモード
 *
 * listcg の1行が1項目。サムネイルを並べ、見たCGのある項目だけ開ける。
 */
public class TCgMode {
	private Avg avg;
	private TScreenStatus tScreenStatus;
	private FrameLayout frameLayout;
	private TextView button;
	private LinearLayout layout;
	private GridAdapter gridAdapter;
	private GridView gridView;
	/** CG全画面表示 */
	private ImageView cgView;
	/** 表示中の項目とCG */
	private int cgGroup;
	private int cgIndex;

	/**
	 * True while either slide runs. The grid, the close button and BACK's hide() ignore input
	 * during it; the full-screen CG view does not check it.
	 */
	private boolean isAnime;

	/**
	 * The phase is -1 when idle; isBusy() reports anything else. tick() moves it through Show,
	 * ShowWait, Tick, Hide and Finish, as in TBgmMode.
	 */
	private int phase;
	private static final int PhaseShow = 0;
	private static final int PhaseShowWait = 1;
	private static final int PhaseTick = 2;
	private static final int PhaseHide = 4;
	private static final int PhaseFinish = 5;

	/** 一行のサムネイル数 */
	private static final int Columns = 4;

	/** CGモード背景色 (アルファ75%) */
	private static final int CgModeBackgroundColor = 0xc0000000;

	/** 選択 カーソル色 (アルファ50%) */
	private static final int CgModeSelectCursorColor = 0x80808080;

	/** 未開放の項目の色 */
	private static final int CgModeLockedColor = 0xff404040;

	private class GridAdapter extends BaseAdapter {
		/** サムネイル (開放された項目だけ読み込む) */
		private Bitmap[] thumbs = new Bitmap[avg.albumdata.getAlbumItemCount()];

		@Override
		public int getCount() {
			return avg.albumdata.getAlbumItemCount();
		}

		@Override
		public Object getItem(int position) {
			// The thumbnail file name of the entry.
			return avg.albumdata.getThumFileName(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// Locked entries, and every entry while a slide runs, cannot be opened.
			return !isAnime && nextCg(position, 0) != -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view keeps its size and padding; only its image changes below.
			ImageView view = (ImageView) convertView;
			if (view == null) {
				view = new ImageView(avg);
				// Cells are 16:9 at column width in integer steps, e.g. surfaceWidth 1280 gives
				// 1280 / 4 = 320, then 320 * 9 / 16 = 180 px.
				view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						tScreenStatus.surfaceWidth / Columns * 9 / 16));
				view.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// Padding of 6 scaled by magnification, e.g. magnification 2 gives 12 px on each
				// side.
				int size = (int) (tScreenStatus.magnification * 6);
				view.setPadding(size, size, size, size);
			}
			// Same test as isEnabled, so a cell shows a thumbnail exactly when it can be opened.
			if (nextCg(position, 0) != -1) {
				if (thumbs[position] == null) {
					thumbs[position] = avg.tStorageBeta.loadImage(avg.albumdata.getThumFileName(position));
				}
				view.setImageBitmap(thumbs[position]);
			} else {
				// 未開放: サムネイルは出さず、暗い板だけ
				view.setImageDrawable(new ColorDrawable(CgModeLockedColor));
			}
			return view;
		}
	}

	/**
	 * コンストラクタ
	 *
	 * @param avg Avgのインスタンス
	 * @param frameLayout FrameLayout
	 * @param tScreenStatus TScreenStatusのインスタンス
	 */
	TCgMode(Avg avg, FrameLayout frameLayout, TScreenStatus tScreenStatus) {
		this.avg = avg;
		this.frameLayout = frameLayout;
		this.tScreenStatus = tScreenStatus;

		// The close bar is sized as in TBgmMode.
		int close_button_height = 48;
		// Example: density 3 gives 96 px, density 1.5 keeps 48.
		if (TCanvas.getPixelDensity(avg) >= 2.0f) {
			close_button_height = (int) (TCanvas.getPixelDensity(avg) * 32);
		}

		layout = new LinearLayout(avg);
		// Covers the same rectangle as the game surface.
		layout.setLayoutParams(new MakeFLP(tScreenStatus.left, tScreenStatus.top,
				tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(CgModeBackgroundColor);

		LinearLayout closeLayout = new LinearLayout(avg);
		closeLayout.setGravity(Gravity.CENTER);
		closeLayout.setBackgroundDrawable(((BitmapDrawable) avg.getResources().getDrawable(R.drawable.close_back)));
		closeLayout.setLayoutParams(
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// The cursor has only a pressed state, so the grey selection shows only while a cell is
		// held down.
		StateListDrawable drawable = new StateListDrawable();
		GradientDrawable g1 = new GradientDrawable();
		g1.setShape(GradientDrawable.RECTANGLE);
		g1.setColor(CgModeSelectCursorColor);
		drawable.addState(new int[] {android.R.attr.state_pressed}, g1);

		gridAdapter = new GridAdapter();
		gridView = new GridView(avg);
		// The grid takes the surface height less the close bar, e.g. 720 - 96 = 624, so both fit
		// in the vertical layout.
		gridView.setLayoutParams(new LinearLayout.LayoutParams(tScreenStatus.surfaceWidth,
				tScreenStatus.surfaceHeight - close_button_height));
		gridView.setNumColumns(Columns);
		gridView.setAdapter(gridAdapter);
		// Locked cells never get here because isEnabled rejects them. cgGroup must be set before
		// showCg, which reads it to find the file.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!isAnime) {
					cgGroup = position;
					showCg(nextCg(position, 0));
				}
			}
		});
		// A hint of 0 (transparent) keeps the list from filling its background with a solid cache
		// colour while it scrolls over the translucent backdrop.
		gridView.setCacheColorHint(0);
		gridView.setSelector(drawable);

		button = new TextView(avg);
		button.setBackgroundResource(R.drawable.xml_close_button);
		button.setHeight(close_button_height);
		// Keeps the button at 80:48 of the bar height, e.g. 96 gives 160 px.
		button.setWidth((int) (close_button_height / 48.0f * 80));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isAnime) {
					hide();
				}
			}
		});
		closeLayout.addView(button);

		layout.addView(gridView);
		layout.addView(closeLayout);

		// A tap on the full-screen CG shows the entry's next seen CG, and after the last one
		// returns to the grid.
		cgView = new ImageView(avg);
		cgView.setLayoutParams(new MakeFLP(tScreenStatus.left, tScreenStatus.top,
				tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight));
		cgView.setScaleType(ImageView.ScaleType.FIT_XY);
		cgView.setBackgroundColor(Color.BLACK);
		cgView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: an entry whose CGs 0 and 2 are seen opens on 0; a tap shows 2; the next
				// tap gets -1 from nextCg and closes the view.
				showCg(nextCg(cgGroup, cgIndex + 1));
			}
		});

		// Stays hidden after show() attaches it, until the slide-in starts and onAnimationStart
		// makes it visible.
		layout.setVisibility(View.INVISIBLE);

		isAnime = false;
		// Idle; isBusy() is false.
		phase = -1;
	}

	/**
	 * 項目 group の index 番目以降で、最初に見たCGの番号を返す
	 *
	 * @return 見たCGがなければ-1
	 */
	private int nextCg(int group, int index) {
		// Goes through the entry's CGs from index and maps each to its album flag number;
		// getAlbumFlag reads out-of-range numbers as false.
		for (int i = index; i < avg.albumdata.getAlbumFileCount(group); i++) {
			if (avg.globaldata.flags.getAlbumFlag(avg.albumdata.getAlbumGlobalIndex(group, i))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * CGを全画面に表示。-1 なら全画面表示を閉じて一覧に戻る
	 */
	private void showCg(int index) {
		// cgIndex is set even for -1, so the full-screen view's next tap restarts the search from
		// 0.
		cgIndex = index;
		if (index == -1) {
			// Drops the bitmap before the view is detached.
			cgView.setImageDrawable(null);
			frameLayout.removeView(cgView);
			return;
		}
		// Loads the full image on every call; these are not cached like the thumbnails.
		cgView.setImageBitmap(avg.tStorageBeta.loadImage(avg.albumdata.getAlbumFileName(cgGroup, index)));
		// Added only once; stepping between CGs reuses the view already attached.
		if (cgView.getParent() == null) {
			frameLayout.addView(cgView);
		}
	}

	/**
	 * CG一覧表示
	 */
	public void show() {
		// As in TBgmMode, show2() runs on the next tick, after layout, so getHeight() is known.
		frameLayout.addView(layout);
		// Idle to PhaseShow, so isBusy() turns true at once.
		phase = PhaseShow;
	}

	/**
	 * CG一覧表示（内部）
	 */
	private void show2() {
		// Moves from one layout height above its place down to it.
		TranslateAnimation translate = new TranslateAnimation(
				TranslateAnimation.ABSOLUTE, 0.0f,
				TranslateAnimation.ABSOLUTE, 0.0f,
				TranslateAnimation.ABSOLUTE, -layout.getHeight(),
				TranslateAnimation.ABSOLUTE, 0.0f);
		translate.setDuration(250);
		// Fill-after keeps the layout at its end position when the animation stops.
		translate.setFillAfter(true);
		translate.setFillEnabled(true);
		translate.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				layout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				isAnime = false;
				phase = PhaseTick;
			}
		});
		layout.setAnimation(translate);

		isAnime = true;
		// PhaseShowWait lasts until onAnimationEnd sets PhaseTick; tick() does nothing in either
		// phase.
		phase = PhaseShowWait;
		// Album flags may have changed since the last visit.
		gridAdapter.notifyDataSetChanged();
		avg.tCanvasDelta.invalidate();
	}

	/**
	 * CG一覧を片付け
	 */
	public void hide() {
		// Moves up by the layout's own height, out of view.
		TranslateAnimation translate = new TranslateAnimation(
				TranslateAnimation.ABSOLUTE, 0.0f,
				TranslateAnimation.ABSOLUTE, 0.0f,
				TranslateAnimation.ABSOLUTE, 0.0f,
				TranslateAnimation.ABSOLUTE, -layout.getHeight());
		translate.setDuration(250);
		translate.setFillAfter(true);
		translate.setFillEnabled(true);
		translate.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Hidden at the end so the layout no longer shows at its fill-after position;
				// PhaseFinish lets the next tick() detach it.
				layout.setVisibility(View.INVISIBLE);
				isAnime = false;
				phase = PhaseFinish;
			}
		});
		layout.setAnimation(translate);

		isAnime = true;
		phase = PhaseHide;
		gridAdapter.notifyDataSetChanged();
		avg.tCanvasDelta.invalidate();
	}

	/**
	 * <P>キー応答
	 *
	 * @param key TKeyのインスタンス
	 * @return 片付け完了時はfalse、それ以外はtrue
	 */
	public boolean tick(TKey key) {
		// At the title BACK arrives as a key code: it closes the full-screen CG first, then the
		// list.
		if (key.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// While the full-screen CG is attached, BACK closes it even during a slide; only the
			// list's hide() waits for isAnime.
			if (cgView.getParent() != null) {
				showCg(-1);
			} else if (!isAnime) {
				hide();
			}
			// A BACK tick returns before the phase switch, so PhaseShow or PhaseFinish handling
			// waits for the next tick.
			return true;
		}

		switch (phase) {
		case PhaseFinish:
			// Detaches the layout and goes idle; false tells the caller the gallery is done.
			frameLayout.removeView(layout);
			phase = -1;
			return false;
		case PhaseShow:
			// Runs one tick after show(), when layout.getHeight() gives the real height for the
			// slide.
			show2();
			break;
		}
		return true;
	}

	/**
	 * 待ち状態を返す
	 *
	 * @return 待ち状態であれば、true、そうでなければfalse
	 */
	public boolean isBusy() {
		// True from show() until the tick that handles PhaseFinish.
		return phase != -1;
	}
}
