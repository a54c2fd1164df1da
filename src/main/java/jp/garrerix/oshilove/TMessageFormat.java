/*
 * Lays out queued dialogue text as positioned glyph items for a name box and a message box, and
 * builds a plain-text copy for the message log. Callers queue text and per-message overrides
 * (size, colour, position, voices) through setText and the setters, which fill a list of Message
 * records. parse() replays every record from scratch, runs inline bracket commands read by
 * parseCommand, and places each character into nameItem or mesItem through addOneText and addOne.
 * Wrapping uses measured width and Japanese line-break rules (prohibition, linebreak), addRuby
 * hangs ruby on base characters, and makePoint fixes final line heights and positions after each
 * message. setConfig supplies the frame width, pitches and default sizes, and
 * getSaveData/setSaveData round-trip the records as JSON, re-parsing on load.
 */
package jp.garrerix.oshilove;

import android.graphics.Paint;
import android.graphics.Point;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TMessageFormat {
    private Avg avg;
    private Paint paint;
    /**
     * Queued messages in display order. The last entry may have a null original; it only holds
     * settings waiting for the next setText, and parse stops at it.
     */
    private List<Message> messages = new ArrayList<>();
    /**
     * Output of parse: both items are cleared and rebuilt on every parse, so anything added to
     * them directly is lost on the next parse.
     */
    TMessageItem mesItem = new TMessageItem();
    TMessageItem nameItem = new TMessageItem();
    /**
     * One list of voice names per logged message that had voices, rebuilt by parse and passed to
     * the log by setLog.
     */
    private List<List<String>> voiceList = new ArrayList<>();
    private Config config = new Config();
    /**
     * Plain text for the message log, rebuilt at the end of each parse.
     */
    private StringBuilder plainText = new StringBuilder();
    /**
     * plainTextBegin is how many messages the previous parse logged; plainTextCurrent is the index
     * of the message parse is on, and equals the message count once parse ends.
     */
    private int plainTextBegin, plainTextCurrent;

    /**
     * Speed value set by [endnowait] and [delay speed=user], and the start value for every parse;
     * 0 is used for text shown without delay.
     */
    static final int SpeedUser = -1;

    /**
     * Alignment codes for addRuby, chosen by the eruby align parameter; anything unrecognised or
     * missing maps to RubyAlignExpand.
     */
    private static final int RubyAlignLeft = 0;
    private static final int RubyAlignCenter = 1;
    private static final int RubyAlignRight = 2;
    private static final int RubyAlignExpand = 3;

    /**
     * Per-message overrides. Integer.MAX_VALUE in either point coordinate means that coordinate is
     * not set; textSize and rubySize use -1 for keep the current size, 0 for reset to config, and
     * a positive value to set; color 0 means keep.
     */
    private class Message {
        String original = null;
        String filename = null;
        Point point = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE); // 座標指定
        int textSize = -1;
        int rubySize = -1;
        int color = 0;
        boolean append = false;
        List<String> voice = new ArrayList<>();
    }

    /**
     * Message-box layout values. set copies everything except point, so a ParseStatus copy starts
     * with its own point at (0, 0).
     */
    private class CMes {
        final Point point = new Point(0, 0);
        int width, pitchx, pitchy, textSize, rubySize, rubyOffset, color, shadowColor, borderColor;
        void set(CMes mes) {
            width = mes.width;
            pitchx = mes.pitchx;
            pitchy = mes.pitchy;
            textSize = mes.textSize;
            rubySize = mes.rubySize;
            rubyOffset = mes.rubyOffset;
            color = mes.color;
            shadowColor = mes.shadowColor;
            borderColor = mes.borderColor;
        }
    }
    /**
     * Name-box counterpart of CMes; set likewise leaves point alone.
     */
    private class CName {
        final Point point = new Point(0, 0);
        int pitchx, pitchy, textSize, color, shadowColor, borderColor;
        void set(CName name) {
            pitchx = name.pitchx;
            pitchy = name.pitchy;
            textSize = name.textSize;
            color = name.color;
            shadowColor = name.shadowColor;
            borderColor = name.borderColor;
        }
    }
    /**
     * Defaults from setConfig. parse copies them into a fresh ParseStatus and goes back to them
     * when a size is reset with 0.
     */
    private class Config {
        boolean vertical;
        final CMes mes = new CMes();
        final CName name = new CName();
    }

    /**
     * offset is where wrapped and new lines start. c is 0 until the first message character is
     * seen, then the opening bracket or quote that set the indent, or 1 when no indent applies.
     */
    class Indent {
        int offset = 0;
        char c = 0;
    }

    /**
     * State for one parse call. currentItem switches between mesItem and nameItem around 【 and 】;
     * top is true when the next character will be the first on its line; noProhibition turns off
     * line-break rules between [np] and [/np].
     */
    private class ParseStatus {
        final CMes mes = new CMes();
        final CName name = new CName();
        TMessageItem currentItem;
        Point currentPoint;
        int speed = SpeedUser;
        Indent indent = new Indent();
        boolean top = true;
        int plainTextBeginLine = 0;
        boolean noProhibition = false;
    }
    /**
     * index is the position just past the command's closing ']', or the string length if there is
     * none. params holds null for a key written with no value.
     */
    private class ParseCommandResult {
        private int    index = 0;
        private String com = "";
        private Map<String,String> params = new HashMap<>();
    }

    /**
     * The paint uses the engine typeface, so measured pitches match the typeface used to draw the
     * text.
     */
    TMessageFormat(Avg avg) {
        this.avg = avg;
        paint = new Paint();
        paint.setTypeface(avg.typeface);

        clearText();
    }

    private Message getCurrentMessage() {
        return getCurrentMessage(false);
    }
    /**
     * Returns the last message if it has no text yet, or if append is true even when it has text.
     * Otherwise it appends a new record. So setters called after setText start a new pending
     * message instead of changing text already set. The very first record gets point (0, 0), so
     * the first message starts at the origin instead of the unset marker.
     */
    private Message getCurrentMessage(boolean append) {
        Message mes;

        if (messages.isEmpty()) {
            mes = new Message();
            messages.add(mes);
            mes.point.set(0, 0);
        } else {
            mes = messages.get(messages.size() - 1);
        }
        if (!append && (mes.original != null)) {
            mes = new Message();
            messages.add(mes);
        }

        return mes;
    }

    /**
     * Copies the caller's layout config. parse reads every value from here, so call this before
     * parse.
     */
    void setConfig(TMessageConfig.Config config) {
        this.config.mes.width =
                config.mes.frame_width;
        // The usable line width is the frame width minus the x offset; addOneText wraps once the
        // pen x passes it.
        this.config.mes.width -=
                config.mes.offset_x;
        this.config.mes.pitchx =
                config.mes.pitch_x;
        this.config.mes.pitchy =
                config.mes.pitch_y;
        this.config.mes.textSize =
                config.mes.text_size;
        this.config.mes.rubySize =
                config.mes.ruby_size;
        this.config.mes.rubyOffset =
                config.mes.ruby_offset;
        this.config.mes.color =
                config.mes.color;
        this.config.mes.shadowColor =
                config.mes.shadow_color;
        this.config.mes.borderColor =
                config.mes.border_color;

        this.config.name.pitchx =
                config.name.pitch_x;
        this.config.name.pitchy =
                config.name.pitch_y;
        this.config.name.textSize =
                config.name.text_size;
        this.config.name.color =
                config.name.color;
        this.config.name.shadowColor =
                config.name.shadow_color;
        this.config.name.borderColor =
                config.name.border_color;
    }

    /**
     * Drops all messages and output and resets plainTextBegin, so the next parse logs everything
     * from the first message.
     */
    void clearText() {
        plainText.setLength(0);

        messages.clear();
        nameItem.clear();
        mesItem.clear();

        plainTextBegin = 0;
    }

    /**
     * A null mes is ignored, so pending settings stay pending. Otherwise the text fills the
     * pending record or a new one.
     */
    void setText(String mes, String filename, boolean append) {
        if (mes != null) {
            Message m = getCurrentMessage();
            m.original = mes;
            m.filename = filename;
            m.append = append;
        }
    }

    void setText(List<String> mes, String filename, boolean append) {
        if (mes != null) {
            // With append, plainTextBegin goes to 0, so the next parse logs the whole text from
            // the first message instead of only the new part.
            if (append)
                plainTextBegin = 0;
            for (String str : mes) {
                if (str != null) {
                    setText(str, filename, append);
                    // Only the first non-null string carries the append flag; the rest start new
                    // lines as usual.
                    append = false;
                }
            }
        }
    }
    /**
     * Like setRubySize, setColor and the locate methods, this writes to the pending record, so it
     * affects the next text set with setText.
     */
    void setTextSize(int textSize) {
        Message m = getCurrentMessage();
        m.textSize = textSize;
    }
    void setRubySize(int rubySize) {
        Message m = getCurrentMessage();
        m.rubySize = rubySize;
    }
    void setColor(int color) {
        Message m = getCurrentMessage();
        m.color = color;
    }
    /**
     * locatex and locatey set one coordinate and leave the other unset, so parse keeps the running
     * value for it.
     */
    void locate(int x, int y) {
        Message m = getCurrentMessage();
        m.point.set(x, y);
    }
    void locatex(int x) {
        Message m = getCurrentMessage();
        m.point.x = x;
    }
    void locatey(int y) {
        Message m = getCurrentMessage();
        m.point.y = y;
    }
    /**
     * Uses append mode, so the voice joins the message whose text was set last instead of starting
     * a new record.
     */
    void setVoice(String voice) {
        if (voice != null) {
            Message m = getCurrentMessage(true);
            m.voice.add(voice);
        }
    }
    /**
     * Hands the log the text of the last parse, with null instead of an empty voice list.
     */
    void setLog() {
        avg.tlog.set(plainText.toString(), voiceList.isEmpty() ? null : voiceList);
    }

    String getPlainText() {
        return plainText.toString();
    }

    /**
     * Rebuilds all layout and log text from the message list, in order. Each message applies its
     * overrides, resolves its text through tScriptMessage, starts a line, then lays out characters
     * and runs commands. makePoint fixes its lines afterwards.
     */
    void parse() {
        ParseStatus status = new ParseStatus();
        status.mes.set(config.mes);
        status.name.set(config.name);
        status.currentItem  = mesItem;
        // currentPoint is the same object as status.mes.point, so every change to the message pen,
        // from commands or wrapping, also moves the point used for new lines.
        status.currentPoint = status.mes.point;

        int     nameLastLine, mesLastLine;

        nameItem.clear();
        mesItem.clear();

        plainText.setLength(0); // プレーンテキスト
        voiceList.clear();

        plainTextCurrent = 0;

        int groupId = 0;
        String ruby = null;
        for (Message m: messages) {
            // A record with no text only holds settings for a later setText, so it ends the
            // replay.
            if (m.original == null) break;
            // Example: textSize -1 keeps the size left by the previous message or a [font]
            // command, 0 restores config.mes.textSize, and 32 sets 32.
            if     (m.textSize == 0) status.mes.textSize  = config.mes.textSize;
            else if(m.textSize >  0) status.mes.textSize  = m.textSize;

            if     (m.rubySize == 0) status.mes.rubySize  = config.mes.rubySize;
            else if(m.rubySize >  0) status.mes.rubySize  = m.rubySize;

            // A located coordinate replaces the running pen value for this message and all later
            // ones.
            if     (m.point.x != Integer.MAX_VALUE)
                status.mes.point.x = m.point.x;

            if     (m.point.y != Integer.MAX_VALUE)
                status.mes.point.y = m.point.y;
            else if(!mesItem.isItemNoMessage() && !m.append)
                status.mes.point.y += (mesItem.getCurrentLine().maxSize + config.mes.pitchy);

            if (m.color != 0)
                status.mes.color = m.color;

            // The text actually laid out is what tScriptMessage returns for the file and original
            // string, not the stored original.
            String str = avg.tScriptMessage.get(m.filename, m.original);

            // The first message clears the item and starts the first line. Later ones start a new
            // indented line, or for append or a located x a line at the current point with no
            // indent reset.
            if (status.currentItem.items.size() > 0) {
                if (!m.append && m.point.x == Integer.MAX_VALUE) {
                    comNewLine(status.currentPoint, status.indent);
                    status.top = true;
                } else
                    status.currentItem.newLine(status.currentPoint);
            } else {
                status.currentItem.clear(status.currentPoint);
                status.top = true;
            }

            // Line indices before this message's text, so makePoint repositions only the lines
            // this message touched.
            nameLastLine = nameItem.lines.size() - 1;
            mesLastLine = mesItem.lines.size() - 1;

            // Records which mes line the log should start from. Messages at or before
            // plainTextBegin, the count already logged, move the start forward, so appended text
            // is logged alone.
            if (plainTextCurrent <= plainTextBegin)
                status.plainTextBeginLine = mesLastLine;

            // Voices always go into mesItem, but voiceList gets only voices from messages at or
            // after plainTextBegin, so it matches the logged text.
            if (!m.voice.isEmpty()) {
                for (String voice: m.voice)
                    mesItem.addVoice(voice);

                if (plainTextCurrent >= plainTextBegin)
                    voiceList.add(new ArrayList<>(m.voice));
            }

            int index = 0;
            // index moves by one per plain character, by two for a backslash escape, and to just
            // past ']' for a command.
            while (index < str.length()) {
                int nextIndex = index + 1;

                char chr = str.charAt(index);
                // Commands have no glyph; each one only changes parse state or the pen, then the
                // loop continues after the closing ']'.
                if('[' == chr) {
                    ParseCommandResult result = parseCommand(str, nextIndex);
                    index = result.index;

                    if ("r".equals(result.com)) {
                        // [r] moves down by the last line's height, the largest of
                        // config.mes.textSize and the sizes on that line, plus pitchy, then starts
                        // a new line at the indent.
                        status.mes.point.y += (getLineSize(mesItem, mesItem.lines.size() - 1, config.mes.textSize) + config.mes.pitchy);
                        comNewLine(status.currentPoint, status.indent);
                    } else
                    if("np".equals(result.com)) {
                        status.noProhibition = true;

                    } else
                    if("/np".equals(result.com)) {
                        status.noProhibition = false;

                    } else
                    if("font".equals(result.com)) {
                        // Each font parameter applies only if present. size 0 restores the config
                        // size; colours that fail to decode keep the current value; a non-numeric
                        // size, rubysize or rubyoffset throws NumberFormatException out of parse.
                        String s;
                        s = result.params.get("size");
                        if(s != null) {
                            int value = Integer.parseInt(s);
                            status.mes.textSize = (value == 0 ? config.mes.textSize : value);
                        }
                        s = result.params.get("color");
                        if(s != null) {
                            status.mes.color = getColor(s, status.mes.color);
                        }
                        s = result.params.get("shadowcolor");
                        if(s != null) {
                            status.mes.shadowColor = getColor(s, status.mes.shadowColor);
                        }
                        s = result.params.get("bordercolor");
                        // edgecolor is read only when bordercolor is absent.
                        if(s == null)
                            s = result.params.get("edgecolor");
                        if(s != null) {
                            status.mes.borderColor = getColor(s, status.mes.borderColor);
                        }
                        s = result.params.get("rubysize");
                        if(s != null) {
                            status.mes.rubySize = Integer.parseInt(s);
                        }
                        s = result.params.get("rubyoffset");
                        if(s != null) {
                            status.mes.rubyOffset = Integer.parseInt(s);
                        }
                    } else
                    if("ch".equals(result.com)) {
                        // A ch command without text still uses up a group id.
                        String character = result.params.get("text");
                        int speed = status.speed;
                        status.speed = 0;

                        if(character != null) {
                            int start = mesItem.items.size();
                            int last = character.length() - 1;
                            // The whole ch text is drawn with speed 0, and only its last character
                            // gets the saved speed back, so it shows as one unit. Every character
                            // shares groupId as its group id, so a line is never split inside it.
                            for(int i = 0; i <= last; i++) {
                                if(i == last)
                                    status.speed = speed;

                                status.top = addOneText(character.charAt(i), status, groupId, (char)0xffff);
                            }
                            if(ruby != null) {
                                addRuby(status, start, character.length(), ruby, RubyAlignCenter);
                                ruby = null;
                            }
                        }

                        groupId++;
                    } else
                    if("ruby".equals(result.com)) {
                        // Stores a pending ruby that is placed over the next single character or
                        // the next ch text, then cleared.
                        String text = result.params.get("text");

                        if(text != null) {
                            ruby = text;
                        }
                    } else
                    if("eruby".equals(result.com)) {
                        // eruby puts ruby over the whole str text. With cond false the base text
                        // is still shown, but with gid -1 and no ruby, so it may be split across
                        // lines.
                        String text = result.params.get("text");
                        String baseText = result.params.get("str");
                        String align = result.params.get("align");
                        String cond = result.params.get("cond");
                        int rubyAlign = -1;
                        boolean condFlag = true;
                        if(align != null) {
                            if("l".equals(align) || "left".equals(align))
                                rubyAlign = RubyAlignLeft;
                            else if("r".equals(align) || "right".equals(align))
                                rubyAlign = RubyAlignRight;
                            else if("c".equals(align) || "center".equals(align))
                                rubyAlign = RubyAlignCenter;
                            else
                                rubyAlign = RubyAlignExpand;
                        } else {
                            rubyAlign = RubyAlignExpand;
                        }
                        if(cond != null) {
                            // cond is evaluated by the script engine when the text is parsed, so a
                            // layout can change on a later parse.
                            condFlag = avg.tScript.checkExpression(cond);
                        }
                        if(text != null && baseText != null) {
                            // A true cond gives all base characters one group id, which stops
                            // prohibition and linebreak from breaking the line inside them.
                            int gid = (condFlag ? groupId : -1);
                            int start = mesItem.items.size();
                            int last = baseText.length();
                            for(int i = 0; i < last; i++) {
                                status.top = addOneText(baseText.charAt(i), status, gid, (char)0xffff);
                            }
                            if(condFlag) {
                                addRuby(status, start, last, text, rubyAlign);
                                groupId++;
                            }
                            ruby = null;
                        } else if(condFlag && text != null) {
                            ruby = text;
                        }
                    } else
                    if("emb".equals(result.com)) {
                        // The embedded value comes from a local flag; a missing flag adds nothing.
                        // Its characters get no group, and next is 0xffff, so a '"' in it is never
                        // treated as a closing quote.
                        String exp = result.params.get("exp");

                        if(exp != null) {
                            String text = avg.localdata.flags.getLocalFlag(exp);
                            if (text != null) {
                                for (int i = 0; i < text.length(); i++)
                                    status.top = addOneText(text.charAt(i), status, -1, (char)0xffff);
                            }
                        }
                    } else
                    if(("locate").equals(result.com)) {
                        String x = result.params.get("x");
                        String y = result.params.get("y");

                        // A leading '&' is dropped before the value is evaluated as a script
                        // expression, which gives the new pen coordinate.
                        if(x != null)
                            status.mes.point.x = avg.tScript.getExpression(x.charAt(0) == '&' ? x.substring(1) : x);
                        if(y != null)
                            status.mes.point.y = avg.tScript.getExpression(y.charAt(0) == '&' ? y.substring(1) : y);

                        // Relocated text starts a new line at the new pen without resetting x to
                        // the indent.
                        if(x != null || y != null)
                            status.currentItem.newLine(status.currentPoint);
                    } else
                    if("nowait".equals(result.com)) {
                        status.speed = 0;
                    } else
                    if("endnowait".equals(result.com)) {
                        status.speed = SpeedUser;
                    } else
                    if("delay".equals(result.com)) {
                        // A speed value other than user must be an integer; a missing speed
                        // parameter reaches parseInt with null and throws NumberFormatException.
                        String speed = result.params.get("speed");
                        if("user".equals(speed))
                            status.speed = SpeedUser;
                        else
                            status.speed = Integer.parseInt(speed);

                    }
                    // A command never reaches the character code below, even when it is not one of
                    // the names above.
                    continue;
                } else if('\t' == chr) {
                    index = nextIndex;
                    continue;
                }

                // A backslash makes the next character literal, so '[' or 【 after it is shown. A
                // backslash as the last character is shown as itself.
                if(chr == '\\') {
                    nextIndex++;
                    if(nextIndex <= str.length())
                        chr = str.charAt(index + 1);
                    else
                        nextIndex = index + 1;
                }
                index = nextIndex;

                // 【 opens the name box only while both boxes are still empty, so a later 【 is
                // shown as text.
                if('【' == chr && mesItem.isItemNoMessage() && nameItem.isItemNoMessage()) {
                    status.currentItem = nameItem;

                } else if('】' == chr && status.currentItem == nameItem) {
                    status.currentItem = mesItem;

                } else if(status.currentItem == nameItem) {
                    // Name characters use speed 0, no group and no wrapping, and pitchy as the
                    // vertical pitch.
                    addOne(nameItem, chr, status.name.point, status.name.textSize, status.name.color, status.name.shadowColor, status.name.borderColor, status.name.pitchy, 0, -1);

                } else {
                    // A half-width space is dropped when the pen is at the indent start, so a
                    // wrapped or new line never begins with one.
                    if (chr != ' ' || status.mes.point.x != status.indent.offset) {
                        // The next source character, or 0 at the end, lets addOneText tell a
                        // closing '"' from an opening one.
                        status.top = addOneText(chr, status, -1, (index != str.length() ? str.charAt(index) : (char)0));
                        // A pending plain ruby covers only the character just added, centred over
                        // it.
                        if (ruby != null) {
                            addRuby(status, mesItem.items.size() - 1, 1, ruby, RubyAlignCenter);
                            ruby = null;
                        }

                        // Only the first message character in a parse sets the indent, because
                        // status.indent is not reset between messages.
                        if (status.indent.c == 0) {
                            if(chr == '「' || chr == '『' || chr == '（' || chr == '\"') {
                                status.indent.c = chr;
                                // Example: with a name text size of 24, a line starting with 「
                                // indents later lines by 24 and one starting with '"' by 12.
                                status.indent.offset = (chr == '\"' ? status.name.textSize / 2 : status.name.textSize);
                            } else
                                status.indent.c = 1;
                        }
                    }
                }
            }

            // Fix final positions of the lines this message added or continued, with config sizes
            // as the minimum line height.
            if (!nameItem.items.isEmpty())
                makePoint(nameItem, nameLastLine, config.name.textSize);

            if (!mesItem.items.isEmpty())
                makePoint(mesItem, mesLastLine, config.mes.textSize);

            // Counts messages for the plainTextBegin checks above; after the loop it equals the
            // number of messages laid out.
            plainTextCurrent++;
        }

        // メッセージログ構築（平文）
        plainTextBegin = plainTextCurrent;
        // y tracks the previous line's y, so lines that share a y, from append or locate, are
        // joined without a newline.
        int y = -1;
        // The name goes in brackets only when the log starts at the first line. Then y stays -1,
        // so a newline always follows the name.
        if (status.plainTextBeginLine == 0 && (!nameItem.items.isEmpty())) {
            plainText.append('【');
            for (TMessageItem.Item item : nameItem.items) {
                if (item.type == TMessageItem.TypeChr)
                    plainText.append(item.c);
            }
            plainText.append('】');
        } else {
            // Otherwise the first logged line gets a leading newline only if its y is not 0.
            y = 0;
        }
        for (int index = status.plainTextBeginLine; index < mesItem.lines.size(); index++) {
            int _y = mesItem.lines.get(index).point.y;
            // A new row in the log is started when the line's y differs from the previous line's.
            if (y != _y)
                plainText.append('\n');

            boolean top = true;
            Pair<Integer,Integer> pair = mesItem.getBeginEnd(index);
            for (int index2 = pair.first; index2 < pair.second; index2++) {
                TMessageItem.Item item = mesItem.items.get(index2);
                if (item.type == TMessageItem.TypeChr) {
                    // A row whose first character is not at x 0 gets one indent character, but a
                    // continuation on the same y does not.
                    if (top && item.x != 0 && y != _y)
                        plainText.append(getIndentChr(status.indent));
                    plainText.append(item.c);
                    top = false;
                }
            }
            y = _y;
        }
    }

    /**
     * Half-width space for a '"' indent, full-width space for a bracket indent or none.
     */
    private char getIndentChr(Indent indent) {
        return (indent.c == '\"' ? ' ' : '　');
    }

    /**
     * Walks back from index to the nearest character item above min. It returns that item and its
     * index, or index min if none is found; callers check the index is above min before using the
     * item.
     */
    private Pair<TMessageItem.Item ,Integer> getChrBack(TMessageItem mesItem, int min, int index) {
        TMessageItem.Item item = null;

        int i;
        for(i = index; i > min; i--) {
            item = mesItem.items.get(i);
            if (item.type == TMessageItem.TypeChr)
                break;
        }

        return new Pair<>(item, i);
    }

    /**
     * Walks back from index over pairs of adjacent characters to the first place where a line may
     * break. It returns the index of the later character, which begins the new line, or index
     * unchanged if no such place is found above min.
     */
    private int prohibition(TMessageItem mesItem, int min, int index) {
        int i;
        Pair<TMessageItem.Item ,Integer> item2;

        for(i = index; i > min; i = item2.second) {
            Pair<TMessageItem.Item ,Integer> item1
                    = getChrBack(mesItem, min, i);

            item2 = getChrBack(mesItem, min, item1.second - 1);

            // A break is allowed when the later character may start a line, the earlier may end
            // one, and they do not share a group id. gid -1 means no group.
            if(item1.second > min && !isNoTopOfLine(item1.first.c)
            && item2.second > min && !isNoEndOfLine(item2.first.c)
            && (item1.first.gid == -1 || item1.first.gid != item2.first.gid))
                break;
        }

        // If the walk reached min, the whole line would move, so the original position is kept.
        return ((i > min) ? i : index);
    }

    /**
     * Same walk as prohibition, but a break is allowed only where at least one of the two
     * characters is not part of a word made of letters, digits and the punctuation in
     * isNoLineBreak.
     */
    private int linebreak(TMessageItem mesItem, int min, int index) {
        int i = index;
        Pair<TMessageItem.Item ,Integer> item2;
        for(i = index; i > min; i = item2.second) {
            Pair<TMessageItem.Item ,Integer> item1
                    = getChrBack(mesItem, min, i);

            item2 = getChrBack(mesItem, min, item1.second - 1);

            if(item1.second > min // 違う行に送られるのを防ぐ
            && item2.second > min // 範囲外（負）にならないように
            && (!isNoLineBreak(item1.first.c) || !isNoLineBreak(item2.first.c)) // 英単語の途中で改行されるのを防ぐ
            && (item1.first.gid == -1 || item1.first.gid != item2.first.gid))
                break;
        }

        return ((i > min) ? i : index);
    }

    /**
     * Puts every item from index to the end one after another from point, advancing by pitch, and
     * leaves point at the end; used after characters move to a new line.
     */
    private void adjustmentPoint(TMessageItem mesItem, Point point, int index) {
        // 位置再調整
        for (int i = index; i < mesItem.items.size(); i++) {
            TMessageItem.Item item = mesItem.items.get(i);
            if(!config.vertical) {
                item.x = point.x;
                point.x += item.pitch;
            } else {
                item.y = point.y;
                point.y += item.pitch;
            }
        }
    }

    /**
     * Adds one message character and wraps it when it passes the frame width. next is the next
     * source character, which decides whether a '"' that overflows is an opening quote. It returns
     * true only when it wrapped without moving characters back, which marks the next character as
     * a line top.
     */
    private boolean addOneText(char chr, ParseStatus status, int gid, char next) {
        // Defaults to true, so a wrap that leaves the overflowing character on the previous line
        // marks the next character as a line top.
        boolean result = true;

        // The vertical pitch is always config.mes.pitchy, whatever the current text size.
        addOne(mesItem, chr, status.mes.point, status.mes.textSize, status.mes.color, status.mes.shadowColor, status.mes.borderColor, config.mes.pitchy, status.speed, gid);
        // Debug log of each character and the pen x after it.
        LogUtil.log(chr + ":" + status.mes.point.x);

        // 横書きウィンドウから出た
        if(status.mes.point.x > config.mes.width) {
            // comNewLine begins the new line after the character just added, at the indent.
            TMessageItem.Line line1 = mesItem.getCurrentLine();
            comNewLine(status.mes.point, status.indent);
            TMessageItem.Line line2 = mesItem.getCurrentLine();

            // 禁則処理
            if(!status.noProhibition && !isNoTopOfLine(chr) && ('\"' != chr || (next != 0 && next != ' ')) ) {
                // Reached unless rules are off, the character must not start a line, or it is a
                // '"' followed by end of text or a space. In those cases the character stays on
                // the full line, past the width.
                result = false;
                // Steps back so the overflowing character opens the new line, then walks back
                // further to a legal break point.
                line2.begin--;
                line2.begin = prohibition(mesItem, line1.begin, line2.begin);
                line2.begin = linebreak(mesItem, line1.begin, line2.begin);

                // A half- or full-width space left at the start of the new line is removed.
                TMessageItem.Item item = mesItem.items.get(line2.begin);
                if (item.type == TMessageItem.TypeChr) {
                    if (item.c == ' ' || item.c == '　')
                        mesItem.items.remove(line2.begin);
                }

                // Re-places the moved characters from the indent, leaving the pen at the end of
                // the new line.
                adjustmentPoint(mesItem, status.mes.point, line2.begin);
            }
            // Moves the pen down by the previous line's height plus pitch and gives the new line
            // that y.
            status.mes.point.y += (getLineSize(mesItem, mesItem.lines.size() - 2, config.mes.textSize) + config.mes.pitchy);
            line2.point.y = status.mes.point.y;

        // ウィンドウの左端
        } else {
            // No overflow: the next character is never a line top unless the code above sets it.
            result = false;
            if (!status.noProhibition) {
                // The first character of a wrapped line that must not start a line pulls
                // characters back from the line before it, so it needs a previous line.
                if (status.top && (mesItem.lines.size() > 1)) {
                    if (isNoTopOfLine(chr)) {
                        TMessageItem.Line line1 = mesItem.lines.get(mesItem.lines.size() - 2);
                        TMessageItem.Line line2 = mesItem.getCurrentLine();

                        line2.begin--;
                        line2.begin = prohibition(mesItem, line1.begin, line2.begin);
                        line2.begin = linebreak(mesItem, line1.begin, line2.begin);

                        TMessageItem.Item item = mesItem.items.get(line2.begin);
                        if (item.type == TMessageItem.TypeChr) {
                            if (item.c == ' ' || item.c == '　')
                                mesItem.items.remove(line2.begin);
                        }

                        // The moved characters are placed again from the indent start.
                        status.mes.point.x = status.indent.offset;

                        adjustmentPoint(mesItem, status.mes.point, line2.begin);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Adds one glyph at the pen and moves the pen. In horizontal mode the pitch argument is
     * replaced by the glyph's measured width at textSize; in vertical mode the given pitch is used
     * as is. Returns the pitch used.
     */
    private int addOne(TMessageItem item, char chr,  Point point, int textSize, int color, int shadowColor, int borderColor, int pitch, int speed, int gid) {
        int x = point.x;
        int y = point.y;

        if(!config.vertical) {
            paint.setTextSize(textSize);
            // Example: a glyph measuring 23.7 at this size gets pitch 23, since the cast drops the
            // fraction.
            pitch = (int)paint.measureText(String.valueOf(chr), 0, 1);
            point.x += pitch;
        } else {
            point.y += pitch;
        }

        item.addChr(chr, x, y, textSize, color, shadowColor, borderColor, pitch, speed, gid);

        return pitch;
    }

    /**
     * Hangs each ruby glyph on the base character whose centre is nearest to it. The glyph's x is
     * stored relative to that character, so it follows the character when the line is moved.
     */
    private void addRuby(ParseStatus status, int start, int length, String str, int align) {
        int first = start;
        int last  = first + length;
        int baseStrPitch = 0;
        int evenPitch = 0;

        // オリジナルのピッチを計算
        for(int index = first; index < last; index++) {
            // Sum of base pitches, for example 48 for two 24-wide characters.
            TMessageItem.Item item = status.currentItem.items.get(index);
            baseStrPitch += item.pitch;
        }
        // ルビのピッチを計算
        paint.setTextSize(status.mes.rubySize);

        // Width of the ruby text at ruby size. rubyX is the x offset of the next ruby glyph from
        // the first base character.
        int rubyWidth = (int)paint.measureText(str);

        int rubyX;
        // rubyX starts at the offset of the first ruby glyph from the first base character; a
        // negative value lets wide ruby hang past both ends.
        switch (align) {
        case RubyAlignLeft:
        default:
            rubyX = 0;
            evenPitch = 0;
            break;
        case RubyAlignCenter:
            // Example: base 48 and ruby 36 give rubyX 6; base 24 and ruby 36 give -6.
            rubyX = (baseStrPitch - rubyWidth) / 2;
            evenPitch = 0;
            break;
        case RubyAlignRight:
            rubyX = baseStrPitch - rubyWidth;
            evenPitch = 0;
            break;
        case RubyAlignExpand:
            // ルビに均等割りピッチを与える
            if (baseStrPitch > rubyWidth && str.length() > 1) {
                // Example: base 96 with two ruby glyphs gives evenPitch 32, centres at 32 and 64.
                // One glyph, or ruby as wide as the base or wider, falls back to centring.
                evenPitch = baseStrPitch / (str.length() + 1);
                rubyX = evenPitch;
            } else {
                evenPitch = 0;
                rubyX = (baseStrPitch - rubyWidth) / 2;
            }
            break;
        }

        // ルビを割り当てるポイントを計算
        int minDis = 0;
        int r;
        TMessageItem.Item item;
        List<TMessageItem.Item> injectionItem = new ArrayList<>();
        for(int index = 0; index < str.length(); index++) {
            char c = str.charAt(index);

            // ルビの文字幅を計測
            int pitch = (int)paint.measureText(String.valueOf(c));

            // In even mode rubyX is the glyph centre; otherwise it is the left edge, so half the
            // pitch is added.
            int target;
            if (evenPitch > 0) // 均等割り(1文字中央)
                target = rubyX;
            else       // 通常(次文字先頭)
                target = rubyX + pitch / 2;

            // 一番近いポイントを探す
            item    = status.currentItem.items.get(first);
            // old is the first base character's x; base centres are measured from it so they match
            // rubyX.
            int old = item.x;
            for(r = first; r < last; r++) {
                TMessageItem.Item item2 = status.currentItem.items.get(r);
                int pos = item2.x + item2.pitch / 2;
                int dis = Math.abs(pos - old - target);
                // Strict less-than keeps the earlier base character on a tie. Example: two 24-wide
                // bases and three 12-wide glyphs from rubyX 6 go to base 0, 0 (a tie at 12), and
                // 1.
                if (r == first || minDis > dis) {
                    minDis = dis;
                    item = item2;
                }
            }

            // ルビオブジェクトを作成
            if (item.ruby == null)
                item.ruby = new ArrayList<>();

            // x relative to the chosen base: rubyX minus that base's offset from the first, minus
            // half a pitch in even mode to turn a centre into a left edge. In the example above
            // the offsets are 6, 18 and 6.
            TMessageItem.Item item2 = new TMessageItem.Item(TMessageItem.TypeChr, c,
                    rubyX - (item.x - old) - (evenPitch > 0 ? pitch / 2 : 0), 0,
                    status.mes.rubySize, status.mes.color, status.mes.shadowColor,
                    status.mes.borderColor, pitch, 0, -1);

            item.ruby.add(item2);

            // Even mode steps by evenPitch; otherwise glyphs sit side by side.
            rubyX += (evenPitch > 0 ? evenPitch : pitch);
        }
    }

    /**
     * Resets the main-axis coordinate to the indent and starts a new line in mesItem, whichever
     * item is current.
     */
    private void comNewLine(Point p, Indent indent) {
        if(!config.vertical)
            p.x = indent.offset;
        else
            p.y = indent.offset;

        mesItem.newLine(p);
    }

    /**
     * A line runs to the next line's begin, or to the end of items for the last line. The result
     * is at least size.
     */
    private int getLineSize(TMessageItem item, int index, int size) {
        TMessageItem.Line line = item.lines.get(index);

        int max = size;

        // 行文字で一番大きいサイズを取得
        int last = (index < item.lines.size() - 1 ? item.lines.get(index + 1).begin : item.items.size());
        for (int i = line.begin; i < last; i++) {
            TMessageItem.Item item2 = item.items.get(i);
            if (item2.size > max)
                max = item2.size;
        }

        return max;
    }

    /**
     * Sets final positions for lines from first to the last. Horizontal lines are bottom-aligned
     * to their largest glyph, and x starts again from line.point.x, so any earlier x values are
     * replaced.
     */
    private void makePoint(TMessageItem items, int first, int size) {
        int max = items.lines.size();
        // A temporary extra line lets every real line read its end from the next line's begin; it
        // is removed at the end.
        items.newLine();

        for (int r = first; r < max; r++) {
            int w = 0;

            TMessageItem.Line line  = items.lines.get(r);
            TMessageItem.Line line2 = items.lines.get(r + 1);

            line.maxSize = size;
            line.totalSize = 0;

            // 行文字で一番大きいサイズを取得
            for (int i = line.begin; i < line2.begin; i++) {
                TMessageItem.Item item = items.items.get(i);
                if (item.size > line.maxSize)
                    line.maxSize = item.size;
                line.totalSize += item.pitch;
            }

            // 位置再調整
            int x = line.point.x;
            int y = line.point.y;
            for (int i = line.begin; i < line2.begin; i++) {
                TMessageItem.Item item = items.items.get(i);
                if(!config.vertical) {
                    item.x = x;
                    // Example: maxSize 32 and a 24-size glyph give y = line y + 8, so all glyphs
                    // share a baseline.
                    item.y = y + w + line.maxSize - item.size;
                    x += item.pitch;
                } else {
                    item.x = x;
                    item.y = y;
                    y += item.pitch;
                }
            }
        }

        // Removes the extra line added above; max is its index.
        items.lines.remove(max);
    }

    // パース部
    private ParseCommandResult parseCommand(String str, int position) {
        // Reads a command from just after '['. For example `font size=24 color="0xff0000"]` gives
        // com font with size 24 and color 0xff0000, and index just past ']'.
        ParseCommandResult result = new ParseCommandResult();
        result.index = position;

        if (str != null) {
            // Leading spaces and tabs before the name are skipped.
            while (result.index < str.length()) {
                char c = str.charAt(result.index);
                if (c == ' ' || c == '\t') {
                    result.index++;
                } else
                    break;
            }

            int begin = result.index;
            // The name runs to the first space, tab or ']'; if it is empty, com stays "".
            while (result.index < str.length()) {
                char c = str.charAt(result.index);
                if (c == ' ' || c == '\t' || c == ']')
                    break;

                result.index++;
            }
            if (result.index > begin)
                result.com = str.substring(begin, result.index);

            // States: 0 between parameters, 1 in a key, 2 after a key waiting for '=' or another
            // key, 3 after '=', 4 in a value, 5 and 6 inside double or single quotes.
            int state = 0;
            String key = "";

            begin = result.index;
            while (result.index < str.length()) {
                char c = str.charAt(result.index);
                result.index++;
                switch (state) {
                case 0: // スペース検索
                    if (c != ' ' && c != '\t') {
                        if (c == ']')
                            return result;
                        begin = result.index - 1;
                        state = 1;
                    }
                    break;
                case 1: // パラメータ名パース
                    // A key not followed by '=' is stored with a null value, so only a null check
                    // on get tells it apart from an absent key.
                    if (c == ' ' || c == '\t' || c == '=' || c == ']') {
                        key = str.substring(begin, result.index - 1);
                        if (c == '=') {
                            state = 3;
                            begin = result.index;
                        } else if (c == ']') {
                            result.params.put(key, null);
                            return result;
                        } else
                            state = 2;
                    }
                    break;
                case 2: // スペース+次パラメータ検索
                    if (c == '=') {
                        state = 3;
                        begin = result.index;
                    } else if (c == ']') {
                        result.params.put(key, null);
                        return result;
                    } else if (!(c == ' ' || c == '\t')) {
                        result.params.put(key, null);
                        begin = result.index;
                        key = "";
                        state = 1;
                    }
                    break;
                case 3: // 代入検索
                    if (c == ' ' || c == '\t')
                        break;

                    if (c == ']') {
                        result.params.put(key, null);
                        return result;
                    }
                    begin = result.index - 1;
                    state = 4;
                    // 値の先頭文字も代入パースで処理する
                case 4: // 代入パース
                    if (c == ' ' || c == '\t' || c == ']') {
                        String value = str.substring(begin, result.index - 1);
                        int length = value.length();
                        if (length >= 2) {
                            char c1 = value.charAt(0);
                            char c2 = value.charAt(length - 1);
                            // Matching outer quotes are stripped only when they are the first and
                            // last characters; backslashes inside the value are kept.
                            if (c1 == c2 && (c1 == '\"' || c1 == '\'')) {
                                value = value.substring(1, length - 1);
                            }
                        }
                        result.params.put(key, value);

                        if (c == ']')
                            return result;

                        key = "";
                        state = 0;
                        continue;
                    }
                    // A quote switches to quoted mode, where spaces and ']' do not end the value.
                    // A backslash skips the next character so it cannot end the value or quote.
                    if (c == '\"')
                        state = 5;
                    else if (c == '\'')
                        state = 6;
                    else if (c == '\\')
                        result.index++;
                    break;
                case 5: // ダブルクォート文字列内
                    if (c == '\"') {
                        state = 4;
                    } else if (c == '\\') {
                        result.index++;
                    }
                    break;
                case 6: // シングルクォート文字列内
                    if (c == '\'') {
                        state = 4;
                    } else if (c == '\\') {
                        result.index++;
                    }
                    break;
                }
            }

            // Text ended before ']'; a key that is still open is stored with the text read so far.
            if (key.length() > 0)
                result.params.put(key, str.substring(begin, result.index - 1));
        }

        return result;
    }

    /**
     * Long.decode accepts decimal, 0x, # and leading-zero octal forms. An unreadable string
     * returns defVal.
     */
    private static int getColor(String colorStr, int defVal) {
        try{
            long rgb = Long.decode(colorStr).longValue();
            // A value with no alpha byte gets full opacity, for example #ff0000 becomes
            // 0xffff0000. A value that has one, such as 0x80ff0000, is kept as is.
            if(rgb < 0x01000000L)
                rgb = 0xff000000L | rgb;

            return (int)rgb;
        } catch (NumberFormatException e) {
        }

        return defVal;
    }

    /**
     * Saves the raw records, not layout; the unset marker Integer.MAX_VALUE is written as is and
     * read back the same.
     */
    JSONArray getSaveData() throws JSONException {
        JSONArray array = new JSONArray();
        JSONObject obj;

        for (Message mes: messages) {
            obj = new JSONObject();

            obj.put("original", mes.original);
            obj.put("filename", mes.filename);
            obj.put("pointx", mes.point.x);
            obj.put("pointy", mes.point.y);
            obj.put("textSize", mes.textSize);
            obj.put("rubySize", mes.rubySize);
            obj.put("color", mes.color);
            obj.put("append", mes.append);

            JSONArray voice = new JSONArray();
            for (String voiceName: mes.voice) {
                voice.put(voiceName);
            }
            obj.put("voice", voice);

            array.put(obj);
        }

        return array;
    }

    /**
     * Replaces all messages with the saved records and re-lays them out. The log start is reset,
     * so the next log covers the whole text.
     */
    void setSaveData(JSONArray array) throws JSONException {
        clearText();

        for (int index = 0; index < array.length(); index++) {
            JSONObject obj = array.getJSONObject(index);
            Message mes = new Message();

            // getSaveData's put(name, null) leaves the key out, so a missing key reads as null.
            mes.original = obj.optString("original", null);
            mes.filename = obj.optString("filename", null);
            // These keys are required; a missing one throws JSONException and leaves the messages
            // read before it.
            mes.point.x = obj.getInt("pointx");
            mes.point.y = obj.getInt("pointy");
            mes.textSize = obj.getInt("textSize");
            mes.rubySize = obj.getInt("rubySize");
            mes.color = obj.getInt("color");
            mes.append = obj.getBoolean("append");
            mes.color = obj.getInt("color");

            JSONArray voice = obj.getJSONArray("voice");
            for (int i = 0; i < voice.length(); i++)
                mes.voice.add(voice.getString(i));

            messages.add(mes);
        }

        // Output is rebuilt from the restored records, so script state used by cond, locate and
        // emb affects the restored layout.
        parse();
    }

    /**
     * Opening brackets and quotes, which must not be the last character on a line.
     */
    private boolean isNoEndOfLine(char chr) {
        return ('[' == (chr)
             || '(' == (chr)
             || '（' == (chr)
             || '｛' == (chr)
             || '〈' == (chr)
             || '《' == (chr)
             || '「' == (chr)
             || '『' == (chr)
             || '【' == (chr)
             || '‘' == (chr)
             || '“' == (chr)
            );
    }
    /**
     * Digits, Latin letters and word-joining punctuation; a break between two of these would split
     * a word or number.
     */
    private boolean isNoLineBreak(char chr) {
        return (('0' <= (chr) && (chr) <= '9')
             || ('A' <= (chr) && (chr) <= 'Z')
             || ('a' <= (chr) && (chr) <= 'z')
             || '\"' == (chr)
             || '-' == (chr)
             || '.' == (chr)
             || ',' == (chr)
             || '!' == (chr)
             || '?' == (chr)
             || '…' == (chr)
             || '―' == (chr)
            );
    }
    /**
     * Closing brackets, small kana, the long-vowel mark and punctuation, which must not be the
     * first character on a line; addOneText lets these hang past the width instead.
     */
    private boolean isNoTopOfLine(char chr) {
        return (']' == (chr)
             || ')' == (chr)
             || '）' == (chr)
             || '｝' == (chr)
             || '〉' == (chr)
             || '》' == (chr)
             || '」' == (chr)
             || '』' == (chr)
             || '】' == (chr)
             || 'ゝ' == (chr)
             || 'ゞ' == (chr)
             || 'ー' == (chr)
             || '～' == (chr)
             || 'ァ' == (chr)
             || 'ィ' == (chr)
             || 'ゥ' == (chr)
             || 'ェ' == (chr)
             || 'ォ' == (chr)
             || 'ッ' == (chr)
             || 'ャ' == (chr)
             || 'ュ' == (chr)
             || 'ョ' == (chr)
             || 'ヮ' == (chr)
             || 'ヵ' == (chr)
             || 'ヶ' == (chr)
             || 'ぁ' == (chr)
             || 'ぃ' == (chr)
             || 'ぅ' == (chr)
             || 'ぇ' == (chr)
             || 'ぉ' == (chr)
             || 'っ' == (chr)
             || 'ゃ' == (chr)
             || 'ゅ' == (chr)
             || 'ょ' == (chr)
             || 'ゎ' == (chr)
             || '、' == (chr)
             || '。' == (chr)
             || '―' == (chr)
             || '－' == (chr)
             || '…' == (chr)
             || '！' == (chr)
             || '？' == (chr)
             || '♪' == (chr)
             || '.' == (chr)
             || ',' == (chr)
             || '’' == (chr)
             || '”' == (chr)
             || '，' == (chr)
            );
    }
}
