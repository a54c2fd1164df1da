/*
 * Builds and runs the title screen menu. The constructor parses the "listtitle" text resource into
 * button layouts with their offsets, plus image, BGM and sound-effect name lists. initialize()
 * picks one layout by the global flag "$title_menu", loads a TMenu per button, plays a title
 * sound, and resets per-game state. tick() is a per-frame phase state machine: it plays the title
 * BGM, maps touches to menu choices, starts scripts and hands input to sub-screens until their own
 * tick returns false. The shared field page decides which buttons keyAction, checkButton and
 * render treat as live.
 */
package jp.garrerix.oshilove;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

public class TTitleMenu {
    /**
     * Each constant indexes the MenuStatus arrays, the items array and the name table in
     * getFlagName, so all three must keep this order; MenuBufferCount (19) is the length of those
     * arrays.
     */
    public static final int MenuStart = 0;                  //		GAME START
    public static final int MenuContinue = 1;               // 	LOAD
    public static final int MenuCGMode = 2;                 //		CG MODE
    public static final int MenuBGMMode = 3;                //		BGM MODE
    public static final int MenuMemoryMode = 4;             //		MEMORY1 MODE
    public static final int MenuMemoryMode2 = 5;            //		MEMORY2 MODE
    public static final int MenuConfig = 6;                 //		CONFIG
    public static final int MenuSite = 7;                   //		PURCHASE
    public static final int MenuEnd = 8;                    //		END
    public static final int MenuExtra = 9;
    public static final int MenuGallery = 10;
    public static final int MenuReturn = 11;
    public static final int MenuReturn1 = 12;
    public static final int MenuStart1 = 13;
    public static final int MenuSubStart1 = 14;
    public static final int MenuSubStart2 = 15;
    public static final int MenuSubStart3 = 16;
    public static final int MenuSubStart4 = 17;
    public static final int MenuLanguage = 18;
    public static final int MenuBufferCount = 19;

    /**
     * ModeMemoryMode and ModeMemoryMode2 make the next PTick open a memory screen without waiting
     * for input. ModeStart1 is set when a script is launched from the menu, and the next PTick
     * resets it to ModeNormal.
     */
    public static final int ModeNormal = 0;
    public static final int ModeMemoryMode = 1;
    public static final int ModeMemoryMode2 = 2;
    public static final int ModeStart1 = 3;

    /**
     * Phase values for the tick() state machine; the values from 100 up cover the help overlay and
     * the trial error dialog.
     */
    private static final int PNone = 0;
    private static final int PInitialize = 1;
    private static final int PCheckDownLoad = 2;
    private static final int PCheckDownLoadWait = 3;
    private static final int PLoadBGM = 4;
    private static final int PTick = 5;
    private static final int PTick2 = 6;
    private static final int PTickCGMode = 7;
    private static final int PTickBGMMode = 8;
    private static final int PTickMemoryMode = 9;
    private static final int PTickMemoryMode2 = 10;
    private static final int PEnd = 11;
    private static final int PTitleHelpMode = 100;
    private static final int PTitleErrClose = 101;
    private static final int PTitleErrCloseWait = 102;

    /**
     * One TMenu per menu index. An entry is null where the active layout has no line for that
     * index, and the array is rebuilt on every initialize().
     */
    private TMenu[] items;
    private int mode;
    /**
     * Set to 0 after a memory-mode-1 scene is started and to 1 after a memory-mode-2 scene;
     * start() reads it to decide which memory screen to reopen.
     */
    private int memoryType;
    /**
     * Current menu page: 0 is the main page, Extra and Return1 set 1, Gallery sets 2. A button is
     * live only when its MenuStatus.page equals this value.
     */
    private int page;
    private TTitleHelp tthelp;
    private Avg avg;
    private int phase;
    private TVIEW tview;
    private boolean playVoice;
    private int selected;
    /**
     * One MenuStatus array of length MenuBufferCount per [menu] section, in file order. listOffset
     * runs in parallel, holding one offset per section at the same index.
     */
    private List<MenuStatus[]> listMenu;
    private List<TPoint> listOffset;
    private List<String> listImage;
    private List<String> listBGM;
    /**
     * Each listSE entry may hold several comma-separated sound names; the global flag $title_se
     * picks the entry.
     */
    private List<String> listSE;
    /**
     * The sound name last chosen by initialize(), with ".resogg" appended.
     */
    private String se = null;


    /**
     * Builds the key for "$title_enabled_<name>" flags in initialize(). For example, index 5 gives
     * "MemoryMode2", which is lowercased to "$title_enabled_memorymode2". Indices of
     * MenuBufferCount or more return null.
     */
    public String getFlagName(int flag) {
        String[] name = {"Start", "Continue", "CGMode", "BGMMode", "MemoryMode", "MemoryMode2", "Config", "Site", "End", "Extra", "Gallery", "Return", "Return1", "Start1", "SubStart1", "SubStart2", "SubStart3", "SubStart4", "Language"};
        String s = null;
        if (flag < MenuBufferCount) {
            s = name[flag];
        }
        return s;
    }

    /**
     * The context is cast to Avg, so only the Avg activity can be passed. The tick phase starts at
     * PNone, so tick does nothing until initialize() moves it on.
     */
    TTitleMenu(Context ctx) {
        avg = (Avg) ctx;
        phase = PNone;
        playVoice = true;
        tview = new TVIEW();

        listMenu = new ArrayList<MenuStatus[]>();

        this.listOffset = new ArrayList<TPoint>();
        listImage = new ArrayList<String>();
        listBGM = new ArrayList<String>();
        listSE = new ArrayList<String>();
        // Section being read: 0 for [flag], 1 for [menu], 2 for [image], 3 for [bgm], 4 for [se].
        // Lines in section 0 match no case below and are dropped.
        int list = 0; //flag
        for(String line : avg.tStorageBeta.loadText("listtitle")){
            line = line.trim();
            // Blank lines and lines starting with ';' are treated as comments in the resource.
            if(line.isEmpty() || ';' == line.charAt(0))continue;
            if("[flag]".equals(line)){
                list = 0;
                continue;
            }else if("[menu]".equals(line)){
                list = 1;
                // Each [menu] header opens a new layout and offset pair. Menu lines are written
                // into the most recently added pair, so they must come after a [menu] header.
                listMenu.add(new MenuStatus[MenuBufferCount]);
                this.listOffset.add(new TPoint());
                continue;
            }else if("[image]".equals(line)){
                list = 2;
                continue;
            }else if("[bgm]".equals(line)){
                list = 3;
                continue;
            }else if("[se]".equals(line)){
                list = 4;
                continue;
            }
            // A data line has the form "name:param". The name is the text before the first colon,
            // and the text after it is trimmed to form the param.
            int index = line.indexOf(':');
            String name = line.substring(0, index);
            String param = line.substring(index + 1).trim();
            switch(list){
                case 1:// menu
                    // Key names are matched case-sensitively in lowercase. A repeated key in the
                    // same section overwrites the earlier entry through setTMenu.
                    if ("start".equals(name)) {
                        setTMenu(listMenu.size()-1, MenuStart, param);
                        continue;
                    }else if ("continue".equals(name)) {
                        setTMenu(listMenu.size()-1, MenuContinue, param);
                        continue;
                    }else if ("cgmode".equals(name)) {
                        setTMenu(listMenu.size()-1, MenuCGMode, param);
                        continue;
                    }else if ("bgmmode".equals(name)) {
                        setTMenu(listMenu.size()-1, MenuBGMMode, param);
                        continue;
                    }else if ("memorymode".equals(name)) {
                        setTMenu(listMenu.size()-1, MenuMemoryMode, param);
                        continue;
                    }else if ("memorymode2".equals(name)) {
                        setTMenu(listMenu.size()-1, MenuMemoryMode2, param);
                        continue;
                    }else if ("config".equals(name)) {
                        setTMenu(listMenu.size()-1, MenuConfig, param);
                        continue;
                    }else if ("site".equals(name)) {
                        setTMenu(listMenu.size()-1, MenuSite, param);
                        continue;
                    }else if ("end".equals(name)) {
                        setTMenu(listMenu.size()-1, MenuEnd, param);
                        continue;
                    }else if ("extra".equals(name)) {
                        setTMenu(listMenu.size()-1, MenuExtra, param);
                        continue;
                    }else if ("gallery".equals(name)) {
                        setTMenu(listMenu.size()-1, MenuGallery, param);
                        continue;
                    }else if ("return".equals(name)) {
                        setTMenu(listMenu.size()-1, MenuReturn, param);
                        continue;
                    }else if ("return1".equals(name)) {
                        setTMenu(listMenu.size()-1, MenuReturn1, param);
                        continue;
                    }else if ("start1".equals(name)) {
                        setTMenu(listMenu.size()-1, MenuStart1, param);
                        continue;
                    }else if ("substart1".equals(name)) {
                        setTMenu(listMenu.size()-1, MenuSubStart1, param);
                        continue;
                    }else if ("substart2".equals(name)) {
                        setTMenu(listMenu.size()-1, MenuSubStart2, param);
                        continue;
                    }else if ("substart3".equals(name)) {
                        setTMenu(listMenu.size()-1, MenuSubStart3, param);
                        continue;
                    }else if ("substart4".equals(name)) {
                        setTMenu(listMenu.size()-1, MenuSubStart4, param);
                        continue;
                    }else if ("language".equals(name)) {
                        setTMenu(listMenu.size()-1, MenuLanguage, param);
                        continue;
                    }else if ("offset".equals(name)) {
                        // "offset:dx,dy" replaces the current layout's offset. With fewer than two
                        // tokens the offset already held is kept, and a later offset line in the
                        // same section wins.
                        String[] token = param.split(",");
                        if (2 <= token.length) {
                            this.listOffset.set(listOffset.size()-1, new TPoint(Integer.parseInt(token[0]), Integer.parseInt(token[1])));
                        }
                    }
                    // Names not listed above fall through to here and are ignored for [menu]
                    // sections.
                    continue;
                case 2:
                    // In the [image], [bgm] and [se] sections only the param is stored; the name
                    // before the colon is discarded.
                    listImage.add(param);
                    continue;
                case 3:
                    listBGM.add(param);
                    continue;
                case 4:
                    listSE.add(param);
                    continue;
            }
        }
    }

    /**
     * Expects params as "file,page,x,y[,true][,disabled]" with at least four tokens, parsing the
     * numbers with Integer.parseInt. Example: "t_start,0,100,200,true" stores file t_start on page
     * 0 at (100,200), with flag true and disabled false.
     */
    private void setTMenu(int i, int index, String params) {
        String[] token = params.split(",");
        // The fifth token sets flag only when it is exactly "true", and the sixth sets disabled
        // only when it is exactly "disabled", after trimming.
        boolean f = 4 < token.length && token[4].trim().equals("true");
        boolean d = 5 < token.length && token[5].trim().equals("disabled");
        this.listMenu.get(i)[index] = new MenuStatus(token[0].trim(), Integer.parseInt(token[1].trim()), Integer.parseInt(token[2].trim()), Integer.parseInt(token[3].trim()), f, d);
    }

    //--------------------------------------------------------------------------
    public void start(int aMode) {
        // A memory-mode flag pending on Avg overrides the requested mode once and is then cleared.
        // This lets a finished memory scene return straight into memory mode.
        if (avg.isMemorymodeFlag()) {
            avg.setMemorymodeFlag(false);
            aMode = ModeMemoryMode;
        }
        // Memory modes keep the current page and cursor and choose the screen from memoryType.
        // Every other mode resets the view to page 0 and clears the selection.
        if (aMode == ModeMemoryMode) {
            if(this.memoryType == 0){
                mode = ModeMemoryMode;
            }else{
                mode = ModeMemoryMode2;
            }
        } else {
            tview.cursor = 0;
            tview.page = 0;
            selected = -1;
            page = 0;
            mode = aMode;
        }
        initialize();
    }

    //--------------------------------------------------------------------------
    public void restart() {
        // Rebuilds the menu without touching mode, page or memoryType, unlike start().
        initialize();
    }

    //--------------------------------------------------------------------------
    public void initialize() {
        // Resets the message window, rebuilds the buttons from the active layout, plays the title
        // sound and clears per-game state. Ends in PInitialize so the next tick runs the trial
        // check and BGM start.
        avg.tMessageGamma.initialize();

        items = null;
        // Dropping the old array and requesting a collection lets the previous button bitmaps go
        // before the new set is loaded.
        System.gc();
        items = new TMenu[MenuBufferCount];
        // $title_menu must be a valid index into listMenu and listOffset, meaning less than the
        // number of [menu] sections.
        int msw = avg.globaldata.flags.getGlobalFlagInt("$title_menu");
        MenuStatus[] status = this.listMenu.get(msw);
        TPoint offset = this.listOffset.get(msw);
        for(int i = 0; i < MenuBufferCount; i++){
            MenuStatus m = status[i];
            if(m == null)continue;
            // flag true forces the title menu flag for this index on. When flag is false, whatever
            // the global flag already holds is kept, and render and keyAction skip buttons whose
            // flag is off.
            if(m.flag) {
                avg.globaldata.flags.setTitleMenuFlag(i, true);
            }


// 有効フラグが有効になっているかどうか、ここでセットしておく。
boolean dflag = false;
// A disabled entry stays greyed and cannot be chosen while its "$title_enabled_<name>" flag is 0.
// For example, the config button needs "$title_enabled_config" to be nonzero to become active.
if(status[i].disabled){
    if(0 == avg.globaldata.flags.getGlobalFlagInt("$title_enabled_" + getFlagName(i).toLowerCase()))dflag = true;
}

            // Screen position is the layout position plus the layout offset: (100,200) with offset
            // (0,40) gives (100,240).
            this.items[i] = new TMenu(
                    avg.tStorageBeta.loadImage(status[i].file),
                    status[i].x + offset.x,
                    status[i].y + offset.y,
                    dflag
            );
        }
        // With a comma-separated entry, one name is picked uniformly at random. For "a,b,c",
        // Math.random() returning 0.5 gives index 1, so "b.resogg" is played. Both branches append
        // the same extension.
        if(0 < this.listSE.size()){
            String sm = this.listSE.get(avg.globaldata.flags.getGlobalFlagInt("$title_se"));
            if(sm.indexOf(",") != -1){
                String[] token = sm.split(",");
                sm = token[(int)(Math.random() * token.length)];
                this.se = sm + ".resogg";
            }else{
                this.se = sm + ".resogg";
            }
            avg.tmediaplayer.play(TMediaPlayer.TrackSE0, se, false, 1);
        }


        // The purchase button is shown only while billing item "1" is unpurchased. The flags are
        // written to global data straight away.
        avg.globaldata.flags.setGlobalFlag("$contents_update", "0");
        avg.globaldata.flags.setTitleMenuFlag(
                TTitleMenu.MenuSite,
                !avg.tBillingItem.isPurchased("1")
        );

        avg.tStorageBeta.saveGlobalData();
        tview.visible = true;
        // Disables the in-game menu and clears the memory-scene target, local script, local flags
        // and log, so nothing from a previous game carries into the next one.
        avg.setGameMenuEnabled(false);
        avg.memoryScriptFile = null;
        avg.memoryLabelName = null;
        avg.localdata.script.initialize();
        avg.localdata.flags.initialize();

        avg.tlog.clear();
        phase = PInitialize;
    }

    //---------------------------------------------------------------------------
    public void hide() {
        if (tview != null) {
            tview.visible = false;
        }
    }

    //--------------------------------------------------------------------------
    public void tick(TKey key) {
        //	savenに表示時はキー入力抑制
        if (avg.tSaveLoadEx.isShowList()) {
            // While the save/load list is shown, tick returns before the phase switch and before
            // the back-key reset at the end, leaving the input to that list.
            return;
        }
        switch (this.phase) {
            case PNone:
                break;
            case PInitialize://1
                // When trials are disabled in settings and billing reports a trial, the error
                // dialog path is taken. Otherwise PLoadBGM is set before initTitleHelp(), so help
                // can still override it with PTitleHelpMode.
                avg.tCanvasDelta.invalidate();
                if (avg.settings.trialDisabled && avg.tBillingItem.isTrial()) {
                    phase = PTitleErrClose;
                    return;
                }
                phase = PLoadBGM;
                initTitleHelp();
                break;
            case PLoadBGM://4
                // A nonzero $title_bgm_play skips starting the BGM once and resets the flag to
                // "0", so a later pass through this phase plays "$title_bgm" + ".snd".
                if (avg.globaldata.flags.getGlobalFlagInt("$title_bgm_play") == 0) {
                    String bgm = avg.globaldata.flags.getGlobalFlag("$title_bgm") + ".snd";
                    avg.tmediaplayer.play(TMediaPlayer.TrackBGM, bgm, true, 0);
                } else {
                    avg.globaldata.flags.setGlobalFlag("$title_bgm_play", "0");
                }
                phase = PTick;
                break;
            case PTick://5
                // A pending memory mode opens its screen immediately. ModeStart1 is reset here and
                // then handled like normal input.
                switch (mode) {
                    case ModeMemoryMode:
                        mode = ModeNormal;
                        avg.tmemorymode.show();
                        phase = PTickMemoryMode;
                        break;
                    case ModeMemoryMode2:
                        mode = ModeNormal;
                        avg.tmemorymode2.show();
                        phase = PTickMemoryMode2;
                        break;
                    case ModeStart1:
                        mode = ModeNormal;
                        // fall through
                    default:
                        if (key.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                            // Back only steps back from page 1 to page 0. On page 0 or page 2 it
                            // finishes the activity.
                            if (page == 1) {
                                page = 0;
                                avg.tCanvasDelta.setWipe("fade", 0);
                                //	サブメニュー終了
                            }else {
                                avg.avgFinish();
                            }
                            break;
                        }
                        // keyAction returns -1 unless a tap was released on a focused, enabled
                        // button of the current page.
                        switch (keyAction(key)) {
                            case -1:
                                break;
                            case TTitleMenu.MenuReturn:
                                page = 0;
                                break;
                            case TTitleMenu.MenuReturn1:
                                page = 1;
                                break;
                            // Stops the BGM, sets a black background layer and a 1000 fade, then
                            // hands Avg the initial script start. Start1 below does the same but
                            // without the black layer.
                            case TTitleMenu.MenuStart:
                                avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
                                tview.visible = false;
                                avg.tMessageGamma.initialize();
                                avg.cleanScript();
                                avg.tCanvasDelta.setLayer("bg", "black", 0, 0, 1, 0, 0xFF, 0);
                                avg.tCanvasDelta.setWipe("fade", 1000);
                                avg.setPhase(TStatus.PScriptInitialStart);
                                break;
                            case TTitleMenu.MenuContinue:
                                // The save/load screen takes over, and the early return at the top
                                // of tick keeps this menu idle while its list is shown.
                                avg.tSaveLoadEx.exButtonResult(1);
                                break;
                            case TTitleMenu.MenuCGMode:
                                // The CG and BGM screens get the key on each tick until their own
                                // tick returns false.
                                avg.tcgmode.show();
                                phase = PTickCGMode;
                                break;
                            case TTitleMenu.MenuBGMMode:
                                avg.tbgmmode.show();
                                phase = PTickBGMMode;
                                break;
                            case TTitleMenu.MenuMemoryMode:
                                avg.tmemorymode.show();
                                phase = PTickMemoryMode;
                                break;
                            case TTitleMenu.MenuMemoryMode2:
                                avg.tmemorymode2.show();
                                phase = PTickMemoryMode2;
                                break;
                            case TTitleMenu.MenuConfig:
                                // Config opens over the menu without a phase change, so the menu
                                // keeps ticking.
                                avg.tconfig.show();
                                break;
                            case TTitleMenu.MenuSite:
                                showPurchaseDialog();
                                break;
                            case TTitleMenu.MenuStart1:
                                avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
                                tview.visible = false;
                                avg.tCanvasDelta.setWipe("fade", 1000);
                                avg.tMessageGamma.initialize();
                                avg.cleanScript();
                                avg.setPhase(TStatus.PScriptInitialStart);
                                break;
                            // Each sub-start loads its configured startup script and sets
                            // PScriptStart, with mode ModeStart1 so the next PTick resets it.
                            // SubStart1 and 2 set a black background layer; 3 and 4 do not.
                            case TTitleMenu.MenuSubStart1:
                                avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
                                tview.visible = false;
                                avg.tCanvasDelta.setLayer("bg", "black", 0, 0, 1, 0, 0xff, 0);
                                avg.tCanvasDelta.setWipe("fade", 1000);
                                avg.tMessageGamma.initialize();
                                avg.cleanScript();

                                //---------------------------------------------
                                avg.tScript.loadScript(avg.settings.startupScript01);
                                avg.setPhase(TStatus.PScriptStart);
                                mode = ModeStart1;
                                break;
                            case TTitleMenu.MenuSubStart2:
                                avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
                                tview.visible = false;
                                avg.tCanvasDelta.setLayer("bg", "black", 0, 0, 1, 0, 0xff, 0);
                                avg.tCanvasDelta.setWipe("fade", 1000);
                                avg.tMessageGamma.initialize();
                                avg.cleanScript();

                                avg.tScript.loadScript(avg.settings.startupScript02);
                                avg.setPhase(TStatus.PScriptStart);
                                mode = ModeStart1;
                                break;
                            case TTitleMenu.MenuSubStart3:
                                avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
                                tview.visible = false;
                                avg.tCanvasDelta.setWipe("fade", 1000);
                                avg.tMessageGamma.initialize();
                                avg.cleanScript();

                                avg.tScript.loadScript(avg.settings.startupScript03);
                                avg.setPhase(TStatus.PScriptStart);
                                mode = ModeStart1;
                                break;
                            case TTitleMenu.MenuSubStart4:
                                avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
                                tview.visible = false;
                                avg.tCanvasDelta.setWipe("fade", 1000);
                                avg.tMessageGamma.initialize();
                                avg.cleanScript();

                                avg.tScript.loadScript(avg.settings.startupScript04);
                                avg.setPhase(TStatus.PScriptStart);
                                mode = ModeStart1;
                                break;
                            case TTitleMenu.MenuEnd:
                                avg.avgFinish();
                                break;
                            case TTitleMenu.MenuExtra:
                                // Extra moves to page 1 and Gallery to page 2. Buttons on other
                                // pages then stop rendering and hit-testing.
                                page = 1;
                                break;
                            case TTitleMenu.MenuGallery:
                                page = 2;
                                break;
                            case TTitleMenu.MenuLanguage:
                                avg.tLanguage.select();
                                break;
                        }
                        break;
                }
                break;
            case PTickCGMode://7
                // Leaving CG mode goes straight back to PTick, so the title BGM is not restarted.
                // Leaving BGM mode goes through PLoadBGM to replay it.
                if (!avg.tcgmode.tick(key)) {
                    phase = PTick;
                }
                break;
            case PTickBGMMode://8
                if (!avg.tbgmmode.tick(key)) {
                    phase = PLoadBGM;
                    playVoice = false;
                }
                break;
            case PTickMemoryMode://9
                if (!avg.tmemorymode.tick(key)) {
                    // A non-null memoryScriptFile means a scene was chosen: that script starts,
                    // and memoryType records which memory screen to reopen later. Otherwise the
                    // title resumes through PLoadBGM.
                    if (avg.memoryScriptFile != null) {
                        avg.cleanScript();
                        avg.tCanvasDelta.setLayer("bg", "black", 0, 0, 1, 0, 0xFF, 0);
                        avg.tCanvasDelta.setWipe("fade", 1000);
                        
                        avg.setPhase(TStatus.PScriptMemoryStart);
                        //---------------------------------------------
                        tview.visible = false;
                        playVoice = false;
                        mode = ModeStart1;
                        memoryType = 0;
                    } else {
                        phase = PLoadBGM;
                        playVoice = false;
                    }
                }
                break;
            case PTickMemoryMode2://10
                if (!avg.tmemorymode2.tick(key)) {
                    // Same as memory mode 1 above, except memoryType becomes 1 so start() reopens
                    // the second memory screen.
                    if (avg.memoryScriptFile != null) {
                        avg.cleanScript();
                        avg.tCanvasDelta.setLayer("bg", "black", 0, 0, 1, 0, 0xFF, 0);
                        avg.tCanvasDelta.setWipe("fade", 1000);

                        avg.setPhase(TStatus.PScriptMemoryStart);
                        //---------------------------------------------
                        tview.visible = false;
                        playVoice = false;
                        mode = ModeStart1;
                        memoryType = 1;
                    } else {
                        phase = PLoadBGM;
                        playVoice = false;
                    }
                }
                break;
            case PTitleHelpMode:
                // When the help overlay closes, the title continues from PLoadBGM, which starts
                // the BGM that help mode skipped.
                if (!tthelp.tick(key)) {
                    phase = PLoadBGM;
                }
                break;
            case PTitleErrClose:
                // The dialog's close button and cancel both set PEnd, and the next tick then
                // finishes the activity. Until then PTitleErrCloseWait does nothing.
                phase = PTitleErrCloseWait;
                showErrorDialog(R.string.titlemenu_not_certified);
                break;
            case PTitleErrCloseWait:
                break;
            case PEnd:
                avg.avgFinish();
                break;
        }
        // The back key is consumed after every processed tick, so the same press is not handled
        // twice.
        if (key.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            key.setKeyCode(0);
        }
    }

    //--------------------------------------------------------------------------
    void endTitle() {
        // Uses the same teardown as the Start choice, but with a shorter fade value (250 against
        // 1000) and no phase change, leaving the next step to the caller.
        avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
        tview.visible = false;
        //---------------------------------------------
        avg.tMessageGamma.initialize();
        avg.cleanScript();
        avg.tCanvasDelta.setLayer("bg", "black", 0, 0, 1, 0, 0xFF, 0);
        avg.tCanvasDelta.setWipe("fade", 250);
    }

    //---------------------------------------------------------------------------
    public void refreshTitleMenu() {
        // Redraws only while Avg is in its title tick phase, using a zero-length fade.
        if (avg.getPhase() == TStatus.PTitleTick) {
            avg.tCanvasDelta.setWipe("fade", 0);
            avg.tCanvasDelta.invalidate();
        }
    }

    //--------------------------------------------------------------------------
    private int keyAction(TKey key) {
        // Returns a menu index, or -1. Only buttons that exist, have their title menu flag set and
        // belong to the current page are considered in every branch.
        int menu = -1;

        int status = key.getStatus();
        // On press, the first live button under the down point in index order gets the focus, so
        // lower indices win where buttons overlap.
        if (status == TKey.S_Down) {
            TPoint loc = key.getDownPoint();

            for (int i = 0; i < this.items.length; i++) {
                if (this.items[i] != null
                        && avg.globaldata.flags.getTitleMenuFlag(i)
                        && checkButton(i)
                        ) {
                    if (loc != null) {
                        if (this.items[i].checkPos(loc.x, loc.y)) {
                            this.items[i].setFocused(true);
                            // only the first hit item gets the focus
                            break;
                        }
                    }
                }
            }
        }else if (status == TKey.S_SingleTap || status == TKey.S_DoubleTap ||  status == TKey.S_LongTap) {
            // On release, the highest-indexed button that is still focused and enabled is chosen,
            // and every live button loses focus. The key is cleared so the same tap is not seen
            // again.
            for (int i = 0; i < this.items.length; i++) {
                if (this.items[i] != null
                        && avg.globaldata.flags.getTitleMenuFlag(i)
                        && checkButton(i)
                        ) {
                    if (this.items[i].getFocused()) {
                        menu = i;
                    }
                    this.items[i].setFocused(false);
                }
            }
            key.clear();
            key.clearKeyCode();
        }else if (status == TKey.S_Move || status == TKey.S_LongMove) {
            // While dragging, a button stays focused only when both the down point and the current
            // point lie inside it, so sliding off cancels the choice.
            TPoint down = key.getDownPoint();
            TPoint move = key.getCurrentPoint();
            for (int i = 0; i < this.items.length; i++) {
                if (this.items[i] != null
                        && avg.globaldata.flags.getTitleMenuFlag(i)
                        && checkButton(i)
                        ) {
                    if (down == null || move == null) {
                        this.items[i].setFocused(false);
                        continue;
                    }
                        if (this.items[i].checkPos(down.x, down.y)
                                && this.items[i].checkPos(move.x, move.y)) {
                            this.items[i].setFocused(true);
                        }else {
                            this.items[i].setFocused(false);
                        }
                }
            }
        }else if (status == TKey.S_Fling) {
            // A fling that starts on a button consumes the key and drops every focus, so a fling
            // never selects anything.
            TPoint point = key.getDownPoint();
            for (int i = 0; i < this.items.length; i++) {
                if (this.items[i] != null
                        && avg.globaldata.flags.getTitleMenuFlag(i)
                        && checkButton(i)
                        ) {
                    if ((point != null) && this.items[i].checkPos(point.x, point.y)) {
                        key.clear();
                        key.clearKeyCode();
                    }
                    this.items[i].setFocused(false);
                }
            }
        }
        return menu;
    }

    //--------------------------------------------------------------------------
    private boolean checkButton(int index){
        // Compares the entry's page in the layout named by $title_menu with the current page.
        // Callers check items[index] first, which is null exactly when that entry was missing at
        // initialize().
        boolean check = false;
        int msw = avg.globaldata.flags.getGlobalFlagInt("$title_menu");
            MenuStatus[] status = this.listMenu.get(msw);
            if(status[index].page == page) check = true;
        return check;
    }

    //--------------------------------------------------------------------------
    public void render(Canvas canvas) {
        // Draws nothing while the view is hidden; otherwise draws each live button on the current
        // page in index order.
        if (tview.visible) {
            canvas.drawARGB(0x00, 0x00, 0x00, 0x00);
            for (int i = 0; i < this.items.length; i++) {
                if (this.items[i] != null
                            && avg.globaldata.flags.getTitleMenuFlag(i)
                            && checkButton(i)
                        ) {
                    this.items[i].render(canvas);
                }
            }
        }
    }

    //--------------------------------------------------------------------------
    public void showPurchaseDialog() {
        // Creates a new TBillingList on each call, replacing the one held by Avg, and shows it.
        avg.tBillingList = new TBillingList(
                avg, avg.frameLayout, this.avg.tScreenStatus);
        avg.tBillingList.show(null, null);
    }

    //--------------------------------------------------------------------------
    private void initTitleHelp() {
        // The help object is created once and reused. When help is available, the phase switches
        // to help mode so help takes input before the title BGM starts.
        if (this.tthelp == null) {
            this.tthelp = new TTitleHelp(this.avg);
        }
        if (tthelp.checkAvailable()) {
            phase = PTitleHelpMode;
            tthelp.createFrame();
        }
    }

    //--------------------------------------------------------------------------
    private void showErrorDialog(int id) {
        // The wait phase is set before the dialog is shown, so tick stays idle until one of the
        // listeners sets PEnd.
        phase = PTitleErrCloseWait;
        AlertDialog.Builder alert = new AlertDialog.Builder(avg);
        alert.setIcon(R.drawable.icon);
        alert.setMessage(avg.getString(id));
        alert.setPositiveButton(R.string.dialog_close,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        phase = PEnd;
                    }
                });
        alert.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        phase = PEnd;
                    }
                });
        alert.setCancelable(true);
        alert.create().show();

    }

    public int getMode() {
        return mode;
    }

    //--------------------------------------------------------------------------
    public boolean isBusy() {
        // True while a sub-screen or the help overlay owns input, meaning tick is only forwarding
        // keys to it.
        boolean wait = false;
        if (phase == PTickCGMode || phase == PTickBGMMode
                || phase == PTickMemoryMode || phase == PTickMemoryMode2
                || phase == PTitleHelpMode) {
            wait = true;
        }
        return wait;
    }

    //--------------------------------------------------------------------------
    class TMenu {
        /**
         * A button drawn from one bitmap split into three equal-height rows. Only the top row's
         * height counts for hit-testing.
         */
        private Bitmap image;
        private int x;
        private int y;
        private boolean visible;
        private boolean focus;
        private boolean disabled;

        TMenu(Bitmap bm, int x, int y, boolean dflag) {
            this.image = bm;
            this.x = x;
            this.y = y;
            this.visible = true;
            this.focus = false;
            this.disabled = dflag;
        }

        public void render(Canvas canvas) {
            if (this.image != null && this.visible) {
                // A 300x90 image gives 30-pixel rows: normal 0–30, focused 30–60 and disabled
                // 60–90. Disabled takes precedence over focus, and the row is drawn unscaled at
                // (x,y).
                int dx1 = 0;
                int dy1 = 0;
                int dx2 = this.image.getWidth();
                int dy2 = this.image.getHeight() / 3;

                // the image holds three rows: normal, focused, disabled
                if (this.disabled) {
                    dy1 = dy2 * 2;
                    dy2 += dy1;
                }else if (this.focus) {
                    dy1 = dy2;
                    dy2 += dy1;
                }

                Rect rSrc = new Rect(dx1, dy1, dx2, dy2);
                Rect rDst = new Rect(this.x, this.y, this.x + dx2, this.y + (dy2 - dy1));

                canvas.drawBitmap(this.image, rSrc, rDst, null);
            }
        }

        public boolean checkPos(int x, int y) {
            // Half-open hit test against the first row: at x=100 with width 200, x values 100 to
            // 299 hit. Hidden buttons and buttons without an image never hit.
            boolean focused = false;
            if (getVisible()) {
                if (this.x <= x && x < this.x + this.image.getWidth()) {
                    if (this.y <= y && y < this.y + this.image.getHeight() / 3) {
                        focused = true;
                    }
                }
            }
            return focused;
        }

        public void setFocused(boolean focus) {
            // The redraw is requested only when focus actually changes, so repeated move events do
            // not redraw every frame.
            if (this.focus != focus) {
                avg.tCanvasDelta.setWipe("fade", 0);
                avg.tCanvasDelta.invalidate();
            }
            this.focus = focus;
        }

        public boolean getFocused() {
            // A disabled button or one without an image reports no focus even while its focus
            // field is set, so it cannot be chosen on release.
            boolean focused = false;
            if (!this.disabled && this.focus && null != this.image) {
                focused = true;
            }
            return focused;
        }

        public boolean getVisible() {
            return this.visible && this.image != null;
        }

        public int getX() {
            return this.x;
        }

        public int getY() {
            return this.y;
        }

        public void setPos(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }
    }

    class TVIEW {
        /**
         * Only visible is read here, where it gates render(); start() resets cursor and page.
         */
        int cursor;
        int page;
        boolean visible;
    }

    class MenuStatus {
        /**
         * One parsed menu line. flag forces the title menu flag on in initialize(), and disabled
         * greys the button unless its "$title_enabled_<name>" flag is nonzero.
         */
        String file;
        int page;
        int x;
        int y;
        boolean flag;
        boolean disabled;
        MenuStatus(String file, int page, int x, int y, boolean flag, boolean disabled){
            this.file = file;
            this.page = page;
            this.x = x;
            this.y = y;
            this.flag = flag;
            this.disabled = disabled;
        }
    }
}
