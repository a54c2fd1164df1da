/*
 * Keeps the message windows keyed by integer ID, tracks which one is selected, and forwards script
 * commands to it. Most commands take an ID that first becomes the current window unless it is
 * negative, then act on that window only if it exists. tick runs each frame: it advances every
 * window by elapsed time, or flushes it in skip mode, and counts the auto-advance wait. A separate
 * face layer holds one face image above the windows, so setParentView must run before the face and
 * visibility calls. Save data stores every window plus the current ID and is restored through
 * initialize and createWindow.
 */
package jp.garrerix.oshilove;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// メッセージレイヤーの管理をするクラス
class TMessageGamma extends TMessageLayout {
	/**
	 * SparseArray keeps its keys sorted, so index loops visit the windows in ascending ID order.
	 */
	private final SparseArray<TMessageWindow> windowList = new SparseArray<>(); // キーは窓ID
	private int currentWindowId; // 現在選択されている窓の ID
	private FrameLayout faceView;
	private TMessageConfig tMessageConfig;

	/**
	 * 0 means no frame has run yet.
	 */
	private long lastTime = 0;
	/**
	 * Milliseconds a window has spent in WaitAfterFinish, counted while no voice plays; reset to 0
	 * on any tick where no window is still counting.
	 */
	private long autoTime = 0;
	// 1文字の表示時間(ms)。TData.MesSpeedSlow/Normal/Fast の順(Fastは一度に表示)
	private static final int[] MesSpeedTime = {80, 30, 0};
	
	private ImageView faceImageView=null;
	
	TMessageGamma(Avg avg) {
		super(avg);
		
		// The config must load first, because initialize creates window 0 from it.
		loadConfig();
		initialize();
	}
	
	void loadConfig() {
		// コンフィグロード
		tMessageConfig = new TMessageConfig(avg);
	}

	/**
	 * This layer fills the parent. The face layer is added after it, so it draws on top; it is
	 * sized to the scaled canvas and offset by the screen's left and top margins.
	 */
	void setParentView(FrameLayout base) {
		FrameLayout.LayoutParams lpt = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,Gravity.NO_GRAVITY);
		base.addView(this, lpt);

		faceView = new FrameLayout(avg);
		lpt = new LayoutParams(getScaled(avg.tScreenStatus.canvasWidth), getScaled(avg.tScreenStatus.canvasHeight), Gravity.NO_GRAVITY);
		lpt.leftMargin = avg.tScreenStatus.left;
		lpt.topMargin = avg.tScreenStatus.top;
		base.addView(faceView, lpt);
	}

	/**
	 * Called once per frame. diffTime is the gap since the last call; the very first call, while
	 * lastTime is still 0, gets 0.
	 */
	void tick() {
		long nowTime = System.currentTimeMillis();
		int diffTime = (lastTime == 0) ? 0 : (int)(nowTime - lastTime);
		lastTime = nowTime;
		// getMessageSpeed must return 0, 1 or 2 to index this table.
		int mesSpeed = MesSpeedTime[avg.globaldata.environment.getMessageSpeed()];
		boolean no_target = true; // falseのときAUTOの待機時間を進める
		
		for (int i = 0; i < windowList.size(); i++) {
			TMessageWindow item = windowList.valueAt(i);
			int tickStatus;
			// In skip mode, windows are not advanced by time. Any window partway through something
			// is flushed at once, and its wait and voice are cleared; a finished one still ends
			// its fade at once.
			if (avg.isSkip()) {
				tickStatus = item.getTickStatus();
				if (tickStatus != TMessageWindow.None) {
					// #wait待ちとか途中だったら強制的に先に進める
					flash(item, true, false);
					item.clearWait();
					avg.localdata.script.setVoice(null);
					avg.tScript.mesWait = false;
				} else {
					item.tick(0, 0, false);
				}
			} else {
				item.tick(diffTime, mesSpeed, false);
			}
			if (avg.isAuto()) {
				// 音声が再生中でなく、オートメッセージウェイトを超えたときに進める
				tickStatus = item.getTickStatus();
				switch (tickStatus) {
				case TMessageWindow.Wait: {
					item.clearWait();
					break;
				}
				case TMessageWindow.WaitAfterFinish: {
					// In debug mode a playing voice does not hold back auto advance.
					if (!avg.tmediaplayer.isPlayingVoice() || avg.tDebug != null) {
						// The threshold is the auto speed times 30 ms, so a setting of 50 advances
						// the window once about 1500 ms of waiting has built up.
						if( autoTime +diffTime >=  avg.globaldata.environment.getAutoSpeed() * 30) {
							item.clearWait();
							avg.localdata.script.setVoice(null);
							avg.tScript.flashDelay();
						} else {
							// Still short of the threshold, so autoTime keeps growing below.
							no_target = false;
						}
					}

					break;
				}
				}
			}
			
		}
		
		// The count carries over only while some window is still counting. Once a window advances,
		// or none is waiting, it restarts from 0.
		if(no_target){
			autoTime =0;
		}else{
			autoTime+=diffTime;
		}

		if (avg.isSkip()) {
			avg.tScript.flashDelay();
		}
	}

	int flash(boolean messageSkip) {
		return flash(messageSkip, false);
	}

	int flash(boolean messageSkip, boolean init) {
		TMessageWindow tMessageWindow = windowList.get(currentWindowId);
		if (tMessageWindow != null) {
			return flash(tMessageWindow, messageSkip, init);
		}
		// 0を返す
		return TMessageWindow.None;
	}

	/**
	 * Ticks with zero elapsed time until the window stops being Busy; with messageSkip it also
	 * runs past Wait. It returns the first status that matches neither, and passes init to every
	 * tick.
	 */
	private int flash(TMessageWindow item, boolean messageSkip, boolean init) {
		// 状態が1の間、messageSkipなら状態2の間も進め続ける
		int ret;
		do {
			item.tick(0, 0, init);
			ret = item.getTickStatus();
		} while (ret == TMessageWindow.Busy || (messageSkip && ret == TMessageWindow.Wait));
		return ret;
	}

	int getTickStatus() {
		TMessageWindow tMessageWindow = windowList.get(currentWindowId);
		if (tMessageWindow != null) {
			return tMessageWindow.getTickStatus();
		} else {
			return TMessageWindow.None;
		}
	}
	
	/**
	 * Drops every window view and record, then recreates window 0 and selects it.
	 */
	void initialize() {
		removeAllViews();
		for (int i = 0; i < windowList.size(); i++) {
			TMessageWindow item = windowList.valueAt(i);
			item.remove();
		}
		windowList.clear();
		createWindow(0);
	}

	TMessageWindow createWindow(int id) {
		return createWindow(id,true);
	}
	TMessageWindow createWindow(int id,boolean doSelect) {
		// A negative ID means the current window, or 0 if the current ID is itself negative.
		if (id < 0) {
			if (currentWindowId >= 0 ) {
				id = currentWindowId;
			} else {
				id = 0;
			}
		}
		TMessageWindow tMessageWindow = windowList.get(id);
		// An existing window is reused; only a new ID builds a window from the config for that ID.
		if (tMessageWindow == null) {
			tMessageWindow = new TMessageWindow(avg, tMessageConfig.getConfig(id));
			windowList.put(id, tMessageWindow);
			addView(tMessageWindow);
		}
		// With doSelect false the window is created but the selection does not change.
		if(doSelect){
		currentWindowId = id;
		}
		return tMessageWindow;
	}

	/**
	 * Returns the window's show result, or false when no window has this ID; the ID is selected
	 * either way.
	 */
	boolean showWindow(int id, int time) {
		setCurrentWindowId(id);
		TMessageWindow tMessageWindow = windowList.get(currentWindowId);
		if (tMessageWindow != null) {
			return tMessageWindow.show(time);
		}
		return false;
	}

	boolean hideWindow(int id, int time) {
		setCurrentWindowId(id);
		TMessageWindow tMessageWindow = windowList.get(currentWindowId);
		if (tMessageWindow != null) {
			return tMessageWindow.hide(time);
		}
		return false;
	}

	/**
	 * Only windows that are shown get hide, and the selection is left as it is.
	 */
	void hideWindowAll(int time) {
		for (int i = 0; i < windowList.size(); i++) {
			TMessageWindow item = windowList.valueAt(i);
			if (item.isShow()) {
				item.hide(time);
			}
		}
	}

	void setXY(int x, int y) {
		// The cast holds because setParentView adds this layer to a FrameLayout.
		LayoutParams lpt = ((LayoutParams) getLayoutParams());
		lpt.leftMargin = x;
		lpt.topMargin = y;
		lpt.gravity = Gravity.NO_GRAVITY;
		setLayoutParams(lpt);
	}

	void setText(int id, List<String> message, String scriptName, boolean append, int waitId) {
		setCurrentWindowId(id);
		TMessageWindow tMessageWindow = windowList.get(currentWindowId);
		if (tMessageWindow != null) {
			// Pending waits are cleared on all windows, not only the target, before the new text
			// is set.
			clearWait();
			tMessageWindow.setText(message, scriptName, append, waitId);
		}
	}

	void clearText(int id) {
		setCurrentWindowId(id);
		TMessageWindow tMessageWindow = windowList.get(currentWindowId);
		if (tMessageWindow != null) {
			clearWait();
			tMessageWindow.clear();
		}
	}

	void clearWait() {
		for (int i = 0; i < windowList.size(); i++) {
			TMessageWindow item = windowList.valueAt(i);
			item.clearWait();
		}
	}

	void setTextSize(int id, final int textSize) {
		setCurrentWindowId(id);
		TMessageWindow tMessageWindow = windowList.get(currentWindowId);
		if (tMessageWindow != null) {
			tMessageWindow.setTextSize(textSize);
		}
	}

	void setRubyTextSize(int id, final int rubyTextSize) {
		setCurrentWindowId(id);
		TMessageWindow tMessageWindow = windowList.get(currentWindowId);
		if (tMessageWindow != null) {
			tMessageWindow.setRubyTextSize(rubyTextSize);
		}
	}

	void locate(int id, int x, int y) {
		setCurrentWindowId(id);
		TMessageWindow tMessageWindow = windowList.get(currentWindowId);
		if (tMessageWindow != null) {
			tMessageWindow.locate(x, y);
		}
	}

	void locatex(int id, final int x) {
		setCurrentWindowId(id);
		TMessageWindow tMessageWindow = windowList.get(currentWindowId);
		if (tMessageWindow != null) {
			tMessageWindow.locatex(x);
		}
	}

	void locatey(int id, final int y) {
		setCurrentWindowId(id);
		TMessageWindow tMessageWindow = windowList.get(currentWindowId);
		if (tMessageWindow != null) {
			tMessageWindow.locatey(y);
		}
	}

	void cr(int id) {
		setCurrentWindowId(id);
		TMessageWindow tMessageWindow = windowList.get(currentWindowId);
		if (tMessageWindow != null) {
			tMessageWindow.cr();
		}
	}
	
	void setWait(int id, final int waitTime) {
		setCurrentWindowId(id);
		TMessageWindow tMessageWindow = windowList.get(currentWindowId);
		if (tMessageWindow != null) {
			tMessageWindow.setWait(waitTime);
		}
	}

	void setVoice(int id, final String fileName) {
		// A null file name is ignored and leaves the selection unchanged.
		if (fileName != null) {
			setCurrentWindowId(id);
			TMessageWindow tMessageWindow = windowList.get(currentWindowId);
			if (tMessageWindow != null) {
				tMessageWindow.setVoice(fileName);
			}
		}
	}

	TMessageFormat getTMF(int id) {
		// Selects the window like the other commands do, then returns its message format.
		setCurrentWindowId(id);
		return windowList.get(currentWindowId).message;
	}

	void setFace(String file,int x,int y){
		// null clears the face. A name equal to the recorded one keeps the current image and
		// ignores the new x and y.
		if(file == null){
			clearFace();
		}else if(file.equals(avg.localdata.script.getFaceFileName())){
			// 同じファイルなら何もしない
		}else{
			clearFace();
			// The name and position are recorded before loading, so they stay recorded even when
			// the image is missing.
			avg.localdata.script.setFaceFileName(file);
			avg.localdata.script.setFaceX(x);
			avg.localdata.script.setFaceY(y);
		
			Bitmap bitmap = avg.tStorageBeta.loadImage("face",file);

			if (bitmap == null) {
				// A missing image shows a short toast with the file name, and no face is shown.
				Toast.makeText(avg, "file not found: " + file, Toast.LENGTH_SHORT).show();
			} else {
				faceImageView = new ImageView(avg);
				faceImageView.setImageBitmap(bitmap);
				bitmap.getWidth();
				// The image keeps its own size, scaled, and sits at the scaled x and y inside the
				// face layer. The face layer's params are reset to the canvas area each time.
				LayoutParams lpt = new LayoutParams(getScaled(bitmap.getWidth()), getScaled(bitmap.getHeight()));
				lpt.leftMargin = getScaled(x);
				lpt.topMargin = getScaled(y);
				lpt.gravity = Gravity.NO_GRAVITY;
				LayoutParams flp = new LayoutParams(getScaled(avg.tScreenStatus.canvasWidth), getScaled(avg.tScreenStatus.canvasHeight), Gravity.NO_GRAVITY);
				flp.leftMargin = avg.tScreenStatus.left;
				flp.topMargin = avg.tScreenStatus.top;
				
				if(faceView!=null){
					faceView.setLayoutParams(flp);
					faceView.addView(faceImageView, lpt);
					faceView.invalidate();
				}
				    
			}
			
		}
	}
	
	void clearFace(){
		// The recorded name is cleared even when no image is shown, so a later setFace with the
		// same file loads it again.
		avg.localdata.script.setFaceFileName(null);
		// faceImageViewを開放
		if(faceImageView !=null){
			if(faceView!=null){
				faceView.removeView(faceImageView);
			}
			faceImageView.setImageBitmap(null);
			faceImageView = null;
			if(faceView!=null){
				faceView.invalidate();
			}
		}
	}

	/**
	 * INVISIBLE hides both layers but keeps their layout; faceView must already exist from
	 * setParentView.
	 */
	void setUserHide(boolean flag){
		int visibility ;
		if(flag){
			visibility = View.INVISIBLE;
		}else{
			visibility = View.VISIBLE;
		}
		faceView.setVisibility(visibility);
		setVisibility(visibility);
	}
	
	boolean isShow(){
		for (int i = 0; i < windowList.size(); i++) {
			TMessageWindow item = windowList.valueAt(i);
			// どれかが一つでも開いていればtrue
			if(item.isShow()){
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the full state JSON first and, second, a summary of the current window: its plain
	 * text, the selected language, its ID and its message array. Window entries are keyed by the
	 * ID as a string. A JSONException stops filling, and whatever was built so far is returned.
	 */
	Pair<String, String> getSaveData() {
		JSONObject stateJson = new JSONObject();
		JSONObject messageJson = new JSONObject();
		try {
			stateJson.put("currentWindowId", currentWindowId);
			JSONObject window = new JSONObject();
			for (int i = 0; i < windowList.size(); i++) {
				TMessageWindow tMessageWindow = windowList.valueAt(i);
				int keyId = windowList.keyAt(i);
				JSONObject windowData = tMessageWindow.getSaveData();
				window.put(String.valueOf(keyId), windowData);
				// If the current ID has no window, the second JSON stays empty.
				if (keyId == currentWindowId) {
					messageJson.put("plainText", tMessageWindow.message.getPlainText());
					messageJson.put("language", avg.tLanguage.getSelectedLanguage());
					messageJson.put("windowId", keyId);
					messageJson.put("message", windowData.getJSONArray("message"));
				}
			}
			stateJson.put("window", window);
		} catch (JSONException ignore) {
		}
		return new Pair<>(stateJson.toString(), messageJson.toString());
	}

	void setSaveData(String encodeData) {
		// initialize leaves a lone selected window 0. Each saved window is then created, and each
		// creation selects it, so the saved current ID has to be set after the loop.
		initialize();

		try {
			JSONObject obj = new JSONObject(encodeData);
			JSONObject window = obj.getJSONObject("window");
			Iterator<String> keys = window.keys();
			while (keys.hasNext()) {
				String keyId = keys.next();
				JSONObject windowData = window.getJSONObject(keyId);
				TMessageWindow tMessageWindow = createWindow(Integer.parseInt(keyId));
				tMessageWindow.setSaveData(windowData);
			}
			// If parsing fails before this point, the selection is the last window created.
			currentWindowId = obj.getInt("currentWindowId");
		} catch (JSONException ignore) {
		}
		// Runs the current window forward to its next stop with init set, passing through waits.
		flash(true, true);
	}

	TMessageConfig.Config getConfig(int id) {
		return tMessageConfig.getConfig(id);
	}

	/**
	 * Does nothing unless some window is shown. Switching the drawing cache off and on drops the
	 * old cache, so getDrawingCache captures the current state. The message layer's surface area,
	 * starting at the screen's left and top offsets, is stretched over the whole canvas; the face
	 * layer is read from its own origin.
	 */
	public void renderMessageView(Canvas videoLayer) {
		if(isShow()){
		this.setDrawingCacheEnabled(false);
		this.setDrawingCacheEnabled(true);
		Bitmap bitmap = this.getDrawingCache();
		if (bitmap != null) {
			videoLayer.drawBitmap(bitmap,
					new Rect(avg.tScreenStatus.left, avg.tScreenStatus.top, avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth, avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight),
					new Rect(0, 0, videoLayer.getWidth(), videoLayer.getHeight()),
					null
					);
			bitmap.recycle();
		}
		
		faceView.setDrawingCacheEnabled(false);
		faceView.setDrawingCacheEnabled(true);
		Bitmap faceBitmap = faceView.getDrawingCache();
		if (faceBitmap != null) {
			videoLayer.drawBitmap(faceBitmap,
					new Rect(0, 0, avg.tScreenStatus.surfaceWidth, avg.tScreenStatus.surfaceHeight),
					new Rect(0, 0, videoLayer.getWidth(), videoLayer.getHeight()),
					null
					);
			faceBitmap.recycle();
		}
		}
	}

	/**
	 * A negative ID keeps the current selection, so commands can target the current window by
	 * passing a negative ID.
	 */
	void setCurrentWindowId(int id) {
		if (id >= 0) {
			currentWindowId = id;
		}
	}
}
