/*
 * Builds and runs a scrollable message-log overlay that slides down over a FrameLayout, shows past
 * messages and replays voice files attached to them. Messages arrive through newLine and set,
 * which write into the adapter's last LogItem. show attaches the overlay and sets a phase that the
 * caller's tick loop advances, so show1 starts the slide-in two ticks later. After the slide-in
 * ends, phase is PhaseTick, rows with voice become clickable, and tick plays the tapped item's
 * next voice entry whenever the media player is idle. hide slides the overlay back up, then a
 * posted runnable detaches it and resets phase, isAnime and visible.
 */
package jp.garrerix.oshilove;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TLog {
	private Context context;
	private ListView listView;
	boolean disabledLastMessage = false;
	private FrameLayout frameLayout;
	private LinearLayout layout;
	private ListLogAdapter listLogAdapter;
	private float fontsize;
	private TextView button;
	private int padding;
	private String lastMessage;
	private static final int LogFontColor = -2039584;
	private static final int LogBackgroundColor = -1073741824;
	private static final int LogFontSize = 26;

	/**
	 * Phase values drive tick: PhaseShow goes to PhaseShow1, which calls show1 and goes to
	 * PhaseShowWait, and the animation end sets PhaseTick. hide sets PhaseHideWait, and its posted
	 * runnable returns to PhaseNone. The two wait phases have no case in tick, so tick only
	 * reports progress while an animation runs.
	 */
	private static final int PhaseNone = 0;
	private static final int PhaseShow = 1;
	private static final int PhaseShow1 = 2;
	private static final int PhaseShowWait = 3;
	private static final int PhaseTick = 4;
	private static final int PhaseHideWait = 5;

	private int phase;
	/**
	 * True while a slide animation runs; the close button ignores clicks then.
	 */
	private boolean isAnime;
	private boolean visible;
	/**
	 * Item whose voice entries are being played in sequence; null when nothing is pending.
	 */
	private LogItem playItem;
	private int voiceListIndex;

	/**
	 * One log row: message text plus voice entries, where playVoice uses each entry's first string
	 * as a filename and voiceIndex is the playback cursor.
	 */
	class LogItem {
		String message = null;
		List<List<String>> voice = null;
		int voiceIndex;

		/**
		 * Copies the outer and inner lists, so later changes to the caller's lists do not reach
		 * the stored item; a null voice leaves any earlier voice list in place.
		 */
		void set(String message, List<List<String>> voice){
			this.message = message;
			if(voice != null){
				this.voice = new ArrayList<List<String>>();
				for(List<String> item: voice){
					List<String> inItem = new ArrayList<String>(item);
					this.voice.add(inItem);
				}
			}
		}

		/**
		 * Returns the entry at the cursor and advances it; with two entries, successive calls give
		 * entry 0, entry 1, then null.
		 */
		List<String> getPlay(){
			if(voice != null && voiceIndex < voice.size()){
				return voice.get(voiceIndex++);
			}else{
				return null;
			}
		}
		/**
		 * Only the first entry is checked for being non-empty; later entries are not.
		 */
		boolean isVoice(){
			return (voice != null) && (!voice.isEmpty()) && !(voice.get(0).isEmpty());
		}

		void playInit(){
			voiceIndex = 0;
		}

	}

	private class ListLogAdapter extends BaseAdapter {
		private Context context;
		private List<LogItem> list;
		private Bitmap speakerimage;

		public ListLogAdapter(Context context){
			this.context = context;
			this.list = new ArrayList<LogItem>();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			speakerimage = ((Avg)context).tStorageBeta.loadImage("speaker");
			speakerimage = TCanvas.scalingBitmap(speakerimage, TCanvas.getPixelDensity(context)/1.5F);

		}

		/**
		 * Hides a trailing item whose message is null. For example, three items with a null last
		 * message give 2, three items with a non-null last message give 3, and an empty list or a
		 * single null item gives 0.
		 */
		@Override
		public int getCount() {

			int size = list.size();
			int endIndex = size - 1;
			// リストの末尾のメッセージがメッセージ群の末尾のメッセージなら末尾と表示しない
			if(endIndex >= 0 && list.get(endIndex).message == null){ // 直前がnullメッセージだったら
				--endIndex;
			}
			if(endIndex >= 0){
				++endIndex;
			}else{
				endIndex = 0;
			}
			return endIndex;
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are clickable only in PhaseTick and only if the item has voice, so taps during the
		 * show or hide animation are ignored.
		 */
		@Override
		public boolean isEnabled(int position){
			boolean enabledFlag;
			if(phase == PhaseTick){
				LogItem item = (LogItem) getItem(position);
				enabledFlag = item.isVoice();
			}else{
				enabledFlag = false;
			}
			return enabledFlag;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {

			LogItem item = (LogItem) getItem(position);
			ViewHolder holder;
			// The row views are built once and the holder is kept in the tag; recycled views reuse
			// it.
			if (v == null) {
				LinearLayout layout = new LinearLayout(context);
				layout.setOrientation(LinearLayout.HORIZONTAL);
				v = layout;
				holder = new ViewHolder();

				holder.tvMessage = new ExTextView(context);
				// The message width is the surface width minus the speaker width and two paddings,
				// which leaves room for the icon column on the right.
				holder.tvMessage.setLayoutParams(new LinearLayout.LayoutParams(((Avg) context).tScreenStatus.surfaceWidth - (speakerimage.getWidth() + padding * 2), ViewGroup.LayoutParams.WRAP_CONTENT));
				holder.tvMessage.setPadding(padding * 2, padding, 0, padding);
				holder.tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);
				holder.tvMessage.setTextColor(LogFontColor);
				holder.tvMessage.setTypeface(((Avg)context).typeface);
				layout.addView(holder.tvMessage);

				FrameLayout voiceFrame = new FrameLayout(context);
				layout.addView(voiceFrame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				holder.ivVoice = new ImageView(context);
				FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(speakerimage.getWidth() + padding * 2, speakerimage.getHeight());
				flp.gravity = Gravity.RIGHT + Gravity.CENTER_VERTICAL;
				holder.ivVoice.setLayoutParams(flp);
				holder.ivVoice.setPadding(0, 0, padding * 2, 0);
				holder.ivVoice.setScaleType(ImageView.ScaleType.FIT_END);
				voiceFrame.addView(holder.ivVoice);

				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			// Setting null clears an icon left on a recycled row; the icon is shown only when the
			// item has voice and the voiceUse setting is on.
			Bitmap voiceImage = null;
			if(item.isVoice() && ((Avg)context).settings.voiceUse){
				voiceImage = speakerimage;
			}
			holder.ivVoice.setImageBitmap(voiceImage);

			holder.tvMessage.setExText(item.message);

			return v;
		}

		// ビュー保持用クラス
		private class ViewHolder {
			ExTextView tvMessage;
			ImageView ivVoice;
		}

		void newItem(){
			list.add(new LogItem());
		}
		/**
		 * Writes into the last item and creates one only when the list is empty, so repeated set
		 * calls without newLine overwrite the same row. When the list grows past 100 entries, the
		 * oldest one is dropped.
		 */
		void setItem(String message, List<List<String>> voice){
			if(list.isEmpty()){
				newItem();
			}
			list.get(list.size()-1).set(message, voice);
			if(list.size() > 100){
				list.remove(0);
			}
		}
		/**
		 * Uses getCount, so a trailing null-message item is skipped. When no item is visible, it
		 * returns a fresh empty LogItem that is not added to the list.
		 */
		LogItem getLastMessage(){
			int position = getCount() - 1;
			LogItem lastItem;
			if(position >= 0){
				lastItem = list.get(position);
			}else{
				lastItem = new LogItem(); // 空メッセージ
			}
			return lastItem;
		}
		public void removeItem(int position) {
			this.list.remove(position);
		}

		public void clearItem() {
			this.list.clear();
			disabledLastMessage = false;
		}
	}

	/**
	 * Builds the overlay at the screen's left and top offsets with the surface size; it starts
	 * invisible and is not attached until show.
	 */
	public TLog(Context context, FrameLayout frameLayout, TScreenStatus screenStatus){
		this.context = context;
		this.frameLayout = frameLayout;
		this.fontsize = LogFontSize;
		this.padding = 8;
		lastMessage = "";

		// Scaling by magnification overrides the defaults set above; a magnification of 1.5 gives
		// 39px text and 12px padding.
		fontsize = screenStatus.magnification * LogFontSize;
		padding = (int) (screenStatus.magnification * 8.0f);

		int buttonSize;
		// At density 2 or more the size is 32 per density unit, so density 3.0 gives 96px; below
		// that it is a fixed 48px.
		if(TCanvas.getPixelDensity(context) >= 2.0f){
			buttonSize = (int)(32 * TCanvas.getPixelDensity(context));
		}else{
			buttonSize = 48;
		}

		layout = new LinearLayout(context);
		FrameLayout.LayoutParams lp;
		lp = new FrameLayout.LayoutParams(screenStatus.surfaceWidth, screenStatus.surfaceHeight, Gravity.LEFT | Gravity.TOP);
		lp.leftMargin = screenStatus.left;
		lp.topMargin = screenStatus.top;
		layout.setLayoutParams(lp);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(LogBackgroundColor);

		// Only the pressed state has a drawable, so a row turns gray only while it is touched.
		StateListDrawable stateListDrawable = new StateListDrawable();
		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setShape(GradientDrawable.RECTANGLE);
		gradientDrawable.setColor(Color.GRAY);
		stateListDrawable.addState(
				new int[]{android.R.attr.state_pressed},
				gradientDrawable
		);

		listLogAdapter = new ListLogAdapter(context);
		listView = new ListView(context);
		// The list height leaves buttonSize pixels for the close-button strip added below it.
		listView.setLayoutParams(new FrameLayout.LayoutParams(screenStatus.surfaceWidth, screenStatus.surfaceHeight - buttonSize, Gravity.CENTER));
		listView.setAdapter(listLogAdapter);
		listLogAdapter.notifyDataSetChanged();
		listView.setOnItemClickListener(logOnItemClickListener);
		listView.setSelector(stateListDrawable);
		listView.setCacheColorHint(Color.TRANSPARENT); // スクロール中の背景画像が黒くなる問題の対応
		listView.setFadingEdgeLength(0); // スクロール中のエッジのグラデーション非表示化

		// 閉じるボタン領域
		LinearLayout linearlayout = new LinearLayout(context);
		linearlayout.setGravity(Gravity.CENTER);
		BitmapDrawable backgroundimage = (BitmapDrawable)context.getResources().getDrawable(R.drawable.close_back);
		linearlayout.setBackgroundDrawable(backgroundimage);
		linearlayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams .FILL_PARENT));

		button = new TextView(context);
		button.setBackgroundResource(R.drawable.xml_close_button);
		button.setHeight(buttonSize);
		// Keeps an 80:48 width-to-height ratio; a buttonSize of 96 gives a width of 160.
		button.setWidth((int)(buttonSize/48.0f*80.0f));
		button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Clicks during an animation are ignored, so hide cannot be started twice.
				if(!isAnime){
					hide();
				}
			}
		});
		linearlayout.addView(button);

		layout.addView(listView);
		layout.addView(linearlayout);

		// onAnimationStart in show1 makes the overlay visible.
		layout.setVisibility(View.INVISIBLE); // 非表示
		phase = PhaseNone;
		isAnime = false;
		visible = false;

	}

	/**
	 * Starts a new row; the set calls that follow fill it.
	 */
	void newLine(){
		listLogAdapter.newItem();
	}
	void set(String message, List<List<String>> voice){
		listLogAdapter.setItem(message, voice);
		listLogAdapter.notifyDataSetChanged();
	}
	void clear(){
		listLogAdapter.clearItem();
		listLogAdapter.notifyDataSetChanged();
	}
	LogItem getLastMessage(){
		return listLogAdapter.getLastMessage();
	}

	/**
	 * Only attaches the layout and sets the phase. show1 reads layout.getHeight(), which stays
	 * zero until the layout has been laid out, so the animation is left to later ticks.
	 */
	public void show(){
		visible = true;
		frameLayout.addView(layout);
		playItem = null;
		voiceListIndex = 0;

		phase = PhaseShow;
	}

	/**
	 * Slides from one layout height above to the resting position over 250 ms; fillAfter keeps the
	 * final position.
	 */
	public void show1() {
		TranslateAnimation animation = new TranslateAnimation(
				Animation.ABSOLUTE, 0.0f,
				Animation.ABSOLUTE, 0.0f,
				Animation.ABSOLUTE, -layout.getHeight(),
				Animation.ABSOLUTE, 0.0f
		);
		animation.setDuration(250);
		animation.setFillAfter(true);
		animation.setFillEnabled(true);
		animation.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation) {
				// Selecting past the last row scrolls to the newest message.
				listView.setSelection(listView.getCount()); // 一番下までスクロール
				layout.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// Entering PhaseTick enables row clicks through isEnabled and voice chaining in
				// tick.
				phase = PhaseTick;
				isAnime = false;
			}
			@Override public void onAnimationRepeat(Animation animation) {}
		});

		layout.setAnimation(animation);
		isAnime = true;
		listLogAdapter.notifyDataSetChanged();
		((Avg)context).tCanvasDelta.invalidate();
	}
	/**
	 * Clears the selection, then slides the overlay up by its own height over 250 ms.
	 */
	public void hide(){
		listView.setSelection(-1); // 選択無し
		listView.invalidateViews();
		TranslateAnimation animation = new TranslateAnimation(
				Animation.ABSOLUTE, 0.0f,
				Animation.ABSOLUTE, 0.0f,
				Animation.ABSOLUTE, 0.0f,
				Animation.ABSOLUTE, -layout.getHeight()
		);
		animation.setDuration(250);
		animation.setFillAfter(true);
		animation.setFillEnabled(true);
		animation.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// Detaching is posted to the current thread's looper, so it runs after this
				// callback returns.
				Handler handler = new Handler();
				Runnable r = new Runnable(){
					@Override
					public void run() {
						layout.setVisibility(View.INVISIBLE);
						frameLayout.removeView(layout);
						((Avg)context).tKey.clear();
						((Avg)context).tKey.clearKeyCode();

						phase = PhaseNone;
						isAnime = false;
						visible = false;
					}
				};
				handler.post(r);
			}
			@Override public void onAnimationRepeat(Animation animation) {}
		});

		layout.setAnimation(animation);
		isAnime = true;
		// tick has no case for PhaseHideWait, so it keeps returning true until the posted runnable
		// sets PhaseNone.
		phase = PhaseHideWait;
		listLogAdapter.notifyDataSetChanged();
		((Avg)context).tCanvasDelta.invalidate();
	}

	public void setVisible(boolean x){
		if(x){
			show();
		}else{
			hide();
		}
	}

	/**
	 * Returns true whenever phase is not PhaseNone, meaning the log is busy.
	 */
	public boolean tick() {
		boolean progressFlag = false;
		if(phase != PhaseNone){
			progressFlag = true;
			switch(phase){
				case PhaseShow:
					phase = PhaseShow1;
					break;
				case PhaseShow1:
					show1();
					phase = PhaseShowWait;
					break;
				case PhaseTick:
					// The next entry plays only when the player is idle, so entries run one after
					// another. A null or empty entry or filename clears playItem, which ends the
					// chain.
					if(((Avg)context).tmediaplayer.isPlayingVoice() == false){
						if(playItem != null){
							if(!playVoice(playItem.getPlay())){
								playItem = null;
							}
						}
					}
					break;
			}
		}

		return progressFlag;
	}

	/**
	 * Restarts the tapped item's voices from the first entry and plays it at once; tick handles
	 * the later entries.
	 */
	private AdapterView.OnItemClickListener logOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ListView listView = (ListView)parent;
			playItem = (LogItem)listView.getItemAtPosition(position);
			playItem.playInit();
			if(!playVoice(playItem.getPlay())){
				playItem = null;
			}
		}
	};
	/**
	 * Returns true only when the entry has a non-empty first string; any other strings in the
	 * entry are not used.
	 */
	private boolean playVoice(List<String> entry){
		boolean playFlag = false;
		if((entry != null && !entry.isEmpty())){
			String filename = entry.get(0);
			if(filename != null && !filename.isEmpty()){
				((Avg)context).tmediaplayer.playVoice(filename);
				playFlag = true;
			}
		}
		return playFlag;
	}

	/**
	 * True from show until hide's posted runnable runs, so it stays true during the slide-out.
	 */
	public boolean getVisible(){
		return visible;
	}

}
