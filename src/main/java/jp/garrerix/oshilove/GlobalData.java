/*
 * Holds the state that outlives one playthrough and turns it into a line-based text form and back.
 * Flags keeps string global flags (integer ones live under "s" plus their number), fixed-size
 * boolean arrays for title menu, album and memory, int select masks and per-script read marks.
 * Environment holds the player's settings, which keep their defaults until loaded. saveBeta writes
 * bracketed headers, each followed by its data lines, and loadBeta fills the same objects from
 * them, so array sizes come from the constructor and not from the data. Read marks are saved and
 * loaded on their own through saveKidokuFlags and loadKidokuFlags.
 */
package jp.garrerix.oshilove;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Data kept across games and starts: global flags, title/album/memory/select flags, read marks
 * and the player's settings. TStorageBeta wraps, hashes and masks the bytes of saveBeta.
 */
class GlobalData extends TData {
    /**
     * Created once and kept for the object's life; loadBeta and loadKidokuFlags fill these objects
     * in place rather than replacing them.
     */
    final Flags flags;
    final Environment environment;

    /**
     * The four sizes fix the flag arrays for good: on load, saved data longer than an array is cut
     * off, and shorter data leaves the remaining entries as they were.
     */
    GlobalData(String id, int selectFlagSize, int albumFlagSize, int memoryFlagSize, int titleMenuFlagSize) {
        flags = new Flags(selectFlagSize, albumFlagSize, memoryFlagSize, titleMenuFlagSize);
        environment = new Environment();
    }

    // The title's flags, from the settings where they say so; values already set stay.
    void initGlobalFlags(Avg avg) {
        // A flag whose setting is not marked for use gets a fixed value instead: "0", or "title"
        // for the BGM. For example, TitleBgmFlagNumUse true with TitleBgmFlagNum 7 stores "7".
        Avg.Settings s = avg.settings;
        initFlag(GlobalFlagTitleMenu, "0");
        initFlag(GlobalFlagTitleImage, s.TitleBgFlagNumUse ? String.valueOf(s.TitleBgFlagNum) : "0");
        initFlag(GlobalFlagTitleBGM, s.TitleBgmFlagNumUse ? String.valueOf(s.TitleBgmFlagNum) : "title");
        initFlag(GlobalFlagTitleSE, s.TitleSeFlagNumUse ? String.valueOf(s.TitleSeFlagNum) : "0");
    }

    /**
     * Sets the flag only when the name is absent, so a value loaded from storage or set by a
     * script is never overwritten.
     */
    private void initFlag(String name, String value) {
        if (flags.getGlobalFlag(name) == null) {
            flags.setGlobalFlag(name, value);
        }
    }

    /**
     * Example: global flag s1=3, a two-entry album with entry 1 seen, and select {5, 0} give the
     * lines "[flag]", "s1:3<tab>", ..., "[album]", "01", ..., "[select]", "5<tab>0<tab>".
     */
    byte[] saveBeta() {
        StringBuilder out = new StringBuilder();
        out.append("[environment]\n");
        out.append(environment.getSaveString());
        out.append("[flag]\n");
        // HashMap order, one key:value per entry, each followed by a tab. On load the first ':'
        // splits key from value, so a key must not contain ':', and neither part may contain a tab
        // or newline, because those separate fields and lines.
        for (Map.Entry<String, String> e : flags.global.entrySet()) {
            out.append(e.getKey()).append(':').append(e.getValue()).append('\t');
        }
        // Closes the flag line even when the map is empty; loadBeta then reads an empty [flag]
        // line and adds no entries.
        out.append('\n');
        // Booleans become '1' or '0' characters in array order, e.g. {false, true, true} gives
        // "011".
        out.append("[title]\n").append(toBits(flags.titleMenu)).append('\n');
        out.append("[album]\n").append(toBits(flags.album)).append('\n');
        out.append("[memory]\n").append(toBits(flags.memory)).append('\n');
        out.append("[select]\n");
        for (int v : flags.select) {
            out.append(v).append('\t');
        }
        out.append('\n');
        // Uses the platform default charset, the same one loadBeta's new String(data) decodes
        // with.
        return out.toString().getBytes();
    }

    // Throws on damaged data; the caller then offers to delete it.
    void loadBeta(Avg avg, byte[] data) {
        // The last header seen; every line that is not a header is data for it.
        String section = null;
        // split drops trailing empty strings, so an empty final [select] line yields no data line
        // at all; empty lines in the middle still reach their section.
        for (String line : new String(data).split("\n")) {
            // A line is a header when it begins with '['; it is then compared whole against the
            // names below.
            if (line.startsWith("[")) {
                section = line;
                continue;
            }
            if (section == null) {
                throw new IllegalArgumentException("no section");
            }
            switch (section) {
                case "[environment]":
                    environment.setSaveLine(line);
                    break;
                case "[flag]":
                    // Each [flag] line replaces the whole map, so only the last one counts;
                    // saveBeta writes exactly one.
                    flags.global.clear();
                    for (String ele : line.split("\t")) {
                        int p = ele.indexOf(':');
                        // p > 0 skips pieces with no ':' or with an empty key, such as the single
                        // empty piece of an empty flag line; the value keeps any further ':'
                        // characters.
                        if (p > 0) {
                            flags.global.put(ele.substring(0, p), ele.substring(p + 1));
                        }
                    }
                    break;
                case "[title]":
                    fromBits(line, flags.titleMenu);
                    break;
                case "[album]":
                    fromBits(line, flags.album);
                    break;
                case "[memory]":
                    fromBits(line, flags.memory);
                    break;
                case "[select]": {
                    String[] v = line.split("\t");
                    // Reads at most select.length numbers. A non-numeric one throws
                    // NumberFormatException, which is an IllegalArgumentException and so counts as
                    // damaged data.
                    for (int i = 0; i < v.length && i < flags.select.length; i++) {
                        flags.select[i] = Integer.parseInt(v[i]);
                    }
                    break;
                }
                default:
                    // An unknown header stops loading, with the header as the exception message.
                    throw new IllegalArgumentException(section);
            }
        }
    }

    private static String toBits(boolean[] b) {
        StringBuilder s = new StringBuilder();
        for (boolean v : b) {
            s.append(v ? '1' : '0');
        }
        return s.toString();
    }

    /**
     * Only the character '1' sets a flag and any other clears it; positions past either end are
     * left alone. For example, "10" read into a 3-entry array sets [0] true and [1] false and
     * keeps [2].
     */
    private static void fromBits(String s, boolean[] b) {
        for (int i = 0; i < s.length() && i < b.length; i++) {
            b[i] = s.charAt(i) == '1';
        }
    }

    /**
     * Accessors for the fixed arrays check bounds: an out-of-range number reads as false or 0, and
     * writing to one changes nothing.
     */
    class Flags {
        private final Map<String, String> global = new HashMap<String, String>();
        private final boolean[] titleMenu;
        private final boolean[] album;
        private final boolean[] memory;
        /**
         * One int per select; addSelectFlag treats it as a bitmask of the branches taken.
         */
        private final int[] select;
        // read marks: one flag per message terminator of each script
        private final Map<String, boolean[]> kidoku = new HashMap<String, boolean[]>();

        Flags(int selectFlagSize, int albumFlagSize, int memoryFlagSize, int titleMenuFlagSize) {
            select = new int[selectFlagSize];
            album = new boolean[albumFlagSize];
            memory = new boolean[memoryFlagSize];
            titleMenu = new boolean[titleMenuFlagSize];
        }

        // global int flag n (sN), kept as "s"+n
        int getGlobalFlag(int no) {
            // Example: getGlobalFlag(3) reads key "s3" and converts its text with TF.strToInt.
            return getGlobalFlagInt("s" + no);
        }

        void setGlobalFlag(int no, int value) {
            setGlobalFlag("s" + no, String.valueOf(value));
        }

        String getGlobalFlag(String name) {
            return global.get(name);
        }

        void setGlobalFlag(String name, String value) {
            global.put(name, value);
        }

        int getGlobalFlagInt(String name) {
            return TF.strToInt(global.get(name));
        }

        String[] getGlobalKeys() {
            // Returns a new array of the keys, so a caller can go through it while flags change.
            return global.keySet().toArray(new String[0]);
        }

        boolean getTitleMenuFlag(int no) {
            return no >= 0 && no < titleMenu.length && titleMenu[no];
        }

        void setTitleMenuFlag(int no, boolean value) {
            if (no >= 0 && no < titleMenu.length) {
                titleMenu[no] = value;
            }
        }

        boolean getAlbumFlag(int no) {
            return no >= 0 && no < album.length && album[no];
        }

        void setAlbumFlag(int no, boolean value) {
            if (no >= 0 && no < album.length) {
                album[no] = value;
            }
        }

        boolean getMemoryFlag(int no) {
            return no >= 0 && no < memory.length && memory[no];
        }

        void setMemoryFlag(int no, boolean value) {
            if (no >= 0 && no < memory.length) {
                memory[no] = value;
            }
        }

        int getSelectFlag(int no) {
            return no >= 0 && no < select.length ? select[no] : 0;
        }

        void setSelectFlag(int no, int value) {
            if (no >= 0 && no < select.length) {
                select[no] = value;
            }
        }

        // Records that branch branchIndex of select selectNo was taken: one bit per branch.
        void addSelectFlag(int selectNo, int branchIndex) {
            // Example: select 2 holding 1 (branch 0 taken) and branchIndex 2 give 1 | 4 = 5. Only
            // indices 0 to 31 get their own bit, because Java takes the shift distance modulo 32.
            setSelectFlag(selectNo, getSelectFlag(selectNo) | (1 << branchIndex));
        }

        // Makes room for count read marks of a script, keeping those it has.
        void makeKidokuFlag(String script, int count) {
            boolean[] old = kidoku.get(script);
            // The array only grows: a count at or below the current length keeps it, and a larger
            // count copies the old marks over. For example, 3 marks grown to 5 keep [0..2] and add
            // two false entries.
            if (old == null || old.length < count) {
                boolean[] b = new boolean[count];
                if (old != null) {
                    System.arraycopy(old, 0, b, 0, old.length);
                }
                kidoku.put(script, b);
            }
        }

        boolean getKidokuFlag(String script, int no) {
            boolean[] b = kidoku.get(script);
            // An unknown script, or a number past its array, reads as unread.
            return b != null && no < b.length && b[no];
        }

        void setKidokuFlag(String script, int no) {
            // Grows the array to at least no + 1 first, so a number can be marked without an
            // earlier makeKidokuFlag call.
            makeKidokuFlag(script, no + 1);
            kidoku.get(script)[no] = true;
        }

        // one line a script: name:0101…
        byte[] saveKidokuFlags() {
            StringBuilder out = new StringBuilder();
            for (Map.Entry<String, boolean[]> e : kidoku.entrySet()) {
                out.append(e.getKey()).append(':').append(toBits(e.getValue())).append('\n');
            }
            return out.toString().getBytes();
        }

        void loadKidokuFlags(byte[] data) {
            // Replaces all marks rather than merging with those held.
            kidoku.clear();
            for (String line : new String(data).split("\n")) {
                // lastIndexOf lets a script name contain ':', because the bit string never does;
                // "a:b:0110" gives script "a:b" with four marks.
                int p = line.lastIndexOf(':');
                if (p > 0) {
                    // The array is exactly as long as the saved bit string.
                    boolean[] b = new boolean[line.length() - p - 1];
                    fromBits(line.substring(p + 1), b);
                    kidoku.put(line.substring(0, p), b);
                }
            }
        }
    }

    /**
     * The fields hold these defaults until loadBeta sets the keys found in saved data; any key the
     * data lacks keeps its value here.
     */
    class Environment {
        private int bgmVolume = 100;
        private int seVolume = 100;
        private int voiceVolume = 100;
        private int messageSpeed = MesSpeedNormal;
        private int autoSpeed = 50;
        private boolean effectMode = true;
        // false: skipping stops at text never shown
        private boolean skipMode = false;
        private boolean vibrationMode = true;
        private boolean voiceCut = true;
        private boolean voiceMode = true;
        private int storeMode = 0;

        // BGM音量を取得
        int getBGMVolume() {
            return bgmVolume;
        }

        // BGM音量を設定
        void setBGMVolume(int v) {
            bgmVolume = v;
        }

        // SE音量を取得
        int getSEVolume() {
            return seVolume;
        }

        // SE音量を設定
        void setSEVolume(int v) {
            seVolume = v;
        }

        // ボイス音量を取得
        int getVoiceVolume() {
            return voiceVolume;
        }

        // ボイス音量を設定
        void setVoiceVolume(int v) {
            voiceVolume = v;
        }

        // メッセージ速度を取得
        int getMessageSpeed() {
            return messageSpeed;
        }

        // メッセージ速度を設定
        void setMessageSpeed(int v) {
            messageSpeed = v;
        }

        // オート速度を取得
        int getAutoSpeed() {
            return autoSpeed;
        }

        // オート速度を設定
        void setAutoSpeed(int v) {
            autoSpeed = v;
        }

        // エフェクトモードを取得
        boolean getEffectMode() {
            return effectMode;
        }

        // エフェクトモードを設定
        void setEffectMode(boolean v) {
            effectMode = v;
        }

        // スキップモードを取得
        boolean getSkipMode() {
            return skipMode;
        }

        // スキップモードを設定
        void setSkipMode(boolean v) {
            skipMode = v;
        }

        // 振動モードを取得
        boolean getVibrationMode() {
            return vibrationMode;
        }

        // 振動モードを設定
        void setVibrationMode(boolean v) {
            vibrationMode = v;
        }

        // ボイスカットを取得
        boolean getVoiceCut() {
            return voiceCut;
        }

        // ボイスカットを設定
        void setVoiceCut(boolean v) {
            voiceCut = v;
        }

        // ボイスモードを取得
        boolean getVoiceMode() {
            return voiceMode;
        }

        // ボイスモードを設定
        void setVoiceMode(boolean v) {
            voiceMode = v;
        }

        // ストアモードを取得
        int getStoreMode() {
            return storeMode;
        }

        // ストアモードを設定
        void setStoreMode(int v) {
            storeMode = v;
        }

        String getSaveString() {
            // Booleans are written as 1 or 0, and Locale.US keeps the numbers in ASCII digits
            // whatever the device locale. Each setting ends in a newline, so each becomes its own
            // [environment] line for setSaveLine.
            return String.format(Locale.US, "BGMVolume:%d\nSEVolume:%d\nVoiceVolume:%d\nMessageSpeed:%d\nAutoSpeed:%d\n"
                            + "EffectMode:%d\nSkipMode:%d\nVibrationMode:%d\nVoiceCut:%d\nVoiceMode:%d\nStoreMode:%d\n",
                    bgmVolume, seVolume, voiceVolume, messageSpeed, autoSpeed, effectMode ? 1 : 0, skipMode ? 1 : 0,
                    vibrationMode ? 1 : 0, voiceCut ? 1 : 0, voiceMode ? 1 : 0, storeMode);
        }

        void setSaveLine(String line) {
            // Limit 2 splits at the first ':' only. A line with no ':' leaves kv with one element,
            // so kv[1] throws; a non-numeric value throws too, and loadBeta passes both up as
            // damaged data.
            String[] kv = line.split(":", 2);
            int v = Integer.parseInt(kv[1]);
            switch (kv[0]) {
                case "BGMVolume": bgmVolume = v; break;
                case "SEVolume": seVolume = v; break;
                case "VoiceVolume": voiceVolume = v; break;
                case "MessageSpeed": messageSpeed = v; break;
                case "AutoSpeed": autoSpeed = v; break;
                // Any non-zero value reads as true.
                case "EffectMode": effectMode = v != 0; break;
                case "SkipMode": skipMode = v != 0; break;
                case "VibrationMode": vibrationMode = v != 0; break;
                case "VoiceCut": voiceCut = v != 0; break;
                case "VoiceMode": voiceMode = v != 0; break;
                case "StoreMode": storeMode = v; break;
                // An unknown key throws, with the key as the message.
                default: throw new IllegalArgumentException(kv[0]);
            }
        }
    }
}
