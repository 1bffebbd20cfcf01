/*
 * Reads and writes values inside Java objects and jdom documents by path expression. Paths use
 * 1-based indexes, [field='text'] or [field=number] filters, + to append, and XAccess.deleteToken
 * to remove an entry. The first test works on a Holder directly. The second maps a Holder to a
 * document, reads and replaces fragments, maps the document back to check the result, and checks
 * that a failed write on a null root leaves the document unchanged.
 */
package com.caltenia.xplatform;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.jupiter.api.Test;

import com.caltenia.xplatform.X2OTest.Holder;
import com.caltenia.xplatform.X2OTest.Item;

public class XAccessTest {

	static Holder holder() {
		Holder h = new Holder();
		h.items = new ArrayList<Item>(Arrays.asList(new Item("one", 1), new Item("two", 2)));
		return h;
	}

	@Test
	void readsAndWritesObjectsByPath() throws Exception {
		Holder h = holder();
		// Indexes are 1-based, so items/2 is the second item, "two".
		assertEquals("two", XAccess.getObject(h, "items/2/name"));
		// A filter selects by field value, quoted for text and bare for numbers.
		assertEquals(Integer.valueOf(1), XAccess.getObject(h, "items[name='one']/n"));
		assertEquals("two", XAccess.getObject(h, "items[n=2]/name"));

		XAccess.setObject(h, "changed", "items[name='one']/name");
		assertEquals("changed", h.items.get(0).name);
		// + appends the value to the end of the list.
		XAccess.setObject(h, new Item("three", 3), "items/+");
		assertEquals(3, h.items.size());
		// sub is null in this fixture, so setting a path through it creates the Item first.
		XAccess.setObject(h, "deep", "sub/name");
		assertEquals("deep", h.sub.name);
		// Writing deleteToken removes the first item, and the items after it shift down.
		XAccess.setObject(h, XAccess.deleteToken, "items/1");
		assertEquals(Arrays.asList("two", "three"), Arrays.asList(h.items.get(0).name, h.items.get(1).name));
	}

	@Test
	void readsAndWritesDocumentFragments() throws Exception {
		Document doc = X2O.mapToDocument(holder());
		Element item = XAccess.getFragment(doc.getRootElement(), "items[name='two']");
		assertEquals("2", item.getChildText("n"));
		// The @1 form reaches the first item as well.
		assertEquals("one", XAccess.getStringFragment(doc, "items/@1/name"));

		XAccess.setStringFragment(doc, "uno", "items/1/name");
		Element replacement = X2O.mapToDocument(new Item("new", 9)).getRootElement();
		// The replacement goes into the second position of items, so mapping back gives n = 9 for
		// the second item.
		XAccess.setFragment(doc, replacement, "items/2");
		Holder back = (Holder) X2O.mapFromXML(doc);
		assertEquals("uno", back.items.get(0).name);
		assertEquals(Integer.valueOf(9), back.items.get(1).n);
		// getFragment on a Document returns a Document, whose root keeps the item's class.
		assertEquals(Item.class.getName(), XAccess.getFragment(doc, "items/2").getRootElement().getAttributeValue("xclass"));
		// A path naming a field that does not exist throws XException.
		assertThrows(XException.class, () -> XAccess.getFragment(doc.getRootElement(), "nofield"));

		Document none = X2O.loadXML("<x xclass=\"null\"/>");
		assertThrows(XException.class, () -> XAccess.setStringFragment(none, "lost", "title"));
		assertThrows(XException.class, () -> XAccess.setFragment(none, replacement, "title"));
		// The failed writes leave the null root as it was.
		assertEquals("null", none.getRootElement().getAttributeValue("xclass"));
	}
}
