/*
 * Checks that Conf.getField builds a field tree for a class from its XCfg annotations, its field
 * types, its static <name>Default constants and an XML file under ../cfg/conf named after the
 * class. Settings refers to Sensor both directly and as a list element. The test also checks that
 * a built tree is cached for later calls, while the permission class is built anew each time.
 */
package com.caltenia.xplatform;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

public class ConfTest {

	@XCfg(label = "Station")
	public static class Settings {
		@XCfg(label = "Station name", order = 1)
		public String name;
		/**
		 * The Default suffix ties this constant to height, which gives that field the default
		 * value "250".
		 */
		public static final Integer heightDefault = 250;
		public Integer height;
		/**
		 * An enum-typed field gets an enumeration restriction listing its constants, and the test
		 * expects COMPOSED as the third of three.
		 */
		public Conf.ConfField.Type kind;
		public Sensor sensor;
		public ArrayList<Sensor> sensors;
	}

	public static class Sensor {
		@XCfg(label = "Sensor id", restriction = @XCfg.Restriction(pattern = "[A-Z]+"))
		public String id;
	}

	@Test
	void buildsFieldTreeFromAnnotationsTypesAndFile() throws Exception {
		// The path is resolved against the working directory; the file contributes labelHint and
		// is deleted in finally.
		Path file = Paths.get("../cfg/conf", Settings.class.getName() + ".xml");
		Files.createDirectories(file.getParent());
		Files.writeString(file, "<x xclass=\"com.caltenia.xplatform.Conf$ConfField\" labelHint=\"From file\"/>");
		try {
			Conf.ConfField field = Conf.getField(Settings.class.getName());
			assertEquals("Station", field.label);
			assertEquals("From file", field.labelHint);
			assertEquals(Conf.ConfField.Type.COMPOSED, field.type);
			assertEquals("Station name", field.fields.get(0).label);
			assertEquals("250", field.fields.get(1).defaultValue);
			assertEquals(3, field.fields.get(2).restriction.enumeration.size());
			assertEquals("COMPOSED", field.fields.get(2).restriction.enumeration.get(2).key);
			assertEquals(Sensor.class.getName(), field.fields.get(3).refId);
			assertEquals(Conf.ConfField.Type.LIST, field.fields.get(4).type);

			Conf.ConfField[] all = Conf.getFields(Settings.class.getName());
			// The result holds Settings and the Sensor class it refers to, so there are two
			// entries and all[1] carries Sensor's pattern restriction.
			assertEquals(2, all.length);
			assertEquals("[A-Z]+", all[1].fields.get(0).restriction.pattern);
			assertSame(field, Conf.getField(Settings.class.getName()), "a configuration is built once");
			String permissions = "com.caltenia.xplatform.rpc.PermissionConfig$Item";
			assertNotSame(Conf.getField(permissions), Conf.getField(permissions), "one with the no-cache flag each time");
		} finally {
			Files.delete(file);
		}
	}
}
