/*
 * Holds the novel's state, which is seven image slots, the script position with its call stack,
 * sound, face, frame and camera settings, and a string map of local flags, and turns it into and
 * back from a line-based text save format. saveBeta takes the message window contents from
 * avg.tMessageGamma and the layer data from avg.tCanvasDelta, then writes bracketed section
 * headers, each followed by its own lines. loadBeta splits the bytes at newlines and switches
 * section on each header line. It writes values straight into the Script and Image fields and the
 * flag map, and fills messageWindow, layerOrder and layerMap. clone gives the copy its own image
 * slots, but the copy shares the Script's status and stack and the flag map with the original.
 * Script and Image fields that the loaded data does not name keep whatever values they had.
 */
package jp.garrerix.oshilove;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * ノベルの各種状態を保持する
 */
class LocalData extends TData implements Cloneable {

    /**
     * Raw text of the [message] section, rebuilt by loadBeta with a newline after every line;
     * loadBeta resets it to an empty string before parsing, so it holds only the latest load.
     */
    String messageWindow;
    /**
     * Lines from every [order] block in file order, filled by loadBeta; saveBeta writes the order
     * from avg.tCanvasDelta instead of from this list.
     */
    List<String> layerOrder = new ArrayList<>();
    /**
     * Layer name to parameter text from [layer] lines, split at the first colon; cleared at the
     * start of each loadBeta.
     */
    Map<String, String> layerMap = new HashMap<>();

    /**
     * The Context passed to the constructor, cast to Avg; saveBeta and loadBeta reach the message
     * window, canvas layers and movie through it.
     */
    private Avg avg;
    private String id;

    // 画像
    class Image implements Cloneable {
        /**
         * One picture slot: file name, colour, position and centre offsets, draw priority, alpha
         * and scale. Every field is a primitive or an immutable String, so the shallow clone below
         * yields an independent copy of the values.
         */
        private String filename;
        private int color;
        private boolean visible;
        private boolean center;
        private int x;
        private int y;
        private int priority;
        /**
         * Kept in 0..255 when set through setAlpha; initialize does not reset it, so a new slot
         * starts at 0.
         */
        private int alpha;
        /**
         * Reset to 1.0 by initialize; loadBeta sets it from the Scale key.
         */
        private float scale;
        private int xcenter;
        private int ycenter;

        /**
         * The priority given here is also what initialize restores; LocalData passes the slot
         * index, 0 to 6.
         */
        Image(int priority) {
            initialize(priority);
        }

        public Image clone() {
            Image clone = null;
            try {
                clone = (Image) super.clone();
            } catch (CloneNotSupportedException e) {
                // 実行されることはない
                throw new InternalError(e.toString());
            }

            return clone;
        }

        // x座標加算
        void addX(int sub) {
            x += sub;
        }

        // x座標y座標をまとめて加算
        void addXY(int sub_x, int sub_y) {
            x += sub_x;
            y += sub_y;
        }

        // y座標加算
        void addY(int sub) {
            y += sub;
        }

        // アルファ値取得
        int getAlpha() {
            return alpha;
        }

        // 中心フラグ取得
        boolean getCenter() {
            return center;
        }

        // 色取得
        int getColor() {
            return color;
        }

        // ファイル名取得
        String getFileName() {
            return filename;
        }

        // プライオリティ取得
        int getPriority() {
            return priority;
        }

        // スケール取得
        float getScale() {
            return scale;
        }

        // 表示フラグ取得
        boolean getVisible() {
            return visible;
        }

        // x取得
        int getX() {
            return x;
        }

        // xcenter取得
        int getXcenter() {
            return xcenter;
        }

        // y取得
        int getY() {
            return y;
        }

        // ycenter取得
        int getYcenter() {
            return ycenter;
        }

        // 初期化
        void initialize(int priority) {
            // Resets file name, colour, flags, position, priority and scale only; alpha, xcenter
            // and ycenter keep their current values across a reset.
            filename = null;
            color = 0;
            visible = false;
            center = false;
            x = y = 0;
            this.priority = priority;
            scale = 1.0f;
        }

        // アルファ値設定
        void setAlpha(int value) {
            // Clamps to the 0..255 range, e.g. 300 becomes 255 and -5 becomes 0.
            if (value < 0) {    // 0未満の値は0に
                alpha = 0;
            } else if (value > 255) {   // 255より大きい値は255に
                alpha = 255;
            } else {    // それ以外はそのままの値
                alpha = value;
            }
        }

        // 中心フラグ設定
        void setCenter(boolean value) {
            center = value;
        }

        // 色設定
        void setColor(int value) {
            color = value;
        }

        // ファイル名設定
        void setFileName(String value) {
            filename = value;
        }

        // プライオリティ設定
        void setPriority(int value) {
            priority = value;
        }

        // スケール設定
        void setScale(float value) {
            scale = value;
        }

        // 表示フラグ設定
        void setVisible(boolean value) {
            visible = value;
        }

        // x設定
        void setX(int value) {
            x = value;
        }

        // x・y設定
        void setXY(int x_val, int y_val) {
            x = x_val;
            y = y_val;
        }

        // xcenter設定
        void setXcenter(int value) {
            xcenter = value;
        }

        // y設定
        void setY(int value) {
            y = value;
        }

        // ycenter設定
        void setYcenter(int value) {
            ycenter = value;
        }
    }

    // スクリプト関連
    class Script implements Cloneable {
        /**
         * Current script position, a name and a counter, both cleared by initialize and written as
         * the Status line by saveBeta.
         */
        private ScriptStatus status;
        /**
         * Fixed eight-slot call stack; pushStack and popStack move stackPointer through it and it
         * never grows, so at most eight entries fit.
         */
        private ScriptStatus[] stack;
        /**
         * Number of pushed entries, which is also the index of the next free slot, 0 through 8.
         */
        private int stackPointer;
        private String savetitle;   // セーブ時に表示するテキスト
        private String message;
        private int messageMode;
        private String bgm;
        private int bgmcount;
        private String se;    // SE
        private String se1;   // SE1
        private String se2;   // SE2
        private String se3;   // SE3
        private String se4;   // SE4
        private String se5;   // SE5
        private int secount;    // SE再生回数
        private int secount1;    // SE1再生回数
        private int secount2;    // SE2再生回数
        private int secount3;    // SE3再生回数
        private int secount4;    // SE4再生回数
        private int secount5;    // SE5再生回数
        private int sevolume;   // SE音量
        private int sevolume1;   // SE1音量
        private int sevolume2;   // SE2音量
        private int sevolume3;   // SE3音量
        private int sevolume4;   // SE4音量
        private int sevolume5;   // SE5音量
        private String voice;
        private String voice2;
        private boolean autoSave;
        private int fontSize;
        /**
         * Value that initialize copies into fontSize; it has to be set before initialize runs to
         * take effect there.
         */
        private int fontSizeDefault;
        private String faceFileName;
        private int faceX;
        private int faceY;
        /**
         * 0 selects the default message window images; other values pick numbered ones in
         * getFrameImage.
         */
        private int frameImage;
        private boolean negative;
        private int cameraX;
        private int cameraY;
        private float cameraScale;
        private int cameraSX;   // 振幅X
        private int cameraSY;  // 振幅Y
        private int cameraSXI; // 間隔X
        private int cameraSYI; // 間隔Y
        private int cameraSTime;   // 持続時間
        private int cameraQX;   // 振幅X
        private int cameraQY;  // 振幅Y
        private int cameraQI; // 間隔
        private int cameraQTime;  // 持続時間

        /**
         * Fills the stack with eight distinct ScriptStatus objects before initialize, which clears
         * them in place and needs them non-null.
         */
        Script() {
            status = new ScriptStatus();

            stack = new ScriptStatus[8];
            for (int i = 0; i < stack.length; i++) {
                stack[i] = new ScriptStatus();
            }

            // fontSizeDefault is still 0 here, so fontSize starts at 0 until setFontSizeDefault is
            // called and initialize runs again.
            initialize();
        }

        // 初期化
        void initialize() {
            LogUtil.log("---- Script#initialize ----");

            // Clears the position and stack entries in place rather than replacing them; the BGM,
            // SE, voice and message mode fields are not touched and keep their values.
            status.name = null;
            status.counter = 0;
            savetitle = null;
            message = null;
            autoSave = true;
            stackPointer = 0;
            // Restores the size last given to setFontSizeDefault.
            fontSize = fontSizeDefault;
            faceFileName = "clear";
            faceX = faceY = 0;
            frameImage = 0;

            for (ScriptStatus stat : stack) {
                stat.name = null;
                stat.counter = 0;
            }

            negative = false;
            cameraX = 0;
            cameraY = 0;
            cameraScale = 1;
            cameraSX = 0;
            cameraSY = 0;
            cameraSXI = 0;
            cameraSYI = 0;
            // The shake and quake times start at -1, while the other camera fields start at 0, or
            // 1 for the scale.
            cameraSTime = -1;
            cameraQX = 0;
            cameraQY = 0;
            cameraQI = 0;
            cameraQTime = -1;
        }

        /**
         * Shallow copy: the status object and the stack array are the same objects in both
         * instances, so pushing or changing a status through one shows in the other; the remaining
         * fields are primitives or Strings.
         */
        public Script clone() {
            Script clone = null;
            try {
                clone = (Script) super.clone();
            } catch (CloneNotSupportedException e) {
                // 実行されることはない
                throw new InternalError(e.toString());
            }

            return clone;
        }

        // スクリプトステータスをスタックに保存
        void pushStack(ScriptStatus status) {
            // The slot holds the caller's object itself, replacing the one there; calling with
            // stackPointer already at 8 throws ArrayIndexOutOfBoundsException.
            LogUtil.log("---- Script#pushStack ----");
            LogUtil.log("stackPointer:" + stackPointer);
            LogUtil.log("data:" + status.name);
            LogUtil.log("data:" + status.counter);
            // Post-increment stores at the old pointer, e.g. pointer 2 writes stack[2] and leaves
            // the pointer at 3.
            stack[stackPointer++] = status;
        }

        // スタックからスクリプトステータスを取得
        ScriptStatus popStack() {
            // Requires stackPointer above 0: the log lines read stack[stackPointer - 1] before the
            // decrement, so an empty stack throws here.
            LogUtil.log("---- Script#popStack ----");
            LogUtil.log("stackPointer:" + (stackPointer - 1));
            LogUtil.log("data:" + stack[stackPointer - 1].name);
            LogUtil.log("data:" + stack[stackPointer - 1].counter);
            // Pre-decrement returns the last pushed entry, e.g. pointer 3 returns stack[2] and
            // leaves 2; the slot keeps its reference until a later push overwrites it.
            return stack[--stackPointer];
        }


        // フレーム画像の種類を[String]で取得
        String[] getFrameImage() {
            String[] frame = new String[2];
            int fi = frameImage; // 数値表記でのフレームグラフィックへの番号
            // Type 0 maps to the plain names; any other number is appended to an img/ path, e.g. 3
            // gives img/meswin3 and img/meswinname3, and negative numbers are appended as they
            // are.
            if (fi == 0) {
                frame[0] = "meswin";
                frame[1] = "meswinname";
            } else {
                frame[0] = "img/meswin" + fi;
                frame[1] = "img/meswinname" + fi;
            }
            return frame;
        }

        // 自動セーブフラグを取得
        boolean getAutoSave() {
            return autoSave;
        }

        // BGMを取得
        String getBGM() {
            return bgm;
        }

        // BGM再生回数を取得
        int getBGMCount() {
            return bgmcount;
        }

        // カメラクエイク縦を取得
        int getCameraQY() {
            return cameraQY;
        }

        // カメラクエイク間隔を取得
        int getCameraQI() {
            return cameraQI;
        }

        // カメラクエイク時間を取得
        int getCameraQTime() {
            return cameraQTime;
        }

        // カメラクエイク横を取得
        int getCameraQX() {
            return cameraQX;
        }

        // カメラシェイク縦を取得
        int getCameraSY() {
            return cameraSY;
        }

        // カメラシェイク縦間隔を取得
        int getCameraSYI() {
            return cameraSYI;
        }

        // カメラシェイク時間を取得
        int getCameraSTime() {
            return cameraSTime;
        }

        // カメラシェイク横を取得
        int getCameraSX() {
            return cameraSX;
        }

        // カメラシェイク横間隔を取得
        int getCameraSXI() {
            return cameraSXI;
        }

        // カメラスケールを取得
        float getCameraScale() {
            return cameraScale;
        }

        // カメラX座標を取得
        int getCameraX() {
            return cameraX;
        }

        // カメラY座標を取得
        int getCameraY() {
            return cameraY;
        }

        // 顔画像ファイル名を取得
        String getFaceFileName() {
            return faceFileName;
        }

        // 顔画像X座標を取得
        int getFaceX() {
            return faceX;
        }

        // 顔画像Y座標を取得
        int getFaceY() {
            return faceY;
        }

        // フォントサイズを取得
        int getFontSize() {
            return fontSize;
        }

        // フレーム画像の番号を取得
        int getFrameImageInt() {
            // Same value as getFrameType; both return the raw number that getFrameImage turns into
            // names.
            return frameImage;
        }

        // フレーム画像の種類を取得
        int getFrameType() {
            return frameImage;
        }

        // メッセージを取得
        String getMessage() {
            return message;
        }

        // メッセージモードを取得
        int getMessageMode() {
            return messageMode;
        }

        // ネガ状態を取得
        boolean getNegative() {
            return negative;
        }

        // SEを取得
        String getSE() {
            return se;
        }

        // 指定チャンネルのSEを取得
        String getSE(int track) {
            // Tracks 0 to 5 map to the six SE fields; any other track number falls back to track 0
            // instead of failing, as in getSECount and getSEVolume.
            switch (track) {
                case 0:
                    return se;
                case 1:
                    return se1;
                case 2:
                    return se2;
                case 3:
                    return se3;
                case 4:
                    return se4;
                case 5:
                    return se5;
                default:
                    return se;
            }
        }

        // SE再生回数を取得
        int getSECount() {
            return secount;
        }

        // 指定チャンネルのSEの再生回数を取得
        int getSECount(int track) {
            switch (track) {
                case 0:
                    return secount;
                case 1:
                    return secount1;
                case 2:
                    return secount2;
                case 3:
                    return secount3;
                case 4:
                    return secount4;
                case 5:
                    return secount5;
                default:
                    return secount;
            }
        }

        // 指定チャンネルのSEの音量を取得
        int getSEVolume(int track) {
            switch (track) {
                case 0:
                    return sevolume;
                case 1:
                    return sevolume1;
                case 2:
                    return sevolume2;
                case 3:
                    return sevolume3;
                case 4:
                    return sevolume4;
                case 5:
                    return sevolume5;
                default:
                    return sevolume;
            }
        }

        // セーブ時に表示するテキストを取得
        String getSaveTitle() {
            return savetitle;
        }

        // スタックを取得
        ScriptStatus[] getStack() {
            return stack;
        }

        // スタックポインタを取得
        int getStackPointer() {
            return stackPointer;
        }

        // スクリプトステータスを取得
        ScriptStatus getStatus() {
            return status;
        }

        // 声を取得
        String getVoice() {
            return voice;
        }

        // 声2を取得
        String getVoice2() {
            return voice2;
        }

        // 自動セーブフラグを設定
        void setAutoSave(boolean value) {
            autoSave = value;
        }

        // BGMを設定
        void setBGM(String name, int count) {
            bgm = name;
            bgmcount = count;
        }

        // カメラクエイク終了時間を設定
        void setCameraQTime(int frame) {
            cameraQTime = frame;
        }

        // カメラクエイクを設定
        void setCameraQuake(int vX, int vY, int vI, int frame) {
            cameraQX = vX;
            cameraQY = vY;
            // An interval of 0 is stored as 1, e.g. (4, 2, 0, 60) keeps interval 1; negative
            // intervals pass through, and loadBeta assigns these fields without this substitution.
            cameraQI = vI == 0 ? 1 : vI;
            cameraQTime = frame;
        }

        // カメラシェイク終了時間を設定
        void setCameraSTime(int frame) {
            cameraSTime = frame;
        }

        // カメラスケールを設定
        void setCameraScale(float scale) {
            cameraScale = scale;
        }

        // カメラシェイクを設定
        void setCameraShake(int vX, int vY, int xI, int yI, int frame) {
            cameraSX = vX;
            cameraSY = vY;
            // Each axis interval gets the same 0-to-1 replacement on its own.
            cameraSXI = xI == 0 ? 1 : xI;
            cameraSYI = yI == 0 ? 1 : yI;
            cameraSTime = frame;
        }

        // カメラX座標を設定
        void setCameraX(int px) {
            cameraX = px;
        }

        // カメラY座標を設定
        void setCameraY(int py) {
            cameraY = py;
        }

        // 顔画像ファイル名を設定
        void setFaceFileName(String name) {
            faceFileName = name;
        }

        // 顔画像X座標を設定
        void setFaceX(int px) {
            faceX = px;
        }

        // 顔画像Y座標を設定
        void setFaceY(int py) {
            faceY = py;
        }

        // フォントサイズを設定
        void setFontSize(int size) {
            fontSize = size;
        }

        // フォントサイズのデフォルトを設定
        void setFontSizeDefault(int size) {
            fontSizeDefault = size;
        }

        // フレーム画像の種類を変更
        void setFrameImage(int frameType) {
            frameImage = frameType;
        }

        // メッセージを設定
        void setMessage(String text) {
            message = text;
        }

        // メッセージモードを設定
        void setMessageMode(int mode) {
            messageMode = mode;
        }

        // ネガ状態を設定
        void setNegative(boolean value) {
            negative = value;
        }

        // SE情報を設定
        void setSE(int track, String value, int count, int vol) {
            // A track outside 0 to 5 changes nothing here.
            switch (track) {
                case 0: {
                    se = value;
                    secount = count;
                    sevolume = vol;
                    break;
                }
                case 1: {
                    se1 = value;
                    secount1 = count;
                    sevolume1 = vol;
                    break;
                }
                case 2: {
                    se2 = value;
                    secount2 = count;
                    sevolume2 = vol;
                    break;
                }
                case 3: {
                    se3 = value;
                    secount3 = count;
                    sevolume3 = vol;
                    break;
                }
                case 4: {
                    se4 = value;
                    secount4 = count;
                    sevolume4 = vol;
                    break;
                }
                case 5: {
                    se5 = value;
                    secount5 = count;
                    sevolume5 = vol;
                    break;
                }
                default:
                    break;
            }
        }

        // 効果音を設定
        void setSE(String name, int count, int volume) {
            // Writes the same three fields as setSE(0, name, count, volume).
            se = name;
            secount = count;
            sevolume = volume;
        }

        // セーブ時に表示するテキストを設定
        void setSaveTitle(String text) {
            savetitle = text;
        }

        // 声を設定
        void setVoice(String name) {
            voice = name;
        }

        // 声2を設定
        void setVoice2(String name) {
            voice2 = name;
        }

    }

    /**
     * Local flags as a map from name to string value; numeric flags are stored as decimal strings
     * under keys built from f plus the number. saveBeta and loadBeta read and write the map
     * directly.
     */
    class Flags implements Cloneable {
        private final Map<String, String> local;

        Flags() {
            local = new HashMap<String, String>();
        }

        void initialize() {
            // Empties the map in place, which also empties it for any clone sharing it.
            local.clear();
        }

        public Flags clone() {
            Flags clone = null;
            try {
                clone = (Flags) super.clone();
            } catch (CloneNotSupportedException e) {
                // 実行されることはない
                throw new InternalError(e.toString());
            }

            // HashMapは複製されず共有されるので注意

            return clone;
        }

        // ローカルフラグの値を取得 数値として
        int getLocalFlag(int no) {
            // Number 3 reads key f3; a missing key gives 0, and a stored value that is not a
            // decimal integer makes parseInt throw NumberFormatException.
            String val = getLocalFlag("f" + no);
            if (val != null) {
                return Integer.parseInt(val);
            }

            return 0;
        }

        // ローカルフラグの値を設定 数値として
        void setLocalFlag(int no, int val) {
            // Stores the number as decimal text, e.g. (3, -1) puts -1 under key f3.
            setLocalFlag("f" + no, String.valueOf(val));
        }

        // ローカルフラグの値を取得
        String getLocalFlag(String name) {
            // Also returns null when the key exists with a null value, so null alone does not tell
            // a missing flag from a stored null.
            if (local.containsKey(name)) {
                return local.get(name);
            }

            // 存在しない場合nullを返す
            return null;
        }

        // ローカルフラグの値を取得 数値として
        int getLocalFlagInt(String name) {
            if (local.containsKey(name)) {
                // A missing key gives 0; a present key whose value is not an integer, or is null,
                // throws NumberFormatException.
                return Integer.parseInt(local.get(name));
            }

            return 0;
        }

        // ローカルフラグの値を設定
        void setLocalFlag(String name, String val) {
            local.put(name, val);
        }

        // ローカルフラグキー取得
        String[] getLocalKeys() {
            // toArray with an empty array returns a new array sized to the key set; its order
            // follows HashMap iteration and is unspecified.
            final String[] EMPTY_STRING_ARRAY = new String[0];
            return local.keySet().toArray(EMPTY_STRING_ARRAY);
        }

        // ローカルフラグ数取得
        int getLocalFlagCount() {
            return local.size();
        }

        // 指定値のフラグを削除
        void deleteFlag(String name) {
            local.remove(name);
        }
    }

    // 画像
    Image[] image;

    Script script;   // スクリプト
    Flags flags;    // スクリプトフラグ


    /**
     * The context must be an Avg; any other Context fails the cast with ClassCastException.
     */
    LocalData(Context context, String id) {
        avg = ((Avg) context);
        this.id = id;

        // 画像生成
        image = new Image[7];

        // Each slot's starting priority equals its index, 0 to 6.
        for (int i = 0; i < image.length; i++) {
            image[i] = new Image(i);
        }

        script = new Script();
        flags = new Flags();
    }

    // 初期化
    void initialize() {
        // Resets images, script and flags but not messageWindow, layerOrder or layerMap.
        for (int i = 0; i < image.length; i++) {
            image[i].initialize(i);
        }

        script.initialize();
        flags.initialize();
    }

    public LocalData clone() {
        LocalData clone = null;
        try {
            // super.clone copies field references, so avg, id, messageWindow, layerOrder and
            // layerMap are shared with the original; only image, script and flags are replaced
            // below.
            clone = (LocalData) super.clone();

            // A fresh array of cloned slots keeps image changes in the copy apart from the
            // original; the length 7 matches the constructor.
            clone.image = new Image[7];
            for (int i = 0; i < clone.image.length; i++) {
                clone.image[i] = image[i].clone();
            }

            // The Script and Flags clones are shallow, so the status, the stack and the flag map
            // stay shared.
            clone.script = script.clone();
            clone.flags = flags.clone();
        } catch (CloneNotSupportedException e) {
            // 実行されることはない
            throw new InternalError(e.toString());
        }

        return clone;
    }

    // セーブデータ作成
    byte[] saveBeta() {
        // first becomes the [message] block, and second is stored as the script message before the
        // [script] lines are written, so the saved Message line reflects the current window.
        Pair<String, String> data = avg.tMessageGamma.getSaveData();
        script.setMessage(data.second);

        // script
        String out = "[script]\n";
        // Each script line is Key:value; getSaveString supplies the text for a ScriptStatus, and
        // loadBeta hands it back to setSaveString.
        out += String.format("%s:%s\n", "Status", script.status.getSaveString());

        // All eight stack slots are written in index order, including those at or above
        // stackPointer; loadBeta restores them by position.
        for (int i = 0; i < script.stack.length; i++) {
            out += String.format("%s:%s\n", "Stack", script.stack[i].getSaveString());
        }

        // Locale.US keeps numbers in ASCII digits with no grouping so Integer.parseInt can read
        // them back; a null String field written with %s becomes the text null, which loadBeta
        // maps back to null.
        out += String.format(Locale.US, "%s:%d\n", "StackPointer", script.stackPointer);
        out += String.format("%s:%s\n", "SaveTitle", script.savetitle);
        out += String.format("%s:%s\n", "Message", script.message);
        out += String.format(Locale.US, "%s:%d\n", "MessageMode", script.messageMode);
        out += String.format("%s:%s\n", "BGM", script.bgm);
        out += String.format(Locale.US, "%s:%d\n", "BGMCount", script.bgmcount);
        out += String.format("%s:%s\n", "SE", script.se);
        out += String.format("%s:%s\n", "SE1", script.se1);
        out += String.format("%s:%s\n", "SE2", script.se2);
        out += String.format("%s:%s\n", "SE3", script.se3);
        out += String.format("%s:%s\n", "SE4", script.se4);
        out += String.format("%s:%s\n", "SE5", script.se5);
        out += String.format(Locale.US, "%s:%d\n", "SECount", script.secount);
        out += String.format(Locale.US, "%s:%d\n", "SECount1", script.secount1);
        out += String.format(Locale.US, "%s:%d\n", "SECount2", script.secount2);
        out += String.format(Locale.US, "%s:%d\n", "SECount3", script.secount3);
        out += String.format(Locale.US, "%s:%d\n", "SECount4", script.secount4);
        out += String.format(Locale.US, "%s:%d\n", "SECount5", script.secount5);
        out += String.format(Locale.US, "%s:%d\n", "SEVolume", script.sevolume);
        out += String.format(Locale.US, "%s:%d\n", "SEVolume1", script.sevolume1);
        out += String.format(Locale.US, "%s:%d\n", "SEVolume2", script.sevolume2);
        out += String.format(Locale.US, "%s:%d\n", "SEVolume3", script.sevolume3);
        out += String.format(Locale.US, "%s:%d\n", "SEVolume4", script.sevolume4);
        out += String.format(Locale.US, "%s:%d\n", "SEVolume5", script.sevolume5);
        out += String.format("%s:%s\n", "Voice", script.voice);
        out += String.format("%s:%s\n", "Voice2", script.voice2);
        // Booleans are written as 1 or 0; loadBeta treats any nonzero number as true.
        out += String.format(Locale.US, "%s:%d\n", "AutoSave", script.autoSave ? 1 : 0);
        out += String.format(Locale.US, "%s:%d\n", "FontSize", script.fontSize);
        out += String.format(Locale.US, "%s:%d\n", "FontSizeDefault", script.fontSizeDefault);
        out += String.format("%s:%s\n", "FaceFileName", script.faceFileName);
        out += String.format(Locale.US, "%s:%d\n", "FaceX", script.faceX);
        out += String.format(Locale.US, "%s:%d\n", "FaceY", script.faceY);
        out += String.format(Locale.US, "%s:%d\n", "FrameImage", script.frameImage);
        out += String.format(Locale.US, "%s:%d\n", "Negative", script.negative ? 1 : 0);
        out += String.format(Locale.US, "%s:%d\n", "CameraX", script.cameraX);
        out += String.format(Locale.US, "%s:%d\n", "CameraY", script.cameraY);
        // %f writes six decimals with a dot, e.g. 1.0 becomes 1.000000, which Float.parseFloat
        // reads back.
        out += String.format(Locale.US, "%s:%f\n", "CameraScale", script.cameraScale);
        // Shake and quake amplitudes and intervals are saved under V and H key names; loadBeta
        // maps the same names back to the X and Y fields.
        out += String.format(Locale.US, "%s:%d\n", "CameraSV", script.cameraSX);
        out += String.format(Locale.US, "%s:%d\n", "CameraSH", script.cameraSY);
        out += String.format(Locale.US, "%s:%d\n", "CameraSVI", script.cameraSXI);
        out += String.format(Locale.US, "%s:%d\n", "CameraSHI", script.cameraSYI);
        out += String.format(Locale.US, "%s:%d\n", "CameraSTime", script.cameraSTime);
        out += String.format(Locale.US, "%s:%d\n", "CameraQV", script.cameraQX);
        out += String.format(Locale.US, "%s:%d\n", "CameraQH", script.cameraQY);
        out += String.format(Locale.US, "%s:%d\n", "CameraQI", script.cameraQI);
        out += String.format(Locale.US, "%s:%d\n", "CameraQTime", script.cameraQTime);

        // The Movie line is written only when a movie object exists, and loadBeta likewise applies
        // it only then.
        if (avg.tmovie2 != null) {
            out += String.format("%s:%s\n", "Movie", avg.tmovie2.getSaveString());
        }

        // message
        out += "[message]\n";
        // The message block runs until the next section header line.
        out += data.first + "\n";

        // order
        List<String> order = avg.tCanvasDelta.getSortedOrder();
        // Every order entry gets its own [order] header; loadBeta appends the lines of each block
        // to layerOrder, so the entries come back in this order.
        for (String val : order) {
            out += "[order]\n";
            out += val + "\n";
        }

        // layer
        for (String name : avg.tCanvasDelta.layerMap.keySet()) {
            // One [layer] block per layer, holding name:param; loadBeta splits at the first colon,
            // so the parameter text may contain colons but a name must not if it is to load back
            // under the same key.
            out += "[layer]\n";
            out += name + ":" + avg.tCanvasDelta.layerMap.get(name).getParam() + "\n";
        }

        // ローカルフラグ
        out += "[flag]\n";
        // All flags go on one line as key:value pairs, each followed by a tab; loadBeta splits at
        // tabs and then at the first colon, so a key must not contain a colon or tab and a value
        // must not contain a tab or newline.
        for (String key : flags.local.keySet()) {
            out += key + ":" + flags.local.get(key) + "\t";
        }
        out += "\n";

        // getBytes here and new String in loadBeta both use the platform default charset, so the
        // text round-trips when it is read on the same platform.
        return out.getBytes();
    }

    // セーブデータ読込
    void loadBeta(byte[] data) {
        // セクション番号
        final int idSection = 0;
        final int scriptSection = 1;
        final int messageSection = 2;
        final int imageSection = 3;
        final int orderSection = 4;
        final int layerSection = 5;
        final int flagSection = 6;

        // Header lines must match one of these seven names exactly. Any other line, empty or
        // starting with '[', belongs to the current section.
        final Map<String, Integer> order = new HashMap<String, Integer>();
        order.put("[id]", idSection);
        order.put("[script]", scriptSection);
        order.put("[message]", messageSection);
        order.put("[image]", imageSection);
        order.put("[order]", orderSection);
        order.put("[layer]", layerSection);
        order.put("[flag]", flagSection);

        // String.split drops trailing empty strings, so blank lines at the very end vanish while
        // blank lines inside a section are kept.
        String[] part = new String(data).split("\n");

        // 現在のセクション
        int section = -1;

        // Only messageWindow, layerOrder, layerMap and the flag map are reset; Script and Image
        // fields missing from the data keep their current values.
        messageWindow = "";

        // 前回の読込内容を消去
        layerOrder.clear();
        layerMap.clear();
        flags.local.clear();

        // [image]用
        int i = -1;

        // Stack用
        int stackIndex = 0;

        // 各行が一つの命令となる
        for (String line : part) {
            // A header line only switches the section and is never passed to a section handler.
            if (order.containsKey(line)) {
                // セクション名を番号へ変換
                section = order.get(line);

                // [image]時の加算
                if (section == imageSection) {
                    // i starts at -1, so the first [image] header fills image[0], the second
                    // image[1], and so on.
                    i++;
                }
            } else {
                switch (section) {
                    // Lines under [id] are skipped without use.
                    case idSection:
                        break;
                    case scriptSection: {
                        // Limit 2 splits only at the first colon, e.g. SaveTitle:Ch1: start gives
                        // key SaveTitle and value Ch1: start.
                        String[] keyValue = line.split(":", 2);
                        // A line with no colon, including a blank line, becomes that key with a
                        // null value, which the numeric keys cannot parse.
                        if (keyValue.length == 1) {
                            String key = keyValue[0];
                            keyValue = new String[2];
                            keyValue[0] = key;
                        } else if (keyValue[1].equals("null")) {
                            keyValue[1] = null;
                        }

                        // Keys are compared exactly and case-sensitively; keys matching no branch
                        // below are skipped without error.
                        if ("Status".equals(keyValue[0])) {
                            script.status.setSaveString(keyValue[1]);
                        } else if ("Stack".equals(keyValue[0])) {
                            // Stack lines fill the slots in the order they appear; any beyond the
                            // eighth are ignored.
                            if (stackIndex < script.stack.length) {
                                script.stack[stackIndex++].setSaveString(keyValue[1]);
                            }
                        } else if ("StackPointer".equals(keyValue[0])) {
                            // The pointer is restored as saved, and pushStack and popStack
                            // continue from it.
                            script.stackPointer = Integer.parseInt(keyValue[1]);
                        } else if ("SaveTitle".equals(keyValue[0])) {
                            script.savetitle = keyValue[1];
                        } else if ("Message".equals(keyValue[0])) {
                            script.message = keyValue[1];
                        } else if ("MessageMode".equals(keyValue[0])) {
                            script.messageMode = Integer.parseInt(keyValue[1]);
                        } else if ("BGM".equals(keyValue[0])) {
                            script.bgm = keyValue[1];
                        } else if ("BGMCount".equals(keyValue[0])) {
                            script.bgmcount = Integer.parseInt(keyValue[1]);
                        } else if ("SE".equals(keyValue[0])) {
                            script.se = keyValue[1];
                        } else if ("SE1".equals(keyValue[0])) {
                            script.se1 = keyValue[1];
                        } else if ("SE2".equals(keyValue[0])) {
                            script.se2 = keyValue[1];
                        } else if ("SE3".equals(keyValue[0])) {
                            script.se3 = keyValue[1];
                        } else if ("SE4".equals(keyValue[0])) {
                            script.se4 = keyValue[1];
                        } else if ("SE5".equals(keyValue[0])) {
                            script.se5 = keyValue[1];
                        } else if ("SECount".equals(keyValue[0])) {
                            script.secount = Integer.parseInt(keyValue[1]);
                        } else if ("SECount1".equals(keyValue[0])) {
                            script.secount1 = Integer.parseInt(keyValue[1]);
                        } else if ("SECount2".equals(keyValue[0])) {
                            script.secount2 = Integer.parseInt(keyValue[1]);
                        } else if ("SECount3".equals(keyValue[0])) {
                            script.secount3 = Integer.parseInt(keyValue[1]);
                        } else if ("SECount4".equals(keyValue[0])) {
                            script.secount4 = Integer.parseInt(keyValue[1]);
                        } else if ("SECount5".equals(keyValue[0])) {
                            script.secount5 = Integer.parseInt(keyValue[1]);
                        } else if ("SEVolume".equals(keyValue[0])) {
                            script.sevolume = Integer.parseInt(keyValue[1]);
                        } else if ("SEVolume1".equals(keyValue[0])) {
                            script.sevolume1 = Integer.parseInt(keyValue[1]);
                        } else if ("SEVolume2".equals(keyValue[0])) {
                            script.sevolume2 = Integer.parseInt(keyValue[1]);
                        } else if ("SEVolume3".equals(keyValue[0])) {
                            script.sevolume3 = Integer.parseInt(keyValue[1]);
                        } else if ("SEVolume4".equals(keyValue[0])) {
                            script.sevolume4 = Integer.parseInt(keyValue[1]);
                        } else if ("SEVolume5".equals(keyValue[0])) {
                            script.sevolume5 = Integer.parseInt(keyValue[1]);
                        } else if ("Voice".equals(keyValue[0])) {
                            script.voice = keyValue[1];
                        } else if ("Voice2".equals(keyValue[0])) {
                            script.voice2 = keyValue[1];
                        } else if ("AutoSave".equals(keyValue[0])) {
                            // Any nonzero number loads as true, e.g. 1 or 2.
                            script.autoSave = Integer.parseInt(keyValue[1]) != 0;
                        } else if ("FontSize".equals(keyValue[0])) {
                            script.fontSize = Integer.parseInt(keyValue[1]);
                        } else if ("FaceFileName".equals(keyValue[0])) {
                            script.faceFileName = keyValue[1];
                        } else if ("FaceX".equals(keyValue[0])) {
                            script.faceX = Integer.parseInt(keyValue[1]);
                        } else if ("FaceY".equals(keyValue[0])) {
                            script.faceY = Integer.parseInt(keyValue[1]);
                        } else if ("FrameImage".equals(keyValue[0])) {
                            script.frameImage = Integer.parseInt(keyValue[1]);
                        } else if ("Negative".equals(keyValue[0])) {
                            script.negative = Integer.parseInt(keyValue[1]) != 0;
                        } else if ("CameraX".equals(keyValue[0])) {
                            script.cameraX = Integer.parseInt(keyValue[1]);
                        } else if ("CameraY".equals(keyValue[0])) {
                            script.cameraY = Integer.parseInt(keyValue[1]);
                        } else if ("CameraScale".equals(keyValue[0])) {
                            script.cameraScale = Float.parseFloat(keyValue[1]);
                        } else if ("CameraSV".equals(keyValue[0])) {
                            script.cameraSX = Integer.parseInt(keyValue[1]);
                        } else if ("CameraSH".equals(keyValue[0])) {
                            script.cameraSY = Integer.parseInt(keyValue[1]);
                        } else if ("CameraSVI".equals(keyValue[0])) {
                            script.cameraSXI = Integer.parseInt(keyValue[1]);
                        } else if ("CameraSHI".equals(keyValue[0])) {
                            script.cameraSYI = Integer.parseInt(keyValue[1]);
                        } else if ("CameraSTime".equals(keyValue[0])) {
                            script.cameraSTime = Integer.parseInt(keyValue[1]);
                        } else if ("CameraQV".equals(keyValue[0])) {
                            script.cameraQX = Integer.parseInt(keyValue[1]);
                        } else if ("CameraQH".equals(keyValue[0])) {
                            script.cameraQY = Integer.parseInt(keyValue[1]);
                        } else if ("CameraQI".equals(keyValue[0])) {
                            script.cameraQI = Integer.parseInt(keyValue[1]);
                        } else if ("CameraQTime".equals(keyValue[0])) {
                            script.cameraQTime = Integer.parseInt(keyValue[1]);
                        } else if ("Movie".equals(keyValue[0])) {
                            // Without a movie object the saved Movie text is dropped.
                            if (avg.tmovie2 != null) {
                                avg.tmovie2.setSaveString(keyValue[1]);
                            }
                        }

                    }
                    break;

                    // Each line is added back with a newline, e.g. a saved block with lines a and
                    // b reloads as a, newline, b, newline, so a non-empty result always ends in a
                    // newline.
                    case messageSection: {
                        // メッセージ部分はそのまま集積する
                        messageWindow += line + "\n";
                        break;
                    }

                    case imageSection: {
                        // Blocks after the seventh [image] header are skipped; i is at least 0
                        // here because entering this section increments it.
                        if (i >= image.length) {// 要素数を超えたなら無視
                            break;
                        }
                        // Unlimited split: a line needs at least one colon or keyValue[1] throws,
                        // and only the text up to a second colon is used as the value.
                        String[] keyValue = line.split(":");
                        if (keyValue[1].equals("null")) {
                            keyValue[1] = null;
                        }
                        if ("FileName".equals(keyValue[0])) {
                            image[i].setFileName(keyValue[1]);
                        } else if ("Color".equals(keyValue[0])) {
                            image[i].setColor(Integer.parseInt(keyValue[1]));
                        } else if ("Visible".equals(keyValue[0])) {
                            // Visible and Center load as true for any nonzero number.
                            image[i].setVisible(Integer.parseInt(keyValue[1]) != 0);
                        } else if ("Center".equals(keyValue[0])) {
                            image[i].setCenter(Integer.parseInt(keyValue[1]) != 0);
                        } else if ("X".equals(keyValue[0])) {
                            image[i].setX(Integer.parseInt(keyValue[1]));
                        } else if ("Y".equals(keyValue[0])) {
                            image[i].setY(Integer.parseInt(keyValue[1]));
                        } else if ("Priority".equals(keyValue[0])) {
                            image[i].setPriority(Integer.parseInt(keyValue[1]));
                        } else if ("Alpha".equals(keyValue[0])) {
                            // 読込値はそのまま設定する
                            image[i].alpha = Integer.parseInt(keyValue[1]);
                        } else if ("Scale".equals(keyValue[0])) {
                            image[i].setScale(Float.parseFloat(keyValue[1]));
                        } else if ("XCenter".equals(keyValue[0])) {
                            image[i].setXcenter(Integer.parseInt(keyValue[1]));
                        } else if ("YCenter".equals(keyValue[0])) {
                            image[i].setYcenter(Integer.parseInt(keyValue[1]));
                        }
                        break;
                    }

                    // Each line under any [order] header is appended as it is, blank lines
                    // included.
                    case orderSection:
                        layerOrder.add(line);
                        break;

                    case layerSection: {
                        // Lines without a colon are dropped; a layer name seen twice keeps the
                        // later parameter.
                        String[] layerParam = line.split(":", 2);

                        if (layerParam.length == 2) {
                            layerMap.put(layerParam[0], layerParam[1]);
                        }

                        break;
                    }

                    case flagSection: {
                        // The line of tab-separated pairs; empty pieces, such as one left by a
                        // blank line, are skipped.
                        String[] params = line.split("\t");

                        for (String ele : params) {
                            if (ele.length() > 0) {
                                int centerPoint = ele.indexOf(':');
                                // A colon at position 0 means an empty key and the pair is
                                // skipped; the value is everything after the first colon, e.g.
                                // name:a:b stores a:b under name.
                                if (centerPoint > 0) {
                                    String key = ele.substring(0, centerPoint);
                                    String val = ele.substring(centerPoint + 1);
                                    flags.local.put(key, val);
                                }
                            }
                        }
                    }
                    break;
                    // Lines before the first header land here because section starts at -1, and
                    // they are ignored.
                    default:
                        break;
                }
            }
        }
    }
}
