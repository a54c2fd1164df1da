package jp.garrerix.oshilove;

/**
 * Script file and line: name is the file loaded now, name2 and counter the point a save resumes.
 */
public class ScriptStatus {
    String name;
    String name2;
    int counter;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName2() {
        return name2;
    }

    public void setName2(String name2) {
        this.name2 = name2;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    // name,name2,counter on one line; a null name is written as an empty field
    public String getSaveString() {
        // Names must not contain ',' or the fields shift on reading.
        return (name == null ? "" : name) + "," + (name2 == null ? "" : name2) + "," + counter;
    }

    public void setSaveString(String s) {
        name = null;
        name2 = null;
        counter = 0;
        // A null string leaves the status cleared: no names and counter 0.
        if (s == null) {
            return;
        }
        // Limit -1 keeps empty fields, so ",,5" still gives three parts. An empty name reads back
        // as null.
        String[] v = s.split(",", -1);
        name = v[0].isEmpty() ? null : v[0];
        if (v.length > 1) {
            name2 = v[1].isEmpty() ? null : v[1];
        }
        if (v.length > 2) {
            counter = TF.strToInt(v[2]);
        }
    }
}
