/*
 * A slide-in side menu for the game activity: a thin strip at the left screen edge catches a drag,
 * or show() and hide() are called directly, and either way a list of actions slides in from
 * off-screen. setMenu rebuilds the shared item list from the host's current phase and its save and
 * memory-mode flags, and ListAdapter draws that list, highlighting selectedItem. One mode field
 * tracks five states: hidden, dragging, sliding in, shown and sliding out. The touch handlers and
 * animation-end callbacks move it between them, and isBusy and canShow read it. Picking an enabled
 * item hides the menu, then runs save/load, config, sharing, help, a dialog or exit.
 */
package jp.garrerix.oshilove;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Owns one FrameLayout added to the host's root layout. It is menuWidth plus a touch strip wide
 * and starts with a left margin of -menuWidth, so while hidden only the strip, menuWidth/8 wide,
 * is on screen.
 */
public class TGameMenuBeta{
  //メニュー項目ID
	private static final int MenuIDSave = 0;
	private static final int MenuIDLoad = 1;
	private static final int MenuIDQSave = 2;
	private static final int MenuIDQLoad = 3;
	private static final int MenuIDConfig = 4;
	private static final int MenuIDTitle = 5;
	private static final int MenuIDCheckVersion = 6;
	private static final int MenuIDDeleteData = 7;
	private static final int MenuIDHelp = 8;
	private static final int MenuIDInformation = 9;
	private static final int MenuIDDebug = 10;
	private static final int MenuIDTwitter = 11;
	private static final int MenuIDClose = 12;
	private static final int MenuIDExit = 13;
	private static final int MenuIDContent = 14;

	//メニュー幅の分母（画面の幅の１／４）
	private static final int MenuWidth = 4;
  //メニューの幅（画面の幅の１／４）
	private final int menuWidth;
  //１つの項目の縦幅
	private final int menuHeight;
	/**
	 * Text size in pixels, one 48th of the canvas width; a 960-pixel canvas gives 20 px.
	 */
	private final int fontSize;
	//タッチ領域幅（メニュー幅の１／８）
	private static final int TouchWidth = 8;
	//アニメーション時間
	private static final int AnimationTime = 200;
	//項目の字色（無効状態）
	private static final int FontColorDisabled = 0xffa0a0a0;
	//項目の字色（有効状態）
	private static final int FontColorEnabled = 0xffffffff;
	//選択した項目に色を付ける
	private static final int SelectedColor = 0xc0c0c0c0;
	private static final int MenuHeight = 9;
	//背景色（半透明）
	private static final int BackgroundColor = 0xf0404040;

	/**
	 * The host activity: the Context passed to the constructor, cast to Avg. Phase, settings, the
	 * navigation bar and the other panels are all reached through it.
	 */
	private Avg avg;
	private FrameLayout frameLayout;
	private final ListView listView;
	/**
	 * Shared by setShowPosition and setHidePosition, which switch its left margin between 0 and
	 * -menuWidth. The frame's touch handler also reads leftMargin to shift touch coordinates back
	 * to screen space.
	 */
	private FrameLayout.LayoutParams layoutParams;

	/**
	 * Holds one of the Mode constants below. ModeShowMove and ModeHideMove are set when a slide
	 * starts and are replaced in the animation-end callbacks, so taps on list rows are ignored
	 * mid-slide.
	 */
	private int mode;
	private static final int ModeHide = 0;
	private static final int ModeMove = 1;
	private static final int ModeShowMove = 2;
	private static final int ModeShow = 3;
	private static final int ModeHideMove = 4;
	/**
	 * Row index under the current press, or -1 when there is none; ListView.INVALID_POSITION is
	 * also -1. The adapter paints this row with SelectedColor.
	 */
	private int selectedItem;
	/**
	 * The latest and the previous drag offset, each within 0..menuWidth. On release the touch
	 * handler compares the release point with lastX2 to decide which way to slide.
	 */
	private float lastX, lastX2;
	//描画項目情報
	private List<MenuItem> items;
	private final ListAdapter listAdapter;

  //コンストラクタ
	public TGameMenuBeta(Context context){
	  items = new ArrayList<MenuItem>();
		//Avgクラスを呼び出す
		avg = (Avg)context;
		//画面のサイズを取得する
		final int width = avg.tCanvasDelta.getWidth();
		final int height = avg.tCanvasDelta.getHeight();
		menuWidth = width / MenuWidth;
		// Item height scales settings.newMenuHeight from a 320-pixel reference height, plus 1
		// before truncation. With height 640 and newMenuHeight 30 this gives 640/320*30+1 = 61.
		menuHeight = (int)((float)height / 320f * avg.settings.newMenuHeight + 1f);
		fontSize = width / 48;
  	//レイアウトを生成
		frameLayout = new FrameLayout(context);
		// The frame is wider than the list by menuWidth/8. With a 960-pixel width, menuWidth is
		// 240 and the frame is 270; at margin -240 its rightmost 30 pixels show at the left edge.
		layoutParams = new FrameLayout.LayoutParams(menuWidth + menuWidth / TouchWidth, LayoutParams.FILL_PARENT);
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		layoutParams.setMargins(-menuWidth, 0, 0, 0);
		frameLayout.setLayoutParams(layoutParams);
		// Touches on the frame drive the edge drag. Touches that do not open or move the menu are
		// passed on to the host.
		frameLayout.setOnTouchListener(onTouchListener);
		avg.frameLayout.addView(frameLayout);
		
		listAdapter = new ListAdapter();
		listView = new ListView(context);
		listView.setLayoutParams(new ListView.LayoutParams(menuWidth, LayoutParams.FILL_PARENT));
		listView.setAdapter(listAdapter);
		// Row presses are tracked by hand in listViewOnTouchListener rather than through an
		// item-click listener.
		listView.setOnTouchListener(listViewOnTouchListener);
		listView.setBackgroundColor(Color.TRANSPARENT);
		listView.setCacheColorHint(0);
	    listView.setFadingEdgeLength(0);
	    // A transparent selector leaves the adapter's SelectedColor as the only highlight.
	    listView.setSelector(new PaintDrawable(Color.TRANSPARENT));
	    listView.setScrollbarFadingEnabled(false);
	    listAdapter.notifyDataSetChanged();
	    frameLayout.addView(listView);
		// Starts hidden, which matches the negative margin set above.
		mode = ModeHide;
	}

	//メニュー項目を設定する
	public void setMenu(){
		// Runs each time the menu opens, so the entries reflect the phase and flags at that
		// moment. items is the same list the adapter reads.
		items.clear();
		int phase = avg.getPhase();
		// On the title screen the menu offers data deletion. The content item is added only for
		// the Google store type, and the debug item only when script debugging is on.
		if(phase == TStatus.PTitleTick){
			items.add(new MenuItem(MenuIDDeleteData, avg.getString(R.string.tgamemenu_menu_caption_deletedata), true));
			items.add(new MenuItem(MenuIDConfig, avg.getString(R.string.tgamemenu_menu_caption_config)));
			if(avg.settings.storeType == TStatus.StoreGoogle){
				items.add(new MenuItem(MenuIDContent, avg.getString(R.string.tgamemenu_menu_caption_content)));
			}
			items.add(new MenuItem(MenuIDTwitter, avg.getString(R.string.tgamemenu_menu_caption_twitter)));
			items.add(new MenuItem(MenuIDHelp, avg.getString(R.string.tgamemenu_menu_caption_help)));
			items.add(new MenuItem(MenuIDInformation, avg.getString(R.string.tgamemenu_menu_caption_information)));
			items.add(new MenuItem(MenuIDExit, avg.getString(R.string.tgamemenu_menu_caption_exit)));
			items.add(new MenuItem(MenuIDClose, avg.getString(R.string.tgamemenu_menu_caption_close)));
			//スクリプトでのデバッグが可能な時だけデバッグメニュー表示
			if(avg.debugFlag){
				items.add(new MenuItem(MenuIDDebug, avg.getString(R.string.tgamemenu_menu_caption_debug)));
			}
		}
		else{
			// Outside the title, with the game menu disabled, only help, information, exit and
			// close are offered.
			if(!avg.isGameMenuEnabled()){
				items.add(new MenuItem(MenuIDHelp, avg.getString(R.string.tgamemenu_menu_caption_help)));
				items.add(new MenuItem(MenuIDInformation, avg.getString(R.string.tgamemenu_menu_caption_information)));
				items.add(new MenuItem(MenuIDExit, avg.getString(R.string.tgamemenu_menu_caption_exit)));
				items.add(new MenuItem(MenuIDClose, avg.getString(R.string.tgamemenu_menu_caption_close)));
			}
			else{
			  //特定のフェーズ以外はセーブ無効
				boolean hasSave = phase == TStatus.PScriptTick || phase == TStatus.PSelectTick || phase == TStatus.PClickableMapTick || phase == TStatus.PGeneralMapTick ||
						phase >= TStatus.PWait && phase <= TStatus.PWaitLast;
				// Saving is allowed only in the script, select and two map phases, or in any phase
				// from PWait to PWaitLast inclusive. Loading starts out allowed, but memory mode
				// and the save-disabled flag both turn saving and loading off, and memory mode
				// also relabels the title item.
				String titleCaption = avg.getString(R.string.tgamemenu_menu_caption_title);
				boolean hasLoad = true;
				//回想モード
				if(avg.isMemorymodeFlag()){
					hasLoad = hasSave = false;
					titleCaption = avg.getString(R.string.tgamemenu_menu_caption_memorymode);
				}
				//セーブ無効状態
				if(avg.getSaveDisabled()){
					hasLoad = hasSave = false;
				}
				// Disabled items stay in the list. They are drawn grey and ignored by onItemClick.
				items.add(new MenuItem(MenuIDSave, avg.getString(R.string.tgamemenu_menu_caption_save), hasSave));
				items.add(new MenuItem(MenuIDLoad, avg.getString(R.string.tgamemenu_menu_caption_load), hasLoad));
				items.add(new MenuItem(MenuIDQSave, avg.getString(R.string.tgamemenu_menu_caption_qsave), hasSave));
				items.add(new MenuItem(MenuIDQLoad, avg.getString(R.string.tgamemenu_menu_caption_qload), hasLoad));
				items.add(new MenuItem(MenuIDConfig, avg.getString(R.string.tgamemenu_menu_caption_config)));
				//スクリーンショットを共有
				items.add(new MenuItem(MenuIDTwitter, avg.getString(R.string.tgamemenu_menu_caption_twitter)));
				items.add(new MenuItem(MenuIDTitle, titleCaption));
				items.add(new MenuItem(MenuIDHelp, avg.getString(R.string.tgamemenu_menu_caption_help)));
				items.add(new MenuItem(MenuIDInformation, avg.getString(R.string.tgamemenu_menu_caption_information)));
				items.add(new MenuItem(MenuIDExit, avg.getString(R.string.tgamemenu_menu_caption_exit)));
				items.add(new MenuItem(MenuIDClose, avg.getString(R.string.tgamemenu_menu_caption_close)));
				//スクリプトでのデバッグが可能な時だけデバッグメニュー表示
				if(avg.debugFlag){
					items.add(new MenuItem(MenuIDDebug, avg.getString(R.string.tgamemenu_menu_caption_debug)));
				}
			}
		}
		// Clears any highlight left from a previous opening and gives the list its translucent
		// dark background; the constructor made it transparent.
		selectedItem = -1;
		listView.setBackgroundColor(BackgroundColor);
		listAdapter.notifyDataSetChanged();
	}

  //表示処理
	public void show(){
		setMenu();
		AnimationSet animation = new AnimationSet(true);
		// show() itself does not check mode or canShow. When the 200 ms slide ends, a Runnable
		// posted to this thread's Handler moves the margin to 0 and swaps the held translation for
		// a zero one, and only then is mode set to ModeShow.
		animation.setAnimationListener(new TAnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation){
				Handler h = new Handler();
				h.post(new Runnable(){
					public void run(){
						setShowPosition();
						mode = ModeShow;
					}
				});
			}
		});
		animation.setFillAfter(true);
		animation.setFillEnabled(true);
		animation.setDuration(AnimationTime);
		// Slides by menuWidth from the hidden margin, so the list lands flush with the left edge
		// and the touch strip sits just to its right.
		animation.addAnimation(new TranslateAnimation(0, menuWidth, 0, 0));
		frameLayout.startAnimation(animation);
		// Stays ModeShowMove until the posted Runnable runs, so isBusy is true throughout the
		// slide.
		mode = ModeShowMove;

		//バーの表示
		avg.showNavigationBar();
	}

  //非表示処理
	public boolean hide(){
		// Only a fully shown menu can be hidden. During a drag or a slide this returns false and
		// changes nothing.
		if(mode != ModeShow){
			return false;
		}
	  //スライドアウト
		AnimationSet animation = new AnimationSet(true);
		animation.setAnimationListener(new TAnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation){
				mode = ModeHide;
			}
		});
		// The margin returns to -menuWidth while setHidePosition holds a +menuWidth translation,
		// so the frame does not jump. The slide below then animates that translation from
		// menuWidth back down to 0.
		setHidePosition();
		animation.setFillAfter(true);
		animation.setFillEnabled(true);
		animation.setDuration(AnimationTime);
		animation.addAnimation(new TranslateAnimation(menuWidth, 0, 0, 0));
		frameLayout.startAnimation(animation);
		mode = ModeHideMove;
		avg.hideNavigationBar();
		return true;
	}

	//メニュー右側の表示座標を設定
	private void setShowPosition(){
		// A zero-length, zero-distance translation replaces any held one, so the frame's position
		// comes only from the zero margin.
		layoutParams.setMargins(0, 0, 0, 0);
		frameLayout.setLayoutParams(layoutParams);
		TranslateAnimation ta = new TranslateAnimation(0, 0, 0, 0);
		ta.setFillAfter(true);
		ta.setFillEnabled(true);
		ta.setDuration(0);
		frameLayout.startAnimation(ta);
	}

	//メニュー左側の未表示座標を設定
	private void setHidePosition(){
		// With margin -menuWidth and a held translation of +menuWidth, the frame is drawn where
		// the shown menu sits until another animation replaces the translation.
		layoutParams.setMargins(-menuWidth, 0, 0, 0);
		frameLayout.setLayoutParams(layoutParams);
		TranslateAnimation ta = new TranslateAnimation(0, menuWidth, 0, 0);
		ta.setFillAfter(true);
		ta.setFillEnabled(true);
		ta.setDuration(0);
		frameLayout.startAnimation(ta);
	}

	// Back from the background: a menu left mid-slide is parked hidden, so isBusy() can drop.
	public void onResume(){
		// Catches ModeMove, ModeShowMove and ModeHideMove; a menu that is fully shown or hidden is
		// left as it is.
		if(mode != ModeShow && mode != ModeHide){
			setHidePosition();
			mode = ModeHide;
			avg.hideNavigationBar();
		}
	}

  //メニュー表示可・不可の状態を判別する
	public boolean canShow(){
		int phase = avg.getPhase();
		// The menu itself must be hidden, and the phase must be the title or the game menu must be
		// enabled. None of the host's other panels may be visible or busy: log, config, save/load,
		// music and CG modes, the title menu at the title, HTTP, movie and both memory modes. A
		// panel that is null counts as closed.
		return !isBusy() &&
			(phase == TStatus.PTitleTick || avg.isGameMenuEnabled()) &&
			(avg.tlog == null || !avg.tlog.getVisible()) &&
			(avg.tconfig == null || !avg.tconfig.getVisible()) &&
			(avg.tSaveLoad == null || !avg.tSaveLoad.getVisible()) &&
			(avg.tbgmmode == null || !avg.tbgmmode.isBusy()) &&
			(avg.tcgmode == null || !avg.tcgmode.isBusy()) &&
			(!(phase == TStatus.PTitleTick && avg.ttitlemenu != null && avg.ttitlemenu.isBusy())) &&
			(avg.tHttp == null || !avg.tHttp.isBusy()) &&
			(avg.tmovie == null || !avg.tmovie.isPlaying()) &&
			(avg.tmemorymode == null || !avg.tmemorymode.isBusy()) &&
			(avg.tmemorymode2 == null || !avg.tmemorymode2.isBusy());
	}

	/**
	 * Reached from ACTION_UP when the press ends on the row where it began. For a disabled item it
	 * only refreshes the list.
	 */
	protected void onItemClick(int position){
		listAdapter.notifyDataSetChanged();
		MenuItem item = items.get(position);
		if(item.enabled){
			// hide() runs before the action, so the slide-out overlaps any dialog or screen the
			// action opens.
			hide();
			switch(items.get(position).menuId){
			case MenuIDSave:
				// Save, load, quick save and quick load pass codes 0 to 3 to the save/load
				// handler, in the same order as their menu IDs.
				avg.tSaveLoadEx.exButtonResult(0);
				break;
			case MenuIDLoad:
				avg.tSaveLoadEx.exButtonResult(1);
				break;
			case MenuIDQSave:
				avg.tSaveLoadEx.exButtonResult(2);
				break;
			case MenuIDQLoad:
				avg.tSaveLoadEx.exButtonResult(3);
				break;
			case MenuIDConfig:
				avg.tconfig.show();
				break;

      case MenuIDTwitter:
        // The screenshot is shared through a FileProvider content URI with read and write grants,
        // so the receiving app can open it. The text extra joins the hash-tag and link resources
        // with a space.
        File img_file = avg.tCanvasDelta.makeScreenShot2();
        Uri img_uri = Uri.fromFile(img_file);

        Uri FpUri = FileProvider.getUriForFile(avg, "jp.garrerix.oshilove.fileprovider", img_file);
        Intent intent = new Intent(android.content.Intent.ACTION_SEND)
            .setType("*/*") //画像ファイル送信
            .putExtra(
                Intent.EXTRA_TEXT,
                avg.getResources().getString(R.string.hash_tag) + " " + avg.getResources().getString(R.string.app_link)
            )
            .putExtra(Intent.EXTRA_STREAM, FpUri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        avg.startActivity(intent);
        break;

			case MenuIDTitle:
				showReturnTitleDialog();
				break;
			case MenuIDDeleteData:
				deleteFiles();
				break;
			//ヘルプをブラウザで表示
			case MenuIDHelp:
				Handler h = avg.getHandler();
				// The delay equals AnimationTime, so the browser opens at about the time the
				// slide-out ends.
				h.postDelayed(new Runnable(){
					public void run(){
						//ヘルプを言語別に表示
						//日本語・英語・中国語以外は日本語表示にする
						String lang = "?l=ja";
						// Languages other than English, Hans and Hant keep the Japanese help page.
						switch(avg.tLanguage.getSelectedLanguage()) {
							case TLanguage.English:
								lang = "?l=en";
								break;
              			    case TLanguage.Hans:
								lang = "?l=sc";
								break;
							case TLanguage.Hant:
								lang = "?l=tc";
								break;
						}
						// The language suffix is appended directly to settings.helpURL; English
						// gives helpURL + "?l=en". NEW_TASK is set on the browser intent.
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(avg.settings.helpURL + lang));
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						avg.startActivity(i);
					}
				}, AnimationTime);
				break;
			case MenuIDInformation:
				showInformationDialog();
				break;
			case MenuIDDebug:
				avg.tDebug.show();
				break;
			//追加コンテンツ一覧を表示
			case MenuIDContent:
				// After the slide-out delay, any existing billing list is hidden and dropped. A
				// new one is then built on the host's root layout and shown.
				Handler g = avg.getHandler();
				g.postDelayed(new Runnable(){
					public void run(){
						if(avg.tBillingList != null){
							avg.tBillingList.hide();
							avg.tBillingList = null;
						}
						avg.tBillingList = new TBillingList(avg, avg.frameLayout, avg.tScreenStatus);
						avg.tBillingList.show(null, null);
					}
				}, AnimationTime);
			// The content case has no break and falls through to here, where the switch only
			// breaks. Close needs nothing beyond the hide() already done.
			case MenuIDClose:
			default:
				break;
      		//アプリ終了
			case MenuIDExit:
				// Exit asks for confirmation. "No", or cancelling the dialog, just leaves the menu
				// closed.
				AlertDialog.Builder builder = new AlertDialog.Builder(avg);
				builder.setMessage(R.string.tgamemenu_message_askfinish);
				builder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						//はい
						avg.avgFinish();
					}
				});
				builder.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						//いいえ
					}
				});
				builder.setCancelable(true);
				builder.create().show();
				break;
			}
		}
	}

	protected void onItemCanceled(){
		selectedItem = -1;
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * On "yes", the memory-mode flag is read before cleanScript and, if it was set, set again
	 * after the title script loads. The phase is then forced to PScriptTick and a 1000 ms fade
	 * wipe is requested.
	 */
	private void showReturnTitleDialog(){
		Builder dialog = new Builder(avg);
		if(!avg.isMemorymodeFlag()){
			dialog.setMessage(R.string.tgamemenu_message_gotitle);
		}
		else{
			dialog.setMessage(R.string.tgamemenu_message_gomemory);
		}
		dialog.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				boolean memoryMode = avg.isMemorymodeFlag();
				avg.cleanScript();
				avg.tScript.loadScript("title");
				if(memoryMode){
					avg.setMemorymodeFlag(true);
				}
				avg.setPhase(TStatus.PScriptTick);
				avg.tCanvasDelta.setWipe("fade", 1000);
			}
		});
		dialog.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
			}
		});
		dialog.setOnCancelListener(new OnCancelListener(){
			public void onCancel(DialogInterface dialog){
			}
		});
		dialog.setCancelable(true);
		dialog.create().show();
	}

	/**
	 * Web URLs in the text are made clickable, and the package's versionName is appended. If the
	 * package lookup throws, the text is shown without the version line.
	 */
	private void showInformationDialog(){
		String title = avg.getString(R.string.app_name);
		TextView text = new TextView(avg);
		text.setAutoLinkMask(Linkify.WEB_URLS);
		String str = avg.getString(avg.getInformationMessage());
		try{
			str += "\navg version " + avg.getPackageManager().getPackageInfo(avg.getPackageName(), 0).versionName;
		}
		catch(NameNotFoundException e){
      //異常終了しないように例外を入れています
		}
		text.setText(str);
		text.setGravity(Gravity.CENTER);
		// The text is wrapped in a ScrollView so a long message can scroll inside the dialog.
		ScrollView sView = new ScrollView(avg);
		sView.addView(text);
		Builder dialog = new Builder(avg);
		dialog.setIcon(R.drawable.icon);
		dialog.setTitle(title);
		dialog.setView(sView);
		dialog.setPositiveButton(R.string.dialog_close, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
			}
		});
		dialog.setOnCancelListener(new OnCancelListener(){
			public void onCancel(DialogInterface dialog){
			}
		});
		dialog.setCancelable(true);
		dialog.create().show();
	}

	private void deleteFiles(){
		// A three-step flow: choose scenario or save data, confirm, then see a notice whose button
		// or cancel finishes the app. show() does not block, so the phase becomes -1 as soon as
		// this first dialog appears. Every cancel path sets PTitleTick again, the only phase in
		// which setMenu adds this item.
		Builder builder = new AlertDialog.Builder(avg);
		builder.setMessage(R.string.tgamemenu_select_deletedata);
		builder.setPositiveButton(R.string.tgamemenu_scenario, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				AlertDialog.Builder builder2 = new AlertDialog.Builder(avg);
				builder2.setMessage(R.string.tgamemenu_ask_delete_scenario);
				builder2.setPositiveButton(R.string.dialog_execute, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which){
						//シナリオを削除
						avg.tDownloadFilesBeta.deleteFiles();
						//終了する
						AlertDialog.Builder builder3 = new AlertDialog.Builder(avg);
						builder3.setMessage(R.string.tgamemenu_deleted_data);
						//はい
						builder3.setPositiveButton(R.string.dialog_finish, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which){
								avg.avgFinish();
							}
						});
						builder3.setOnCancelListener(new DialogInterface.OnCancelListener(){
							@Override
							public void onCancel(DialogInterface dialog){
								avg.avgFinish();
							}
						});
						builder3.setCancelable(true);
						builder3.create().show();
					}
				});
				//いいえ
				builder2.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which){
						//メニューを表示可能にする
						avg.setPhase(TStatus.PTitleTick);
					}
				});
				builder2.setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog){
						//メニューを表示可能にする
						avg.setPhase(TStatus.PTitleTick);
					}
				});
				builder2.setCancelable(true);
				builder2.create().show();
			}
		});
		builder.setNeutralButton(R.string.tgamemenu_save, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				AlertDialog.Builder builder2 = new AlertDialog.Builder(avg);
				builder2.setMessage(R.string.tgamemenu_ask_delete_save);
				//はい
				builder2.setPositiveButton(R.string.dialog_execute, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which){
						//セーブのみを削除
						avg.tStorageBeta.rmSaveDir();
						// notSaveFinish is set before the notice appears, so it is already true
						// when avgFinish runs from either the button or the cancel.
						avg.notSaveFinish = true;
						AlertDialog.Builder builder3 = new AlertDialog.Builder(avg);
						builder3.setMessage(R.string.tgamemenu_deleted_data);
						//はい
						builder3.setPositiveButton(R.string.dialog_finish, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which){
								avg.avgFinish();
							}
						});
						builder3.setOnCancelListener(new DialogInterface.OnCancelListener(){
							@Override
							public void onCancel(DialogInterface dialog){
								avg.avgFinish();
							}
						});
						builder3.setCancelable(true);
						builder3.create().show();
					}
				});
				//いいえ
				builder2.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which){
						//メニューを表示可能にする
						avg.setPhase(TStatus.PTitleTick);
					}
				});
				builder2.setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog){
						//メニューを表示可能にする
						avg.setPhase(TStatus.PTitleTick);
					}
				});
				builder2.setCancelable(true);
				builder2.create().show();
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				//メニューを表示可能にする
				avg.setPhase(TStatus.PTitleTick);
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog){
				//メニューを表示可能にする
				avg.setPhase(TStatus.PTitleTick);
			}
		});
		builder.setCancelable(true);
		builder.create().show();
		//誤タップをしないよう実行中はメニューを表示しない
		avg.setPhase(-1);
	}

  //▼メニュー項目リスト
	protected final View.OnTouchListener listViewOnTouchListener = new View.OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event){
			// Acts only while fully shown. DOWN records the row under the finger, and MOVE off
			// that row clears it. UP on the same row clicks it, and any UP with a row recorded
			// clears the highlight afterwards.
			if(mode == ModeShow){
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					selectedItem = listView.pointToPosition((int)event.getX(), (int)event.getY());
					if(selectedItem != ListView.INVALID_POSITION){
						listAdapter.notifyDataSetChanged();
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if(selectedItem != ListView.INVALID_POSITION){
						if(selectedItem != listView.pointToPosition((int)event.getX(), (int)event.getY())){
							onItemCanceled();
						}
					}
					break;
				case MotionEvent.ACTION_UP:
					if(selectedItem != ListView.INVALID_POSITION){
						if(selectedItem == listView.pointToPosition((int)event.getX(), (int)event.getY())){
							onItemClick(selectedItem);
						}
						onItemCanceled();
					}
					break;
				}
			}
			// Returning false leaves each event to ListView as well, so the list still scrolls
			// while presses are tracked here.
			return false;
		}
	};

	protected final View.OnTouchListener onTouchListener = new View.OnTouchListener(){
		private float getX(MotionEvent event){
			// Touch x is in frame coordinates. While hidden the frame's left edge is at screen
			// -menuWidth, so subtracting menuWidth gives screen x. With menuWidth 240, a finger at
			// screen 100 reports frame x 340, which gives offset 100; results are clamped to
			// 0..menuWidth.
			float x = event.getX() - menuWidth;
			if(x < 0){
				x = 0;
			}
			else if(x > menuWidth){
				x = menuWidth;
			}
			return x;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event){
			// Any touch on the frame can start a drag, since the test below is against the frame's
			// full width.
			if(mode == ModeHide){
			  //メニュー表示可能かつ、左端のタッチ
				if(canShow() && event.getX() < menuWidth + menuWidth / TouchWidth){
					//ジェスチャーナビゲーション時はバー非表示設定の場合のみ
					if(!avg.tGameMenuBeta.isGestureNavigation() || avg.settings.navigationBarHide){
						// Under full gesture navigation the edge drag opens the menu only if
						// settings.navigationBarHide is set. The item list is rebuilt before the
						// drag begins.
						setMenu();
						// Both offsets start at the unclamped offset. Because this branch does not
						// return, the starting touch is still forwarded to the host.
						lastX = lastX2 = event.getX() - menuWidth;
						mode = ModeMove;
						//バーの表示
						avg.showNavigationBar();
					}
				}
			}
			else if(mode == ModeMove){
				int action = event.getAction();
				if(action == MotionEvent.ACTION_MOVE){
					float x = getX(event);
					AnimationSet animation = new AnimationSet(true);
					animation.setFillAfter(true);
					animation.setFillEnabled(true);
					animation.setDuration(0);
					// A zero-duration translation from the previous offset to the new one, held
					// with fill-after, makes the frame follow the finger.
					animation.addAnimation(new TranslateAnimation(lastX, x, 0, 0));
					frameLayout.startAnimation(animation);
					lastX2 = lastX;
					lastX = x;
				}
				else if(action == MotionEvent.ACTION_UP){
					float x = getX(event);
					// The menu opens unless the release point is left of the offset before the
					// last move. With lastX2 150, a release at 140 closes it and a release at 160
					// opens it.
					if(lastX2 <= x){
						AnimationSet animation = new AnimationSet(true);
						animation.setAnimationListener(new TAnimationListener(){
							@Override
							public void onAnimationEnd(Animation animation){
								setShowPosition();
								mode = ModeShow;
							}
						});
						animation.setFillAfter(true);
						animation.setFillEnabled(true);
						// Duration scales with the distance still to go. With menuWidth 240 and x
						// 180, it is (240-180)*200/240 = 50 ms.
						animation.setDuration((int)(menuWidth - x) * AnimationTime / menuWidth);
						animation.addAnimation(new TranslateAnimation(lastX, menuWidth, 0, 0));
						frameLayout.startAnimation(animation);
						mode = ModeShowMove;
					}
					else{
						AnimationSet animation = new AnimationSet(true);
						animation.setAnimationListener(new TAnimationListener(){
							@Override
							public void onAnimationEnd(Animation animation){
								mode = ModeHide;
							}
						});
						animation.setFillAfter(true);
						animation.setFillEnabled(true);
						// Duration scales with the distance back to 0. With menuWidth 240 and x
						// 60, it is 60*200/240 = 50 ms.
						animation.setDuration((int)(x) * AnimationTime / menuWidth);
						animation.addAnimation(new TranslateAnimation(lastX, 0, 0, 0));
						frameLayout.startAnimation(animation);
						mode = ModeHideMove;	
						//バーの非表示
						avg.hideNavigationBar();
					}
				}
				// Every event in ModeMove is consumed here and never reaches the host.
				return true;
			}
		  //タッチイベントをAvgへ渡す
			event.setLocation(event.getX() + layoutParams.leftMargin, event.getY());
			// x has just been shifted by leftMargin into screen coordinates. With margin -240,
			// frame x 340 becomes 100. In shown and sliding modes the events are forwarded the
			// same way.
			return avg.onTouchEvent(event);
		}
	};

	//ナビゲーションの種類を調べる 0:3ボタン, 1:2ボタン, 2:full gesture
	//9.0以下は3ボタン
	public static int NAV_BAR_MODE_3BUTTON = 0;
	public static int NAV_BAR_MODE_2BUTTON = 1;
	public static int NAV_BAR_MODE_GESTURAL = 2;
	@SuppressWarnings("deprecation")
	public int getNavBarInteractionMode(){
		// On API 29 and above this reads the framework's config_navBarInteractionMode integer.
		// Below 29, or if the lookup throws, it reports the 3-button mode. A missing resource
		// gives id 0, and getInteger on id 0 throws, which is caught.
		int resultId = NAV_BAR_MODE_3BUTTON;
		if (android.os.Build.VERSION.SDK_INT >= 29) {
			try{
				Resources resources = avg.getResources();		
				int resourceId = resources.getIdentifier("config_navBarInteractionMode", "integer", "android");
				resultId = resources.getInteger(resourceId);
			} catch(Exception e){
        //異常終了しないように例外を入れています
			}
		}
		return resultId;
	}
	
	//ナビゲーションバーがフルジェスチャーであるかをチェックする
	public boolean isGestureNavigation(){
		if(getNavBarInteractionMode() == NAV_BAR_MODE_GESTURAL){
			return true;
		}
		else{
			return false;
		}
	}
	
  //操作可否状態判別
	public boolean isBusy(){
		// True in every mode except ModeHide, including during a drag and during either slide.
		return mode != ModeHide;
	}
	//表示状態判別
	public boolean isShow(){
		return mode == ModeShow;
	}

  /**
   * Empty AnimationListener, so each slide callback overrides only onAnimationEnd.
   */
  class TAnimationListener implements Animation.AnimationListener{
		@Override
		public void onAnimationEnd(Animation animation){
		}

		@Override
		public void onAnimationRepeat(Animation animation){
		}

		@Override
		public void onAnimationStart(Animation animation){
		}
	}

	/**
	 * Kept as the row frame's tag, so a recycled row reuses its caption view.
	 */
	class ViewHolder{
		TextView caption;
	}

	/**
	 * Reads the shared items list directly, so each change to that list must be followed by
	 * notifyDataSetChanged; setMenu and the touch handlers both call it.
	 */
	protected class ListAdapter extends BaseAdapter{
		@Override
		public int getCount(){
			return items.size();
		}

		@Override
		public long getItemId(int position){
			// Row position doubles as the id.
			return position;
		}

		@Override
		public MenuItem getItem(int i){
			return items.get(i);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			ViewHolder holder;
			FrameLayout layout;
			// A new row gets its size, shadow and centring once. Its padding is one tenth of the
			// item height, so 61 gives 6 px.
			if(convertView == null){
				holder = new ViewHolder();
				layout = new FrameLayout(avg);
				layout.setTag(holder);
				holder.caption = new TextView(avg);
				holder.caption.setHeight(menuHeight);
				holder.caption.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
				holder.caption.setShadowLayer(1f, 2f, 2f, Color.BLACK);
				holder.caption.setGravity(Gravity.CENTER);
				int size = menuHeight / 10;
				holder.caption.setPadding(size, size, size, size);
				layout.addView(holder.caption);
			}
			else{
				holder = (ViewHolder)convertView.getTag();
				layout = (FrameLayout)convertView;
			}
			MenuItem item = getItem(position);
			holder.caption.setText(item.caption);
			// Height, colour and highlight are reset on every bind because a recycled row may
			// carry another item's state. Only an enabled row under the press gets SelectedColor.
			holder.caption.setHeight(menuHeight);
			holder.caption.setTextColor(item.enabled ? FontColorEnabled : FontColorDisabled);
			holder.caption.setBackgroundColor(item.enabled && position == selectedItem ? SelectedColor : Color.TRANSPARENT);
			return layout;
		}
	}

  /**
   * Immutable menu entry; the two-argument constructor creates an enabled item.
   */
  class MenuItem{
		final int menuId;
		//メニューの項目の名前
		final String caption;
		final boolean enabled;

		private MenuItem(int menuId, String caption){
			this.menuId = menuId;
			this.caption = caption;
			enabled = true;
		}

		private MenuItem(int menuId, String caption, boolean enabled){
			this.menuId = menuId;
			this.caption = caption;
			this.enabled = enabled;
		}
	}

}
