/*
 * Applies the app's language setting to a context's resources. setLanguage checks the requested
 * code against the supported language_values array, builds a Locale, writes it into the resources'
 * configuration and logs the result. A code with a region falls back to its language part if only
 * that part is supported. An unsupported code resets the stored setting to the default, which maps
 * to the device locale captured on first use. A fixed set of right-to-left language codes is also
 * kept here.
 */
package it.torvetro.blipblip.log;

import android.content.Context;
import android.content.res.Configuration;

import it.torvetro.blipblip.R;
import it.torvetro.blipblip.settings.ConfigStore;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class LocaleHelper {

    /**
     * Captured once by getDefaultLocale, so later Locale.setDefault calls do not change what the
     * default setting maps to.
     */
    private static Locale cachedDefaultLocale = null;

    /**
     * Holds old ISO codes such as iw and ji as well, since Java's Locale can report those for
     * Hebrew and Yiddish.
     */
    private static final Set<String> rtlLanguageList;

    static {
        Set<String> rtlLanguages = new HashSet<>();
        rtlLanguages.add("ar"); // arabic
        rtlLanguages.add("dv"); // divehi
        rtlLanguages.add("fa"); // farsi
        rtlLanguages.add("ha"); // hausa
        rtlLanguages.add("he"); // hebrew
        rtlLanguages.add("iw"); // hebrew (deprecated)
        rtlLanguages.add("ji"); // yiddish (deprecated)
        rtlLanguages.add("ps"); // pashto
        rtlLanguages.add("ur"); // urdu
        rtlLanguages.add("yi"); // yiddish

        rtlLanguageList = Collections.unmodifiableSet(rtlLanguages);
    }

    public static boolean isRtlLanguage(String language) {
        return rtlLanguageList.contains(language);
    }

    private static void applyLocale(Context context, Locale locale) {
        Configuration config = new Configuration();
        config.locale = locale;
        context.getResources().updateConfiguration(config, null);
    }

    private static Locale getConfiguredLocale(Context context) {
        return context.getResources().getConfiguration().locale;
    }

    private static Locale resolveLocale(Context context, String lang) {

        String defaultLanguage = context.getString(R.string.default_language_setting);

        // Verify if language is supported
        //
        boolean found = true;
        // found stays true while no exact match has been seen, so here it means "not supported".
        for (String supportedLanguage : context.getResources().getStringArray(R.array.language_values)) {
            if (supportedLanguage.equals(lang)) {
                found = false;
                break;
            }
        }

        // "en_GB" is not listed but "en" is, so lang becomes "en".
        if (found && lang.contains("_")) {
            String[] parts = lang.split("_");
            String shortLanguage = parts[0];
            for (String l : context.getResources().getStringArray(R.array.language_values)) {
                if (l.equals(shortLanguage)) {
                    found = false;
                    lang = shortLanguage;
                    break;
                }
            }
        }

        // The stored setting is overwritten through ConfigStore and the default is used from here
        // on.
        if (found) {
            AppLogger.warn("La", "Unrecognized language value: '" + lang + "'");
            // Reset the setting to the default
            //
            ConfigStore.setString(context, "language", defaultLanguage);
            lang = defaultLanguage;
        }

        Locale locale;
        // The default setting value means "follow the device", taken from the cached default
        // locale.
        if (lang.equals(defaultLanguage)) {
            locale = getDefaultLocale();
        } else if (lang.contains("_")) {
            String[] parts = lang.split("_");
            // parts[1] is used as the country; any later underscore parts are ignored.
            locale = new Locale(parts[0], parts[1]);
        } else {
            locale = new Locale(lang);
        }
        return locale;
    }

    /**
     * Unlike {@link Locale#getDefault()} this initializes the default only once.
     * In other words, if {@link Locale#setDefault(Locale)} is called, this doesn't change.
     *
     */
    public static Locale getDefaultLocale() {
        if (cachedDefaultLocale == null) {
            cachedDefaultLocale = Locale.getDefault();
        }
        return cachedDefaultLocale;
    }

    public static void setLanguage(Context context, String lang) {

        Locale locale = resolveLocale(context, lang);
        applyLocale(context, locale);

        AppLogger.debug("La", "Setting locale: " + locale + ", language: " + lang +
                ", configured: " + getConfiguredLocale(context) +
                ", default: " + getDefaultLocale());
    }


}
