/*
 * Holds display-wide constants and static helpers for the game. It picks a pixel-density
 * multiplier from the canvas height, rescales bitmaps by such a factor, maps Android Configuration
 * screenLayout bits onto this class's own codes, sorts a smallest-width dp value into phablet or
 * tablet, and chooses the font. The static kindle flag is shared state: adjustKindle must run
 * before getFontFamily or isKindle can report anything but the default false. The Wipe, Shake and
 * Mode constants are plain integer codes for callers to switch on.
 */
package jp.garrerix.oshilove;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;

// Canvas定数
public class TCanvas {
	/**
	 * Each screen-layout code is a separate bit, from 1 to 128, so codes can be OR-ed together.
	 * They are this class's own values, not Android's, and the getScreen* methods translate into
	 * them.
	 */
	public static final int SCREENLAYOUT_SMALL = 1;
	public static final int SCREENLAYOUT_NORMAL = 2;
	public static final int SCREENLAYOUT_LARGE = 4;
	public static final int SCREENLAYOUT_XLARGE = 8;
	public static final int SCREENLAYOUT_LONG_YES = 16;
	public static final int SCREENLAYOUT_LONG_NO = 32;
	public static final int SCREENLAYOUT_ROUND_YES = 64;
	public static final int SCREENLAYOUT_ROUND_NO = 128;

	// Default values
	public static final float UI_SIZE_LEGACY_HANDHELD_STATUSBAR = 25.0f;
	public static final float UI_SIZE_LEGACY_HANDHELD_NAVIGATIONBAR = 42.0f;
	public static final float UI_SIZE_LEGACY_TABLET_STATUSBAR = 25.0f;
	public static final float UI_SIZE_LEGACY_TABLET_NAVIGATIONBAR = 48.0f;
	public static final float UI_SIZE_STATUSBAR = 24.0f;
	public static final float UI_SIZE_NAVIGATIONBAR = 48.0f;

	// HVGA/Tabletの切り換え基準
	public static final int HANDHELD_SMALLEST_SCREENWIDTH_DP = 480;
	public static final int TABLET_SMALLEST_SCREENWIDTH_DP = 600;

	// DPI
	public static float getPixelDensity(Context context){
		// Only the height picks the bucket. For example, a height of 720 matches the 640 to 1079
		// branch and yields 2.0, while 500 matches no branch and falls through to the final 1.5.
		int height = Avg.avg(context).tCanvasDelta.getHeight();
		if(height < 480){	// 480未満 = MDPI(等倍)以下
			return 1.0f;		// x1.0
		}else if(height >= 640 && height < 1080){    // 640以上1080未満 = XHDPI
			return 2.0f;		// x2.0
		}else if(height >= 1080 && height < 1440){   // 1080以上1440未満 = XXHDPI
			return 3.0f;		// x3.0
		}else if(height >= 1440){	// 1440以上 = XXXHDPI
			return 4.0f;		// x4.0
		}
		return 1.5f;	// 480以上640未満 = HDPI
	}

	// フォント系
	public final static int FontStyle = 0;
	public static final Typeface gpFontFamily = Typeface.MONOSPACE;
	public static final Typeface amFontFamily = Typeface.DEFAULT;	// for Kindle
	public final static int WipeScrollPitch = 1;

	// 揺れ対象
	public final static int ShakeAll = 0;
	public final static int ShakeBg = 1;
	public final static int ShakeMessage = 2;

	// 自動既読/スキップモード
	public final static int ModeOff = 0;
	public final static int ModeSkip = 1;
	public final static int ModeAuto = 2;

	/**
	 * Written by adjustKindle and read by isKindle and getFontFamily; it stays false until
	 * adjustKindle runs.
	 */
	public static boolean kindle = false;

	// フォントを取得する
	public static final Typeface getFontFamily(){
		return (isKindle() ? amFontFamily : gpFontFamily);
	}

	public static final int getFontStyle(){
		return FontStyle;
	}

	// 画像を拡大/縮小する
	public static Bitmap scalingBitmap(Bitmap origBitmap, float pd){
		// A null bitmap or a factor of exactly 1.0 returns the input unchanged, with no new bitmap
		// allocated.
		if(origBitmap != null && pd != 1.0f){
			// The int cast truncates the sizes: a 101x50 bitmap at 1.5 becomes 151x75, since 151.5
			// is cut down to 151.
			int sWidth = (int)(origBitmap.getWidth() * pd);
			int sHeight = (int)(origBitmap.getHeight() * pd);
			Bitmap scaledBitmap = null;
			try{
				scaledBitmap = Bitmap.createScaledBitmap(
					origBitmap,
					sWidth,
					sHeight,
					true
				);
			}catch(Exception e){
				// Any exception from scaling yields null, for instance a 1-pixel-wide image at 0.5
				// whose width truncates to 0. Callers must therefore handle null even for a
				// non-null input.
				scaledBitmap = null;
			}
			return scaledBitmap;
		}
		return origBitmap;
	}

	// タブレット/フォンレットを取得する
	public static boolean isPhablet(int layout){
		// Both bounds are exclusive, so only 481 to 599 counts. A value of exactly 480 is neither
		// phablet nor tablet, and 600 belongs to isTablet.
		if(layout > HANDHELD_SMALLEST_SCREENWIDTH_DP && layout < TABLET_SMALLEST_SCREENWIDTH_DP){
			return true;
		}
		return false;
	}

	public static boolean isTablet(int layout){
		if(layout >= TABLET_SMALLEST_SCREENWIDTH_DP){
			return true;
		}
		return false;
	}

	// サイズ
	public static int getScreenLayout(int layout){
		// Only the size bits are compared; an undefined size returns 0, which matches none of this
		// class's codes.
		if((layout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL){
			return SCREENLAYOUT_NORMAL;
		}else if((layout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL){
			return SCREENLAYOUT_SMALL;
		}else if((layout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE){
			return SCREENLAYOUT_LARGE;
		}else if((layout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE){
			return SCREENLAYOUT_XLARGE;
		}
		return 0;
	}

	// 縦横比
	public static int getScreenLong(int layout){
		// Only the long-aspect bits are compared; an undefined value returns 0.
		if((layout & Configuration.SCREENLAYOUT_LONG_MASK) == Configuration.SCREENLAYOUT_LONG_YES){
			return SCREENLAYOUT_LONG_YES;
		}else if((layout & Configuration.SCREENLAYOUT_LONG_MASK) == Configuration.SCREENLAYOUT_LONG_NO){
			return SCREENLAYOUT_LONG_NO;
		}
		return 0;
	}

	// 縁の丸み
	@TargetApi(Build.VERSION_CODES.M)
	public static int getScreenLayoutRound(int layout){
		// Round-screen bits exist only from API 23 (M), so older devices always get 0.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			if((layout & Configuration.SCREENLAYOUT_ROUND_MASK) == Configuration.SCREENLAYOUT_ROUND_YES){
				return SCREENLAYOUT_ROUND_YES;
			}else if((layout & Configuration.SCREENLAYOUT_ROUND_MASK) == Configuration.SCREENLAYOUT_ROUND_NO){
				return SCREENLAYOUT_ROUND_NO;
			}
		}
		return 0;
	}

	// Fire 判定
	public static boolean adjustKindle(){
		// The result is true only when the manufacturer string is exactly Amazon and the API level
		// is below 22. It is stored in the static field, so later getFontFamily calls switch to
		// the default typeface.
		kindle = "Amazon".equals(Build.MANUFACTURER);
		if(Build.VERSION.SDK_INT >= 22){	// API:22 = AndroidOS:5.1.1
			kindle = false;
		}
		return kindle;
	}

	public static boolean isKindle(){
		return kindle;
	}

	// 画面切り替え効果
	public final static int WipeNone = 0;
	public final static int WipeFlash = 1;
	public final static int WipeFade = 2;
	public final static int WipeFadeInMessage = 3;
	public final static int WipeFadeOutMessage = 4;
	public final static int WipeHTBlind = 5;
	public final static int WipeHBBlind = 6;
	public final static int WipeVLBlind = 7;
	public final static int WipeVRBlind = 8;
	public final static int WipeTtoB = 9;
	public final static int WipeBtoT = 10;
	public final static int WipeLtoR = 11;
	public final static int WipeRtoL = 12;
	public final static int WipeHin = 13;
	public final static int WipeHout = 14;
	public final static int WipeVin = 15;
	public final static int WipeVout = 16;
	public final static int WipeHShutter = 17;
	public final static int WipeVShutter = 18;
	public final static int WipeBoxin = 19;
	public final static int WipeBoxout = 20;
	public final static int WipeRRotate = 21;
	public final static int WipeLRotate = 22;
	public final static int WipeScrollUp = 23;
	public final static int WipeScrollDown = 24;
	public final static int WipeScrollLeft = 25;
	public final static int WipeScrollRight = 26;
	public final static int WipeMaskStep = 27;
	public final static int WipeMask = 28;
	public final static int WipeShake = 29;
	public final static int WipeShakeV = 30;
	public final static int WipeShakeH = 31;

}
