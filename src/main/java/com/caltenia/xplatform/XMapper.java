/*
 * Converts object graphs by reflection into JDOM XML, JavaScript assignment code and plain JS
 * literals, and reads XML back into objects. It also deep-clones graphs, optionally translating
 * strings, fills null fields with defaults, normalizes, compares, and rewrites XML documents into
 * a verbose normalized form or a compact form. Each recursive walk picks one branch per value, in
 * roughly this order: element, null, primitive, array, collection, map, then a plain object whose
 * fields come from Xclass.getMappableFields. Every step into a child goes through enter and back
 * through leave. These calls maintain two parallel stacks shared by all operations of one
 * instance. The public entry points catch failures and rethrow them as XException with the current
 * stack path attached.
 */
package com.caltenia.xplatform;

import com.caltenia.i18n.I18n;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Stack;

import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.ProcessingInstruction;
import org.jdom.Text;
import org.jdom.filter.ContentFilter;
import org.jdom.filter.Filter;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

class XMapper {
	/**
	 * Labels of the current walk: field names, item indexes, key/value, or special markers.
	 * getPath prints them in Stack.toString form, for example "[x, items, 0]".
	 */
	final Stack<String> pathStack = new Stack<String>();
	/**
	 * Runs parallel to pathStack, one entry per label, so each leave pops both stacks together.
	 * Null is pushed as well, which keeps the two stacks the same height.
	 */
	final Stack<Object> objectStack = new Stack<Object>();

	/**
	 * The label is pushed before the cycle check, so a cycle error reports a path that already
	 * ends at the repeated object. contains compares with equals and looks only at ancestors on
	 * the current branch. A sibling seen earlier has already been popped and does not count.
	 * However, an object that equals one of its ancestors is treated as a cycle even if it is a
	 * different instance.
	 */
	void enter(String label, Object o) throws XException {
		pathStack.push(label);
		if (o != null && objectStack.contains(o)) {
			throw new XException("Mapped object contains cycle, duplicated object " + o);
		}
		objectStack.push(o);
	}

	/**
	 * Collection, array and map positions are labelled by their decimal index.
	 */
	void enter(int i, Object o) throws XException {
		enter(Integer.toString(i), o);
	}

	/**
	 * Must follow each successful enter. Otherwise the two stacks drift and later paths and cycle
	 * checks see stale entries.
	 */
	void leave() {
		pathStack.pop();
		objectStack.pop();
	}

	public String getPath() {
		return pathStack.toString();
	}

	/**
	 * Destructive: pops entries until it finds a non-null object and returns it. Any null entries
	 * above that object, and the object itself, are gone from the stack afterwards. Returns null
	 * after emptying a stack that holds only nulls.
	 */
	public Object getTopObject() {
		while (!objectStack.empty()) {
			Object x = objectStack.pop();
			if (x != null) {
				return x;
			}
		}
		return null;
	}

	////////////////////////////////////////////////////////////////////////////
	// mapToXML

	public final static String DEFAULT_NAME = "x";
	/**
	 * Child names that hold the key and the value inside each map entry element. Entry elements
	 * themselves are named DEFAULT_NAME.
	 */
	public final static String MAP_KEY_NAME = "key";
	public final static String MAP_VALUE_NAME = "value";
	/**
	 * Attribute recording the xclass of an element. The writer adds it only where the runtime type
	 * differs from the declared one; the normalized form puts it on every element.
	 */
	public final static String XCLASS_NAME = "xclass";
	/**
	 * xclass value marking an explicit null, used for null items of collections and for a null
	 * root.
	 */
	public final static String NULL_XCLASS = "null";

	/**
	 * A null field produces neither attribute nor element. When read back, the field then keeps
	 * whatever the new instance's constructor gave it.
	 */
	void writeFieldToElement(Element element, String name, Object value, String xclass, boolean forceElement, Annotation[] annotations)
			throws Exception {
		if (value == null) {
			return;
		}
		enter(name, value);
		boolean rawText = Xclass.findAnnotation(annotations, CDATAString.class) != null;
		// A value becomes an attribute only when its xclass is primitive, its runtime class is
		// exactly the declared class, no AsElement applies and no CDATAString annotation is
		// present. A subclass value therefore goes into a child element, which can carry an xclass
		// attribute.
		if (!forceElement && Xclass.isPrimitive(xclass) && Xclass.toClass(xclass) == value.getClass() && !rawText) {
			element.setAttribute(name, Xclass.getPrimitive(xclass).format(value, annotations));
		} else {
			element.addContent(toElement(name, value, xclass, annotations));
		}
		leave();
	}

	/**
	 * Dispatches on the value's kind and returns a new element named name. Children are built
	 * recursively through this method and writeFieldToElement.
	 */
	Element toElement(String name, Object obj, String xclazz, Annotation[] annotations) throws Exception {
		Object o = obj;
		String xclass = xclazz;
		// copy element
		if (o instanceof Element) {
			// A JDOM element value is embedded as a copy renamed to the field name. The caller's
			// element is never attached to two parents.
			Element out = (Element) ((Element) o).clone();
			out.setName(name);
			return out;
		}
		// create element
		Element element = new Element(name);
		if (o == null) {
			// Reached for null collection items and a null root. Fields never get here because
			// writeFieldToElement skips nulls.
			element.setAttribute(XCLASS_NAME, NULL_XCLASS);
			return element;
		}
		Class cl = Xclass.toClass(xclass);
		// if xclass not specified explicitly, use runtime object type
		if (o.getClass() != cl) {
			cl = o.getClass();
			xclass = Xclass.toXclass(cl);
			element.setAttribute(XCLASS_NAME, xclass);
		}
		// primitive
		if (Xclass.isPrimitive(xclass)) {
			Primitive x = Xclass.getPrimitive(xclass);
			String value = x.format(o, annotations);
			boolean rawText = Xclass.findAnnotation(annotations, CDATAString.class) != null;
			// With CDATAString the text goes out as a CDATA section, so markup characters survive
			// unescaped.
			if (rawText) {
				element.setContent(new CDATA(value));
			} else {
				element.setText(value);
			}
			return element;
		}
		// custom mappable
		if (Xclass.implementsInterface(cl, CustomXmlMappable.class)) {
			// The object is swapped for its mappable representation and mapped under the generic
			// object xclass. The replacement's runtime type then decides the xclass attribute.
			o = ((CustomXmlMappable) o).getXmlMappable();
			enter("CustomXmlMappable", o);
			element = toElement(name, o, Primitive.xobject.getXclass(), annotations);
			leave();
			return element;
		}
		// array
		if (cl.isArray()) {
			// The cast to Object[] admits only arrays of reference types. The array is then mapped
			// like a List whose item xclass comes from the component type.
			String itemXclass = Xclass.toXclass(cl.getComponentType());
			xclass = "List[" + itemXclass + "]";
			o = Arrays.asList((Object[]) o);
			cl = o.getClass();
		}
		// collection
		if (Xclass.implementsInterface(cl, Collection.class)) {
			// decodeGeneric returns the base at index 0 and the type parameters from index 1. Only
			// the single item parameter is used here.
			String itemXclass = Xclass.decodeGeneric(xclass, 1)[1];
			int i = 0;
			// Each item becomes a child named DEFAULT_NAME. Null items are kept as elements with
			// xclass="null", so positions are preserved.
			for (Object x : ((Collection) o)) {
				enter(i++, x);
				element.addContent(toElement(DEFAULT_NAME, x, itemXclass, annotations));
				leave();
			}
			// map
		} else if (Xclass.implementsInterface(cl, Map.class)) {
			String[] params = Xclass.decodeGeneric(xclass, 2);
			String keyXclass = params[1];
			String valueXclass = params[2];
			int i = 0;
			// Each entry becomes one DEFAULT_NAME element holding a key and a value. These follow
			// the same attribute-or-element rule as fields, so a null key or value is simply
			// omitted from the entry.
			for (Entry x : (Set<Map.Entry>) ((Map) o).entrySet()) {
				enter(i++, x);
				Element itemElement = new Element(DEFAULT_NAME);
				writeFieldToElement(itemElement, MAP_KEY_NAME, x.getKey(), keyXclass, false, null);
				writeFieldToElement(itemElement, MAP_VALUE_NAME, x.getValue(), valueXclass, false, null);
				element.addContent(itemElement);
				leave();
			}
			// pure object
		} else {
			// AsElement on the class forces every field into a child element; on a single field it
			// forces only that field.
			boolean forceElement = cl.getAnnotation(AsElement.class) != null;
			for (Field field : Xclass.getMappableFields(cl)) {
				String fieldName = field.getName();
				String fieldXclass = Xclass.toXclass(field);
				Object fieldValue = field.get(o);
				Annotation[] fieldAnnotations = field.getAnnotations();
				writeFieldToElement(element, fieldName, fieldValue, fieldXclass,
						forceElement || field.getAnnotation(AsElement.class) != null, fieldAnnotations);
			}
		}
		return element;
	}

	////////////////////////////////////////////////////////////////////////////
	// mapToJS

	void toJSCode(String name, Object obj, String xclazz, StringBuilder buffer, String language, boolean translate, String context)
			throws Exception {
		// Emits JavaScript statements into buffer that rebuild the value at the JS expression
		// name. Nested values are written through recursive calls with longer expressions such as
		// parent.field or parent[3].
		Object o = obj;
		String xclass = xclazz;
		// Nothing is emitted for null, so the JS property is left undefined rather than set to
		// null.
		if (o == null) {
			return;
		}
		Class cl = o.getClass();
		if (cl != Xclass.toClass(xclass)) {
			xclass = Xclass.toXclass(cl);
		}
		// primitive
		if (Xclass.isPrimitive(xclass)) {
			Primitive p = Xclass.getPrimitive(xclass);
			// Primitives emit a single statement, for example name=42;
			buffer.append(name).append('=').append(p.formatJS(o, language, translate, context)).append(";\n");
			return;
		}
		// array
		String arrayXclass = null;
		String itemXclass = null;
		if (cl.isArray()) {
			arrayXclass = xclass;
			itemXclass = Xclass.toXclass(cl.getComponentType());
			// Arrays are emitted as a List of the component xclass. The array's own xclass is kept
			// for the .xclass property written below.
			xclass = "java.util.List[" + itemXclass + "]";
			o = Arrays.asList((Object[]) o);
			cl = o.getClass();
		}
		// get name for __x
		String tmpName = "__x" + pathStack.size();
		// collection
		if (o instanceof Collection) {
			if (arrayXclass == null) {
				arrayXclass = xclass;
				itemXclass = Xclass.decodeGeneric(xclass, 1)[1];
			}
			Primitive primitive = Xclass.getPrimitive(itemXclass);
			// Items of a concrete primitive xclass become one JS array literal. Generic-object or
			// complex items are assigned one statement at a time. The reference count passed to
			// jsInitCode reflects this: 1 for a literal, and size + 1 for per-item statements plus
			// the xclass line.
			boolean primitiveArray = primitive != null && primitive != Primitive.xobject;
			Collection collection = (Collection) o;
			// No xclass is passed, so jsInitCode writes no constructor. The array literal or new
			// Array() completes the assignment instead.
			String refName = jsInitCode(name, tmpName, primitiveArray ? 1 : 1 + collection.size(), null, buffer);
			// primitive array
			if (primitiveArray) {
				buffer.append('[');
				int i = 0;
				for (Object x : collection) {
					if (i > 0) {
						buffer.append(",");
					}
					enter(i++, x);
					buffer.append(x == null ? "null" : primitive.formatJS(x, language, translate, context));
					leave();
				}
				buffer.append("];\n");
				// array of objects
			} else {
				buffer.append("new Array();\n");
				int i = 0;
				for (Object x : collection) {
					enter(i, x);
					// Items are emitted with translation off, even when the collection came from
					// an XI18n field.
					toJSCode(refName + "[" + (i++) + "]", x, itemXclass, buffer, language, false, context);
					leave();
				}
			}
			// Stores the original array or collection xclass on the JS array, since JS arrays
			// carry no element type.
			buffer.append(refName).append(".xclass=\"").append(arrayXclass).append("\";\n");
			return;
		}
		// map
		if (o instanceof Map) {
			String[] params = Xclass.decodeGeneric(xclass, 2);
			String keyXclass = params[1];
			String valueXclass = params[2];
			Primitive keyPrimitive = Xclass.getPrimitive(keyXclass);
			// JS object keys must be primitives, so a non-primitive key xclass is rejected before
			// anything is emitted for the map.
			if (keyPrimitive == null) {
				throw new Exception("X2JS error: map with non-primitive key type!");
			}
			Map map = (Map) o;
			String refName = jsInitCode(name, tmpName, map.size(), xclass, buffer);
			int i = 0;
			for (Object xx : map.entrySet()) {
				Entry x = (Entry) xx;
				enter(i++, x);
				Object key = x.getKey();
				if (key == null) {
					throw new Exception("X2JS error: null key in map!");
				}
				// if key.xclass == java.lang.Object => resolve key type from object type
				if (keyPrimitive == Primitive.xobject) {
					// With a generic object key xclass, the primitive is resolved from the first
					// key's runtime class. The resolved primitive is then kept for every later key
					// of this map.
					keyPrimitive = Xclass.getPrimitive(key.getClass());
					if (keyPrimitive == null || keyPrimitive == Primitive.xobject) {
						throw new Exception("X2JS error: non-primitive key found in map!");
					}
				}
				// Each value is assigned as ref[key], with the key formatted by the one-argument
				// formatJS.
				toJSCode(refName + "[" + keyPrimitive.formatJS(key) + "]", x.getValue(), valueXclass, buffer, language, false, context);
				leave();
			}
			return;
		}
		// pure object
		Collection<Field> fields = Xclass.getMappableFields(cl);
		// Plain objects are created with the JS constructor that Xclass.getJSConstructor gives for
		// the xclass. Each mappable field is then assigned as ref.fieldName.
		String refName = jsInitCode(name, tmpName, fields.size(), xclass, buffer);
		for (Field field : fields) {
			String fieldName = field.getName();
			String fieldXclass = Xclass.toXclass(field);
			Object fieldValue = field.get(o);
			enter(fieldName, fieldValue);
			boolean localTranslate = false;
			// Translation is switched on per field by XI18n, with that annotation's context. Any
			// other field is emitted with translation off.
			XI18n xI18n = field.getAnnotation(XI18n.class);
			if (xI18n != null) {
				localTranslate = true;
			}
			toJSCode(refName + '.' + fieldName, fieldValue, fieldXclass, buffer, language, localTranslate, xI18n != null ? xI18n.context()
					: null);
			leave();
		}
	}

	/**
	 * Decides whether to alias name through the temporary. It compares the characters for
	 * "name=tmp=" plus tmp at each later use against repeating name at each use. For example, name
	 * "__x.items[3].child" (18 chars), tmp "__x4" (4 chars) and 5 uses give 4*6+1=25 < 18*5=90, so
	 * the alias is used. At the root, name "__x", tmp "__x1" and 3 uses give 17 < 9, which is
	 * false, so "__x" is kept.
	 */
	private static String jsInitCode(String name, String tmpName, int numFields, String xclass, StringBuilder buffer) {
		boolean useTmp = tmpName.length() * (numFields + 1) + 1 < name.length() * numFields;
		buffer.append(name).append('=');
		if (useTmp) {
			buffer.append(tmpName).append('=');
		}
		// Only maps and plain objects get a constructor here. Collections supply their own
		// right-hand side after the "=".
		if (xclass != null) {
			buffer.append("new ").append(Xclass.getJSConstructor(xclass)).append("();\n");
		}
		return useTmp ? tmpName : name;
	}

	////////////////////////////////////////////////////////////////////////////
	// mapToPlainJS

	static void plainJsIndent(StringBuilder sb, int level) {
		// One space per nesting level.
		for (int i = 0; i < level; i++) {
			sb.append(' ');
		}
	}

	/**
	 * Builds a JS literal without xclass information, so the result cannot be mapped back to typed
	 * objects. Primitives use formatJS, collections become [a,b], and maps and objects become
	 * indented {key:value} blocks. Null becomes "null".
	 */
	String toPlainJS(Object obj, int level, String language, boolean translate, String context) throws Exception {
		Object o = obj;
		if (o == null) {
			return "null";
		}
		Class cl = o.getClass();
		Primitive primitive = Primitive.get(cl);
		if (primitive != null) {
			return Xclass.getPrimitive(cl).formatJS(o, language, translate, context);
		}
		if (cl.isArray()) {
			o = Arrays.asList((Object[]) o);
		}
		// collection
		if (o instanceof Collection) {
			StringBuilder sb = new StringBuilder("[");
			int i = 0;
			for (Object x : (Collection) o) {
				if (i != 0) {
					sb.append(",");
				}
				i++;
				// The index is incremented before enter, so path labels here are 1-based, unlike
				// the other walks.
				enter(i, x);
				// Collection items and map values are always formatted with translation off.
				sb.append(toPlainJS(x, level + 1, language, false, context));
				leave();
			}
			sb.append("]");
			return sb.toString();
		}
		if (o instanceof Map) {
			StringBuilder sb = new StringBuilder("{\n");
			int i = 0;
			for (Object xx : ((Map) o).entrySet()) {
				i++;
				enter(i, xx);
				Entry x = (Entry) xx;
				// key
				Object key = x.getKey();
				if (key == null) {
					throw new Exception("X2plainJS error: null key in map!");
				}
				Primitive keyPrimitive = Xclass.getPrimitive(key.getClass());
				// Keys must resolve to a concrete primitive from their runtime class. Null keys
				// and generic or complex keys abort the conversion.
				if (keyPrimitive != null && keyPrimitive != Primitive.xobject) {
					// i counts entries already written, so a separator precedes every entry except
					// the first.
					if (i != 1) {
						sb.append(",\n");
					}
					plainJsIndent(sb, level + 1);
					sb.append(keyPrimitive.formatJS(key, language, false, context));
					sb.append(":");
					sb.append(toPlainJS(x.getValue(), level + 1, language, false, context));
				} else {
					throw new Exception("X2JS error: non-primitive key found in map!");
				}
				leave();
			}
			// An empty map still yields a block, "{\n" followed by "\n" and the closing indent and
			// brace.
			sb.append("\n");
			plainJsIndent(sb, level);
			sb.append("}");
			return sb.toString();
		}
		// pure object
		Collection<Field> fields = Xclass.getMappableFields(cl);
		StringBuilder sb = new StringBuilder("{\n");
		int i = 0;
		for (Field field : fields) {
			String fieldName = field.getName();
			Object fieldValue = field.get(o);
			// Null fields are left out entirely. i counts only written fields, so commas stay
			// correct. For example, fields a=1 and b=null at level 0 give "{\n a:1\n}".
			if (fieldValue == null) {
				continue;
			}
			i++;
			enter(fieldName, fieldValue);
			if (i != 1) {
				sb.append(",\n");
			}
			plainJsIndent(sb, level + 1);
			sb.append(fieldName);
			sb.append(":");
			boolean isTranslate = false;
			XI18n xI18n = field.getAnnotation(XI18n.class);
			if (xI18n != null) {
				isTranslate = true;
			}
			sb.append(toPlainJS(fieldValue, level + 1, language, isTranslate, xI18n != null ? xI18n.context() : null));
			leave();
		}
		sb.append("\n");
		plainJsIndent(sb, level);
		sb.append("}");
		return sb.toString();
	}

	////////////////////////////////////////////////////////////////////////////
	// mapToXML

	public Document mapToXML(Object o, String xclass) throws XException {
		// The root element is named DEFAULT_NAME. Any failure, including a cycle, is reported with
		// the path at which it happened.
		try {
			enter(XMapper.DEFAULT_NAME, o);
			return new Document(toElement(XMapper.DEFAULT_NAME, o, xclass, null));
		} catch (Exception e) {
			throw new XException(e.toString() + " Path=" + getPath(), e);
		}
	}

	/**
	 * Declares the root as the generic object xclass, so the root element carries the runtime
	 * xclass whenever that differs.
	 */
	public Document mapToXML(Object o) throws XException {
		return mapToXML(o, Primitive.xobject.getXclass());
	}

	////////////////////////////////////////////////////////////////////////////
	// mapToJS

	public String mapToJS(Object o) throws XException {
		// The output ends with "__x;", so evaluating the script yields the rebuilt root object.
		// XI18n on the root's class only supplies a context; translation itself is off at the
		// root. A null o fails at getClass and surfaces as XException.
		try {
			StringBuilder buffer = new StringBuilder();
			String language = I18n.getLanguage();
			enter(XMapper.DEFAULT_NAME, o);
			XI18n field = o.getClass().getAnnotation(XI18n.class);
			toJSCode("__x", o, Primitive.xobject.getXclass(), buffer, language, false, field != null ? field.context() : null);
			buffer.append("__x;");
			return buffer.toString();
		} catch (Exception e) {
			throw new XException(e.toString() + " Path=" + getPath(), e);
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// mapToPlainJS

	public String mapToPlainJS(Object o) throws XException {
		// Unlike the other entry points, the root is not pushed before the walk, so error paths
		// start below the root.
		try {
			String language = I18n.getLanguage();
			XI18n field = o.getClass().getAnnotation(XI18n.class);
			return toPlainJS(o, 0, language, false, field != null ? field.context() : null);
		} catch (Exception e) {
			throw new XException(e.toString() + " Path=" + getPath(), e);
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// mapFromXML

	Object readFieldFromElement(Element element, String name, String xclass, Annotation[] annotations) throws Exception {
		// primitive attribute
		if (Xclass.isPrimitive(xclass)) {
			// A primitive field is looked up first as an attribute and then as a child element.
			// The compact and normalized forms can therefore both be read. Returns null when the
			// field is absent in both forms.
			String attr = element.getAttributeValue(name);
			if (attr != null) {
				enter(name, null);
				Object out = Xclass.getPrimitive(xclass).parse(element.getAttributeValue(name), annotations);
				leave();
				return out;
			}
		}
		// element
		Element child = element.getChild(name);
		if (child != null) {
			enter(name, child);
			Object out = fromElement(child, xclass, annotations);
			leave();
			return out;
		}
		return null;
	}

	/**
	 * Inverse of toElement: the element's xclass attribute, when present, overrides the declared
	 * xclazz, and the value is rebuilt by the same dispatch order.
	 */
	public Object fromElement(Element element, String xclazz, Annotation[] annotations) throws Exception {
		String xclass = xclazz;
		// copy element
		if (xclass.equals("org.jdom.Element")) {
			return (Element) element.clone();
		}
		// check xclass attribute
		String xclassAttr = element.getAttributeValue(XCLASS_NAME);
		if (xclassAttr != null) {
			xclass = xclassAttr;
		}
		// reference
		if (xclass.equals(NULL_XCLASS)) {
			return null;
		}
		// the List interface is instantiated as ArrayList
		if (xclass.startsWith("java.util.List[")) {
			xclass = xclass.replaceFirst("java\\.util\\.List\\[", "java.util.ArrayList[");
		}
		Class cl = Xclass.toClass(xclass);
		// primitive
		if (Xclass.isPrimitive(xclass)) {
			String s = element.getText();
			// An empty element parses as the empty string, so the primitive decides what an empty
			// value means.
			return Xclass.getPrimitive(xclass).parse((s != null ? s : ""), annotations);
		}
		// collection & array
		if (cl.isArray() || Xclass.implementsInterface(cl, Collection.class)) {
			// Items are read in document order into a LinkedList. An array is then built with the
			// exact component type; a collection is created through its no-arg constructor and
			// filled.
			String itemXclass = cl.isArray() ? Xclass.toXclass(cl.getComponentType()) : Xclass.decodeGeneric(xclass, 1)[1];
			LinkedList list = new LinkedList();
			int i = 0;
			for (Element child : ((List<Element>) element.getChildren())) {
				enter(i++, child);
				list.add(fromElement(child, itemXclass, annotations));
				leave();
			}
			Object out;
			if (cl.isArray()) {
				out = list.toArray((Object[]) Array.newInstance(cl.getComponentType(), 0));
			} else {
				out = (Collection) cl.newInstance();
				((Collection) out).addAll(list);
			}
			return out;
		}
		// map
		if (Xclass.implementsInterface(cl, Map.class)) {
			String[] params = Xclass.decodeGeneric(xclass, 2);
			String keyXclass = params[1];
			String valueXclass = params[2];
			// Every child is read as one entry. A child without a key or value puts null for it,
			// and a repeated key keeps the last value read.
			Map map = (Map) cl.newInstance();
			int i = 0;
			for (Object x : element.getChildren()) {
				Element child = (Element) x;
				enter(i++, child);
				Object key = readFieldFromElement(child, MAP_KEY_NAME, keyXclass, null);
				Object value = readFieldFromElement(child, MAP_VALUE_NAME, valueXclass, null);
				map.put(key, value);
				leave();
			}
			return map;
		}
		// pure object
		Object out = cl.newInstance();
		for (Field field : Xclass.getMappableFields(cl)) {
			String fieldName = field.getName();
			String fieldXclass = Xclass.toXclass(field);
			Annotation[] fieldAnnotations = field.getAnnotations();
			Object value = readFieldFromElement(element, fieldName, fieldXclass, fieldAnnotations);
			enter(fieldName, null);
			if (value != null) {
				field.set(out, value);
			}
			leave();
		}
		// xInitialize runs only after every field has been set, so it can rely on the complete
		// object.
		if (out instanceof XInitializable) {
			enter("xInitialize()", null);
			((XInitializable) out).xInitialize();
			leave();
		}
		return out;
	}

	public Object mapFromXML(Document doc, String xclass) throws XException {
		try {
			enter(XMapper.DEFAULT_NAME, doc.getRootElement());
			return fromElement(doc.getRootElement(), xclass, null);
		} catch (Exception e) {
			// For XException and plain Exception or RuntimeException, only the message is used,
			// which avoids a class-name prefix. Other exception types keep their class name
			// through toString.
			String msg = e instanceof XException || e.getClass().equals(Exception.class) || e.getClass().equals(RuntimeException.class) ? e.getMessage() : e.toString();
			throw new XException(msg + "; Path=" + getPath(), e);
		}
	}

	public Object mapFromXML(Document doc) throws XException {
		return mapFromXML(doc, Primitive.xobject.getXclass());
	}

	////////////////////////////////////////////////////////////////////////////
	// setDefaults

	void setDefaultsImp(Object obj) throws Exception {
		// Walks the graph depth first. Each null field of a plain object is then filled from a
		// constant named after the field with the "Default" suffix, found through X2O.getConst on
		// the object's class. For example, a null field timeout takes the value of timeoutDefault.
		Object o = obj;
		if (o == null) {
			return;
		}
		// ignore element
		if (o instanceof Element) {
			return;
		}
		Class cl = o.getClass();
		if (Xclass.isPrimitive(cl)) {
			return;
		}
		// array
		if (cl.isArray()) {
			o = Arrays.asList((Object[]) o);
			cl = o.getClass();
		}
		// collection
		if (Xclass.implementsInterface(cl, Collection.class)) {
			int i = 0;
			for (Object x : (Collection) o) {
				enter(i++, x);
				setDefaultsImp(x);
				leave();
			}
			// map
		} else if (Xclass.implementsInterface(cl, Map.class)) {
			int i = 0;
			for (Entry x : (Set<Map.Entry>) ((Map) o).entrySet()) {
				enter(i++, x);
				enter(MAP_KEY_NAME, x.getKey());
				setDefaultsImp(x.getKey());
				leave();
				enter(MAP_VALUE_NAME, x.getValue());
				setDefaultsImp(x.getValue());
				leave();
				leave();
			}
			// pure object
		} else {
			for (Field field : Xclass.getMappableFields(cl)) {
				Object value = field.get(o);
				enter(field.getName(), value);
				// The recursion happens before the null check, so existing nested objects get
				// their own defaults. A default value assigned below is not itself walked.
				setDefaultsImp(value);
				leave();
				if (value != null) {
					continue;
				}
				Object defaultValue = X2O.getConst(cl, field.getName() + "Default", o);
				if (defaultValue == null) {
					continue;
				}
				field.set(o, defaultValue);
			}
		}
	}

	public void setDefaults(Object o) throws XException {
		try {
			enter(XMapper.DEFAULT_NAME, o);
			setDefaultsImp(o);
		} catch (Exception e) {
			throw new XException(e.toString() + " Path=" + getPath(), e);
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// clone

	Object cloneImp(Object o) throws Exception {
		// Deep copy. Arrays keep their component type and length, while collections, maps and
		// plain objects are recreated through the runtime class's no-arg constructor. Map keys are
		// cloned as well.
		if (o == null) {
			return null;
		}
		// clone element
		if (o instanceof Element) {
			return ((Element) o).clone();
		}
		Class cl = o.getClass();
		if (Xclass.isPrimitive(cl)) {
			return Xclass.getPrimitive(cl).cloneInstance(o);
		}
		// array
		if (cl.isArray()) {
			Object newArr = Array.newInstance(cl.getComponentType(), Array.getLength(o));
			for (int i = 0; i < Array.getLength(o); i++) {
				Object x = Array.get(o, i);
				enter(i, x);
				Array.set(newArr, i, cloneImp(x));
				leave();
			}
			return newArr;
		}
		// collection
		if (Xclass.implementsInterface(cl, Collection.class)) {
			Collection newCol = (Collection) cl.newInstance();
			int i = 0;
			for (Object x : (Collection) o) {
				enter(i++, x);
				newCol.add(cloneImp(x));
				leave();
			}
			return newCol;
		}
		// map
		if (Xclass.implementsInterface(cl, Map.class)) {
			Map newMap = (Map) cl.newInstance();
			int i = 0;
			for (Entry x : (Set<Map.Entry>) ((Map) o).entrySet()) {
				enter(i++, x);
				enter(MAP_KEY_NAME, x.getKey());
				Object newKey = cloneImp(x.getKey());
				leave();
				enter(MAP_VALUE_NAME, x.getValue());
				Object newValue = cloneImp(x.getValue());
				leave();
				newMap.put(newKey, newValue);
				leave();
			}
			return newMap;
		}
		// pure object
		Object newO = cl.newInstance();
		for (Field field : Xclass.getMappableFields(cl)) {
			enter(field.getName(), field.get(o));
			// Every mappable field is copied, nulls included, so the copy does not keep
			// constructor defaults for fields that are null in the source.
			field.set(newO, cloneImp(field.get(o)));
			leave();
		}
		return newO;
	}

	public <T> T clone(T o) throws XException {
		try {
			enter(XMapper.DEFAULT_NAME, o);
			return (T) cloneImp(o);
		} catch (Exception e) {
			throw new XException(e.toString() + " Path=" + getPath(), e);
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// clone with translate

	Object cloneImp(Object o, String language, boolean translate, Set<String> missingPhrases, String context) throws Exception {
		if (o == null) {
			return null;
		}
		// clone element
		if (o instanceof Element) {
			return ((Element) o).clone();
		}
		// multilang support
		if (o instanceof String) {
			if (translate) {
				if (context != null && !"".equals(context)) {
					return I18n.tr2((String) o, context, language, missingPhrases);
				}
				return I18n.tr((String) o, language, missingPhrases);
			}
			return o;
		}
		// general cloning
		Class cl = o.getClass();
		if (Xclass.isPrimitive(cl)) {
			return Xclass.getPrimitive(cl).cloneInstance(o);
		}
		// array
		if (cl.isArray()) {
			Object newArr = Array.newInstance(cl.getComponentType(), Array.getLength(o));
			for (int i = 0; i < Array.getLength(o); i++) {
				Object x = Array.get(o, i);
				enter(i, x);
				// The translate flag and context pass unchanged into array, collection and map
				// contents. A List of Strings under an XI18n field is therefore translated item by
				// item.
				Array.set(newArr, i, cloneImp(x, language, translate, missingPhrases, context));
				leave();
			}
			return newArr;
		}
		// collection
		if (Xclass.implementsInterface(cl, Collection.class)) {
			Collection newCol = (Collection) cl.newInstance();
			int i = 0;
			for (Object x : (Collection) o) {
				enter(i++, x);
				newCol.add(cloneImp(x, language, translate, missingPhrases, context));
				leave();
			}
			return newCol;
		}
		// map
		if (Xclass.implementsInterface(cl, Map.class)) {
			Map newMap = (Map) cl.newInstance();
			int i = 0;
			for (Entry x : (Set<Map.Entry>) ((Map) o).entrySet()) {
				enter(i++, x);
				enter(MAP_KEY_NAME, x.getKey());
				Object newKey = cloneImp(x.getKey(), language, translate, missingPhrases, context);
				leave();
				enter(MAP_VALUE_NAME, x.getValue());
				Object newValue = cloneImp(x.getValue(), language, translate, missingPhrases, context);
				leave();
				newMap.put(newKey, newValue);
				leave();
			}
			return newMap;
		}
		// pure object
		Object newO = cl.newInstance();
		for (Field field : Xclass.getMappableFields(cl)) {
			enter(field.getName(), field.get(o));
			boolean isTranslate = false;
			// The flag is decided again for each field, so a nested object's fields are translated
			// only if they carry their own XI18n.
			XI18n xI18n = field.getAnnotation(XI18n.class);
			if (xI18n != null) {
				isTranslate = true;
			}
			field.set(newO, cloneImp(field.get(o), language, isTranslate, missingPhrases, xI18n != null ? xI18n.context() : null));
			leave();
		}
		return newO;
	}

	public <T> T clone(T o, String language) throws XException {
		return clone(o, language, null);
	}

	public <T> T clone(T o, String language, Set<String> missingPhrases) throws XException {
		try {
			enter(XMapper.DEFAULT_NAME, o);
			XI18n field = o.getClass().getAnnotation(XI18n.class);
			// Translation starts switched on, so a bare String root is translated. A root class
			// annotated with XI18n supplies the context.
			return (T) cloneImp(o, language, true, missingPhrases, field != null ? field.context() : null);
		} catch (Exception e) {
			throw new XException(e.toString() + " Path=" + getPath(), e);
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// normalize

	void normalizeImp(Object obj, Object tag) throws Exception {
		// Walks the graph and calls normalize(tag) on each Normalizable it meets. The contents of
		// a Normalizable are not walked further, so it must normalize its own children.
		Object o = obj;
		if (o == null) {
			return;
		}
		// ignore element
		if (o instanceof Element) {
			return;
		}
		Class cl = o.getClass();
		if (Xclass.isPrimitive(cl)) {
			return;
		}
		// normalizable
		if (Xclass.implementsInterface(cl, Normalizable.class)) {
			((Normalizable) o).normalize(tag);
			return;
		}
		// array
		if (cl.isArray()) {
			// Array items are visited directly by reflective index, so arrays of primitive
			// component type are walked as well.
			for (int i = 0; i < Array.getLength(o); i++) {
				Object x = Array.get(o, i);
				enter(i, x);
				normalizeImp(x, tag);
				leave();
			}
			return;
		}
		if (cl.isArray()) {
			o = Arrays.asList((Object[]) o);
			cl = o.getClass();
		}
		// collection
		if (Xclass.implementsInterface(cl, Collection.class)) {
			Collection list = (Collection) o;
			int i = 0;
			for (Object x : list) {
				enter(i++, x);
				normalizeImp(x, tag);
				leave();
			}
			return;
			// map
		} else if (Xclass.implementsInterface(cl, Map.class)) {
			Map map = (Map) o;
			int i = 0;
			for (Entry x : (Set<Map.Entry>) map.entrySet()) {
				enter(i++, x);
				// key
				enter(MAP_KEY_NAME, x.getKey());
				normalizeImp(x.getKey(), tag);
				leave();
				// value
				enter(MAP_VALUE_NAME, x.getValue());
				normalizeImp(x.getValue(), tag);
				leave();
				leave();
			}
			return;
			// pure object
		} else {
			// requires a no-arg constructor
			cl.newInstance();
			for (Field field : Xclass.getMappableFields(cl)) {
				enter(field.getName(), field.get(o));
				// Only mappable fields are visited; other fields are left as they are.
				normalizeImp(field.get(o), tag);
				leave();
			}
		}
	}

	public void normalize(Object o, Object tag) throws XException {
		try {
			enter(XMapper.DEFAULT_NAME, o);
			normalizeImp(o, tag);
			leave();
		} catch (Exception e) {
			throw new XException(e.toString() + " Path=" + getPath(), e);
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// equals

	void assertEqualsImp(Object o1, Object o2) throws Exception, NotEqualException {
		// Throws NotEqualException at the first difference; returns normally if the graphs match.
		// Both sides must have exactly the same runtime class at every node.
		if (o1 == null && o2 == null) {
			return;
		}
		if (o1 == null || o2 == null) {
			throw new NotEqualException();
		}
		Class cl = o1.getClass();
		if (cl != o2.getClass()) {
			throw new NotEqualException("Object are not equals. Path: " + getPath());
		}
		// element
		if (o1 instanceof Element) {
			// compare serialized xml
			XMLOutputter outp = new XMLOutputter(Format.getRawFormat());
			// Elements are compared by their raw serialized XML. Any whitespace or attribute-order
			// difference in the output counts as a difference.
			String s1 = outp.outputString((Element) o1);
			String s2 = outp.outputString((Element) o2);
			if (!s1.equals(s2)) {
				throw new NotEqualException();
			}
			return;
		}
		// primitive
		if (Xclass.isPrimitive(cl)) {
			if (!Xclass.getPrimitive(cl).equalsInstance(o1, o2)) {
				throw new NotEqualException();
			}
			return;
		}
		// array
		if (cl.isArray()) {
			int len1 = Array.getLength(o1);
			int len2 = Array.getLength(o2);
			if (len1 != len2) {
				throw new NotEqualException();
			}
			for (int i = 0; i < len1; i++) {
				Object x1 = Array.get(o1, i);
				Object x2 = Array.get(o2, i);
				enter(i, x1);
				assertEqualsImp(x1, x2);
				leave();
			}
			return;
		}
		// collection
		if (Xclass.implementsInterface(cl, Collection.class)) {
			// Collections are compared pairwise in iteration order, so two sets with the same
			// items in different iteration orders are reported unequal.
			Iterator i1 = ((Collection) o1).iterator();
			Iterator i2 = ((Collection) o2).iterator();
			int i = 0;
			while (i1.hasNext() && i2.hasNext()) {
				Object x1 = i1.next();
				Object x2 = i2.next();
				enter(i++, x1);
				assertEqualsImp(x1, x2);
				leave();
			}
			// After the common prefix, the collections match only if both iterators are exhausted;
			// a longer side fails here.
			if (i1.hasNext() != i2.hasNext()) {
				throw new NotEqualException();
			}
			return;
			// map
		} else if (Xclass.implementsInterface(cl, Map.class)) {
			// Maps are also compared in entry iteration order, not by key lookup. Key and value
			// are both compared for each position.
			Iterator i1 = ((Map) o1).entrySet().iterator();
			Iterator i2 = ((Map) o2).entrySet().iterator();
			int i = 0;
			while (i1.hasNext() && i2.hasNext()) {
				Entry s1 = (Entry) i1.next();
				Entry s2 = (Entry) i2.next();
				enter(i++, s1);
				// key
				enter(MAP_KEY_NAME, s1.getKey());
				assertEqualsImp(s1.getKey(), s2.getKey());
				leave();
				// value
				enter(MAP_VALUE_NAME, s1.getValue());
				assertEqualsImp(s1.getValue(), s2.getValue());
				leave();
				leave();
			}
			if (i1.hasNext() != i2.hasNext()) {
				throw new NotEqualException();
			}
			return;
			// pure object
		} else {
			for (Field field : Xclass.getMappableFields(cl)) {
				enter(field.getName(), field.get(o1));
				assertEqualsImp(field.get(o1), field.get(o2));
				leave();
			}
		}
	}

	/**
	 * A difference is rethrown with the full path where it was found. Any other failure becomes
	 * XException.
	 */
	public void assertEquals(Object o1, Object o2) throws XException, NotEqualException {
		try {
			enter(XMapper.DEFAULT_NAME, o1);
			assertEqualsImp(o1, o2);
			leave();
		} catch (NotEqualException e) {
			throw new NotEqualException("Objects not equal. Path=" + getPath(), e);
		} catch (Exception e) {
			throw new XException(e.toString() + " Path=" + getPath(), e);
		}
	}

	/**
	 * Reflection or mapping errors still propagate as XException instead of producing false.
	 */
	public boolean equals(Object o1, Object o2) throws XException {
		try {
			assertEquals(o1, o2);
			return true;
		} catch (NotEqualException e) {
			return false;
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// normalizeDocument

	Element normalizeField(Element element, String name, String xclass) throws Exception {
		// Converts a field stored as an attribute into a child element with the same text, so the
		// normalized form always uses elements. The child is then normalized against the field's
		// xclass. Returns null when the field is absent in both forms.
		Element child = element.getChild(name);
		if (child == null) {
			String attr = element.getAttributeValue(name);
			if (attr == null) {
				return null;
			}
			child = new Element(name);
			child.setText(attr);
			element.addContent(child);
			element.removeAttribute(name);
		}
		enter(name, child);
		normalizeElement(child, xclass);
		leave();
		return child;
	}

	Element normalizeField(Element element, Field field) throws Exception {
		return normalizeField(element, field.getName(), Xclass.toXclass(field));
	}

	/**
	 * Matches only text nodes. It strips the whitespace text between child elements of complex
	 * values.
	 */
	static final Filter textFilter = new ContentFilter(ContentFilter.TEXT);

	/**
	 * Makes the xclass explicit: elements without the attribute get the declared one, and an
	 * existing attribute overrides the declared type for the rest of the walk. Items of
	 * collections and maps are renamed to DEFAULT_NAME, and fields are expanded to child elements.
	 */
	void normalizeElement(Element element, String xclazz) throws Exception {
		String xclass = xclazz;
		if (element.getAttributeValue(XCLASS_NAME) == null) {
			element.setAttribute(XCLASS_NAME, xclass);
		} else {
			xclass = element.getAttributeValue(XCLASS_NAME);
		}
		// reference
		if (xclass.equals(NULL_XCLASS)) {
			return;
		}
		// primitives
		if (Xclass.isPrimitive(xclass)) {
			return;
		}
		// Comes after the primitive check, so the text of primitive values is kept.
		element.removeContent(textFilter);
		Class cl = Xclass.toClass(xclass);
		// collection & array
		if (cl.isArray() || Xclass.implementsInterface(cl, Collection.class)) {
			String itemXclass = cl.isArray() ? Xclass.toXclass(cl.getComponentType()) : Xclass.decodeGeneric(xclass, 1)[1];
			int i = 0;
			for (Element child : ((List<Element>) element.getChildren())) {
				enter(i++, child);
				child.setName(DEFAULT_NAME);
				normalizeElement(child, itemXclass);
				leave();
			}
			return;
		}
		// map
		if (Xclass.implementsInterface(cl, Map.class)) {
			String[] params = Xclass.decodeGeneric(xclass, 2);
			String keyXclass = params[1];
			String valueXclass = params[2];
			int i = 0;
			for (Element child : ((List<Element>) element.getChildren())) {
				enter(i++, child);
				child.removeContent(textFilter);
				child.setName(DEFAULT_NAME);
				normalizeField(child, MAP_KEY_NAME, keyXclass);
				normalizeField(child, MAP_VALUE_NAME, valueXclass);
				leave();
			}
			return;
		}
		// normalize fields
		for (Field field : Xclass.getMappableFields(cl)) {
			normalizeField(element, field);
		}
		// upgrade
		boolean runXUpgrade = false;
		// Upgrade fields are processed after the mappable ones. If any of them is present, the
		// class's static xUpgrade(XUpgrade.Xml) is invoked on the element. invoke with a null
		// target works only for a static method.
		for (Field field : Xclass.getUpgradeFields(cl)) {
			if (normalizeField(element, field) != null) {
				runXUpgrade = true;
			}
		}
		if (runXUpgrade) {
			Method xUpgrade = cl.getMethod("xUpgrade", XUpgrade.Xml.class);
			xUpgrade.invoke(null, new Object[] { new XUpgrade.Xml(element) });
		}
	}

	Document normalizeDocumentImp(Document doc, boolean applyInclude) throws Exception {
		return normalizeDocumentImp(doc, applyInclude, null);
	}

	Document normalizeDocumentImp(Document doc, boolean applyInclude, Map<String, ? extends Object> params) throws Exception {
		// xslt
		if ("http://www.w3.org/1999/XSL/Transform".equals(doc.getRootElement().getNamespaceURI())) {
			enter("xslt", doc);
			XSLTransformer transformer = new XSLTransformer(doc);
			Document newDoc = transformer.transform(new Document(new Element("empty-document")), params);
			doc.getRootElement().detach();
			doc.setRootElement((Element) newDoc.getRootElement().detach());
			leave();
		}
		// normalize
		enter(XMapper.DEFAULT_NAME, doc.getRootElement());
		normalizeElement(doc.getRootElement(), Primitive.xobject.getXclass());
		// Included content arrives without normalization, so the whole tree is normalized again
		// when at least one include was applied.
		if (applyInclude && applyInclude(doc.getRootElement())) {
			normalizeElement(doc.getRootElement(), Primitive.xobject.getXclass());
		}
		leave();
		return doc;
	}

	public Document normalizeDocument(Document document, boolean applyInclude, Map<String, ? extends Object> params) throws XException {
		try {
			return normalizeDocumentImp(document, applyInclude, params);
		} catch (Exception e) {
			throw new XException(e.toString() + " Path=" + getPath(), e);
		}
	}

	public Document normalizeDocument(Document doc, boolean applyInclude) throws XException {
		return normalizeDocument(doc, applyInclude, X2O.emptyParams);
	}

	public Document normalizeDocument(Document doc) throws XException {
		// Includes are applied by default.
		return normalizeDocument(doc, true, X2O.emptyParams);
	}

	/**
	 * Replaces each include processing instruction, at any depth, with the nodes it selects. It
	 * returns true if any were replaced. The new nodes are inserted right after the instruction
	 * through the ListIterator. Inserted nodes sit before the cursor and are not visited again in
	 * this pass. Instructions are removed after the loop so the iteration is not disturbed.
	 */
	boolean applyInclude(Element element) throws Exception {

		boolean out = false;
		int i = 0;
		int ip = 0;
		List<Content> toDelete = new ArrayList<Content>();
		ListIterator it = element.getContent().listIterator();
		while (it.hasNext()) {
			Object item = it.next();
			if (item instanceof Element) {
				Element child = (Element) item;
				enter(element.getName() + ":" + Integer.toString(i++), child);
				// Child elements are processed recursively before later siblings, so nested
				// includes are resolved on the same pass.
				out |= applyInclude(child);
				leave();
			}
			// include element
			if (item instanceof ProcessingInstruction) {
				ProcessingInstruction pi = (ProcessingInstruction) item;
				if (!"include".equals(pi.getTarget())) {
					continue;
				}
				// push values for reporting
				enter("?include " + ip++ + "?", pi);
				// get xpath, xslt
				String href = pi.getPseudoAttributeValue("href");
				String path = pi.getPseudoAttributeValue("path");
				String xpath = pi.getPseudoAttributeValue("xpath");
				String xslt = pi.getPseudoAttributeValue("xslt");
				// get default name, xclass, value
				String name = pi.getPseudoAttributeValue("name");
				String xclass = pi.getPseudoAttributeValue("xclass");
				String defaultValue = pi.getPseudoAttributeValue("defaultValue");
				String defaultXclass = pi.getPseudoAttributeValue("defaultXclass");
				String defaultDiscard = pi.getPseudoAttributeValue("defaultDiscard");
				// defaultDiscard accepts only "true". Any other value fails before the include is
				// tried.
				if (defaultDiscard != null && !"true".equals(defaultDiscard)) {
					throw new XException("Parameter defaultDiscard must be ommited or set to 'true'");
				}
				// for exceptions
				enter(pi.getData(), pi.getData());
				try {
					// get context element
					Element context;
					// Pseudo-attributes: href loads another file as context, otherwise the current
					// element is used. path selects through XAccess from the document root, and
					// xpath selects from the context element. Without either, the whole root
					// element is included.
					if (href == null) {
						context = element;
					} else {
						context = X2O.loadXMLImpl(new File(href)).getRootElement();
					}
					// get list of nodes
					List nodes;
					if (path != null) {
						nodes = Arrays.asList(XAccess.getFragment(context.getDocument().getRootElement(), path));
					} else if (xpath != null) {
						nodes = XPath.selectNodes(context, xpath);
					} else {
						nodes = Arrays.asList(context.getDocument().getRootElement());
					}
					// apply xslt
					if (xslt != null) {
						XSLTransformer transformer = new XSLTransformer(xslt);
						nodes = transformer.transform(nodes);
					}
					// check
					if (nodes == null && (defaultValue != null || defaultXclass != null || defaultDiscard != null)) {
						throw new Exception("Null nodes");
					}
					// null
					if (nodes == null) {
						nodes = new ArrayList();
					}
					// empty
					if (nodes.size() == 0 && (defaultValue != null || defaultXclass != null || defaultDiscard != null)) {
						throw new Exception("Empty nodes");
					}
					// prepare nodes
					for (Object xx : nodes) {
						// Strings and numbers from XPath or XSLT results become text nodes.
						if (xx instanceof String) {
							xx = new Text((String) xx);
						}
						if (xx instanceof Number) {
							xx = new Text(((Number) xx).toString());
						}
						// copy elements
						if (xx instanceof Element) {
							// Selected elements are copied, never moved, so the source document
							// stays intact. name and xclass, when given, rename the copy and set
							// its type.
							Element x = (Element) ((Element) xx).clone();
							if (name != null) {
								x.setName(name);
							}
							if (xclass != null) {
								x.setAttribute(XCLASS_NAME, xclass);
							}
							it.add(x);
							// create elements from text
						} else if (xx instanceof Text && name != null) {
							Element x = new Element(name);
							if (xclass != null) {
								x.setAttribute(XCLASS_NAME, xclass);
							}
							x.setText(((Text) xx).getText());
							it.add(x);
						} else if (xx instanceof Content) {
							it.add((Content) ((Content) xx).clone());
						}
						// else ignore other elements
					}
				} catch (Exception e) {
					// With any default declared, a failure inserts an element with defaultValue as
					// its text and defaultXclass (or xclass) as its type. With
					// defaultDiscard="true", nothing is inserted. Without defaults, the failure
					// propagates and aborts normalization.
					if (defaultValue != null || defaultXclass != null || defaultDiscard != null) {
						if (!"true".equals(defaultDiscard)) {
							Element x = new Element(name);
							if (defaultXclass == null) {
								defaultXclass = xclass;
							}
							if (defaultXclass != null) {
								x.setAttribute(XCLASS_NAME, defaultXclass);
							}
							if (defaultValue != null) {
								x.setText(defaultValue);
							}
							it.add(x);
						}
					} else {
						// throw exception to upper level if no default
						throw e;
					}
				}
				leave();
				out = true;
				toDelete.add(pi);
				leave();
			}
		}
		for (Content x : toDelete) {
			element.removeContent(x);
		}
		// true if include found
		return out;
	}

	////////////////////////////////////////////////////////////////////////////
	// compactElement

	void compactField(Element element, String name, String xclass, boolean forceElement) throws Exception {
		// A child marked xclass="null" is removed, so the field reads back as absent. A primitive
		// child whose type matches the declared one, and is not forced to stay an element, is
		// folded into an attribute holding its text. Anything else is compacted recursively.
		Element child = element.getChild(name);
		if (child != null) {
			String xclassAttr = child.getAttributeValue(XCLASS_NAME);
			if (NULL_XCLASS.equals(xclassAttr)) {
				element.removeContent(child);
			} else if ((xclassAttr == null || xclassAttr.equals(xclass)) && Xclass.isPrimitive(xclass) && !forceElement) {
				element.setAttribute(name, child.getText());
				element.removeContent(child);
			} else {
				enter(name, child);
				compactElement(child, xclass);
				leave();
			}
		}
	}

	/**
	 * Inverse of normalizeElement: an xclass attribute equal to the expected type is dropped, and
	 * one that differs is kept and used for the rest of the walk.
	 */
	void compactElement(Element element, String xclazz) throws Exception {
		String xclass = xclazz;
		// check
		String xclassAttr = element.getAttributeValue(XCLASS_NAME);
		if (xclassAttr != null && xclassAttr.equals(xclass)) {
			element.removeAttribute(XCLASS_NAME);
		} else if (xclassAttr != null) {
			xclass = xclassAttr;
		}
		// reference
		if (NULL_XCLASS.equals(xclass)) {
			return;
		}
		// primitives
		if (Xclass.isPrimitive(xclass)) {
			return;
		}
		element.removeContent(textFilter);
		Class cl = Xclass.toClass(xclass);
		// collection & array
		if (cl.isArray() || Xclass.implementsInterface(cl, Collection.class)) {
			String itemXclass = cl.isArray() ? Xclass.toXclass(cl.getComponentType()) : Xclass.decodeGeneric(xclass, 1)[1];
			int i = 0;
			for (Element child : ((List<Element>) element.getChildren())) {
				enter(i++, child);
				compactElement(child, itemXclass);
				leave();
			}
			return;
		}
		// map
		if (Xclass.implementsInterface(cl, Map.class)) {
			String[] params = Xclass.decodeGeneric(xclass, 2);
			String keyXclass = params[1];
			String valueXclass = params[2];
			int i = 0;
			for (Element child : ((List<Element>) element.getChildren())) {
				enter(i++, child);
				child.removeContent(textFilter);
				child.setName(DEFAULT_NAME);
				compactField(child, MAP_KEY_NAME, keyXclass, false);
				compactField(child, MAP_VALUE_NAME, valueXclass, false);
				leave();
			}
			return;
		}
		// forceElement keeps AsElement fields as child elements instead of folding them into
		// attributes.
		boolean forceElement = cl.getAnnotation(AsElement.class) != null;
		// remove unused fields & attributes
		Set<String> fieldNames = new HashSet<String>();
		// compact elements
		for (Field field : Xclass.getMappableFields(cl)) {
			String fieldName = field.getName();
			String fieldXclass = Xclass.toXclass(field);
			compactField(element, fieldName, fieldXclass, forceElement || field.getAnnotation(AsElement.class) != null);
			// remove unused fields & attributes
			fieldNames.add(fieldName);
		}
		// Each field name is consumed by its first matching child. A second child of the same name
		// is removed, as is any child that matches no mappable field.
		for (Iterator it = element.getChildren().iterator(); it.hasNext();) {
			Element child = (Element) it.next();
			if (fieldNames.contains(child.getName())) {
				fieldNames.remove(child.getName());
			} else {
				it.remove();
			}
		}
		// Attributes use the same consumption rule, except xclass, which is always kept. An
		// attribute whose field was already matched by a child element is removed.
		for (Iterator it = element.getAttributes().iterator(); it.hasNext();) {
			Attribute attr = (Attribute) it.next();
			if (XCLASS_NAME.equals(attr.getName())) {
				continue;
			}
			if (fieldNames.contains(attr.getName())) {
				fieldNames.remove(attr.getName());
			} else {
				it.remove();
			}
		}
	}

	/**
	 * The root is compacted against the generic object xclass, so its xclass attribute survives
	 * when it names a concrete type.
	 */
	Document compactDocumentImp(Document doc) throws Exception {
		// compact
		enter(XMapper.DEFAULT_NAME, doc.getRootElement());
		compactElement(doc.getRootElement(), Primitive.xobject.getXclass());
		leave();
		return doc;
	}

	public Document compactDocument(Document document) throws XException {
		try {
			return compactDocumentImp(document);
		} catch (Exception e) {
			throw new XException(e.toString() + " Path=" + getPath(), e);
		}
	}

	/**
	 * Compacts a standalone element in place, using its own name as the first path label.
	 */
	public void compactElement(Element root) throws XException {
		try {
			enter(root.getName(), root);
			compactElement(root, Primitive.xobject.getXclass());
			leave();
		} catch (Exception e) {
			throw new XException(e.toString() + " Path=" + getPath(), e);
		}
	}

}
