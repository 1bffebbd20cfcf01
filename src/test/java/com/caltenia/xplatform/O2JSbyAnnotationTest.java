/*
 * Runs O2JSbyAnnotation in a child JVM with the build's class output as working directory, then
 * checks that the same JavaScript constructor was written to three places and that X2O.mapToJS
 * emits calls to it. It also checks that O2JS.main writes a class's default constants as initial
 * values. Finally it checks that process handles a JS file name that has no directory.
 */
package com.caltenia.xplatform;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class O2JSbyAnnotationTest {

	@JS(files = @JS.File(name = "Plain.js"))
	public static class Plain {
		public String name;
	}

	@Test
	void writesJavaScriptClassesOfAnnotatedClasses() throws Exception {
		// started as the README does: in the build's class output, scanning ./com
		Path js = Paths.get("../tomcat/webapps/ims/js/Conf$EnumItem.js");
		// The file is deleted first, so reading it later proves this run wrote it.
		Files.deleteIfExists(js);
		// The child uses this JVM's java executable and classpath; its working directory decides
		// where the relative output paths land.
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), O2JSbyAnnotation.class.getName())
				.directory(new File("../classes")).inheritIO().start();
		// waitFor returns false if the child is still running after 120 seconds.
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		String text = Files.readString(js);
		assertEquals(text, Files.readString(Paths.get("../classes/com/caltenia/xplatform/Conf$EnumItem.js")));
		assertEquals(text, Files.readString(Paths.get("../tomcat/webapps/ims/js/ims/gis/Conf$EnumItem.js")));
		assertTrue(text.startsWith("function com_caltenia_xplatform_Conf_EnumItem() {\n\tthis.key = null;"), text);
		assertTrue(X2O.mapToJS(new Conf.EnumItem("k")).contains("new com_caltenia_xplatform_Conf_EnumItem()"));

		O2JS.main(new String[] { ConfTest.Settings.class.getName() });
		// The output path follows the class's package relative to the test's working directory,
		// and heightDefault becomes the initial value of height.
		assertTrue(Files.readString(Paths.get("com/caltenia/xplatform/ConfTest$Settings.js")).contains("\tthis.height = 250;\n"));

		Files.deleteIfExists(Paths.get("Plain.js"));
		O2JSbyAnnotation.process(Plain.class.getName());
		assertTrue(Files.exists(Paths.get("Plain.js")), "a destination without a directory");
	}
}
