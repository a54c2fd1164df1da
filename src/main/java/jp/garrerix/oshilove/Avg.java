/*
 * Runs a script-driven game inside one Activity. onCreate sets up the window and the canvas. The
 * first ticks of a repeating Handler loop then set flagPermission and call initialize, which reads
 * the XML settings, computes screen scaling, builds every subsystem and loads global save data.
 * After that, each tick of doSomething gives network, billing and movie components first claim,
 * and tick() then dispatches on the integer phase to the current state handler. phaseStack holds
 * the phase to resume while a script load is pending. Key and touch input collects in TKey, which
 * the handlers read and clear, and the lifecycle callbacks stop and restore media and save global
 * data.
 */
package jp.garrerix.oshilove;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Avg extends Activity {

    /**
     * Casts the context straight to Avg, so callers must pass this Activity; any other Context
     * type throws ClassCastException.
     */
    public static Avg avg(Context context) {
        return (Avg) context;
    }

    /**
     * Static and set once per onCreate by analytics_create from AvgBuilder; the two event helpers
     * below drop events quietly while it is null.
     */
    public static TAnalyticsBase tAnalytics;

    public static void analytics_create(Context context) {
        Avg.tAnalytics = AvgBuilder.createAnalytics(context);
    }

    public static void analytics_eventSelectContent(Context context, String id, String name) {
        if (Avg.tAnalytics != null) {
            Avg.tAnalytics.eventSelectContent(context, id, name);
        }
    }

    public static void analytics_event(Context context, String id, String name) {
        if (Avg.tAnalytics != null) {
            Avg.tAnalytics.event(context, id, name);
        }
    }

    /**
     * What code of the self-reposting tick message; handleMessage passes every other what value to
     * MultiTouchMenu instead of ticking.
     */
    final static private int MESSAGE_WHAT = 1010;
    /**
     * Delay in milliseconds between ticks, so the loop runs at most about 100 times per second
     * plus the time each tick takes; nowait replaces it with 0 for one repost.
     */
    final static private int REPEAT_INTERVAL = 10;
    /**
     * MESSAGE_MT_MENU fires 100 ms after a two-finger release and toggles the game menu;
     * MESSAGE_MT_MENUWAIT fires at 500 ms and ends the window in which touch input is discarded.
     */
    final static private int MESSAGE_MT_MENU = 101;
    final static private int MESSAGE_MT_MENUWAIT = 102;

    private Context context;
    private boolean isRestart = false;
    /**
     * Set only by avgFinish; onDestroy then calls System.exit(0), so exits chosen by the user end
     * the process, while a plain finish() only ends the Activity.
     */
    private boolean finishFlag = false;
    private boolean isRepeat = false;

    public LocalData localdata;
    public GlobalData globaldata;

    /**
     * skipFlag and autoFlag are kept mutually exclusive by their setters: switching one on
     * switches the other off.
     */
    private boolean skipFlag;
    private boolean autoFlag;
    private boolean gamemenuEnabled;
    private boolean saveDisabled;
    public boolean storePackageFlag;
    private boolean memorymodeFlag;
    private boolean mesOffFlag;
    private boolean useSelectFlag;

    /**
     * Wall-clock time taken by startKeyWait; tickKeyWait compares it with the configured auto
     * speed to decide when auto mode advances.
     */
    private long autoTimer;

    /**
     * Uptime in milliseconds captured at the start of each tick and possibly moved forward to
     * skipCurrentTime; the script tick and tickDelay both read it.
     */
    public long currentTime;

    public Settings settings = new Settings();
    public Authentication authentication = new Authentication();
    public NavigationBar navigationbar = new NavigationBar();
    public TKey tKey;

    public TLog tlog;
    public TConfig tconfig;
    public TCgMode tcgmode;
    public TBgmMode tbgmmode;
    public TMemoryMode tmemorymode;
    public TMemoryMode tmemorymode2;
    public TMovie tmovie;
    public TMovie2 tmovie2;
    public TMediaPlayer tmediaplayer;
    public TSaveLoad tSaveLoad;
    public TSaveLoadEx tSaveLoadEx;
    public TSelect tSelect;
    public TStaffRoll tStaffRoll;
    public TGeneralMap tGeneralMap;
    public TClickableMap tClickableMap;
    public TGameMenuBeta tGameMenuBeta;

    public TScriptMessage tScriptMessage;
    public TMessageGamma tMessageGamma;
    public TCanvasDelta tCanvasDelta;
    public THttp tHttp;
    public THttp2 tHttp2;
    public THttps tHttps;
    public TBillingBase tBillingBase;
    public TBillingItem tBillingItem;
    public TBillingList tBillingList;
    public TDownloadFilesBeta tDownloadFilesBeta;
    public TStorageBeta tStorageBeta;
    public TScript tScript;
    public TTitleMenu ttitlemenu;

    /**
     * State of the main loop: tick() dispatches on this value, mostly TStatus constants plus the
     * literal values 35, 36 and 46.
     */
    private int phase;
    /**
     * Phase to return to once a pending script load completes; waitedReadScript copies it back
     * into phase, which re-runs the loader that stored it.
     */
    private int phaseStack;
    /**
     * When true, the next tick is posted with zero delay; handleMessage resets it after each post,
     * so tickScript must set it again on every tick while skipping.
     */
    public boolean nowait;
    /**
     * Stays false until initialize has built every subsystem; the lifecycle callbacks skip
     * subsystem work while it is false because those fields are still null.
     */
    private boolean flagInitialize;
    private boolean flagPermission;

    /**
     * Permission dialog state: 0 at start, 10 while the explanation dialog is open, 2 after a
     * request is sent, 1 once granted, -1 once refused.
     */
    private int modePermission;
    static final String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private int permissionsIndex;

    /**
     * Future tick time requested by skipping a wipe. doSomething uses it once if it is later than
     * the real time and then resets it to 0. Example: now 1000 and the wipe ends at 1300, so the
     * next tick runs with currentTime 1300.
     */
    public long skipCurrentTime = 0;

    public boolean debugFlag;
    public TDebug tDebug;
    public TScreenStatus tScreenStatus;
    public FrameLayout frameLayout;
    public FrameLayout movie2Layout;

    /**
     * BGM track name and count saved by onPause so that onResume can restart the same music;
     * bgmFilename stays null until a pause has happened.
     */
    private int bgmCount;
    private String bgmFilename;

    public ProgressDialog progressDialog;
    TLanguage tLanguage;
    public Typeface typeface;
    public Typeface typefaceSys;

    /**
     * Script file and optional label that memoryStartScript loads when the phase becomes
     * PScriptMemoryStart.
     */
    public String memoryLabelName;
    public String memoryScriptFile;

    private GestureDetector gestureDetector;
    MultiTouchMenu mtmenu = new MultiTouchMenu();

    public TAlbumData albumdata;

    public TDebugConfig tDebugConfig;

    /**
     * Holds the values that readSetting parses from R.xml.xml_setting, plus navigationBarHide from
     * NavigationBar and debug overrides applied in initialize; tags missing from the XML leave
     * Java defaults (null, 0, false).
     */
    class Settings {
        boolean newMenuEnabled;
        float newMenuHeight;
        int storeType;

        String serverURL;
        String serverCgi;
        String imei;
        String imeienc;
        String startupScript;
        String startupScript01;
        String startupScript02;
        String startupScript03;
        String startupScript04;
        String helpURL;

        String titleURL1;
        String titleURL2;
        String storagePath;
        String savePath;

        boolean adultMode;
        boolean trialDisabled;
        boolean voiceUse;
        boolean otherMenuUse;
        boolean otherMenuFlagNot;
        int otherMenuFlagNum;

        boolean saveTitleEnabled;

        int TitleBgFlagNum;
        boolean TitleBgFlagNumUse;
        int TitleBgmFlagNum;
        boolean TitleBgmFlagNumUse;
        int TitleSeFlagNum;
        boolean TitleSeFlagNumUse;
        int selectFlagSize;
        int albumFlagSize;
        int memoryFlagSize;

        boolean navigationBarHide;

        int trialLogoX;
        int trialLogoY;
        boolean TMovie2Use;
    }

    public boolean isAuto() {
        return autoFlag;
    }

    public boolean isGameMenuEnabled() {
        return gamemenuEnabled;
    }

    public boolean isMemorymodeFlag() {
        return memorymodeFlag;
    }

    public boolean isMesOffFlag() {
        return mesOffFlag;
    }

    public boolean isSelectFlag() {
        return useSelectFlag;
    }

    public void setPhase(int phase) {
        this.phase = phase;
    }

    public void setPhaseStack() {
        this.phaseStack = phase;
    }

    public boolean getSaveDisabled() {
        return saveDisabled;
    }

    public void setSaveDisabled(boolean saveDisabled) {
        this.saveDisabled = saveDisabled;
    }

    public boolean getSkipFlag() {
        return skipFlag;
    }

    public void setSkipFlag(boolean skipFlag) {
        // Turning skip on forces auto off; turning it off leaves auto unchanged.
        this.skipFlag = skipFlag;
        if (skipFlag) {
            autoFlag = false;
        }
    }

    public boolean getAutoFlag() {
        return autoFlag;
    }

    /**
     * Turning auto on forces skip off; turning it off leaves skip unchanged.
     */
    public void setAutoFlag(boolean autoFlag) {
        this.autoFlag = autoFlag;
        if (autoFlag) {
            skipFlag = false;
        }
    }

    public int getInformationMessage() {
        return R.string.infomation_dialog_message;
    }

    public Handler getHandler() {
        return handler;
    }

    public int getPhase() {
        return phase;
    }

    public void setGameMenuEnabled(boolean enabled) {
        gamemenuEnabled = enabled;
    }

    public void setMemorymodeFlag(boolean enabled) {
        memorymodeFlag = enabled;
    }

    public void setMesOffFlag(boolean enabled) {
        mesOffFlag = enabled;
        // The icon is updated only while the phase is inside the script range, with both ends
        // inclusive. Showing messages again restores the skip or auto icon; with neither flag set,
        // the icon is left as it was.
        if (phase >= TStatus.PScriptInitialStart && phase <= TStatus.PWaitLast) {
            if (mesOffFlag == false) {
                if (getSkipFlag()) {
                    tCanvasDelta.setIconMode(TCanvas.ModeSkip);
                } else if (getAutoFlag()) {
                    tCanvasDelta.setIconMode(TCanvas.ModeAuto);
                }
            } else {
                tCanvasDelta.setIconMode(TCanvas.ModeOff);
            }
        }
    }

    /**
     * Each wait handler ends through this call, which hands control back to the script interpreter
     * on the next tick.
     */
    public void setInitScriptTick() {
        phase = TStatus.PScriptTick;
    }
    //------------------------------------------------------------
    //------------------------------------------------------------
    // ライフサイクルイベント

    //------------------------------------------------------------
    // 生成時イベント

    public void onCreate(Bundle savedInstanceState) {
        // Only window setup and the canvas happen here. The heavy setup waits for initialize on
        // the loop's first ticks, so the Activity is visible before settings and save data are
        // read.
        super.onCreate(savedInstanceState);
        // Stored so that dialog listeners written as anonymous classes can build further dialogs
        // from the Activity.
        context = this;
        //--------------------
        LogUtil.log("onCreate()");
        //--------------------
        Avg.analytics_create(this);


        //--------------------
        tDebugConfig = new TDebugConfig(this);
        //--------------------

        tLanguage = new TLanguage(this);

        // 横向き指定
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        Window wmw = getWindow();
        wmw.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        // The fullscreen flag is skipped whenever TCanvas.adjustKindle() returns true.
        if (TCanvas.adjustKindle() == false) {
            wmw.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            //--------------------
        }

        // アプリ名非表示
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //--------------------
        navigationbar.load();
        // The saved navigation-bar preference is used, except in multi-window mode, where the bar
        // is always shown. isInMultiWindowMode exists only from API 24, hence the version check.
        settings.navigationBarHide = navigationbar.hide;
        if (Build.VERSION.SDK_INT >= 24) {
            if (AvgApi.isInMultiWindowMode(this)) {
                settings.navigationBarHide = false;
            }
        }

        // Has an effect only when navigationBarHide ended up true above.
        hideNavigationBar();
        //--------------------

        wmw.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // スクリーンセーバー無効化
        wmw.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //--------------------
        movie2Layout = new FrameLayout(this);
        // movie2Layout is added before frameLayout, which initialize adds later; it therefore lies
        // underneath the game layout, which draws over it.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        addContentView(movie2Layout, layoutParams);

        // Created here rather than in initialize because initialize needs its width and height to
        // compute the scaling.
        tCanvasDelta = new TCanvasDelta(this);
        //--------------------

        flagInitialize = false;

        // Both gates start false, so the first tick only records permission and the second one
        // runs initialize.
        flagPermission = false;
        modePermission = 0;

        //--------------------
        LogUtil.log("onCreate() end");
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1, the code permissionMessageDialog uses, is handled, and only the
        // first result is checked; an empty result array leaves modePermission unchanged.
        if (requestCode == 1) {
            if ((grantResults != null) && (0 < grantResults.length)) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    modePermission = 1;
                } else {
                    // リクエストが失敗した場合
                    insufficientAuthority();
                }
            }
        }
    }

    private void insufficientAuthority()
    {
        // Marks the refusal and shows a dialog whose confirm button and cancel both call finish();
        // this is not avgFinish, so the process is not force-exited.
        modePermission = -1;
        new AlertDialog.Builder(this).setTitle(getString(R.string.app_name)).setIcon(R.drawable.icon).setMessage(R.string.avg_permission_insufficient_authority).setPositiveButton(R.string.dialog_confirm, (dialog, which) -> {
            finish();
        }).setOnCancelListener((dialog) -> {
            finish();
        }).show();
    }

    private void permissionMessageDialog(String permission, int message) {
        // Confirm sends the runtime request on API 23 and above and sets mode 2; on older versions
        // it only closes the dialog. Cancel leads to insufficientAuthority.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.avg_permission_message_dialog).setIcon(R.drawable.icon).setMessage(message).setPositiveButton(R.string.dialog_confirm, (dialog2, which) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AvgApi.requestPermissions(this, new String[]{permission}, 1);
                modePermission = 2;
            }
        }).setOnCancelListener((dialog2) -> {
            insufficientAuthority();
        }).create();
        // Outside touches cannot dismiss the dialog, so only the button or the back key (cancel)
        // resolves it; mode 10 is set as soon as it is shown, before the user answers.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        modePermission = 10;
    }

    private void initialize() {

        // The order below matters. readSetting must run before GlobalData, which needs the flag
        // sizes; the canvas size must be known before scaling; tScreenStatus must exist before the
        // views that take it; debug overrides follow tBillingItem; global data is loaded before
        // flags and volumes are applied.
        settings.imei = null;
        if (settings.imei == null) {
            settings.imei = "googleplay";
        }

        int i;
        String s = settings.imei;
        char[] ac;
        // Odd-length values get "{" appended, so the pair loop never reads past the end. A
        // 3-character value becomes 4 characters, and the loop runs for i = 0 and i = 2.
        if ((s.length() & 1) == 1) {
            s += "{";
        }
        ac = new char[s.length()];

        // 2文字ずつ入れ替えて 0x5d で XOR する
        for (i = 0; i < s.length(); i += 2) {
            ac[i] = (char) (s.charAt(i + 1) ^ 0x5d);
            ac[i + 1] = (char) (s.charAt(i) ^ 0x5d);
        }

        // The result has the same length as the padded input and is passed as the key string to
        // GlobalData, LocalData and TSaveLoadEx.
        settings.imeienc = new String(ac);

        //--------------------------------------------------
        // 表示領域設定
        frameLayout = new FrameLayout(this);

        // Must exist before readSetting, because the parser writes canvasWidth, canvasHeight and
        // canvasScale directly into it.
        tScreenStatus = new TScreenStatus();

        //--------------------
        readSetting();
        //--------------------

        // データ設定
        globaldata = new GlobalData(settings.imeienc, settings.selectFlagSize, settings.albumFlagSize, settings.memoryFlagSize, TTitleMenu.MenuBufferCount);
        // Flag-array sizes come from the XML. useSelectFlag is true only when SelectFlagSize is
        // greater than 0, so a missing tag disables it.
        localdata = new LocalData(this, settings.imeienc);
        useSelectFlag = settings.selectFlagSize > 0;
        //--------------------

        // 保存用パッケージ設定
        this.storePackageFlag = false;
        // Store mode 0 is applied again after global data is loaded, so whatever the saved data
        // held is reset while storePackageFlag stays false.
        globaldata.environment.setStoreMode(0);

        // 画面表示サイズ設定
        int nowidth = tCanvasDelta.getWidth();
        int noheight = tCanvasDelta.getHeight();

        tScreenStatus.screenWidth = nowidth;
        tScreenStatus.screenHeight = noheight;

        // Integer math checks for a 4:3 canvas. 1280x720 gives 720/3*4 = 960, which is not 1280,
        // so the canvas is wide; 800x600 gives 800, so it is not wide.
        tScreenStatus.wide = ((tScreenStatus.canvasHeight / 3 * 4) != tScreenStatus.canvasWidth);

        // The canvas is fitted to the screen height first and, if that overflows the width, to the
        // width instead. Example: screen 2400x1080, canvas 1280x720 gives 1080/720 = 1.5 and
        // 1280*1.5 = 1920, which fits. Screen 1280x1024 gives 1.42 and 1820 > 1280, so the scale
        // drops to 1280/1280 = 1.0.
        tScreenStatus.magnification = (float) noheight / tScreenStatus.canvasHeight;
        if ((int) (tScreenStatus.canvasWidth * tScreenStatus.magnification) > nowidth) {
            tScreenStatus.magnification = (float) nowidth / tScreenStatus.canvasWidth;
        }
        tScreenStatus.surfaceWidth = (int) (tScreenStatus.canvasWidth * tScreenStatus.magnification);
        tScreenStatus.surfaceHeight = (int) (tScreenStatus.canvasHeight * tScreenStatus.magnification);
        // Centres the scaled surface. For 2400x1080 at 1.5 the surface is 1920x1080, so left =
        // (2400-1920)/2 = 240 and top = 0; for 1280x1024 at 1.0, top = (1024-720)/2 = 152.
        tScreenStatus.left = (nowidth - tScreenStatus.surfaceWidth) / 2;
        tScreenStatus.top = (noheight - tScreenStatus.surfaceHeight) / 2;

        tScreenStatus.density = getResources().getDisplayMetrics().density;
        tScreenStatus.densityDpi = getResources().getDisplayMetrics().densityDpi;

        tScreenStatus.screenLayout = getResources().getConfiguration().screenLayout;
        tScreenStatus.smallestScreenWidthDp = getResources().getConfiguration().smallestScreenWidthDp;

        tScreenStatus.multiWindow = false;
        // Multi-window is detected only on API 24 and above, and a toast warns the player when it
        // is active.
        if (Build.VERSION.SDK_INT >= 24) {
            tScreenStatus.multiWindow = AvgApi.isInMultiWindowMode(this);
            if (tScreenStatus.multiWindow) {
                Toast.makeText(this, R.string.avg_caution_multi_window, Toast.LENGTH_SHORT).show();
            }
        }
        tScreenStatus.navigationBarHide = settings.navigationBarHide;
        // Difference between the full display height and the canvas view height; for example, 1080
        // minus 1000 gives 80.
        tScreenStatus.barSize = getResources().getDisplayMetrics().heightPixels - tCanvasDelta.getHeight();


        LogUtil.log("displayMetrics.heightPixels:" + noheight);
        LogUtil.log("tScreenStatus.canvasHeight:" + tScreenStatus.canvasHeight);
        LogUtil.log("tScreenStatus.magnification:" + tScreenStatus.magnification);
        LogUtil.log("tScreenStatus.surfaceWidth:" + tScreenStatus.surfaceWidth);
        LogUtil.log("tScreenStatus.surfaceHeight:" + tScreenStatus.surfaceHeight);
        LogUtil.log("tScreenStatus.left:" + tScreenStatus.left);
        LogUtil.log("tScreenStatus.top:" + tScreenStatus.top);

        //--------------------

        loadFont(tLanguage.getSelectedLanguage());

        // Storage is built before everything that reads pack or save files, and initializePack
        // runs before TAlbumData and the billing items are constructed.
        tStorageBeta = new TStorageBeta(this, settings.storagePath, settings.savePath);
        tDownloadFilesBeta = new TDownloadFilesBeta(this);

        tStorageBeta.initializePack();
        //--------------------
        albumdata = new TAlbumData(this);

        tBillingItem = new TBillingItem(this);

        // Runs after storage is ready and before the overlay views that share frameLayout.
        tCanvasDelta.initialize();

        tlog = new TLog(this, frameLayout, tScreenStatus);
        tconfig = new TConfig(this, frameLayout, tScreenStatus);
        tcgmode = new TCgMode(this, frameLayout, tScreenStatus);
        tbgmmode = new TBgmMode(this, frameLayout, tScreenStatus);

        // The two memory-mode views differ only by their last argument, 0 or 1.
        tmemorymode = new TMemoryMode(this, frameLayout, tScreenStatus, 0);
        tmemorymode2 = new TMemoryMode(this, frameLayout, tScreenStatus, 1);

        tHttp = new THttp(this, frameLayout);
        tHttp2 = new THttp2(this, frameLayout);
        tHttps = new THttps(this);
        // The billing backend is chosen by the StoreType value from the XML, which is 0 when the
        // tag is missing.
        tBillingBase = AvgBuilder.createBilling(this, settings.storeType);

        // タッチキー
        tKey = new TKey(tScreenStatus);
        // tKey serves as the gesture listener, and onTouchEvent feeds every touch to both the
        // detector and tKey.
        gestureDetector = new GestureDetector(tKey);
        tmovie = new TMovie(this, frameLayout, tScreenStatus);
        // tmovie2 is created only when TMovie2Use is set and otherwise stays null; the lifecycle
        // methods and doSomething check it before use.
        if (settings.TMovie2Use) {
            tmovie2 = new TMovie2(this, movie2Layout);
        }

        tmediaplayer = new TMediaPlayer(this);

        // Starting phase, fixed before the initial script is loaded at the end of this method.
        phase = TStatus.PScriptStart;
        ttitlemenu = new TTitleMenu(this);

        tMessageGamma = new TMessageGamma(this);
        tScript = new TScript(this);
        tScriptMessage = new TScriptMessage(this);

        tSaveLoad = new TSaveLoad(this, tScreenStatus, frameLayout);
        // Surface rectangle in screen pixels; in the 2400x1080 example above it is (240, 0, 2160,
        // 1080).
        Rect r = new Rect(tScreenStatus.left, tScreenStatus.top, tScreenStatus.left + tScreenStatus.surfaceWidth, tScreenStatus.top + tScreenStatus.surfaceHeight);
        tSaveLoadEx = new TSaveLoadEx(context, frameLayout, r, tScreenStatus.magnification, settings.imeienc);

        tSelect = new TSelect(this);

        tStaffRoll = new TStaffRoll(this);
        tGeneralMap = new TGeneralMap(this);
        tClickableMap = new TClickableMap(this);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        // Added after movie2Layout, so the game views and overlays draw above the second movie
        // layer.
        addContentView(frameLayout, layoutParams);
        tMessageGamma.setParentView(frameLayout);

        tCanvasDelta.initializeIconView();

        //--------------------

        if (tStorageBeta.isExistsDataPath("testfile")) {
            debugFlag = true;
        }
        if (debugFlag) {
            tDebug = new TDebug(context, frameLayout);
            tDebug.showTextView();
            if (tDebugConfig.orderView) {
                tDebug.showTextView2();
            }
            tDebug.showTextView3();
        }
        if (tDebugConfig.url_res != null) {
            // Splits the debug URL after its last slash: "a/b/c.php" gives serverURL "a/b/" and
            // serverCgi "c.php". With no slash, or a trailing slash, the whole string becomes
            // serverURL and serverCgi keeps "get.php" from readSetting.
            int x = tDebugConfig.url_res.lastIndexOf('/') + 1;
            if (x != 0 && x < tDebugConfig.url_res.length()) {
                settings.serverURL = tDebugConfig.url_res.substring(0, x);
                settings.serverCgi = tDebugConfig.url_res.substring(x);
            } else {
                settings.serverURL = tDebugConfig.url_res;
            }
        }
        if (tDebugConfig.cid != null) {
            // A debug content list replaces the purchase record: it is cleared, "0" is added
            // unless the trial is disabled, each id is added, and the result is saved.
            tBillingItem.clearPurchased();
            if (!settings.trialDisabled) {
                tBillingItem.setPurchased("0");
            }
            for (Integer cid : tDebugConfig.cid) {
                tBillingItem.setPurchased(String.valueOf(cid));
            }
            tBillingItem.save();
        }
        // The debug menu height overrides the XML value only when it is positive.
        if (tDebugConfig.menuHeight > 0) {
            settings.newMenuHeight = tDebugConfig.menuHeight;
        }

        tGameMenuBeta = new TGameMenuBeta(this);

        // On a load failure the phase routes to the save-data error dialogs, and notSaveFinish
        // stops onPause and the save step below from overwriting the unreadable file.
        if (!tStorageBeta.loadGlobalData()) {
            phase = TStatus.PGlobalSavedataFail;
            notSaveFinish = true;
        }

        //--------------------

        globaldata.initGlobalFlags(this);

        if (!storePackageFlag) {
            globaldata.environment.setStoreMode(0);
        }

        if (phase != TStatus.PGlobalSavedataFail) {
            tStorageBeta.saveGlobalData();
        }

        //--------------------
        tmediaplayer.setVolumeBGM(globaldata.environment.getBGMVolume(), false);
        tmediaplayer.setVolumeSE(globaldata.environment.getSEVolume(), false);
        tmediaplayer.setVolumeVoice(globaldata.environment.getVoiceVolume(), false);

        // Stores "1" or "0" as a global script flag, so scripts can read the debug initskip
        // option.
        globaldata.flags.setGlobalFlag("$debug_initskip", tDebugConfig.initskip ? "1" : "0");

        //--------------------
        tScript.loadInitialScript();
        Avg.analytics_eventSelectContent(this, "boot_bci", authentication.bought ? "true" : "false");
        Avg.analytics_event(this, "boot_bci", authentication.bought ? "true" : "false");
        // Set only after every subsystem exists, so the lifecycle callbacks never touch half-built
        // objects.
        flagInitialize = true;

    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The system can clear the immersive flags while bars are shown, so they are applied again
        // whenever focus returns.
        if (hasFocus) {
            hideNavigationBar();
        }
    }

    //------------------------------------------------------------
    // 開始時イベント

    protected void onRestart() {
        super.onRestart();
        //--------------------
        LogUtil.log("onRestart()");
        //--------------------
        isRestart = true;
    }

    protected void onStart() {
        super.onStart();
        //--------------------
        LogUtil.log("onStart()");
        //--------------------
    }

    //------------------------------------------------------------
    // アクティブ化イベント

    protected void onResume() {
        // Locale and navigation-bar state are applied on every resume. Subsystem restoration waits
        // for initialize, and the tick loop is restarted last.
        super.onResume();
        //--------------------
        LogUtil.log("onResume()");
        //--------------------
        hideNavigationBar();

        tLanguage.changeLocale();

        if (flagInitialize) {

            tHttp.destroy();
            tHttp2.destroy();
            tHttps.destroy();
            // Replays the BGM that onPause recorded, with the loop count it had at that time.
            if (bgmFilename != null) {
                tmediaplayer.play(TMediaPlayer.TrackBGM, bgmFilename, false, bgmCount);
            }

            // As in loadStartScript, the six effect channels with a count of 0 are restarted
            // with their stored volume.
            for (int i = 0; i < 6; i++) {
                String filename = localdata.script.getSE(i);
                int count = localdata.script.getSECount(i);
                if (filename != null && filename.length() > 0) {
                    if (count == 0) {
                        tmediaplayer.play(i + 1, filename, false, count, localdata.script.getSEVolume(i));
                    }
                }
            }
            tGameMenuBeta.onResume();
            if (tmovie2 != null) {
                tmovie2.restart();
            }
        }

        // isRepeat keeps a single tick loop alive. onPause clears it and removes the pending
        // message, so resuming starts the one loop again.
        if (!isRepeat) {
            isRepeat = true;
            handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_WHAT), REPEAT_INTERVAL);
        }
        isRestart = false;
    }

    //------------------------------------------------------------
    // 非アクティブ化イベント

    protected void onPause() {
        // Stops the loop and removes pending multi-touch messages, so no tick runs in the
        // background. Global data is saved unless a load failure set notSaveFinish, and the
        // playing BGM is recorded before all media stops.
        super.onPause();
        //--------------------
        LogUtil.log("onPause()");
        //--------------------
        isRepeat = false;
        handler.removeMessages(MESSAGE_WHAT);
        mtmenu.removeMultiTouchMenuMessage();
        if (flagInitialize) {
            if (!notSaveFinish) {
                tStorageBeta.saveGlobalData();
            }
            tmovie.stop();
            if (tmovie2 != null) {
                tmovie2.pause();
            }

            bgmFilename = tmediaplayer.getFilenamePlayingBGM();
            bgmCount = tmediaplayer.getCountPlayingBGM();
            tmediaplayer.stopall(false);

            tHttp.destroy();
            tHttp2.destroy();
            tHttps.destroy();
        }
    }

    //------------------------------------------------------------
    // 終了時イベント

    protected void onStop() {
        // Stops movie, media and network again; onPause has already done this on the normal path.
        super.onStop();
        //--------------------
        LogUtil.log("onStop()");
        //--------------------

        if (flagInitialize) {
            tmovie.stop();
            tmediaplayer.stopall(false);

            tHttp.destroy();
            tHttp2.destroy();
            tHttps.destroy();
        }

    }

    //------------------------------------------------------------
    // 消滅時イベント

    protected void onDestroy() {
        // Releases the movie, media, storage and network objects, then deletes the files in the
        // cache "screenshots" directory (listFiles returns null when it is missing). The process
        // is then killed if avgFinish started the exit.
        super.onDestroy();
        //--------------------
        LogUtil.log("onDestroy()");
        //--------------------
        if (flagInitialize) {
            tmovie.destroy();
            tmovie = null;
            tmediaplayer.stopall(false);

            tStorageBeta.destroy();

            tHttp.destroy();
            tHttp2.destroy();
            tHttps.destroy();
        }

        File dir = new File(getCacheDir(), "screenshots");
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }

        if (finishFlag) {
            System.exit(0);
        }
    }

    //------------------------------------------------------------

    static public final void cleanupView(View view) {

        // Detaches the drawables from image buttons, image views and seek bars, and the background
        // from every view, then recurses depth-first into the children of any ViewGroup.
        if (view instanceof ImageButton) {
            LogUtil.log("ImageButton");
            ((ImageButton) view).setImageDrawable(null);
        } else if (view instanceof ImageView) {
            LogUtil.log("ImageView");
            ((ImageView) view).setImageDrawable(null);
        } else if (view instanceof SeekBar) {
            LogUtil.log("SeekBar");
            SeekBar sb = (SeekBar) view;
            sb.setProgressDrawable(null);
            sb.setThumb(null);
        }
        view.setBackgroundDrawable(null);
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            int l = vg.getChildCount();
            for (int i = 0; i < l; i++) {
                LogUtil.log("i:" + i);
                cleanupView(vg.getChildAt(i));
            }
        }
    }


    //------------------------------------------------------------
    // スクリプト読み込み完了イベント

    private void loadStartScript() {
        // ファイルが見つからなかった場合
        if (!tScript.loadScript(localdata.script.getStatus().getName2())) {
            // Restores a saved game from localdata. If the script cannot be loaded yet, this phase
            // is stored, and waitedReadScript re-enters it so the whole restore runs again.
            phaseStack = phase;
            phase = TStatus.PScriptWaitedToRead;
            return;
        }

        //語句を設定する。
        tScript.clearDelay();
        // Delays are cleared before the counter is restored, so no wait left from the previous
        // script carries over.
        tScript.setScriptCounter(localdata.script.getStatus().getCounter());
        tMessageGamma.setSaveData(localdata.messageWindow);

        String faceFileName = localdata.script.getFaceFileName();
        if (faceFileName != null) {
            // The face is cleared in localdata before being applied, so it is shown only once per
            // restore.
            localdata.script.setFaceFileName(null);
            tMessageGamma.setFace(faceFileName, localdata.script.getFaceX(), localdata.script.getFaceY());
        }

        //音楽を設定する。
        String filename = localdata.script.getBGM();
        // A null or empty BGM name stops the BGM track instead of playing one.
        if (filename != null && !filename.equals("")) {
            tmediaplayer.play2(TMediaPlayer.TrackBGM, filename, true, localdata.script.getBGMCount());
        } else {
            tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
        }

        // Effect slots 0 to 5 map to player tracks 1 to 6, and only entries with count 0 are
        // replayed, using their saved volume.
        for (int i = 0; i < 6; i++) {
            filename = localdata.script.getSE(i);
            int count = localdata.script.getSECount(i);
            int volume = localdata.script.getSEVolume(i);
            if (filename != null && filename.length() > 0) {
                if (count == 0) {
                    tmediaplayer.play(i + 1, filename, false, count, volume);
                }
            }
        }

        //画像を設定する。
        tCanvasDelta.clearLayers();
        for (int i = 0; i < localdata.layerOrder.size(); i++) {
            // Each entry has the form "prefix:z'name1,name2". For example, "x:3'bg,ch1" gives
            // layers bg and ch1 the z value 3. Entries with the wrong number of ":" or "'" parts
            // are skipped.
            String[] value = localdata.layerOrder.get(i).split(":");
            if (value.length != 2) {
                continue;
            }

            String[] word = value[1].split("'");
            if (word.length != 2) {
                continue;
            }

            int z = Integer.parseInt(word[0]);
            String[] imagelist = word[1].split(",");
            for (String linename : imagelist) {
                tCanvasDelta.layerOrder.set(linename, z);
            }
        }

        // Rebuilds each saved layer from its parameter string; a layer is added only when setParam
        // accepts the string.
        Iterator<String> key = localdata.layerMap.keySet().iterator();
        while (key.hasNext()) {
            String linename = key.next();
            String line = localdata.layerMap.get(linename);
            TImageDelta tImageDelta = new TImageDelta(this, linename);
            if (tImageDelta.setParam(line)) {
                tCanvasDelta.layerMap.put(linename, tImageDelta);
            }
        }

        // Fades the restored scene in over 500 ms before normal script ticking resumes.
        tCanvasDelta.setWipe("fade", 500);
        tCanvasDelta.invalidate();

        phase = TStatus.PScriptTick;

        setGameMenuEnabled(true);

        // Clears input so the tap that chose the save slot is not read by the resumed script.
        tKey.clear();
        tKey.clearKeyCode();
    }

    private void loadStartScript(byte[] data, int currentFrame) {
    }

    //------------------------------------------------------------
    // 루프

    private Handler handler = new Handler() {
        // Non-tick messages go to the multi-touch menu. A tick message runs one frame and posts
        // the next, so the chain stops as soon as isRepeat is false and the message is not posted
        // again.
        public void handleMessage(Message msg) {
            if (msg.what != MESSAGE_WHAT) {
                mtmenu.multiTouchMessage(msg);
                return;
            }
            if (isRepeat) {
                mtmenu.multiTouchWaitMessage();
                doSomething();
                handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_WHAT), nowait ? 0 : REPEAT_INTERVAL);
                nowait = false;
            }
        }
    };

    // 본처리
    private void doSomething() {

        // The first tick only sets flagPermission and returns; the second one runs initialize
        // before its normal work. The early returns below mean that while network, billing or
        // movie playback claims a tick, the game logic and rendering are skipped.
        if (!flagPermission) {
            askPermission();
            return;
        } else if (!flagInitialize) {
            initialize();
        }

        currentTime = SystemClock.uptimeMillis();

        // Jumps time forward once when a wipe was skipped, so wipes and delays that read
        // currentTime finish at once.
        if (skipCurrentTime > currentTime) {
            currentTime = skipCurrentTime;
        }
        skipCurrentTime = 0;

        if (tHttp.tick(phase)) {
            return;
        }
        /* 네트워크 처리 */
        if (tHttp2.tick()) {
            return;
        }
        if (tHttps.tick()) {
            return;
        }
        // Billing also blocks the game while it reports busy, even on ticks where its own tick
        // returns false.
        if (tBillingBase.tick()) {
            return;
        } else if (tBillingBase.isBusy()) {
            return;
        }
        if (tBillingList != null && tBillingList.tick(tKey)) {
            return;
        }
        // A playing TMovie blocks the rest of the tick; TMovie2 ticks alongside the game without
        // blocking it.
        if (tmovie != null && tmovie.tick()) {
            return;
        }
        if (tmovie2 != null) {
            tmovie2.tick();
        }


        //--------------------
        tick();
        // The phase machine runs first. Then the message window and script delays advance, and
        // media and canvas tick last, so they reflect this tick's changes.
        tMessageGamma.tick();
        tScript.tickDelay(currentTime);
        //--------------------

        if (tDebug != null) {
            tDebug.statusRender();
        }

        tmediaplayer.tick();
        tCanvasDelta.tick();
    }

    /**
     * True only while an overlay has consumed the current back press; onKeyUp then skips its own
     * back handling, such as the exit dialog.
     */
    private boolean backKeyFlag = false;

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Auto-repeats are ignored: back and menu return false, other keys return true, and
        // backKeyFlag keeps the value set on the first press.
        if (event.getRepeatCount() > 0) {
            if ((keyCode == KeyEvent.KEYCODE_BACK)
                    || (keyCode == KeyEvent.KEYCODE_MENU)) {
                return false;
            } else {
                return true;
            }
        } else {
            backKeyFlag = false;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if (keyCode == KeyEvent.KEYCODE_MENU && tGameMenuBeta != null) {
                    if (tGameMenuBeta.canShow()) {
                        // Menu opens the game menu when it can be shown and closes it when it is
                        // showing.
                        tGameMenuBeta.show();
                    } else if (tGameMenuBeta.isShow()) {
                        tGameMenuBeta.hide();
                    }
                }
                break;

            case KeyEvent.KEYCODE_BACK:
                backKeyFlag = true;
                
                // Back closes the topmost overlay in a fixed order: save list, billing list,
                // debug, log, config, save/load, then movie. The first match consumes the press
                // and keeps backKeyFlag set.
                if (tSaveLoadEx.isShowList()) {
                    tSaveLoadEx.hideListBackKey();
                    return false;
                }

                if (tBillingList != null && tBillingList.getVisible() == true) {
                    tBillingList.back();
                    return false;
                }

                if (tDebug != null && tDebug.getVisibility() == true) {
                    tDebug.back();
                    return false;
                }

                if (tlog != null && tlog.getVisible() == true) {
                    tlog.hide();
                    return false;
                }
                if (tconfig != null && tconfig.getVisible() == true) {
                    tconfig.hide();
                    return false;
                }
                if (tSaveLoad != null && tSaveLoad.getVisible() == true) {
                    tSaveLoad.hide();
                    return false;
                }

                if (tmovie != null && tmovie.isPlaying()) {
                    tmovie.stop();
                    return false;
                }
                break;

            default:
                return super.onKeyDown(keyCode, event);
        }
        // When nothing consumed back, or for menu, the flag is cleared, so the key-up can close
        // the game menu or ask about exiting.
        backKeyFlag = false;
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if ((keyCode == KeyEvent.KEYCODE_BACK) && !backKeyFlag) {
            // 長押し時は処理しない
            if (event.getEventTime() - event.getDownTime() >= 500) {
                return false;
            }
            if (tGameMenuBeta != null && tGameMenuBeta.isShow() == true) {
                tGameMenuBeta.hide();
                hideNavigationBar();
                return false;
            }
            // On the title screen, back is handed to TKey for the title menu rather than opening
            // the exit dialog.
            if (phase == TStatus.PTitleTick) {
                tKey.setKeyCode(KeyEvent.KEYCODE_BACK);
                return false;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.avg_ask_finish);
            builder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    avgFinish();
                }

            });
            builder.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                }

            });
            builder.setCancelable(true);
            builder.create().show();
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            return false;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    public boolean onTouchEvent(MotionEvent event) {

        // While the game menu is open, a touch only closes it; while the menu is busy, touches are
        // swallowed entirely.
        if (tGameMenuBeta != null) {
            if (tGameMenuBeta.isShow()) {
                tGameMenuBeta.hide();
                return true;
            } else if (tGameMenuBeta.isBusy()) {
                return true;
            }
        }

        int touchAction = event.getAction() & MotionEvent.ACTION_MASK;
        // Fires when one of two fingers lifts, so a two-finger tap schedules the multi-touch menu
        // toggle.
        if (touchAction == MotionEvent.ACTION_POINTER_UP
                && event.getPointerCount() == 2) {
            mtmenu.openMultiTouchMenu();
        }
        gestureDetector.onTouchEvent(event);
        tKey.onTouchEvent(event);
        return true;
    }

    public void cleanScript2() {

        // Skip and auto are cleared before setMesOffFlag(false), so that call finds neither flag
        // set and leaves the icon at ModeOff.
        setSkipFlag(false);
        setAutoFlag(false);
        tCanvasDelta.setIconMode(TCanvas.ModeOff);
        setMesOffFlag(false);
        memorymodeFlag = false;
        //--------------------
        tHttp.cancel(false);
        //--------------------
        tGeneralMap.hide();
        //--------------------
        setGameMenuEnabled(false);
        setSaveDisabled(false);
        tStaffRoll.hide();
        tSelect.destroy();

        tMessageGamma.clearFace();
        tMessageGamma.hideWindowAll(0);
        tCanvasDelta.stopMessageWindowShake();
        tmediaplayer.stopall(true);
        //--------------------
        localdata.script.setMessage("");
        localdata.script.setMessageMode(0);
        localdata.script.setVoice(null);
        tlog.clear();
        //--------------------
        tCanvasDelta.clearCamera();
        //--------------------
        if (tmovie2 != null) {
            tmovie2.stop();
            tmovie2.hide();
        }
        //--------------------
        tScript.saveMessage = null;
        tScript.tempSave.clear();
        tScript.showItem = false;
        tmediaplayer.disabledToast = false;
        tScript.tScriptExtra.clear();
    }

    public void cleanScript() {
        // Also drops script delays and every image layer, then redraws, which gives a blank stage
        // for the next script.
        cleanScript2();
        tScript.clearDelay();
        tCanvasDelta.clearLayers();

        tCanvasDelta.invalidate();
    }

    private boolean memoryStartScript(String filename) {
        setGameMenuEnabled(true);
        return true;
    }

    private void tickScript(TKey key) {
        // The script does not advance while the game menu is busy or the config or save/load
        // screens are open.
        if (tGameMenuBeta != null && tGameMenuBeta.isBusy()) {
            return;
        }
        if (tconfig != null && tconfig.getVisible()) {
            return;
        }
        if (tSaveLoad != null && tSaveLoad.getVisible()) {
            return;
        }
        try {
            tScript.tick(currentTime);
        } catch (ArrayIndexOutOfBoundsException e) {
            // An index error inside the script stops skip and auto and shows the script name and
            // analysedScript. The dialog cannot be cancelled, and its button only closes it.
            setSkipFlag(false);
            setAutoFlag(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("ArrayIndexOutOfBoundsException\n" + localdata.script.getStatus().getName() + ":" + tScript.analysedScript);
            builder.setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {

                }
            });
            builder.setCancelable(false);
            builder.create().show();
        }
        // A script that is still loading parks the current phase, so waitedReadScript can return
        // to it.
        if (tScript.isLoading()) {
            phaseStack = phase;
            phase = TStatus.PScriptWaitedToRead;
        }
        // While skipping, the next tick is posted with no delay.
        if (isSkip()) {
            nowait = true;
        }
    }

    private void tickWait(TKey key) {
        // The wait ends early when effects are off, while skipping, once scriptWaitTimer has
        // passed, or on a center key; the key is cleared so it does not also advance text.
        if (!globaldata.environment.getEffectMode() || isSkip() || tScript.scriptWaitTimer <= System.currentTimeMillis()
                || key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
            setInitScriptTick();
            key.clearKeyCode();
        }
    }

    private void tickWait2(TKey key) {
        // Unlike tickWait, this wait ignores the effect setting and skip, and ends only on the
        // timer or a center key.
        if (tScript.scriptWaitTimer <= System.currentTimeMillis() || key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
            setInitScriptTick();
            key.clearKeyCode();
        }
    }

    public void startKeyWait() {
        // Starts the click wait and stamps the time that auto mode measures from.
        autoTimer = System.currentTimeMillis();
        phase = TStatus.PKeyWaitTick;
    }

    private void tickKeyWait(TKey key) {
        if (isAuto()) {
            if (tDebug != null) {
                // Auto advances after autoSpeed*20 ms; for example, autoSpeed 50 waits 1000 ms.
                // Outside debug mode it also waits for the voice to finish.
                if (autoTimer + globaldata.environment.getAutoSpeed() * 20 < System.currentTimeMillis()) {
                    localdata.script.setVoice(null);
                    setInitScriptTick();
                }
            } else if (autoTimer + globaldata.environment.getAutoSpeed() * 20 < System.currentTimeMillis()
                    && !tmediaplayer.isPlayingVoice()) {
                localdata.script.setVoice(null);
                setInitScriptTick();
            }
        }
        // A center key or skip stops any playing voice, clears the stored voice and resumes the
        // script, clearing input so the press is used only once.
        if (key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || isSkip()) {
            if (tmediaplayer.isPlayingVoice()) {
                tmediaplayer.stopVoice(false);
            }
            localdata.script.setVoice(null);
            setInitScriptTick();
            tKey.clear();
            tKey.clearKeyCode();
        }
    }

    public void startSEWait() {
        // Clears any pending key, so a press made before the wait began cannot end it at once.
        phase = TStatus.PSEWaitTick;
        tKey.clearKeyCode();
    }

    private void tickSEWait(TKey key) {
        // Ends when no effect is playing; a center key or skip stops the effect and ends the wait.
        if (!tmediaplayer.isPlayingSE()) {
            setInitScriptTick();
        } else if (key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || isSkip()) {
            if (tmediaplayer.isPlayingSE()) {
                tmediaplayer.stopSE(false);
            }
            setInitScriptTick();
        }
    }

    public void startVoiceWait() {
        phase = TStatus.PVoiceWaitTick;
        tKey.clearKeyCode();
    }

    private void tickVoiceWait(TKey key) {
        // Ends when no voice is playing; a center key or skip stops the voice and ends the wait.
        if (!tmediaplayer.isPlayingVoice()) {
            setInitScriptTick();
        } else if (key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || isSkip()) {
            if (tmediaplayer.isPlayingVoice()) {
                tmediaplayer.stopVoice(false);
            }
            setInitScriptTick();
        }
    }

    public void startBGMWait() {
        phase = TStatus.PBGMWaitTick;
        tKey.clearKeyCode();
    }

    private void tickBGMWait(TKey key) {
        // Ends when the BGM stops; a center key or skip ends the wait but leaves the music
        // playing.
        if (!tmediaplayer.isPlayingBGM()) {
            setInitScriptTick();
        } else if (key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || isSkip()) {
            setInitScriptTick();
        }
    }

    public void avgAuthentication() {
        // Starts the HTTPS request and moves to phase 35, which tick() routes to
        // authenticationWait.
        tHttps.authentication1();
        setPhase(35);
    }

    public boolean isSkip() {
        // tKey status S_LongPress or S_LongMove counts as skip even when skipFlag is off.
        return skipFlag || tKey.getStatus() == TKey.S_LongPress || tKey.getStatus() == TKey.S_LongMove;
    }

    public boolean getMetadataBoolean(String key, boolean def) {
        // Returns def when package info is missing, the key is absent or the value is not a
        // Boolean.
        ApplicationInfo appInf = null;
        try {
            appInf = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
        }
        Object value = null;
        if (appInf != null) {
            value = appInf.metaData.get(key);
        }
        if (value != null) {
            try {
                def = (boolean) (Boolean) value;
            } catch (ClassCastException e) {
            }
        }
        return def;
    }

    public String getMetadataString(String key) {
        // Returns null when package info is missing or the key has no string value.
        ApplicationInfo appInf = null;
        try {
            appInf = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
        }
        String value = null;
        if (appInf != null) {
            value = appInf.metaData.getString(key);
        }
        return value;
    }

    private void startScript() {
        setGameMenuEnabled(true);
        phase = TStatus.PScriptTick;
    }

    public void avgFinish() {
        // Marks the exit so onDestroy also ends the process after finish().
        finishFlag = true;
        finish();
    }

    private void tick() {
        // While downloads run, no input, phase or overlay handling happens.
        if (tDownloadFilesBeta.tick()) {
            return;
        }
        // Skip and auto toggling applies only in the script phases (lower bound inclusive,
        // PWaitLast exclusive), with messages visible, config closed and the game menu enabled.
        if (phase >= TStatus.PScriptInitialStart && phase < TStatus.PWaitLast && !isMesOffFlag()) {
            if (tconfig == null || tconfig.getVisible() == false) {
                if (isGameMenuEnabled()) {
                    // Right turns on skip, left turns on auto, and center while either is on turns
                    // both off. Each clears the key, so one press changes at most one mode.
                    if (!getSkipFlag() && tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        setSkipFlag(true);
                        setAutoFlag(false);
                        tCanvasDelta.setIconMode(TCanvas.ModeSkip);
                        tKey.clear();
                        tKey.clearKeyCode();
                    }
                    if (!getAutoFlag() && tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                        setSkipFlag(false);
                        setAutoFlag(true);
                        tCanvasDelta.setIconMode(TCanvas.ModeAuto);
                        tKey.clear();
                        tKey.clearKeyCode();
                    }
                    if ((getSkipFlag() || getAutoFlag()) && tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
                        setSkipFlag(false);
                        setAutoFlag(false);
                        tCanvasDelta.setIconMode(TCanvas.ModeOff);
                        tKey.clear();
                        tKey.clearKeyCode();
                    }
                }
            }
        }
        if (tCanvasDelta.isWipe()) {
            // A center key during a wipe is consumed and moves skipCurrentTime to the wipe end.
            // Example: the wipe ends at 1300 while now is 1000, so the next tick runs at 1300 and
            // the wipe completes.
            if (tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
                tKey.clearKeyCode();
                long wipeTimer = tCanvasDelta.getWipeTime();
                if (wipeTimer > 0 && wipeTimer > skipCurrentTime) {
                    skipCurrentTime = wipeTimer;
                }
            }
        } else if (!tlog.tick() && !tconfig.tick() && !isMesOffFlag()) {
            //--------------------
            if (phase == TStatus.PScriptInitialStart) {
                // Phase handlers run only when no wipe is active, the log and config ticks did not
                // consume the tick, and the user has not hidden the message window.
                initialStartScript();
            } else if (phase == TStatus.PScriptInitialStart1) {
                initialStartScript1();
            } else if (phase == TStatus.PScriptLoadStart) {
                loadStartScript();
            } else if (phase == TStatus.PScriptLoad) {
                loadScript();
            } else if (phase == TStatus.PScriptMemoryStart) {
                memoryStartScript();
            } else if (phase == TStatus.PScriptStart) {
                startScript();
            } else if (phase == TStatus.PScriptWaitedToRead) {
                waitedReadScript();
            } else if (phase == TStatus.PScriptTick) {
                tickScript(tKey);
            } else if (phase == TStatus.PTitleStart) {
                // Both title entries start the menu once in their mode and then switch to
                // PTitleTick, so start is not repeated.
                ttitlemenu.start(TTitleMenu.ModeNormal);
                phase = TStatus.PTitleTick;
            } else if (phase == TStatus.PTitleMemoryModeReturn) {
                ttitlemenu.start(TTitleMenu.ModeMemoryMode);
                phase = TStatus.PTitleTick;
            } else if (phase == TStatus.PTitleTick) {
                ttitlemenu.tick(tKey);
            } else if (phase == TStatus.PSaveLoadTick) {
                tSaveLoad.tick();
            } else if (phase == TStatus.PSelectTick) {
                tSelect.tick(tKey);
            } else if (phase == TStatus.PClickableMapTick) {
                tClickableMap.tick(tKey);
            } else if (phase == TStatus.PClickableMapEnd) {

            } else if (phase == TStatus.PGeneralMapTick) {
                tGeneralMap.tick(tKey);
            } else if (phase == TStatus.PGeneralMapEnd) {
                tGeneralMap.end();
            } else if (phase == TStatus.PWaitTick) {
                tickWait(tKey);
            } else if (phase == TStatus.PWait2Tick) {
                tickWait2(tKey);
            } else if (phase == TStatus.PKeyWaitTick) {
                tickKeyWait(tKey);
            } else if (phase == TStatus.PSEWaitTick) {
                tickSEWait(tKey);
            } else if (phase == TStatus.PVoiceWaitTick) {
                tickVoiceWait(tKey);
            } else if (phase == TStatus.PBGMWaitTick) {
                tickBGMWait(tKey);
            } else if (phase == TStatus.PStaffRollTick) {
                tStaffRoll.tick(tKey);
            } else if (phase == 35) {
                authenticationWait();
            } else if (phase == 36) {
                authenticationFailWait();
            } else if (phase == TStatus.PGlobalSavedataFail) {
                globalSavedataFail();
            } else if (phase == TStatus.PGlobalSavedataFailWait) {
                globalSavedataFailWait();
            } else if (phase == TStatus.PMovieWait) {
                tmovie2.wait(tKey);
            }
        }
        // ログ表示とメッセージウィンドウ非表示の操作
        if ((tconfig == null || tconfig.getVisible() == false) && isGameMenuEnabled()) {
            if (!isMesOffFlag()) {
                if (phase == TStatus.PSelectTick || (phase >= TStatus.PScriptInitialStart && phase < TStatus.PWaitLast)) {
                    if (!tlog.getVisible() && tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                        if (tGameMenuBeta == null || !tGameMenuBeta.isBusy()) {
                            tlog.show();
                        }
                        tKey.clear();
                        tKey.clearKeyCode();
                    }
                    if (tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                        if (tMessageGamma.isShow()) {
                            setMesOffFlag(true);
                            tMessageGamma.setUserHide(true);
                        }
                        tKey.clear();
                        tKey.clearKeyCode();
                        tCanvasDelta.invalidate();
                    }
                }
            } else if (tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
                    || tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT || tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
                    || tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                setMesOffFlag(false);
                tMessageGamma.setUserHide(false);
                tKey.clear();
                tKey.clearKeyCode();
                tCanvasDelta.invalidate();
            }
        }
    }

    private void initialStartScript1() {
        // Loads the first sub startup script; on failure the phase waits for the load and comes
        // back here through phaseStack.
        if (tScript.loadScript(settings.startupScript01)) {
            phase = TStatus.PScriptStart;
        } else {
            phaseStack = phase;
            phase = TStatus.PScriptWaitedToRead;
        }
    }

    // 起動1
    private void initialStartScript() {
        // If the startup script cannot be loaded, the state is cleaned and the "title" script is
        // queued instead; either way the next tick starts the script.
        if (tScript.loadScript(settings.startupScript)) {
            phase = TStatus.PScriptStart;
        } else {
            cleanScript();
            tScript.nextScript("title");
            phase = TStatus.PScriptStart;
        }
    }

    // 스크립트 다시 읽기
    // 예외 처리 처리 하지 않음
    private void loadScript() {
        // Reloads the script named in the current save status and restores its counter, so
        // execution resumes at the saved position.
        if (!tScript.loadScript(localdata.script.getStatus().getName())) {
            phaseStack = phase;
            phase = TStatus.PScriptWaitedToRead;
            return;
        }
        tScript.setScriptCounter(localdata.script.getStatus().getCounter());
        phase = TStatus.PScriptTick;

        tKey.clear();
        tKey.clearKeyCode();
    }

    // 기억 기동
    private void memoryStartScript() {
        // Loads the memory-mode script and jumps to memoryLabelName when it is set; memorymodeFlag
        // marks that the script was entered this way.
        if (!tScript.loadScript(memoryScriptFile)) {
            phaseStack = phase;
            phase = TStatus.PScriptWaitedToRead;
            return;
        }
        if (memoryLabelName != null) {
            tScript.gotoLabelorFile(memoryLabelName);
        }
        phase = TStatus.PScriptTick;
        memorymodeFlag = true;
        setGameMenuEnabled(true);
        tKey.clear();
        tKey.clearKeyCode();
        //--------------------
    }

    /**
     * With no HTTP error, the stored phase is restored and its loader runs again. On error, the
     * phase becomes PWaitedToDialog, which tick() does not dispatch, so nothing advances until the
     * dialog's button or cancel cleans up and goes to the title.
     */
    private void waitedReadScript(){
        //로딩 완료 => 화면 전환
        //에러 => 오류 알림 + 타이틀 화면으로 돌아가기
        if( tHttp.getErrorStatus() == THttp.StatusNoError ){
            //로딩 완료
            phase = phaseStack;
            
        }else{
            //에러처리 처리
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.avg_goto_title);
            builder.setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    cleanScript();
                    phase = TStatus.PTitleStart;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    cleanScript();
                    phase = TStatus.PTitleStart;
                }
            });
            builder.setCancelable(true);
            builder.create().show();
            phase = TStatus.PWaitedToDialog;
        }
        
    }

    private void authenticationWait() {
        // Moves to phase 46 on the next tick.
        if (((Avg) context).authentication.bought) {
            phase = 46;
        } else {
            phase = 46;
        }
    }

    public void showNavigationBar() {
        // Restores visible system bars only when the hide setting is on; otherwise the window was
        // never changed.
        if (settings.navigationBarHide) {
            int option = View.SYSTEM_UI_FLAG_VISIBLE;
            getWindow().getDecorView().setSystemUiVisibility(option);
        }

    }

    public void hideNavigationBar() {
        if (settings.navigationBarHide) {
            // Sticky immersive mode hides the navigation bar and lets it reappear only briefly
            // after a swipe.
            int option = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().getDecorView().setSystemUiVisibility(option);
        }
    }

    //------------------------------------------------------------
    // 팝업 표시

    public void showDialog(String title, String message, String positive, String negative) {
        // Shows a dialog that cannot be cancelled, whose two buttons only close it; the caller
        // gets no result.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {

            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    class ClickListener implements View.OnClickListener {

        public void onClick(View v) {
            Button button;

            button = (Button) v;

            // Picks the action by the button's top edge in 64-pixel rows: a top of 40 gives 0 and
            // exits, while a top of 70 gives 1 and does nothing.
            switch (button.getTop() / 64) {
                case 0:
                    avgFinish();
                    break;
            }
        }

    }

    private boolean isInstallPackage(String packageName) {
        // True when the package manager finds application info for the name, false on
        // NameNotFoundException.
        boolean isInstallPackage = false;
        try {
            PackageManager packageManager = getPackageManager();
            packageManager.getApplicationInfo(packageName, 0);
            isInstallPackage = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstallPackage = false;
        }

        return isInstallPackage;
    }

    private void readSetting() {
        // Set before parsing because the XML has no tag for it, so only a debug URL override can
        // change it.
        settings.serverCgi = "get.php";

        XmlResourceParser parser = getResources().getXml(R.xml.xml_setting);
        try {
            int eventType = parser.getEventType();
            // Reads each start tag's text into the matching field; tag names must match exactly as
            // written, including the "Ohter" spellings. IO or parser errors end the loop quietly,
            // keeping the fields read so far, and the parser is closed in finally.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    // タグの始まり
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("ServerURL")) {
                            settings.serverURL = parser.nextText();
                        } else if (parser.getName().equals("HelpURL")) {
                            settings.helpURL = parser.nextText();
                        } else if (parser.getName().equals("CanvasWidth")) {
                            tScreenStatus.canvasWidth = Integer.parseInt(parser.nextText());
                        } else if (parser.getName().equals("CanvasHeight")) {
                            tScreenStatus.canvasHeight = Integer.parseInt(parser.nextText());
                        } else if (parser.getName().equals("CanvasScale")) {
                            tScreenStatus.canvasScale = Float.parseFloat(parser.nextText());
                        } else if (parser.getName().equals("StoragePath")) {
                            settings.storagePath = parser.nextText();
                        } else if (parser.getName().equals("SavePath")) {
                            settings.savePath = parser.nextText();
                        } else if (parser.getName().equals("StartupScript")) {
                            settings.startupScript = parser.nextText();
                        } else if (parser.getName().equals("StartupScript_sub1")) {
                            settings.startupScript01 = parser.nextText();
                        } else if (parser.getName().equals("StartupScript_sub2")) {
                            settings.startupScript02 = parser.nextText();
                        } else if (parser.getName().equals("StartupScript_sub3")) {
                            settings.startupScript03 = parser.nextText();
                        } else if (parser.getName().equals("StartupScript_sub4")) {
                            settings.startupScript04 = parser.nextText();
                        } else if (parser.getName().equals("AdultMode")) {
                            settings.adultMode = parser.nextText().equals("true");
                        } else if (parser.getName().equals("VoiceUse")) {
                            settings.voiceUse = parser.nextText().equals("true");
                        } else if (parser.getName().equals("OhterMenuUse")) {
                            settings.otherMenuUse = parser.nextText().equals("true");
                        } else if (parser.getName().equals("OhterMenuFlagNot")) {
                            settings.otherMenuFlagNot = parser.nextText().equals("true");
                        } else if (parser.getName().equals("OhterMenuFlagNum")) {
                            settings.otherMenuFlagNum = Integer.parseInt(parser.nextText());
                        } else if (parser.getName().equals("TitleBgFlagNum")) {
                            settings.TitleBgFlagNum = Integer.parseInt(parser.nextText());
                        } else if (parser.getName().equals("TitleBgFlagNumUse")) {
                            settings.TitleBgFlagNumUse = parser.nextText().equals("true");
                        } else if (parser.getName().equals("TitleBgmFlagNum")) {
                            settings.TitleBgmFlagNum = Integer.parseInt(parser.nextText());
                        } else if (parser.getName().equals("TitleBgmFlagNumUse")) {
                            settings.TitleBgmFlagNumUse = parser.nextText().equals("true");
                        } else if (parser.getName().equals("TitleSeFlagNum")) {
                            settings.TitleSeFlagNum = Integer.parseInt(parser.nextText());
                        } else if (parser.getName().equals("TitleSeFlagNumUse")) {
                            settings.TitleSeFlagNumUse = parser.nextText().equals("true");
                        } else if (parser.getName().equals("SaveTitleEnabled")) {
                            settings.saveTitleEnabled = parser.nextText().equals("true");
                        } else if (parser.getName().equals("SelectFlagSize")) {
                            settings.selectFlagSize = Integer.parseInt(parser.nextText());
                        } else if (parser.getName().equals("AlbumFlagSize")) {
                            settings.albumFlagSize = Integer.parseInt(parser.nextText());
                        } else if (parser.getName().equals("MemoryFlagSize")) {
                            settings.memoryFlagSize = Integer.parseInt(parser.nextText());
                        } else if (parser.getName().equals("TrialLogoX")) {
                            settings.trialLogoX = Integer.parseInt(parser.nextText());
                        } else if (parser.getName().equals("TrialLogoY")) {
                            settings.trialLogoY = Integer.parseInt(parser.nextText());
                        } else if (parser.getName().equals("TMovie2Use")) {
                            settings.TMovie2Use = parser.nextText().equals("true");
                        } else if (parser.getName().equals("NewMenuHeight")) {
                            settings.newMenuHeight = Float.parseFloat(parser.nextText());
                        } else if (parser.getName().equals("TrialDisabled")) {
                            settings.trialDisabled = parser.nextText().equals("true");
                        } else if (parser.getName().equals("StoreType")) {
                            settings.storeType = Integer.parseInt(parser.nextText());
                        }
                        break;
                }
                // 次の要素に移動
                eventType = parser.next();
            }
        } catch (IOException | XmlPullParserException e) {
        } finally {
            parser.close();
        }

    }

    private void globalSavedataFail(){
        // Switches to the wait phase first, so the dialog is built only once, then asks the user.
        phase = TStatus.PGlobalSavedataFailWait;
        delGlobalData();
    }

    public boolean notSaveFinish = false;

    private void delGlobalData() {
        // 시스템 데이터를 삭제하고 종료할지 물어본다.
        notSaveFinish = true;
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.avg_read_error_systemdata);
        builder.setPositiveButton(R.string.dialog_execute, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                tStorageBeta.rmSaveDir( );

                AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
                builder2.setMessage(R.string.avg_delete_finish);
                builder2.setPositiveButton(R.string.dialog_finish, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        avgFinish();
                    }
                });
                builder2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        avgFinish();
                    }
                });
                builder2.setCancelable(true);
                builder2.create().show();
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
                builder2.setMessage(R.string.avg_read_error_savedata);
                builder2.setPositiveButton(R.string.dialog_finish, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        avgFinish();
                    }
                });
                builder2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        avgFinish();
                    }
                });
                builder2.setCancelable(true);
                builder2.create().show();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
                builder2.setMessage(R.string.avg_read_error_savedata);
                builder2.setPositiveButton(R.string.dialog_finish, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        avgFinish();
                    }
                });
                builder2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        avgFinish();
                    }
                });
                builder2.setCancelable(true);
                builder2.create().show();
            }
        });
        builder.setCancelable(true);
        builder.create().show();
    }

    /**
     * Empty handler; phase 36 simply holds.
     */
    private void authenticationFailWait() {

    }

    /**
     * Empty handler; the phase holds while the delete dialogs decide the outcome.
     */
    private void globalSavedataFailWait(){
        
    }

    void loadFont(int selectedLanguage) {
        // Japanese and English use one font for both fields. The two Chinese variants get their
        // own script font while typefaceSys keeps the default. Any other value leaves both fields
        // unchanged.
        switch (selectedLanguage) {
            case TLanguage.Japanese:
            case TLanguage.English:
                typeface = typefaceSys = ResourcesCompat.getFont(this, R.font.font);
                break;
            case TLanguage.Hans:
                typeface = ResourcesCompat.getFont(this, R.font.font_sc);
                typefaceSys = ResourcesCompat.getFont(this, R.font.font);
                break;
            case TLanguage.Hant:
                typeface = ResourcesCompat.getFont(this, R.font.font_tc);
                typefaceSys = ResourcesCompat.getFont(this, R.font.font);
                break;
        }
    }

    private void askPermission() {
        // Only sets the gate, so the next tick goes on to initialize.
        flagPermission = true;
    }

    class NavigationBar {
        final static String PreferencesName = "NavigationBar";
        final static String KeyNavigationBarHide = "NavigationBarHide";
        /**
         * The bar is hidden by default only on devices that are neither tablets nor wide; a stored
         * preference overrides this.
         */
        boolean hide = true;
        boolean tablet = false;
        boolean wide = false;

        void save() {
            SharedPreferences pref = Avg.this.getSharedPreferences(PreferencesName, MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(KeyNavigationBarHide, hide);

            // commit writes synchronously, so the value is on disk before save returns.
            editor.commit();
        }

        void load() {

            tablet = TCanvas.isTablet(getResources().getConfiguration().smallestScreenWidthDp);

            Display disp = ((Activity) context).getWindowManager().getDefaultDisplay();
            Point point = new Point(0, 0);

            // Uses the real display size; a ratio of at least 2.0 counts as wide. 2400x1080 gives
            // 2.22, so it is wide; 1920x1080 gives 1.78, so it is not. A zero width leaves wide
            // false.
            disp.getRealSize(point);
            if (point.x != 0) {
                float ratio = (float) point.x / point.y;
                wide = ratio >= 2.0f;
            }

            SharedPreferences pref = getSharedPreferences(PreferencesName, MODE_PRIVATE);
            hide = pref.getBoolean(KeyNavigationBarHide, initial());
        }

        boolean initial() {
            return !tablet && !wide;
        }

    }

    class Authentication {
        final static String PreferencesName = "Authentication";
        final static String KeyBought = "Bought";
        /**
         * Purchase state is stored under "Bought" in its own preferences file and is false until
         * load reads a saved true.
         */
        boolean bought = false;

        void save() {
            SharedPreferences pref = Avg.this.getSharedPreferences(PreferencesName, MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(KeyBought, bought);

            editor.commit();
        }

        void load() {
            SharedPreferences pref = Avg.this.getSharedPreferences(PreferencesName, MODE_PRIVATE);

            bought = pref.getBoolean(KeyBought, false);
        }

    }

    class MultiTouchMenu {
        /**
         * True from a two-finger release until the MENUWAIT message arrives; while it is set, each
         * tick discards TKey input, so the gesture does not also act as a tap.
         */
        private boolean multitouch = false;

        private void multiTouchMessage(Message msg) {
            if (msg.what == MESSAGE_MT_MENU) {
                if (tGameMenuBeta.canShow()) {
                    tGameMenuBeta.show();
                } else if (tGameMenuBeta.isShow()) {
                    tGameMenuBeta.hide();
                }
            } else if (msg.what == MESSAGE_MT_MENUWAIT) {
                multitouch = false;
            }
        }

        private void multiTouchWaitMessage() {
            // Clears input on every tick while set, and drops the flag once neither menu message
            // is still pending.
            if (multitouch) {
                tKey.clear();
                tKey.clearKeyCode();
                if (!isMultiTouchMessage()) {
                    multitouch = false;
                }
            }
        }

        private boolean isMultiTouchMessage() {
            return handler.hasMessages(MESSAGE_MT_MENUWAIT) | handler.hasMessages(MESSAGE_MT_MENU);
        }

        private void openMultiTouchMenu() {
            // A new gesture is ignored only when both messages are still pending and the game menu
            // is busy; otherwise the toggle is scheduled at 100 ms and the input block lifts at
            // 500 ms.
            if (isMultiTouchMessage()) {
                if (tGameMenuBeta != null && tGameMenuBeta.isBusy()) {
                    return;
                }
            }
            multitouch = true;
            handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_MT_MENU), 100);
            handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_MT_MENUWAIT), 500);
        }

        private void removeMultiTouchMenuMessage() {
            // Called from onPause, so a queued toggle cannot fire while the Activity is in the
            // background.
            handler.removeMessages(MESSAGE_MT_MENU);
            handler.removeMessages(MESSAGE_MT_MENUWAIT);
        }

    }

}
