/*
 * Resolves script text of the form @N to entry N of the script's .mes file, loaded through
 * tStorageBeta and cached for the five most recently used script names. A cache hit moves that
 * entry to the front, and a new entry evicts the sixth, oldest one. Text that is not @N, or an
 * index with no entry, is returned unchanged.
 */
package jp.garrerix.oshilove;

import android.util.Pair;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

class TScriptMessage {
    private Avg avg;
    private final List<Pair<String, SparseArray<String>>> messageList;

    TScriptMessage(Avg avg) {
        this.avg = avg;
        messageList = new ArrayList<>();
    }

    String get(String name, String message) {
        if (!message.matches("@[0-9]+")) {
            return message;
        }
        int messageindex = Integer.parseInt(message.substring(1));
        for (int i = 0; i < messageList.size(); i++) {
            Pair<String, SparseArray<String>> o = messageList.get(i);
            if (o.first.equals(name)) {
                if (i != 0) {
                    messageList.remove(o);
                    messageList.add(0, o);
                }
                String s = o.second.get(messageindex);
                return s != null ? s : message;
            }
        }
        // The empty entry is cached before the file is read, so a missing file stays cached as
        // empty and later lookups return the input without reading the file again.
        SparseArray<String> newdata = new SparseArray<>();
        messageList.add(0, new Pair<>(name, newdata));
        if (messageList.size() > 5) {
            messageList.remove(5);
        }
        List<String> messageall = avg.tStorageBeta.loadText("script", name + ".mes");
        if (messageall == null) {
            return message;
        }
        // Each non-empty line not starting with ';' is read as a number, a space, then the text;
        // e.g. "12 Hello" maps 12 to Hello.
        for (String s : messageall) {
            if (s.length() > 0 && s.charAt(0) != ';') {
                int blank = s.indexOf(' ');
                newdata.append(Integer.parseInt(s.substring(0, blank)), s.substring(blank + 1));
            }
        }
        String s = newdata.get(messageindex);
        return s != null ? s : message;
    }

    void clear() {
        messageList.clear();
    }
}
