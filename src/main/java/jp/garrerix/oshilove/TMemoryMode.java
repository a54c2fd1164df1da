/*
 * Builds a scene-recall overlay: a list of scenes read from a text list, with a close button
 * beneath it, that slides down over the play surface and back up. The constructor builds the whole
 * view tree once, hidden, and parses the list. show() attaches it and sets phase Show, and the
 * caller's repeated tick() calls then run show2() to start the slide-in. An enabled row stores its
 * script file and label on avg and starts the slide-out. The close button and BACK start the
 * slide-out without storing a scene. When the slide-out ends, the next tick() removes the layout
 * and returns false, and isBusy() turns false; isAnime blocks every tap while a slide runs.
 */
package jp.garrerix.oshilove;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 回想モード
 *
 * type 0 は text/listmemory、type 1 は text/listmemory2 を読む。n 行目の場面は
 * 回想フラグ n (#setmemory n) が立っていれば選べる。
 */
public class TMemoryMode {
	private Avg avg;
	private TScreenStatus tScreenStatus;
	private FrameLayout frameLayout;
	private TextView button;
	private LinearLayout layout;
	private ListAdapter listAdapter;
	private ListView listView;
	private int fontSize;
	/** 閉じた時のスクロール位置 (回想から戻った時に戻す) */
	private int scrollPosition;
	/**
	 * Pixel offset of the first visible row's top, paired with scrollPosition for
	 * setSelectionFromTop().
	 */
	private int scrollTop;

	/**
	 * True from the start of a slide until its onAnimationEnd; it disables rows and makes clicks
	 * and BACK do nothing.
	 */
	private boolean isAnime;

	/**
	 * The phase is -1 when idle; isBusy() reports anything else. tick() moves it through Show,
	 * ShowWait, Tick, Hide and Finish, as in TBgmMode.
	 */
	private int phase;
	private static final int PhaseShow = 0;
	private static final int PhaseShowWait = 1;
	/**
	 * No case in tick() handles Tick, so in this phase tick() just returns true while the list
	 * waits for a choice.
	 */
	private static final int PhaseTick = 2;
	private static final int PhaseHide = 4;
	private static final int PhaseFinish = 5;

	/** 回想モード背景色 (アルファ75%) */
	private static final int MemoryModeBackgroundColor = 0xc0000000;

	/** 選択 カーソル色 (アルファ50%) */
	private static final int MemoryModeSelectCursorColor = 0x80808080;

	/** まだ見ていない場面の文字色 */
	private static final int MemoryModeClosedColor = Color.GRAY;

	/**
	 * リスト項目のビュー保持
	 */
	private class ViewHolder {
		/**
		 * The single caption view of a row, kept in the row's tag so a recycled row is rebound
		 * without searching its children.
		 */
		TextView tvCaption;
	}

	/**
	 * Row position doubles as the memory flag number, so the order of data lines in the list file
	 * fixes which flag unlocks which row.
	 */
	private class ListAdapter extends BaseAdapter {
		/** 場面リスト */
		private List<Status> list = new ArrayList<>();

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// Scene n can be chosen once memory flag n is set, and no row while a slide runs.
			return !isAnime && avg.globaldata.flags.getMemoryFlag(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is a LinearLayout centring one TextView; a recycled convertView gets only its
			// text and colour reset.
			Status status = (Status) getItem(position);
			ViewHolder holder;
			View view;
			if (convertView == null) {
				holder = new ViewHolder();

				// Vertical padding of 6 canvas units scaled to the screen, e.g. magnification 1.5
				// gives 9 px above and below the caption.
				int size = (int) (tScreenStatus.magnification * 6);

				holder.tvCaption = new TextView(avg);
				holder.tvCaption.setPadding(0, size, 0, size);
				holder.tvCaption.setTextSize(fontSize);
				holder.tvCaption.setGravity(Gravity.CENTER_HORIZONTAL);

				view = new LinearLayout(avg);
				((LinearLayout) view).setGravity(Gravity.CENTER_HORIZONTAL);
				((LinearLayout) view).addView(holder.tvCaption);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			holder.tvCaption.setText(status.caption);
			// The colour is set on every bind because flags change between visits;
			// notifyDataSetChanged() in show2() forces the rebind.
			holder.tvCaption.setTextColor(avg.globaldata.flags.getMemoryFlag(position) ? Color.WHITE : MemoryModeClosedColor);

			return view;
		}
	}

	/**
	 * リスト内容
	 */
	private class Status {
		/** スクリプト名 */
		private String file;
		/** ラベル名 (nullならファイルの先頭) */
		private String label;
		/** キャプション */
		private String caption;

		Status(String file, String label, String caption) {
			this.file = file;
			this.label = label;
			this.caption = caption;
		}
	}

	/**
	 * コンストラクタ
	 *
	 * @param avg Avgのインスタンス
	 * @param frameLayout FrameLayout
	 * @param tScreenStatus TScreenStatusのインスタンス
	 * @param type 0ならlistmemory、1ならlistmemory2
	 */
	TMemoryMode(Avg avg, FrameLayout frameLayout, TScreenStatus tScreenStatus, int type) {
		// Everything here runs once; show() and hide() only attach, animate and detach the same
		// views.
		this.avg = avg;
		this.frameLayout = frameLayout;
		this.tScreenStatus = tScreenStatus;
		// As in TBgmMode; a "fontsize:" line in the list overrides it.
		this.fontSize = (int)(tScreenStatus.magnification * 30.0f / tScreenStatus.density);

		// Close bar height in px: 48 below density 2.0, otherwise 32 per density unit, e.g.
		// density 3.0 gives 96.
		int close_button_height = 48;
		if (TCanvas.getPixelDensity(avg) >= 2.0f) {
			close_button_height = (int) (TCanvas.getPixelDensity(avg) * 32);
		}

		layout = new LinearLayout(avg);
		// The overlay covers only the scaled play surface at its left/top offset, not the whole
		// frame.
		layout.setLayoutParams(new MakeFLP(tScreenStatus.left, tScreenStatus.top,
				tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(MemoryModeBackgroundColor);

		LinearLayout closeLayout = new LinearLayout(avg);
		closeLayout.setGravity(Gravity.CENTER);
		closeLayout.setBackgroundDrawable(((BitmapDrawable) avg.getResources().getDrawable(R.drawable.close_back)));
		closeLayout.setLayoutParams(
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// With only a pressed state, the selector paints translucent grey while a row is held and
		// nothing otherwise.
		StateListDrawable drawable = new StateListDrawable();
		GradientDrawable g1 = new GradientDrawable();
		g1.setShape(GradientDrawable.RECTANGLE);
		g1.setColor(MemoryModeSelectCursorColor);
		drawable.addState(new int[] {android.R.attr.state_pressed}, g1);

		listAdapter = new ListAdapter();
		listView = new ListView(avg);
		// The list takes the surface height minus the close bar, e.g. 720 - 64 = 656 px; the close
		// layout's MATCH_PARENT fills what is left.
		listView.setLayoutParams(new LinearLayout.LayoutParams(tScreenStatus.surfaceWidth,
				tScreenStatus.surfaceHeight - close_button_height));
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!isAnime) {
					// The title starts the scene (phase 44) once tick() has reported the close.
					Status status = (Status) listAdapter.getItem(position);
					avg.memoryScriptFile = status.file;
					avg.memoryLabelName = status.label;
					hide();
				}
			}
		});
		// A cache colour hint of 0 keeps the translucent background showing while the list
		// scrolls.
		listView.setCacheColorHint(0);
		listView.setSelector(drawable);

		button = new TextView(avg);
		button.setBackgroundResource(R.drawable.xml_close_button);
		button.setHeight(close_button_height);
		// Width keeps an 80:48 ratio to the height, e.g. height 64 gives (int) 106.67 = 106.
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

		layout.addView(listView);
		layout.addView(closeLayout);

		/** 場面リスト追加 (data:スクリプト,ラベル,キャプション) */
		List<String> messageList = avg.tStorageBeta.loadText(type == 0 ? "listmemory" : "listmemory2");
		// Lines are "tag:value"; blank lines and lines starting with ';' are skipped, and unknown
		// tags are ignored.
		for (String message : messageList) {
			if (!message.isEmpty()) {
				if (message.charAt(0) == ';') {
					continue;
				}
				//タグを取得
				int index = message.indexOf(':');
				String tag = message.substring(0, index);
				message = message.substring(index + 1).trim();
				// Parsing ends before any row exists, so a fontsize line sets the size of every
				// row wherever it appears in the file.
				if ("fontsize".equals(tag)) {
					fontSize = Integer.parseInt(message);
				} else
				if ("data".equals(tag)) {
					// A limit of 3 keeps commas inside the caption, e.g. "s01,,Hi, you" gives file
					// s01, label null, caption "Hi, you"; a literal backslash-n in the caption
					// becomes a line break.
					String[] token = message.split(",", 3);
					String caption = token[2].replaceAll("\\\\n", "\n");
					listAdapter.list.add(new Status(token[0], token[1].isEmpty() ? null : token[1], caption));
				}
			}
		}

		// Kept invisible until the slide-in's onAnimationStart, so the list does not flash in
		// place before the slide starts.
		layout.setVisibility(View.INVISIBLE);

		isAnime = false;
		phase = -1;
	}

	/**
	 * 場面リスト表示
	 */
	public void show() {
		// As in TBgmMode, show2() runs on the next tick, after layout, so getHeight() is known.
		// The list reopens where it was scrolled to, e.g. after a replayed scene.
		frameLayout.addView(layout);
		listView.setSelectionFromTop(scrollPosition, scrollTop);
		phase = PhaseShow;
	}

	/**
	 * 場面リスト表示（内部）
	 */
	private void show2() {
		// Slides from one layout height above to rest, e.g. from y -720 to 0 for a 720 px layout;
		// fill-after keeps it at the end position.
		TranslateAnimation translate = new TranslateAnimation(
				TranslateAnimation.ABSOLUTE, 0.0f,
				TranslateAnimation.ABSOLUTE, 0.0f,
				TranslateAnimation.ABSOLUTE, -layout.getHeight(),
				TranslateAnimation.ABSOLUTE, 0.0f);
		translate.setDuration(250);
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

		// ShowWait holds until onAnimationEnd sets Tick; tick() does nothing for it.
		isAnime = true;
		phase = PhaseShowWait;
		// Memory flags may have changed since the last visit.
		listAdapter.notifyDataSetChanged();
		avg.tCanvasDelta.invalidate();
	}

	/**
	 * 場面リストを片付け
	 */
	public void hide() {
		// Saved before sliding away; the top is negative when the first row is partly scrolled
		// off, e.g. -20, and 0 for an empty list.
		scrollPosition = listView.getFirstVisiblePosition();
		scrollTop = listView.getChildCount() > 0 ? listView.getChildAt(0).getTop() : 0;

		// The reverse slide, from rest to one layout height above.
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
				// Hidden at the end so the fill-after position is not drawn; phase Finish lets the
				// next tick() detach the layout.
				layout.setVisibility(View.INVISIBLE);
				isAnime = false;
				phase = PhaseFinish;
			}
		});
		layout.setAnimation(translate);

		isAnime = true;
		phase = PhaseHide;
		listAdapter.notifyDataSetChanged();
		avg.tCanvasDelta.invalidate();
	}

	/**
	 * <P>キー応答
	 *
	 * @param key TKeyのインスタンス
	 * @return 片付け完了時はfalse、それ以外はtrue
	 */
	public boolean tick(TKey key) {
		// At the title BACK arrives as a key code; it cancels, leaving no scene chosen.
		if (key.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (!isAnime) {
				hide();
			}
			// BACK during a slide is swallowed and still returns true.
			return true;
		}

		// ShowWait, Tick and Hide fall through to return true; only Finish returns false, and just
		// once.
		switch (phase) {
		case PhaseFinish:
			// Detaching lets a later show() add the same layout again; adding a view that already
			// has a parent throws.
			frameLayout.removeView(layout);
			phase = -1;
			return false;
		case PhaseShow:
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
		return phase != -1;
	}
}
