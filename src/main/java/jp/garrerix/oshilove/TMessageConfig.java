/*
 * Holds the message window layout settings: a built-in default plus entries parsed from the
 * "mesconfig" text, each entry inheriting from the one before it. The constructor seeds the list
 * with makeDefault(), joins the loaded lines and reads the array stored under the "mesconfig" key.
 * Each entry copies its parent's mes, name and wait values, then overrides only the keys present,
 * through readParams and the inline wait loop. On a JSON error a toast is shown and entries parsed
 * so far are kept. getConfig() maps an out-of-range index to entry 0.
 */
package jp.garrerix.oshilove;

import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TMessageConfig {
    /**
     * Shadow and Border are bits of MesParam.style and can be combined, for example 3 for both.
     * TMessageCanvasView tests them with &. The Align values are plain values for the separate
     * align field.
     */
    final static int Shadow = 1;
    final static int Border = 2;
    final static int AlignLeft = 0;
    final static int AlignCenter = 1;
    final static int AlignRight = 2;
    final static int Italic = 4;

    static final private String ConfigFilename = "mesconfig";
    class MesParam {
        int image_x;
        int image_y;
        String image_file;
        int rect_x;
        int rect_y;
        int rect_width;
        int rect_height;
        int frame_width;
        int offset_x;       // 文字描画調整
        int offset_y;
        int pitch_x;
        int pitch_y;
        int text_size;
        int ruby_size;
        int ruby_offset;
        int color;
        int shadow_color;
        int border_color;
        int style;
        int align;
        boolean brackets;
        boolean transform;

        /**
         * Copies every field, so an entry starts as an exact copy of its parent before overrides.
         * The image_file String reference is shared, which is harmless because Strings are
         * immutable.
         */
        void set(MesParam src) {
            image_x = src.image_x;
            image_y = src.image_y;
            image_file = src.image_file;
            rect_x = src.rect_x;
            rect_y = src.rect_y;
            rect_width = src.rect_width;
            rect_height = src.rect_height;
            frame_width = src.frame_width;
            offset_x = src.offset_x;
            offset_y = src.offset_y;
            pitch_x = src.pitch_x;
            pitch_y = src.pitch_y;
            text_size = src.text_size;
            ruby_size = src.ruby_size;
            ruby_offset = src.ruby_offset;
            color = src.color;
            shadow_color = src.shadow_color;
            border_color = src.border_color;
            style = src.style;
            align = src.align;
            brackets = src.brackets;
            transform = src.transform;
        }
    }
    class WaitParam {
        int image_x;
        int image_y;
        String image_file;
        int type;
        int count;
        int interval;

        WaitParam() {
        }

        /**
         * Used during inheritance so that editing an entry's wait list never changes the parent's
         * WaitParam objects.
         */
        WaitParam(WaitParam src) {
            image_x = src.image_x;
            image_y = src.image_y;
            image_file = src.image_file;
            type = src.type;
            count = src.count;
            interval = src.interval;
        }

        WaitParam(int image_x, int image_y, String image_file, int type, int count, int interval) {
            this.image_x = image_x;
            this.image_y = image_y;
            this.image_file = image_file;
            this.type = type;
            this.count = count;
            this.interval = interval;
        }
    }

    class Config {
        /**
         * mes and name are final and are filled through set(), never replaced.
         */
        final MesParam mes = new MesParam();
        final MesParam name = new MesParam();
        final List<WaitParam> wait = new ArrayList<>();
        boolean vertical;
        boolean debug_mes_rect_show;
    }

    private Avg avg;

    TMessageConfig(Avg avg) {
        this.avg = avg;
        list.add(makeDefault());

        // When this returns null, parsing is skipped and only the default entry remains.
        List<String> jsonlines = avg.tStorageBeta.loadText(ConfigFilename);
        if (jsonlines != null) {
            StringBuilder json = new StringBuilder();
            for (String line : jsonlines) {
                json.append(line).append('\n');
            }
            try {
                JSONObject root = new JSONObject(json.toString());
                // A missing "mesconfig" key throws here. The catch below then leaves the list
                // holding only the default.
                JSONArray list_array = root.getJSONArray(ConfigFilename);
                for (int list_index = 0; list_index < list_array.length(); list_index++) {
                    JSONObject config_node = list_array.getJSONObject(list_index);
                    // each entry inherits from the previous one
                    Config parent_config = list.get(list.size() - 1);
                    Config config = new Config();

                    config.mes.set(parent_config.mes);
                    config.name.set(parent_config.name);
                    if (config_node.has("mes")) {
                        JSONObject node = config_node.getJSONObject("mes");
                        readParams(config.mes, node);
                    }
                    if (config_node.has("name")) {
                        JSONObject node = config_node.getJSONObject("name");
                        readParams(config.name, node);
                    }
                    for (WaitParam wait_param : parent_config.wait) {
                        config.wait.add(new WaitParam(wait_param));
                    }
                    if (config_node.has("wait")) {
                        JSONArray params = config_node.getJSONArray("wait");
                        for (int wait_index = 0; wait_index < params.length(); wait_index++) {
                            JSONObject node = params.getJSONObject(wait_index);
                            // Wait nodes override inherited waits by position. Example: the parent
                            // has one wait and the JSON gives two, so the first edits the copied
                            // wait and the second appends a new WaitParam. The new one's unset
                            // fields stay 0 and its image_file stays null.
                            WaitParam wait_param = wait_index < config.wait.size() ? config.wait.get(wait_index) : null;
                            if (wait_param == null) {
                                wait_param = new WaitParam();
                                config.wait.add(wait_param);
                            }
                            if (node.has("image_x"))
                                wait_param.image_x = node.getInt("image_x");
                            if (node.has("image_y"))
                                wait_param.image_y = node.getInt("image_y");
                            if (node.has("image_file"))
                                wait_param.image_file = node.getString("image_file");
                            if (node.has("type"))
                                wait_param.type = node.getInt("type");
                            if (node.has("count"))
                                wait_param.count = node.getInt("count");
                            if (node.has("interval"))
                                wait_param.interval = node.getInt("interval");
                        }
                    }
                    // Both flags fall back to the parent's value when the key is absent.
                    config.vertical = config_node.has("vertical") ? config_node.getBoolean("vertical") : parent_config.vertical;
                    config.debug_mes_rect_show = config_node.has("debug_mes_rect_show") ? config_node.getBoolean("debug_mes_rect_show") : parent_config.debug_mes_rect_show ;
                    // An entry is added only after all of its fields parse. If a key has the wrong
                    // type, the failing entry is dropped and earlier entries stay.
                    list.add(config);
                }
            } catch (JSONException e) {
                Toast.makeText(avg, "mesconfig error", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
        // When at least one entry was loaded, the default is dropped, so index 0 becomes the first
        // file entry.
        if (list.size() > 1) {
            list.remove(0);
        }
    }

    private void readParams(MesParam param, JSONObject config) throws JSONException {
        if (config.has("image_x"))
            param.image_x = config.getInt("image_x");
        if (config.has("image_y"))
            param.image_y = config.getInt("image_y");
        if (config.has("image_file"))
            param.image_file = config.getString("image_file");
        if (config.has("rect_x"))
            param.rect_x = config.getInt("rect_x");
        if (config.has("rect_y"))
            param.rect_y = config.getInt("rect_y");
        if (config.has("rect_width"))
            param.rect_width = config.getInt("rect_width");
        if (config.has("rect_height"))
            param.rect_height = config.getInt("rect_height");
        if (config.has("frame_width"))
            param.frame_width = config.getInt("frame_width");
        if (config.has("offset_x"))
            param.offset_x = config.getInt("offset_x");
        if (config.has("offset_y"))
            param.offset_y = config.getInt("offset_y");
        if (config.has("pitch_x"))
            param.pitch_x = config.getInt("pitch_x");
        if (config.has("pitch_y"))
            param.pitch_y = config.getInt("pitch_y");
        if (config.has("text_size"))
            param.text_size = config.getInt("text_size");
        if (config.has("ruby_size"))
            param.ruby_size = config.getInt("ruby_size");
        if (config.has("ruby_offset"))
            param.ruby_offset = config.getInt("ruby_offset");
        // Colors go through getInt, so they are written as the signed 32-bit ARGB int. For
        // example, -1 is opaque white, 0xFFFFFFFF.
        if (config.has("color"))
            param.color = config.getInt("color");
        if (config.has("shadow_color"))
            param.shadow_color = config.getInt("shadow_color");
        if (config.has("border_color"))
            param.border_color = config.getInt("border_color");
        if (config.has("style"))
            param.style = config.getInt("style");
        if (config.has("align")) {
            String str = config.getString("align");
            // Any align string other than "left" or "right", including an empty one, maps to
            // center.
            param.align = ("left".equals(str)) ? AlignLeft : ("right".equals(str)) ? AlignRight : AlignCenter;
        }
        if (config.has("brackets"))
            param.brackets = config.getBoolean("brackets");
        if (config.has("transform"))
            param.transform = config.getBoolean("transform");

    }

    private final List<Config> list = new ArrayList<>();

    Config getConfig(int index) {
        // An index past the end falls back to entry 0. A negative index is passed to get()
        // unchanged.
        return list.get(index >= list.size() ? 0 : index);
    }

    /**
     * The values are in unscaled units and are multiplied by the screen magnification when drawn.
     * mes.align, brackets and transform are not set, so they keep 0 (AlignLeft) and false.
     */
    private Config makeDefault() {
        Config config = new Config();

        config.mes.image_x = 0;
        config.mes.image_y = 360;
        config.mes.image_file = "win_mes0";
        config.mes.rect_x = 100;
        config.mes.rect_y = 60;
        config.mes.rect_width = 700;
        config.mes.rect_height = 160;
        config.mes.frame_width = 640;
        config.mes.offset_x = 0;
        config.mes.offset_y = 0;
        config.mes.pitch_x = 0;
        config.mes.pitch_y = 36;
        config.mes.text_size = 28;
        config.mes.ruby_size = 12;
        config.mes.ruby_offset = 0;
        config.mes.color = 0xFFFFFFFF;
        config.mes.shadow_color = 0xFF300000;
        config.mes.border_color = 0xFF300000;
        config.mes.style = Border;

        // The name window's image_x follows the message rect's x, which is 100 here.
        config.name.image_x = config.mes.rect_x;
        config.name.image_y = 0;
        config.name.image_file = "win_name0";
        config.name.rect_x = 0;
        config.name.rect_y = 12;
        config.name.rect_width = 340;
        config.name.rect_height = 30;
        config.name.frame_width = 160;
        config.name.offset_x = 0;
        config.name.offset_y = 0;
        config.name.pitch_x = 0;
        config.name.pitch_y = 0;
        config.name.text_size = 28;
        config.name.ruby_size = 12;
        config.name.ruby_offset = 0;
        config.name.color = 0xFFFFFFFF;
        config.name.shadow_color = 0xFF300000;
        config.name.border_color = 0xFF300000;
        config.name.style = Border;
        config.name.align = AlignCenter;
        config.name.brackets = false;
        config.name.transform = false;

        // The default wait image is "win_wait0" at (1200, 110) with type 0, count 10 and interval
        // 100.
        config.wait.add(new WaitParam(1200,
                110,
                "win_wait0", 0, 10, 100));

        config.vertical = false;
        config.debug_mes_rect_show = false;

        return config;
    }
}
