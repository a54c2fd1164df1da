/*
 * Builds and runs an overlay that lists BGM tracks and plays the one tapped. The constructor
 * builds the panel, a list above a close button, fills the adapter from the "listbgm" text and
 * leaves the panel hidden with phase -1. show adds the panel and arms PhaseShow; the caller then
 * calls tick repeatedly, which starts the slide-in, plays a chosen track and removes the panel
 * after the slide-out. Listeners and animation callbacks only set loadFilename, isAnime and phase,
 * and tick acts on them. While an HTTP transfer is busy, closing cancels it and shows a spinner
 * until it stops.
 */
package jp.garrerix.oshilove;

import android.app.ProgressDialog;
import android.content.Context;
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
 * BGMモード
 *
 */
public class TBgmMode {
	private Context context;
	private TScreenStatus tScreenStatus;
	private FrameLayout frameLayout;
	private TextView button;
	private ProgressDialog progressDialog;
	private LinearLayout layout;
	private ListAdapter listAdapter;
	private ListView listView;
	/**
	 * Caption text size, first derived from magnification and density, e.g. 2.0 × 30 / 2.0 = 30; a
	 * "fontsize:" line in the list replaces it.
	 */
	private int fontSize;

	/**
	 * Asset path of the track chosen by a tap, built as "bgm/" + file + ".snd"; cleared when the
	 * slide-in starts.
	 */
	private String loadFilename;
	/**
	 * True while a slide animation runs; list rows, the close button and the back key do not close
	 * or select anything then.
	 */
	private boolean isAnime;

	/**
	 * Current step of the state machine driven by tick; -1 means the panel is not in use, which
	 * isBusy reports.
	 */
	private int phase;
	private static final int PhaseShow = 0;
	private static final int PhaseShowWait = 1;
	private static final int PhaseTick = 2;
	private static final int PhasePlay = 3;
	private static final int PhaseHide = 4;
	private static final int PhaseFinish = 5;

	private final static int FontSize = 20;

	/** BGMモード背景色 (アルファ75%) */
	private static final int BgmModeBackgroundColor = 0xc0000000;

	/** 選択 カーソル色 (アルファ50%) */
	private static final int BgmModeSelectCursorColor = 0x80808080;

	/**
	 * リスト項目のビュー保持
	 *
	 */
	private class ViewHolder {
		TextView tvCaption;
	}

	/**
	 * Adapter over the parsed Status entries; each row is a centred white caption inside a
	 * LinearLayout.
	 */
	private class ListAdapter extends BaseAdapter {
		/** コンテキスト */
		private Context context;
		/** BGMリスト */
		private List<Status> list;

		/**
		 * コンストラクタ
		 *
		 * @param context
		 */
		public ListAdapter(Context context) {
			this.context = context;
			this.list = new ArrayList<>();
		}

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
			// Disables every row while a slide runs, so a tap can't pick a track mid-slide.
			return !isAnime;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Status status = (Status) getItem(position);
			ViewHolder holder;
			View view;
			if (convertView == null) {
				holder = new ViewHolder();

				// Vertical padding scales with magnification, e.g. 1.5 gives 9 pixels above and
				// below the caption.
				int size = (int) (((Avg) context).tScreenStatus.magnification * 6);

				holder.tvCaption = new TextView(context);
				holder.tvCaption.setPadding(0, size, 0, size);
				holder.tvCaption.setTextSize(fontSize);
				holder.tvCaption.setGravity(Gravity.CENTER_HORIZONTAL);
				holder.tvCaption.setTextColor(Color.WHITE);

				view = new LinearLayout(context);
				((LinearLayout) view).setGravity(Gravity.CENTER_HORIZONTAL);
				((LinearLayout) view).addView(holder.tvCaption);
				// The holder is kept in the tag so recycled rows skip building views and only
				// replace the text.
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			holder.tvCaption.setText(status.getCaption());

			return view;
		}

		/**
		 * リスト追加
		 *
		 * @param filename BGMファイル名
		 * @param caption キャプション
		 */
		public void addItem(String filename, String caption) {
			list.add(new Status(filename, caption));
		}
	}

	/**
	 * リスト内容
	 *
	 */
	private class Status {
		/** ファイル名 */
		private String file;
		/** キャプション */
		private String caption;

		/**
		 * コンストラクタ
		 *
		 * @param file ファイル名
		 * @param caption キャプション
		 */
		public Status(String file, String caption) {
			set(file, caption);
		}

		/**
		 * キャプション取得
		 *
		 * @return キャプション
		 */
		public String getCaption() {
			return caption;
		}

		/**
		 * ファイル名取得
		 *
		 * @return ファイル名
		 */
		public String getFile() {
			return file;
		}

		/**
		 * リスト設定
		 *
		 * @param file ファイル名
		 * @param caption キャプション
		 */
		public void set(String file, String caption) {
			this.file = file;
			this.caption = caption;
		}
	}

	/**
	 * コンストラクタ
	 *
	 * @param context Avgのインスタンス
	 * @param frameLayout FrameLayout
	 * @param tScreenStatus TScreenStatusのインスタンス
	 */
	TBgmMode(Context context, FrameLayout frameLayout, TScreenStatus tScreenStatus) {
		this.context = context;
		this.frameLayout = frameLayout;
		this.tScreenStatus = tScreenStatus;
		this.fontSize = (int)(tScreenStatus.magnification * 30.0f / tScreenStatus.density);

		// The close button is 48 pixels high, or 32 per density unit at density 2.0 and above,
		// e.g. 3.0 gives 96; its width keeps an 80:48 ratio, so 160 for 96.
		int close_button_height = 48;
		if (TCanvas.getPixelDensity(context) >= 2.0f) {
			close_button_height = (int) (TCanvas.getPixelDensity(context) * 32);
		}

		layout = new LinearLayout(context);
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
				tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight, Gravity.TOP | Gravity.LEFT);
		flp.leftMargin = tScreenStatus.left;
		flp.topMargin = tScreenStatus.top;
		layout.setLayoutParams(flp);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(BgmModeBackgroundColor);

		LinearLayout closeLayout = new LinearLayout(context);
		closeLayout.setGravity(Gravity.CENTER);
		closeLayout
				.setBackgroundDrawable(((BitmapDrawable) context.getResources().getDrawable(R.drawable.close_back)));
		closeLayout.setLayoutParams(
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Rows show a half-transparent grey rectangle only while pressed; other states draw
		// nothing.
		StateListDrawable drawable = new StateListDrawable();
		GradientDrawable g1 = new GradientDrawable();
		g1.setShape(GradientDrawable.RECTANGLE);
		g1.setColor(BgmModeSelectCursorColor);
		drawable.addState(new int[] {android.R.attr.state_pressed}, g1);

		listAdapter = new ListAdapter(context);
		listView = new ListView(context);
		// The list takes the surface height minus the close button height so both fit in the
		// vertical panel.
		listView.setLayoutParams(new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth,
				tScreenStatus.surfaceHeight - close_button_height, Gravity.CENTER));
		listView.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);
		listView.setCacheColorHint(0);
		listView.setSelector(drawable);

		button = new TextView(context);
		button.setBackgroundResource(R.drawable.xml_close_button);
		button.setHeight(close_button_height);
		button.setWidth((int) (close_button_height / 48.0f * 80));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// During an HTTP transfer the tap cancels it and opens the spinner instead of
				// closing; tick closes the panel once the transfer is no longer busy.
				if (((Avg)context).tHttp.isBusy()) {
					((Avg)context).tHttp.cancel(false);
					showWaitProgress();
				} else {
					if (!isAnime) {
						hide();
					}
				}
			}
		});
		closeLayout.addView(button);

		layout.addView(listView);
		layout.addView(closeLayout);

		/** BGMリスト追加 */
		List<String> messageList = ((Avg)context).tStorageBeta.loadText("listbgm");
		String message = null;
		for (String currentMessage : messageList) {
			message = currentMessage;
			if (!message.isEmpty()) {
				if (message.charAt(0) == ';') {
					continue;
				}
				//タグを取得
				int index = message.indexOf(':');
				// Text before the first colon is the tag and the trimmed rest is the value; only
				// the first comma of a data value splits file from caption, so captions may hold
				// commas.
				String tag = message.substring(0, index);
				message = message.substring(index + 1).trim();
				if ("fontsize".equals(tag)) {
					fontSize = Integer.parseInt(message);
				} else
				if ("data".equals(tag)) {
					index = message.indexOf(',');
					String filename = message.substring(0, index);
					String caption = message.substring(index + 1);
					caption = caption.replaceAll("\\\\n", "\n");
					listAdapter.addItem(filename, caption);
				}
			}
		}

		// Starting hidden with phase -1 keeps isBusy false until show is called.
		layout.setVisibility(View.INVISIBLE);

		isAnime = false;
		phase = -1;
	}

	/**
	 * A tap only records the track path and sets PhasePlay; the next tick starts playback, e.g.
	 * file "m01" becomes "bgm/m01.snd".
	 */
	private final AdapterView.OnItemClickListener itemClickListener =
			new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (!isAnime) {
				ListView listView = (ListView) parent;
				Status status = (Status) listView.getItemAtPosition(position);
				loadFilename = "bgm/" + status.getFile() + ".snd";
				phase = PhasePlay;
			}
		}
	};

	/**
	 * Consumes long presses so they have no effect.
	 */
	private final AdapterView.OnItemLongClickListener itemLongClickListener =
			new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					//なにもしない
					return true;
				}
			};

	/**
	 * BGMリスト表示
	 *
	 */
	public void show(){
		// Adds the panel and arms PhaseShow; show2, which reads the layout height for the slide
		// distance, runs later from tick.
		frameLayout.addView(layout);

		hideWaitProgress();

		phase = PhaseShow;
	}

	/**
	 * BGMリスト表示（内部）
	 *
	 */
	private void show2(){
		// Slides the panel down from one panel height above its place over 250 ms; fill-after
		// keeps it at the end position.
		TranslateAnimation translate = new TranslateAnimation(
				TranslateAnimation.ABSOLUTE,
				0.0f,
				TranslateAnimation.ABSOLUTE,
				0.0f,
				TranslateAnimation.ABSOLUTE,
				-layout.getHeight(),
				TranslateAnimation.ABSOLUTE,
				0.0f);
		translate.setDuration(250);
		translate.setFillAfter(true);
		translate.setFillEnabled(true);
		translate.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				loadFilename = null;
				layout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				//doNothing
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// When the slide ends, taps are accepted again and tick idles in PhaseTick.
				isAnime = false;
				phase = PhaseTick;
			}
		});
		layout.setAnimation(translate);

		isAnime = true;
		// PhaseShowWait has no case in tick, so tick does nothing until the end listener moves on.
		phase = PhaseShowWait;
		listAdapter.notifyDataSetChanged();
		((Avg)context).tCanvasDelta.invalidate();
	}

	/**
	 * BGMリストを片付け
	 */
	public void hide(){
		// Clears the selection, then slides the panel up by its own height over 250 ms; at the end
		// it turns invisible and PhaseFinish lets the next tick remove it.
		listView.setSelection(ListView.INVALID_POSITION);
		listView.invalidateViews();

		TranslateAnimation translate = new TranslateAnimation(
				TranslateAnimation.ABSOLUTE,
				0.0f,
				TranslateAnimation.ABSOLUTE,
				0.0f,
				TranslateAnimation.ABSOLUTE,
				0.0f,
				TranslateAnimation.ABSOLUTE,
				-layout.getHeight());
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
				layout.setVisibility(View.INVISIBLE);
				isAnime = false;
				phase = PhaseFinish;
			}
		});
		layout.setAnimation(translate);

		isAnime = true;
		phase = PhaseHide;
		listAdapter.notifyDataSetChanged();
		((Avg)context).tCanvasDelta.invalidate();
	}

	/**
	 * BGMリストの表示状態を返す
	 *
	 * @return BGMリストの表示状態
	 */
	public boolean getVisibility() {
		// Follows the view's visibility flag, set when the slide-in starts and cleared when the
		// slide-out ends.
		return layout.getVisibility() == View.VISIBLE;
	}

	/**
	 * <P>キー応答
	 *
	 * @param key TKeyのインスタンス
	 * @return 片付け完了時、または切断待ちの継続中はfalse、それ以外はtrue
	 */
	public boolean tick(TKey key) {
		// While the spinner is up, keys are ignored and false is returned until the HTTP transfer
		// stops; then the error status is cleared and, once no slide runs, the spinner closes and
		// the slide-out starts.
		if (progressDialog != null) {
			if (!((Avg)context).tHttp.isBusy()) {
				((Avg)context).tHttp.clearErrorStatus();
				if (!isAnime) {
					hideWaitProgress();
					hide();
					return true;
				}
			}
			return false;
		}

		// The back key acts like the close button and uses up this tick, so phase steps wait for
		// the next call.
		if (key.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (((Avg)context).tHttp.isBusy()) {
				((Avg)context).tHttp.cancel(false);
				showWaitProgress();
			} else {
				if (!isAnime) {
					hide();
				}
			}
			return true;
		}

		switch (phase) {
		case PhaseHide:
			//どうもしない
			break;
		// Removing the panel and returning false tells the caller the mode has ended; phase -1
		// makes isBusy false.
		case PhaseFinish:
			frameLayout.removeView(layout);
			phase = -1;
			return false;
		case PhaseShow:
			show2();
			break;
		case PhaseTick:
			break;
		// Starts the chosen file on the BGM track, then returns to PhaseTick so each tap plays
		// once.
		case PhasePlay:
			((Avg)context).tmediaplayer.play2(TMediaPlayer.TrackBGM, loadFilename, true, 0);
			phase = PhaseTick;
			break;
		}
		return true;
	}

	/**
	 * 切断中を表示
	 */
	private void showWaitProgress() {
		// The user can't cancel the spinner; only hideWaitProgress, from tick or show, dismisses
		// it.
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getString(R.string.tbgmmode_disconnecting));
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	/**
	 * 切断中の表示を消す
	 */
	private void hideWaitProgress() {
		// Does nothing when no spinner is shown; nulling the field ends the spinner branch in
		// tick.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * 待ち状態を返す
	 *
	 * @return 待ち状態であれば、true、そうでなければfalse
	 */
	public boolean isBusy() {
		// True from show until tick has removed the panel after the slide-out.
		return phase != -1;
	}
}
