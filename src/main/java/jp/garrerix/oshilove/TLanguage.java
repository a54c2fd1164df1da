/*
 * Keeps the chosen UI language as an index into langTable, which must stay in the order of the
 * Japanese, English, Hans and Hant constants. The constructor reads the saved index, falls back to
 * the system locale when none is stored, and applies it. changeLocale sets the default Locale and
 * the resource configuration, and saves the index each time. select shows a chooser whose OK
 * button reapplies the locale and then reloads the game's language-dependent parts. getPath gives
 * the file suffix for the current language.
 */
package jp.garrerix.oshilove;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TLanguage {
    static final int Japanese = 0;
    static final int English = 1;
    static final int Hans = 2;  // hans 簡体字
    static final int Hant = 3;  // hant 繁体字
    private static final String PreferencesName = "Language";
    private static final String KeyLanguage = "language";

    /**
     * Pairs a locale with its name in the chooser and the suffix used for language-specific files;
     * Japanese uses an empty suffix.
     */
    private class Lang {
        private Locale locale;
        private String str;
        private String path;
        Lang(Locale locale, String str, String path) {
            this.locale = locale;
            this.str = str;
            this.path = path;
        }
    }

    /**
     * Holds -1 only between load and the system-locale fallback; after construction it is a valid
     * langTable index.
     */
    private int selectedLanguage;
    private Avg avg;
    private Lang langTable[] = {
            new Lang(new Locale(Locale.JAPANESE.getLanguage(), Locale.JAPAN.getCountry()), "日本語", ""),
            new Lang(new Locale(Locale.ENGLISH.getLanguage(), Locale.US.getCountry()), "English", ".en"),
            new Lang(new Locale(Locale.CHINESE.getLanguage(), Locale.CHINA.getCountry()), "简体中文", ".sc"),
            new Lang(new Locale(Locale.CHINESE.getLanguage(), Locale.TAIWAN.getCountry()), "繁體中文", ".tc")
    };

    TLanguage(Avg avg) {
        this.avg = avg;
        load();
        // -1 is the default from load, so this runs only when nothing has been saved before.
        if(selectedLanguage == -1) {
            Locale locale = Locale.getDefault();
            String language = locale.getLanguage();
            if (language.equals(Locale.CHINESE.getLanguage())) {
                String script = locale.getScript();
                // Only an explicit Hant script picks Hant; a Chinese locale with no script falls
                // back to Hans, whatever its country.
                if(script.equals("Hant")) {
                    selectedLanguage = Hant;
                } else {
                    selectedLanguage = Hans;
                }
            } else if (language.equals(Locale.ENGLISH.getLanguage())) {
                selectedLanguage = English;
            } else {
                selectedLanguage = Japanese;
            }
        }
        // Also saves, so a choice taken from the system locale is stored from the first launch on.
        changeLocale();
    }

    void select() {
        String[] val = {langTable[0].str, langTable[1].str, langTable[2].str, langTable[3].str};
        List<Integer> list = new ArrayList<>();
        // A one-element list holds the pending choice, because the lambdas cannot assign a local
        // variable; it starts as the current language.
        list.add(Integer.valueOf(selectedLanguage));
        AlertDialog.Builder builder = new AlertDialog.Builder(avg).
                setSingleChoiceItems(val, selectedLanguage, (dialog, which) -> {
                    list.clear();
                    list.add(which);
                }).setPositiveButton("OK", (dialog, which) -> {
                    if (!list.isEmpty()) {
                        int selectedItem = list.get(0);
                        // Choosing the current language again does nothing, which avoids a restart
                        // of the script.
                        if(selectedItem != selectedLanguage) {
                            selectedLanguage = selectedItem;
                            // The locale is switched before the reload, so font, messages and
                            // billing items are loaded for the new language.
                            changeLocale();
                            callChangeLanguage();
                        }
                    }
                }).setNegativeButton("Cancel", null)
                        .setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void changeLocale() {
        Locale locale = langTable[selectedLanguage].locale;
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        Context context = avg.getBaseContext();
        Resources resources = context.getResources();
        resources.updateConfiguration(config, null);
        save();
    }

    private void callChangeLanguage() {
        avg.loadFont(selectedLanguage);
        avg.tScriptMessage.clear();
        avg.tMessageGamma.loadConfig();
        avg.tBillingItem.changeLanguage();
        // After the language-dependent data is reloaded, the game goes back to the "title" script
        // and restarts script processing.
        avg.tScript.nextScript("title");
        avg.setPhase(TStatus.PScriptStart);
    }

    String getPath() {
        // Returns the suffix for the current language, such as ".en" for English and an empty
        // string for Japanese.
        return langTable[selectedLanguage].path;
    }

    List<String> getPaths() {
        // Suffixes come out in langTable order, so the list index matches the language constants.
        List<String> list = new ArrayList<>();
        for(Lang lang : langTable) {
            list.add(lang.path);
        }
        return list;
    }

    private void save() {
        SharedPreferences prefs = avg.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(KeyLanguage, selectedLanguage);
        edit.apply();
    }

    private void load() {
        SharedPreferences prefs = avg.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE);
        // Returns -1 when no language has been saved yet.
        selectedLanguage = prefs.getInt(KeyLanguage, -1);
    }

    int getSelectedLanguage() {
        return selectedLanguage;
    }

}
