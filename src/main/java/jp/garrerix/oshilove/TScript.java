/*
 * Interprets the game's text scripts. A loaded script is a list of lines, and each tick() call
 * reads lines from scriptCounter, sorts each into blank, comment, '#' command or message block,
 * and runs commands until one has to yield to the frame loop, a wait, a menu or a message.
 * Commands drive canvas layers, the message window, sound tracks, flags, branching and saving
 * through the Avg object passed in as the Context. Pending waits live in fields (mesWait,
 * syncWait, syncList, movieWait, mesShakeWait) that later ticks check before reading on. Delayed
 * layer, face, BGM and SE commands wait in delayList and run from tickDelay() when due, or all at
 * once from flashDelay(). Conditions and numeric arguments go through a small evaluator that
 * splits text at its lowest-priority operator into a tree, flattens it onto stackTree and computes
 * it on stackPolish.
 */
package jp.garrerix.oshilove;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance interprets one script at a time. The parser position, the current command words,
 * the message block and both evaluator stacks are instance fields shared by every method, so a
 * call that reloads or jumps changes what tick() reads next.
 */
public class TScript {

    /**
     * Folder name handed to avg.tStorageBeta.loadText together with the script name in loadScript.
     */
    static final String ScriptPath = "script";
    /**
     * Prefix joined directly to the sound name in comSE for channels below 7 and for plain "se",
     * so "se abc" plays "se/abc".
     */
    public static final String SEPath = "se/";
    /**
     * comBGM wraps the script word between BGMPath and BGMExt, so "bgm town" plays and records
     * "bgm/town.snd".
     */
    public static final String BGMPath = "bgm/";
    public static final String BGMExt = ".snd";
    /**
     * Voice folder and extension constants; comSE builds its own "voice/" prefix for channels 7
     * and up instead of using these.
     */
    public static final String VoicePath = "voice";
    public static final String VoiceExt = ".snd";

    /**
     * Script loaded by loadInitialScript; loadScript also turns on disabledToast for this name and
     * for "title".
     */
    private static final String InitialScriptFileName = "initial";

    private Avg avg;

    /**
     * Set for every '#' line that analysis reads: the line index, a newline, then the raw line
     * text, including any trailing comment.
     */
    public String analysedScript;

    /**
     * True while the message window has a block or an open/close in progress; tick() polls
     * avg.tMessageGamma.getTickStatus() each call and reads no further lines until this clears.
     */
    boolean mesWait;
    /**
     * Set by "mes shake wait"; tick() stays put until tCanvasDelta reports that the message window
     * shake has ended.
     */
    private boolean mesShakeWait;
    /**
     * Waits on every layer at once, unlike syncList, which waits on named layers. Set by synced
     * "hide all", "hide allchar" and by "layer sync" with no layer name.
     */
    private boolean syncWait;
    private boolean animationSet = false;
    /**
     * Set by "movie2 wait2"; tick() holds while avg.tmovie2 reports playing, and the flag is only
     * checked when tmovie2 exists.
     */
    private boolean movieWait;

    /**
     * When true, a message block leaves the saved script position alone. This class sets it only
     * to false, in loadScript.
     */
    private boolean delayFlag;
    private int delayTime;

    private int messageEndCode;
    private static final int MessageEndCodeNormal = 0;
    private static final int MessageEndCodeContinue = 1;

    /**
     * True after a block that ended with '+', so the next mesFinishAndVoiceCut leaves the voice
     * playing and the stored voice kept; it is reset after that one use.
     */
    private boolean voiceNoCut;

    private int loadErrorCounter;

    /**
     * Named transition presets. Each row gives, in constructor order, start and end x offset,
     * start and end y offset, start and end x scale, start and end y scale, start and end opacity,
     * and duration in ms. Rows fading 0 to 255 start at an offset and end at 0; rows fading 255 to
     * 0 start at 0 and end at an offset. For example, the first row starts at x offset 100, ends
     * at 0 and fades in over 300 ms.
     */
    public Map<String,TTransParams> tTransParams = new HashMap<String,TTransParams>() {
        {
            put("出右",     new TTransParams( 100,   0,    0,   0, 1.0f, 1.0f, 1.0f, 1.0f,   0, 255,  300));
            put("出右速",   new TTransParams( 100,   0,    0,   0, 1.0f, 1.0f, 1.0f, 1.0f,   0, 255,  150));
            put("出右遅",   new TTransParams( 100,   0,    0,   0, 1.0f, 1.0f, 1.0f, 1.0f,   0, 255,  800));
            put("出右下",   new TTransParams( 100,   0,  100,   0, 1.0f, 1.0f, 1.0f, 1.0f,   0, 255, 1000));
            put("出左",     new TTransParams(-100,   0,    0,   0, 1.0f, 1.0f, 1.0f, 1.0f,   0, 255,  300));
            put("出左速",   new TTransParams(-100,   0,    0,   0, 1.0f, 1.0f, 1.0f, 1.0f,   0, 255,  150));
            put("出左遅",   new TTransParams(-100,   0,    0,   0, 1.0f, 1.0f, 1.0f, 1.0f,   0, 255,  800));
            put("出左長",   new TTransParams(-300,   0,    0,   0, 1.0f, 1.0f, 1.0f, 1.0f,   0, 255,  300));
            put("出左下",   new TTransParams(-100,   0,  100,   0, 1.0f, 1.0f, 1.0f, 1.0f,   0, 255, 1000));
            put("出上",     new TTransParams(   0,   0, -100,   0, 1.0f, 1.0f, 1.0f, 1.0f,   0, 255,  300));
            put("出上速",   new TTransParams(   0,   0, -100,   0, 1.0f, 1.0f, 1.0f, 1.0f,   0, 255,  150));
            put("出下",     new TTransParams(   0,   0,  100,   0, 1.0f, 1.0f, 1.0f, 1.0f,   0, 255,  300));
            put("出下速",   new TTransParams(   0,   0,  100,   0, 1.0f, 1.0f, 1.0f, 1.0f,   0, 255,  150));
            put("出下遅",   new TTransParams(   0,   0,  100,   0, 1.0f, 1.0f, 1.0f, 1.0f,   0, 255,  800));
            put("出前",     new TTransParams(   0,   0,    0,   0, 1.1f, 1.0f, 1.1f, 1.0f,   0, 255,  500));
            put("出前右",   new TTransParams( 100,   0,    0,   0, 1.1f, 1.0f, 1.1f, 1.0f,   0, 255,  500));
            put("出前左",   new TTransParams(-100,   0,    0,   0, 1.1f, 1.0f, 1.1f, 1.0f,   0, 255,  750));
            put("出奥",     new TTransParams(   0,   0,    0,   0, 0.9f, 1.0f, 0.9f, 1.0f,   0, 255,  500));
            put("出奥遅",   new TTransParams(   0,   0,    0,   0, 0.9f, 1.0f, 0.9f, 1.0f,   0, 255,  500));
            put("出奥右",   new TTransParams( 100,   0,    0,   0, 0.9f, 1.0f, 0.9f, 1.0f,   0, 255,  750));
            put("出奥右速", new TTransParams( 100,   0,    0,   0, 0.9f, 1.0f, 0.9f, 1.0f,   0, 255,  500));
            put("出奥左",   new TTransParams(-100,   0,    0,   0, 0.9f, 1.0f, 0.9f, 1.0f,   0, 255,  750));
            put("消右",     new TTransParams(   0, 100,    0,   0, 1.0f, 1.0f, 1.0f, 1.0f, 255,   0,  300));
            put("消右速",   new TTransParams(   0, 100,    0,   0, 1.0f, 1.0f, 1.0f, 1.0f, 255,   0,  150));
            put("消右遅",   new TTransParams(   0, 100,    0,   0, 1.0f, 1.0f, 1.0f, 1.0f, 255,   0,  800));
            put("消右長",   new TTransParams(   0, 300,    0,   0, 1.0f, 1.0f, 1.0f, 1.0f, 255,   0,  300));
            put("消右下",   new TTransParams(   0, 100,    0, 100, 1.0f, 1.0f, 1.0f, 1.0f, 255,   0, 1000));
            put("消左",     new TTransParams(   0,-100,    0,   0, 1.0f, 1.0f, 1.0f, 1.0f, 255,   0,  300));
            put("消左速",   new TTransParams(   0,-100,    0,   0, 1.0f, 1.0f, 1.0f, 1.0f, 255,   0,  150));
            put("消左下",   new TTransParams(   0,-100,    0, 100, 1.0f, 1.0f, 1.0f, 1.0f, 255,   0, 1000));
            put("消下",     new TTransParams(   0,   0,    0, 100, 1.0f, 1.0f, 1.0f, 1.0f, 255,   0,  300));
            put("消下遅",   new TTransParams(   0,   0,    0, 100, 1.0f, 1.0f, 1.0f, 1.0f, 255,   0,  800));
            put("消前",     new TTransParams(   0,   0,    0,   0, 1.0f, 1.1f, 1.0f, 1.1f, 255,   0,  500));
            put("消前速",   new TTransParams(   0,   0,    0,   0, 1.0f, 1.1f, 1.0f, 1.1f, 255,   0,  500));
            put("消前遅",   new TTransParams(   0,   0,    0,   0, 1.0f, 1.1f, 1.0f, 1.1f, 255,   0,  750));
            put("消前右",   new TTransParams(   0, 100,    0,   0, 1.0f, 1.1f, 1.0f, 1.1f, 255,   0,  750));
            put("消前左",   new TTransParams(   0,-100,    0,   0, 1.0f, 1.1f, 1.0f, 1.1f, 255,   0,  750));
            put("消奥",     new TTransParams(   0,   0,    0,   0, 1.0f, 0.9f, 1.0f, 0.9f, 255,   0,  500));
            put("消奥遅",   new TTransParams(   0,   0,    0,   0, 1.0f, 0.9f, 1.0f, 0.9f, 255,   0,  750));
            put("消奥右",   new TTransParams(   0, 100,    0,   0, 1.0f, 0.9f, 1.0f, 0.9f, 255,   0,  750));
        }
    };
    /**
     * Text looked up from avg.tScriptMessage by "savemessage <key>"; any other word count sets it
     * back to null.
     */
    public String saveMessage = null;
    /**
     * Filled by tCanvasDelta.tempSave on "tempsave"; "tempload" prefixes each entry with "layer "
     * and runs it as a layer command, so entries must be layer subcommand text.
     */
    public List<String> tempSave = new ArrayList<String>();

    /**
     * Same text as the file passed to loadScript; used as the key for read-text (kidoku) flags and
     * for message lookups in tScriptMessage.
     */
    private String scriptName;
    /**
     * Lines of the current file; replaced only when a load succeeds, so a failed load leaves the
     * old lines in place.
     */
    private List<String> scriptSource;
    /**
     * Index of the next line analysis() will read. Every analysis call advances it by at least one
     * line, and jumps overwrite it.
     */
    private int scriptCounter;

    /**
     * Status name and counter taken before each line in tick(). Commands that save (next, jump,
     * call, select, keywait, savepoint) record these, so a resumed game re-runs the command line
     * itself rather than the line after it.
     */
    private String scriptNameSave;
    private int scriptCounterSave;

    /**
     * Reported by isLoading(); loadScript sets it to false.
     */
    private boolean scriptLoadingFlag;


    /**
     * Operand kinds chosen by analysisFlag from the first character: 's' global, 't' title-menu,
     * 'f' local, '$' named key, and the rest fixed values. getFlag and setFlag switch on these
     * codes.
     */
    private static final int FlagTypeGlobal = 0;
    private static final int FlagTypeTitleMenu = 1;
    private static final int FlagTypeLocal = 2;
    private static final int FlagTypeKey = 4;
    private static final int FlagTypeValue = 5;

    /**
     * Parallel tables: a colour name at an index matches the ARGB value at the same index, all
     * with a full 0xff alpha.
     */
    private static final String[] ColorNameTable = { "black", "blue", "gray", "green", "red", "white", "yellow", "purple", "aqua" };
    private static final int[] ColorValueTable = { 0xff000000, 0xff0000ff, 0xff808080, 0xff00ff00, 0xffff0000, 0xffffffff, 0xffffff00, 0xffff00ff, 0xff00ffff };

    /**
     * Wipe names, parallel to WipeValueTable by index; both hold 27 entries.
     */
    private static final String[] WipeNameTable = {
            "flash",
            "fade",
            "htblind",
            "hbblind",
            "vlblind",
            "vrblind",
            "ttob",
            "btot",
            "ltor",
            "rtol",
            "hin",
            "hout",
            "vin",
            "vout",
            "hshutter",
            "vshutter",
            "boxin",
            "boxout",
            "rrotate",
            "lrotate",
            "scrollup",
            "scrolldown",
            "scrollleft",
            "scrollright",
            "shake",
            "shakev",
            "shakeh"
        };

    /**
     * Values for WipeNameTable by index. The numbers skip 3, 4, 27 and 28, so the name-to-number
     * mapping must go through the shared index, not arithmetic on it.
     */
    private static final int[] WipeValueTable = {
            1,
            2,
            5,
            6,
            7,
            8,
            9,
            10,
            11,
            12,
            13,
            14,
            15,
            16,
            17,
            18,
            19,
            20,
            21,
            22,
            23,
            24,
            25,
            26,
            29,
            30,
            31,
        };

    /**
     * Ten x and y offsets read together by index; entries 1 to 8 hold the same offsets as the
     * eight arrow entries of ShowLayerMap, in the same order.
     */
    private static final int[] excgvx = { 0,-200, 200,    0,   0,- 30, 30,  0,  0,   0 };
    private static final int[] excgvy = { 0,   0,   0,-150, 150,   0,  0,-20, 20,-300 };

    /**
     * Offsets for "layer show" and "layer hide" transitions. show starts the layer at target plus
     * offset and animates it back to the target. hide moves it by the negated offset while fading
     * out. "notime", "fade" and "fall" have zero offset, and unknown names fall back to "fade".
     */
    private final Map<String,TPoint> ShowLayerMap =  new HashMap<String,TPoint>() {
        {
            put("notime", new TPoint(   0,   0));
            put("fade",   new TPoint(   0,   0));
            put("→",     new TPoint(-200,   0));
            put("←",     new TPoint( 200,   0));
            put("↓",     new TPoint(   0,-150));
            put("↑",     new TPoint(   0, 150));
            put("→→",    new TPoint( -30,   0));
            put("←←",    new TPoint(  30,   0));
            put("↓↓",    new TPoint(   0, -20));
            put("↑↑",    new TPoint(   0,  20));
            put("fall",   new TPoint(   0,   0));
        };
    };

    /**
     * Rule names for "layer wipe random", which picks one index uniformly with Math.random().
     */
    private static final String[] RandomWipe = {
            "rule_blind",        "rule_y_blind",
            "rule_center",       "rule_y_center",
            "rule_top",          "rule_bottom",
            "rule_right",        "rule_right2",
            "rule_right3",       "rule_left",
            "rule_left2",        "rule_left3",
            "rule_circle",       "rule_circle2",
            "rule_circle3",      "rule_clock",
            "rule_clock2",        "rule_fractal",
            "rule_kousi",        "rule_kousi2",
            "rule_light",        "rule_light2",
            "rule_rotate",       "rule_hex",
            "rule_mosaic",       "rule_mizutama1",
            "rule_dash_left",    "rule_dash_top",
            "rule_right_mizutama","rule_right_mizutama2",
            "rule_right_mizutama2-2","rule_left_mizutama",
            "rule_left_mizutama2","rule_left_mizutama2-2",
            "rule_awa","rule_righttop","rule_rightbottom",
            "rule_lefttop","rule_leftbottom"
    };

    /**
     * Layer names that tick() must see finish their action before reading on; "layer camera ...
     * sync" adds the word "camera" itself.
     */
    private List<String> syncList = new ArrayList<String>();

    /**
     * Start time in ms from "timer reset"; 0 means no timer is running, and flashDelay does
     * nothing while it is non-zero.
     */
    private long timerwait = 0;
    /**
     * Absolute deadline in ms (System.currentTimeMillis() plus the delay) set by "wait", "wait2"
     * and "timer wait" before the phase is switched.
     */
    public long scriptWaitTimer;

    /**
     * The Context is cast to Avg, so only an Avg may be passed; the TScriptExtra used by the
     * "textview" commands is created here.
     */
    public TScript(Context context){
        avg = (Avg)context;
        tScriptExtra = new TScriptExtra(avg);
    }

    /**
     * Loads a file and resets the interpreter to its first line. Returns false, with a toast, when
     * the text cannot be loaded.
     */
    public boolean loadScript( String file ){
        // The initial and title scripts are loaded with media-player toasts turned off.
        if( "initial".equals(file) || "title".equals(file) ){
            avg.tmediaplayer.disabledToast = true;
        }
        ScriptStatus status = avg.localdata.script.getStatus();
        status.getName();
        // The status name is changed before the load is tried, which is why every caller restores
        // the old name when this returns false.
        status.setName(file);
        List<String> list = avg.tStorageBeta.loadText( ScriptPath, file );
        if( list != null ) {
            scriptSource = list;
        }else{
            Toast.makeText(avg, "file not found:" + ScriptPath + "/" + file, Toast.LENGTH_SHORT).show();
            return(false);
        }

        scriptCounter = 0;

        scriptLoadingFlag = false;

        scriptName = file;
        // Must come after scriptName and scriptSource are set, because initializeKidoku scans the
        // new lines and registers their count under the new name.
        initializeKidoku();

        // All waits and the sync list are dropped so nothing from the previous file blocks the new
        // one. delayList is not touched here; clearDelay() empties it.
        syncWait = false;
        movieWait = false;
        mesWait = false;
        voiceNoCut = false;
        syncList.clear();
        mesShakeWait = false;
        delayFlag = false;
        return(true);
    }

    /**
     * The result of loadScript is ignored here, so a missing initial script leaves the previous
     * state in place.
     */
    public void loadInitialScript(){
        loadScript( InitialScriptFileName );
    }

    /**
     * Returns 0 when no script has been loaded yet, instead of failing on a null list.
     */
    public int getScriptSourceSize() {
        int result = 0;
        if( scriptSource != null ){
            result = scriptSource.size();
        };
        return result;
    }

    /**
     * Words of the last '#' line, without the '#', split on single spaces and lowercased. Because
     * of the lowercasing, labels, file names and flag names written in commands always reach the
     * handlers in lower case.
     */
    private String[] scriptCommand;
    /**
     * Kinds of line returned by analysis(): blank (or empty block), comment, command, or message
     * block.
     */
    private static final int ScNone = 0;
    private static final int ScComment = 1;
    private static final int SCommand = 2;
    private static final int ScMessage = 3;

    /**
     * Reads from scriptCounter and classifies by the first non-space, non-tab character. Blank
     * lines and ';' or '.' comments advance one line. '#' lines fill scriptCommand. Anything else
     * starts a message block that runs until a blank line, a '#' line or a '*'/'+' terminator. The
     * counter always moves forward, so tick() cannot loop on the same line.
     */
    private int analysis() {
        int status = ScNone;
        int l = scriptSource.get(scriptCounter).length();
        int i;
        char c = 0;
        // Only spaces and tabs count as leading whitespace; c is left holding the first other
        // character, or the last character if the line is blank.
        for( i=0; i<l; i++ ){
            c = scriptSource.get(scriptCounter).charAt(i);
            if( (' ' != c) && ('\t' != c) ){
                break;
            }
        }
        // i reached the end, so the line was empty or whitespace only.
        if( i == l ) {
            scriptCounter += 1;
            status = ScNone;
        }else
        if( ';' == c || '.' == c ) {
            scriptCounter += 1;
            status = ScComment;
        }else
        if( '#' == c ) {
            scriptCommand = null;
            String text = scriptSource.get(scriptCounter);
            analysedScript = "" + scriptCounter + "\n" + text;
            // 59 is ';', so the rest of a command line after the first semicolon is ignored. For
            // example "#wait 500 ;pause" becomes "#wait 500 ".
            int comment = text.indexOf(59);
            if( comment > 0 ) {
                text = text.substring(0, comment);
            }
            // The first pass counts words so the array can be sized exactly: one word for the
            // start, plus one each time a non-space follows a space. Only spaces separate words,
            // not tabs.
            i += 1;
            int wordCount = 1;
            boolean spaceFlag = false;
            for( int j = i; j<text.length(); j++ ){
                if( spaceFlag ){
                    if( ' ' != text.charAt(j) ){
                        spaceFlag = false;
                        wordCount++;
                    }
                }else{
                    if( ' ' == text.charAt(j) ){
                        spaceFlag = true;
                    }
                }
            }
            // The second pass cuts the same words. For example "#layer set bg a.png" gives
            // {"layer","set","bg","a.png"}.
            scriptCommand = new String[wordCount];
            int start = i;
            wordCount = 0;
            spaceFlag = false;
            while( i < text.length() ){
                if( spaceFlag ){
                    if (' ' != text.charAt(i)) {
                        start = i;
                        spaceFlag = false;
                    }
                }else{
                    if (' ' == text.charAt(i)) {
                        scriptCommand[wordCount] = text.substring(start, i).toLowerCase();
                        wordCount++;
                        spaceFlag = true;
                    }
                }
                ++i;
            }
            // A line not ending in a space still has its last word open, so it is stored here; a
            // trailing space has already closed it.
            if( spaceFlag == false ) {
                scriptCommand[wordCount] = text.substring(start, text.length()).toLowerCase();
            }
            scriptCounter += 1;
            status = SCommand;
        }else{
            // messageList is reused for every block, so it is emptied before collecting.
            messageList.message.clear();
            while( scriptCounter < scriptSource.size() ) {
                String text = scriptSource.get(scriptCounter++);
                int l2 = text.length();
                int textStart = TF.skipSpace(text, 0);
                // A blank line ends the block; scriptCounter has already moved past it.
                if( textStart == l2 ){
                    break;
                }
                text = text.substring(textStart);
                char textTop = text.charAt(0);
                char next = 0;
                if( text.length() > 1 ){
                    next = text.charAt(1);
                }
                char next2 = 0;
                if( text.length() > 2 ){
                    next2 = text.charAt(2);
                }
                // A command line ends the block without belonging to it; the counter is stepped
                // back so the next analysis reads the command.
                if (textTop == '#') {
                    scriptCounter--;
                    break;
                }else
                if( textTop == ';' ){
                    continue;
                }else
                if( textTop == '*' || textTop == '+' ){
                    messageList.append = (textTop == next) ? true : false;
                    if( textTop == '*' ){
                        messageList.waitId = 0;
                        if( next == '*' ) {
                            next = next2;
                        }
                        if ( next >= '0' && next <= '9' ) {
                            messageList.waitId = next - '0';
                        }
                    }else{
                        messageList.waitId = -1;
                    }
                    break;
                }else{
                    messageList.message.add(text);
                }
            }
            // A block that reached its terminator with no text lines counts as nothing; the
            // terminator line has still been consumed.
            if( messageList.message.size() == 0 ) {
                status = ScNone;
            }else{
                status = ScMessage;
            }
        }
        return status;
    }

    /**
     * Called when the player finishes a message. Unless the block ended with '+', a playing voice
     * is stopped when the voice-cut setting is on, and the stored voice is cleared. voiceNoCut is
     * reset in every case.
     */
    private void mesFinishAndVoiceCut(){
            if (!voiceNoCut) {
                if( avg.tmediaplayer.isPlayingVoice() ) {
                    if (avg.globaldata.environment.getVoiceCut()) {
                        avg.tmediaplayer.stopVoice(false);
                    }
                }
                avg.localdata.script.setVoice( null );
            }
            voiceNoCut = false;
    }

    /**
     * Runs the script for one frame. It first returns early for any pending wait, in this order:
     * end of file, save/load list shown, named layer syncs, all-layer sync, movie, message window,
     * window shake, item display. It then reads lines until a command yields or the file ends. BGM
     * and SE commands found along the way are held back and played once, after the loop.
     */
    public void tick( long time ){
        // Past the last line the interpreter stays idle until a jump or load resets scriptCounter.
        // scriptSource must already be loaded.
        if( scriptCounter >= scriptSource.size() ){
            return;
        }

        if( avg.tSaveLoadEx.isShowList() ){
            return;
        }

        // Finished layers are dropped from the front of syncList up to the first still-active one.
        // For example, with {a,b,c} and only b still moving, a is removed and the tick returns;
        // the next tick starts again at b.
        if( syncList.size() > 0 ) {
            boolean flag = false;
            List<String> successList = new ArrayList<String>();
            for( String name : syncList ){
                if( avg.tCanvasDelta.isLayerAction(name) ){
                    flag = true;
                    break;
                }
                successList.add(name);
            }
            for( String name : successList ){
                syncList.remove(name);
            }
            if( flag ){
                return;
            }
        }

        // Clears only once no layer at all reports an action.
        if( syncWait ){
            if( avg.tCanvasDelta.isLayerAction() ) {
                return;
            }
            syncWait = false;
        }

        if( (avg.tmovie2 != null) && movieWait ){
            if( avg.tmovie2.isPlaying() ) {
                return;
            }
            movieWait = false;
        }

        // The message window status decides whether the center (confirm) key ends the wait. In
        // status 2 the key only clears the window's own wait. In status 3 it also finishes the
        // message. In any other non-zero status flash(false) must return 0 before the message
        // counts as finished. Finishing cuts the voice and flushes delays.
        if( mesWait ) {
            int st = avg.tMessageGamma.getTickStatus();
            switch( st ) {
                // Status 0 releases the wait without needing a key.
                case 0:
                    mesWait = false;
                    break;

                case 2:
                    if( avg.tKey.getKeyCode() != KeyEvent.KEYCODE_DPAD_CENTER ) {
                        break;
                    }
                    // The key is consumed before acting, so one press cannot also advance a later
                    // wait.
                    avg.tKey.clear();
                    avg.tKey.clearKeyCode();
                    avg.tMessageGamma.clearWait();
                    break;

                case 3:
                    if( avg.tKey.getKeyCode() != KeyEvent.KEYCODE_DPAD_CENTER ){
                        break;
                    }
                    avg.tKey.clear();
                    avg.tKey.clearKeyCode();
                    avg.tMessageGamma.clearWait();
                    mesFinishAndVoiceCut();
                    flashDelay();
                    mesWait = false;
                    break;

                default:
                    if( avg.tKey.getKeyCode() != KeyEvent.KEYCODE_DPAD_CENTER ){
                        break;
                    }
                    avg.tKey.clear();
                    avg.tKey.clearKeyCode();
                    // A non-zero result from flash keeps the wait, so a second press is needed.
                    if( avg.tMessageGamma.flash(false) != 0 ) {
                        break;
                    }
                    mesFinishAndVoiceCut();
                    flashDelay();
                    mesWait = false;
                    break;
            }
            if( mesWait ){
                return;
            }
        }


        // Runs only after the message wait has cleared, so a shake wait begins when the text has
        // been dismissed.
        if( mesShakeWait ) {
            if( avg.tCanvasDelta.isMessageWindowShake() ) {
                return;
            }
            mesShakeWait = false;
        }

        // While showItem is true no line is read; this class only declares the flag.
        if( showItem ) {
            return;
        }

        // bgm/se commands are collected here and played after the loop ends
        String[] sebak0 = null;
        // sebak0 to sebak5 hold the latest pending "se ex" command per channel 0 to 5; plain "se"
        // shares slot 0 with channel 0.
        String[] sebak1 = null;
        String[] sebak2 = null;
        String[] sebak3 = null;
        String[] sebak4 = null;
        String[] sebak5 = null;
        // Only the last BGM command of a tick is kept, so "bgm a" then "bgm b" in one tick plays
        // only b.
        String[] bgmCommand = null;

        // Each pass runs one analysed line. A break leaves the rest of the file for a later tick;
        // commands that do not break fall through to the next line in the same tick.
        do {
            // Taken before analysis moves the counter, so these point at the line about to run.
            scriptNameSave = avg.localdata.script.getStatus().getName();
            scriptCounterSave = scriptCounter;

            int st = analysis();
            if( st == SCommand ) {
                if( "layer".equals(scriptCommand[0]) ){
                    // comLayer returns true for wipes and for synced actions, which ends this
                    // tick's reading.
                    if( comLayer( scriptCommand, time ) ){
                        break;
                    }
                }else
                if( "face".equals(scriptCommand[0]) ){
                    // Face changes never yield, so several can run in one tick.
                    comFace( scriptCommand, time );
                }else
                if( "bgm".equals(scriptCommand[0]) ){
                    // "wait" first plays any BGM still deferred, then waits on it and yields.
                    if( "wait".equals(scriptCommand[1]) ){
                        if( bgmCommand != null ){
                            comBGM( bgmCommand, 0 );
                            bgmCommand = null;
                        }
                        comBGM( scriptCommand, 0 );
                        break;
                    }
                    // A non-wait BGM command is copied, since scriptCommand is replaced by the
                    // next line, and played after the loop.
                    bgmCommand = new String[scriptCommand.length];
                    System.arraycopy( scriptCommand, 0, bgmCommand, 0, scriptCommand.length );
                }else
                if( "se".equals(scriptCommand[0]) ){
                    // "se ex <channel> <name|stop|wait> ..." works per channel. The pending
                    // command for that channel is kept until the loop ends; a "wait" on the
                    // channel first plays the pending command, then the wait, and yields.
                    if( "ex".equals(scriptCommand[1]) ){
                        // Only channels 0 to 5 are handled here; any other channel number matches
                        // no branch and the command is dropped.
                        int n = TF.strToInt( scriptCommand[2] );
                        if( n == 0 ) {
                            if( "wait".equals(scriptCommand[3]) ){
                                if( sebak0 != null ){
                                    comSE( sebak0, 0 );
                                    sebak0 = null;
                                }
                                comSE( scriptCommand, 0 );
                                break;
                            }else{
                                sebak0 = new String[scriptCommand.length];
                                System.arraycopy( scriptCommand, 0, sebak0, 0, scriptCommand.length );
                            }
                        }else
                        if( n == 1 ){
                            if( "wait".equals(scriptCommand[3]) ){
                                if( sebak1 != null ){
                                    comSE( sebak1, 0 );
                                    sebak1 = null;
                                }
                                comSE( scriptCommand, 0 );
                                break;
                            }else{
                                sebak1 = new String[scriptCommand.length];
                                System.arraycopy( scriptCommand, 0, sebak1, 0, scriptCommand.length );
                            }
                        }else
                        if( n == 2 ){
                            if( "wait".equals(scriptCommand[3]) ){
                                if( sebak2 != null ){
                                    comSE( sebak2, 0 );
                                    sebak2 = null;
                                }
                                comSE( scriptCommand, 0 );
                                break;
                            }else{
                                sebak2 = new String[scriptCommand.length];
                                System.arraycopy( scriptCommand, 0, sebak2, 0, scriptCommand.length );
                            }
                        }else
                        if( n == 3 ){
                            if( "wait".equals(scriptCommand[3]) ){
                                if( sebak3 != null ){
                                    comSE( sebak3, 0 );
                                    sebak3 = null;
                                }
                                comSE( scriptCommand, 0 );
                                break;
                            }else{
                                sebak3 = new String[scriptCommand.length];
                                System.arraycopy( scriptCommand, 0, sebak3, 0, scriptCommand.length );
                            }
                        }else
                        if( n == 4 ){
                            if( "wait".equals(scriptCommand[3]) ){
                                if( sebak4 != null ){
                                    comSE( sebak4, 0 );
                                    sebak4 = null;
                                }
                                comSE( scriptCommand, 0 );
                                break;
                            }else{
                                sebak4 = new String[scriptCommand.length];
                                System.arraycopy( scriptCommand, 0, sebak4, 0, scriptCommand.length );
                            }
                        }else
                        if( n == 5 ){
                            if( "wait".equals(scriptCommand[3]) ){
                                if( sebak5 != null ){
                                    comSE( sebak5, 0 );
                                    sebak5 = null;
                                }
                                comSE( scriptCommand, 0 );
                                break;
                            }else{
                                sebak5 = new String[scriptCommand.length];
                                System.arraycopy( scriptCommand, 0, sebak5, 0, scriptCommand.length );
                            }
                        }
                    }else{
                        // Plain "se" uses slot 0, so a pending "se ex 0" and a plain "se" replace
                        // each other.
                        if( "wait".equals(scriptCommand[1]) ){
                            if( sebak0 != null ){
                                comSE( sebak0, 0 );
                                sebak0 = null;
                            }
                            comSE( scriptCommand, 0 );
                            break;
                        }else{
                            sebak0 = new String[scriptCommand.length];
                            System.arraycopy( scriptCommand, 0, sebak0, 0, scriptCommand.length );
                        }
                    }
                }else if( "se2".equals(scriptCommand[0]) ) {
                    // Picks one of the words after "se2" uniformly (index 1 to length-1) and plays
                    // it on the SE0 track with the player's loop value of 1; the tick always ends
                    // after it.
                    int index = (int) (Math.random() * (scriptCommand.length - 1)) + 1;
                    String name = scriptCommand[index];
                    avg.tmediaplayer.play(TMediaPlayer.TrackSE0, name, false, 1);
                    break;
                }else if( "voice".equals(scriptCommand[0]) ){
                    // "voice <name>" only stores the voice (a '$' name is read from a local flag)
                    // for the next message block to attach; "stop" and "wait" act at once. Every
                    // form ends the tick.
                    if( "stop".equals(scriptCommand[1]) ){
                        avg.tmediaplayer.stop(TMediaPlayer.TrackVoice, true);
                    }else{
                        if( "wait".equals(scriptCommand[1]) ){
                            avg.localdata.script.setVoice( null );
                            avg.startVoiceWait();
                        }else{
                            String voiceFile = null;
                            if( scriptCommand[1].charAt(0) == '$' ){
                                voiceFile = avg.localdata.flags.getLocalFlag(scriptCommand[1]);
                            }else{
                                voiceFile = scriptCommand[1];
                            }
                            avg.localdata.script.setVoice( voiceFile );
                        }
                    }
                    break;
                }else if( "if".equals(scriptCommand[0]) ){
                    // With a third word, a true condition jumps to that label or file and a false
                    // one just goes on to the next line. Without it, a true condition runs into
                    // the block and a false one goes to gotoElse. A failed jump breaks, and
                    // nextScript has already stepped the counter back onto this line.
                    if( checkExpression( scriptCommand[1] ) ) {
                        if( ( scriptCommand.length >= 3 ) &&
                                (gotoLabelorFile(scriptCommand[2]) == false) ){
                            break;
                        }
                    }else{
                        if( scriptCommand.length < 3 ) {
                            scriptCounter = gotoElse( scriptCounter );
                        }
                    }
                }else if( "else".equals(scriptCommand[0]) ){
                    // Reaching #else or #elseif while running means the taken branch is done, so
                    // control skips to the line after the matching #endif. #endif itself does
                    // nothing.
                    scriptCounter = gotoEndif( scriptCounter );
                }else if( "elseif".equals(scriptCommand[0]) ){
                    scriptCounter = gotoEndif( scriptCounter );
                }else if( "endif".equals(scriptCommand[0]) ){
                }else if( "goto".equals(scriptCommand[0]) ){
                    String s = scriptCommand[1];
                    // "file:label" switches file and label. Without a colon the word is tried as a
                    // label in this file, then as a file name. A failed load steps back onto this
                    // line, so it yields, as "if" does, instead of retrying within this tick.
                    int colon = s.indexOf(':');
                    if (colon != -1) {
                        String file = s.substring(0, colon);
                        String label = s.substring(colon + 1);
                        if( nextScript(file,label) == false ){
                            break;
                        }
                    } else {
                        if( gotoLabelorFile(s) == false ){
                            break;
                        }
                    }
                }else if( "next".equals(scriptCommand[0]) ){
                    // Records this command's position and saves to slot 0 before leaving the file.
                    // A load failure resets the game to the title script.
                    avg.localdata.script.getStatus().setName2(scriptNameSave);
                    avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                    avg.tSaveLoad.save(0);
                    if( nextScript(scriptCommand[1]) == false ){
                        avg.cleanScript();
                        nextScript("title");
                        break;
                    }
                }else if( "next2".equals(scriptCommand[0]) ){
                    // Same as "next" but without writing the save.
                    avg.localdata.script.getStatus().setName2(scriptNameSave);
                    avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                    if( nextScript(scriptCommand[1]) == false ){
                        avg.cleanScript();
                        nextScript("title");
                        break;
                    }
                }else if( "jump".equals(scriptCommand[0]) ){
                    // Saves, then jumps to file and label, each of which may be a '$' local flag.
                    // "this" means the current file.
                    avg.localdata.script.getStatus().setName2(scriptNameSave);
                    avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                    avg.tSaveLoad.save(0);
                    String jumpFile;
                    if( scriptCommand[1].charAt(0) == '$') {
                        jumpFile = avg.localdata.flags.getLocalFlag(scriptCommand[1]);
                    }else{
                        jumpFile = scriptCommand[1];
                    }
                    String jumpLabel = null;
                    if( scriptCommand.length > 2 ){
                        if( scriptCommand[2].charAt(0) == '$' ) {
                            jumpLabel = avg.localdata.flags.getLocalFlag(scriptCommand[2]);
                        }else{
                            jumpLabel = scriptCommand[2];
                        }

                    }
                    // gotoLabel gives 0 for a null label and -1 when not found; both are treated
                    // as failure here, so a label on the first line cannot be reached with "this".
                    if( "this".equals(jumpFile) ) {
                        int labelPos = gotoLabel(jumpLabel);
                        if( labelPos <= 0 ) {
                            avg.cleanScript();
                            nextScript("title");
                            break;
                        }
                        scriptCounter = labelPos;
                    }else{
                        if( nextScript(jumpFile, jumpLabel) == false ){
                            avg.cleanScript();
                            nextScript("title");
                            break;
                        }
                    }
                }else if( "call".equals(scriptCommand[0]) ) {
                    // Saves at the call line, then loads the file and pushes the return point. The
                    // argument is "file" or "file:label".
                    avg.localdata.script.getStatus().setName2( scriptNameSave );
                    avg.localdata.script.getStatus().setCounter( scriptCounterSave );
                    avg.tSaveLoad.save( 0 );
                    // Each part longer than one character that starts with '$' is replaced by the
                    // local flag value, but only when that flag exists; otherwise the text is
                    // kept.
                    String[] arg = scriptCommand[1].split(":");
                    for( int i=0; i<arg.length; i++ ){
                        if( arg[i].length() >= 2 ){
                            if( arg[i].charAt(0) == '$' ) {
                                String nextFile = avg.localdata.flags.getLocalFlag(arg[i]);
                                if( nextFile != null ){
                                    arg[i] = nextFile;
                                }
                            }
                        }
                    }
                    // callScript has pushed the caller onto the stack only when the load
                    // succeeded.
                    if( callScript(arg[0]) == false ){
                        avg.cleanScript();
                        nextScript("title");
                        break;
                    }
                    // The label is searched in the called file; a missing label is tried as
                    // another file name, and its result is not checked.
                    if( arg.length >= 2 ){
                        gotoLabelorFile(arg[1]);
                    }
                }else if( "call2".equals(scriptCommand[0]) ) {
                    // Same as "call" but without saving first.
                    String[] arg = scriptCommand[1].split(":");
                    for( int i=0; i<arg.length; i++ ){
                        if( arg[i].length() >= 2 ){
                            if( arg[i].charAt(0) == '$' ) {
                                String nextFile = avg.localdata.flags.getLocalFlag(arg[i]);
                                if( nextFile != null ){
                                    arg[i] = nextFile;
                                }
                            }
                        }
                    }
                    if( callScript(arg[0]) == false ){
                        avg.cleanScript();
                        nextScript("title");
                        break;
                    }
                    if( arg.length >= 2 ){
                        gotoLabelorFile(arg[1]);
                    }
                }else if( "return".equals(scriptCommand[0]) ){
                    // Saves, then reloads the caller from the stack and resumes after its call
                    // line.
                    avg.localdata.script.getStatus().setName2(scriptNameSave);
                    avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                    avg.tSaveLoad.save(0);
                    if( returnScript() == false ) {
                        avg.cleanScript();
                        nextScript("title");
                        break;
                    }
                }else if( "return2".equals(scriptCommand[0]) ){
                    // Same as "return" without saving.
                    if( returnScript() == false ) {
                        avg.cleanScript();
                        nextScript("title");
                        break;
                    }
                }else if( "select".equals(scriptCommand[0]) ){
                    // Offers the option lines that follow; skip and auto are stopped unless
                    // debugging. With masks of -1 every option is visible and enabled, and the
                    // labels are the words after "select". Only when a menu is built does it save
                    // and switch to the selection phase; otherwise reading continues after the
                    // caption lines.
                    if( avg.debugFlag == false ) {
                        avg.setSkipFlag(false);
                        avg.setAutoFlag(false);
                        avg.tCanvasDelta.setIconMode(TCanvas.ModeOff);
                    }
                    vibrate(VibrateCount);
                    if( setSelectMenu(scriptCommand.length - 1, -1, -1, 1 ) ){
                        avg.tSelect.makeSelect( select );
                        avg.localdata.script.getStatus().setName2( scriptNameSave );
                        avg.localdata.script.getStatus().setCounter( scriptCounterSave );
                        avg.tSaveLoad.save( 0 );
                        avg.setPhase(TStatus.PSelectTick);
                        break;
                    }
                }else if( "select2".equals(scriptCommand[0]) ){
                    // Like "select", but the first word after the command goes to makeSelect and
                    // the labels start at the next word.
                    if( avg.debugFlag == false ) {
                        avg.setSkipFlag(false);
                        avg.setAutoFlag(false);
                        avg.tCanvasDelta.setIconMode(TCanvas.ModeOff);
                    }
                    vibrate(VibrateCount);
                    if( setSelectMenu(scriptCommand.length - 2, -1, -1, 2 ) ){
                        avg.tSelect.makeSelect( select, scriptCommand[1] );
                        avg.localdata.script.getStatus().setName2( scriptNameSave );
                        avg.localdata.script.getStatus().setCounter( scriptCounterSave );
                        avg.tSaveLoad.save( 0 );
                        avg.setPhase(TStatus.PSelectTick);
                        break;
                    }
                }else if( "fselect".equals(scriptCommand[0]) ){
                    // The two words after the command are operands whose values become the visible
                    // and enabled bit masks. For example, a flag holding 5 (binary 101) shows
                    // options 0 and 2; labels start at the fourth word.
                    if( avg.debugFlag == false ) {
                        avg.setSkipFlag(false);
                        avg.setAutoFlag(false);
                        avg.tCanvasDelta.setIconMode(TCanvas.ModeOff);
                    }
                    vibrate(VibrateCount);
                    if( setSelectMenu(scriptCommand.length - 3, getFlag( analysisFlag(scriptCommand[1]) ), getFlag( analysisFlag(scriptCommand[2]) ), 3 ) ){
                        avg.tSelect.makeSelect( select );
                        avg.localdata.script.getStatus().setName2( scriptNameSave );
                        avg.localdata.script.getStatus().setCounter( scriptCounterSave );
                        avg.tSaveLoad.save( 0 );
                        avg.setPhase(TStatus.PSelectTick);
                        break;
                    }
                }else if( "setselect".equals(scriptCommand[0]) ) {
                    // Stored for decidedSelectMenu, which records the chosen option under this
                    // number.
                    selectNo = TF.strToInt(scriptCommand[1]);
                }else if( "map".equals(scriptCommand[0]) ){
                    // "map clean" stops skip and auto and, unless "nosave" follows, saves at this
                    // line before resetting the general map.
                    if( "clean".equals(scriptCommand[1]) ) {
                        avg.setSkipFlag(false);
                        avg.setAutoFlag(false);
                        avg.tCanvasDelta.setIconMode(TCanvas.ModeOff);
                        avg.tMessageGamma.clearWait();

                        if( scriptCommand.length > 2 && scriptCommand[2].equals("nosave") ) {
                        }else {
                            avg.localdata.script.getStatus().setName2(scriptNameSave);
                            avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                            avg.tSaveLoad.save(0);
                        }
                        avg.tGeneralMap.initialize();
                        System.gc();
                    }else if( "hide".equals(scriptCommand[1]) ){
                        avg.tGeneralMap.hide();
                    }else if( "bg".equals(scriptCommand[1]) ){
                        avg.tGeneralMap.setBG( "img/" + scriptCommand[2] );
                    }else if( "set".equals(scriptCommand[1]) ){
                        if( scriptCommand.length <= 6 || getExpression(scriptCommand[6]) != 0 ) {
                            int num = getExpression(scriptCommand[2]);
                            String file = scriptCommand[3];
                            if( file.charAt(0) == '$') {
                                file = avg.localdata.flags.getLocalFlag(file);
                            }
                            // Script coordinates are multiplied by canvasScale, then truncated to
                            // int.
                            int posx = (int) (getExpression(scriptCommand[4]) * avg.tScreenStatus.canvasScale);
                            int posy = (int) (getExpression(scriptCommand[5]) * avg.tScreenStatus.canvasScale);
                            boolean enabled = true;
                            if( scriptCommand.length > 7 ) {
                                int expr = getExpression(scriptCommand[7]);
                                if (expr == 0) {
                                    enabled = false;
                                }
                            }
                            avg.tGeneralMap.setItem(num, "img/" + file, posx, posy, null );
                            if(  enabled == false ) {
                                avg.tGeneralMap.setDisabled( num );
                            }
                        }
                    }else if( "se".equals(scriptCommand[1]) ){
                        avg.tGeneralMap.setSe( scriptCommand[2] );
                    }else if( "disabled".equals(scriptCommand[1]) ){
                        avg.tGeneralMap.setDisabled(TF.strToInt(scriptCommand[2]));
                    }else if( "enabled".equals(scriptCommand[1]) ){
                        avg.tGeneralMap.setEnabled(TF.strToInt(scriptCommand[2]));
                    }else if( "window".equals(scriptCommand[1]) ){
                        avg.tGeneralMap.setWindow(TF.strToInt(scriptCommand[2]),TF.strToInt(scriptCommand[3]),TF.strToInt(scriptCommand[4]) );
                    }else if( "trans".equals(scriptCommand[1]) ){
                        avg.tGeneralMap.setTrans(TF.strToInt(scriptCommand[2]),TF.strToInt(scriptCommand[3]) );
                    }else if( "start".equals(scriptCommand[1]) ){
                        // Vibrates, starts the map with defaults 500, 500, 100 and 0 for missing
                        // arguments, and ends the tick.
                        vibrate(VibrateCount);
                        avg.tGeneralMap.start(
                                scriptCommand.length>2?TF.strToInt(scriptCommand[2]):500,
                                scriptCommand.length>3?TF.strToInt(scriptCommand[3]):500,
                                scriptCommand.length>4?TF.strToInt(scriptCommand[4]):100,
                                scriptCommand.length>5?TF.strToInt(scriptCommand[5]):0
                        );
                        break;
                    }
                }else if( "cmap".equals(scriptCommand[0]) ) {
                    // "cmap bitmap" resolves a '$' name from a local flag and loads it from img/;
                    // "cmap start" starts the clickable map and ends the tick.
                    if( "bitmap".equals(scriptCommand[1]) ){
                        String file = scriptCommand[2];
                        if( file.charAt(0) == '$' ){
                            file = avg.localdata.flags.getLocalFlag(file);
                        }
                        avg.tClickableMap.setBitmap( "img/" + file );
                    }else if( "start".equals(scriptCommand[1]) ){
                        avg.tClickableMap.start();
                        break;
                    }
                }else if( "set".equals(scriptCommand[0]) ) {
                    // The arithmetic commands read the right operand with getFlag (a literal, flag
                    // or key) and write the left with setFlag, which stores only s, t and f
                    // operands.
                    setFlag(analysisFlag(scriptCommand[1]), getFlag(analysisFlag(scriptCommand[2])));
                }else if( "add".equals(scriptCommand[0]) ) {
                    // For example "add f1 3" with local flag 1 at 4 stores 7 into it.
                    FlagParam flagParam = analysisFlag(scriptCommand[1]);
                    setFlag(flagParam, getFlag(flagParam) + getFlag(analysisFlag(scriptCommand[2])));
                }else if( "sub".equals(scriptCommand[0]) ) {
                    FlagParam flagParam = analysisFlag(scriptCommand[1]);
                    setFlag(flagParam, getFlag(flagParam) - getFlag(analysisFlag(scriptCommand[2])));
                }else if( "mul".equals(scriptCommand[0]) ) {
                    FlagParam flagParam = analysisFlag(scriptCommand[1]);
                    setFlag(flagParam, getFlag(flagParam) * getFlag(analysisFlag(scriptCommand[2])));
                }else if( "div".equals(scriptCommand[0]) ) {
                    FlagParam flagParam = analysisFlag(scriptCommand[1]);
                    FlagParam divParam = analysisFlag(scriptCommand[2]);
                    int divVal = 0;
                    // Division by zero throws inside the try, so the stored result is 0.
                    try {
                        divVal = getFlag(flagParam) / getFlag(divParam);
                    }catch(Exception e){
                    }
                    setFlag(flagParam, divVal);
                }else if( "and".equals(scriptCommand[0]) ){
                    FlagParam flagParam = analysisFlag(scriptCommand[1]);
                    setFlag(flagParam, getFlag(flagParam) & getFlag(analysisFlag(scriptCommand[2])));
                }else if( "or".equals(scriptCommand[0]) ){
                    FlagParam flagParam = analysisFlag(scriptCommand[1]);
                    setFlag(flagParam, getFlag(flagParam) | getFlag(analysisFlag(scriptCommand[2])));
                }else if( "xor".equals(scriptCommand[0]) ){
                    FlagParam flagParam = analysisFlag(scriptCommand[1]);
                    setFlag(flagParam, getFlag(flagParam) ^ getFlag(analysisFlag(scriptCommand[2])));
                }else if( "rnd".equals(scriptCommand[0]) ){
                    // Stores an int from 0 up to, but not including, the right operand's value.
                    FlagParam flagParam = analysisFlag(scriptCommand[1]);
                    setFlag(flagParam, (int)(Math.random()*getFlag(analysisFlag(scriptCommand[2]))) );
                }else if( "eval".equals(scriptCommand[0]) ){
                    // "eval $name <expr>" or "eval $name random <n>". With the eval flag, a
                    // trailing "[]" appends at the array's count and "[i]" may raise the count.
                    String name = checkFlagArray( scriptCommand[1], true );
                    // The random form always writes a local flag; the expression form writes the
                    // global flag when one with that name exists, else the local one.
                    if( "random".equals(scriptCommand[2]) ) {
                        int r = getExpression(scriptCommand[3]);
                        avg.localdata.flags.setLocalFlag(name,String.valueOf((int) (Math.random() * r)));
                    }else {
                        String str = Integer.toString(getExpression(checkFlagArray(scriptCommand[2])));
                        if( avg.globaldata.flags.getGlobalFlag(name) != null ) {
                            avg.globaldata.flags.setGlobalFlag(name, str);
                        }else{
                            avg.localdata.flags.setLocalFlag(name, str);
                        }
                    }
                }else if( "string".equals(scriptCommand[0]) ){
                    // Joins the remaining words with single spaces, splits on '+' and concatenates
                    // the parts. Each trimmed part is replaced by a global value, else by a double
                    // lookup for "&$x", else by a local value, else kept as literal text. For
                    // example, with $a = "1", "string $s $a + x" stores "1x". Literal parts come
                    // out lower case, since command words are lowercased.
                    String name = checkFlagArray( scriptCommand[1], true );
                    String command = scriptCommand[2];
                    for( int i=3; i<scriptCommand.length; i++ ){
                        command += " " + scriptCommand[i];
                    }
                    String[] str = command.split("\\+");
                    String value = "";
                    for( String key : str ) {
                        key = key.trim();
                        String replaceValue = avg.globaldata.flags.getGlobalFlag(checkFlagArray(key));
                        if (replaceValue != null) {
                            value += replaceValue;
                        } else {
                            // "&$x" reads local $x; if that value itself starts with '$' it is
                            // read once more as a flag name.
                            if( key.length() >= 2 && key.charAt(0) == '&' && key.charAt(1) == '$') {
                                replaceValue = avg.localdata.flags.getLocalFlag(checkFlagArray(key).substring(1));
                                if( replaceValue.charAt(0) == '$' ){
                                    replaceValue = avg.localdata.flags.getLocalFlag(replaceValue);
                                }
                                value += replaceValue;
                            }else{
                                replaceValue = avg.localdata.flags.getLocalFlag(checkFlagArray(key));
                                if (replaceValue != null) {
                                    value += replaceValue;
                                } else {
                                    value += key;
                                }
                            }
                        }
                    }
                    LogUtil.log( value );
                    if( avg.globaldata.flags.getGlobalFlag(name) != null ) {
                        avg.globaldata.flags.setGlobalFlag(name, value);
                    }else{
                        avg.localdata.flags.setLocalFlag(name, value);
                    }
                    LogUtil.log( name + ":" + command + ":" + value );
                }else if( "string2".equals(scriptCommand[0]) ){
                    // Stores the raw joined words, with no flag substitution and no array
                    // handling.
                    String name = scriptCommand[1];
                    String command = scriptCommand[2];
                    for( int i=3; i<scriptCommand.length; i++ ){
                        command += " " + scriptCommand[i];
                    }
                    if( avg.globaldata.flags.getGlobalFlag(name) != null ) {
                        avg.globaldata.flags.setGlobalFlag(name, command);
                    }else{
                        avg.localdata.flags.setLocalFlag(name, command);
                    }
                    LogUtil.log( name + ":" + command );
                }else if( "arrayof".equals(scriptCommand[0]) ){
                    // The list is the local flag of that name if it exists, else the literal word;
                    // it is split on commas and the element at the evaluated index is stored. For
                    // example "a,b,c" with index 1 stores "b".
                    String name = scriptCommand[1];
                    String list = scriptCommand[2];
                    int ptr = getExpression(scriptCommand[3]);
                    String replaceValue = avg.localdata.flags.getLocalFlag(list);
                    if( replaceValue != null ){
                        list = replaceValue;
                    }
                    String[] value = list.split(",");
                    avg.localdata.flags.setLocalFlag( name, value[ptr] );
                    LogUtil.log( name + ":" + value[ptr] );
                }else if( "delete".equals(scriptCommand[0]) ) {
                    // Removes the first element equal to val from the list prefix0..prefixN-1 and
                    // shifts the rest down. For example, for [a,b,c] deleting b leaves [a,c] with
                    // count 2. i ends as the new count: num-1 after a removal, num if val is
                    // absent.
                    if( scriptCommand.length == 3){
                        // This branch is taken only with exactly two words after "delete".
                        String prefix = scriptCommand[1];
                        String val = scriptCommand[2];
                        String count = prefix + ".count";
                        int num = avg.localdata.flags.getLocalFlagInt(count);
                        int i;
                        for( i=0; i<num; i++ ){
                            String key = prefix + i;
                            String fl = avg.localdata.flags.getLocalFlag(key);
                            if( val.equals(fl) ){
                                break;
                            }
                        }
                        for(; i<num-1; i++ ){
                            String key1 = prefix + (i+1);
                            String key2 = prefix + i;
                            String fl = avg.localdata.flags.getLocalFlag(key1);
                            avg.localdata.flags.setLocalFlag(key2,fl);
                        }
                        String key = prefix + i;
                        avg.localdata.flags.deleteFlag(key);
                        avg.localdata.flags.setLocalFlag(count,String.valueOf(i));
                    }else{
                        int length;
                        length = scriptCommand[1].length();
                        // "name[]" deletes every local key of the name followed by digits and
                        // resets name.count to 0; the leading backslash escapes the first
                        // character of the name in the pattern. Any other name deletes just that
                        // flag.
                        if( length >2 ) {
                            if (scriptCommand[1].charAt(length - 2) == '[' && scriptCommand[1].charAt(length - 1) == ']') {
                                String head = scriptCommand[1].substring(0, length - 2);
                                String filter = "\\" + head + "[0-9]+$";
                                for (String key : avg.localdata.flags.getLocalKeys()) {
                                    if (key.matches(filter)) {
                                        avg.localdata.flags.deleteFlag(key);
                                    }
                                }
                                String count = head + ".count";
                                avg.localdata.flags.setLocalFlag(count, "0");
                            }else{
                                avg.localdata.flags.deleteFlag(scriptCommand[1]);
                            }
                        }else{
                            avg.localdata.flags.deleteFlag(scriptCommand[1]);
                        }
                    }
                }else if( "clearvar".equals(scriptCommand[0]) ) {
                    // Deletes every local "$f." flag except elements and counts of the arrays
                    // named after the command, and deletes every "$tf." flag without exception.
                    LOOP_FLAG:
                    for (String key : avg.localdata.flags.getLocalKeys()) {
                        if( key.matches("\\$f\\..*") ){
                            for (int i = 1; i < scriptCommand.length; i++) {
                              String filter = "\\" + scriptCommand[i] + "\\d+";
                              String countFilter = "\\" + scriptCommand[i] + ".count";
                              if (key.matches(filter)) {
                                  continue LOOP_FLAG;
                              }
                              if (key.matches(countFilter)) {
                                  continue LOOP_FLAG;
                              }
                            }
                            avg.localdata.flags.deleteFlag(key);
                        }else if( key.matches("\\$tf\\..*") ) {
                            avg.localdata.flags.deleteFlag( key );
                        }
                    }
                }else if( "exchange".equals(scriptCommand[0]) ) {
                    // Replaces every element of prefix0..prefixN-1 equal to the old value, not
                    // only the first, leaving the count unchanged.
                    String prefix = scriptCommand[1];
                    String val = scriptCommand[2];
                    String newval = scriptCommand[3];
                    String count = prefix + ".count";
                    int num = avg.localdata.flags.getLocalFlagInt(count);
                    for (int i = 0; i < num; i++) {
                        String key = prefix + i;
                        String fl = avg.localdata.flags.getLocalFlag(key);
                        if (val.equals(fl)) {
                            avg.localdata.flags.setLocalFlag(key, newval);
                        }
                    }
                }else if( "setmemory".equals(scriptCommand[0]) ) {
                    // Marks the numbered memory entry as seen in global flags.
                    avg.globaldata.flags.setMemoryFlag( TF.strToInt(scriptCommand[1]), true );
                }else if( "endmemory".equals(scriptCommand[0]) ) {
                    // Only in memory mode does this reset to the title script, and memory mode is
                    // set again after cleanScript. Otherwise the command does nothing.
                    if( avg.isMemorymodeFlag() ) {
                        avg.cleanScript();
                        avg.setMemorymodeFlag(true);
                        nextScript("title");
                        break;
                    }
                }else if( "wait".equals(scriptCommand[0]) ) {
                    // The phase change hands timing to the Avg phase loop until scriptWaitTimer
                    // passes; wait2 differs only in the phase chosen.
                    scriptWaitTimer = System.currentTimeMillis() + TF.strToInt(scriptCommand[1]);
                    avg.setPhase(TStatus.PWaitTick);
                    break;
                }else if( "wait2".equals(scriptCommand[0]) ) {
                    scriptWaitTimer = System.currentTimeMillis() + TF.strToInt(scriptCommand[1]);
                    avg.setPhase(TStatus.PWait2Tick);
                    break;
                }else if( "gameend".equals(scriptCommand[0]) ){
                    // Phase -1 is set before avgFinish, and the loop does not break here.
                    avg.setPhase(-1);
                    avg.avgFinish();
                }else if( "keywait".equals(scriptCommand[0]) ){
                    // Records this line as the position, without saving, and hands control to the
                    // key-wait phase.
                    avg.tKey.clear();
                    avg.tKey.clearKeyCode();
                    avg.localdata.script.getStatus().setName2( scriptNameSave );
                    avg.localdata.script.getStatus().setCounter( scriptCounterSave );
                    avg.startKeyWait();
                    break;
                }else if( "keywaitex".equals(scriptCommand[0]) ) {
                    // Uses the message window's wait, through mesWait, instead of a phase change,
                    // so tick() handles the key.
                    avg.tKey.clear();
                    avg.tKey.clearKeyCode();
                    avg.tMessageGamma.setWait(-1,0);
                    mesWait = true;
                    break;
                }else if( "timer".equals(scriptCommand[0]) ) {
                    // "timer wait n" waits only for what is left of n ms since "timer reset". For
                    // example, reset at 1000 and a wait of 3000 reached at 2200 gives 1800 ms, to
                    // 4000. If the time is already used up, reading continues at once.
                    if( "reset".equals(scriptCommand[1]) ){
                        timerwait = System.currentTimeMillis();
                    }else{
                        if( "wait".equals(scriptCommand[1]) ){
                            long now = System.currentTimeMillis();
                            long remaining = TF.strToInt(scriptCommand[2]) - (now - timerwait);
                            if( remaining > 0 ){
                                scriptWaitTimer = now + remaining;
                                avg.setPhase(TStatus.PWaitTick);
                                break;
                            }
                        }else{
                            if( "end".equals(scriptCommand[1]) ){
                                timerwait = 0;
                            }
                        }
                    }
                }else if( "vibration".equals(scriptCommand[0]) ) {
                    // The environment check is repeated inside vibrate(), so the setting gates
                    // this twice.
                    if( avg.globaldata.environment.getVibrationMode() ) {
                        vibrate( TF.strToInt(scriptCommand[1]) );
                    }
                }else if( "staff".equals(scriptCommand[0]) ){
                    // Stops skip and auto and starts the staff roll. The defaults are text colour
                    // -1 (ARGB 0xffffffff), shadow -16777216 (0xff000000), 180000 ms and the BGM
                    // name "staff"; the tick ends.
                    avg.setSkipFlag(false);
                    avg.setAutoFlag(false);
                    avg.tCanvasDelta.setIconMode(TCanvas.ModeOff);
                    int textColor = scriptCommand.length>1?TF.strToInt(scriptCommand[1]):-1;
                    int shadowColor = scriptCommand.length>2?TF.strToInt(scriptCommand[2]):-16777216;
                    int duration = scriptCommand.length>3?TF.strToInt(scriptCommand[3]):180000;
                    String bgm = scriptCommand.length>4?scriptCommand[4]:"staff";
                    avg.tStaffRoll.start( textColor, shadowColor, duration, bgm );
                    break;
                }else if( "movie2".equals(scriptCommand[0]) ) {
                    // Every movie2 subcommand is ignored when avg.tmovie2 is null.
                    if( avg.tmovie2 != null ) {
                        // "load" with an argument only ends the tick; "start" loads the file.
                        if( scriptCommand.length > 2 && "load".equals(scriptCommand[1]) ) {
                            break;
                        }else if( scriptCommand.length > 1 && "start".equals(scriptCommand[1]) ) {
                            avg.localdata.script.getStatus().setName2( scriptNameSave );
                            avg.localdata.script.getStatus().setCounter( scriptCounterSave );
                            // A start naming the file already playing keeps that playback, so a
                            // resumed game does not restart the movie.
                            if( ! scriptCommand[2].equals(avg.tmovie2.getPlayingFilename()) ){
                                avg.tmovie2.load(scriptCommand[2], scriptCommand.length>3 && "loop".equals(scriptCommand[3]));
                            }
                            break;
                        }else if( scriptCommand.length > 1 && "wait".equals(scriptCommand[1]) ) {
                            avg.setPhase(TStatus.PMovieWait);
                            break;
                        }else if( scriptCommand.length > 1 && "wait2".equals(scriptCommand[1]) ) {
                            // "wait" hands control to the movie-wait phase, while "wait2" keeps
                            // the script phase and blocks through movieWait in tick().
                            movieWait = true;
                            break;
                        }else if( scriptCommand.length > 1 && "stop".equals(scriptCommand[1]) ) {
                            avg.tmovie2.stop();
                            break;
                        }else if( scriptCommand.length > 1 && "hide".equals(scriptCommand[1]) ) {
                            avg.tmovie2.hide();
                            break;
                        }else if( scriptCommand.length > 1 && "destroy".equals(scriptCommand[1]) ) {
                            avg.tmovie2.destroy();
                            break;
                        }
                    }
                }else if( "movie".equals(scriptCommand[0]) ){
                    // Stops skip and auto. BGM is stopped and forgotten unless the second argument
                    // is "1", then the movie plays and the tick ends.
                    avg.setSkipFlag(false);
                    avg.setAutoFlag(false);
                    avg.tCanvasDelta.setIconMode(TCanvas.ModeOff);
                    if( scriptCommand.length <= 2 || ! scriptCommand[2].equals("1") ) {
                        avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, false);
                        avg.localdata.script.setBGM(null, 0);
                    }
                    avg.tmovie.play( scriptCommand[1] );
                    break;
                }else if( "title".equals(scriptCommand[0]) ){
                    // Clears the script state and loads the title script.
                    avg.cleanScript();
                    nextScript("title");
                    break;
                }else if( "titlemenu".equals(scriptCommand[0]) ){
                    avg.setPhase(TStatus.PTitleStart);
                    break;
                }else if( "checktrialdisabled".equals(scriptCommand[0]) ){
                    // Local flag 0 gets 1 when the trial-disabled setting is on, else 0.
                    avg.localdata.flags.setLocalFlag(0, avg.settings.trialDisabled ? 1 : 0 );
                }else if( "menu".equals(scriptCommand[0]) ) {
                    // Accepts enabled/on and disabled/off; any other word changes nothing.
                    if( "enabled".equals(scriptCommand[1]) || "on".equals(scriptCommand[1]) ) {
                        avg.setGameMenuEnabled(true);
                    }else{
                        if( "disabled".equals(scriptCommand[1]) || "off".equals(scriptCommand[1]) ) {
                            avg.setGameMenuEnabled(false);
                        }
                    }
                }else if( "savedisabled".equals(scriptCommand[0]) ) {
                    // Here "on" means saving is disabled, the reverse of "menu on".
                    if( "disabled".equals(scriptCommand[1]) || "on".equals(scriptCommand[1]) ) {
                        avg.setSaveDisabled(true);
                    }else{
                        if( "enabled".equals(scriptCommand[1]) || "off".equals(scriptCommand[1]) ) {
                            avg.setSaveDisabled(false);
                        }
                    }
                }else if( "autosave".equals(scriptCommand[0]) ) {
                    // Turns the autosave flag in the local script state on or off.
                    if( "enabled".equals(scriptCommand[1]) || "on".equals(scriptCommand[1]) ) {
                        avg.localdata.script.setAutoSave(true);
                    }else{
                        if( "disabled".equals(scriptCommand[1]) || "off".equals(scriptCommand[1]) ) {
                            avg.localdata.script.setAutoSave(false);
                        }
                    }
                }else if( "mes".equals(scriptCommand[0]) ) {
                    // Message-window control. For most forms a missing window id is -1, which
                    // these handlers pass as the window-id argument; the shake form is handled
                    // separately.
                    String arg = scriptCommand[1];
                    if( "initialize".equals(arg) ){
                        avg.tMessageGamma.initialize();
                    }else if( "mode".equals(arg) ){
                        int mode = getExpression(scriptCommand[2]);
                        avg.tMessageGamma.createWindow(mode);
                    }else if( "on".equals(arg) ){
                        int wait;
                        // While skipping, open and close run with 0 ms; the default otherwise is
                        // 250 ms. A busy window sets mesWait, so reading stops until it settles.
                        if( avg.isSkip() ){
                            wait = 0;
                        }else{
                            wait = scriptCommand.length>2?getExpression(scriptCommand[2]):250;
                        }
                        int windowId = scriptCommand.length>3?getExpression(scriptCommand[3]):-1;
                        boolean busy = avg.tMessageGamma.showWindow( windowId, wait );
                        if( busy ){
                            mesWait = true;
                        }
                    }else if( "off".equals(arg) ){
                        int wait;
                        if( avg.isSkip() ){
                            wait = 0;
                        }else{
                            wait = scriptCommand.length>2?getExpression(scriptCommand[2]):250;
                        }
                        int windowId = scriptCommand.length>3?getExpression(scriptCommand[3]):-1;
                        boolean busy = avg.tMessageGamma.hideWindow( windowId, wait );
                        if( busy ){
                            mesWait = true;
                        }
                        // Hiding the window also removes the face image.
                        avg.tMessageGamma.clearFace();
                    }else if( "clear".equals(arg) ){
                        int windowId = scriptCommand.length>2?getExpression(scriptCommand[2]):-1;
                        avg.tMessageGamma.clearText(windowId);
                    }else if( "cr".equals(arg) ){
                        int boxNumber = scriptCommand.length>2?getExpression(scriptCommand[2]):-1;
                        avg.tMessageGamma.cr(boxNumber);
                    }else if( "locate".equals(arg) ){
                        // An axis word other than "x" or "y" is evaluated as a value and passed to
                        // locate together with the location.
                        String axis = scriptCommand[2];
                        int location = getExpression(scriptCommand[3]);
                        int box = scriptCommand.length>4?getExpression(scriptCommand[4]):-1;
                        if( "x".equals(axis) ){
                            avg.tMessageGamma.locatex(box,location);
                        }else{
                            if( "y".equals(axis) ){
                                avg.tMessageGamma.locatey(box,location);
                            }else{
                                int value1 = getExpression(axis);
                                avg.tMessageGamma.locate(box,value1,location);
                            }
                        }
                    }else if( "history".equals(arg) ){
                        // Stored inverted: "true" writes 0 and "false" writes 1 to
                        // "$historydisabled", and message blocks are logged only while it is 0.
                        if( "true".equals(scriptCommand[2]) ){
                            avg.localdata.flags.setLocalFlag("$historydisabled", "0");
                        }else{
                            if( "false".equals(scriptCommand[2]) ){
                                avg.localdata.flags.setLocalFlag("$historydisabled", "1");
                            }
                        }
                    }else if( "shake".equals(scriptCommand[1]) ) {
                        // "wait" blocks tick() until the shake ends, "stop" ends it, and other
                        // forms start it only when effects are enabled.
                        if( "wait".equals(scriptCommand[2]) ) {
                            mesShakeWait = true;
                            break;
                        }else{
                            if( "stop".equals(scriptCommand[2]) ) {
                                avg.tCanvasDelta.stopMessageWindowShake();
                            }else{
                                if( avg.globaldata.environment.getEffectMode() ) {
                                    int towardX = TF.strToInt(scriptCommand[2]);
                                    int towardY = TF.strToInt(scriptCommand[3]);
                                    int intervalX = TF.strToInt(scriptCommand[4]);
                                    int intervalY = TF.strToInt(scriptCommand[5]);
                                    int msec = TF.strToInt(scriptCommand[6]);
                                    // A shake runs when not skipping, or when its duration
                                    // argument is 0.
                                    if( ! avg.isSkip() || msec == 0 ) {
                                        // TShake takes the vertical values first, so the order
                                        // here is y, x, y-interval, x-interval.
                                        avg.tCanvasDelta.startMessageWindowShake(towardY, towardX, intervalY, intervalX, msec, time);
                                    }
                                }
                            }
                        }
                    }
                }else if( "fontsize".equals(scriptCommand[0]) ){
                    // "default" passes size 0; otherwise the word is read as an operand. The tick
                    // ends either way.
                    if( "default".equals(scriptCommand[1]) ){
                        avg.tMessageGamma.setTextSize(-1, 0 );
                    }else{
                        int size = expressionToInt(scriptCommand[1]);
                        avg.tMessageGamma.setTextSize(-1, size);
                    }
                    break;
                }else if( "savetitle".equals(scriptCommand[0]) ){
                    // Stores JSON with the file name, the key, the looked-up text and the selected
                    // language as the save title; a JSONException leaves out the fields not yet
                    // added.
                    JSONObject title = new JSONObject();
                    try {
                        title.put("file", scriptName);
                        title.put("str", scriptCommand[1]);
                        title.put("plain", avg.tScriptMessage.get( scriptName, scriptCommand[1] ));
                        title.put( "language", avg.tLanguage.getSelectedLanguage() );
                    }catch( JSONException e ){
                    }
                    avg.localdata.script.setSaveTitle(title.toString());
                }else if( "savemessage".equals(scriptCommand[0]) ){
                    // Exactly one key sets the text; no key, or more than one word, clears it.
                    if( scriptCommand.length == 2 ) {
                        saveMessage = avg.tScriptMessage.get(scriptName, scriptCommand[1] );
                    }else{
                        saveMessage = null;
                    }
                }else if( "offskip".equals(scriptCommand[0]) ){
                    // Stops skip and auto and hides their icon, the same three calls used before
                    // menus and movies.
                    avg.setSkipFlag(false);
                    avg.setAutoFlag(false);
                    avg.tCanvasDelta.setIconMode(TCanvas.ModeOff);
                }else if( "album".equals(scriptCommand[0]) ){
                    // Unknown album names (index -1) are ignored.
                    int index = avg.albumdata.getAlbumGlobalIndex(scriptCommand[1]);
                    if( index != -1 ) {
                        avg.globaldata.flags.setAlbumFlag(index, true);
                    }
                }else if( "savepoint".equals(scriptCommand[0]) ) {
                    // Saves to slot 0 at this command's line.
                    avg.localdata.script.getStatus().setName2( scriptNameSave );
                    avg.localdata.script.getStatus().setCounter( scriptCounterSave );
                    avg.tSaveLoad.save( 0 );
                }else if( "clearboughtflag".equals(scriptCommand[0]) ) {
                    // No argument clears and saves the purchased item list; "old" clears the
                    // separate authentication flag.
                    if( scriptCommand.length == 1 ) {
                        avg.tBillingItem.clearPurchased();
                        avg.tBillingItem.save();
                    }else{
                         if( "old".equals(scriptCommand[1]) ) {
                             avg.authentication.bought = false;
                             avg.authentication.save();
                         }
                    }
                }else if( "buycheck".equals(scriptCommand[0]) ) {
                    // "server" and the "android old" form start a check and end the tick; other
                    // forms write "1" or "0" into the named local flag at once.
                    if( "server".equals(scriptCommand[1]) ){
                            avg.tBillingBase.getPay();
                            break;
                    } else if( scriptCommand.length == 4 && "old".equals(scriptCommand[3]) ) {
                        if ("android".equals(scriptCommand[2])) {
                            avg.avgAuthentication();
                        }
                        break;
                    } else {
                        TBillingItem.Item item = avg.tBillingItem.containsKey(scriptCommand[1]);
                        String val;
                        if (item != null && item.purchased) {
                            val = "1";
                        } else {
                            val = "0";
                        }
                        avg.localdata.flags.setLocalFlag(scriptCommand[2], val);
                    }
                }else if( "download".equals(scriptCommand[0]) ){
                    // "first" starts only on its first use in this TScript instance; later uses
                    // fall through to the other checks. A missing count argument passes -1.
                    if( scriptCommand.length > 1 ) {
                        if( ! downloadFirst && "first".equals(scriptCommand[1]) ) {
                            avg.tDownloadFilesBeta.start(scriptCommand.length > 2 ? TF.strToInt(scriptCommand[2]) : -1);
                            downloadFirst = true;
                            break;
                        }
                        if( "start".equals(scriptCommand[1]) ) {
                            avg.tDownloadFilesBeta.start(scriptCommand.length > 2 ? TF.strToInt(scriptCommand[2]) : -1);
                            avg.tDownloadFilesBeta.setForceRetry();
                            break;
                        }else{
                            // A failed result finishes the activity and parks the phase in a wait.
                            if( "result".equals(scriptCommand[1]) ){
                                if( ! avg.tDownloadFilesBeta.getResult() ) {
                                    avg.avgFinish();
                                    avg.setPhase( TStatus.PWaitTick );
                                    break;
                                }
                            }
                        }
                    }
                }else if( "storedialog".equals(scriptCommand[0]) ){
                    // With two arguments any existing billing list is hidden and replaced by a new
                    // one; otherwise the title menu's purchase dialog opens. The tick always ends.
                    if( scriptCommand.length == 3 ) {
                        if( avg.tBillingList != null ){
                            avg.tBillingList.hide();
                            avg.tBillingList = null;
                        }
                        avg.tBillingList = new TBillingList(avg,avg.frameLayout,avg.tScreenStatus);
                        avg.tBillingList.show(scriptCommand[1], scriptCommand[2]);
                    }else{
                        avg.ttitlemenu.showPurchaseDialog();
                    }
                    break;
                }else if( "log".equals(scriptCommand[0]) ){
                    // The key has written "\n" turned into real newlines, then it is looked up in
                    // tScriptMessage for this file. With two arguments the first is attached as a
                    // single log tag.
                    if( scriptCommand.length < 3 ) {
                        String file = scriptCommand[1].replaceAll("\\\\n","\n");
                        avg.tlog.newLine();
                        avg.tlog.set(avg.tScriptMessage.get( scriptName, file), null);
                    }else{
                        String file = scriptCommand[2].replaceAll("\\\\n", "\n");
                        List<String> tag = new ArrayList<String>();
                        tag.add(scriptCommand[1]);
                        List<List<String>> logTag = new ArrayList<List<String>>();
                        logTag.add(tag);
                        avg.tlog.newLine();
                        avg.tlog.set(avg.tScriptMessage.get( scriptName, file), logTag);
                    }
                }else if( "delay".equals(scriptCommand[0]) ){
                    // "delay <ms> <command...>" queues the command to run at time + ms; only
                    // layer, face, bgm and se commands can run later. "delay flash" runs all
                    // queued commands now.
                    if( "flash".equals(scriptCommand[1]) ) {
                        flashDelay();
                    }else{
                        String[] delayCommand = new String[scriptCommand.length-2];
                        System.arraycopy( scriptCommand, 2, delayCommand, 0, scriptCommand.length-2 );
                        int delayTime = TF.strToInt(scriptCommand[1]);
                        delayList.add( new delayClass(delayCommand, delayTime+time) );
                    }
                }else if( "label".equals(scriptCommand[0]) ){
                    // Labels only mark jump targets; when debugging is on, the name is shown.
                    if( avg.tDebug != null ) {
                        avg.tDebug.debugScriptLabel = " #label " + scriptCommand[1];
                    }
                }else if( "tempsave".equals(scriptCommand[0]) ){
                    // Snapshots the layer state into tempSave as command text.
                    avg.tCanvasDelta.tempSave(tempSave);
                }else if( "tempload".equals(scriptCommand[0]) ){
                    // Clears every layer, then rebuilds each saved one with time 0, so they appear
                    // at once without animation.
                    comLayer( "layer delete all".split(" "), 0 );
                    for( String str : tempSave ) {
                        comLayer(("layer " + str).split(" "), 0);
                    }
                }else if( "textview".equals(scriptCommand[0]) ){
                    // create takes x, y, width, height, colour, text size and text colour; set
                    // turns written "\n" into newlines.
                    if( "create".equals(scriptCommand[1]) ){
                        int pos_x = TF.strToInt(scriptCommand[2]);
                        int pos_y = TF.strToInt(scriptCommand[3]);
                        int width = TF.strToInt(scriptCommand[4]);
                        int height = TF.strToInt(scriptCommand[5]);
                        int color = TF.strToInt(scriptCommand[6]);
                        int size = TF.strToInt(scriptCommand[7]);
                        int textColor = TF.strToInt(scriptCommand[8]);
                        tScriptExtra.createTextView( pos_x, pos_y, width, height, color, size, textColor );
                    }else{
                        if( "delete".equals(scriptCommand[1]) ){
                            tScriptExtra.deleteTextview();
                        }else {
                            if( "set".equals(scriptCommand[1])    ){
                                String text = scriptCommand[2].replaceAll("\\\\n","\n");
                                tScriptExtra.setText( text );
                            }
                        }
                    }
                }
            }else{
                if( st == ScMessage ){
                    // For text, the saved position is the line after the block's terminator, not
                    // scriptCounterSave, so a resumed game continues after the message.
                    if( delayFlag == false ) {
                        avg.localdata.script.getStatus().setName2( scriptNameSave );
                        avg.localdata.script.getStatus().setCounter( scriptCounter );
                    }
                    // An unopened window is shown with the default 250 ms before text is set.
                    if( avg.tMessageGamma.isShow() == false ){
                        avg.tMessageGamma.showWindow( -1, 250 );
                    }
                    // The voice stored by an earlier "voice" command is attached to this block,
                    // and the store is cleared a few steps later.
                    avg.tMessageGamma.setText( -1, messageList.message, scriptName, messageList.append, messageList.waitId );
                    avg.tMessageGamma.setVoice( -1, avg.localdata.script.getVoice() );
                    // Logging uses the parsed text. A block that does not append starts a new log
                    // line, and nothing is logged while "$historydisabled" is non-zero.
                    TMessageFormat mf = avg.tMessageGamma.getTMF(-1);
                    if( mf != null ){
                        mf.parse();
                        if( avg.localdata.flags.getLocalFlagInt("$historydisabled") == 0 ) {
                            if( ! messageList.append ) {
                                avg.tlog.newLine();
                            }
                            mf.setLog();
                        }
                    }
                    mesWait = true;
                    // A '+' terminator (waitId -1) keeps this block's voice running past the
                    // player's confirmation.
                    voiceNoCut = ( messageList.waitId == -1 );
                    avg.localdata.script.setVoice(null);
                    avg.tKey.clearKeyCode();
                    // After the block the counter is past the terminator, so scriptCounter-1 is
                    // the '*' or '+' line that initializeKidoku indexed. A block ended by a blank
                    // line or '#' finds no entry and marks nothing.
                    Integer kidoku = kidokuPointerList.get(scriptCounter-1);
                    if( kidoku != null ) {
                        // While skipping with the environment skip mode off, reaching text not yet
                        // read turns skip off and hides its icon.
                        if( avg.getSkipFlag() && avg.globaldata.environment.getSkipMode() == false ){
                            if( avg.globaldata.flags.getKidokuFlag(scriptName,kidoku) == false ) {
                                avg.setSkipFlag( false );
                                avg.tCanvasDelta.setIconMode(TCanvas.ModeOff);
                            }
                        }
                        // Marks this block as read for the current file.
                        avg.globaldata.flags.setKidokuFlag(scriptName,kidoku);
                    }
                    // A message always ends the tick, and mesWait holds later ticks.
                    break;
                }
            }
        }while( scriptSource != null && scriptCounter < scriptSource.size() );

        // Deferred sounds play after every line of the tick has run, BGM first, then channels 0 to
        // 5 in order.
        if( bgmCommand != null ){
            comBGM( bgmCommand, 0 );
        }
        if( sebak0 != null ){
            comSE( sebak0, 0 );
        }
        if( sebak1 != null ){
            comSE( sebak1, 0 );
        }
        if( sebak2 != null ){
            comSE( sebak2, 0 );
        }
        if( sebak3 != null ){
            comSE( sebak3, 0 );
        }
        if( sebak4 != null ){
            comSE( sebak4, 0 );
        }
        if( sebak5 != null ){
            comSE( sebak5, 0 );
        }
    }

    /**
     * Runs queued delay commands whose time has come. A command that returns true (BGM, SE, wipe
     * or a synced layer action) stops the scan, so at most one such command fires per call.
     * Unknown commands raise a dialog and are dropped.
     */
    public void tickDelay( long time ) {
        String com0;
        Iterator<delayClass> i = delayList.iterator();

        if (avg.tDebug != null) {
            if (delayList.size() > 0) {
                avg.tDebug.debugDelayText = "delay\n";
                for( delayClass dc : delayList ){
                    // Shows seconds left with one decimal: the difference in ms is divided by 100
                    // as an int, then by 10. For example, 2350 ms shows 2.3.
                    avg.tDebug.debugDelayText += "" + (int) ((dc.time - time) / 100) / 10.0f + ":" + dc.str + "\n";
                }
                avg.tDebug.debugDelayText += "\n";
            } else avg.tDebug.debugDelayText = "";
        }

        while( i.hasNext() ) {
            delayClass dc = i.next();

            // Commands not yet due stay in the list in their original order.
            if( time < dc.time ) continue;

            com0 = dc.com[0];
            boolean hitFlag = false;
            if( "layer".equals(com0) ) {
                hitFlag = comLayer( dc.com, time );
            }else
            if( "face".equals(com0) ){
                hitFlag = comFace( dc.com, time );
            }else
            if( "bgm".equals(com0) ) {
                hitFlag = comBGM( dc.com, time );
            }else
            if( "se".equals(com0) ) {
                hitFlag = comSE( dc.com, time );
            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(avg);
                builder.setMessage("delay error:" + dc.com[0]);
                builder.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id){
                    }
                } );
                builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog){
                    }
                } );
                builder.setCancelable( false );
                builder.create().show();
            }
            // Removed through the iterator, so the list can be changed during the walk.
            i.remove();
            if( hitFlag ) break;
        }
    }

    /**
     * Runs every queued delay now, whatever its time, with time 0, so layer animations jump to
     * their end state. Only the last queued BGM and the last SE are kept and played after the
     * loop.
     */
    public void flashDelay() {
        // Nothing is flushed while a timer started by "timer reset" is running.
        if( timerwait != 0 ) {
            return;
        }

        String com0;
        String[] bgmstr = null;
        String[] sestr = null;
        Iterator<delayClass> i = delayList.iterator();

        while( i.hasNext() ) {
            delayClass dc = i.next();
            com0 = dc.com[0];
            if( "layer".equals(com0) ) {
                comLayer( dc.com, 0 );
            }else
            if( "face".equals(com0) ){
                comFace( dc.com, 0 );
            }else
            if( "bgm".equals(com0) ) {
                // A later BGM or SE in the queue replaces the earlier one, so a single BGM and a
                // single SE are played.
                bgmstr = dc.com;
            }else
            if( "se".equals(com0) ) {
                sestr = dc.com;
            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(avg);
                builder.setMessage("delay error:" + dc.com[0]);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id){
                    }
                } );
                builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog){
                    }
                } );
                builder.setCancelable( false );
                builder.create().show();
            }
            i.remove();
        }
        if( bgmstr != null ) {
            comBGM( bgmstr, 0 );
        }
        if( sestr != null ) {
            comSE( sestr, 0 );
        }

    }


    /**
     * A queued command: a private copy of the words, the absolute due time, and a short debug
     * label.
     */
    private class delayClass {
        private String[] com;
        private long time;
        private String str;

        delayClass( String[] s, long l) {
            com = new String[s.length];
            System.arraycopy( s, 0, com, 0, s.length );
            time = l;

            // Layer labels use the first three letters of the subcommand and the layer name, so
            // "layer show ai ..." shows "sho:ai"; BGM and SE show kind and name.
            if( "layer".equals(com[0]) ){
                str = com[1].substring(0,3) + ":" + com[2];
            }else
            if( "bgm".equals(com[0]) || "se".equals(com[0]) ){
                str = com[0] + ":" + com[1];
            }else{
                str = com[0];
            }
        }
    }

    /**
     * Filled by "delay" and emptied by tickDelay, flashDelay or clearDelay.
     */
    private List<delayClass> delayList = new ArrayList<delayClass>();

    public void clearDelay() {
        delayList.clear();
    }

    public boolean isDelay() {
        return( delayList.size() != 0 );
    }


    /**
     * Runs one "layer" command: c[1] is the subcommand and c[2] usually the layer name. Returns
     * true when the caller must stop reading for this tick: after a wipe, or when a synced action
     * was started. Many forms check the skip flag and time == 0 (used by flashDelay and tempload)
     * to jump straight to the final state instead of animating.
     */
    private boolean comLayer( String[] c, long time ){
        String com = c[1];
        String layer = c.length>2?c[2]:null;
        // Removes every layer from the canvas.
        if( "initialize".equals(com) ){
            avg.tCanvasDelta.clearLayers();
        }else{
            // Form "layer wipe <rule|random> <n> [div]", with div defaulting to 64. A wipe always
            // ends the tick.
            if( "wipe".equals(com) ){
                int num = TF.strToInt(c[3]);
                if( "random".equals(layer) ){
                    layer = RandomWipe[(int)(Math.random()*RandomWipe.length)];
                }
                int div = c.length>4?TF.strToInt(c[4]):64;
                avg.tCanvasDelta.setWipe( layer, num, div );
                return( true );
            }else {
                if( "set".equals(com) ) {
                    int posx = getExpression(c[4]);
                    int posy = getExpression(c[5]);
                    float scalex = TF.strToFloat(c[6]);
                    float scaley = TF.strToFloat(c[7]);
                    int rotate = TF.strToInt(c[8]);
                    int opacity = TF.strToInt(c[9]);
                    int order = TF.strToInt(c[10]);
                    boolean f_sync = false;
                    boolean f_front = false;
                    boolean f_back = false;
                    boolean f_nocamera = false;
                    boolean f_lock = false;
                    boolean f_char = false;
                    boolean f_topleft = false;
                    String preset = null;
                    // Option words after the fixed arguments may come in any order; a word
                    // starting with the transition character is kept as a preset name for
                    // setLayerShow.
                    for (int j = 11; j < c.length; j++) {
                        String s = c[j];
                        if ("sync".equals(s)) {
                            f_sync = true;
                        } else if ("front".equals(s)) {
                            f_front = true;
                        } else if ("back".equals(s)) {
                            f_back = true;
                        } else if ("nocamera".equals(s)) {
                            f_nocamera = true;
                        } else if ("noshift".equals(s)) {
                            f_lock = true;
                        } else if ("chr".equals(s) ) {
                            f_char = true;
                        } else if ("char".equals(s) ) {
                            f_char = true;
                        } else if( "tl".equals(s) ) {
                            f_topleft = true;
                        } else if( s.charAt(0) == '出' ) {
                            preset = s;
                        }
                    }
                    // Any animation running on the layer is stopped before it is replaced.
                    avg.tCanvasDelta.stopAnim(layer);
                    String filename;
                    // "format,flag" builds the name with String.format. For example "bg%02d,f3"
                    // with local flag 3 at 7 gives "bg07". Only s and f flags are read; other
                    // kinds format 0.
                    int index = c[3].indexOf(',');
                    if( index >= 0 ){
                        String format = c[3].substring(0,index);
                        FlagParam flagParam = analysisFlag(c[3].substring(index+1));
                        int param = 0;
                        if( flagParam.type == FlagTypeGlobal ){
                            param = avg.globaldata.flags.getGlobalFlag(flagParam.index);
                        }else
                        if( flagParam.type == FlagTypeLocal ){
                            param = avg.localdata.flags.getLocalFlag(flagParam.index);
                        }
                        filename = String.format(format, param);
                    }else{
                        if( c[3].charAt(0) == '$') {
                            filename = avg.localdata.flags.getLocalFlag(c[3]);
                        }else{
                            filename = c[3];
                        }
                    }
                    // Character images never set album flags; other images set theirs when the
                    // name is in the album data.
                    if( ! f_char ) {
                        int albIndex = avg.albumdata.getAlbumGlobalIndex(filename);
                        if (albIndex != -1) {
                            avg.globaldata.flags.setAlbumFlag(albIndex, true);
                        }
                    }
                    // Names starting with "movie" load from movie/, character layers from chr/,
                    // all others from img/.
                    String m = (filename.length()>5?filename.substring(0,5):"").equals("movie")?"movie/":f_char?"chr/":"img/";
                    filename =  m + filename;
                    avg.tCanvasDelta.setLayer(layer, filename, posx, posy, scalex, scaley, rotate, opacity, order, f_char);
                    // A preset starts its show transition right after placement, with duration -1.
                    if (preset != null) {
                        avg.tCanvasDelta.setLayerShow(layer, preset, -1, time);
                    }
                    if( f_front ){
                        avg.tCanvasDelta.frontLayerOrder(layer);
                    }
                    if( f_back ){
                        avg.tCanvasDelta.backLayerOrder(layer);
                    }
                    avg.tCanvasDelta.setLayerNocamera(layer, f_nocamera );
                    avg.tCanvasDelta.setLayerNoshift(layer, f_lock);
                    avg.tCanvasDelta.setLayerTopLeft(layer, f_topleft );
                    // A synced set waits on this layer name in syncList and ends the tick.
                    if( f_sync ){
                        syncList.add(layer);
                        return( true );
                    }
                } else {
                    if ("capture".equals(com)) {
                        avg.tCanvasDelta.captureLayer(layer);
                    } else {
                        // Read once here and reused by every branch below; "hide" may also force
                        // it on for "notime".
                        boolean skipflag = avg.isSkip();
                        if ("show".equals(com)) {
                            boolean contains = false;
                            // Layer names in this fixed list load from chr/ and count as
                            // characters; all others load from img/.
                            if( "ai".equals(layer) ||
                                    "ena".equals(layer) ||
                                    "garuda".equals(layer) ||
                                    "garuda2".equals(layer) ||
                                    "hyougo".equals(layer) ||
                                    "kotetsu".equals(layer) ||
                                    "kotora".equals(layer) ||
                                    "mao".equals(layer) ||
                                    "miki".equals(layer) ||
                                    "mimi".equals(layer) ||
                                    "natsume".equals(layer) ||
                                    "reo".equals(layer) ||
                                    "ryo".equals(layer) ||
                                    "sumi".equals(layer) ||
                                    "umi".equals(layer) ){
                                contains = true;
                            }
                            String file = (contains?"chr/":"img/") + c[3];
                            int posx = TF.strToInt(c[4]);
                            int posy = TF.strToInt(c[5]);
                            float scalex = TF.strToFloat(c[6]);
                            float scaley = TF.strToFloat(c[7]);
                            int rotate = TF.strToInt(c[8]);
                            int opacity = TF.strToInt(c[9]);
                            int order = TF.strToInt(c[10]);
                            boolean f_sync = false;
                            String transition = c[11];
                            if( c.length>12 ) {
                                if ("sync".equals(c[12])) {
                                    f_sync = true;
                                }
                            }
                            int speed = 300;
                            // Unknown transitions become "fade", and "notime" has speed 0, so
                            // every name has an offset in ShowLayerMap.
                            if( ShowLayerMap.containsKey(transition) == false ) transition = "fade";
                            if( "notime".equals(transition) ) {
                                speed = 0;
                            }
                            TPoint pos = ShowLayerMap.get(transition);
                            if( "fade".equals(transition) ){
                                // Fade places the layer at full opacity at once. It only adds a
                                // 100 ms screen wipe when animated and synced.
                                avg.tCanvasDelta.setLayer(layer, file, posx, posy, scalex, scaley, rotate, 255, order, contains);
                                if (!skipflag && (time != 0) && f_sync ) {
                                    avg.tCanvasDelta.setWipe("fade", 100);
                                }
                            }else{
                                // When animating, the layer is placed at target plus offset with
                                // opacity 0. When skipping or at time 0 it is not placed here at
                                // all, and the move and fade below run with speed 0.
                                if (!skipflag && (time != 0)) {
                                    avg.tCanvasDelta.setLayer(layer, file, posx + pos.x, posy + pos.y, scalex, scaley, rotate, 0, order, contains);
                                }else{
                                    speed = 0;
                                }

                                // Direction 1 and keep=true are passed unchanged to both animation
                                // calls.
                                int direct = 1;
                                boolean keep = true;
                                avg.tCanvasDelta.setLayerAnimationMove(
                                        layer,
                                        posx,
                                        posy,
                                        speed,
                                        direct,
                                        time,
                                        keep
                                );

                                avg.tCanvasDelta.setLayerAnimationOpacity(
                                        layer,
                                        opacity,
                                        speed,
                                        direct,
                                        time,
                                        keep
                                );
                            }
                            // Only files starting with "ev" set album flags here.
                            if( "ev".equals(c[3].substring(0,2)) ) {
                                int index = avg.albumdata.getAlbumGlobalIndex(c[3]);
                                if( index != -1) {
                                    avg.globaldata.flags.setAlbumFlag(index, true);
                                }
                            }
                            if( f_sync ){
                                syncList.add(layer);
                                return( true );
                            }
                        } else {
                            // "allchar"/"allchr" and "all" hide layers with 300 ms only when
                            // synced, not skipping and time is non-zero; otherwise instantly. A
                            // synced form waits on all layers through syncWait.
                            if ("hide".equals(com)) {
                                if( "allchar".equals(layer) || "allchr".equals(layer) ) {
                                    boolean f_sync = false;
                                    if( c.length>3 ){
                                        if( "sync".equals(c[3]) ){
                                            f_sync = true;
                                        }
                                    }
                                    int msec = 0;
                                    if( f_sync && ! skipflag && (time != 0) ){
                                        msec = 300;
                                    }
                                    avg.tCanvasDelta.hideLayerAllChar(msec, time);
                                    if( f_sync ){
                                        syncWait = true;
                                        return( true );
                                    }
                                }else
                                if( "all".equals(layer) ) {
                                    boolean f_sync = false;
                                    if( c.length>3 ){
                                        if( "sync".equals(c[3]) ){
                                            f_sync = true;
                                        }
                                    }

                                    int msec = 0;
                                    if( f_sync && ! skipflag && (time != 0) ){
                                        msec = 300;
                                    }
                                    avg.tCanvasDelta.hideLayerAll( msec, time );
                                    if( f_sync ){
                                        syncWait = true;
                                        return( true );
                                    }
                                } else {
                                    // Form "layer hide <name> <transition> <ms> [sync]". The layer
                                    // moves by the negated show offset and fades to 0 over ms;
                                    // when skipping, at time 0 or with "notime", it is just made
                                    // invisible.
                                    String transition = c[3];
                                    int ms = TF.strToInt(c[4]);
                                    boolean f_sync = false;
                                    if( c.length>5 ){
                                        if( "sync".equals(c[5]) ){
                                            f_sync = true;
                                        }
                                    }
                                    if (ShowLayerMap.containsKey(transition) == false) transition = "fade";
                                    if( "notime".equals(transition) ) {
                                        skipflag = true;
                                    }
                                    if( skipflag || (time == 0) ) {
                                        avg.tCanvasDelta.setLayerVisible(layer, false);
                                    } else {
                                        // For example, a transition with offset (200, 0) moves the
                                        // layer by (-200, 0) while it fades.
                                        TPoint pos = ShowLayerMap.get(transition);
                                        avg.tCanvasDelta.setLayerAnimationMoveOffset(
                                                layer,
                                                -pos.x,
                                                -pos.y,
                                                ms,
                                                1,
                                                time,
                                                true
                                        );
                                        avg.tCanvasDelta.setLayerAnimationMoveLoop(layer,false);
                                        avg.tCanvasDelta.setLayerAnimationOpacity(
                                                layer,
                                                0,
                                                ms,
                                                1,
                                                time,
                                                true
                                        );
                                        avg.tCanvasDelta.hideLayer( layer );
                                    }
                                    if( f_sync ){
                                        syncList.add(layer);
                                        return( true );
                                    }
                                }
                            } else {
                                // Starts a named show preset with an optional duration, -1 when
                                // absent; skipping leaves the layer unchanged.
                                if ("exshow".equals(com)) {
                                    if( ! skipflag ) {
                                        int msec = -1;
                                        if( c.length > 4 ){
                                            msec = TF.strToInt(c[4]);
                                        }
                                        avg.tCanvasDelta.setLayerShow( layer, c[3], msec, time );
                                    }
                                } else {
                                    // Same call as exshow with the preset in c[3]; when skipping
                                    // the layer is hidden at once instead.
                                    if ("exhide".equals(com)) {
                                        if( ! skipflag ) {
                                            int msec = -1;
                                            if( c.length > 4 ){
                                                msec = TF.strToInt(c[4]);
                                            }
                                            avg.tCanvasDelta.setLayerShow( layer, c[3], msec, time );
                                        }else{
                                            avg.tCanvasDelta.hideLayer( layer );
                                        }
                                    } else {
                                        // delete removes at once; afterdelete defers removal while
                                        // animating and deletes at once when skipping or at time
                                        // 0.
                                        if ("delete".equals(com)) {
                                            avg.tCanvasDelta.deleteLayer(layer);
                                        }else{
                                            if ("afterdelete".equals(com)) {
                                                if( ! skipflag && (time != 0) ){
                                                    avg.tCanvasDelta.setAfterDelete( layer );
                                                }else{
                                                    avg.tCanvasDelta.deleteLayer(layer);
                                                }
                                            } else {
                                                // Turns noshift on unless the next word is "off".
                                                if ("noshift".equals(com)) {
                                                    boolean flag = (c.length <= 3 || !c[3].equals("off"));
                                                    avg.tCanvasDelta.setLayerNoshift(layer, flag);
                                                } else {
                                                    if ("mask".equals(com)) {
                                                        // The mask image is always taken from img/.
                                                        String file = "img/" + c[3];
                                                        avg.tCanvasDelta.setLayerMask(layer, file);
                                                    } else if( "blur".equals(com) ){
                                                        // blur is ignored
                                                    } else {
                                                        // Swaps only the image, from chr/ when the next word
                                                        // is chr or char; non-character images set their
                                                        // album flag.
                                                        if ("file".equals(com)) {
                                                            boolean f_char = false;
                                                            if( c.length > 4 ){
                                                                if( "chr".equals(c[4]) || "char".equals(c[4]) ) {
                                                                    f_char = true;
                                                                }
                                                            }
                                                            String file = (f_char?"chr/":"img/") + c[3];
                                                            avg.tCanvasDelta.setFilename(layer, file);
                                                            if( ! f_char ) {
                                                                int albIndex = avg.albumdata.getAlbumGlobalIndex(c[3]);
                                                                if (albIndex != -1) {
                                                                    avg.globaldata.flags.setAlbumFlag(albIndex, true);
                                                                }
                                                            }
                                                        } else {
                                                            // Form "layer move <name> <x> <y> <ms> [direct]
                                                            // [offset|sync|nosync]". Option words are read from
                                                            // the same position as direct, and any looping move
                                                            // is turned off.
                                                            if ("move".equals(com)) {
                                                                int posx = getExpression(c[3]);
                                                                int posy = getExpression(c[4]);
                                                                int ms = TF.strToInt(c[5]);
                                                                int direct = c.length > 6 ? TF.strToInt(c[6]) : 1;
                                                                boolean keep = true;
                                                                boolean sync = false;
                                                                boolean offset = false;
                                                                // A later option word overrides an earlier one, so
                                                                // "sync nosync" ends unsynced.
                                                                for( int j=6; j<c.length; j++ ){
                                                                    String arg = c[j];
                                                                    if( "offset".equals(arg) ){
                                                                        offset = true;
                                                                    }else
                                                                    if( "sync".equals(arg) ){
                                                                        sync = true;
                                                                    }else
                                                                    if( "nosync".equals(arg) ){
                                                                        sync = false;
                                                                    }
                                                                }
                                                                // Skipping, or time 0, makes the move instant.
                                                                int speed = ms;
                                                                if (skipflag || (time == 0)) {
                                                                    speed = 0;
                                                                }
                                                                avg.tCanvasDelta.setLayerAnimationMove(
                                                                        layer,
                                                                        posx,
                                                                        posy,
                                                                        speed,
                                                                        direct,
                                                                        time,
                                                                        keep,
                                                                        offset
                                                                );
                                                                avg.tCanvasDelta.setLayerAnimationMoveLoop( layer, false );
                                                                if( sync ){
                                                                    syncList.add(layer);
                                                                    return( true );
                                                                }
                                                            } else {
                                                                // Form "layer moveaction <name> <steps> [options]".
                                                                // Running move animations are stopped and each step
                                                                // is queued. "noskip" animates even while skipping.
                                                                if( "moveaction".equals(com) ) {
                                                                    String actioncommand = c[3];
                                                                    boolean offset = false;
                                                                    // Starts from the global skip state; only "noskip"
                                                                    // can clear it.
                                                                    boolean skip = skipflag;
                                                                    boolean loop = false;
                                                                    boolean sync = false;
                                                                    boolean load = true;
                                                                    for( int j=4; j<c.length; j++ ){
                                                                        String arg = c[j];
                                                                        if( "offset".equals(arg) ){
                                                                            offset = true;
                                                                        }else
                                                                        if( "change".equals(arg) ){
                                                                            load = true;
                                                                        }else
                                                                        if( "nochange".equals(arg) ){
                                                                            load = false;
                                                                        }else
                                                                        if( "sync".equals(arg) ){
                                                                            sync = true;
                                                                        }else
                                                                        if( "nosync".equals(arg) ){
                                                                            sync = false;
                                                                        }else
                                                                        if( "loop".equals(arg) ){
                                                                            loop = true;
                                                                        }else
                                                                        if( "noskip".equals(arg) ){
                                                                            skip = false;
                                                                        }
                                                                    }

                                                                    avg.tCanvasDelta.stopLayerAnimationMove(layer);
                                                                    // The action is a ':'-separated list of
                                                                    // "x,y,ms[,mode]" steps, with mode defaulting to 1.
                                                                    // For example, "10,0,200:0,0,200".
                                                                    String[] anime = actioncommand.split(":");
                                                                    int lastx = 0;
                                                                    int lasty = 0;
                                                                    int mode = 0;
                                                                    int sumx = 0;
                                                                    int sumy = 0;
                                                                    for( int i=0; i<anime.length; i++ ){
                                                                        String[] action = anime[i].split(",");
                                                                        lastx = TF.strToInt(action[0]);
                                                                        sumx += lastx;
                                                                        lasty = TF.strToInt(action[1]);
                                                                        sumy += lasty;
                                                                        int ms = TF.strToInt(action[2]);
                                                                        mode = action.length>3?TF.strToInt(action[3]):1;
                                                                        if( ! skip && (time != 0) ) {
                                                                            avg.tCanvasDelta.setLayerAnimationMove2(
                                                                                    layer,
                                                                                    lastx,
                                                                                    lasty,
                                                                                    ms,
                                                                                    mode,
                                                                                    time,
                                                                                    load,
                                                                                    offset
                                                                            );
                                                                        }
                                                                    }
                                                                    // Without animation the layer jumps to the end. With
                                                                    // offset it moves by the sum of all steps; otherwise
                                                                    // it goes to the last step's position. For example
                                                                    // "10,0,200:5,0,200" gives (15,0) with offset and
                                                                    // (5,0) without. "nochange" leaves it in place.
                                                                    if( skip || (time == 0)) {
                                                                        if( offset ){
                                                                            if( load && (sumx != 0 || sumy != 0 ) ) {
                                                                                avg.tCanvasDelta.setLayerXY(layer, sumx, sumy, offset);
                                                                            }
                                                                        }else{
                                                                            if( load ){
                                                                                avg.tCanvasDelta.setLayerXY(layer, lastx, lasty, offset);
                                                                            }
                                                                        }
                                                                    }else{
                                                                        // A looping action never finishes, so it is not
                                                                        // added to syncList; with sync it still ends this
                                                                        // tick.
                                                                        avg.tCanvasDelta.setLayerAnimationMoveLoop( layer, loop );
                                                                        if( sync && ! loop ) {
                                                                            syncList.add(layer);
                                                                        }
                                                                        if( sync ){
                                                                            return( true );
                                                                        }
                                                                    }
                                                                } else {
                                                                    // Form "layer amove <name> <action words...>
                                                                    // [loop|sync|nosync]"; every other word is passed as
                                                                    // an action. A non-looping list is dropped while
                                                                    // skipping or at time 0.
                                                                    if( "amove".equals(com) ) {
                                                                        List<String> actionList = new ArrayList<String>();
                                                                        boolean sync = false;
                                                                        boolean loop = false;
                                                                        for( int i=3; i<c.length; i++ ){
                                                                            String s = c[i];
                                                                            if( "loop".equals(s) ){
                                                                                loop = true;
                                                                            }else
                                                                            if( "sync".equals(s) ){
                                                                                sync = true;
                                                                            }else
                                                                            if( "nosync".equals(s) ){
                                                                                sync = false;
                                                                            }else{
                                                                                actionList.add(s);
                                                                            }
                                                                        }
                                                                        if( actionList.size() > 0 ){
                                                                            if (loop || ( ! skipflag && (time != 0) ) ) {
                                                                                avg.tCanvasDelta.setLayerActionMove(layer, actionList, loop, time);
                                                                            }
                                                                        }
                                                                        if( sync ){
                                                                            if( ! loop ) {
                                                                                syncList.add(layer);
                                                                            }
                                                                            return( true );
                                                                        }
                                                                    } else {
                                                                        // Form "layer scale <name> <sx> <sy> <ms> [direct]
                                                                        // [sync]". The word "sync" counts in either of the
                                                                        // two positions after ms; looping scale is turned
                                                                        // off.
                                                                        if ("scale".equals(com)) {
                                                                            float scalex = TF.strToFloat(c[3]);
                                                                            float scaley = TF.strToFloat(c[4]);
                                                                            int ms = TF.strToInt(c[5]);
                                                                            int direct = c.length > 6 ? TF.strToInt(c[6]) : 1;
                                                                            boolean keep = true;
                                                                            boolean sync = (c.length > 6 && "sync".equals(c[6])) ||
                                                                                    (c.length > 7 && "sync".equals(c[7]));
                                                                            int speed = ms;
                                                                            if (skipflag || (time == 0)) {
                                                                                speed = 0;
                                                                            }
                                                                            avg.tCanvasDelta.setLayerAnimationScale(
                                                                                    layer,
                                                                                    scalex,
                                                                                    scaley,
                                                                                    speed,
                                                                                    direct,
                                                                                    time,
                                                                                    keep
                                                                            );
                                                                            avg.tCanvasDelta.setLayerAnimationScaleLoop( layer, false );
                                                                            if( sync ){
                                                                                syncList.add(layer);
                                                                                return( true );
                                                                            }
                                                                        } else {
                                                                            // Form "layer scaleaction <name>
                                                                            // <sx,sy,ms[,mode]:...>
                                                                            // [change|nochange|sync|nosync|loop]". Without
                                                                            // animation the last step's scale is applied when
                                                                            // load is on.
                                                                            if( "scaleaction".equals(com) ) {
                                                                                String actioncommand = c[3];
                                                                                boolean load = true;
                                                                                boolean loop = false;
                                                                                boolean sync = false;
                                                                                for( int j=4; j<c.length; j++ ){
                                                                                    String arg = c[j];
                                                                                    if( "change".equals(arg) ){
                                                                                        load = true;
                                                                                    }else
                                                                                    if( "nochange".equals(arg) ){
                                                                                        load = false;
                                                                                    }else
                                                                                    if( "sync".equals(arg) ){
                                                                                        sync = true;
                                                                                    }else
                                                                                    if( "nosync".equals(arg) ){
                                                                                        sync = false;
                                                                                    }else
                                                                                    if( "loop".equals(arg) ){
                                                                                        loop = true;
                                                                                    }
                                                                                }

                                                                                avg.tCanvasDelta.stopLayerAnimationScale(layer);
                                                                                String[] anime = actioncommand.split(":");
                                                                                // When no step is read, the end values stay at 1.0.
                                                                                float lastscalex = 1.0f;
                                                                                float lastscaley = 1.0f;
                                                                                for( int i=0; i<anime.length; i++ ) {
                                                                                    String[] action = anime[i].split(",");
                                                                                    lastscalex = TF.strToFloat(action[0]);
                                                                                    lastscaley = TF.strToFloat(action[1]);
                                                                                    int ms = TF.strToInt(action[2]);
                                                                                    int mode = action.length>3?TF.strToInt(action[3]):1;
                                                                                    if( ! skipflag && (time != 0) ) {
                                                                                        avg.tCanvasDelta.setLayerAnimationScale2(
                                                                                                layer,
                                                                                                lastscalex,
                                                                                                lastscaley,
                                                                                                ms,
                                                                                                mode,
                                                                                                time,
                                                                                                load
                                                                                        );
                                                                                    }
                                                                                }

                                                                                // Here skipping uses only the global skip flag;
                                                                                // there is no noskip option.
                                                                                if( skipflag || (time == 0) ) {
                                                                                    if( load ){
                                                                                        avg.tCanvasDelta.setLayerScale(layer, lastscalex, lastscaley );
                                                                                    }
                                                                                }else{
                                                                                    avg.tCanvasDelta.setLayerAnimationScaleLoop( layer, loop );
                                                                                    if( sync ){
                                                                                        if( ! loop ) {
                                                                                            syncList.add(layer);
                                                                                        }
                                                                                        return( true );
                                                                                    }
                                                                                }
                                                                            } else {
                                                                                // Form "layer rotate <name> <angle> <ms> [direct]
                                                                                // [sync]", checked like scale with "sync" in either
                                                                                // trailing position.
                                                                                if ("rotate".equals(com)) {
                                                                                    int rotate = TF.strToInt(c[3]);
                                                                                    int ms = TF.strToInt(c[4]);
                                                                                    int direct = c.length > 5 ? TF.strToInt(c[5]) : 1;
                                                                                    boolean keep = true;
                                                                                    boolean sync = (c.length > 5 && "sync".equals(c[5])) ||
                                                                                            (c.length > 6 && "sync".equals(c[6]));
                                                                                    int speed = ms;
                                                                                    if (skipflag || (time == 0)) {
                                                                                        speed = 0;
                                                                                    }
                                                                                    avg.tCanvasDelta.setLayerAnimationRotate(
                                                                                            layer,
                                                                                            rotate,
                                                                                            speed,
                                                                                            direct,
                                                                                            time,
                                                                                            keep
                                                                                    );
                                                                                    avg.tCanvasDelta.setLayerAnimationRotateLoop( layer, false );
                                                                                    if( sync ){
                                                                                        syncList.add(layer);
                                                                                        return( true );
                                                                                    }
                                                                                } else {
                                                                                    // Steps are "angle,ms[,mode]" joined by ':'; without
                                                                                    // animation the last angle is set when load is on.
                                                                                    if( "rotateaction".equals(com) ) {
                                                                                        String actioncommand = c[3];
                                                                                        boolean load = true;
                                                                                        boolean loop = false;
                                                                                        boolean sync = false;

                                                                                        for( int j=4; j<c.length; j++ ){
                                                                                            String arg = c[j];
                                                                                            if( "change".equals(arg) ){
                                                                                                load = true;
                                                                                            }else
                                                                                            if( "nochange".equals(arg) ){
                                                                                                load = false;
                                                                                            }else
                                                                                            if( "sync".equals(arg) ){
                                                                                                sync = true;
                                                                                            }else
                                                                                            if( "nosync".equals(arg) ){
                                                                                                sync = false;
                                                                                            }else
                                                                                            if( "loop".equals(arg) ){
                                                                                                loop = true;
                                                                                            }
                                                                                        }

                                                                                        avg.tCanvasDelta.stopLayerAnimationRotate(layer);
                                                                                        String[] anime = actioncommand.split(":");
                                                                                        int lastrotate = 0;
                                                                                        for( int i=0; i<anime.length; i++ ) {
                                                                                            String[] action = anime[i].split(",");
                                                                                            lastrotate = TF.strToInt(action[0]);
                                                                                            int ms = TF.strToInt(action[1]);
                                                                                            int mode = action.length>2?TF.strToInt(action[2]):1;
                                                                                            if( ! skipflag && (time != 0) ) {
                                                                                                avg.tCanvasDelta.setLayerAnimationRotate2(
                                                                                                        layer,
                                                                                                        lastrotate,
                                                                                                        ms,
                                                                                                        mode,
                                                                                                        time,
                                                                                                        load
                                                                                                );
                                                                                            }
                                                                                        }

                                                                                        if( skipflag || (time == 0) ) {
                                                                                            if( load ){
                                                                                                avg.tCanvasDelta.setLayerRotate(layer, lastrotate);
                                                                                            }
                                                                                        }else{
                                                                                            avg.tCanvasDelta.setLayerAnimationRotateLoop( layer, loop );
                                                                                            if( sync ){
                                                                                                if( ! loop ) {
                                                                                                    syncList.add(layer);
                                                                                                }
                                                                                                return( true );
                                                                                            }
                                                                                        }
                                                                                    } else {
                                                                                        // Form "layer opacity <name> <value> <ms> [direct]
                                                                                        // [sync]"; skipping makes the change instant.
                                                                                        if ("opacity".equals(com)) {
                                                                                            int opacity = TF.strToInt(c[3]);
                                                                                            int ms = TF.strToInt(c[4]);
                                                                                            int direct = c.length > 5 ? TF.strToInt(c[5]) : 1;
                                                                                            boolean keep = true;
                                                                                            boolean sync = (c.length > 5 && "sync".equals(c[5])) ||
                                                                                                    (c.length > 6 && "sync".equals(c[6]));
                                                                                            int speed = ms;
                                                                                            if (skipflag || (time == 0)) {
                                                                                                speed = 0;
                                                                                            }
                                                                                            avg.tCanvasDelta.setLayerAnimationOpacity(
                                                                                                    layer,
                                                                                                    opacity,
                                                                                                    speed,
                                                                                                    direct,
                                                                                                    time,
                                                                                                    keep
                                                                                            );
                                                                                            avg.tCanvasDelta.setLayerAnimationOpacityLoop( layer, false );
                                                                                            if( sync ){
                                                                                                syncList.add(layer);
                                                                                                return( true );
                                                                                            }
                                                                                        } else {
                                                                                            // Like opacity but it ignores the skip flag; only
                                                                                            // time 0 makes it instant.
                                                                                            if ("opacity2".equals(com)) {
                                                                                                int opacity = TF.strToInt(c[3]);
                                                                                                int ms = TF.strToInt(c[4]);
                                                                                                int direct = c.length > 5 ? TF.strToInt(c[5]) : 1;
                                                                                                boolean sync = (c.length > 5 && "sync".equals(c[5])) ||
                                                                                                        (c.length > 6 && "sync".equals(c[6]));
                                                                                                int speed = ms;
                                                                                                if (time == 0) {
                                                                                                    speed = 0;
                                                                                                }
                                                                                                avg.tCanvasDelta.setLayerAnimationOpacity(
                                                                                                        layer,
                                                                                                        opacity,
                                                                                                        speed,
                                                                                                        direct,
                                                                                                        time,
                                                                                                        true
                                                                                                );
                                                                                                avg.tCanvasDelta.setLayerAnimationOpacityLoop( layer, false );
                                                                                                if( sync ){
                                                                                                    syncList.add(layer);
                                                                                                    return( true );
                                                                                                }
                                                                                            } else {
                                                                                                // Steps are "opacity,ms[,mode]" joined by ':'.
                                                                                                // Unlike moveaction, skip starts as true and is
                                                                                                // ANDed with the skip flag, so it animates unless
                                                                                                // skipping; "noskip" forces animation.
                                                                                                if( "opacityaction".equals(com) ) {
                                                                                                    String actioncommand = c[3];
                                                                                                    boolean load = true;
                                                                                                    boolean loop = false;
                                                                                                    boolean sync = false;
                                                                                                    boolean skip = true;

                                                                                                    for( int j=4; j<c.length; j++ ){
                                                                                                        String arg = c[j];
                                                                                                        if( "change".equals(arg) ){
                                                                                                            load = true;
                                                                                                        }else
                                                                                                        if( "nochange".equals(arg) ){
                                                                                                            load = false;
                                                                                                        }else
                                                                                                        if( "sync".equals(arg) ){
                                                                                                            sync = true;
                                                                                                        }else
                                                                                                        if( "nosync".equals(arg) ){
                                                                                                            sync = false;
                                                                                                        }else
                                                                                                        if( "loop".equals(arg) ){
                                                                                                            loop = true;
                                                                                                        }else
                                                                                                            if( "noskip".equals(arg) ){
                                                                                                                skip = false;
                                                                                                            }
                                                                                                    }

                                                                                                    avg.tCanvasDelta.stopLayerAnimationOpacity(layer);
                                                                                                    String[] anime = actioncommand.split(":");
                                                                                                    int lastopacity = 0;
                                                                                                    skip &= skipflag;
                                                                                                    for( int i=0; i<anime.length; i++ ) {
                                                                                                        String[] action = anime[i].split(",");
                                                                                                        lastopacity = TF.strToInt(action[0]);
                                                                                                        int ms = TF.strToInt(action[1]);
                                                                                                        int mode = action.length>2?TF.strToInt(action[2]):1;
                                                                                                        if( ! skip && (time != 0) ) {
                                                                                                            avg.tCanvasDelta.setLayerAnimationOpacity2(
                                                                                                                    layer,
                                                                                                                    lastopacity,
                                                                                                                    ms,
                                                                                                                    mode,
                                                                                                                    time,
                                                                                                                    load
                                                                                                            );
                                                                                                        }
                                                                                                    }

                                                                                                    if( skip || (time == 0) ) {
                                                                                                        if( load ){
                                                                                                            avg.tCanvasDelta.setLayerOpacity(layer, lastopacity);
                                                                                                        }
                                                                                                    }else{
                                                                                                        avg.tCanvasDelta.setLayerAnimationOpacityLoop( layer, loop );
                                                                                                        if( sync ){
                                                                                                            if( ! loop ) {
                                                                                                                syncList.add(layer);
                                                                                                            }
                                                                                                            return( true );
                                                                                                        }
                                                                                                    }
                                                                                                } else {
                                                                                                    // Starts an image animation with the three following
                                                                                                    // arguments, the middle one taken as a number.
                                                                                                    if ("anim".equals(com)) {
                                                                                                        avg.tCanvasDelta.setAnim(layer, c[3], TF.strToInt(c[4]), c[5]);
                                                                                                    } else {
                                                                                                        // Sets the layer's centre point from two numbers.
                                                                                                        if ("center".equals(com)) {
                                                                                                            int centerx = TF.strToInt(c[3]);
                                                                                                            int centery = TF.strToInt(c[4]);
                                                                                                            avg.tCanvasDelta.setLayerCenter(layer, centerx, centery);
                                                                                                        }else{
                                                                                                            if ("order".equals(com)) {
                                                                                                                int order = TF.strToInt(c[3]);
                                                                                                                avg.tCanvasDelta.changeLayerOrder(layer, order);
                                                                                                            } else {
                                                                                                                if ("front".equals(com)) {
                                                                                                                    avg.tCanvasDelta.frontLayerOrder(layer);
                                                                                                                } else {
                                                                                                                    if ("back".equals(com)) {
                                                                                                                        avg.tCanvasDelta.backLayerOrder(layer);
                                                                                                                    } else {
                                                                                                                        if ("owner".equals(com)) {
                                                                                                                            avg.tCanvasDelta.setLayerOwnerId(layer, c[3]);
                                                                                                                        }else{
                                                                                                                            // "layer sync <name>" waits for that layer; with no
                                                                                                                            // name, it waits for all layers. It always ends the
                                                                                                                            // tick.
                                                                                                                            if ("sync".equals(com)) {
                                                                                                                                if( layer == null ) {
                                                                                                                                    syncWait = true;
                                                                                                                                }else{
                                                                                                                                    syncList.add(layer);
                                                                                                                                }
                                                                                                                                return( true );
                                                                                                                            }else{
                                                                                                                                // Stops every animation on the layer; with "sync" it
                                                                                                                                // then waits on it. stopaction2 passes true as an
                                                                                                                                // extra argument.
                                                                                                                                if ("stopaction".equals(com)) {
                                                                                                                                    boolean sync = c.length>3 && "sync".equals(c[3]);
                                                                                                                                    avg.tCanvasDelta.stopLayerAnimationAll(layer);
                                                                                                                                    if( sync ){
                                                                                                                                        syncList.add(layer);
                                                                                                                                        return( true );
                                                                                                                                    }
                                                                                                                                }else{
                                                                                                                                    if ("stopaction2".equals(com)) {
                                                                                                                                        boolean sync = c.length>3 && "sync".equals(c[3]);
                                                                                                                                        avg.tCanvasDelta.stopLayerAnimationAll(layer, true);
                                                                                                                                        if( sync ){
                                                                                                                                            syncList.add(layer);
                                                                                                                                            return( true );
                                                                                                                                        }
                                                                                                                                    }else
                                                                                                                                    if ("shake".equals(com)) {
                                                                                                                                        if (avg.globaldata.environment.getEffectMode()) {
                                                                                                                                            int towardX = TF.strToInt(c[3]);
                                                                                                                                            int towardY = TF.strToInt(c[4]);
                                                                                                                                            int intervalX = TF.strToInt(c[5]);
                                                                                                                                            int intervalY = TF.strToInt(c[6]);
                                                                                                                                            int msec = TF.strToInt(c[7]);
                                                                                                                                            boolean sync = c.length>8 && "sync".equals(c[8]);
                                                                                                                                            if( (skipflag == false && (time != 0)) || (msec == 0) ) {
                                                                                                                                            avg.tCanvasDelta.setLayerShake( layer, towardX, towardY, intervalX, intervalY, msec, time );
                                                                                                                                            }else{
                                                                                                                                            avg.tCanvasDelta.stopLayerAnimationAll( layer );
                                                                                                                                            }

                                                                                                                                            if( sync ){
                                                                                                                                                syncList.add(layer);
                                                                                                                                                return( true );
                                                                                                                                            }
                                                                                                                                        }
                                                                                                                                    }else{
                                                                                                                                        // Same rule as shake but with one interval and no
                                                                                                                                        // sync option.
                                                                                                                                        if ("quake".equals(com)) {
                                                                                                                                            if (avg.globaldata.environment.getEffectMode()) {
                                                                                                                                                int towardX = TF.strToInt(c[3]);
                                                                                                                                                int towardY = TF.strToInt(c[4]);
                                                                                                                                                int interval = TF.strToInt(c[5]);
                                                                                                                                                int msec = TF.strToInt(c[6]);
                                                                                                                                                if( (skipflag == false && (time != 0)) || (msec == 0) ) {
                                                                                                                                                    avg.tCanvasDelta.setLayerQuake(layer, towardX, towardY, interval, msec, time);
                                                                                                                                                }else{
                                                                                                                                                    avg.tCanvasDelta.stopLayerAnimationAll( layer );
                                                                                                                                                }
                                                                                                                                            }
                                                                                                                                        } else {
                                                                                                                                            // The layer word is read as the switch: "true" turns
                                                                                                                                            // negative on, any other word turns it off. A sync
                                                                                                                                            // ends the tick but waits on nothing.
                                                                                                                                            if ("negative".equals(com)) {
                                                                                                                                                boolean sync = c.length>3 && "sync".equals(c[3]);
                                                                                                                                                avg.tCanvasDelta.setNegative("true".equals(layer));
                                                                                                                                                avg.tCanvasDelta.invalidate();
                                                                                                                                                if( sync ){
                                                                                                                                                    return( true );
                                                                                                                                                }
                                                                                                                                            } else {
                                                                                                                                                // Camera arguments start at c[2], since there is no
                                                                                                                                                // layer name. A synced camera adds the word "camera"
                                                                                                                                                // to syncList and ends the tick.
                                                                                                                                                if ("camera".equals(com)) {
                                                                                                                                                    int center_x = TF.strToInt(c[2]);
                                                                                                                                                    int center_y = TF.strToInt(c[3]);
                                                                                                                                                    float scale = TF.strToFloat(c[4]);
                                                                                                                                                    int msec = TF.strToInt(c[5]);
                                                                                                                                                    boolean sync = c.length>6 && "sync".equals(c[6]);
                                                                                                                                                    if( skipflag || (time == 0) ) {
                                                                                                                                                        msec = 0;
                                                                                                                                                    }
                                                                                                                                                    avg.tCanvasDelta.setCamera(center_x, center_y, scale, msec, time);
                                                                                                                                                    if( sync ){
                                                                                                                                                        syncList.add(com);
                                                                                                                                                        return( true );
                                                                                                                                                    }
                                                                                                                                                }else{
                                                                                                                                                    if( "snow".equals(com) ) {
                                                                                                                                                        int maxsnow = TF.strToInt(c[4]);
                                                                                                                                                        int z = TF.strToInt(c[5]);
                                                                                                                                                        avg.tCanvasDelta.stopAnim(layer);
                                                                                                                                                        String filename = "img/" + (c[3].charAt(0)=='$'?avg.localdata.flags.getLocalFlag(c[3]):c[3]);
                                                                                                                                                        int x = 0;
                                                                                                                                                        int y = 0;
                                                                                                                                                        float scalex = 1.0f;
                                                                                                                                                        float scaley = 1.0f;
                                                                                                                                                        int rotate = 0;
                                                                                                                                                        int opacity = 255;
                                                                                                                                                        boolean chara = false;
                                                                                                                                                        avg.tCanvasDelta.setLayer(
                                                                                                                                                                layer, filename,
                                                                                                                                                                x, y,
                                                                                                                                                                scalex, scaley,
                                                                                                                                                                rotate, opacity,
                                                                                                                                                                z, chara
                                                                                                                                                        );
                                                                                                                                                        avg.tCanvasDelta.setLayerSnow(layer, maxsnow);
                                                                                                                                                    }
                                                                                                                                                }
                                                                                                                                            }
                                                                                                                                        }
                                                                                                                                    }
                                                                                                                                }
                                                                                                                            }
                                                                                                                        }
                                                                                                                    }
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached by every branch that neither started a wipe nor returned for a sync.
        return( false );
    }

    /**
     * "face clear" removes the face; otherwise c[1] is the face name and c[2] and c[3] are taken
     * as position and side. It always returns false, so a delayed face never stops tickDelay.
     */
    private boolean comFace( String[] c, long time ){
        String ex = c[1];

        if( "clear".equals(ex) ) {
            avg.tMessageGamma.clearFace();
        }else{
            int pos = TF.strToInt(c[2]);
            int side = TF.strToInt(c[3]);
            avg.tMessageGamma.setFace(c[1], pos, side);
        }
        return( false );
    }

    /**
     * Plays, stops or waits on the BGM track and records the playing file and loop count in the
     * local script state. It always returns true, so tickDelay runs at most one delayed BGM per
     * call.
     */
    private boolean comBGM( String[] c, long time ){
        String ex = c[1];
        if( "stop".equals(ex) ){
            // A third word is parsed with Integer.valueOf and passed in place of the boolean.
            if( c.length >= 3 ) {
                avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, Integer.valueOf(c[2]).intValue());
            }else {
                avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
            }
            avg.localdata.script.setBGM( null, 0 );
        }else{
            if( "wait".equals(ex) ){
                avg.startBGMWait();
            }else{
                // Without a loop count argument, 0 is passed to the player.
                int loopCount = 0;
                if( c.length >= 3 ) {
                    loopCount = TF.strToInt(c[2]);
                }
                String filename = BGMPath + ex + BGMExt;
                avg.tmediaplayer.play(TMediaPlayer.TrackBGM, filename, false, loopCount);
                avg.localdata.script.setBGM(filename, loopCount );
            }
        }
        return( true );
    }

    /**
     * Plays, stops or waits on sound effects. "se ex <channel> ..." uses track channel + 1; plain
     * "se" uses TrackSE0. Loop defaults to 1 and volume to 100.
     */
    private boolean comSE( String[] c, long time ){
        int length = c.length;
        int volume;
        String ex = c[1];
        if( "ex".equals(ex) ){
            int channel = TF.strToInt(c[2]);
            ex = c[3];
            if( "stop".equals(c[3]) ){
                // Stopping also clears that channel's record with volume 100.
                avg.tmediaplayer.stop(channel + 1, true);
                avg.localdata.script.setSE( channel, null, 0, 100 );
            }else
            if( "wait".equals(c[3]) ){
                avg.startSEWait();
            }else {
                int loop;
                if (length > 4) {
                    loop = TF.strToInt(c[4]);
                } else {
                    loop = 1;
                }
                if (length > 5) {
                    volume = TF.strToInt(c[5]);
                } else {
                    volume = 100;
                }
                // Channels 7 and above read from voice/, so "se ex 7 abc" plays "voice/abc" on
                // track 8.
                String filename = (channel >= 7?"voice/":SEPath) + ex;
                avg.tmediaplayer.play( channel + 1, filename, false, loop, volume );
                // Only loop value 0 is recorded with its file; any other loop count records null,
                // so such a sound is not kept in the state.
                avg.localdata.script.setSE(
                    channel,
                    (loop == 0?filename:null),
                    0,
                    volume
                );
            }
        }else{
            if( "stop".equals(ex) ){
                avg.tmediaplayer.stop(TMediaPlayer.TrackSE0, true);
                avg.localdata.script.setSE(null, 0, 100 );
            }else{
                if( "wait".equals(ex) ){
                    avg.startSEWait();
                }else{
                    int loop;
                    if( length > 2 ) {
                        loop = TF.strToInt(c[2]);
                    }else{
                        loop = 1;
                    }
                    if( length > 3 ) {
                        volume = TF.strToInt(c[3]);
                    }else{
                        volume = 100;
                    }
                    String filename = SEPath + ex;
                    avg.tmediaplayer.play(TMediaPlayer.TrackSE0, filename, false, loop, volume);
                    avg.localdata.script.setSE(
                        (loop == 0?filename:null),
                        0,
                        volume
                    );
                }
            }
        }
        // Always true, so tickDelay runs at most one delayed sound per call.
        return( true );
    }

    /**
     * Does nothing unless vibration is enabled in the environment; the length is in milliseconds,
     * as Vibrator.vibrate takes.
     */
    private void vibrate( long time ){
        if( avg.globaldata.environment.getVibrationMode() ) {
            Vibrator vibrator = (Vibrator) avg.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(time);
        }
    }


    /**
     * Tries the word as a label in the current file first; only a missing label loads it as a
     * file. Returns false only when that load fails, and nextScript has then already stepped the
     * counter back.
     */
    public boolean gotoLabelorFile( String label ){
        boolean result = true;
        int pos = gotoLabel( label );
        if( pos != -1 ){
            scriptCounter = pos;
        }else{
            result = nextScript( label );
        }
        return result;
    }


    /**
     * Returns the index of the first "#label <name>" line matching the name, -1 if none, and 0 for
     * a null label. The name in the file is lowercased before comparing, so the argument must
     * already be lower case, as command words are.
     */
    private int gotoLabel( String label ){
        if( label == null ){
            return( 0 );
        }
        int next;
        int i;
        for( i=0; i<scriptSource.size(); i++ ){
            int l = scriptSource.get(i).length();
            next = TF.skipSpace( scriptSource.get(i), 0 );
            if( next >= l ){
                continue;
            }
            int s = next;
            char c = scriptSource.get(i).charAt(s);
            if( '#' == c ){
                // "#label" is six characters, so a shorter line cannot hold the keyword.
                next += 6;
                if( l < next ){
                    continue;
                }
                String command = scriptSource.get(i).substring(s+1, next).toLowerCase();
                if( "label".equals(command) == false ){
                    continue;
                }
                next = TF.skipSpace( scriptSource.get(i), next );
                int wordStart = next;
                next = TF.skipWord( scriptSource.get(i), next );
                command = scriptSource.get(i).substring(wordStart, next).toLowerCase();
                if( label.equals(command) == false ){
                    continue;
                }
                return( i );
            }
        }
        return( -1 );
    }


    /**
     * Scans from counter for the #endif closing the current level and returns the line after it,
     * or -1 when none exists. A nested "#if" is passed by a recursive call, so its own #endif does
     * not count.
     */
    private int gotoEndif( int counter ) {
        int next;
        int i;
        int l;

        i = counter;
        while( i<scriptSource.size() ){
            l = scriptSource.get(i).length();
            next = TF.skipSpace( scriptSource.get(i), 0 );
            if( next < l ){
                int s = next;
                char c = scriptSource.get(i).charAt(s);
                if( '#' == c ){
                    next = s + 6;
                    if( l >= next && "endif".equals(scriptSource.get(i).substring(s+1, next).toLowerCase()) ){
                        i += 1;
                        return( i );
                    }
                    next = s + 3;
                    // Any '#' word starting with "if" counts as a nested block opener.
                    if( l >= next && "if".equals(scriptSource.get(i).substring(s+1, next).toLowerCase()) ) {
                        i += 1;
                        i = gotoEndif(i);
                        continue;
                    }
                }
            }
            i++;
        }
        return( -1 );
    }


    /**
     * Used when a block "#if" is false. Returns the line after the first "#elseif" whose condition
     * holds, or after "#else" or "#endif" at this level, and skips nested blocks. For example, in
     * #if f1==1 / A / #elseif f2==1 / B / #else / C / #endif, with f1 = 0 and f2 = 1 control lands
     * on B, and the following #else then skips to after #endif.
     */
    private int gotoElse( int counter ) {
        int next;
        int i;
        int l;

        i = counter;
        while( i<scriptSource.size() ){
            String line = scriptSource.get(i);
            l = line.length();
            next = TF.skipSpace( line, 0 );
            if( next < l ){
                int s = next;
                char c = line.charAt(s);
                if( '#' == c ){
                    next = s + 7;
                    // elseif is tested first because "#elseif" also starts with "else"; a false
                    // elseif is passed over without being mistaken for #else.
                    if( l >= next && "elseif".equals(line.substring(s+1, next).toLowerCase()) ){
                        String expr = line.substring(TF.skipSpace( line, next ));
                        // Only the first space-separated word after #elseif is evaluated.
                        boolean hit = checkExpression( expr.split( " " )[0] );
                        if( hit ){
                            i += 1;
                            return( i );
                        }
                    }else{
                        next = s + 5;
                        if( l >= next && "else".equals(line.substring(s+1, next).toLowerCase()) ) {
                            i += 1;
                            return( i );
                        }
                        next = s + 6;
                        if( l >= next && "endif".equals(line.substring(s+1, next).toLowerCase()) ) {
                            i += 1;
                            return( i );
                        }
                        next = s + 3;
                        if( l >= next && "if".equals(line.substring(s+1, next).toLowerCase()) ) {
                            i += 1;
                            i = gotoEndif(i);
                            continue;
                        }
                    }
                }
            }
            i++;
        }
        return( -1 );
    }

    public boolean nextScript( String file ) {
        if( file.charAt(0) == '$') {
            file = avg.localdata.flags.getLocalFlag(file);
        }
        String oldfile = avg.localdata.script.getStatus().getName();
        if( loadScript( file ) == false ) {
            avg.localdata.script.getStatus().setName( oldfile );
            scriptCounter -= 1;
            return( false );
        }
        avg.localdata.script.getStatus().setName2(file);
        avg.localdata.script.getStatus().setCounter(0);
        return( true );
    }

    /**
     * Like nextScript(file) but starts at a given line and takes the name literally, with no '$'
     * lookup.
     */
    public boolean nextScript( String file, int counter) {
        String oldfile = avg.localdata.script.getStatus().getName();
        if( loadScript( file ) == false ) {
            avg.localdata.script.getStatus().setName( oldfile );
            scriptCounter -= 1;
            return( false );
        }
        scriptCounter = counter;
        avg.localdata.script.getStatus().setName2(file);
        avg.localdata.script.getStatus().setCounter(counter);
        return( true );
    }

    /**
     * Loads a file and moves to a label; either may be a '$' local flag. A failed load steps back
     * as the other overloads do.
     */
    public boolean nextScript( String file, String label ){
        if( file.charAt(0) == '$') {
            file = avg.localdata.flags.getLocalFlag(file);
        }
        if( label != null && label.charAt(0) == '$') {
            label = avg.localdata.flags.getLocalFlag(label);
        }
        String oldfile = avg.localdata.script.getStatus().getName();
        if( loadScript(file) == false ){
            avg.localdata.script.getStatus().setName( oldfile );
            scriptCounter -= 1;
            return( false );
        }
        int i = gotoLabel( label );
        if( i != -1 ) {
            scriptCounter = i;
            avg.localdata.script.getStatus().setName2(file);
            avg.localdata.script.getStatus().setCounter(i);
            return (true);
        }
        // When the label is missing, the new file stays loaded at its first line and false is
        // returned.
        return( false );
    }

    /**
     * Remembers the caller's name and counter (already past the call line) and pushes them only
     * when the load succeeds. On failure the name is restored and the counter set back onto the
     * call line.
     */
    private boolean callScript( String file ){
        ScriptStatus status = new ScriptStatus();
        status.name = avg.localdata.script.getStatus().getName();
        status.counter = scriptCounter;

        if( ! loadScript(file) ){
            avg.localdata.script.getStatus().setName( status.name);
            scriptCounter = status.counter - 1;
            return( false );
        }

        avg.localdata.script.pushStack( status );
        return( true );
    }


    /**
     * Pops the caller and reloads it at the line after its call. On a failed load the entry is
     * pushed back and the counter steps back onto the return line. Any exception, such as one from
     * popping, returns false.
     */
    private boolean returnScript(){
        try {
            ScriptStatus status = avg.localdata.script.popStack();
            String scriptName = avg.localdata.script.getStatus().getName();
            if( ! loadScript(status.name) ){
                avg.localdata.script.pushStack( status );
                avg.localdata.script.getStatus().setName( scriptName);
                scriptCounter--;
                return( false );
            }
            // The counter was saved after analysis moved past the call line, so execution
            // continues just after it.
            scriptCounter = status.counter;
            return( true );
        }catch( Exception e ){
            return( false );
        }
    }


    /**
     * Builds the options from bitmasks. Bit i of visibleMask shows option i, and bit i of both masks
     * enables it. Each option's caption is on the i-th line after the command, and those lines are
     * always consumed. For example, for 3 options with mask 0b101, options 0 and 2 are shown and
     * three lines are skipped.
     */
    private boolean setSelectMenu( int length, int visibleMask, int enabledMask, int startIndex ){
        boolean[] visible = new boolean[length];
        int total = 0;
        for( int i=0; i<length; i++ ){
            if( (visibleMask & (1 << i)) != 0 ){
                visible[i] = true;
                total++;
            }else{
                visible[i] = false;
            }
        }

        // With nothing visible, the caption lines are skipped and false lets tick() read on
        // without a menu.
        if( total == 0 ){
            scriptCounter += length;
            return( false );
        }

        select = new Select[total];
        int index = 0;
        for( int i=0; i<length; i++ ){
            if( visible[i] ){
                select[index] = new Select();
                select[index].label = scriptCommand[i+startIndex];
                // The caption is the current line with leading spaces removed, used as the key for
                // the message text.
                String label = scriptSource.get(scriptCounter).substring(
                    TF.skipSpace(scriptSource.get(scriptCounter), 0),
                    scriptSource.get(scriptCounter).length()
                );
                select[index].caption = avg.tScriptMessage.get( scriptName, label );
                select[index].index = (byte)i;
                // enabled is set only when the option's bit is in both masks; with -1 masks, every
                // option is enabled.
                select[index].enabled = ( ((visibleMask & enabledMask) & (1 << i)) != 0 );

                index++;
            }
            // Moves past one caption line per option, visible or not, so the script resumes after
            // the whole list.
            scriptCounter++;
        }

        return( true );
    }


    /**
     * One shown option: its caption text, the label or file to jump to, its position in the
     * script's list, and whether it can be picked.
     */
    class Select {
        public String caption;
        public String label;
        public byte index;
        public boolean enabled;
    }

    /**
     * Set by "setselect" and used as the record number for the choice in decidedSelectMenu.
     */
    public int selectNo;

    /**
     * Options built by the last setSelectMenu call; decidedSelectMenu reads it.
     */
    private Select[] select;


    /**
     * Applies the player's choice. branch counts only shown options; it is stored in local flag 0,
     * while the option's original position goes into the select record.
     */
    public void decidedSelectMenu( int branch ){
        LogUtil.log( "--decidedSelectMenu" );
        // An out-of-range branch skips the jump and resumes reading. If the label and the file of
        // that name both fail, the status name is set to "script" plus the label and the
        // script-load phase is queued.
        if( (branch < select.length) && gotoLabelorFile(select[branch].label) == false ){
            LogUtil.log( "--decidedSelectMenu:http");
            avg.localdata.script.getStatus().setName("script"+select[branch].label);
            avg.setPhase(TStatus.PScriptLoad);
            avg.setPhaseStack();
            avg.setPhase(TStatus.PScriptWaitedToRead);
        }else{
            avg.setPhase(TStatus.PScriptTick);
        }
        // The record uses the option's original index, or 0 when branch is out of range.
        if( avg.isSelectFlag() ){
            avg.globaldata.flags.addSelectFlag( selectNo, (branch < select.length)?select[branch].index:0 );
        }
        avg.localdata.flags.setLocalFlag(0, branch);
    }


    /**
     * Reads an operand by its first letter, in either case: s, t and f take a numbered global,
     * title-menu or local flag; b reports a purchase; p skip mode; m memory mode; a adult mode;
     * '$' a named key. Anything else is a value whose index comes from TF.strToInt. Any word
     * starting with one of these letters is read as that kind.
     */
    private FlagParam analysisFlag( String name ){
        String flag;
        int index;
        int type;

        FlagParam param = new FlagParam();
        char c = name.charAt(0);
        if( ('s' == c) || ('S' == c) ) {
            type = FlagTypeGlobal;
            flag = name.substring( 1, name.length() );
        }else
        if( ('t' == c) || ('T' == c) ) {
            type = FlagTypeTitleMenu;
            flag = name.substring( 1, name.length() );
        }else
        if( ('f' == c) || ('F' == c) ){
            type = FlagTypeLocal;
            flag = name.substring( 1, name.length() );
        }else
        if( ('b' == c) || ('B' == c) ){
            type = FlagTypeValue;
            index = 0;

            if( name.length() == 1 ) {
                avg.authentication.load();
                index = avg.authentication.bought ? 1 : 0;
            }else{
                TBillingItem.Item item = avg.tBillingItem.containsKey(name.substring(1,name.length()));
                if( item != null && item.purchased ) {
                    index = 1;
                }
            }
            param.index = index;
            param.type = type;
            return( param );
        }else
        if( ('p' == c) || ('P' == c) ){
            type = FlagTypeValue;
            index = avg.isSkip()?1:0;
            param.index = index;
            param.type = type;
            return( param );
        }else
        if( ('m' == c) || ('M' == c) ){
            type = FlagTypeValue;
            index = avg.isMemorymodeFlag()?1:0;
            param.index = index;
            param.type = type;
            return( param );
        }else
        if( ('a' == c) || ('A' == c) ){
            type = FlagTypeValue;
            index = avg.settings.adultMode?1:0;
            param.index = index;
            param.type = type;
            return( param );
        }else{
            // Named keys keep the whole text, '$' included, for getFlag to look up.
            if( c == '$' ){
                param.type = FlagTypeKey;
                param.key = name;
                return( param );
            }
            type = FlagTypeValue;
            flag = name;
        }
        index = TF.strToInt(flag);

        param.index = index;
        param.type = type;
        return( param );
    }


    /**
     * Returns an operand's int value. Numbered flags are read directly, title-menu flags as 1 or
     * 0, and value kinds return their stored index. A named key tries the global store, then the
     * local store; text that does not parse gives 0, and so does a key found in neither.
     */
    private int getFlag( FlagParam param ){
        if( param.type == FlagTypeGlobal ){
            return( avg.globaldata.flags.getGlobalFlag(param.index) );
        }else
        if( param.type == FlagTypeTitleMenu ){
            return( avg.globaldata.flags.getTitleMenuFlag(param.index)?1:0 );
        }else
        if( param.type == FlagTypeLocal ){
            return( avg.localdata.flags.getLocalFlag(param.index) );
        }else
        if( param.type == FlagTypeKey ){
            String value = avg.globaldata.flags.getGlobalFlag(param.key);
            if( value != null ){
                try {
                    return (Integer.parseInt(value));
                }catch( Exception e ){
                    return( 0 );
                }
            }else{
                value = avg.localdata.flags.getLocalFlag(param.key);
                if( value != null ){
                    try {
                        return (Integer.parseInt(value));
                    }catch( Exception e ){
                        return( 0 );
                    }
                }
            }
        }else{
            return( param.index );
        }
        return( 0 );
    }


    /**
     * Writes only numbered global, title-menu (any non-zero value is true) and local flags; named
     * keys and value operands are left unchanged.
     */
    private void setFlag( FlagParam param, int value ){
        if( param.type == FlagTypeGlobal ){
            avg.globaldata.flags.setGlobalFlag(param.index, value);
        }else
        if( param.type == FlagTypeTitleMenu ){
            avg.globaldata.flags.setTitleMenuFlag(param.index, (value!=0));
        }else
        if( param.type == FlagTypeLocal ){
            avg.localdata.flags.setLocalFlag(param.index, value);
        }
    }


    /**
     * Maps a source line index to its read-text number; rebuilt for every loaded file.
     */
    private SparseArray<Integer> kidokuPointerList = new SparseArray<Integer>();
    private void initializeKidoku() {
        int kidokuIndex = 0;
        int l;

        kidokuPointerList.clear();
        int i = 0;
        for( String script : scriptSource ){
            l = script.length();
            int p = TF.skipSpace( script, 0 );
            if( p < l ){
                char c = script.charAt(p);
                if ('*' == c || '+' == c) {
                    kidokuPointerList.put(i, kidokuIndex);
                    kidokuIndex++;
                }
            }
            i++;
        }
        if( kidokuIndex > 0 ){
            avg.globaldata.flags.makeKidokuFlag(scriptName, kidokuIndex);
        }
    }

    /**
     * Resolves "name[]" and "name[expr]" to a flat key without changing the count.
     */
    private String checkFlagArray( String name ){
        return checkFlagArray(name,false);
    }

    /**
     * "x[]" becomes x followed by the current value of "x.count". For example, with $a.count at 2,
     * "$a[]" gives "$a2", and with eval the count becomes 3. "x[i]" evaluates i, and with eval
     * raises the count to i+1 when it is lower. Names not ending in ']' are returned unchanged.
     */
    private String checkFlagArray( String name, boolean eval ){
       int l = name.length();
       if( name.charAt(l-1) == ']' ){
            int start = name.indexOf('[');
            String arrayName = name.substring(0, start);
            String count = arrayName + ".count";
            start++;
            if( start == l-1 ){
                name = arrayName + getExpression(count);
                if( eval ) {
                    avg.localdata.flags.setLocalFlag(count,String.valueOf(avg.localdata.flags.getLocalFlagInt(count)+1));
                }
            }else
                if( start >= 0 ){
                int index = getExpression(name.substring(start, l - 1));
                name = arrayName + index;
                if( eval ) {
                    if( avg.localdata.flags.getLocalFlagInt(count) < index+1 ) {
                        avg.localdata.flags.setLocalFlag(count, String.valueOf(index + 1));
                    }
                }
            }
        }
        return( name );
    }

    /**
     * Decides whether a side of == or != is compared as text. Array references are text; a '$'
     * name is replaced by its local value first, and a missing value gives false. Pure digits or
     * s/f plus digits are numeric.
     */
    private boolean chkString( String s ){
        if( s.matches("^\\$.+\\[.+\\]$") ){
            return( true );
        }
        if( s.length() >= 2 ) {
            if (s.charAt(0) == '$') {
                s = avg.localdata.flags.getLocalFlag(s);
                if( s == null ){
                    return( false );
                }
            }
        }
        if( (s.matches( "^[0-9]+$" ) == true) || (s.matches( "^[fs][0-9]+$" ) == true)  ){
            return( false );
        }
        return( true );
    }


    /**
     * Evaluates a condition. When a single == or != has text on both sides, the sides are compared
     * as strings, '$' names read from local flags. Otherwise the whole condition is built into an
     * operator tree and computed numerically, and any non-zero result is true.
     */
    public boolean checkExpression( String condition ){
        String[] cc;

        // "a==b==c" splits into three parts, so it falls through to the numeric evaluator.
        cc = condition.split( "==" );
        if( (cc.length == 2) && (chkString(cc[0]) && chkString(cc[1])) ){
            // A left side like "$a[expr]" becomes "$a" plus the evaluated index before lookup.
            if( cc[0].charAt(0) == '$') {
                int v = cc[0].indexOf('[');
                if (v >= 0) {
                    String prefix = cc[0].substring( 0, v );
                    String var = cc[0];
                    int expr = getExpression(var.substring( v+1, var.length() -1 ));
                    cc[0] = prefix + expr;
                }
            }
            return(
                (cc[0].charAt(0)=='$'?avg.localdata.flags.getLocalFlag(cc[0]):cc[0])
                .equals(
                    (cc[1].charAt(0)=='$'?avg.localdata.flags.getLocalFlag(cc[1]):cc[1])
                )
            );
        }

        cc = condition.split( "!=" );
        if( (cc.length == 2) && (chkString(cc[0]) && chkString(cc[1])) ){
            return( !
                (cc[0].charAt(0) == '$' ? avg.localdata.flags.getLocalFlag(cc[0]) : cc[0])
                    .equals(
                    (cc[1].charAt(0) == '$' ? avg.localdata.flags.getLocalFlag(cc[1]) : cc[1])
                )
            );
        }

        // The tree is flattened with the operator first; popping the stack then yields operands
        // before their operator, so a pop-and-push loop computes it.
        Node root = new Node();
        root.expression = null;
        root.left = null;
        root.right = null;
        root.expression = condition;
        divideExpression( root );
        // Both stacks are instance fields shared with getExpression and are reset for every
        // evaluation.
        stackTreePointer = stackPolishPointer = 0;
        traverseTree( root );
        int l, r;
        while( stackTreePointer > 0 ){
            String sign = popStackTree();
            if ( "||".equals(sign) ) {
                // the non-short-circuit & pops both operands
                pushStackPolish((popStackPolish() == 0 & popStackPolish() == 0) ? 0 : 1);
            } else if ( "&&".equals(sign) ) {
                // the non-short-circuit & pops both operands
                pushStackPolish((popStackPolish() != 0 & popStackPolish() != 0) ? 1 : 0);
            } else if ( "|".equals(sign) ) {
                r = popStackPolish();
                l = popStackPolish();
                pushStackPolish(l | r);
            } else if ( "^".equals(sign) ) {
                r = popStackPolish();
                l = popStackPolish();
                pushStackPolish(l ^ r);
            } else if ( "&".equals(sign) ) {
                r = popStackPolish();
                l = popStackPolish();
                pushStackPolish(l & r);
            } else if ( "==".equals(sign) ) {
                r = popStackPolish();
                l = popStackPolish();
                pushStackPolish(l==r?1:0);
            } else if ("!=".equals(sign)) {
                r = popStackPolish();
                l = popStackPolish();
                pushStackPolish(l!=r?1:0);
            } else if ("<".equals(sign)) {
                r = popStackPolish();
                l = popStackPolish();
                pushStackPolish(l<r?1:0);
            } else if (">".equals(sign)) {
                r = popStackPolish();
                l = popStackPolish();
                pushStackPolish(l>r?1:0);
            } else if ("<=".equals(sign)) {
                r = popStackPolish();
                l = popStackPolish();
                pushStackPolish(l<=r?1:0);
            } else if (">=".equals(sign)) {
                r = popStackPolish();
                l = popStackPolish();
                pushStackPolish(l>=r?1:0);
            } else if ( "+".equals(sign) ) {
                r = popStackPolish();
                l = popStackPolish();
                pushStackPolish(l + r);
            } else if ( "-".equals(sign) ) {
                r = popStackPolish();
                l = popStackPolish();
                pushStackPolish(l - r);
            } else if ("*".equals(sign)) {
                r = popStackPolish();
                l = popStackPolish();
                pushStackPolish(l * r);
            } else if ( "/".equals(sign) ) {
                r = popStackPolish();
                l = popStackPolish();
                pushStackPolish(l / r);
            } else if ("%".equals(sign)) {
                r = popStackPolish();
                l = popStackPolish();
                pushStackPolish(l % r);
            } else if ( "neg".equals(sign) ) {
                l = popStackPolish();
                pushStackPolish(-l);
            } else if ( "!".equals(sign) ) {
                l = popStackPolish();
                pushStackPolish(l == 0 ? 1 : 0);
            } else if ( "~".equals(sign) ) {
                l = popStackPolish();
                pushStackPolish(~l);
            } else {
                // Tokens that are not operators are operands, read through expressionToInt.
                l = expressionToInt(sign);
                pushStackPolish(l);
            }
        }

        return( popStackPolish()==0?false:true );
    }

    /**
     * Same evaluator as checkExpression without the string-comparison shortcut; returns the int
     * result. For example "f1+2*3" with f1 at 4 gives 10.
     */
    public int getExpression( String condition ){
        Node root = new Node();
        root.expression = null;
        root.left = null;
        root.right = null;
        root.expression = condition;
        divideExpression( root );
        stackTreePointer = stackPolishPointer = 0;
        traverseTree( root );
        int l, r;
        while( stackTreePointer > 0 ){
            String sign = popStackTree();
            if ( "||".equals(sign) ) {
                // the non-short-circuit & pops both operands
                pushStackPolish((popStackPolish() == 0 & popStackPolish() == 0) ? 0 : 1);
            } else if ( "&&".equals(sign) ) {
                // the non-short-circuit | pops both operands
                pushStackPolish((popStackPolish() == 0 | popStackPolish() == 0) ? 0 : 1);
            } else if ( "|".equals(sign) ) {
                r = popStackPolish();
                l = popStackPolish();
                pushStackPolish(l | r);
            } else if ( "^".equals(sign) ) {
                r = popStackPolish();
                l = popStackPolish();
                pushStackPolish(l ^ r);
            } else if ( "&".equals(sign) ) {
                r = popStackPolish();
                l = popStackPolish();
                pushStackPolish(l & r);
            } else if ( "==".equals(sign) ) {
                r = popStackPolish();
                l = popStackPolish();
                pushStackPolish(l==r?1:0);
            } else if ("!=".equals(sign)) {
                r = popStackPolish();
                l = popStackPolish();
                // For != the test is written as l==r with swapped results, and for > and >= the
                // same trick is used, so the results match checkExpression.
                pushStackPolish(l==r?0:1);
            } else if ("<".equals(sign)) {
                r = popStackPolish();
                l = popStackPolish();
                pushStackPolish(l<r?1:0);
            } else if (">".equals(sign)) {
                r = popStackPolish();
                l = popStackPolish();
                pushStackPolish(l<=r?0:1);
            } else if ("<=".equals(sign)) {
                r = popStackPolish();
                l = popStackPolish();
                pushStackPolish(l<=r?1:0);
            } else if (">=".equals(sign)) {
                r = popStackPolish();
                l = popStackPolish();
                pushStackPolish(l<r?0:1);
            } else if ( "+".equals(sign) ) {
                r = popStackPolish();
                l = popStackPolish();
                pushStackPolish(l + r);
            } else if ( "-".equals(sign) ) {
                r = popStackPolish();
                l = popStackPolish();
                pushStackPolish(l - r);
            } else if ("*".equals(sign)) {
                r = popStackPolish();
                l = popStackPolish();
                pushStackPolish(l * r);
            } else if ( "/".equals(sign) ) {
                r = popStackPolish();
                l = popStackPolish();
                pushStackPolish(l / r);
            } else if ("%".equals(sign)) {
                r = popStackPolish();
                l = popStackPolish();
                pushStackPolish(l % r);
            } else if ( "neg".equals(sign) ) {
                l = popStackPolish();
                pushStackPolish(-l);
            } else if ( "!".equals(sign) ) {
                l = popStackPolish();
                pushStackPolish(l == 0 ? 1 : 0);
            } else if ( "~".equals(sign) ) {
                l = popStackPolish();
                pushStackPolish(~l);
            } else {
                l = expressionToInt(sign);
                pushStackPolish(l);
            }
        }

        return popStackPolish();
    }


    /**
     * Splits a node's text at its lowest-priority operator. Binary operators get a left operand;
     * unary ones keep only the right. Outer brackets are stripped from each part and parts longer
     * than one character are split again. A text with no operator stays a leaf operand.
     */
    private void divideExpression( Node tree ){
        Node l = null;
        Node r;
        if( tree == null ) return;

        // For "a-b-c" the split is at the second '-', giving left "a-b" and right "c", which keeps
        // subtraction left-to-right.
        Operator operator = getLowestPriorityOperatorPos( tree.expression );
        if( operator.pos  == -1 ){
            return;
        }

        if (operator.operator == 0) {
            l = new Node();
            l.left = null;
            l.right = null;
            l.expression = tree.expression.substring(0, operator.pos);
            l.expression = removeExpressionBracket(l.expression);
            if( 1 < l.expression.length() ){
                divideExpression( l );
            }
        }

        r = new Node();
        r.left = null;
        r.right = null;
        r.expression = tree.expression.substring( operator.pos + operator.size, tree.expression.length() );
        r.expression = removeExpressionBracket(r.expression);
        if( 1 < r.expression.length() ){
            divideExpression( r );
        }

        // An operator node's text becomes its token; unary minus is stored as "neg" so it is not
        // confused with binary '-'.
        if( 1 < tree.expression.length() ) {
            if (operator.operator == 1) {
                tree.expression = "neg";
            } else if (operator.operator == 2) {
                tree.expression = "!";
            } else if (operator.operator == 3) {
                tree.expression = "~";
            } else {
                tree.expression = tree.expression.substring(operator.pos, operator.pos + operator.size);
            }
        }
        tree.left = l;
        tree.right = r;
    }

    // operator: 0 = binary, 1 = unary minus, 2 = logical not, 3 = bitwise not
    private Operator getLowestPriorityOperatorPos( String expression ){
        // Finds the operator to split at. Lower numbers bind looser: '=' 1, || 2, && 3, | and ^ 4,
        // & 6, == and != 7, comparisons 8, + and binary - 9, * / % 10, unary 12. Each open bracket
        // adds 12. For "a+b*c" the split is at '+'; for "(a+b)*c" the '+' scores 21 and '*' 10, so
        // the split is at '*'.
        Operator o = new Operator();
        o.pos = -1;

        if( expression == null ){
            return( o );
        }
        int op, size, priority;
        int brackets = 0;
        int pos = 0;
        char c;
        // Non-operator characters score 65536, above this start value, so a text with no operator
        // keeps pos -1.
        int priority_min = 65535;
        while( pos < expression.length() ){
            c = expression.charAt(pos);
            op = 0;
            size = 1;
            switch( c ){
                case ')':
                    brackets--;
                    pos++;
                    continue;
                case '(':
                    brackets++;
                    pos++;
                    continue;
                // Two-character operators advance pos by 2, so the second character is not scored
                // again.
                case '|':
                    if( expression.charAt(pos+1) == '|' ) {
                        priority = 2;
                        size = 2;
                    }else{
                        priority = 4;
                    }
                    break;
                case '&':
                    if( expression.charAt(pos+1) == '&' ) {
                        priority = 3;
                        size = 2;
                    }else{
                        priority = 6;
                    }
                    break;
                case '^':
                    priority = 4;
                    break;
                case '<':
                case '>':
                    if( expression.charAt(pos+1) == '=' ){
                        size = 2;
                    }
                    priority = 8;
                    break;
                case '=':
                    if( expression.charAt(pos+1) == '=' ){
                        priority = 7;
                        size = 2;
                    }else{
                        priority = 1;
                    }
                    break;
                case '!':
                    if( expression.charAt(pos+1) == '=' ){
                        priority = 7;
                        size = 2;
                    }else{
                        priority = 12;
                        op = 2;
                    }
                    break;
                case '~':
                    priority = 12;
                    op = 3;
                    break;
                // A '-' at the start, or after an operator or '(', is unary minus; after anything
                // else it is subtraction.
                case '-':
                    if( pos == 0 ) {
                        priority = 12;
                        op = 1;
                    }else{
                        char cc = expression.charAt(pos - 1);
                        if (cc == '=' || cc == '|' || cc == '&' || cc == '^' || cc == '!' ||
                                cc == '<' || cc == '>' || cc == '+' || cc == '-' ||
                                cc == '*' || cc == '/' || cc == '%' || cc == '(') {
                            priority = 12;
                            op = 1;
                        } else {
                            priority = 9;
                        }
                    }
                    break;
                case '+':
                    priority = 9;
                    break;
                case '*':
                case '/':
                case '%':
                    priority = 10;
                    break;
                default:
                    priority = 65536;
                    break;
            }
            int p = priority + brackets * 12;
            // Using <= makes the rightmost operator of the lowest score win, which gives
            // left-to-right grouping.
            if( p <= priority_min ){
                priority_min = p;
                o.pos = pos;
                o.size = size;
                o.operator = op;
            }
            pos += size;
        }

        return( o );
    }

    /**
     * Removes brackets that wrap the whole text, repeating for nested pairs, so "((a))" gives "a".
     * "(a)+(b)" is returned unchanged because the depth reaches 0 before the last character.
     */
    private String removeExpressionBracket( String e ){
        int l;
        int level;
        int i;

        if( e == null ){
            return( e );
        }
        l = e.length();
        if( e.charAt(0) == '(' && e.charAt(l-1) == ')' ){
            for( level = 1, i = 1; i < l - 1; i++ ){
                if( e.charAt(i) == '(' ){
                    level++;
                }
                if( e.charAt(i) == ')' ){
                    level--;
                }
                if( level == 0 ) return( e );
            }
            e = removeExpressionBracket( e.substring( 1, e.length() - 1 ) );
        }

        return( e );
    }


    /**
     * Pushes each node before its right subtree and then its left, so pops come out operands
     * first. For "a-b" the pushes are "-", "b", "a", and popping gives a, b, then "-" computes a -
     * b.
     */
    private void traverseTree( Node tree ){
        if( tree == null ) return;

        pushStackTree( tree.expression );

        if( tree.right != null ){
            traverseTree( tree.right );
        }

        if( tree.left != null ){
            traverseTree( tree.left );
        }
    }


    /**
     * A leading '-' on a leaf is removed and the read value negated, so "-f2" gives minus local
     * flag 2.
     */
    private int expressionToInt( String e ){
        int minus = 0;

        if( e.charAt(0) == '-' ) {
            e = e.substring( 1, e.length() );
            minus = 1;
        }
        FlagParam flagParam = analysisFlag(e);
        int value = getFlag(flagParam);
        if( minus != 0 ) {
            value = -value;
        }

        return value;
    }


    /**
     * Fixed arrays of StackSize entries each; the pointer is the next free slot.
     */
    private int stackTreePointer;
    private int stackPolishPointer;
    private  String[] stackTree = new String[StackSize];
    private  int[] stackPolish = new int[StackSize];

    private void pushStackTree( String expression ){
        stackTree[stackTreePointer++] = expression;
    }

    private String popStackTree(){
        return( stackTree[--stackTreePointer] );
    }

    private void pushStackPolish( int value ){
        stackPolish[stackPolishPointer++] = value;
    }

    private int popStackPolish(){
        return( stackPolish[--stackPolishPointer] );
    }


    /**
     * Holds the text view made by the "textview" commands.
     */
    TScriptExtra tScriptExtra;
    /**
     * While true, tick() reads no script lines.
     */
    public boolean showItem;

    /**
     * Makes "download first" start only once per TScript instance.
     */
    boolean downloadFirst = false;

    private void initialize(){
    }

    /**
     * The block analysis() last read; reused for every block and read by tick() right after.
     */
    private MessageList  messageList = new MessageList();

    /**
     * Text lines of one block, whether they add to the previous block, and the wait code from the
     * terminator: 0 to 9 for '*', -1 for '+'.
     */
    class MessageList {
        List<String> message = new ArrayList<String>();
        boolean append;
        int waitId;
    }

    /**
     * One transition preset for the tTransParams table: x, y, x-scale and y-scale each with a
     * start and end, start and end opacity, and a duration in ms.
     */
    public class TTransParams {
        int startx;
        int endx;
        int starty;
        int endy;
        float startscalex;
        float endscalex;
        float startscaley;
        float endscaley;
        int startopacity;
        int endopacity;
        int time;

        TTransParams( int startx, int endx, int starty, int endy,
                      float startscalex, float endscalex, float startscaley, float endscaley,
                      int startopacity, int endopacity, int time ){
            this.startx = startx;
            this.endx = endx;
            this.starty = starty;
            this.endy = endy;
            this.startscalex = startscalex;
            this.endscalex = endscalex;
            this.startscaley = startscaley;
            this.endscaley = endscaley;
            this.startopacity = startopacity;
            this.endopacity = endopacity;
            this.time = time;
        }
    }

    /**
     * Index of the next line to read.
     */
    public int getScriptCounter() {
        return( scriptCounter );
    }

    /**
     * Reports scriptLoadingFlag, which loadScript sets to false.
     */
    public boolean isLoading(){
        return( scriptLoadingFlag );
    }

    /**
     * Capacity of each evaluator stack, counted in tree nodes and operand values.
     */
    private static final int StackSize = 64;

    /**
     * Vibration length in ms for select menus and "map start".
     */
    private static final int VibrateCount = 500;
    private static final int SaveTitleLength = 18;

    /**
     * Moves reading to any line without checks; the next tick() starts there.
     */
    public void setScriptCounter(int counter) {
        scriptCounter = counter;
    }

}
