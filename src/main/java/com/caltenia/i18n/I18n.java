/*
 * Keeps per-language phrase dictionaries loaded from XML folders and translates strings against
 * them, with one I18n instance holding the language configuration and a map from language code to
 * Dictionary. reloadLanguage fills that state: it reads the language list from i18n.xml, scans the
 * language, user and common dictionary folders for each language, and swaps the new map in under
 * the instance's lock. The static tr and tr2 helpers pick the current language from a system
 * property, the HTTP context or the default, then call translate or translate2, which look the
 * phrase up, fall back to the input and record misses per language. RPC methods expose language
 * choice, the JSON form of a dictionary, the missing-phrase list and a custom-phrase editor that
 * writes custom.xml and reloads that language. Until a full reload runs with localization enabled,
 * translation returns its input unchanged.
 */
package com.caltenia.i18n;

import com.caltenia.htmlgui.I18nFlex;
import com.caltenia.htmlgui.js.DictioJSGenerator;
import com.caltenia.log.Log;
import com.caltenia.xplatform.X2O;
import com.caltenia.xplatform.XException;
import com.caltenia.xplatform.rpc.HttpContextBridge;
import com.caltenia.xplatform.rpc.RPC;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class I18n {

	/**
	 * Name of the system property that, when set, takes priority over the HTTP context language in
	 * getLanguage(), for every caller in the JVM.
	 */
	public static final String IMS_LANGUAGE_PROPERTY = "IMS_LANGUAGE_PROPERTY";

	/**
	 * Maps a language code, as given by Language.toString(), to its loaded dictionary; reloads
	 * replace the whole map, and every read and write of it here happens while holding the
	 * singleton's monitor.
	 */
	private Map<String, Dictionary> translateMap = new HashMap<String, Dictionary>();
	/**
	 * Configured language list, default index and enabled flag; a full reload replaces the whole
	 * object rather than editing it.
	 */
	private Languages languages;

	/**
	 * System property checked first by reloadLanguage for the project directory; the PROJECTDIR
	 * environment variable is the second choice.
	 */
	public static final String I18N_PROPERTY = "i18nProperty";
	public static final String SOURCE_DICTIO_DIRECTORY = "cfg/i18n";
	public static final String SOURCE_USER_DICTIO_DIRECTORY = "cfg/station/i18n";
	/**
	 * Folder under the dictionary directory whose files are merged into every language, after that
	 * language's own and user files.
	 */
	public static final String COMMON_DICTIO_DIR_NAME = "all";
	public static final String I18N_CONF = "cfg/station/i18n.xml";
	public static final String DICTIO_FILE_NAME = "Dictio";
	public static final String DICTIO_LOG_NAME = "i18n";

	/**
	 * File name, inside the per-language user folder, that putCustomDictionary writes and
	 * getEditorDictionaries reads as the editor's custom set.
	 */
	public static final String CUSTOM_DICTIONARY = "custom.xml";
	public static final String EDITOR_CUSTOM_ID = "custom";
	public static final String EDITOR_GLOBAL_ID = "global";

	private static final String PROJECTDIR_ENV_NAME = "PROJECTDIR";
	/**
	 * These paths are set only by reloadLanguage; getEditorDictionaries and putCustomDictionary
	 * check for null to tell that no reload has run yet.
	 */
	private static String projectDir = null;
	private static String dictioDirectory = null;
	private static String dictioUserDirectory = null;

	private static final I18n singleton;

	protected static final Log log = new Log(DICTIO_LOG_NAME);

	static {
		// Starts with one default language at index 0 and localization disabled, so translate
		// returns its input until reloadLanguage(null) loads an enabled configuration.
		singleton = new I18n();
		synchronized (singleton) {
			singleton.languages = new Languages();

			singleton.languages.languages = new Language[]
					{Languages.DEFAULT_LANGUAGE};
			singleton.languages.defaultLanguage = 0;
			singleton.languages.enabled = false;
		}
	}

	/**
	 * Protected so that the instance built in the static block is the one all static helpers use;
	 * its monitor guards translateMap and languages.
	 */
	protected I18n() {
	}

	public static I18n getInstance() {
		return singleton;
	}

	/**
	 * Copies every entry of addition into source, so on a key clash the addition's value wins and
	 * a warning names both values; the same value again is silent. A null source or addition does
	 * nothing, except that a source with no table first gets an empty TreeMap. Since reloads scan
	 * the language folder, then the user folder, then the common folder, a key in a later folder
	 * replaces the earlier value.
	 */
	protected static void merge(Dictionary source, Dictionary addition, String language) {
		if (source == null) return;
		if (source.translateStr == null) source.translateStr = new TreeMap<String, String>();
		if (addition == null) return;
		if (addition.translateStr == null) return;
		for (Map.Entry<String, String> entry : addition.translateStr.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			String valueOld = source.translateStr.put(key, value);
			if (valueOld != null && !valueOld.equals(value)) {
				log.warning(null, 
						tr("Duplicate key") + " '%s' \n" + 
						tr("in dictionary for language \"%s\"") + ".\n" +
						tr("Old value: '%s'") + ",\n" +
						tr("New value: '%s'") + ".\n" +
						tr("New value will be used."),
						key, language, valueOld, value);
			}
		}
	}

	/**
	 * Create or recreate translate tables.
	 * @param tr Table to store the translation. If it is not empty, old data are preserved.
	 * @param f Path to XML files with translation data.
	 */
	public static void scanFiles(Dictionary tr, File f, String language) {
		// Null arguments return without a log; a path that is not a directory, including one that
		// does not exist, gets only the warning below.
		if (f == null) return;
		if (tr == null) return;
		if (!f.isDirectory()) {
			log.warning(null, tr("Path %s is not directory, omitted."),
					f.getPath());
			return;
		}
		// listFiles gives null when the directory cannot be read, which ends the scan quietly; its
		// order is unspecified, so which of two clashing files wins depends on the file system.
		File[] files = f.listFiles();
		if (files == null) {
			return;
		}
		for (File f1 : files) {
			if (f1 == null)
				continue;
			if (f1.isDirectory()) {
				// Subdirectories are scanned depth first into the same table, so nested XML files
				// count like top-level ones.
				scanFiles(tr, f1, language);
				continue;
			}
			if (!f1.getPath().endsWith(".xml")){
				log.warning("l(1)", tr(
						"Missing .xml suffix, file %s not processed."),
						f1.getPath());
				continue;
			}
			log.note(null, tr("Loading translations from file %s."), 
					f1.getPath());
			try {
				// A parse failure, or content that is not a Dictionary, lands in the catch, is
				// logged and skips only that one file.
				Dictionary newTr = (Dictionary) X2O.mapFromXML(f1);
				merge(tr, newTr, language);
			} catch (Exception e) {
				log.error(null, tr(
						"Cannot load translation data from file %s."), f1.getPath());
				log.error(null, e.toString());
				continue;
			}
		}
	}
	
	/**
	 * Chooses in order the IMS_LANGUAGE_PROPERTY system property, then the language held by
	 * HttpContextBridge, then the configured default.
	 */
	public static String getLanguage() {
        String lng = System.getProperty(IMS_LANGUAGE_PROPERTY);
        if (null == lng) {
            lng = HttpContextBridge.getLanguage();
        }       
		return (lng != null ? lng : getDefaultLanguage());
	}
	
	/**
	 * Reads the session attribute JLIB_LANGUAGE; getSession() creates a session when the request
	 * has none, and any missing value falls back to the default language, not to the system
	 * property or the bridge.
	 */
	public static String getLanguage(HttpServletRequest req) {
	    if (req != null)
	    {
	        HttpSession session = req.getSession();
	        if (session != null) {
	            Object language = session.getAttribute("JLIB_LANGUAGE");
	            if (language != null) {
	                return language.toString();
	            }
	        }
	    }
	    return getDefaultLanguage();
	}

	/**
	 * Indexes the language array with defaultLanguage; the static block sets it to 0 and
	 * reloadLanguage resets any index outside the array to 0.
	 */
	public static String getDefaultLanguage() {
		synchronized (I18n.singleton) {
			return I18n.singleton.languages.languages[
			            I18n.singleton.languages.defaultLanguage].toString();
		}
	}
	
    @RPC(permissions = @RPC.Permission(name = "FreePermission"))
	public static Languages getLanguages() {
		// Builds a fresh Languages that shares the live language array and sets chosenLanguage to
		// the index whose toString() equals the current language; with languages [cs, en] and
		// current language en it is 1, and with no match it stays as the new object holds it.
		Languages ret = new Languages();
		String lang = getLanguage();
		synchronized (I18n.singleton) {
			ret.languages = I18n.singleton.languages.languages;
			ret.defaultLanguage = I18n.singleton.languages.defaultLanguage;
			int j = 0;
			for(Language lng: I18n.singleton.languages.languages) {
				if (lng.toString().equals(lang)) {
					ret.chosenLanguage = j;
					break;
				}
				j++;
			}
			return ret;
		}
	}

    @RPC(permissions = @RPC.Permission(name = "FreePermission"))
	public static void setLanguage(String language) {
	    // Only a code present in the configured list reaches HttpContextBridge; an unknown code is
	    // ignored without a log, and null stands for the default language.
	    Boolean isValidLanguage = false;
		if (language == null) {
			language = getDefaultLanguage();
		}

		synchronized (I18n.singleton) {
	        for (Language lang: I18n.singleton.languages.languages)
	        {
	            if(lang.toString().equals(language))
	            {
	                isValidLanguage = true;
	                break;
	            }
	        }
		}

		if(isValidLanguage)
		{
		     HttpContextBridge.setLanguage(language);
		}
	}

	/**
	 * Return translated string.
	 * @param str string to be translated
	 * @return translated string
	 */
	public static String tr(String str) {
		// Every tr and tr2 overload delegates to the singleton; the ones without a language
		// argument resolve it with getLanguage() on each call, so the result follows the current
		// request or system property.
		String language = getLanguage();
		return singleton.translate(str, language, null);
	}

	/**
	 * Return translated string.
	 * @param str string to be translated
	 * @return translated string
	 */
	public static String tr2(String str, String context) {
		String language = getLanguage();
		// tr2 looks up the phrase with its context first and falls back to the plain phrase, as
		// translate2 does.
		return singleton.translate2(str, context, language, null);
	}

	/**
	 * Return translated string.
	 * @param str string to be translated
	 * @return translated string
	 */
	public static String tr(String str, boolean logIfMissing) {
		String language = getLanguage();
		return singleton.translate(str, language, null, logIfMissing);
	}

	/**
	 * Return translated string.
	 * @param str string to be translated
	 * @return translated string
	 */
	public static String tr2(String str, String context, boolean logIfMissing) {
		String language = getLanguage();
		return singleton.translate2(str, context, language, null, logIfMissing);
	}

	/**
	 * Return translated string.
	 * @param str string to be translated
	 * @return translated string
	 */
	public static String tr(String str, String language) {
		// With an explicit language the system property and the HTTP context are not consulted.
		return singleton.translate(str, language, null);
	}

	/**
	 * Return translated string.
	 * @param str string to be translated
	 * @return translated string
	 */
	public static String tr2(String str, String context, String language) {
		return singleton.translate2(str, context, language, null);
	}

	/**
	 * Return translated string.
	 * @param str string to be translated
	 * @return translated string
	 */
	public static String tr(String str, String language, boolean logIfMissing) {
		return singleton.translate(str, language, null, logIfMissing);
	}

	/**
	 * Return translated string.
	 * @param str string to be translated
	 * @return translated string
	 */
	public static String tr2(String str, String context, String language, boolean logIfMissing) {
		return singleton.translate2(str, context, language, null, logIfMissing);
	}
	
	/**
	 * Return translated string.
	 * @param str string to be translated
	 * @param missingPhrases missing translations
	 * @return translated string
	 */
	public static String tr(String str, String language, Set<String> missingPhrases) {
		// The caller's set collects every phrase not found, numeric ones included, besides the
		// dictionary's own missing list.
		return singleton.translate(str, language, missingPhrases);
	}

	/**
	 * Return translated string.
	 * @param str string to be translated
	 * @param missingPhrases missing translations
	 * @return translated string
	 */
	public static String tr2(String str, String context, String language, Set<String> missingPhrases) {
		return singleton.translate2(str, context, language, missingPhrases);
	}

	/**
	 * Return translated string.
	 * @param str string to be translated
	 * @param missingPhrases missing translation phrases
	 * @return translated string
	 */
	public static String tr(String str, String language, 
			Set<String> missingPhrases, boolean logIfMissing) {
		return singleton.translate(str, language, missingPhrases, logIfMissing);
	}

	/**
	 * Return translated string.
	 * @param str string to be translated
	 * @param missingPhrases missing translation phrases
	 * @return translated string
	 */
	public static String tr2(String str, String context, String language, 
			Set<String> missingPhrases, boolean logIfMissing) {
		return singleton.translate2(str, context, language, missingPhrases, logIfMissing);
	}
	
	public String translate(String str, String language) {
		// Instance overloads without logIfMissing pass true, and those without a set pass null, so
		// misses are then kept only in the dictionary's own list.
		return translate(str, language, (Set<String>) null, true);
	}

	public String translate2(String str, String context, String language) {
		return translate2(str, context, language, (Set<String>) null, true);
	}

	public String translate(String str, String language, boolean logIfMissing) {
		return translate(str, language, (Set<String>) null, logIfMissing);
	}

	public String translate2(String str, String context, String language, boolean logIfMissing) {
		return translate2(str, context, language, (Set<String>) null, logIfMissing);
	}

	public String translate(String str, String language, 
			Set<String> missingPhrases) {
		return translate(str, language, missingPhrases, true);
	}

	public String translate2(String str, String context, String language, 
			Set<String> missingPhrases) {
		return translate2(str, context, language, missingPhrases, true);
	}

	/**
	 * Reverse lookup: turns a translated text plus its context back into the source phrase for the
	 * current language.
	 */
	public static String getPhrase(String translation, String context) {
		String language = getLanguage();
		return singleton.getPhraseForTranslation(translation, context, language);
	}
	
    public static String getPhrase(String translation, String context, String language) {
        return singleton.getPhraseForTranslation(translation, context, language);
    }

    /**
     * Returns null when an argument is null, localization is disabled, the language is null or has
     * no dictionary, or no key matches; unlike translate it never falls back to the default
     * language.
     */
    public String getPhraseForTranslation(final String translation, final String context, final String language) {
        log.note("l(0)", "getPhraseForTranslation started");

        log.note("l(1)", "translation string: %s", translation);
        log.note("l(1)", "context string: %s", context);
        log.note("l(1)", "language string: %s", language);

        String result = null;
        Dictionary translator = null;

        if (translation == null) {
            log.error("l(0)", "Translation is null ! Returning null");
            return result;
        }
        if (context == null) {
            log.error("l(0)", "Context is null ! Returning null");
            return result;
        }

        synchronized (this) {
            if (!this.languages.enabled) {
                log.error("l(0)", "Localization is disabled ! Returning null");
                log.note("l(0)", "getPhraseForTranslation ended");
                return result;
            }

            if (language != null) {
                translator = this.translateMap.get(language);
            }

            if (translator == null) {
                log.error("l(0)", "Translator is null -> There is no language \"%s\"! Returning null", language);
                log.note("l(0)", "getPhraseForTranslation ended");
                return result;
            }

            // Context entries are keyed as phrase@context, so only keys carrying that suffix can
            // match here; plain phrases are never returned.
            result = getKeysByValueWithContext(
                    translator.translateStr, translation, "@" + context);

            if (result == null) {
                log.error("l(0)", "No translation found! Returning null");
            } else {
                log.note("l(0)", "Success translation found, returning original phrase %s", result);
            }
        }
        log.note("l(0)", "getPhraseForTranslation ended");
        return result;
    }

    private static String getKeysByValueWithContext(Map<String, String> map, String translation, String context) {
        return map.entrySet()
                .parallelStream()
                .filter(translationPair -> Objects.equals(translationPair.getValue(), translation))
                .filter(pair -> pair.getKey().endsWith(context))
                .map(pair -> pair.getKey().replace(context, ""))
                .findFirst()
                .orElse(null);
    }

	/**
	 * Counts phrases recorded as missing for one language; zero when the language is null or has
	 * no dictionary, or localization is disabled.
	 */
	public int getMissingCount(String language) {
		if (language == null) return 0;
		synchronized (this) {
			if (!this.languages.enabled) return 0;
			Dictionary translator = this.translateMap.get(language);
			if (translator == null) return 0;
			return translator.missingStr.size();
		}
	}
	
	/**
	 * Returns what X2O.clone gives for the missing set, or null when the language is null or has
	 * no dictionary, localization is disabled, or cloning throws XException.
	 */
	public Set<String> getMissingPhrases(String language) {
		if (language == null) return null;
		synchronized (this) {
			if (!this.languages.enabled) return null;
			Dictionary translator = this.translateMap.get(language);
			if (translator == null) return null;
			try {
				return X2O.clone(translator.missingStr);
			} catch (XException e) {
				return null;
			}
		}
	}

	/**
	 * Emptying the list means translate records and warns about each missing phrase once more on
	 * its next miss.
	 */
	public void clearMissingPhrases(String language) {
		if (language == null) return;
		synchronized (this) {
			if (!this.languages.enabled) return;
			Dictionary translator = this.translateMap.get(language);
			if (translator == null) return;
			translator.missingStr.clear();
		}
	}
	
	/**
	 * Null dictionary entries are skipped; nothing is cleared while localization is disabled.
	 */
	public void clearMissingPhrases() {
		synchronized (this) {
			if (!this.languages.enabled) return;
			for (Map.Entry<String, Dictionary> map: this.translateMap.entrySet()) {
				if (map.getValue() == null)
					continue;
				map.getValue().missingStr.clear();
			}
		}
	}
	
	/**
	 * Drops every dictionary while localization stays enabled, so translate finds none and returns
	 * its input until the next reload.
	 */
	public void clearPhrases() {
		synchronized (this) {
			if (!this.languages.enabled) return;
			this.translateMap.clear();
		}
	}

	/**
	 * Translate string.
	 * If I18n.languages is enabled, use dictionary to translate it.
	 * @param str String to translate
	 * @param language Language string
	 * @return Translated string.
	 */
	public String translate(String str, String language, 
			Set<String> missingPhrases, boolean  logMissingPhrases) {
		boolean logIfMissing = logMissingPhrases;
		Dictionary translator = null;
		String result = null;
		boolean logUnknown = false;
		boolean logMissing = false;

		if (str == null) return null;
		// English requests never log a missing phrase, but the miss is still recorded in the
		// dictionary and in missingPhrases.
		if ("en".equals(language)) logIfMissing = false;
		synchronized (this) {
			// With localization disabled the input comes back as is and no miss list is touched.
			if (!languages.enabled) return str;

			// A language without a dictionary falls back to the default language's dictionary and
			// is logged as unknown rather than as a missing phrase; a null language uses the
			// default without any log.
			if (language != null) {
				translator = translateMap.get(language);
				if (translator == null) {
					translator = translateMap.get(languages.languages[languages.
							defaultLanguage].toString());
					logUnknown = true;
				}
			} else {
				translator = translateMap.get(languages.languages[languages.
						defaultLanguage].toString());
			}
			// With no dictionary even for the default language, strings pass through untranslated
			// and nothing is recorded.
			if (translator == null) {
				result = str;
			} else {
				result = translator.translateStr.get(str);
				if (result == null) {
					boolean missing = false;
					// Strings that parse as a double, such as "42" or "3.5", stay out of the
					// dictionary's missing list, though they are still added to missingPhrases and
					// returned unchanged.
					try {
						Double.valueOf(str);
					} catch (NumberFormatException e) {
						missing = true;
					}
					// A phrase enters the missing list once and only that first entry sets
					// logMissing, so each missing phrase is warned about once until the list is
					// cleared.
					if (missing && !translator.missingStr.contains(str)) {
						translator.missingStr.add(str);
						logMissing = true;
					}
					if (missingPhrases != null) missingPhrases.add(str);
					result = str;
				}
			}
		}

		// Logging runs after the lock is released; the warning text itself passes through tr() and
		// so through translate again.
		if (logUnknown) {
			log.error(null, "Unknown language \"%s\".", language);
		} else if (logMissing && logIfMissing){
			log.warning(null, tr("Language \"%s\": missing translation of string") + 
					"\n<x>\n<key xclass=\"String\">%s</key>" +
					"\n<value xclass=\"String\"></value>\n</x>", language, str);
		}
		
		return result;
	}

	public String translate2(String str, String context, String language, 
			Set<String> missingPhrases, boolean  logMissingPhrases) {
		boolean logIfMissing = logMissingPhrases;
	    if (str == null) return null;
	    // Without a context this is plain translate, so the phrase is looked up with no @ suffix.
	    if (context == null) {
	        return translate(str, language, missingPhrases, logIfMissing);
	    }
	    if ("en".equals(language)) logIfMissing = false;
        Dictionary translator = null;
        boolean logUnknown = false;
        boolean logMissing = false;
        // For "Open" in context "menu" the lookup key is "Open@menu".
        String strAtContext = str + "@" + context;
        String result = null;
                
        synchronized (this) {
            if (!languages.enabled) return str;

            if (language != null) {
                translator = translateMap.get(language);
                if (translator == null) {
                    translator = translateMap.get(languages.languages[languages.
                            defaultLanguage].toString());
                    logUnknown = true;
                }
            } else {
                translator = translateMap.get(languages.languages[languages.
                        defaultLanguage].toString());
            }

            if (translator == null) {
                result = str;
            } else {
                result = translator.translateStr.get(strAtContext);
                if (result == null) {
                    boolean missing = false;
                    try {
                        Double.valueOf(str);
                    } catch (NumberFormatException e) {
                        missing = true;
                    }
                    // The miss is recorded under the context key even when the plain phrase has a
                    // translation, so "Open@menu" can be listed as missing while "Open" is still
                    // translated by the fallback below.
                    if (missing && !translator.missingStr.contains(strAtContext)) {
                        translator.missingStr.add(strAtContext);
                        logMissing = true;
                    }
                    if (missingPhrases != null) {
                        missingPhrases.add(strAtContext);
                    }
                    // Fallback order is phrase@context, then the plain phrase, then the input
                    // itself.
                    result = translator.translateStr.get(str);
                    if (result == null) {
                        result = str;
                    }
                }
            }
        }

        if (logUnknown) {
            log.error(null, "Unknown language \"%s\".", language);
        } else if (logMissing && logIfMissing){
            log.warning(null, tr("Language \"%s\": missing translation of string") + 
                    "\n<x>\n<key xclass=\"String\">%s</key>" +
                    "\n<value xclass=\"String\"></value>\n</x>", language, strAtContext);
        }

        return result;
	}

	public static boolean containsTranslation(String str, String language) {
		return singleton.contains(str, language);
	}
	/**
	 * Checks only the named language's dictionary, with no default-language fallback and no check
	 * of the enabled flag; a null language or one without a dictionary gives false.
	 */
	public boolean contains(String str, String language) {
		Dictionary translator = null;

		synchronized (this) {
			if (language != null) {
				translator = translateMap.get(language);
				if (translator != null) {
					return translator.translateStr.containsKey(str);
				}
			}
			return false;
		}
	}   

    @RPC(permissions = @RPC.Permission(name = "FreePermission"))
	public static JSDictionaryState getCurrentJSDictioState() {
        // Pairs the current language with its dictionary's jsonTranslateStrHash; returns null when
        // no dictionary is loaded for that language, as after a reload with localization disabled.
        log.note("l(4)", "getCurrentJSDictioState");
	    String lang = getLanguage();
	    Dictionary dictionary = null;
	    
	    synchronized (I18n.singleton) {
            dictionary = I18n.singleton.translateMap.get(lang);
        }

        if (lang == null || dictionary == null) {
            log.error(null, "getCurrentJSDictioState: dictionary not found! lang = %s", lang);
            return null;
        }

        JSDictionaryState jsDictionary = new JSDictionaryState();
        jsDictionary.lang = lang;
        jsDictionary.jsonDataHash = dictionary.jsonTranslateStrHash;
        
        return jsDictionary;
    }

    @RPC(permissions = @RPC.Permission(name = "FreePermission"))
    public static String getJSDictionary(String lang)
    {
        // Hands out the JSON text held by the language's dictionary since its last reload, or null
        // when the language has no dictionary.
        log.note("l(3)", "getJSDictionary: lang = %s", lang);
        Dictionary dictionary = null;

        synchronized (I18n.singleton) {
            dictionary = I18n.singleton.translateMap.get(lang);
        }

        if (lang == null || dictionary == null) {
            log.error(null, "getJSDictionary: dictionary not found! lang = %s", lang);
            return null;
        }

        return dictionary.jsonTranslateStr;
    }

    @RPC(
           contentType = "text/xml", 
           rawOutput = true,
            permissions = @RPC.Permission(name = "FreePermission")
    )
    public static String getMissingTranslations(String lang) throws XException {
        // Builds an XML dictionary whose keys are the missing phrases and whose values are those
        // phrases with the context removed; missingStr is nulled so only the table is mapped.
        Dictionary dictionary = new Dictionary();
        dictionary.translateStr = new TreeMap<String, String>();
        dictionary.missingStr = null;

        // A null or unknown language, or disabled localization, gives a null set, and the result
        // is then an empty dictionary.
        Set<String> missingStrings = I18n.singleton.getMissingPhrases(lang);
        if(null != missingStrings)
        {
            for(String missingString : missingStrings)
            {
                String missingValue = missingString;
                // regular phrase
                if(missingValue.indexOf('@') == -1)
                {
                    dictionary.translateStr.put(missingString, missingValue);
                } 
                // dictio phrase
                else
                {
                    // Only a key with exactly one @ is split: "Save@toolbar" gets the value
                    // "Save", while "a@b@c" keeps the whole key as its value.
                    String dictioPhrase[] = missingValue.split("@");
                    if(null != dictioPhrase && dictioPhrase.length == 2)
                    {
                        missingValue = dictioPhrase[0];
                    }
                    dictionary.translateStr.put(missingString, missingValue);
                }
            }
        }

        return X2O.mapToXML(dictionary);
    }

    /**
     * Compares against each Language's language field, while the translation map is keyed by
     * toString().
     */
    private static boolean languageExists(String language){
        return Arrays.stream(I18n.singleton.languages.languages)
                .map(l -> l.language)
                .anyMatch(language::equals);
    }

    @RPC(permissions = @RPC.Permission(name = "FreePermission"))
    public static Map<String, Map<String, String>> getEditorDictionaries(String language) {
        // dictioDirectory is set only by reloadLanguage, so this call fails until a reload has
        // run.
        if (I18n.dictioDirectory == null) {
            log.error(null, "I18n not initialized");
            return null;
        }

        if (!languageExists(language)) {
            log.error(null, "Language %s not configured!", language);
            return null;
        }

        Map<String, Map<String, String>> result = new HashMap<>();

        // The global set is read fresh from the language's own folder only, so entries from the
        // user folder and the common folder are not part of it.
        Dictionary tr = new Dictionary();
        scanFiles(tr, new File(I18n.dictioDirectory, language), language);
        result.put(EDITOR_GLOBAL_ID, tr.translateStr);

        File customCfgFolder = new File(I18n.dictioUserDirectory, language);
        File customCfgFile = new File(customCfgFolder, CUSTOM_DICTIONARY);

        // A missing custom.xml yields an empty custom map, so in that case the editor receives
        // both keys.
        if (customCfgFile.exists()) {
            try {
                Dictionary customTr = (Dictionary) X2O.mapFromXML(customCfgFile);
                result.put(EDITOR_CUSTOM_ID, customTr.translateStr);
            } catch (IOException | XException e) {
                log.error(null, "Error reading custom phrases %s", e.getMessage());
                log.exception("l(5)", e);
            }
        } else {
            result.put(EDITOR_CUSTOM_ID, new HashMap<>());
            log.note(null, "No custom phrases found.");
        }

        log.note(null, "Phrases for language %s loaded into the editor, %d global, %d custom", language,
                result.get(I18n.EDITOR_GLOBAL_ID).size(), result.get(I18n.EDITOR_CUSTOM_ID).size());
        return result;
    }

    @RPC(permissions = @RPC.Permission(name = "FreePermission"))
    public static void putCustomDictionary(String language, Map<String, String> customDictionary){
        if (I18n.dictioUserDirectory == null) {
            log.error(null, "I18n not initialized");
            return;
        }

        if (!languageExists(language)) {
            log.error(null, "Language %s not configured!", language);
            return;
        }

        // This is the user folder that reloads scan after the language folder, so custom phrases
        // replace those entries but can still be replaced by the common folder.
        File customCfgFolder = new File(I18n.dictioUserDirectory, language);

        if (!customCfgFolder.exists()) {
            log.note(null, "User directory %s doesn't exist yet, creating the directory.", customCfgFolder.getName());
            if (!customCfgFolder.mkdirs()) {
                log.error(null, "Unable to create user directory %s", customCfgFolder.getName());
                return;
            }
            log.note(null, "User directory %s sucessfully created.", customCfgFolder.getName());
        }

        // custom.xml is rewritten whole from the given map, so phrases left out of it vanish from
        // the file.
        Dictionary dictionary = new Dictionary();
        dictionary.translateStr.putAll(customDictionary);
        try {
            File customCfgFile = new File(customCfgFolder, CUSTOM_DICTIONARY);
            X2O.mapToXML(customCfgFile, dictionary);
        } catch (IOException | XException e) {
            log.error(null, "Error storing custom phrases %s", e.getMessage());
            log.exception("l(5)", e);
            return;
        }
        log.note(null, "Custom phrases successfully stored.");
        // Reloading just this language puts the new phrases in use without reloading the other
        // dictionaries.
        reload(language);
    }

    @RPC(permissions = @RPC.Permission(name = "FreePermission"))
	public static void reload() {
		// A null language means a full reload, which also re-reads the language configuration.
		I18n.reloadLanguage(null);
	}

    @RPC(permissions = @RPC.Permission(name = "FreePermission"))
    public static void reloadAll() {
       // The dictionaries are reloaded first, then DictioJSGenerator and I18nFlex, in that order.
       log.note(null, "Reloading all dictionaries and key files start");
       reload();
       DictioJSGenerator.reload();
       I18nFlex.reload();
       log.note(null, "Reloading all dictionaries and key files finished");
    }

    @RPC(permissions = @RPC.Permission(name = "FreePermission"))
	public static void reload(String language) {
		I18n.reloadLanguage(language);
	}

	protected static void reloadLanguage(String language) {
		// Everything is built in local maps and published under the singleton's lock at the end,
		// so translate never sees a half-loaded dictionary.
		Map<String, Dictionary> newTranslateMap = new HashMap<>();
		Map<String, Language> newLanguageMap = new HashMap<>();

		// With PROJECTDIR=/opt/app and no i18nProperty, dictionaries come from /opt/app/cfg/i18n
		// and user ones from /opt/app/cfg/station/i18n; with neither set, paths start at "../".
		I18n.projectDir = System.getProperty(I18N_PROPERTY);
		if (I18n.projectDir == null) {
			I18n.projectDir = System.getenv(PROJECTDIR_ENV_NAME);
		}
		if (I18n.projectDir == null) {
			I18n.dictioDirectory = "../" + SOURCE_DICTIO_DIRECTORY;
			I18n.dictioUserDirectory = "../" + SOURCE_USER_DICTIO_DIRECTORY;
        } else {
            I18n.dictioDirectory = I18n.projectDir + "/" + SOURCE_DICTIO_DIRECTORY;
            I18n.dictioUserDirectory = I18n.projectDir + "/" + SOURCE_USER_DICTIO_DIRECTORY;
		}

		File dictioFile = new File(I18n.dictioDirectory);
		File dictioUserFile = new File(I18n.dictioUserDirectory);
		
		String languageFileName = "../" + I18N_CONF;
		if (I18n.projectDir != null) {
			languageFileName = I18n.projectDir + "/" + I18N_CONF;
		}
		
		log.note(null, "------------------------------");

		if (language == null) {
			log.note(null, "Reloading all languages.");
		} else {
			log.note(null, "Reloading language %s.", language);
		}
		
        if (language == null) {
			log.note(null, tr("Initializing languages from file %s."), languageFileName);
			
			Languages llanguages = null;
			// Get languages from the configuration file
			try {
				// Any failure to read i18n.xml leaves llanguages null, which the next step
				// replaces with the default language alone.
				llanguages = (Languages) X2O.mapFromXML(new File(languageFileName));
			} catch (Exception e) {
				log.error(null, "Cannot reload language configuration.");
				log.exception(null, e);
			}

			if (llanguages == null) {
				log.warning(null, "Null language configuration, adding default language \"%s\".",
						Languages.DEFAULT_LANGUAGE);
				llanguages = new Languages();
				llanguages.languages = new Language[]
						{Languages.DEFAULT_LANGUAGE};
				llanguages.defaultLanguage = 0;
			}
			// A null or empty list becomes the default language alone, and null entries are
			// replaced one by one, so after this block the array holds no null.
			if (llanguages.languages == null) {
				log.warning(null, "Empty language configuration, adding default language \"%s\".",
						Languages.DEFAULT_LANGUAGE);
				llanguages.languages = new Language[]
						{Languages.DEFAULT_LANGUAGE};
			} else if (llanguages.languages.length < 1) {
				log.warning(null, "Empty language configuration, adding default language \"%s\".",
						Languages.DEFAULT_LANGUAGE);
				llanguages.languages = new Language[]
						{Languages.DEFAULT_LANGUAGE};
			} else {
				for (int i = 0; i < llanguages.languages.length; i++) {
					if (llanguages.languages[i] != null) continue;					
					log.warning(null, "Language %d not defined, replacing by default \"%s\".", i,
							Languages.DEFAULT_LANGUAGE);
					llanguages.languages[i] = Languages.DEFAULT_LANGUAGE;
				}
			}

			// A missing or out-of-range default index is reset to 0; with three languages, both 3
			// and -1 become 0.
			if (llanguages.defaultLanguage == null) {
				llanguages.defaultLanguage = 0;
				log.warning(null, "Invalid default language configuration" +
						", defining default language \"%s\".", llanguages.languages[0]);
			} else if ((llanguages.defaultLanguage < 0) ||
					(llanguages.defaultLanguage >= llanguages.languages.length)) {
				llanguages.defaultLanguage = 0;
				log.warning(null, "Invalid default language configuration" +
						", defining default language \"%s\".", llanguages.languages[0]);
			} else {
				log.note(null, "Default language is \"%s\".", llanguages.languages[
							llanguages.defaultLanguage]);
			}

			// chosenLanguage is filled in per call by getLanguages, so the stored configuration
			// keeps none.
			llanguages.chosenLanguage = null; 
			
			// An unset enabled flag counts as disabled, and then no dictionary is loaded at all,
			// leaving the new map empty.
			if (llanguages.enabled == null) llanguages.enabled = false;

			if (llanguages.enabled) {
				for (Language l : llanguages.languages) {
					String name = l.toString();
					// Languages with the same toString() are loaded once; the first one in the
					// list wins.
					if (newTranslateMap.get(name) != null) {
						continue;
					}

					log.note(null, tr("Loading language \"%s\" \"%s\"."), l.toString(), l.name);
					Dictionary tr = new Dictionary();

					// Scan order decides overrides in merge: the language folder first, then the
					// user folder when it exists, then the common folder, whose entries replace
					// earlier values for the same key.
					scanFiles(tr, new File(dictioFile, name), l.toString());

					if (dictioUserFile.exists() && new File(dictioUserFile, name).exists()) {
						scanFiles(tr, new File(dictioUserFile, name), l.toString());
					}

					scanFiles(tr, new File(dictioFile, COMMON_DICTIO_DIR_NAME), l.toString());
					// Called after all three scans, so the JSON form is made from the fully merged
					// table.
					tr.addJsonRepresentation();
					newTranslateMap.put(l.toString(), tr);
					newLanguageMap.put(l.toString(), l);
					log.note(null, tr("Translation data for localized version \"%s\" initialized, "
							+ "%s dictionary items."), l, tr.translateStr.size());
				}
			}
	
			// Both fields are swapped together under the lock, so a reader sees either the old
			// pair or the new pair.
			synchronized (I18n.singleton) {
				I18n.singleton.translateMap = newTranslateMap;
				I18n.singleton.languages = llanguages;
			}

		} else {
			// A single-language reload keeps the current configuration, and it does not check the
			// enabled flag; a code not in that configuration ends it with a note.
			Language l;
			synchronized (I18n.singleton) {
				l = I18n.singleton.languages.get(language);
			}
			if (l == null) {
				log.note(null, tr("Unknown language %s, reload failed."), language);
				return;
			}

			String name = l.toString();
			log.note(null, tr("Loading language \"%s\" \"%s\"."), l.toString(), l.name);

			Dictionary tr = new Dictionary();
			scanFiles(tr, new File(dictioFile, name), l.toString());
			// The user folder is scanned here without an existence check; a missing folder only
			// produces scanFiles' not-a-directory warning.
			scanFiles(tr, new File(dictioUserFile, name), l.toString());
			scanFiles(tr, new File(dictioFile, COMMON_DICTIO_DIR_NAME), l.toString());
			tr.addJsonRepresentation();
			log.note(null, tr("Translation data for localized version \"%s\" initialized, "
					+ "%s dictionary items."), l, tr.translateStr.size());

			// The other languages are taken under the same lock that publishes the map, so a
			// concurrent reload of another language is kept.
			synchronized (I18n.singleton) {
				newTranslateMap.putAll(I18n.singleton.translateMap);
				newTranslateMap.put(l.toString(), tr);
				I18n.singleton.translateMap = newTranslateMap;
			}
		}		
	}

	/**
	 * Runs a full reload, then calls ProcessManager.processExit by reflection when that class is
	 * on the class path, and only notes its absence otherwise.
	 */
	public static void main(String[] args) {
		reloadLanguage(null);
		try {
		  Class<?> procMgrClass = Class.forName("com.caltenia.schd.ProcessManager");
		  Method procExitMethod = procMgrClass.getMethod("processExit");
		  procExitMethod.invoke(null);
		}
		catch (ClassNotFoundException e) {
           log.note("l(1)", "Running without scheduler.");
		} catch (Exception e) {
		   log.exception(null, e);
		}
		// The localization log is created only when more than one language is configured.
		synchronized (I18n.singleton) {
			if (I18n.singleton.languages == null) return;
			if (I18n.singleton.languages.languages == null) return;
			if (I18n.singleton.languages.languages.length <= 1) return;
		}
		new Log(DICTIO_LOG_NAME, tr("Localization log"));
	}    
	
}
