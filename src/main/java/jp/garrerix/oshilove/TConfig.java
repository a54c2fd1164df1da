/*
 * Builds the settings screen once, in the constructor: a scrolling list of labelled sliders and
 * choice groups above a close bar, with the voice rows only when settings.voiceUse is set. show()
 * copies the current environment and navigation bar settings into the widgets and attaches the
 * layout; the second tick() after it starts the slide-in. Changes take effect as the user makes
 * them, through listeners that write to the environment, the media player volumes or the
 * navigation bar settings. hide() acts only while the screen is fully shown, saves, and slides the
 * layout out; a posted runnable then detaches it and resets phase, after which tick() returns
 * false.
 */
package jp.garrerix.oshilove;

import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * 設定画面。globaldata.environment の値とナビゲーションバーの設定を変更する。
 * TLog と同じく全面に重ねて表示し、上からスライドして出入りする。
 */
public class TConfig {
	private Avg avg;
	private FrameLayout frameLayout;
	private TScreenStatus tScreenStatus;
	private LinearLayout layout;
	private LinearLayout listLayout;
	private TextView button;
	private float fontsize;
	private int padding;
	private static final int ConfigFontColor = -2039584;
	private static final int ConfigBackgroundColor = -1073741824;
	private static final int ConfigFontSize = 26;

	/**
	 * seekBarVoice, groupVoiceCut and groupVoiceMode stay null when voiceUse is false; show() and
	 * check() skip them then.
	 */
	private SeekBar seekBarBGM;
	private SeekBar seekBarSE;
	private SeekBar seekBarVoice;
	private SeekBar seekBarAuto;
	private RadioGroup groupMesSpeed;
	private RadioGroup groupEffect;
	private RadioGroup groupSkip;
	private RadioGroup groupVibration;
	private RadioGroup groupVoiceCut;
	private RadioGroup groupVoiceMode;
	private RadioGroup groupNavigationBar;

	private static final int PhaseNone = 0;
	private static final int PhaseShow = 1;
	private static final int PhaseShow1 = 2;
	private static final int PhaseShowWait = 3;
	private static final int PhaseTick = 4;
	private static final int PhaseHideWait = 5;

	/**
	 * Moves PhaseNone, PhaseShow, PhaseShow1, PhaseShowWait, PhaseTick, PhaseHideWait, then back
	 * to PhaseNone.
	 */
	private int phase;
	private boolean isAnime;
	/**
	 * True from show() until the closing runnable has detached the layout.
	 */
	private boolean visible;

	TConfig(Avg avg, FrameLayout frameLayout, TScreenStatus tScreenStatus) {
		this.avg = avg;
		this.frameLayout = frameLayout;
		this.tScreenStatus = tScreenStatus;

		// Both scale with the screen, e.g. magnification 1.5 gives a 39 px font and 12 px padding.
		fontsize = tScreenStatus.magnification * ConfigFontSize;
		padding = (int) (tScreenStatus.magnification * 8.0f);

		int buttonSize;
		// Same rule as the close bar of TCgMode, e.g. density 3 gives 96 px and lower densities
		// 48.
		if(TCanvas.getPixelDensity(avg) >= 2.0f){
			buttonSize = (int)(32 * TCanvas.getPixelDensity(avg));
		}else{
			buttonSize = 48;
		}

		layout = new LinearLayout(avg);
		FrameLayout.LayoutParams lp;
		// Covers the game surface rectangle, placed by margins from the top left.
		lp = new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight, Gravity.LEFT | Gravity.TOP);
		lp.leftMargin = tScreenStatus.left;
		lp.topMargin = tScreenStatus.top;
		layout.setLayoutParams(lp);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(ConfigBackgroundColor);

		// 設定項目（閉じるボタン領域の分だけ低くする）
		ScrollView scrollView = new ScrollView(avg);
		// The list takes the surface height less the close bar, e.g. 720 - 96 = 624.
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight - buttonSize));
		scrollView.setFadingEdgeLength(0);
		listLayout = new LinearLayout(avg);
		listLayout.setOrientation(LinearLayout.VERTICAL);
		// Twice the padding at the sides and single padding at top and bottom.
		listLayout.setPadding(padding * 2, padding, padding * 2, padding);
		scrollView.addView(listLayout);

		// Rows appear in the order they are added here.
		seekBarBGM = addSeekBar(R.string.tconfig_bgm_volume);
		seekBarSE = addSeekBar(R.string.tconfig_se_volume);
		// 音声を使わないゲームでは音声の項目を出さない
		if(avg.settings.voiceUse){
			seekBarVoice = addSeekBar(R.string.tconfig_voice_volume);
		}
		// A choice's position is its value: position i stands for MesSpeedSlow + i, so the slow,
		// normal and fast constants must be consecutive in that order.
		groupMesSpeed = addChoice(R.string.tconfig_message_speed, R.string.tconfig_slow, R.string.tconfig_normal, R.string.tconfig_fast);
		seekBarAuto = addSeekBar(R.string.tconfig_auto_speed);
		groupEffect = addChoice(R.string.tconfig_effect, R.string.tconfig_on, R.string.tconfig_off);
		// The first choice (skip all) sets skipMode true; the second clears it.
		groupSkip = addChoice(R.string.tconfig_skip, R.string.tconfig_skip_all, R.string.tconfig_skip_read);
		groupVibration = addChoice(R.string.tconfig_vibration, R.string.tconfig_on, R.string.tconfig_off);
		if(avg.settings.voiceUse){
			groupVoiceCut = addChoice(R.string.tconfig_voice_cut, R.string.tconfig_on, R.string.tconfig_off);
			groupVoiceMode = addChoice(R.string.tconfig_voice_mode, R.string.tconfig_on, R.string.tconfig_off);
		}
		// The first choice hides the bar.
		groupNavigationBar = addChoice(R.string.tconfig_navigation_bar, R.string.tconfig_hide, R.string.tconfig_show);

		// 閉じるボタン領域
		LinearLayout linearlayout = new LinearLayout(avg);
		linearlayout.setGravity(Gravity.CENTER);
		BitmapDrawable backgroundimage = (BitmapDrawable)avg.getResources().getDrawable(R.drawable.close_back);
		linearlayout.setBackgroundDrawable(backgroundimage);
		// Fills what is left under the list, which is the bar height.
		linearlayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		button = new TextView(avg);
		button.setBackgroundResource(R.drawable.xml_close_button);
		button.setHeight(buttonSize);
		// Width kept at 80:48 of the height, e.g. 96 gives 160 px.
		button.setWidth((int)(buttonSize/48.0f*80.0f));
		button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// hide() also checks the phase, so this guard only adds the slide check.
				if(!isAnime){
					hide();
				}
			}
		});
		linearlayout.addView(button);

		layout.addView(scrollView);
		layout.addView(linearlayout);

		layout.setVisibility(View.INVISIBLE); // 非表示
		// Idle: tick() reports false until show().
		phase = PhaseNone;
		isAnime = false;
		visible = false;
	}

	// 1行分（見出し＋操作部品）
	private LinearLayout addRow(int label){
		// The label takes a third of the surface width; the caller adds its control to the
		// returned row.
		LinearLayout row = new LinearLayout(avg);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(0, padding, 0, padding);
		TextView textView = new TextView(avg);
		textView.setText(label);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);
		textView.setTextColor(ConfigFontColor);
		textView.setTypeface(avg.typeface);
		row.addView(textView, new LinearLayout.LayoutParams(tScreenStatus.surfaceWidth / 3, ViewGroup.LayoutParams.WRAP_CONTENT));
		listLayout.addView(row);
		return row;
	}

	// 0〜100 のスライダー
	private SeekBar addSeekBar(int label){
		SeekBar seekBar = new SeekBar(avg);
		seekBar.setMax(100);
		seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
		// Zero width with weight 1 gives the slider the rest of the row.
		addRow(label).addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
		return seekBar;
	}

	// 択一のボタン（子の並び順が選択番号）
	private RadioGroup addChoice(int label, int... choices){
		RadioGroup group = new RadioGroup(avg);
		group.setOrientation(LinearLayout.HORIZONTAL);
		// Buttons are added in argument order, so the child index equals the choice's position.
		for(int choice: choices){
			RadioButton radioButton = new RadioButton(avg);
			radioButton.setText(choice);
			radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);
			radioButton.setTextColor(ConfigFontColor);
			radioButton.setTypeface(avg.typeface);
			radioButton.setPadding(0, 0, padding * 4, 0);
			group.addView(radioButton);
		}
		// Set after the buttons are added, so building the group fires nothing.
		group.setOnCheckedChangeListener(checkedChangeListener);
		addRow(label).addView(group);
		return group;
	}

	private void check(RadioGroup group, int index){
		// A null group is one of the voice rows not built; nothing to check then.
		if(group != null){
			((RadioButton)group.getChildAt(index)).setChecked(true);
		}
	}

	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener(){
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// show() が現在値を合わせるときは何もしない（再生中の音量を上書きしない）
			if(!fromUser){
				return;
			}
			// Identified by reference; the last branch serves the auto speed slider, which is the
			// only other slider.
			if(seekBar == seekBarBGM){
				// Volumes go through the media player rather than to environment directly.
				avg.tmediaplayer.setVolumeBGM(progress, true);
			}else if(seekBar == seekBarSE){
				avg.tmediaplayer.setVolumeSE(progress, true);
			}else if(seekBar == seekBarVoice){
				avg.tmediaplayer.setVolumeVoice(progress, true);
			}else{
				// Auto speed is stored as the raw slider value, 0 to 100.
				avg.globaldata.environment.setAutoSpeed(progress);
			}
		}
		@Override public void onStartTrackingTouch(SeekBar seekBar) {}
		@Override public void onStopTrackingTouch(SeekBar seekBar) {}
	};

	private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Turns the checked id into the button's position, which is its choice value.
			int index = group.indexOfChild(group.findViewById(checkedId));
			boolean first = (index == 0);
			GlobalData.Environment environment = avg.globaldata.environment;
			if(group == groupMesSpeed){
				// Example: the middle button, index 1, stores MesSpeedSlow + 1.
				environment.setMessageSpeed(TData.MesSpeedSlow + index);
			}else if(group == groupEffect){
				// For the on/off groups the first button is "on", so index 0 means true.
				environment.setEffectMode(first);
			}else if(group == groupSkip){
				environment.setSkipMode(first);
			}else if(group == groupVibration){
				environment.setVibrationMode(first);
			}else if(group == groupVoiceCut){
				environment.setVoiceCut(first);
			}else if(group == groupVoiceMode){
				environment.setVoiceMode(first);
			}else if(group == groupNavigationBar && first != avg.settings.navigationBarHide){
				setNavigationBarHide(first);
			}
		}
	};

	private void setNavigationBarHide(boolean hide){
		if(hide){
			avg.settings.navigationBarHide = true;
			avg.hideNavigationBar();
		}else{
			// showNavigationBar は非表示設定のときだけ働くので、設定を変える前に呼ぶ
			avg.showNavigationBar();
			avg.settings.navigationBarHide = false;
		}
		// Copies the choice to the screen status and the navigation bar object, then calls its
		// save().
		tScreenStatus.navigationBarHide = hide;
		avg.navigationbar.hide = hide;
		avg.navigationbar.save();
	}

	/**
	 * Attaches the layout with the current values; the slide starts two tick() calls later, as in
	 * TLog, once the layout has a height.
	 */
	void show() {
		GlobalData.Environment environment = avg.globaldata.environment;
		// setProgress from code passes fromUser false, so the listener does not touch the playing
		// volumes.
		seekBarBGM.setProgress(environment.getBGMVolume());
		seekBarSE.setProgress(environment.getSEVolume());
		if(seekBarVoice != null){
			seekBarVoice.setProgress(environment.getVoiceVolume());
		}
		seekBarAuto.setProgress(environment.getAutoSpeed());
		// The inverse of the listener's mapping: speed minus MesSpeedSlow is the button index.
		check(groupMesSpeed, environment.getMessageSpeed() - TData.MesSpeedSlow);
		check(groupEffect, environment.getEffectMode() ? 0 : 1);
		check(groupSkip, environment.getSkipMode() ? 0 : 1);
		check(groupVibration, environment.getVibrationMode() ? 0 : 1);
		check(groupVoiceCut, environment.getVoiceCut() ? 0 : 1);
		check(groupVoiceMode, environment.getVoiceMode() ? 0 : 1);
		// Index 0 when hidden, matching the listener's "first means hide".
		check(groupNavigationBar, avg.settings.navigationBarHide ? 0 : 1);

		visible = true;
		// Attached while still invisible; its height becomes known only after layout, which is why
		// the slide waits for tick().
		frameLayout.addView(layout);
		phase = PhaseShow;
	}

	private void show1() {
		// Slides down from one layout height above its place.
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
				layout.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// PhaseTick is the only phase in which hide() acts.
				phase = PhaseTick;
				isAnime = false;
			}
			@Override public void onAnimationRepeat(Animation animation) {}
		});

		layout.setAnimation(animation);
		isAnime = true;
		avg.tCanvasDelta.invalidate();
	}

	/**
	 * Keeps the settings in global.save and slides the screen out. It acts only once the screen is
	 * fully shown, so BACK during either slide changes nothing.
	 */
	void hide() {
		if(phase != PhaseTick){
			return;
		}
		// Settings are stored once, when the screen closes, not on each change.
		avg.tStorageBeta.saveGlobalData();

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
				// Detaching is posted to run after this animation callback has returned, rather
				// than inside it.
				Handler handler = new Handler();
				Runnable r = new Runnable(){
					@Override
					public void run() {
						layout.setVisibility(View.INVISIBLE);
						frameLayout.removeView(layout);
						// Resets avg.tKey's state, both clear() and clearKeyCode(), before the
						// screen below carries on.
						avg.tKey.clear();
						avg.tKey.clearKeyCode();

						// Back to idle; the next tick() returns false.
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
		phase = PhaseHideWait;
		avg.tCanvasDelta.invalidate();
	}

	/**
	 * True in every phase other than PhaseNone, so the script and the menus wait while the screen
	 * is open or sliding.
	 */
	boolean tick() {
		boolean progressFlag = false;
		if(phase != PhaseNone){
			progressFlag = true;
			switch(phase){
				case PhaseShow:
					// The first tick only advances the phase, so the slide starts on the second,
					// once the layout has a height.
					phase = PhaseShow1;
					break;
				case PhaseShow1:
					show1();
					// PhaseShowWait, PhaseTick and PhaseHideWait take no step here; they only keep
					// tick() returning true.
					phase = PhaseShowWait;
					break;
			}
		}
		return progressFlag;
	}

	boolean getVisible() {
		return visible;
	}
}
