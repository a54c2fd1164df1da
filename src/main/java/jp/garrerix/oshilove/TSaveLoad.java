/*
 * Runs the game's save and load screen: a list overlay with one row per save slot, slot 0 being
 * the auto save. showSave or showLoad builds the overlay and hands the game loop to tick, which
 * waits one frame, slides the overlay in, and then watches until the overlay is hidden again. Row
 * clicks save, load or delete through the outer methods, and these refresh rows in place. A loaded
 * game is first read into a copy, and only copied into the Avg once the overlay has closed. The
 * phase field is shared by tick and the animation listeners, which move it forward.
 */
package jp.garrerix.oshilove;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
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
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TSaveLoad {
	/**
	 * Formats take a two-digit slot number, so slot 3 becomes "data03.save" and "thumb03.jpg".
	 */
	private static final String SaveFilenameFormat	= "data%02d.save";
	private static final String SaveThumbnailFormat	= "thumb%02d.jpg";

	private static final int PhaseShow		= 0;			// ＳＡＶＥ／ＬＯＡＤ表示
	private static final int PhaseShow1		= 1;			// ＳＡＶＥ／ＬＯＡＤウィンドウ表示１フレーム後
	private static final int PhaseShowWait	= 2;			// アニメーション待ち
	private static final int PhaseTick		= 3;			// 実行可能

	private static final int PhaseLoadDL1	= 4;			// データダウンロード開始
	private static final int PhaseLoadDL2	= 5;			// データダウンロード中
	private static final int PhaseLoadEnd	= 6;			// ロード完了

	private Context context;
	private Avg avg;
	private SaveLoad saveload;
	private TScreenStatus tScreenStatus;
	private FrameLayout frameLayout;
	/**
	 * Current step of tick's state machine, one of the Phase constants; the slide-in listener sets
	 * it to PhaseTick.
	 */
	private int phase;
	/**
	 * Avg phase to go back to when the overlay closes without a load.
	 */
	private int returnPhase;
	/**
	 * Slot marked " new " in the list, the one with the latest timestamp among slots 1 to 50, or
	 * -1 if none of them has a save.
	 */
	private int newIndex;
	/**
	 * Holds the result of a successful load until PhaseLoadEnd applies it; it stays null when
	 * nothing was loaded.
	 */
	LocalData localdata;
	private List<String> downloadList;

	/**
	 * The context must be the Avg activity, because it is cast to Avg here and all through the
	 * class.
	 */
	TSaveLoad (Context context, TScreenStatus tScreenStatus, FrameLayout frameLayout) {
		this.context = context;
		avg = (Avg)context;
		this.tScreenStatus = tScreenStatus;
		this.frameLayout = frameLayout;
	}

	/**
	 * The Avg phase is switched to PSaveLoadTick so that the game loop drives tick while the
	 * overlay is up.
	 */
	public void showSave (int returnPhase) {
		this.returnPhase = returnPhase;
		saveload = new SaveLoad(SaveLoad.ModeSave);
		((Avg)context).setPhase(TStatus.PSaveLoadTick);
		phase = PhaseShow;
	}

	public void showLoad (int returnPhase) {
		this.returnPhase = returnPhase;
		// Cleared so that a load left over from an earlier visit can't be applied when this
		// overlay closes.
		localdata = null;
		saveload = new SaveLoad(SaveLoad.ModeLoad);
		((Avg)context).setPhase(TStatus.PSaveLoadTick);
		phase = PhaseShow;
	}

	/**
	 * Begins the slide-out animation; tick notices the close only once the animation has ended and
	 * the layout is invisible.
	 */
	public void hide () {
		if (saveload != null) {
			saveload.hide();
		}
	}

	public boolean getVisible () {
		return( saveload != null && saveload.getVisibility() );
	}

	/**
	 * Must be called once per frame while the Avg phase is PSaveLoadTick; each case moves the
	 * overlay one step along its life.
	 */
	public void tick () {
		switch (phase) {
			case PhaseShow:
				// Waits one frame before sliding in, since show uses the layout's measured height
				// as the start offset.
				phase = PhaseShow1;
				break;
			case PhaseShow1:
				saveload.show();
				phase = PhaseShowWait;
				break;
			// Stays here until the slide-in listener sets PhaseTick.
			case PhaseShowWait:
				break;
			case PhaseTick:
				// The overlay becomes invisible only in the posted runnable that runs after the
				// slide-out, so this fires after the window has left the screen.
				if (saveload.getVisibility() == false) {
					if (saveload.mode == SaveLoad.ModeSave){
						((Avg)context).setPhase(returnPhase);
						saveload = null;
					} else if (saveload.mode == SaveLoad.ModeLoad){
						// A non-null localdata means load succeeded, so the game restarts from it;
						// otherwise the screen closes as after a save.
						if (localdata != null){
							phase = PhaseLoadEnd;
						} else {
							((Avg)context).setPhase(returnPhase);
							saveload = null;
						}
					}
				}
				break;
			// Replaces the running game's local data with the loaded copy and restarts the script,
			// drawing a black background layer with a 1000 ms fade.
			case PhaseLoadEnd:
				((Avg)context).ttitlemenu.hide();
				((Avg)context).cleanScript2();
				((Avg)context).localdata = localdata.clone();
				((Avg)context).setPhase(TStatus.PScriptLoadStart);
				((Avg)context).tCanvasDelta.clearLayers();
				((Avg)context).tCanvasDelta.setLayer("bg", "black", 0, 0, 1.0f, 0, 255, 0);
				((Avg)context).tCanvasDelta.setWipe("fade",1000);
				if (((Avg)context).tmovie2 != null){
					((Avg)context).tmovie2.loadRestart();
				}
				saveload = null;
				downloadList = null;
				break;
		}
	}

	/**
	 * Writes the save file and its thumbnail for the slot, refreshes the affected rows if the
	 * overlay exists, and then saves the global data.
	 */
	public void save (int index){
		// Slot 0 is the auto save, and it is skipped when the script turns auto save off or memory
		// mode is on.
		if(index == 0){
			if (((Avg)context).localdata.script.getAutoSave() == false
					|| ((Avg)context).isMemorymodeFlag()) {
				return;
			}
		}
		avg.tlog.getLastMessage();
		((Avg)context).tStorageBeta.saveLocalData(((Avg)context).localdata, makeFileName(index));
		((Avg)context).tCanvasDelta.makeThumbnail(makeThumbnailName(index));
		avg.localdata.script.setMessage(null);

		// The auto save never takes the " new " mark; saving over another slot moves the mark, so
		// both the old and the new slot rows are rebuilt.
		if (saveload != null) {
			int oldNewIndex = -1;
			if (index > 0 && index != newIndex) {
				oldNewIndex = newIndex;
				newIndex = index;
			}
			saveload.setItem(index, true);
			if (oldNewIndex != -1) {
				saveload.setItem(oldNewIndex, true);
			}
			saveload.listAdapter.notifyDataSetChanged();
		}

		((Avg)context).tStorageBeta.saveGlobalData();
	}

	/**
	 * Returns false and leaves localdata null when loadLocalData fails; on success the data waits
	 * in localdata until tick reaches PhaseLoadEnd.
	 */
	boolean load(int index){
		// Loads into a clone, so the live game data stays untouched if the read fails.
		localdata = ((Avg)context).localdata.clone();
		boolean result = ((Avg)context).tStorageBeta.loadLocalData(localdata, makeFileName(index));
		if (result == false){
			localdata = null;
		}
		return result;
	}

	/**
	 * Only called from the delete dialog, so saveload is set.
	 */
	private void delete (int index){
		((Avg)context).tStorageBeta.rmSaveFile(makeFileName(index));
		((Avg)context).tStorageBeta.rmSaveFile(makeThumbnailName(index));
		// When the deleted slot held the " new " mark, slots 1 to 50 are searched again for the
		// greatest timestamp string, and newIndex stays -1 if none is left.
		if (index == newIndex) {
			newIndex = -1;
			String lastStamp = "";
			for (int i = 1; i < SaveLoad.SaveFileCount; i++) {
				String fileName = makeFileName(i);
				String timeStamp = ((Avg)context).tStorageBeta.getTimeStampSavePath(fileName);
				if (timeStamp != null && timeStamp.compareTo(lastStamp) > 0) {
					newIndex = i;
					lastStamp = timeStamp;
				}
			}
			if (newIndex != -1) {
				saveload.setItem(newIndex, true);
			}
		}
		// Rebuilds the deleted row, which now reads as an empty slot because its timestamp is
		// gone.
		saveload.setItem(index, true);
		saveload.listAdapter.notifyDataSetChanged();
	}

	String makeFileName(int index){
		// Locale.US keeps the digits ASCII whatever the device locale.
		return String.format(Locale.US, SaveFilenameFormat, index);
	}

	String makeThumbnailName(int index){
		return String.format(Locale.US, SaveThumbnailFormat, index);
	}

	/**
	 * Gives the slot caption: the stored plain text when it was saved in the current language, or
	 * else a lookup through tScriptMessage by file and string key; bad or missing JSON gives null.
	 */
	String jsonToTitle(String json){
		if (json != null) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				String fname = jsonObject.getString("file");
				String str = jsonObject.getString("str");
				String plain = jsonObject.getString("plain");
				int language = jsonObject.getInt("language");

				if (language == avg.tLanguage.getSelectedLanguage() && plain != null) {
					return plain;
				}
				if (fname != null && str != null) {
					return avg.tScriptMessage.get(fname, str);
				}
			} catch (JSONException ignored) {
			}
		}
		return null;
	}

	/**
	 * Gives the preview text: the stored plainText when the saved language matches, or else the
	 * text rebuilt from the saved message array with the config for its window id.
	 */
	String jsonToMessage(String json){
		if (json != null) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				if (avg.tLanguage.getSelectedLanguage() == jsonObject.getInt("language")) {
					return jsonObject.getString("plainText");
				}
				TMessageFormat tMessageFormat = new TMessageFormat(avg);
				tMessageFormat.setConfig(avg.tMessageGamma.getConfig(jsonObject.getInt("windowId")));
				tMessageFormat.setSaveData(jsonObject.getJSONArray("message"));
				tMessageFormat.parse();
				return tMessageFormat.getPlainText();
			} catch (JSONException ignored) {
			}
		}
		return null;
	}

	/**
	 * The overlay itself: a vertical layout with the slot ListView above a close button, filled
	 * with SaveFileCount rows whose list position equals the slot number.
	 */
	private class SaveLoad {
		private static final int CaptionFontSize = 18;
		private static final int MessageFontSize = 14;
		private static final int FontSize = 18;
		private static final int SaveBackgroundColor = 0xe0200000;
		private static final int SaveSelectorColor = 0xe0c04040;
		private static final int LoadBackgroundColor = 0xe0002020;
		private static final int LoadSelectorColor = 0xe040c0c0;
		private static final int FontDisabledColor = 0xff808080;
		private static final int FontEnabledColor = 0xffe0e0e0;
		private static final int DateFontDisabledColor = 0xff008080;
		private static final int DateFontEnabledColor = 0xff00e0e0;
		private static final int ModeSave = 0;
		private static final int ModeLoad = 1;
		/**
		 * Slots 0 to 50; slot 0 is the auto save.
		 */
		private static final int SaveFileCount = 51;

		private LinearLayout layout;
		private ListView listView;
		private ListAdapter listAdapter;
		private TextView button;
		private int mode;
		private int lastSelectIndex;
		private boolean isAnime;

		SaveLoad(int mode) {
			this.mode = mode;
			// Button height is 32 dp on screens of density 2 or more, and 48 pixels below that, so
			// density 3.0 gives 96 and 1.5 gives 48.
			int buttonHeight = TCanvas.getPixelDensity(context) >= 2.0f ?
					(int)(TCanvas.getPixelDensity(context) * 32) : 48;
			layout = new LinearLayout(context);
			FrameLayout.LayoutParams paramsFrame =
					new FrameLayout.LayoutParams( tScreenStatus.surfaceWidth,
							tScreenStatus.surfaceHeight,
							Gravity.LEFT | Gravity.TOP);

			paramsFrame.leftMargin = tScreenStatus.left;
			paramsFrame.topMargin = tScreenStatus.top;

			layout.setLayoutParams(paramsFrame);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setBackgroundColor(mode == ModeSave ? SaveBackgroundColor : LoadBackgroundColor);

			LinearLayout closeLayout = new LinearLayout(context);
			closeLayout.setGravity(Gravity.CENTER);
			closeLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.close_back));
			closeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			// The selector only has a pressed state, so rows are tinted with the mode colour while
			// touched and show nothing otherwise.
			StateListDrawable myShape = new StateListDrawable();
			GradientDrawable gradientDrawable = new GradientDrawable();
			gradientDrawable.setShape(GradientDrawable.RECTANGLE);
			gradientDrawable.setColor(mode == ModeSave ? SaveSelectorColor : LoadSelectorColor);
			myShape.addState(new int[] {android.R.attr.state_pressed},gradientDrawable);

			listAdapter = new ListAdapter(context);
			listView = new ListView(context);
			// The list takes the surface height minus the button strip, so the close button fits
			// below it.
			listView.setLayoutParams(new FrameLayout.LayoutParams( tScreenStatus.surfaceWidth,
					tScreenStatus.surfaceHeight - buttonHeight, Gravity.CENTER));
			listView.setAdapter(listAdapter);
			listAdapter.notifyDataSetChanged();

			listView.setOnItemClickListener(itemClickListener);
			listView.setOnItemLongClickListener(itemLongClickListener);
			listView.setCacheColorHint(Color.TRANSPARENT);
			listView.setSelector(myShape);

			button = new TextView(context);
			button.setBackgroundResource(R.drawable.xml_close_button);
			button.setHeight(buttonHeight);
			// Keeps the 80:48 aspect of the close image: height 48 gives width 80, and 96 gives
			// 160.
			button.setWidth((int)(buttonHeight / 48f * 80));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Clicks during a slide are ignored, so hide can't start twice.
					if(isAnime ==false){
						SaveLoad.this.hide();
					}
				}
			});
			closeLayout.addView(button);

			layout.addView(listView);
			layout.addView(closeLayout);

			frameLayout.addView(layout);


			// the most recent save slot gets the "new" mark
			newIndex = -1;
			// Ties keep the lower slot, since only a strictly greater string replaces the current
			// best.
			String lastStamp = "";
			for (int i = 1; i < SaveFileCount; i++) {
				String fileName = makeFileName(i);
				String timeStamp = ((Avg)context).tStorageBeta.getTimeStampSavePath(fileName);
				if (timeStamp != null) {
					if (timeStamp.compareTo(lastStamp) > 0) {
						newIndex = i;
						lastStamp = timeStamp;
					}
				}
			}

			// Rows are appended in slot order 0 to 50, which changeItem and the click handlers
			// depend on when they treat a position as a slot number.
			for (int i = 0; i < SaveFileCount; i++){
				setItem(i, false);
			}
			// Stays invisible until show's animation starts, so getVisibility is false before it
			// slides in.
			layout.setVisibility(View.INVISIBLE);
			isAnime = false;
		}

		private void show() {
			// Slides down from one layout height above its place to its place in 250 ms; fillAfter
			// keeps the final position.
			TranslateAnimation anime = new TranslateAnimation(0,0,-layout.getHeight(),0);
			anime.setDuration(250);
			anime.setFillAfter(true);
			anime.setFillEnabled(true);
			anime.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					saveload.layout.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					saveload.listAdapter.notifyDataSetChanged();
					// Lets tick begin watching for the close only after the window is fully in
					// place.
					phase = PhaseTick;
					isAnime = false;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			layout.setAnimation(anime);
			listAdapter.notifyDataSetChanged();
			((Avg)context).tCanvasDelta.invalidate();
			isAnime = true;
		}

		/**
		 * Slides up by one layout height; hide's listener then removes the layout from
		 * frameLayout, so this instance can't be shown again.
		 */
		private void hide() {
			TranslateAnimation anime = new TranslateAnimation(0,0,0,-layout.getHeight());
			anime.setDuration(250);
			anime.setFillAfter(true);
			anime.setFillEnabled(true);
			anime.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The removal and key clearing are posted to run after the animation callback
					// returns instead of inside it.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							layout.setVisibility(View.INVISIBLE);
							frameLayout.removeView(layout);
							((Avg) context).tKey.clear();
							((Avg) context).tKey.clearKeyCode();
							isAnime = false;
						}
					});
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			layout.setAnimation(anime);
			listAdapter.notifyDataSetChanged();
			((Avg)context).tCanvasDelta.invalidate();
			isAnime = true;
		}

		private boolean getVisibility(){
			return layout.getVisibility() == View.VISIBLE;
		}

		/**
		 * Position equals slot number. Load mode loads and closes on success; save mode writes
		 * empty slots at once and asks first before overwriting a used slot.
		 */
		private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(isAnime) return;
				if (mode == ModeLoad) {
					if (load(position)) {
						hide();
					}
				}
				if (mode == ModeSave) {
					Status status = (Status) (((ListView) parent).getItemAtPosition(position));
					// Empty rows are found by the "no data" text that setItem puts into the row
					// label.
					if (status.getDate().contains(context.getString(R.string.tsaveload_nodata1))) {
						save(position);
					} else {
						// Saved in a field because the dialog callback runs later with no access
						// to position.
						lastSelectIndex = position;

						String typeDialog = status.getDate() + "\n\n";
						typeDialog += context.getString(R.string.tsaveload_ask_overwrite);
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage(typeDialog);
						builder.setPositiveButton(R.string.dialog_overwrite, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								save(lastSelectIndex);
							}
						});
						// Cancel and dismiss do nothing, so the slot is left as it was.
						builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
							}
						});
						builder.setCancelable(true);
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
			}
		};

		/**
		 * Long press in save mode offers to delete a used slot; slot 0 can't be deleted here.
		 */
		private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (mode == ModeSave) {
					if (position > 0) {
						Status status = (Status) ((listView.getItemAtPosition(position)));
						if (status.getDate().contains(context.getString(R.string.tsaveload_nodata1)) == false) {

							lastSelectIndex = position;

							String typeDialog = status.getDate() + "\n\n";
							typeDialog += context.getString(R.string.tsaveload_ask_delete);
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setIcon(R.drawable.ic_warning);
							builder.setTitle(R.string.dialog_confirm);
							builder.setMessage(typeDialog);
							builder.setPositiveButton(R.string.dialog_delete, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									delete(lastSelectIndex);
								}
							});
							builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
								}
							});
							builder.setCancelable(true);
							AlertDialog alert = builder.create();
							alert.show();
						}
					}
				}
				// Returns true in every mode, so the long press is consumed.
				return true;
			}
		};

		/**
		 * Builds the row for one slot: the label, caption, preview message and a thumbnail scaled
		 * to a sixth of the canvas. With replace true it updates the row at index, otherwise it
		 * appends, so appends must come in slot order.
		 */
		public void setItem(int index, boolean replace) {
			// For example a 1280x720 canvas at magnification 1.5 gives 320x180.
			int thumbnailWidth = (int) (tScreenStatus.canvasWidth * tScreenStatus.magnification / 6);
			int thumbnailHeight = (int) (tScreenStatus.canvasHeight * tScreenStatus.magnification / 6);
			String fileName = makeFileName(index);
			String fileNameThumbnail = makeThumbnailName(index);



			String slotLabel = context.getString(R.string.tsaveload_data);

			String timeStamp = ((Avg)context).tStorageBeta.getTimeStampSavePath(fileName);
			String date;
			// Slot 7 gives the label plus "07", slot 12 the label plus "12"; slot 0 shows the auto
			// save text.
			if (index == 0){
				date = context.getString(R.string.tsaveload_auto);
			} else if (index < 10){
				date = slotLabel + "0" + index;
			} else {
				date = slotLabel + Integer.toString(index);
			}


			String caption = null;
			String message = null;
			byte[] thumbnailTmp = null;
			// A slot with no timestamp shows the "no data" text in place of a time, and isEnabled
			// and the click handlers test for that text.
			if (timeStamp == null) {
				timeStamp = context.getString(R.string.tsaveload_nodata1);
			} else {
				String[] array = ((Avg)context).tStorageBeta.loadLocalDataStrings(fileName);
				// A missing first string is turned into the "error" marker, so the test below
				// can't fail on null and the row shows the second "no data" text.
				if (array != null && array[0] == null){
					array[0] = "error";
				}
				// Content is shown only in debug mode or when the first stored string equals
				// settings.imeienc; any other save is listed as empty or as an error.
				if (((Avg)context).debugFlag || (array != null && array[0].equals(((Avg)context).settings.imeienc))) {
					if (array != null) {
						caption = jsonToTitle(array[1]);
						message = jsonToMessage(array[2]);
					}
					thumbnailTmp = ((Avg)context).tStorageBeta.getStorageSavePath(
							fileNameThumbnail);
				}
				else {
					if (array != null && array[0].equals("error")){
						timeStamp = context.getString(R.string.tsaveload_nodata2);
					} else {
						timeStamp = context.getString(R.string.tsaveload_nodata1);
					}
				}
			}


			// Starts fully transparent; that stays for a slot with no thumbnail data, while bytes
			// that fail to decode give a black box.
			Bitmap thumbnail = Bitmap.createBitmap(thumbnailWidth, thumbnailHeight, Bitmap.Config.ARGB_8888);
			thumbnail.eraseColor(0);
			if (thumbnailTmp != null) {
				Bitmap bitmapTmp = null;
				try {
					bitmapTmp = BitmapFactory.decodeByteArray(thumbnailTmp, 0, thumbnailTmp.length);
				} catch (java.lang.ArrayIndexOutOfBoundsException e) {
					e.printStackTrace();
				}
				if (bitmapTmp != null) {
					Canvas tc = new Canvas(thumbnail);
					tc.drawBitmap(bitmapTmp, null, new Rect(0, 0, thumbnailWidth, thumbnailHeight), null);
				}  else {
					thumbnail.eraseColor(Color.BLACK);
				}
			}

			// " new " and the five spaces are both five characters, so the timestamps line up
			// whichever the slot gets.
			String strNew = " new ";
			if (replace){
				listAdapter.changeItem(index, thumbnail, date + (index != newIndex ? "     " : strNew ) + timeStamp, caption, message);
			} else {
				listAdapter.addItem(thumbnail, date + (index != newIndex ? "     " : strNew ) + timeStamp, caption, message);
			}
		}

		/**
		 * Row data for one slot; set changes it in place, so list positions stay tied to slot
		 * numbers.
		 */
		private class Status {
			private Bitmap thumbnail;
			private String date;
			private String caption;
			private String message;

			public Status(Bitmap thumbnail, String date, String caption, String message) {
				this.thumbnail = thumbnail;
				this.date = date;
				this.caption = caption;
				this.message = message;
			}

			public String getCaption() {
				return this.caption;
			}

			public String getDate() {
				return this.date;
			}

			public String getMessage() {
				return this.message;
			}

			public Bitmap getThumbnail() {
				return this.thumbnail;
			}

			public void set(Bitmap thumbnail, String date, String caption, String message) {
				this.thumbnail = thumbnail;
				this.date = date;
				this.caption = caption;
				this.message = message;
			}
		}

		/**
		 * Cached child views of a row, kept as the row's tag; tvCaption exists only when
		 * saveTitleEnabled was true at creation.
		 */
		private class ViewHolder {
			TextView tvCaption;
			TextView tvDate;
			ExTextView tvMessage;
			ImageView ivThumbnail;
		}

		/**
		 * Adapter over the Status rows; it also decides which rows can be tapped.
		 */
		private class ListAdapter extends BaseAdapter {
			private Context context;
			private List<Status> list = null;

			public ListAdapter(Context context) {
				this.context = context;
				this.list = new ArrayList<Status>();
			}

			@Override
			public int getCount() {
				return this.list.size();
			}

			@Override
			public Object getItem(int position) {
				return this.list.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			/**
			 * Every row is disabled while a slide runs. Load mode disables empty and error slots,
			 * and save mode disables slot 0, since the auto save is written only by save.
			 */
			@Override
			public boolean isEnabled(int position) {
				if(isAnime){
					return false;
				}
				Status status = ((Status) getItem(position));
				if (mode == ModeLoad) {
					if (status.getDate().contains(context.getString(R.string.tsaveload_nodata1))) {
						return false;
					} else if (status.getDate().contains(context.getString(R.string.tsaveload_nodata2))) {
						return false;
					}
				}
				if (mode == ModeSave) {
					if (position == 0) {
						return false;
					}
				}
				return true;
			}

			/**
			 * Builds a row the first time: the label on top, then the thumbnail beside a column of
			 * optional caption and message. Recycled rows reuse the views cached in the tag.
			 */
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder viewHolder;
				View view = convertView;
				Status status = (Status) getItem(position);
				if (convertView == null) {
					viewHolder = new ViewHolder();
					viewHolder.tvDate = new TextView(this.context);
					viewHolder.tvDate.setPadding(0, 4, 0, 4);
					viewHolder.tvDate.setTextSize(FontSize);
					viewHolder.tvDate.setBackgroundColor(0x80000000);
					viewHolder.tvDate.setGravity(Gravity.CENTER_HORIZONTAL);

					viewHolder.ivThumbnail = new ImageView(this.context);
					viewHolder.ivThumbnail.setPadding(16, 4, 16, 4);
					int thumbnailWidth = (int) (tScreenStatus.canvasWidth * tScreenStatus.magnification / 6);
					int thumbnailHeight = (int) (tScreenStatus.canvasHeight * tScreenStatus.magnification / 6);
					viewHolder.ivThumbnail.setLayoutParams(new ViewGroup.LayoutParams(thumbnailWidth, thumbnailHeight));

					// The caption view is created and bound only under the same setting, so
					// creation and binding must agree on it.
					if(((Avg)context).settings.saveTitleEnabled) {
						viewHolder.tvCaption = new TextView(this.context);
						viewHolder.tvCaption.setPadding(0, 4, 0, 4);
						viewHolder.tvCaption.setTextSize(CaptionFontSize);
					}

					viewHolder.tvMessage = new ExTextView(this.context);
					viewHolder.tvMessage.setPadding(0, 4, 0, 4);
					viewHolder.tvMessage.setTextSize(MessageFontSize);
					viewHolder.tvMessage.setTypeface(((Avg)context).typeface);

					LinearLayout layoutBase = new LinearLayout(context);
					view = layoutBase;
					layoutBase.setOrientation(LinearLayout.VERTICAL);
					LinearLayout layoutThumbnail = new LinearLayout(context);
					layoutThumbnail.setOrientation(LinearLayout.HORIZONTAL);
					layoutThumbnail.setGravity(Gravity.CENTER_VERTICAL);
					LinearLayout layoutMessage = new LinearLayout(context);
					layoutMessage.setOrientation(LinearLayout.VERTICAL);
					layoutMessage.setGravity(Gravity.CENTER_HORIZONTAL);
					layoutMessage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					layoutBase.addView(viewHolder.tvDate);
					layoutThumbnail.addView(viewHolder.ivThumbnail);
					if(((Avg)context).settings.saveTitleEnabled) {
						layoutMessage.addView(viewHolder.tvCaption);
					}
					layoutMessage.addView(viewHolder.tvMessage);
					layoutBase.addView(layoutThumbnail);
					layoutThumbnail.addView(layoutMessage);
					view.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();

				}
				// Disabled rows are drawn in grey, using the same isEnabled check as touch
				// handling.
				int color = isEnabled(position) ? FontEnabledColor : FontDisabledColor;
				Bitmap bitmap = status.getThumbnail();
				viewHolder.ivThumbnail.setImageBitmap(bitmap);
				viewHolder.tvDate.setText(status.getDate());
				viewHolder.tvDate.setTextColor(color);
				if(((Avg)context).settings.saveTitleEnabled) {
					viewHolder.tvCaption.setText(status.getCaption());
					viewHolder.tvCaption.setTextColor(color);
				}
				{
					// A null message is shown as empty text, so a recycled row doesn't keep the
					// message of its last slot.
					if (status.getMessage() != null){
						viewHolder.tvMessage.setExText(status.getMessage());
						viewHolder.tvMessage.setTextColor(color);
					} else {
						viewHolder.tvMessage.setExText("");
						viewHolder.tvMessage.setTextColor(color);
					}
				}
				return view;
			}


			public void addItem(Bitmap thumbnail, String date, String caption, String message) {
				this.list.add(new SaveLoad.Status(thumbnail, date, caption, message));
			}

			/**
			 * Index is the list position, which matches the slot number because rows were appended
			 * in slot order.
			 */
			public void changeItem(int index, Bitmap thumbnail, String date, String caption, String message) {
				((Status) getItem(index)).set(thumbnail, date, caption, message);
			}
		}
	}
}
