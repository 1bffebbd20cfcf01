/*
 * Tests I18n against a copy of the sample configuration in a temporary base that the I18N_PROPERTY
 * system property names. I18n.main loads it once, and HttpContextBridge is pointed at a proxy
 * context whose only working methods read and write the language entry of the shared session map,
 * so session-language calls work without a servlet. The assertions depend on the sample
 * dictionaries having English as the default and Czech as the second language. reset undoes the
 * bridge and the property, then reloads, so later test classes see the default setup.
 */
package com.caltenia.i18n;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.caltenia.xplatform.Conf;
import com.caltenia.xplatform.X2O;
import com.caltenia.xplatform.rpc.HttpContextBridge;

public class I18nTest {

	@TempDir
	static Path base;

	/** The session attributes of a caller, as the RPC servlet's context gives them. */
	static final Map<String, String> session = new HashMap<String, String>();

	@BeforeAll
	static void loadSampleConfiguration() throws Exception {
		// The path is relative to the working directory. Copying it means writes such as
		// custom.xml land in the temporary tree.
		FileUtils.copyDirectory(new File("../cfg"), base.resolve("cfg").toFile());
		System.setProperty(I18n.I18N_PROPERTY, base.toString());
		I18n.main(new String[0]);
		// A new proxy is built on each lookup, but all of them share the static session map, so a
		// language set through one is seen by the next.
		HttpContextBridge.set(() -> (HttpContextBridge.Context) Proxy.newProxyInstance(I18nTest.class.getClassLoader(),
				new Class[] { HttpContextBridge.Context.class }, (proxy, method, args) -> {
					if (method.getName().equals("getLanguage")) {
						return session.get("language");
					}
					if (method.getName().equals("setLanguage")) {
						session.put("language", (String) args[0]);
					}
					return null;
				}));
	}

	@AfterAll
	static void reset() {
		HttpContextBridge.set(null);
		System.clearProperty(I18n.I18N_PROPERTY);
		I18n.reload();
	}

	@Test
	void mainLoadsEveryLanguage() {
		Languages languages = I18n.getLanguages();
		assertEquals(2, languages.languages.length);
		assertEquals("Čeština", languages.languages[1].name);
		assertEquals("en", I18n.getDefaultLanguage());
		assertTrue(I18n.containsTranslation("Visibility", "cs"));
		assertTrue(I18n.containsTranslation("m/s", "en"), "the common dictionary reaches every language");
	}

	@Test
	void translatesWithContextsAndRecordsMissingPhrases() throws Exception {
		I18n i18n = I18n.getInstance();
		assertEquals("Dohlednost", I18n.tr("Visibility", "cs"));
		assertEquals("Směr větru", I18n.tr2("Direction", "wind", "cs"));
		assertEquals("Směr", I18n.tr2("Direction", "sea", "cs"), "an unknown context falls back to the phrase");
		assertEquals("Wind direction", I18n.tr2("Direction", "wind", "de"), "an unknown language falls back to the default");
		// The reverse lookup maps a Czech translation and its context back to the English phrase.
		assertEquals("Direction", I18n.getPhrase("Směr větru", "wind", "cs"));

		i18n.clearMissingPhrases();
		assertEquals("Fog", I18n.tr("Fog", "cs"));
		assertEquals("12.5", I18n.tr("12.5", "cs"));
		// Only "Fog" is recorded; the number 12.5 is passed through without counting as a missing
		// phrase.
		assertEquals(1, i18n.getMissingCount("cs"));
		assertEquals(Collections.singleton("Fog"), i18n.getMissingPhrases("cs"));
		i18n.clearMissingPhrases("cs");
		assertEquals(0, i18n.getMissingCount("cs"));

		Conf.EnumItem item = new Conf.EnumItem("v", "Visibility");
		// A clone made with a language translates the item's value; mapToJS below takes the
		// language from IMS_LANGUAGE_PROPERTY.
		assertEquals("Dohlednost", X2O.clone(item, "cs").value);
		System.setProperty(I18n.IMS_LANGUAGE_PROPERTY, "cs");
		try {
			assertTrue(X2O.mapToJS(item).contains("__x.value=\"Dohlednost\";"));
		} finally {
			System.clearProperty(I18n.IMS_LANGUAGE_PROPERTY);
		}

		// Emptying the phrases leaves untranslated text until reload reads the dictionaries again.
		i18n.clearPhrases();
		assertEquals("Visibility", I18n.tr("Visibility", "cs"));
		I18n.reload();
		assertEquals("Dohlednost", I18n.tr("Visibility", "cs"));
	}

	@Test
	void servesTheSessionLanguageAndEditableDictionaries() throws Exception {
		session.clear();
		// An unknown language is ignored, so nothing is written to the session.
		I18n.setLanguage("xx");
		assertNull(session.get("language"));
		I18n.setLanguage("cs");
		assertEquals("cs", I18n.getLanguage());
		// Index 1 is Czech, matching languages[1] in the first test.
		assertEquals(Integer.valueOf(1), I18n.getLanguages().chosenLanguage);

		JSDictionaryState state = I18n.getCurrentJSDictioState();
		assertEquals("cs", state.lang);
		String json = I18n.getJSDictionary("cs");
		assertTrue(json.contains("\"Direction@wind\":\"Směr větru\""), json);
		assertEquals(64, state.jsonDataHash.length());

		I18n.tr2("Rain", "sky", "cs");
		String template = I18n.getMissingTranslations("cs");
		// A missing phrase with a context is recorded under phrase@context, and the template
		// offers the phrase itself as the value.
		assertTrue(template.contains("key=\"Rain@sky\" value=\"Rain\""), template);

		assertEquals(0, I18n.getEditorDictionaries("cs").get(I18n.EDITOR_CUSTOM_ID).size());
		// The custom dictionary is written to the station's i18n folder and overrides the global
		// translation, which the editor still lists separately; the JS dictionary hash changes
		// with it.
		I18n.putCustomDictionary("cs", Collections.singletonMap("Wind", "Vítr od moře"));
		assertTrue(Files.exists(base.resolve("cfg/station/i18n/cs/custom.xml")));
		assertEquals("Vítr od moře", I18n.tr("Wind", "cs"));
		Map<String, Map<String, String>> editor = I18n.getEditorDictionaries("cs");
		assertEquals("Vítr", editor.get(I18n.EDITOR_GLOBAL_ID).get("Wind"));
		assertEquals("Vítr od moře", editor.get(I18n.EDITOR_CUSTOM_ID).get("Wind"));
		assertNotEquals(state.jsonDataHash, I18n.getCurrentJSDictioState().jsonDataHash);

		I18n.reloadAll();
		// reloadAll reads custom.xml back, so the override survives.
		assertEquals("Vítr od moře", I18n.tr("Wind", "cs"));
		// Clearing the map leaves no language behind for other tests.
		session.clear();
	}
}
