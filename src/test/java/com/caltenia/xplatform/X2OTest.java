/*
 * Round-trips an object graph through X2O: writing XML, reading it back from strings, readers,
 * streams, files and documents, and comparing the result with X2O.assertEquals. Further tests
 * cover include processing instructions, XSLT, field upgrades, saving and compacting or
 * normalizing documents, cloning, defaults, JavaScript output, and string and date coding.
 * holder() builds a fixture where each field exercises one mapping feature: CDATA text, an
 * element-valued Double, NoMap fields, a null list entry, a map, an array, a Date, an enum and a
 * subclass instance.
 */
package com.caltenia.xplatform;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class X2OTest {

	public enum Color { RED, GREEN }

	public static class Item {
		public String name;
		public Integer n;

		public Item() {
		}

		Item(String name, int n) {
			this.name = name;
			this.n = n;
		}
	}

	public static class SpecialItem extends Item {
		public Boolean flag = true;
	}

	/**
	 * initialized is excluded from mapping, so after a read it can only be true because the reader
	 * called xInitialize.
	 */
	public static class Holder implements XInitializable {
		public String title;
		@CDATAString
		public String text;
		@AsElement
		public Double value;
		@NoMap
		public String secret;
		@NoMap
		public boolean initialized;
		public ArrayList<Item> items;
		public TreeMap<String, Integer> counts;
		public Item[] array;
		public Date when;
		public Color color;
		public Item sub;

		@Override
		public void xInitialize() {
			initialized = true;
		}
	}

	/** Written as the item it stands for. */
	public static class ItemRef implements CustomXmlMappable {
		@Override
		public Object getXmlMappable() {
			return new Item("referenced", 2);
		}
	}

	static Holder holder() {
		Holder h = new Holder();
		h.title = "a \"title\" <x>";
		h.text = "line 1\nline 2 & more";
		h.value = 2.5;
		h.secret = "hidden";
		// The null middle entry is written as xclass="null" and must come back as null at index 1.
		h.items = new ArrayList<Item>(Arrays.asList(new Item("one", 1), null, new Item("three", 3)));
		h.counts = new TreeMap<String, Integer>();
		h.counts.put("a", 1);
		h.counts.put("b", 2);
		h.array = new Item[] { new Item("arr", 7) };
		h.when = new Date(1700000000123L);
		h.color = Color.GREEN;
		// sub is declared as Item but holds a SpecialItem, so an xclass attribute naming the
		// subclass has to be written.
		h.sub = new SpecialItem();
		h.sub.name = "special";
		return h;
	}

	@Test
	void mapsObjectGraphToXmlAndBack(@TempDir Path dir) throws Exception {
		Holder h = holder();
		String xml = X2O.mapToXML(h);
		assertTrue(xml.contains("<![CDATA[line 1\nline 2 & more]]>"), xml);
		assertTrue(xml.contains("color=\"GREEN\""), xml);
		assertTrue(xml.contains("xclass=\"com.caltenia.xplatform.X2OTest$SpecialItem\""), xml);
		assertTrue(xml.contains("xclass=\"null\""), xml);
		assertTrue(xml.contains("<value>2.5</value>"), xml);
		assertFalse(xml.contains("hidden"), xml);

		File file = dir.resolve("h.xml").toFile();
		X2O.mapToXML(file, h);
		// Every read path must rebuild an equal graph, so the loop below applies the same checks
		// to each one.
		Object[] read = {
			X2O.mapFromXML(xml),
			X2O.mapFromXML(new StringReader(X2O.mapToCompactXML(h))),
			X2O.mapFromXML(new ByteArrayInputStream(X2O.mapToNormalizedXML(h).getBytes(StandardCharsets.UTF_8))),
			X2O.mapFromXML(file),
			X2O.mapFromXML(X2O.mapToDocument(h)) };
		for (Object o : read) {
			Holder back = (Holder) o;
			assertTrue(back.initialized);
			assertNull(back.secret);
			assertNull(back.items.get(1));
			assertEquals(SpecialItem.class, back.sub.getClass());
			assertEquals(Color.GREEN, back.color);
			assertEquals("line 1\nline 2 & more", back.text);
			// secret is not mapped, so it is cleared on the original before the whole graph is
			// compared; repeating this on later passes changes nothing.
			h.secret = null;
			X2O.assertEquals(h, back);
		}

		Item referenced = (Item) X2O.mapFromXML(X2O.mapToXML(new ItemRef()));
		assertEquals("referenced", referenced.name);

		XException e = assertThrows(XException.class,
				() -> X2O.mapFromXML("<x xclass=\"" + Holder.class.getName() + "\"><items><x/><x xclass=\"no.such.Type\"/></items></x>"));
		assertTrue(e.getMessage().contains("Path=[x, items, 1]"), e.getMessage());
	}

	public static class Versioned {
		public String name;
		@XUpgrade
		public String oldName;

		/**
		 * This is called with the element as read; when no name child exists, name is derived from
		 * oldName, so oldName="legacy" yields "was legacy".
		 */
		public static void xUpgrade(XUpgrade.Xml xml) {
			if (xml.element.getChild("name") == null) {
				xml.element.addContent(new org.jdom.Element("name").setText("was " + xml.element.getChildText("oldName")));
			}
		}
	}

	@Test
	void loadsXmlWithIncludesXsltAndUpgrades(@TempDir Path dir) throws Exception {
		Path part = dir.resolve("part.xml");
		Files.writeString(part, "<x xclass=\"" + Holder.class.getName() + "\" title=\"from part\"><items><x name=\"p1\" n=\"1\"/><x name=\"p2\" n=\"2\"/></items></x>");
		Path xsl = dir.resolve("up.xsl");
		Files.writeString(xsl, "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:template match=\"/\"><name><xsl:value-of select=\"translate(.,'abcdefghijklmnopqrstuvwxyz','ABCDEFGHIJKLMNOPQRSTUVWXYZ')\"/></name></xsl:template>"
				+ "</xsl:stylesheet>");
		// Four include forms are tested: path items/2 picks the second item (p2) as sub, xpath
		// copies both items, xslt uppercases the title, and a missing file falls back to
		// defaultValue.
		String xml = "<x xclass=\"" + Holder.class.getName() + "\">"
				+ "<?include href=\"" + part + "\" path=\"items/2\" name=\"sub\" xclass=\"" + Item.class.getName() + "\"?>"
				+ "<items><?include href=\"" + part + "\" xpath=\"/x/items/x\"?></items>"
				+ "<?include href=\"" + part + "\" xpath=\"/x/title\" xslt=\"" + xsl + "\" name=\"title\"?>"
				+ "<?include href=\"" + dir.resolve("missing.xml") + "\" name=\"text\" defaultValue=\"fallback\"?>"
				+ "</x>";
		Holder h = (Holder) X2O.mapFromXML(X2O.loadXML(xml));
		assertEquals("p2", h.sub.name);
		assertEquals(2, h.items.size());
		assertEquals(Integer.valueOf(1), h.items.get(0).n);
		// part.xml holds the title as an attribute, yet /x/title finds it, because loaded
		// documents are in element form with a child per value, as the last assertion of this test
		// shows.
		assertEquals("FROM PART", h.title);
		assertEquals("fallback", h.text);
		// Without a defaultValue, including a missing file throws XException.
		assertThrows(XException.class, () -> X2O.loadXML("<x><?include href=\"" + dir.resolve("missing.xml") + "\"?></x>"));

		String stylesheet = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:param name=\"who\"/><xsl:template match=\"/\"><x xclass=\"" + Item.class.getName() + "\" n=\"5\">"
				+ "<name><xsl:value-of select=\"$who\"/></name></x></xsl:template></xsl:stylesheet>";
		Map<String, String> params = Collections.singletonMap("who", "station");
		Path xslFile = dir.resolve("s.xml");
		Files.writeString(xslFile, stylesheet);
		// The file is itself a stylesheet; the params map sets who, and the transformed output is
		// mapped to an Item.
		Item item = (Item) X2O.mapFromXMLFile(xslFile.toString(), params);
		assertEquals("station", item.name);
		assertEquals(Integer.valueOf(5), item.n);
		// The stylesheet uppercases the string value of the whole element-form document, giving
		// p1, 1, p2, 2 and the title in document order: P11P22FROM PART.
		assertEquals("<name>P11P22FROM PART</name>", X2O.transformXML(dir.resolve("part.xml").toString(), xsl.toString()).trim());

		Versioned v = (Versioned) X2O.mapFromXML("<x xclass=\"" + Versioned.class.getName() + "\" oldName=\"legacy\"/>");
		assertEquals("was legacy", v.name);
		assertNull(((Versioned) X2O.mapFromXML("<x xclass=\"" + Versioned.class.getName() + "\" name=\"n\"/>")).oldName);

		Document doc = X2O.loadXMLFile(part.toString());
		assertEquals("Integer", doc.getRootElement().getChild("items").getChild("x").getChild("n").getAttributeValue("xclass"));
	}

	@Test
	void savesAndCompactsDocuments(@TempDir Path dir) throws Exception {
		Document doc = X2O.mapToDocument(holder());
		assertNotNull(doc.getRootElement().getChild("title"));
		// saveXML turns simple values into attributes, so title moves onto the root element in the
		// saved text.
		String compact = X2O.saveXML(doc);
		assertTrue(compact.startsWith("<x xclass=\"" + Holder.class.getName() + "\" title="), compact);
		// The document still has its title element, which shows that saving compacted a copy.
		assertNotNull(doc.getRootElement().getChild("title"), "saving compacts a copy");
		assertTrue(X2O.saveXML(doc, false).contains("<title xclass=\"String\">"));

		StringWriter w = new StringWriter();
		X2O.saveXML(w, doc);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		X2O.saveXML(os, doc);
		File f = dir.resolve("d.xml").toFile();
		X2O.saveXML(f, doc);
		assertEquals(compact, w.toString());
		assertEquals(compact, os.toString(StandardCharsets.UTF_8));
		assertEquals(compact, Files.readString(f.toPath()));

		// compactDocument works in place and removes the title child.
		X2O.compactDocument(doc);
		assertNull(doc.getRootElement().getChild("title"));
		X2O.normalizeDocument(doc);
		// Normalizing restores child elements with their xclass, including the enum's class name.
		assertEquals("Integer", doc.getRootElement().getChild("array").getChild("x").getChild("n").getAttributeValue("xclass"));
		assertEquals("com.caltenia.xplatform.X2OTest$Color", doc.getRootElement().getChild("color").getAttributeValue("xclass"));
		X2O.assertEquals(X2O.mapFromXML(doc), X2O.mapFromXML(X2O.loadXML(compact)));

		Document compacted = X2O.compactDocument(X2O.mapToDocument(holder()));
		// The document from mapToDocument carries class attributes on its elements; compacting it
		// must give the same text as saveXML.
		assertEquals(compact, X2O.saveXML(compacted), "elements without their class, compacted again");
	}

	/**
	 * setDefaults fills a null n from nDefault (42) but leaves name alone because it is already
	 * "set"; normalize stores whatever tag it is handed.
	 */
	public static class Defaults implements Normalizable {
		public static final Integer nDefault = 42;
		public static final String nameDefault = "unnamed";
		public Integer n;
		public String name = "set";
		public Object tag;

		@Override
		public void normalize(Object tag) {
			this.tag = tag;
		}
	}

	@Test
	void clonesComparesAndSetsDefaults() throws Exception {
		Holder h = holder();
		Holder copy = X2O.clone(h);
		// The clone has its own list, so changing an item in it leaves the original unchanged.
		assertNotSame(h.items, copy.items);
		assertTrue(X2O.equals(h, copy));
		copy.items.get(2).n = 4;
		assertFalse(X2O.equals(h, copy));
		NotEqualException e = assertThrows(NotEqualException.class, () -> X2O.assertEquals(h, copy));
		// The message names the differing field's path; list indexes are zero-based, so the third
		// item is index 2.
		assertTrue(e.getMessage().contains("[x, items, 2, n]"), e.getMessage());

		Defaults d = new Defaults();
		X2O.setDefaults(d);
		assertEquals(Integer.valueOf(42), d.n);
		assertEquals("set", d.name);

		List<Object> list = new ArrayList<Object>(Arrays.asList(new Defaults(), "text"));
		// Normalizable elements get the tag, and the plain string in the list is passed over
		// without an error.
		X2O.normalize(list, "tag");
		assertEquals("tag", ((Defaults) list.get(0)).tag);
	}

	@Test
	void mapsToJavaScript() throws Exception {
		Item item = new Item("say \"hi\"\n", 3);
		String js = X2O.mapToJS(item);
		// The quotes and the newline in name are escaped inside the JavaScript string literal.
		assertEquals("__x=new com_caltenia_xplatform_X2OTest_Item();\n__x.name=\"say \\\"hi\\\"\\n\";\n__x.n=3;\n__x;", js);

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("list", Arrays.asList(1, "b", null));
		map.put("color", Color.RED);
		// A TreeMap fixes the key order of the output; enums are written by name and nulls as
		// null.
		assertEquals("{\n \"color\":\"RED\",\n \"list\":[1,\"b\",null]\n}", X2O.mapToPlainJS(new TreeMap<String, Object>(map)));
		assertTrue(X2O.mapToJS(new Item[] { item }).contains("__x[0]=new com_caltenia_xplatform_X2OTest_Item();"));
	}

	@Test
	void codesStringsAndDates() throws Exception {
		String raw = "tab\there\\ new\nline";
		// Tab, backslash and newline become two-character escapes, and decodeString reverses them.
		assertEquals("tab\\there\\\\ new\\nline", X2O.codeString(raw));
		assertEquals(raw, X2O.decodeString(X2O.codeString(raw)));
		String text = "a<b & \"c\" 'd'";
		// <, & and " are escaped but the apostrophe is not; unescaping still accepts &apos;, and a
		// lone & is left as it is.
		assertEquals("a&lt;b &amp; &quot;c&quot; 'd'", X2O.xmlEscapeString(text));
		assertEquals(text, X2O.xmlUnescapeString(X2O.xmlEscapeString(text)));
		assertEquals("it's &", X2O.xmlUnescapeString("it&apos;s &"));
		assertEquals("2023-11-14T22:13:20.123", X2O.codeDate(1700000000123L));
		// decodeDate reads back the format that codeDate produces, down to the milliseconds.
		assertEquals(new Date(1700000000123L), X2O.decodeDate("2023-11-14T22:13:20.123"));
		// A date in another layout is rejected with a ParseException.
		assertThrows(java.text.ParseException.class, () -> X2O.decodeDate("14.11.2023"));
	}
}
