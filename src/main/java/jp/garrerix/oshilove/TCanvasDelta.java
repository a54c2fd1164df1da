/*
 * Renders a scene of named image layers into one off-screen bitmap, applies camera motion, shake
 * and quake to it, and runs fade or rule-mask transitions over a snapshot of the last frame. The
 * host calls initialize once. After that it calls tick each frame, which advances the camera
 * queues, camera offsets, every layer's animations, queued deletions, the transition and the
 * message window position, and calls invalidate so onDraw repaints. onDraw clears the bitmap,
 * draws the layers in ascending z order through LayerOrder, can invert the colours, and scales the
 * bitmap onto the screen surface. Camera targets live in the script state under avg.localdata, and
 * the TAction queues only animate toward them. The setLayer... methods forward script commands to
 * one named layer or, for "allchar"/"allchr" and sometimes "all", to every matching layer.
 */
package jp.garrerix.oshilove;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class TCanvasDelta extends View {
	private static final int ThumbnailHeight = 72;

    private static final int WipeMaskCountPitch = 16;
    private static final int WipeMaskCountMax = 143;

	/**
	 * Drawing target for backImage; every layer, the title menu, the map and the staff roll render
	 * through it.
	 */
	private Canvas backCanvas;
	public Bitmap backImage;	// 背景画像
	/**
	 * Wraps backImage with bounds set to the screen surface rectangle, so drawing it scales the
	 * canvas-sized bitmap to the surface size.
	 */
	private BitmapDrawable backDrawable = null;
	private TShake tShakeMessage = new TShake();
	/**
	 * Shake and quake offsets in pixels, recomputed each tick; onDraw also moves wipeView by them.
	 */
	public	float	cameraOffsetX;
	public	float	cameraOffsetY;
	/**
	 * Camera position and scale as currently interpolated; when no camera action is queued, tick
	 * copies them from script state each frame.
	 */
	public	int	cameraX;
	public	int	cameraY;
	public	float	cameraScale;
	final LayerOrder layerOrder = new LayerOrder();  // レイヤの並び
	/**
	 * Its keys must stay in step with layerOrder, which decides which names are drawn and in what
	 * order.
	 */
	public Map<String, TImageDelta> layerMap;
	/**
	 * Names queued here are deleted at the end of the layer pass in the next tick rather than at
	 * once.
	 */
	public List<String> deleteList = new ArrayList<String>();
	/**
	 * Time of the previous tick; the difference drives the shake and quake countdowns.
	 */
	long oldCurrentTime = 0;
	private TWipe tWipe;
	/**
	 * Queues of timed segments for camera position and scale, run one after another.
	 */
	private	TAction<TPoint>		tCameraMove = new TAction<TPoint>();
	private	TAction<Float>		tCameraScale = new TAction<Float>();
	private WipeView wipeView;
	private Avg avg;
	/**
	 * The context must be the Avg activity, because it is cast and then used for content views,
	 * resources and shared state. The constructor adds this view full-size and creates wipeView,
	 * but no bitmaps exist until initialize runs.
	 */
	public TCanvasDelta(Context context) {
		super(context);
		avg = (Avg) context;
        avg.addContentView(this, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		setVisibility(View.VISIBLE);
		wipeView = new WipeView(avg);
	}

	/**
	 * Must run before tick or onDraw, because backImage, its canvas and drawable, the layer map
	 * and the transition view are all built here from avg.tScreenStatus. The drawable bounds are
	 * the surface rectangle, so a 1280x720 canvas shown in a 640x360 surface is drawn at half
	 * size.
	 */
	public void initialize(){
		// イメージ初期化
		backImage = Bitmap.createBitmap((int)avg.tScreenStatus.canvasWidth, (int)avg.tScreenStatus.canvasHeight, Bitmap.Config.ARGB_8888);
	    backCanvas = new Canvas(backImage);
	    backDrawable = new BitmapDrawable(avg.getResources(), backImage);
	    backDrawable.setAntiAlias(true);
	    backDrawable.setBounds(avg.tScreenStatus.left, avg.tScreenStatus.top,
	    		(avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth),
		    (avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight)
	    );
	    if(avg.tmovie2 != null){
	    	backImage.eraseColor(0);
	    }
	    else{
			backImage.eraseColor(Color.BLACK);
	    }

		// layerMap has to exist before clearLayers, which iterates it.
		layerMap = new HashMap<String, TImageDelta>();
		layerOrder.clear();

		// レイヤ初期化
		clearLayers();
		tWipe = new TWipe();
		tWipe.initialize();
		wipeView.initialize();
		// The camera values set here hold only until the next tick, which replaces them with the
		// script's stored values when no action is queued.
		clearCamera();
		debugTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		debugTextPaint.setTextSize(debugFontSize);
		debugTextPaint.setColor(Color.WHITE);
		debugTextPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
		debugTextPaint2.setTextSize(debugFontSize);
		debugTextPaint2.setColor(Color.BLACK);
		debugTextPaint2.setAntiAlias(true);
		debugTextPaint2.setStrokeWidth(5);
		debugTextPaint2.setAlpha(160);
		debugTextPaint2.setStyle(Paint.Style.STROKE);
	}

	/**
	 * Runs once per frame in a fixed order: camera queues, shake and quake offsets, layer
	 * animations, delayed deletions, the transition, then the message window. Each stage calls
	 * invalidate when something may have changed, so that onDraw repaints.
	 */
	public void tick() {
		long delta = avg.currentTime - oldCurrentTime ;
        long currentTime = avg.currentTime;
        oldCurrentTime = avg.currentTime ;

        TAction<TPoint>.TCommand cmd;
        // Segments whose end time has passed are dropped with next and the loop goes on, so a late
        // tick can skip several short segments. Example: a segment from (0,0) to (100,40) running
        // 1000 to 1500 ms, at currentTime 1250, gives relativeTime 250 of 500, so cameraX is 50
        // and cameraY is 20.
        while(tCameraMove.isAction()){
        	cmd = tCameraMove.get();
            if(currentTime >= cmd.endTime){
            	tCameraMove.next();
            	invalidate();
            	continue;
            }
            long divisionTime = cmd.endTime-cmd.startTime ;
            long relativeTime = currentTime-cmd.startTime ;
            cameraX = Math.round(cmd.start.x + (cmd.end.x - cmd.start.x) * relativeTime / (float)divisionTime);
            cameraY = Math.round(cmd.start.y + (cmd.end.y - cmd.start.y) * relativeTime / (float)divisionTime);
        	invalidate();
            break;
        }
		// アクション終了判定
		if(!tCameraMove.isAction()){
			cameraX = avg.localdata.script.getCameraX();
			cameraY = avg.localdata.script.getCameraY();
		}

        TAction<Float>.TCommand cmd2;
        // Same stepping as the move queue: a scale from 1.0 to 2.0 over 1000 ms is 1.5 at 500 ms.
        while(tCameraScale.isAction()){
        	cmd2 = tCameraScale.get();
            if(currentTime >= cmd2.endTime){
            	tCameraScale.next();
            	invalidate();
            	continue;
            }
            long divisionTime = cmd2.endTime-cmd2.startTime ;
            long relativeTime = currentTime-cmd2.startTime ;
            cameraScale = cmd2.start + (cmd2.end - cmd2.start) * relativeTime / (float)divisionTime;
        	invalidate();
            break;
        }
		// アクション終了判定
		if(!tCameraScale.isAction()){
			cameraScale = avg.localdata.script.getCameraScale();
		}

		// カメラの処理
		int shake;
		// A shake time below 0 means no shake, and 0 means the shake runs until stopped. A
		// positive value is the time left in ms; it is counted down here by delta and stored back.
		// When it reaches 0 or less it becomes -1, so this is the shake's last active tick. An
		// endless shake uses the current time as its phase instead.
		shake = avg.localdata.script.getCameraSTime();
		if(shake >= 0){
			if(shake != 0) {
				shake = shake - (int)delta;
				if(shake <= 0){
					shake = -1;
				}
				avg.localdata.script.setCameraSTime(shake);
			}
			else {
				shake = (int)avg.currentTime;
			}

			// The remaining time serves as the phase. With sxi 50, a remaining 120 ms gives 120/50
			// = 2, which is even, so the offset is -sx; 160 ms gives 3 and +sx.
			int sx = avg.localdata.script.getCameraSX();
			int sy = avg.localdata.script.getCameraSY();
			int sxi = avg.localdata.script.getCameraSXI();
			int syi = avg.localdata.script.getCameraSYI();

			// ((shake / sxi) & 1)*2 - 1 flips between -1 and +1 every sxi ms, so the offset swings
			// by +/-sx. The setter stores an interval of 0 as 1, as TShake does.
			cameraOffsetX = sx * ((((shake / sxi) & 1)*2) - 1);
			cameraOffsetY = sy * ((((shake / syi) & 1)*2) - 1);
			// On the tick the shake runs out, the offset is cleared instead of left at +/-sx.
			if(shake == -1){
				cameraOffsetX = 0;
				cameraOffsetY = 0;
			}
		    invalidate();
		}
		else {
			// With no shake the offsets go back to 0 before the quake adds to them, so a quake
			// never builds on the previous frame's value.
			cameraOffsetX = 0;
			cameraOffsetY = 0;
		}

		// quake
		shake = avg.localdata.script.getCameraQTime();
		if(shake >= 0){
			if(shake != 0) {
				shake = shake - (int)delta;
				if(shake <= 0){
					shake = -1;
				}
				avg.localdata.script.setCameraQTime(shake);
			}
			else {
				shake = (int)avg.currentTime;
			}

			int sx = avg.localdata.script.getCameraQX();
			int sy = avg.localdata.script.getCameraQY();
			int si = avg.localdata.script.getCameraQI();

			// Quake adds a random offset of up to (sx/2) on x and (sy/2) on y, the first value on x
			// as in the shake above, in steps of 0.1; the sign flips every si ms. It is not reset
			// when the quake ends, but the shake block above clears or resets the offset each tick.
			float offsetx = 10 * (sx/2) * ((((shake / si) & 1)*2) - 1);
			cameraOffsetX += (int)(Math.random()*offsetx)/10.0f;
			float offsety = 10 * (sy/2) * ((((shake / si) & 1)*2) - 1);
			cameraOffsetY += (int)(Math.random()*offsety)/10.0f;

			invalidate();
		}

		// Each layer advances its own animations to currentTime and returns true when a redraw is
		// needed.
		Set<String> layerKeys = layerMap.keySet();
		for (String layerKey : layerKeys) {
			if(layerMap.get(layerKey).tick(currentTime))
				invalidate();
		}

		// 遅延削除
		for(String key : deleteList)
			deleteLayer(key);
		// deleteLayer removes entries from layerMap, which would throw
		// ConcurrentModificationException inside the layer loop above. Queued names are therefore
		// handled only after that loop, and the list is emptied for the next frame.
		deleteList.clear();

		// ワイプ演算
		if(tWipe.mode == WipeFade){
			if(tWipe.isTime()){
		        if(currentTime < tWipe.endTime) {
		        	long divisionTime = tWipe.endTime-tWipe.startTime ;
		        	long relativeTime = currentTime - tWipe.startTime ;
		        	// The arithmetic is in long integers, so it truncates before Math.round.
		        	// Example: 250 ms into a 1000 ms fade gives 255*250/1000 = 63, so the opacity
		        	// is 192; the snapshot fades from 255 to 0.
		        	int opacity = Math.round(255-255*relativeTime/divisionTime);
		            wipeView.setOpacity(opacity);
		        }
		        else {
		        	// Once past the end, the snapshot arrays are dropped, the view is hidden and
		        	// the mode is reset, which makes isWipe false.
		        	wipeView.destroy();
		        	tWipe.mode = WipeNone;
		        }
		        wipeView.invalidate();
			}
		}
		else if(tWipe.mode == WipeMask){
			if(tWipe.isTime()){
		        if(currentTime < tWipe.endTime) {
		        	if(wipeView.maskSizeFull){
			        	long divisionTime = tWipe.endTime-tWipe.startTime ;
			        	long relativeTime = currentTime - tWipe.startTime ;
			        	// Full-size masks hold values 0 to 255, and renderMask(value, vague)
			        	// clears a pixel once value passes its mask value by about vague. Sweeping
			        	// value up to 256+vague therefore leaves every pixel transparent by the
			        	// end.
			        	int value = Math.round((256+tWipe.vague) * relativeTime / divisionTime);
			            wipeView.renderMask(value, tWipe.vague);
		        	}
		        	else{
			        	long divisionTime = tWipe.endTime-tWipe.startTime ;
			        	long relativeTime = currentTime - tWipe.startTime ;
			        	// Half-size masks hold 0 to 127, and a block becomes fully transparent 16
			        	// steps (WipeMaskCountPitch) after value reaches its mask value, so 127 +
			        	// 16 = 143 steps cover every block. Example: a 1000 ms wipe at 500 ms
			        	// gives value 71.
			        	int value = Math.round(WipeMaskCountMax * relativeTime/divisionTime);
			            wipeView.renderMask(value);
		        	}
		        }
		        else {
		        	wipeView.destroy();
		        	tWipe.mode = WipeNone;
		        }
		        wipeView.invalidate();
			}
		}

		// メッセージウィンドウの位置更新
		int phase = avg.getPhase();
		// The message window is not moved while messages are hidden, while a script is loading, or
		// during the save-load tick.
		if(!avg.isMesOffFlag() && phase != TStatus.PScriptLoadStart && phase != TStatus.PSaveLoadTick){
			int ax = 0;
			int ay = 0;
			if(tShakeMessage.isAction()){
				TPoint p = tShakeMessage.get(currentTime);
				ax = p.x;
				ay = p.y;
			}
			// $mesx is scaled by canvasScale and magnification: $mesx 10 with canvasScale 1.5 and
			// magnification 2 gives 30, which is added to the shake offset on x only.
			int mesX = (int)(avg.localdata.flags.getLocalFlagInt("$mesx") * avg.tScreenStatus.canvasScale * avg.tScreenStatus.magnification);
			avg.tMessageGamma.setXY(ax + mesX, ay);
			if(avg.tSelect.getVisible()){
				avg.tSelect.invalidate();
			}
		}
	}

	private final static int debugFontSize = 12;
	private Paint debugTextPaint;
	private Paint debugTextPaint2;
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		try {
			// タイトルのムービー処理
			if(avg.tmovie2 != null){
				// 透明色にする
				backImage.eraseColor(0);
			}
			else{
				backImage.eraseColor(Color.BLACK);
			}

			// The transition snapshot is moved by the same shake and quake offsets used for this
			// frame.
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)wipeView.getLayoutParams();
			lp.leftMargin = (int)cameraOffsetX ;
			lp.topMargin = (int)cameraOffsetY ;
			wipeView.setLayoutParams(lp);
			
			// The debug text lists the camera state and then each ordered layer name; a name with
			// no entry in layerMap is listed but not drawn.
			String debugstr = "camera:(" + cameraX + "," + cameraY + ") scale=" + cameraScale + "\n";

			// keys() yields the z levels in ascending order from a TreeSet.
			for (Integer i : layerOrder.keys()) {
				for (String layerName : layerOrder.layerOrder.get(i)) {
					debugstr += layerName + ":";
					TImageDelta layer = layerMap.get(layerName);
					if(layer != null){
						layer.render(backCanvas);
						debugstr += layer.getDebugString();
					}
					debugstr += "\n";
				}
			}

			// 負数モード
			if (avg.localdata.script.getNegative()) {
				int w = backImage.getWidth();
				int h = backImage.getHeight();
				int[] array = new int[w*h];
				backImage.getPixels(array, 0, w, 0, 0, w, h);
				for(int i=0; i<array.length; i++){
					int color = array[i];
					int r = 0x00ff0000 - (color & 0x00ff0000);
					int g = 0x0000ff00 - (color & 0x0000ff00);
					int b = 0x000000ff - (color & 0x000000ff);
					array[i] = (color & 0xff000000) | r | g | b; 
				}
				backImage.setPixels(array, 0, w, 0, 0, w, h);
			}

			// インフォメーション更新
			avg.ttitlemenu.render(backCanvas);
			avg.tGeneralMap.render(backCanvas);
			avg.tStaffRoll.render(backCanvas);

		    backDrawable.draw(canvas);	// 全体表示

		    // デバッグウィンドウに文字列表示
			if(avg.tDebug != null){
				avg.tDebug.debugStatusText = debugstr;
			}
		}
		catch(NullPointerException e){
		}
	}

	//////////////////////////////////////////////////////////
	// 状態セット（画像・ムービー系）
	//////////////////////////////////////////////////////////
	public void setNegative(boolean b) {
		avg.localdata.script.setNegative(b);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// TShakeMessage
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void startMessageWindowShake(int amplitudeY, int amplitudeX, int periodY, int periodX, int duration, long currentTime) {
		// tick reads this shake's offset each frame while it runs and applies it to the message
		// window.
		tShakeMessage.set(amplitudeY, amplitudeX, periodY, periodX, duration, currentTime);
	}

	public void stopMessageWindowShake() {
		tShakeMessage.clear();
	}

	public boolean isMessageWindowShake() {
		return tShakeMessage.isAction();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// TWipe
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private static final byte WipeNone = 0;
	private static final byte WipeFade = 1;
	private static final byte WipeMask = 2;
	/**
	 * Timing state for the current transition. setTime stores the duration in endTime with delay
	 * 1; isTime turns it into absolute times on the call where delay first goes below zero.
	 */
	private class TWipe{
		private byte mode;		// 0=wipeNone, 1=WipeFade, 2=WipeMask
		/**
		 * Softness of a full-size rule mask; it is used as a divisor in renderMask, so setWipe
		 * never lets it go below 1.
		 */
		private int vague;
		private int delay;
		private long startTime;
		private long endTime;

		/**
		 * Each call made while waiting decrements delay. With delay 1 from setTime, the first call
		 * leaves 0 and returns false. The second reaches -1, takes avg.currentTime as the start
		 * and adds it to the stored duration, so a 500 ms wipe starting at 12000 ends at 12500.
		 * After that every call returns true without changing anything.
		 */
		private boolean isTime(){
			if(delay < 0)
				return true;
			delay--;
			if(delay < 0) {	// 開始時刻の確定
					startTime = avg.currentTime;
					endTime += startTime;
					return true;
			}
			return false;
		}

		private void initialize(){
			mode = WipeNone;
			delay = 0;
			return;
		}

		/**
		 * Only the duration is known here; isTime fills in startTime later.
		 */
		private void setTime(int t) {
			startTime = 0;
			endTime = t;
			delay = 1;
		}
	}

	public void setWipe(String file, int time){
		// Uses a vague value of 64.
		setWipe(file, time, 64);
	}
	/**
	 * Does nothing while skipping. Otherwise it copies the current backImage, the frame last
	 * drawn, into wipeView, shows it at full opacity, and fades or masks it away over time ms.
	 * "fade" selects a plain fade; any other name is loaded as a rule image. With effects off, or
	 * the skip flag set, it becomes a fade of length 0, which ends on the tick it starts.
	 */
	public void setWipe(String file, int time, int vague){
		// skip中？
		if(avg.isSkip())
			return;

	    wipeView.setImage(backImage);
		wipeView.setOpacity(255);
		wipeView.setVisibility(View.VISIBLE);
		if(avg.globaldata.environment.getEffectMode() && !avg.getSkipFlag()){
			if("fade".equals(file)){
				tWipe.mode = WipeFade;
			}
			else {
				tWipe.mode = WipeMask;
				tWipe.vague = vague > 0 ? vague: 1;
				wipeView.setMask(file);
				wipeView.makePixels();
			}
		}
		else {
			// エフェクトをオフしている時は、とりあえず透明ワイプする
			tWipe.mode = WipeFade;
			time = 0;
		}
		tWipe.setTime(time);
		invalidate();
		wipeView.invalidate();
	}

	public boolean isWipe(){
		return tWipe.mode != WipeNone;
	}

	/**
	 * Calls isTime twice to cover the delay of 1 from setTime, forcing the start time to resolve,
	 * and returns the absolute end time; it returns 0 when no transition is active. Called early,
	 * it makes the transition start at the time of this call rather than on a later tick.
	 */
	long getWipeTime(){
		if(isWipe()){
			tWipe.isTime();
			tWipe.isTime();
			return tWipe.endTime;
		}
		return 0;
	}

	/**
	 * Frees every layer's image before emptying both the map and the order, so the two stay in
	 * step.
	 */
	public void clearLayers() {
		Set<String> layerKeys = layerMap.keySet();
		for (String layerKey : layerKeys) {
			TImageDelta layer = layerMap.get(layerKey);
			layer.imageRecycle();
		}
		layerMap.clear();
		layerOrder.clear();
	}

	public boolean isLayer(String name){
		return layerMap.containsKey(name) ;
	}

	// True while the named layer ("camera": the camera's move and scale) runs a timed action.
	public boolean isLayerAction(String name){
		if ("camera".equals(name)) {
			return tCameraMove.isAction() || tCameraScale.isAction();
		}
		TImageDelta l = layerMap.get(name);
		return l != null && l.isAction();
	}

	/**
	 * True when any layer or the camera has a timed action running.
	 */
	public boolean isLayerAction(){
		for (String name : layerMap.keySet()) {
			if (isLayerAction(name)) {
				return true;
			}
		}
		return isLayerAction("camera");
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// TLayer
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void setLayer(String layer, String file, int x, int y, float scale, int rot, int opa, int ord) {
		setLayer(layer, file, x, y, scale, scale, rot, opa, ord, false);
	}

	public void setLayer(String layer, String file, int x, int y, float scale, int rot, int opa, int ord, boolean chr) {
		setLayer(layer, file, x, y, scale, scale, rot, opa, ord, chr);
	}

	/**
	 * Creates the layer on first use, or overwrites every property of an existing one. The order
	 * table is touched only when the layer is new or its level changes, so otherwise the layer
	 * keeps its place within its level. The center is reset to 0,0 on every call.
	 */
	public void setLayer(String layer, String file, int x, int y, float scaleX, float scaleY, int rot, int opa, int ord, boolean chr) {
		// layer name
		boolean orderChange = false;
		TImageDelta l;
		if (layerMap.containsKey(layer)) {
			l = layerMap.get(layer);
			if(l.getLevel() != ord)
				orderChange = true;
		} else {
			l = new TImageDelta(avg, layer);
			layerMap.put(layer, l);
			orderChange = true;
		}
		l.setFilename(file);
		l.setXY(x, y);
		l.setCenter(0, 0);
		l.setScale(scaleX, scaleY);
		l.setRotate(rot);
		l.setOpacity(opa);
		l.setLevel(ord);
		l.setVisible(true);
		l.setIsCharacter(chr);
		if(orderChange)
			layerOrder.set(layer, ord);
		l.deleteTrans();
	}

	public void setLayerXY(String layer, int x, int y) {
		setLayerXY(layer, x, y, false);
	}

	/**
	 * With canRel the values are offsets: a layer at (100,50) moved by (10,-5) ends at (110,45).
	 * Unknown names are ignored, as in the other single-layer setters below.
	 */
	public void setLayerXY(String layer, int x, int y, boolean canRel) {
		if (layerMap.containsKey(layer)) {
			TImageDelta l = layerMap.get(layer);
			if(canRel){
				TPoint xy = l.getXY();
				x = xy.x + x;
				y = xy.y + y;
			}
			l.setXY(x, y);
		}
	}

	public void setLayerScale(String layer, float scale) {
		setLayerScale(layer, scale, scale);
	}

	public void setLayerScale(String layer, float scaleX, float scaleY) {
		if (layerMap.containsKey(layer)) {
			TImageDelta l = layerMap.get(layer);
			l.setScale(scaleX, scaleY);
		}
	}

	public void setLayerRotate(String layer, int rot) {
		if (layerMap.containsKey(layer)) {
			TImageDelta l = layerMap.get(layer);
			l.setRotate(rot);
		}
	}

	public void setLayerOpacity(String layer, int opa) {
		if (layerMap.containsKey(layer)) {
			TImageDelta l = layerMap.get(layer);
			l.setOpacity(opa);
		}
	}

	public void setLayerMask(String layer, String mask) {
		if (layerMap.containsKey(layer)) {
			TImageDelta l = layerMap.get(layer);
			l.setMask(mask);
		}
	}

	public void setLayerShow(String layer, String preset, int ms, long currentTime) {
		if (layerMap.containsKey(layer)) {
			TImageDelta l = layerMap.get(layer);
			l.setShow(preset, ms, currentTime);
		}
	}

	public void setFilename(String layer, String file) {
		if (layerMap.containsKey(layer)) {
			TImageDelta l = layerMap.get(layer);
			l.setFilename(file);
		}
	}

	public void captureLayer(String layer) {
		if (layerMap.containsKey(layer)) {
			TImageDelta l = layerMap.get(layer);
			l.capture();
		}
	}

	public void setLayerNocamera(String layer, boolean mode) {
		if (layerMap.containsKey(layer)) {
			TImageDelta l = layerMap.get(layer);
			l.setNocamera(mode);
		}
	}

	public void setLayerNoshift(String layer, boolean mode) {
		if (layerMap.containsKey(layer)) {
			TImageDelta l = layerMap.get(layer);
			l.setNoshift(mode);
		}
	}

	public void setLayerCenter(String layer, int x, int y) {
		if (layerMap.containsKey(layer)) {
			TImageDelta l = layerMap.get(layer);
			l.setCenter(x, y);
		}
	}

	public void setLayerOwnerId(String layer, String id) {
		if (layerMap.containsKey(layer)) {
			TImageDelta l = layerMap.get(layer);
			l.setOwnerId(id);
		}
	}

	public void setLayerTopLeft(String layer, boolean mode) {
		if (layerMap.containsKey(layer)) {
			TImageDelta l = layerMap.get(layer);
			l.setTopLeft(mode);
		}
	}

	/**
	 * A non-zero time fades each layer to opacity 0 over time ms (mode 1, keep true) and marks it
	 * hidden; 0 hides it at once. Layers stay in the map either way.
	 */
	public void hideLayerAll(int time, long currentTime) {
		Set<String> layerKeys = layerMap.keySet();
		for (String layerName : layerKeys) {
			TImageDelta l = layerMap.get(layerName);
			if(time != 0){
				l.setOpacity(0, time, 1, currentTime, true);
				l.setHide();
			}
			else
				l.setVisible(false);
		}
	}

	/**
	 * Same as hideLayerAll, but only for layers flagged as characters.
	 */
	public void hideLayerAllChar(int time, long currentTime) {
		Set<String> layerKeys = layerMap.keySet();
		for (String layerName : layerKeys) {
			TImageDelta l = layerMap.get(layerName);
			if (l.isCharacter()) {
				if(time != 0){
					l.setOpacity(0, time, 1, currentTime, true);
					l.setHide();
				}
				else
					l.setVisible(false);
			}
		}
	}

	public void hideLayer(String layer) {
		if (layerMap.containsKey(layer)) {
			TImageDelta l = layerMap.get(layer);
			l.setHide();
		}
	}

	public void setLayerVisible(String layer, boolean visible) {
		if (layerMap.containsKey(layer)) {
			// レイヤーの表示ON/OFF
			TImageDelta l = layerMap.get(layer);
			l.setVisible(visible);
		}
	}

	/**
	 * "all" deletes every layer except the ten fixed pop_ names below. "allchar" or "allchr"
	 * deletes every character layer. Any other value deletes that one layer if present. Images are
	 * recycled, and the names are removed from layerOrder too.
	 */
	public void deleteLayer(String layer) {
		if ("all".equals(layer)) {
			// 匿名レイヤの破壊
			List<String> temp = new ArrayList<String>();
			Set<String> layerKeys = layerMap.keySet();
			for (String layerKey : layerKeys) {
				if (!"pop_bgm".equals(layerKey) 
						&& !"pop_ico".equals(layerKey)
						&& !"pop_stage".equals(layerKey)
						&& !"pop_time_base".equals(layerKey)
						&& !"pop_time_0".equals(layerKey)
						&& !"pop_time_1".equals(layerKey)
						&& !"pop_time_2".equals(layerKey)
						&& !"pop_time_3".equals(layerKey)
						&& !"pop_time_4".equals(layerKey)
						&& !"pop_time_5".equals(layerKey)) {
					TImageDelta layer2 = layerMap.get(layerKey);
					layerOrder.remove(layerKey);
					layer2.imageRecycle();
					// Names are collected and removed after the loop, because removing from a
					// HashMap while iterating its keySet throws ConcurrentModificationException.
					temp.add(layerKey);
		            invalidate();
				}
			}
			for(String tag : temp){
				layerMap.remove(tag);
			}
		} 
		else if ("allchar".equals(layer) || "allchr".equals(layer)) {
			// 匿名キャラクタレイヤの破壊
			List<String> temp = new ArrayList<String>();
			Set<String> layerKeys = layerMap.keySet();
			for (String layerKey : layerKeys) {
				TImageDelta layer2 = layerMap.get(layerKey);
				if (layer2.isCharacter()) {
					layerOrder.remove(layerKey);
					layer2.imageRecycle();
					temp.add(layerKey);
		            invalidate();
				}
			}
			for(String tag : temp){
				layerMap.remove(tag);
			}
		} 
		else {
			// 持っているレイヤを破棄
			if (layerMap.containsKey(layer)) {
				layerOrder.remove(layer);
				TImageDelta l = layerMap.get(layer);
				l.imageRecycle();
				layerMap.remove(layer);
	            invalidate();
			}
		}
	}

	/**
	 * Only flags layers through setAfterDelete; nothing is removed here. It takes the same "all",
	 * "allchar"/"allchr" and single-name forms as deleteLayer, but here "all" includes the pop_
	 * layers.
	 */
	public void setAfterDelete(String layer) {
		if ("all".equals(layer)) {
			Set<String> layerKeys = layerMap.keySet();
			for (String layerKey : layerKeys) {
				TImageDelta layer2 = layerMap.get(layerKey);
				layer2.setAfterDelete();
	            invalidate();
			}
		} 
		else if ("allchar".equals(layer) || "allchr".equals(layer)) {
			Set<String> layerKeys = layerMap.keySet();
			for (String layerKey : layerKeys) {
				TImageDelta layer2 = layerMap.get(layerKey);
				if (layer2.isCharacter()) {
					layer2.setAfterDelete();
		            invalidate();
				}
			}
		} else {
			if (layerMap.containsKey(layer)) {
				TImageDelta l = layerMap.get(layer);
				l.setAfterDelete();
	            invalidate();
			}
		}
	}

	public void setLayerAnimationMove(String layer, int x, int y, int time, int mode, long currentTime, boolean keep, boolean isDiff) {
		// isDiff chooses between an absolute target and an offset from the current position.
		if (isDiff)
			setLayerAnimationMoveOffset(layer, x, y, time, mode, currentTime, keep);
		else
			setLayerAnimationMove(layer, x, y, time, mode, currentTime, keep);
	}

	/**
	 * A time of 0 jumps to the target with setXY instead of starting an animation.
	 */
	public void setLayerAnimationMove(String layer, int x, int y, int time, int mode, long currentTime, boolean keep) {
		if ("allchar".equals(layer) || "allchr".equals(layer)) {
			Set<String> layerKeys = layerMap.keySet();
			for (String layerKey : layerKeys) {
				TImageDelta layer2 = layerMap.get(layerKey);
				if (layer2.isCharacter()) {
					if (time != 0)
						layer2.setMove(x, y, time, mode, currentTime, keep);
					else
						layer2.setXY(x, y);
				}
			}
		} else {
			if (layerMap.containsKey(layer)) {
				TImageDelta l = layerMap.get(layer);
				if (time != 0)
					l.setMove(x, y, time, mode, currentTime, keep);
				else
					l.setXY(x, y);
			}
		}
	}

	/**
	 * Offsets are relative to each layer's own position, so with "allchar" every character moves
	 * by the same amount from where it is; with time 0 the move is applied at once.
	 */
	public void setLayerAnimationMoveOffset(String layer, int x, int y, int time, int mode, long currentTime, boolean keep) {
		if ("allchar".equals(layer) || "allchr".equals(layer)) {
			Set<String> layerKeys = layerMap.keySet();
			for (String layerKey : layerKeys) {
				TImageDelta layer2 = layerMap.get(layerKey);
				if (layer2.isCharacter()) {
					if (time != 0)
						layer2.setMoveOffset(x, y, time, mode, currentTime, keep);
					else {
						TPoint xy = layer2.getXY();
						layer2.setXY(xy.x+x, xy.y+y);
					}
				}
			}
		} else {
			if (layerMap.containsKey(layer)) {
				TImageDelta l = layerMap.get(layer);
                if (time != 0)
                    l.setMoveOffset(x, y, time, mode, currentTime, keep);
                else {
                    TPoint xy = l.getXY();
                    l.setXY(xy.x+x, xy.y+y);
                }
			}
		}
	}

	public void setLayerAnimationMove2(String layer, int x, int y, int time, int mode, long currentTime, boolean keep, boolean isDiff) {
		if (isDiff)
			setLayerAnimationMoveOffset2(layer, x, y, time, mode, currentTime, keep);
		else
			setLayerAnimationMove2(layer, x, y, time, mode, currentTime, keep);
	}

	/**
	 * Unlike setLayerAnimationMove, a single named layer always goes through setMove, even for
	 * time 0; the "allchar" path still jumps when time is 0.
	 */
	public void setLayerAnimationMove2(String layer, int x, int y, int time, int mode, long currentTime, boolean keep) {
		if ("allchar".equals(layer) || "allchr".equals(layer)) {
			Set<String> layerKeys = layerMap.keySet();
			for (String layerKey : layerKeys) {
				TImageDelta layer2 = layerMap.get(layerKey);
				if (layer2.isCharacter()) {
					if (time != 0)
						layer2.setMove(x, y, time, mode, currentTime, keep);
					else
						layer2.setXY(x, y);
				}
			}
		} else {
			if (layerMap.containsKey(layer)) {
				TImageDelta l = layerMap.get(layer);
				l.setMove(x, y, time, mode, currentTime, keep);
			}
		}
	}

	/**
	 * Both paths go through setMoveOffset whatever the time.
	 */
	public void setLayerAnimationMoveOffset2(String layer, int x, int y, int time, int mode, long currentTime, boolean keep) {
		if ("allchar".equals(layer) || "allchr".equals(layer)) {
			Set<String> layerKeys = layerMap.keySet();
			for (String layerKey : layerKeys) {
				TImageDelta layer2 = layerMap.get(layerKey);
				if (layer2.isCharacter()) {
					layer2.setMoveOffset(x, y, time, mode, currentTime, keep);
				}
			}
		} else {
			if (layerMap.containsKey(layer)) {
				TImageDelta l = layerMap.get(layer);
				l.setMoveOffset(x, y, time, mode, currentTime, keep);
			}
		}
	}

	public void setLayerActionMove(String layer, List<String> list, boolean repeat, long currentTime) {
		if (layerMap.containsKey(layer)) {
			TImageDelta l = layerMap.get(layer);
			l.setActionMove(list, repeat, currentTime);
		}
	}

	public void setLayerAnimationScale(String layer, float scale, int time, int mode, long currentTime, boolean keep) {
		setLayerAnimationScale(layer, scale, scale, time, mode, currentTime, keep);
	}

	/**
	 * A time of 0 sets the scale at once; any other time animates it with the given mode.
	 */
	public void setLayerAnimationScale(String layer, float scaleX, float scaleY, int time, int mode, long currentTime, boolean keep) {
		if ("allchar".equals(layer) || "allchr".equals(layer)) {
			Set<String> layerKeys = layerMap.keySet();
			for (String layerKey : layerKeys) {
				TImageDelta layer2 = layerMap.get(layerKey);
				if (layer2.isCharacter()) {
					if (time != 0)
						layer2.setScale(scaleX, scaleY, time, mode, currentTime, keep);
					else
						layer2.setScale(scaleX, scaleY);
				}
			}
		} else {
			if (layerMap.containsKey(layer)) {
				TImageDelta l = layerMap.get(layer);
				if (time != 0)
					l.setScale(scaleX, scaleY, time, mode, currentTime, keep);
				else
					l.setScale(scaleX, scaleY);
			}
		}
	}

	public void setLayerAnimationScale2(String layer, float scale, int time, int mode, long currentTime, boolean keep) {
		setLayerAnimationScale2(layer, scale, scale, time, mode, currentTime, keep);
	}

	/**
	 * Both paths always animate through the timed setScale, even for time 0.
	 */
	public void setLayerAnimationScale2(String layer, float scaleX, float scaleY, int time, int mode, long currentTime, boolean keep) {
		if ("allchar".equals(layer) || "allchr".equals(layer)) {
			Set<String> layerKeys = layerMap.keySet();
			for (String layerKey : layerKeys) {
				TImageDelta layer2 = layerMap.get(layerKey);
				if (layer2.isCharacter()) {
					layer2.setScale(scaleX, scaleY, time, mode, currentTime, keep);
				}
			}
		} else {
			if (layerMap.containsKey(layer)) {
				TImageDelta l = layerMap.get(layer);
				l.setScale(scaleX, scaleY, time, mode, currentTime, keep);
			}
		}
	}

	/**
	 * Same time-0 rule as the move and scale setters: 0 sets the angle at once.
	 */
	public void setLayerAnimationRotate(String layer, int rot, int time, int mode, long currentTime, boolean keep) {
		if ("allchar".equals(layer) || "allchr".equals(layer)) {
			// 匿名レイヤの回転制御
			Set<String> layerKeys = layerMap.keySet();
			for (String layerKey : layerKeys) {
				TImageDelta layer2 = layerMap.get(layerKey);
				if (layer2.isCharacter()) {
					if (time != 0)
						layer2.setRotate(rot, time, mode, currentTime, keep);
					else
						layer2.setRotate(rot);
				}
			}
		} else {
			if (layerMap.containsKey(layer)) {
				TImageDelta l = layerMap.get(layer);
                if (time != 0)
                    l.setRotate(rot, time, mode, currentTime, keep);
                else
                    l.setRotate(rot);
			}
		}
	}

	/**
	 * Both paths always use the timed setRotate.
	 */
	public void setLayerAnimationRotate2(String layer, int rot, int time, int mode, long currentTime, boolean keep) {
		if ("allchar".equals(layer) || "allchr".equals(layer)) {
			// 匿名レイヤの回転制御
			Set<String> layerKeys = layerMap.keySet();
			for (String layerKey : layerKeys) {
				TImageDelta layer2 = layerMap.get(layerKey);
				if (layer2.isCharacter()) {
					layer2.setRotate(rot, time, mode, currentTime, keep);
				}
			}
		} else {
			if (layerMap.containsKey(layer)) {
				TImageDelta l = layerMap.get(layer);
				l.setRotate(rot, time, mode, currentTime, keep);
			}
		}
	}

	/**
	 * A time of 0 sets the opacity at once.
	 */
	public void setLayerAnimationOpacity(String layer, int opacity, int time, int mode, long currentTime, boolean keep) {
		if ("allchar".equals(layer) || "allchr".equals(layer)) {
			Set<String> layerKeys = layerMap.keySet();
			for (String layerKey : layerKeys) {
				TImageDelta layer2 = layerMap.get(layerKey);
				if (layer2.isCharacter()) {
					if (time != 0)
						layer2.setOpacity(opacity, time, mode, currentTime, keep);
					else
						layer2.setOpacity(opacity);
				}
			}
		} else {
			if (layerMap.containsKey(layer)) {
				TImageDelta l = layerMap.get(layer);
				if (time != 0)
					l.setOpacity(opacity, time, mode, currentTime, keep);
				else
					l.setOpacity(opacity);
			}
		}
	}

	/**
	 * Both paths always use the timed setOpacity.
	 */
	public void setLayerAnimationOpacity2(String layer, int opacity, int time, int mode, long currentTime, boolean keep) {
		if ("allchar".equals(layer) || "allchr".equals(layer)) {
			Set<String> layerKeys = layerMap.keySet();
			for (String layerKey : layerKeys) {
				TImageDelta layer2 = layerMap.get(layerKey);
				if (layer2.isCharacter()) {
					layer2.setOpacity(opacity, time, mode, currentTime, keep);
				}
			}
		} else {
			if (layerMap.containsKey(layer)) {
				TImageDelta l = layerMap.get(layer);
				l.setOpacity(opacity, time, mode, currentTime, keep);
			}
		}
	}

	public void setLayerAnimationMoveLoop(String layer, boolean loop) {
		if (layerMap.containsKey(layer)) {
			TImageDelta l = layerMap.get(layer);
			l.setMoveLoop(loop);
		}
	}

	public void setLayerAnimationScaleLoop(String layer, boolean loop) {
		if (layerMap.containsKey(layer)) {
			TImageDelta l = layerMap.get(layer);
			l.setScaleLoop(loop);
		}
	}

	public void setLayerAnimationRotateLoop(String layer, boolean loop) {
		if (layerMap.containsKey(layer)) {
			TImageDelta l = layerMap.get(layer);
			l.setRotateLoop(loop);
		}
	}

	public void setLayerAnimationOpacityLoop(String layer, boolean loop) {
		if (layerMap.containsKey(layer)) {
			TImageDelta l = layerMap.get(layer);
			l.setOpacityLoop(loop);
		}
	}

	public void setAnim(String layer, String file, int opacity, String count) {
		if (layerMap.containsKey(layer)) {
			TImageDelta l = layerMap.get(layer);
			l.setAnim(file, opacity, count);
		}
	}

	public void stopAnim(String layer) {
		if (layerMap.containsKey(layer)) {
			TImageDelta l = layerMap.get(layer);
			l.stopAnim();
		}
	}

	public void setLayerShake(String layer, int sx, int sy, int sxi, int syi, int time, long currentTime) {
		// For "camera" only the parameters are stored in script state; tick reads them each frame
		// and computes the offset there.
		if ("camera".equals(layer))
			avg.localdata.script.setCameraShake(sx, sy, sxi, syi, time);
		else if (layerMap.containsKey(layer)) {
			TImageDelta l = layerMap.get(layer);
			l.setShake(sx, sy, sxi, syi, time, currentTime);
		}
	}

	public void setLayerQuake(String layer, int sx, int sy, int si, int time, long currentTime) {
		// Stored the same way as the camera shake and read by tick's quake block.
		if ("camera".equals(layer)){
			avg.localdata.script.setCameraQuake(sx, sy, si, time);
		}
		else if (layerMap.containsKey(layer)) {
			TImageDelta l = layerMap.get(layer);
			l.setQuake(sx, sy, si, time, currentTime);
		}
	}

	public void stopLayerShake(String layer) {
		if (layerMap.containsKey(layer)) {
			TImageDelta l = layerMap.get(layer);
			l.stopShake();
		}
	}

	public void stopLayerAnimationMove(String layer) {
		stopLayerAnimationMove(layer, false);
	}
	public void stopLayerAnimationMove(String layer, boolean end) {
		if (layerMap.containsKey(layer)) {
			TImageDelta l = layerMap.get(layer);
			l.stopMove(end);
		}
	}

	public void stopLayerAnimationScale(String layer) {
		stopLayerAnimationScale(layer, false);
	}

	public void stopLayerAnimationScale(String layer, boolean end) {
		if (layerMap.containsKey(layer)) {
			TImageDelta l = layerMap.get(layer);
			l.stopScale(end);
		}
	}

	public void stopLayerAnimationRotate(String layer) {
		stopLayerAnimationRotate(layer, false);
	}
	public void stopLayerAnimationRotate(String layer, boolean end) {
		if (layerMap.containsKey(layer)) {
			TImageDelta l = layerMap.get(layer);
			l.stopRotate(end);
		}
	}

	public void stopLayerAnimationOpacity(String layer) {
		stopLayerAnimationOpacity(layer, false);
	}

	public void stopLayerAnimationOpacity(String layer, boolean end) {
		if (layerMap.containsKey(layer)) {
			TImageDelta l = layerMap.get(layer);
			l.stopOpacity(end);
		}
	}

	public void stopLayerAnimationAll(String layer) {
		stopLayerAnimationAll(layer, false);
	}

	public void stopLayerAnimationAll(String layer, boolean end) {
		// "all" and "camera" stop the camera: the shake and quake times become -1, which tick
		// treats as off, and both queues are cleared. With end true, the interpolated camera is
		// written to script state, so it stays where it stopped. With end false, the next tick
		// copies the script values, which already hold the last setCamera target, so the camera
		// jumps there.
		if("all".equals(layer) || "camera".equals(layer)){
			avg.localdata.script.setCameraSTime(-1);
			avg.localdata.script.setCameraQTime(-1);
			tCameraMove.clear();
			tCameraScale.clear();
			if(end){
				avg.localdata.script.setCameraX(cameraX);
				avg.localdata.script.setCameraY(cameraY);
				avg.localdata.script.setCameraScale(cameraScale);
			}
		}

		// Then "all" stops every layer, "allchar"/"allchr" only the character layers, and any
		// other name one layer.
		if ("all".equals(layer)) {
			Set<String> layerKeys = layerMap.keySet();
			for (String layerKey : layerKeys) {
				TImageDelta l = layerMap.get(layerKey);
				l.stopAnimation(end);
			}
		} else if ("allchar".equals(layer) || "allchr".equals(layer)) {
			Set<String> layerKeys = layerMap.keySet();
			for (String layerKey : layerKeys) {
				TImageDelta l = layerMap.get(layerKey);
				if(l.isCharacter()){
					l.stopAnimation(end);
				}
			}
		} else {
			if (layerMap.containsKey(layer)) {
				TImageDelta l = layerMap.get(layer);
				l.stopAnimation(end);
			}
		}
	}

	public void setLayerSnow(String layer, int max) {
		if (layerMap.containsKey(layer)) {
			TImageDelta l = layerMap.get(layer);
			l.setSnow(max);
		}
	}

	/**
	 * False for names not in the map.
	 */
	public boolean isLayerCharacter(String layer){
		if (layerMap.containsKey(layer)) {
			TImageDelta l = layerMap.get(layer);
			return l.isCharacter();
		}
		return false;
	}

	/**
	 * Replaces saveBuf's contents with one "set" command per layer, such as "set bg bg01 0 0
	 * 1.000000 1.000000 0 255 10", with " chr" appended for characters. Locale.US keeps '.' as the
	 * decimal point. HashMap iteration order means the lines come in no particular order.
	 */
	void tempSave(List<String> saveBuf){
        saveBuf.clear();
		Set<String> layerKeys = layerMap.keySet();
		for (String layerKey : layerKeys) {
			TImageDelta l = layerMap.get(layerKey);
			String f  = l.getFilename();
			TPoint xy = l.getXY();
			TFPoint scale  = l.getScale();
			int rotate  = l.getRotate();
			int opacity  = l.getOpacity();
			int order  = l.getOrder();
			String ischr = l.isCharacter() ? " chr" : "";
			// 1:レイヤ名 2:ファイル名 3:座標X 4:座標Y 5:Scale(Float) 6:回転 7:透過 8:重なり順 9:chr判定 
			saveBuf.add(String.format(Locale.US, "set %s %s %d %d %f %f %d %d %d"+ischr, layerKey, f, xy.x, xy.y, scale.x, scale.y, rotate, opacity, order));
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// TCamera
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void clearCamera(){
		cameraX = 0;
		cameraY = 0;
		cameraOffsetX = 0;
		cameraOffsetY = 0;
		cameraScale = 1f;
        tCameraMove.clear();
        tCameraScale.clear();
	}

	/**
	 * The move starts from the script's stored position, which is the previous target, not from
	 * the currently interpolated camera, and any queued move is dropped. The target is written to
	 * script state at once, so the next setCamera starts from it. With time 0 the segment ends
	 * when it starts, and tick drops it on the next frame.
	 */
	public void setCamera(int x, int y, float scale, int time, long currentTime) {
		int sx, sy;
		float s ;
		sx = avg.localdata.script.getCameraX();
		sy = avg.localdata.script.getCameraY();
		s = avg.localdata.script.getCameraScale();
        tCameraMove.clear();
        tCameraScale.clear();
        tCameraMove.add(new TPoint(sx,sy), new TPoint(x,y), time, currentTime);
        tCameraScale.add(s, scale, time, currentTime);

		avg.localdata.script.setCameraX(x);
		avg.localdata.script.setCameraY(y);
		avg.localdata.script.setCameraScale(scale);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// TOrder
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void changeLayerOrder(String layer, int z) {
		//レイヤ名が登録されているかチェック
		if (layerMap.containsKey(layer)) {
			// set appends the name to level z's list, so the layer is drawn on top of that level;
			// unknown names change nothing.
			TImageDelta l = layerMap.get(layer);
			// レイヤオーダーを直接変更
			l.setLevel(z);
			layerOrder.set(layer, z);
		}
	}

	public void frontLayerOrder(String layer) {
		// Moves the name to the end of its own level's list, so it is drawn last there; its level
		// is unchanged, and unknown names are ignored.
		layerOrder.toFront(layer);
	}

	public void backLayerOrder(String layer) {
		// Moves the name to the start of its level's list, so it is drawn first there.
		layerOrder.toBack(layer);
	}

	/**
	 * Debug listing with one entry per level in ascending order, such as "Keys:10'bg,chara,".
	 */
	List<String> getSortedOrder() {
		List<String> result = new ArrayList<String>();

		for(Integer i : layerOrder.keys()) {
           StringBuilder orderName = new StringBuilder("Keys:"+String.valueOf(i) + "'");

		   for(String layerName: layerOrder.layerOrder.get(i)){
			   orderName.append(layerName);
			   orderName.append(",");
		   }

           result.add(orderName.toString());
        }
		return result;
	}

	/**
	 * Groups layer names by z level in a SparseArray and keeps a TreeSet of the levels for ordered
	 * iteration; the set is rebuilt lazily when renew is set. A level whose list becomes empty
	 * stays in the table and is iterated with nothing to draw.
	 */
	class LayerOrder {
		private final SparseArray<List<String>> layerOrder = new SparseArray<List<String>>();
		private final Set<Integer> keySet = new TreeSet<Integer>();
		private boolean renew = false;

		private void clear() {
			layerOrder.clear();
			renew = true;
		}

		/**
		 * Removing first keeps each name in a single level. The name is appended, so it lands
		 * above existing names at that level; renew is set when a new level is created.
		 */
		void set(String layerName, int z) {
			// 同じ名前のレイヤーがあった場合は削除してから登録する
			remove(layerName);

			List<String> names = layerOrder.get(z);
			if (names == null) {
				names = new ArrayList<String>();
				layerOrder.put(z, names);
				renew = true;
			}
			names.add(layerName);
		}

		/**
		 * Stops at the first match, which is enough because set keeps names unique.
		 */
		private void remove(String deleteName) {
			for (int i = 0; i < layerOrder.size(); i++) {
				List<String> names = layerOrder.valueAt(i);
				for (int k = 0; k < names.size(); k++) {
					String layerName = names.get(k);
					if (deleteName.equals(layerName)) {
						// 指定したレイヤ名が見つかったら、削除して終わり
						names.remove(k);
						renew = true;
						return;
					}
				}
			}
		}

		private void toFront(String layerName) {
			for (int i = 0; i < layerOrder.size(); i++) {
				List<String> names = layerOrder.valueAt(i);
				int idx = names.indexOf(layerName) ;
				if( idx != -1 ){
					names.remove(idx);
					names.add(layerName);
					return;
				}
			}
		}

		private void toBack(String layerName) {
			for (int i = 0; i < layerOrder.size(); i++) {
				List<String> names = layerOrder.valueAt(i);
				int idx = names.indexOf(layerName) ;
				if( idx != -1 ){
					names.remove(idx);
					names.add(0, layerName);
					return;
				}
			}
		}

		/**
		 * Rebuilds the sorted level set only after a change flagged by renew; otherwise it returns
		 * the cached set, which callers iterate directly.
		 */
		private Set<Integer> keys() {
			if (renew)
			{
                renew = false ;
				keySet.clear();
		           for (int i = 0; i < layerOrder.size(); i++) {
		 			  	keySet.add(layerOrder.keyAt(i));
		           }
			}
			return keySet;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// TAction
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private class TAction<T>{
		private List<TCommand> command;
		private boolean loop;

		private class TCommand {
			T start;
			T end;
			long startTime, endTime;
			TCommand(T _start, T _end, long _startTime, long _endTime){
				start = _start;
				end = _end;
				startTime = _startTime;
				endTime = _endTime;
			}
		}

		private TAction() {
			command = new ArrayList<TCommand>();
		}

		/**
		 * Segments chain back to back. With an empty queue at 1000 ms, a time of 500 gives 1000 to
		 * 1500; a following add of 300 gives 1500 to 1800, whatever currentTime is then.
		 */
		private void add(T start, T end, int time, long currentTime){
			long _startTime = currentTime;
			if(command.size() != 0){
				_startTime = command.get(command.size()-1).endTime;
			}
			TCommand cmd = new TCommand(start, end, _startTime, _startTime + time);
			command.add(cmd);
		}

		/**
		 * Returns null on an empty queue, so callers check isAction first.
		 */
		private TCommand get(){
			if(command.size() == 0){
				return null;
			}
			return command.get(0);
		}

		private TCommand getLast(){
			if(command.size() == 0){
				return null;
			}
			return command.get(command.size()-1);
		}

		/**
		 * With loop set, the finished head is re-queued after the last segment, shifted by the
		 * whole cycle length. Segments 0-500 and 500-800 give a length of 800, so the head returns
		 * as 800-1300. Without loop it is just dropped.
		 */
		private void next(){
			if(command.size() == 0){
				return;
			}

	   		TCommand cmd = command.get(0);
			command.remove(0);
			if(loop){
				long length, _startTime;
				_startTime = cmd.startTime;
				if(command.size() != 0){
					length = command.get(command.size()-1).endTime - _startTime;
				}
				else {
					length = cmd.endTime - _startTime;
				}
				cmd.startTime = cmd.startTime  + length;
				cmd.endTime = cmd.endTime  + length;
				command.add(cmd);
			}
		}

		/**
		 * Shifts every segment so the head starts at currentTime, keeping their spacing. The queue
		 * must not be empty, as get(0) is read unguarded.
		 */
		private void refresh(long currentTime){
			// 再設定

			// 最初の命令の開始時間を基準にしてシフト
			long relativeTime = currentTime - command.get(0).startTime;
			for(TCommand c:command){
				c.startTime += relativeTime;
				c.endTime += relativeTime;
			}
		}

		/**
		 * Also turns looping off.
		 */
		private void clear(){
			command.clear();
			loop = false;
		}

		private boolean isAction() {
			return (command.size() != 0);
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// for Screen Shot
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void makeScreenShot(String fn){
		Canvas c;
		Rect r1, r2;
		BitmapFactory.Options opt;
		int w = (int)avg.tScreenStatus.canvasWidth;
		int h = (int)avg.tScreenStatus.canvasHeight;
		opt = new BitmapFactory.Options();
		opt.inScaled = false;
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap img = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		c = new Canvas(img);

		// backImage
		r2 = new Rect(0, 0, w, h);
		c.drawBitmap(backImage, null, r2, null);
		// MessageGamma
		avg.tMessageGamma.renderMessageView(c);
		// Select
		avg.tSelect.setDrawingCacheEnabled(false);
		// Turning the cache off and on discards the old cache, so getDrawingCache builds a fresh
		// one from the current state.
		avg.tSelect.setDrawingCacheEnabled(true);
		// Only the surface rectangle of the selection view's cache is cut out, then stretched to
		// canvas size to match backImage.
		r1 = new Rect(avg.tScreenStatus.left, avg.tScreenStatus.top,
				avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth,
				avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight);
		r2 = new Rect(0, 0, w, h);
		c.drawBitmap(avg.tSelect.getDrawingCache(), r1, r2, null);

		// Storage
		avg.tStorageBeta.putStorageJpegDataPath(fn, img);
		img.recycle();
	}

	/**
	 * Same composite as makeScreenShot, but written as a JPEG at quality 86 into a screenshots
	 * folder under the app cache. The name is img followed by a yyyyMMddHHmmss timestamp, so two
	 * calls in the same second write to the same file. An IOException is logged, and the File is
	 * returned anyway.
	 */
	public File makeScreenShot2(){
		Canvas c;
		Rect r1, r2;
		BitmapFactory.Options opt;
		int w = (int)avg.tScreenStatus.canvasWidth;
		int h = (int)avg.tScreenStatus.canvasHeight;
		opt = new BitmapFactory.Options();
		opt.inScaled = false;
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap img = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		c = new Canvas(img);

		// backImage
		r2 = new Rect(0, 0, w, h);
		c.drawBitmap(backImage, null, r2, null);

		// MessageGamma
		avg.tMessageGamma.renderMessageView(c);
		// Select
		avg.tSelect.setDrawingCacheEnabled(false);
		avg.tSelect.setDrawingCacheEnabled(true);
		r1 = new Rect(avg.tScreenStatus.left, avg.tScreenStatus.top,
				avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth,
				avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight);
		r2 = new Rect(0, 0, w, h);
		c.drawBitmap(avg.tSelect.getDrawingCache(), r1, r2, null);

		// Storage

		File cacheDir = new File(avg.getCacheDir(),"screenshots");
		//ディレクトリがなければ作成
		if (!cacheDir.exists()) cacheDir.mkdirs();
		File file = new File(cacheDir, "img"+
				new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()))+
				".jpg");
		try {
			OutputStream outputStream = new FileOutputStream(file);
			img.compress(Bitmap.CompressFormat.JPEG, 86, outputStream);
			outputStream.close();

		} catch (IOException e) {
			LogUtil.log("IOException:"+e);
		}

		img.recycle();

		return file;
	}

	/**
	 * The thumbnail is one sixth of the canvas size times magnification: 1280x720 at magnification
	 * 1.5 gives 320x180. When avg.tmovie2 is set, its thumbnail is drawn first, and backImage goes
	 * over it; onDraw clears backImage to transparent in that case.
	 */
	public void makeThumbnail(String fn){
		Canvas c;
		Rect r1, r2;
		BitmapFactory.Options opt;
		// Thumbnail get
		int w = (int)(avg.tScreenStatus.canvasWidth * avg.tScreenStatus.magnification / 6);
		int h = (int)(avg.tScreenStatus.canvasHeight * avg.tScreenStatus.magnification / 6);
		opt = new BitmapFactory.Options();
		opt.inScaled = false;
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap img = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		c = new Canvas(img);

		// tMovie
		if(avg.tmovie2 != null){
			Bitmap bmp = avg.tmovie2.getThumbnail();
			if(bmp != null){
				r2 = new Rect(0, 0, w, h);
				c.drawBitmap(bmp, null, r2, null);
				// The movie thumbnail bitmap is recycled once drawn.
				bmp.recycle();
			}
		}

		// backImage
		r2 = new Rect(0, 0, w, h);
		c.drawBitmap(backImage, null, r2, null);

		// MessageGamma
		avg.tMessageGamma.renderMessageView(c);
		// Select
		avg.tSelect.setDrawingCacheEnabled(false);
		avg.tSelect.setDrawingCacheEnabled(true);
		r1 = new Rect(avg.tScreenStatus.left, avg.tScreenStatus.top,
				avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth,
				avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight);
		r2 = new Rect(0, 0, w, h);
		c.drawBitmap(avg.tSelect.getDrawingCache(), r1, r2, null);

		// Storage
		avg.tStorageBeta.putStorageJpegSavePath(fn, img);
		img.recycle();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// WipeView
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private class WipeView extends View{
		private Bitmap currentImage = null;
		private Canvas currentCanvas = null;
		private int[] currentPixels = null;
		private short[] maskPixels = null;
		private BitmapDrawable currentDrawable = null;
		private Avg avg;
		private Paint paint;
		private boolean maskSizeFull;
		private int opacity;

		/**
		 * Starts hidden; setWipe shows it and destroy hides it again.
		 */
		private WipeView(Context context) {
			super(context);
			avg = (Avg) context;
			avg.addContentView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			setVisibility(View.INVISIBLE);
	        paint = new Paint();
			paint.setColor(Color.TRANSPARENT);
		}

		/**
		 * Allocates the snapshot bitmap at canvas size with the same surface bounds as
		 * backDrawable, so both are scaled the same way.
		 */
		private void initialize(){
			currentImage = Bitmap.createBitmap(
					(int)avg.tScreenStatus.canvasWidth,
					(int)avg.tScreenStatus.canvasHeight,
					Bitmap.Config.ARGB_8888);
		    currentCanvas = new Canvas(currentImage);
		    currentDrawable = new BitmapDrawable(avg.getResources(), currentImage);
		    currentDrawable.setAntiAlias(true);
		    currentDrawable.setBounds(avg.tScreenStatus.left,
		    		avg.tScreenStatus.top,
		    		(avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth),
		    		(avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight)
			);
		}

		private void create() {
	    }

		/**
		 * Keeps the bitmap for reuse but drops the pixel and mask arrays; makePixels and setMask
		 * allocate them again for the next mask wipe.
		 */
		private void destroy() {
			currentPixels = null;
			maskPixels = null;
			setVisibility(View.INVISIBLE);
		}

	    public void recycle() {
			if(currentImage != null){
				currentImage.recycle();
				currentImage = null;
			}
			if(currentDrawable != null){
				if(currentDrawable.getBitmap() != null){ //recycledを再チェック
					currentDrawable.getBitmap().recycle();
				}
				currentDrawable = null;
			}
		}

		private void setImage(Bitmap bmp) {
			create();
			// The last snapshot is cleared first, or it shows through transparent parts of this one.
			currentImage.eraseColor(Color.TRANSPARENT);
			currentCanvas.drawBitmap(bmp, 0, 0, null);
		}

		/**
		 * Copies the snapshot into currentPixels with row stride canvasWidth, so mask rendering
		 * can rewrite alpha directly; the array is reused until destroy clears it.
		 */
		private void makePixels(){
			if(currentPixels == null)
				currentPixels = new int[
				(int)avg.tScreenStatus.canvasWidth *
				(int)avg.tScreenStatus.canvasHeight];
			currentImage.getPixels(currentPixels, 0,
					(int)avg.tScreenStatus.canvasWidth,
					0, 0,
					(int)avg.tScreenStatus.canvasWidth,
					(int)avg.tScreenStatus.canvasHeight);
		}

		/**
		 * Loads the rule image and keeps its lowest byte per pixel. A rule exactly the canvas size
		 * is used at full resolution with values 0 to 255. Any other size is read from its
		 * top-left corner at half the canvas size, with values halved to 0 to 127, and each entry
		 * then covers a 2x2 block. maskSizeFull records which case applies, for tick.
		 */
		private void setMask(String mask) {
			Bitmap img = avg.tStorageBeta.loadImage("rule", mask);
			if(img.getWidth() == (int)avg.tScreenStatus.canvasWidth &&
					img.getHeight() == (int)avg.tScreenStatus.canvasHeight){
				int[] maskPixelsInt = new int[
				(int)avg.tScreenStatus.canvasWidth *
				(int)avg.tScreenStatus.canvasHeight];
				img.getPixels(maskPixelsInt, 0,
						(int)avg.tScreenStatus.canvasWidth,
						0, 0,
						(int)avg.tScreenStatus.canvasWidth,
						(int)avg.tScreenStatus.canvasHeight);
				if((maskPixels == null) ||
						(maskPixels.length != (int)avg.tScreenStatus.canvasWidth *
						(int)avg.tScreenStatus.canvasHeight))
					maskPixels = new short[
							(int)avg.tScreenStatus.canvasWidth *
							(int)avg.tScreenStatus.canvasHeight];
				for(int i = 0; i < maskPixelsInt.length; i++) {
					// For example, a pixel 0xff808080 stores 0x80, which is 128.
					maskPixels[i] = (short)(maskPixelsInt[i] & 0xff);
				}
				maskSizeFull = true;
			}
			else {
				int[] maskPixelsInt = new int[
				((int)avg.tScreenStatus.canvasWidth / 2) *
				((int)avg.tScreenStatus.canvasHeight / 2)];
				img.getPixels(maskPixelsInt, 0,
						(int)avg.tScreenStatus.canvasWidth / 2,
						0, 0,
						(int)avg.tScreenStatus.canvasWidth / 2,
						(int)avg.tScreenStatus.canvasHeight / 2);
				if((maskPixels  == null) ||
						(maskPixels.length != ((int)avg.tScreenStatus.canvasWidth / 2) *
						((int)avg.tScreenStatus.canvasHeight / 2)))
					maskPixels = new short[
							((int)avg.tScreenStatus.canvasWidth / 2) *
							((int)avg.tScreenStatus.canvasHeight / 2)];
				int width = (int)avg.tScreenStatus.canvasWidth / 2;
				int height = (int)avg.tScreenStatus.canvasHeight / 2;
				int offset = 0;
				for(int y = 0; y < height; y++){
					int idx = offset;					
					for(int x = 0; x < width; x++){
						// Halving maps 0xff to 127 and 0x80 to 64.
						maskPixels[idx] = (short)((maskPixelsInt[idx] & 0xff) >> 1);
						idx++;
					}
					offset += width;
				}
				maskSizeFull = false;
			}
			img.recycle();
		}

		private void setOpacity(int opa) {
			opacity = opa;
		}

		/**
		 * Fades every 2x2 block whose mask value has been reached. Alpha drops by 16 per step past
		 * that value, so 5 steps past gives 255 - 80 = 175, and from 16 steps on the block is
		 * cleared. At exactly the mask value alpha is 255, and the pixels are left unchanged.
		 */
		private void renderMask(int time) {
			// 1/2サイズのマスクを参照し、2x2ピクセル単位でアルファを書き換える
			int maskIndex;

			int fullWidth;
			int fullHeight;
			int pixelIndex;

			maskIndex = 0;
			pixelIndex = 0;

			fullWidth = (int)avg.tScreenStatus.canvasWidth;
			fullHeight = (int)avg.tScreenStatus.canvasHeight;
			int halfWidth = fullWidth / 2;
			int halfHeight = fullHeight / 2;
			for(int y = 0; y < halfHeight; y++){
				for(int x = 0; x < halfWidth; x++){
					int maskValue = maskPixels[maskIndex];
					if(maskValue >= 0 && maskValue <= time){
						int alpha = 0xff - ((time - maskValue) * WipeMaskCountPitch);
						if(alpha <= 0){
							// Marks the entry as finished so later frames skip it; the maskValue >= 0
							// test relies on -1 meaning done.
							maskPixels[maskIndex] = -1;
							currentPixels[pixelIndex] = 0x00000000;
							currentPixels[pixelIndex +    1 ] = 0x00000000;
							currentPixels[pixelIndex + fullWidth] = 0x00000000;
							currentPixels[pixelIndex + fullWidth + 1] = 0x00000000;
						}
						else if(alpha < 0xff) {
							currentPixels[pixelIndex] = (alpha << 24) | (currentPixels[pixelIndex] & 0x00ffffff);
							currentPixels[pixelIndex + 1] = (alpha << 24) | (currentPixels[pixelIndex + 1] & 0x00ffffff);
							currentPixels[pixelIndex + fullWidth] = (alpha << 24) | (currentPixels[pixelIndex + fullWidth] & 0x00ffffff);
							currentPixels[pixelIndex + fullWidth + 1] = (alpha << 24) | (currentPixels[pixelIndex + fullWidth + 1] & 0x00ffffff);
						}
					}
					maskIndex++;
					// Each mask entry advances two pixels, and the extra fullWidth at the end of
					// each row skips the second pixel row of the pair. With fullWidth 8, the first
					// row of blocks ends at index 8 and the next row starts at 16.
					pixelIndex += 2;
				}
				pixelIndex += fullWidth;
			}
			currentImage.setPixels(currentPixels, 0,
					(int)avg.tScreenStatus.canvasWidth,
					0, 0,
					(int)avg.tScreenStatus.canvasWidth,
					(int)avg.tScreenStatus.canvasHeight);
			currentCanvas.drawPoint(0, 0, paint);
		}

		/**
		 * Full-resolution version, in which mask and pixel indexes match one to one. Alpha falls
		 * by 256/vague per step past the mask value, so with vague 64 a pixel 16 steps past has
		 * 255 - 64 = 191, and it is cleared from 64 steps on.
		 */
		private void renderMask(int time, int vague){
			int pixelsmax;

			pixelsmax = maskPixels.length;
			for(int x = 0; x < pixelsmax; x++){
				int maskValue = maskPixels[x];
				if(maskValue >= 0 && maskValue < time){
					int alpha = 255 - (((time - maskValue)<<8)/vague);
					if(alpha <= 0){
						maskPixels[x] = -1;
						currentPixels[x] = 0x00000000;
					}
					else if(alpha < 255) {
						currentPixels[x] = (alpha << 24) | (currentPixels[x] & 0x00ffffff);
					}
				}
			}
			currentImage.setPixels(currentPixels, 0,
					(int)avg.tScreenStatus.canvasWidth,
					0, 0,
					(int)avg.tScreenStatus.canvasWidth,
					(int)avg.tScreenStatus.canvasHeight);
			currentCanvas.drawPoint(0, 0, paint);
		}

		@Override
	    protected void onDraw(Canvas canvas) {
	        super.onDraw(canvas);
	        if(currentDrawable != null){
				currentDrawable.setAlpha(opacity);
				currentDrawable.draw(canvas);
			}
	    }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // ICON
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private IconView iconView;

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //ツールバーView
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private class IconView extends View{
    	private Avg avg;
		private Bitmap imageAuto;
		private Bitmap imageSkip;
		private int mode;

		public IconView(Context context) {
            super(context);
            avg = (Avg) context;
			// Added to avg.frameLayout directly, rather than through addContentView as the other
			// views are.
			avg.frameLayout.addView(this, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            imageAuto = avg.tStorageBeta.loadImage("icon_auto");
            imageSkip = avg.tStorageBeta.loadImage("icon_skip");
            mode = TCanvas.ModeOff;
            setVisibility(View.INVISIBLE);
        }

		/**
		 * ModeOff hides the view; any other mode shows it and redraws.
		 */
		private void setMode(int m) {
			mode = m;
			if(mode == TCanvas.ModeOff)
				setVisibility(View.INVISIBLE);
			else
				setVisibility(View.VISIBLE);
			invalidate();
		}

	    @Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			Bitmap image = null;
			BitmapDrawable d = null;
			if(mode == TCanvas.ModeSkip){
				image = imageSkip;
				d = new BitmapDrawable(avg.getResources(), image);
			}
			else if(mode == TCanvas.ModeAuto){
				image = imageAuto;
				d = new BitmapDrawable(avg.getResources(), image);
			}
			if(d != null){
				d.setAntiAlias(true);
				int width = (int)(image.getWidth() * avg.tScreenStatus.magnification);
				int height = (int)(image.getHeight() * avg.tScreenStatus.magnification);
				// The right and bottom edges line up with the surface's: an icon 64 wide at
				// magnification 2, on a surface from x 0 to 1280, starts at x 1152.
				int left = avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth - (int)(image.getWidth() * avg.tScreenStatus.magnification);
				int top = avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight - (int)(image.getHeight() * avg.tScreenStatus.magnification);
				d.setBounds(left, top,
						left + width,
						top  + height
				);
				d.draw(canvas);
			}
		}
    }

    /**
     * Must run before setIconMode, which otherwise finds iconView null.
     */
    public void initializeIconView() {
		iconView = new IconView(avg);
	}

	public void setIconMode(int mode) {
		iconView.setMode(mode);
	}

}
