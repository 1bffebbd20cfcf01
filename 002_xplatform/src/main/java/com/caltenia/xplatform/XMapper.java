package com.caltenia.xplatform;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.jdom.Document;
import org.jdom.Element;

class XMapper {
	final Stack<String> pathStack = new Stack<String>();
	final Stack<Object> objectStack = new Stack<Object>();

	void enter(String s, Object o) throws XException {
		pathStack.push(s);
		if (o != null && objectStack.contains(o))
			throw new XException("Mapped object contains cycle");

		objectStack.push(o);
	}

	void enter(int i, Object o) throws XException {
		enter(Integer.toString(i), o);
	}

	void leave() {
		pathStack.pop();
		objectStack.pop();
	}

	public String getPath() {
		return pathStack.toString();
	}

	public Object getTopObject() {
		while (!objectStack.empty()) {
			Object o = objectStack.pop();
			if (o != null)
				return o;
		}
		return null;
	}

	public static String DEFAULT_NAME = "x";
	public static String MAP_KEY_NAME = "key";
	public static String MAP_VALUE_NAME = "value";

	public static String XCLASS_NAME = "xclass";
	public static String NULL_XCLASS = "null";

	void writeFieldToElement(Element e, String fName, Object fValue,
			String fXclass, boolean asElement) throws Exception {
		if (fValue == null)
			return;

		enter(fName, fValue);

		if (!asElement && Xclass.isPrimitive(fXclass) && fValue != null
				&& Xclass.toClass(fXclass) == fValue.getClass()) {
			e.setAttribute(fName, Xclass.getPrimitive(fXclass).format(fValue));
		} else {
			e.addContent(toElement(fName, fValue, fXclass));
		}

		leave();
	}

	Element toElement(String name, Object o, String xclass) throws Exception {
		// org.jdom.Element
		if (o instanceof Element) {
			Element el = (Element) ((Element) o).clone();
			el.setName(name);
			return el;
		}
		
		// Nulls
		Element e = new Element(name);
		if (o == null) {
			e.setAttribute(XCLASS_NAME, NULL_XCLASS);
			return e;
		}

		Class cl = Xclass.toClass(xclass);

		// Runtime class differs from the declared one
		if (o.getClass() != cl) {
			cl = o.getClass();
			xclass = Xclass.toXclass(cl);
			e.setAttribute(XCLASS_NAME, xclass);
		}

		// Primitives
		if (Xclass.isPrimitive(xclass)) {
			e.setText(Xclass.getPrimitive(xclass).format(o));
			return e;
		}

		// Enums
		if (cl.isEnum()) {
			e.setText(o.toString());
			return e;
		}

		// CustomXmlMappable
		if (Xclass.implementsInterface(cl, CustomXmlMappable.class)) {
			o = ((CustomXmlMappable) o).getXmlMappable();
			enter("CustomXmlMappable", o);
			e = toElement(name, o, "Object");
			leave();
			return e;
		}

		// Arrays
		if (cl.isArray()) {
			String clArrayClass = Xclass.toXclass(cl.getComponentType());
			xclass = "List[" + clArrayClass + "]";
			o = Arrays.asList((Object[]) o);
			cl = o.getClass();
		}

		// Collections
		if (Xclass.implementsInterface(cl, Collection.class)) {
			int gIdx = 0;
			String gXclass = Xclass.decodeGeneric(xclass, 1)[1];

			for (Object no : (Collection) o) {
				enter(gIdx++, no);
				e.addContent(toElement(DEFAULT_NAME, no, gXclass));
				leave();
			}
		}
		// Maps
		else if (Xclass.implementsInterface(cl, Map.class)) {
			String[] gParts = Xclass.decodeGeneric(xclass, 2);
			String keyXclass = gParts[1];
			String valueXclass = gParts[2];

			int mIdx = 0;
			for (Map.Entry no : ((Map<?, ?>) o).entrySet()) {
				Element me = new Element(DEFAULT_NAME);
				enter(mIdx++, no);
				writeFieldToElement(me, MAP_KEY_NAME, no.getKey(), keyXclass,
						false);
				writeFieldToElement(me, MAP_VALUE_NAME, no.getValue(),
						valueXclass, false);
				e.addContent(me);
				leave();
			}
		}
		// Objects
		else {
			boolean asElement = cl.getAnnotation(AsElement.class) != null;
			for (Field f : Xclass.getMappableFields(cl)) {
				String fName = f.getName();
				String fXclass = Xclass.toXclass(f);
				writeFieldToElement(e, fName, f.get(o), fXclass, asElement
						|| f.getAnnotation(AsElement.class) != null);
			}
		}

		return e;
	}

	 public Document mapToXML(Object o, String xclass) throws XException {
		try {
			enter(DEFAULT_NAME, o);
			return new Document(toElement(DEFAULT_NAME, o, xclass));
		} catch (Exception e) {
			throw new XException(e.toString() + "\nPath=" + getPath(), e);
		}
	}

	public Document mapToXML(Object o) throws XException {
		return mapToXML(o, Primitive.xobject.getXclass());
	}

	Object readFieldFromElement(Element e, String fName, String fXclass)
			throws Exception {
		if (Xclass.isPrimitive(fXclass) && e.getAttributeValue(fName) != null) {
			enter(fName, null); // so the path is reported if parsing throws
			Object val = Xclass.getPrimitive(fXclass).parse(
					e.getAttributeValue(fName));
			leave();
			return val;
		}

		Element el = e.getChild(fName);
		if (el != null) {
			enter(fName, el);
			Object val = fromElement(el, fXclass);
			leave();
			return val;
		}

		return null;
	}

	public Object fromElement(Element e, String xclass) throws Exception {
		if (xclass.equals("org.jdom.Element"))
			return e.clone();

		String ex = e.getAttributeValue(XCLASS_NAME);
		if (ex != null) {
			xclass = ex;
		}

		if (xclass.equals(NULL_XCLASS))
			return null;

		Class cl = Xclass.toClass(xclass);

		if (Xclass.isPrimitive(xclass)) {
			String s = e.getText();
			return Xclass.getPrimitive(xclass).parse(s != null ? s : "");
		}

		if (cl.isEnum()) {
			return Enum.valueOf(cl, e.getText());
		}

		Object r = null;

		if (cl.isArray() || Xclass.implementsInterface(cl, Collection.class)) {
			String gXclass = cl.isArray() ? Xclass.toXclass(cl
					.getComponentType()) : Xclass.decodeGeneric(xclass, 1)[1];

			List<Object> t = new LinkedList<Object>();
			int idx = 0;
			for (Element item : (List<Element>) e.getChildren()) {
				enter(idx++, item);
				t.add(fromElement(item, gXclass));
				leave();
			}

			if (cl.isArray())
				r = t.toArray((Object[]) Array.newInstance(cl
						.getComponentType(), 0));
			else {
				r = cl.newInstance();
				((Collection) r).addAll(t);
			}
		} else if (Xclass.implementsInterface(cl, Map.class)) {
			String[] gParts = Xclass.decodeGeneric(xclass, 2);
			String keyXclass = gParts[1];
			String valueXclass = gParts[2];

			r = cl.newInstance();
			int idx = 0;
			for (Element item : (List<Element>) e.getChildren()) {
				enter(idx++, item);
				((Map) r).put(
						readFieldFromElement(item, MAP_KEY_NAME, keyXclass),
						readFieldFromElement(item, MAP_VALUE_NAME, valueXclass));
				leave();
			}
		} else {
			r = cl.newInstance();

			for (Field f : Xclass.getMappableFields(cl)) {
				String fName = f.getName();
				String fXclass = Xclass.toXclass(f);

				Object val = readFieldFromElement(e, fName, fXclass);

				enter(fName, null);
				if (val != null) {
					f.set(r, val);
				}
				leave();
			}
		}

		return r;
	}

	 public Object mapFromXML(Document document, String rootXclass)
			throws XException {
		try {
			enter(DEFAULT_NAME, document.getRootElement());
			return fromElement(document.getRootElement(), rootXclass);
		} catch (Exception e) {
			throw new XException(e.toString() + "\nPath=" + getPath(), e);
		}
	}

	public Document mapToXMLPlaceholderUnused() {
		return null;
	}

	public Object mapFromXML(Document document) throws XException {
		return mapFromXML(document, Primitive.xobject.getXclass());
	}
}
