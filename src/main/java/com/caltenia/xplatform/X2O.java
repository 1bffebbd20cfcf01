/*
 * Static entry point that turns JDOM documents and mapped objects into XML text, and loads XML
 * from readers, strings, streams and files into normalized documents that XMapper can map back
 * into objects. Every operation creates a new XMapper for its work. Loading follows a fixed order:
 * a pooled SAXBuilder parses the input, XMapper normalizes the document with the include flag and
 * parameters, XAccess.getFragment optionally cuts out a path, and mapFromXML maps the result.
 * Parsers are taken with pollBuilder and handed back with offerBuilder in a finally block, so a
 * builder returns to the pool even when parsing fails.
 */
package com.caltenia.xplatform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.transform.XSLTransformException;

public final class X2O {
	private X2O() {}

	/**
	 * The three-byte UTF-8 byte order mark, EF BB BF.
	 */
	public static final byte[] BOM_UTF_8_BYTES = { (byte) 0xef, (byte) 0xbb, (byte) 0xbf };
	/**
	 * Pretty-printed output with no XML declaration, tab indentation, a "\n" line separator and
	 * text kept as written. The saveXML and mapToXML methods print with this format even when
	 * compact is true; compact changes the element tree through XMapper, not the printing.
	 */
	public static final Format defaultFormat = Format.getPrettyFormat().setOmitDeclaration(true).setIndent("\t").setLineSeparator("\n").setTextMode(Format.TextMode.PRESERVE);
	/**
	 * Only mapToCompactXML prints with this format. It uses the same "\n" separator, which that
	 * method depends on to strip the last character.
	 */
	public static final Format compactFormat = Format.getCompactFormat().setOmitDeclaration(true).setLineSeparator("\n").setTextMode(Format.TextMode.PRESERVE);
	/**
	 * The overloads that take no parameter map pass this null on to normalizeDocument; they do not
	 * pass an empty map.
	 */
	static final Map<String, String> emptyParams = null;
	
	//========================================================================
	//
	// Saving xml functions.
	//
	//========================================================================
	
	static String saveXML(Element rootElement, boolean compact) throws XException {
		// The caller's element stays untouched. Compaction runs only on a clone, and the result is
		// printed with defaultFormat either way.
		Element root = rootElement;
		XMLOutputter outp = new XMLOutputter(defaultFormat);
		if(compact) {
			root = (Element) root.clone();
			new XMapper().compactElement(root);
		}
		return outp.outputString(root);
	}

	/**
	 * The overloads without a compact argument default to true.
	 */
	static String saveXML(Element root) throws XException {
		return saveXML(root, true);
	}

	public static String saveXML(Document document, boolean compact) throws XException {
		Document doc = document;
		XMLOutputter outp = new XMLOutputter(defaultFormat);
		// The document is cloned before compactDocument changes it in place, so the caller's
		// document never changes. Without the clone, saving would rewrite the caller's tree.
		if(compact) {
			doc = (Document) doc.clone();
			new XMapper().compactDocument(doc);
		}
		return outp.outputString(doc);		
	}

	public static String saveXML(Document doc) throws XException {
		return saveXML(doc, true);
	}

	/**
	 * The writer belongs to the caller, and this method does not close it.
	 */
	public static void saveXML(Writer w, Document document, boolean compact) throws XException, IOException {
		Document doc = document;
		XMLOutputter outp = new XMLOutputter(defaultFormat);
		if(compact) {
			doc = (Document) doc.clone();
			new XMapper().compactDocument(doc);
		}
		outp.output(doc, w);		
	}

	public static void saveXML(Writer w, Document doc) throws XException, IOException {
		saveXML(w, doc, true);
	};

	/**
	 * The stream belongs to the caller, and this method does not close it.
	 */
	public static void saveXML(OutputStream os, Document document, boolean compact) throws XException, IOException {
		Document doc = document;
		XMLOutputter outp = new XMLOutputter(defaultFormat);
		if(compact) {
			doc = (Document) doc.clone();
			new XMapper().compactDocument(doc);
		}
		outp.output(doc, os);		
	}

	public static void saveXML(OutputStream os, Document doc) throws XException, IOException {
		saveXML(os, doc, true);
	}
	
	public static void saveXML(File f, Document document, boolean compact) throws XException, IOException {
		Document doc = document;
		// The file is opened and truncated before compaction and output start. If either of them
		// throws, the finally block still closes the stream, which can leave an empty or partly
		// written file behind.
		OutputStream os = new FileOutputStream(f);
		try {
			XMLOutputter outp = new XMLOutputter(defaultFormat);
			if(compact) {
				doc = (Document) doc.clone();
				new XMapper().compactDocument(doc);
			}
			outp.output(doc, os);
		} finally {
			os.close();
		}
	}

	public static void saveXML(File f, Document doc) throws XException, IOException {
		saveXML(f, doc, true);
	}

	//========================================================================
	//
	// Functions for format conversions.
	//
	//========================================================================

	public static Document compactDocument(Document doc) throws XException {
		// The document is compacted in place, with no clone, and the same instance is returned so
		// calls can be chained.
		new XMapper().compactDocument(doc);
		return doc;
	}

	public static Document normalizeDocument(Document doc) throws XException {
		// The document is normalized in place, and the same instance is returned.
		new XMapper().normalizeDocument(doc, false);
		return doc;
	}

	public static String mapToXML(Object obj) throws XException {
		XMLOutputter outp = new XMLOutputter(defaultFormat);
		// XMapper.mapToXML builds a Document from the object, which is pretty-printed here.
		return outp.outputString(new XMapper().mapToXML(obj));
	}

	public static String mapToCompactXML(Object obj) throws XException {
		XMLOutputter outp = new XMLOutputter(compactFormat);
		String s = outp.outputString(new XMapper().mapToXML(obj));
		// drop the trailing line separator
		return s.substring(0, s.length() - 1);
	}

	public static String mapToNormalizedXML(Object obj) throws XException {
		XMLOutputter outp = new XMLOutputter(defaultFormat);
		// One XMapper builds the document and a second one normalizes it through the one-argument
		// normalizeDocument. Whatever that call returns is then printed.
		return outp.outputString(new XMapper().normalizeDocument(new XMapper().mapToXML(obj)));
	}

	public static void mapToXML(Writer w, Object obj) throws IOException, XException {
		XMLOutputter outp = new XMLOutputter(defaultFormat);
		// The writer is not closed here.
		outp.output(new XMapper().mapToXML(obj), w);
	}

	public static void mapToXML(OutputStream os, Object obj) throws IOException, XException {
		XMLOutputter outp = new XMLOutputter(defaultFormat);
		// The stream is not closed here.
		outp.output(new XMapper().mapToXML(obj), os);
	}

	public static void mapToXML(File f, Object obj) throws IOException, XException {
		// The file stream is closed in finally, even when mapping throws.
		OutputStream os = new FileOutputStream(f);
		try {
			XMLOutputter outp = new XMLOutputter(defaultFormat);
			outp.output(new XMapper().mapToXML(obj), os);
		} finally {
			os.close();
		}		
	}

	public static Document mapToDocument(Object obj) throws XException {
		// The document is mapped and then normalized in place with false as the second argument,
		// as normalizeDocument(Document) does.
		Document doc = new XMapper().mapToXML(obj);
		new XMapper().normalizeDocument(doc, false);
		return doc;
	}

	public static Object mapFromXML(Document doc) throws XException {
		// The document is mapped as given and no normalization happens here. The source-form
		// overloads below normalize while loading.
		return new XMapper().mapFromXML(doc);
	}

	//========================================================================
	//
	// Builders repository.
	//
	//========================================================================
		
	static final ConcurrentLinkedQueue<SAXBuilder> builderFarm = new ConcurrentLinkedQueue<SAXBuilder>(); 
	
	/**
	 * builderFarm holds idle parsers. poll hands each one to a single caller at a time, so no two
	 * loads share a builder at once. When the queue is empty, a new builder is set up. The queue
	 * never holds more builders than have been created, so its size follows the peak number of
	 * loads running at the same time.
	 */
	static SAXBuilder pollBuilder() {
		SAXBuilder b = builderFarm.poll();
		if(b == null) {
			b = new SAXBuilder();
			// Entity references stay in the tree as entity nodes and are not replaced by their
			// text.
			b.setExpandEntities(false);
			// no external entities or external DTDs are fetched
			b.setFeature("http://xml.org/sax/features/external-general-entities", false);
			b.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			b.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		return b; 		
	}
	
	/**
	 * Callers return builders here in their finally block, after normalization, so every builder
	 * that was polled comes back even on failure.
	 */
	static void offerBuilder(SAXBuilder builder) {
		builderFarm.offer(builder);
	}
	
	//========================================================================
	//
	// Loading xml from different source forms.
	//
	//========================================================================
	
	public static Document loadXML(Reader r, boolean applyInclude, Map<String, ? extends Object> params) throws IOException, XException {
		// Parse errors (JDOMException) are wrapped in XException with the same message.
		// IOException from the reader propagates unchanged. Normalization runs before the builder
		// is returned.
		SAXBuilder builder = pollBuilder();
		try {
			Document doc = builder.build(r);
			new XMapper().normalizeDocument(doc, applyInclude, params);
			return doc;
		} catch (JDOMException e) {
			throw new XException(e.getMessage(), e);
		} finally {
			offerBuilder(builder);
		}
	}

	/**
	 * includes on by default where applyInclude is omitted; params null where omitted, across all
	 * the loadXML overloads.
	 */
	public static Document loadXML(Reader r, boolean applyInclude) throws IOException, XException {
		return loadXML(r, applyInclude, emptyParams);
	}

	public static Document loadXML(Reader r, Map<String, ? extends Object> params) throws IOException, XException {
		return loadXML(r, true, params);
	}

	public static Document loadXML(Reader r) throws IOException, XException {
		return loadXML(r, true);
	}

	public static Document loadXML(String s, boolean applyInclude, Map<String, ? extends Object> params) throws XException {
		try {
			// The StringReader sits in memory, but the Reader overload still declares IOException.
			// That exception is wrapped in XException so that the String overloads declare only
			// XException.
			return loadXML(new StringReader(s), applyInclude, params);		
		} catch (IOException e) {
			throw new XException(e.getMessage(), e);
		}
	}

	public static Document loadXML(String s, boolean applyInclude) throws XException {
		return loadXML(s, applyInclude, emptyParams);
	}

	public static Document loadXML(String s, Map<String, ? extends Object> params) throws XException {
		return loadXML(s, true, params);
	}

	public static Document loadXML(String s) throws XException {
		return loadXML(s, true);
	}

	public static Document loadXML(InputStream is, boolean applyInclude, Map<String, ? extends Object> params) throws IOException, XException {
		// Works like the Reader form. The stream is not closed by this method.
		SAXBuilder builder = pollBuilder();
		try {
			Document doc = builder.build(is);
			new XMapper().normalizeDocument(doc, applyInclude, params);
			return doc;
		} catch (JDOMException e) {
			throw new XException(e.getMessage(), e);
		} finally {
			offerBuilder(builder);
		}
	}

	public static Document loadXML(InputStream is, boolean applyInclude) throws IOException, XException {
		return loadXML(is, applyInclude, emptyParams);
	}

	public static Document loadXML(InputStream is, Map<String, ? extends Object> params) throws IOException, XException {
		return loadXML(is, true, params);
	}

	public static Document loadXML(InputStream is) throws IOException, XException {
		return loadXML(is, true);
	}

	/**
	 * Package-private loader that returns the parsed and normalized document itself. The public
	 * File overloads clone it. mapFromXML(File) and transformXML use it directly, because they
	 * only read the document to build their result.
	 */
	static Document loadXMLImpl(File f, boolean applyInclude, Map<String, ? extends Object> params) throws IOException, XException {
		SAXBuilder builder = pollBuilder();
		try {
			Document doc = builder.build(f);
			new XMapper().normalizeDocument(doc, applyInclude, params);
			return doc;
		} catch (JDOMException e) {
			throw new XException(e.getMessage(), e);
		} finally {
			offerBuilder(builder);
		}
	}

	static Document loadXMLImpl(File f, Map<String, ? extends Object> params) throws IOException, XException {
		return loadXMLImpl(f, true, params);
	}

	static Document loadXMLImpl(File f, boolean applyInclude) throws IOException, XException {
		return loadXMLImpl(f, applyInclude, emptyParams);
	}

	static Document loadXMLImpl(File f) throws IOException, XException {
		return loadXMLImpl(f, true, emptyParams);
	}

	public static Document loadXML(File f, boolean applyInclude, Map<String, ? extends Object> params) throws IOException, XException {
		// The caller gets a clone of the loaded document, not the instance loadXMLImpl built.
		return (Document) loadXMLImpl(f, applyInclude, params).clone();
	}

	public static Document loadXML(File f, boolean applyInclude) throws IOException, XException {
		return loadXML(f, applyInclude, emptyParams);
	}

	public static Document loadXML(File f, Map<String, ? extends Object> params) throws IOException, XException {
		return loadXML(f, true, params);
	}

	public static Document loadXML(File f) throws IOException, XException {
		return loadXML(f, true, emptyParams);
	}

	public static Document loadXMLFile(String fn, boolean applyInclude, Map<String, ? extends Object> params) throws IOException, XException {
		// The path string becomes a File, so loading goes through the cloning loadXML(File, ...).
		return loadXML(new File(fn), applyInclude, params);
	}

	public static Document loadXMLFile(String fn, boolean applyInclude) throws IOException, XException {
		return loadXML(new File(fn), applyInclude, emptyParams);
	}

	public static Document loadXMLFile(String fn, Map<String, ? extends Object> params) throws IOException, XException {
		return loadXML(new File(fn), true, params);
	}

	public static Document loadXMLFile(String fn) throws IOException, XException {
		return loadXML(new File(fn), true, emptyParams);
	}

	public static Document loadXML(Reader r, String path, boolean applyInclude) throws IOException, XException {
		// The whole document is loaded and normalized first. Then the document and the path go to
		// XAccess.getFragment, and its Document result is returned.
		return XAccess.getFragment(loadXML(r, applyInclude), path);
	}

	public static Document loadXML(Reader r, String path) throws IOException, XException {
		// Uses loadXML(r), so includes are applied and params are null.
		return XAccess.getFragment(loadXML(r), path);		
	}

	public static Document loadXML(String s, String path, boolean applyInclude) throws XException {
		return XAccess.getFragment(loadXML(s, applyInclude), path);
	}

	public static Document loadXML(String s, String path) throws XException {
		return loadXML(s, path, true);
	}

	public static Document loadXML(InputStream is, String path, boolean applyInclude) throws IOException, XException {
		return XAccess.getFragment(loadXML(is, applyInclude), path);
	}

	public static Document loadXML(InputStream is, String path) throws IOException, XException {
		return loadXML(is, path, true);
	}

	public static Document loadXML(File f, String path, boolean applyInclude) throws IOException, XException {
		// Goes through the public File loader, so the fragment is taken from a cloned document.
		return XAccess.getFragment(loadXML(f, applyInclude), path);
	}

	public static Document loadXML(File f, String path) throws IOException, XException {
		return loadXML(f, path, true);
	}

	//========================================================================
	//
	// Mapping from different source forms.
	//
	//========================================================================
	
	public static Object mapFromXML(Reader r) throws IOException, XException {
		// Loads with includes on and params null, then maps the normalized document.
		return mapFromXML(loadXML(r));
	}

	public static Object mapFromXML(Reader r, Map<String, ? extends Object> params) throws IOException, XException {
		return mapFromXML(loadXML(r, params));
	}

	public static Object mapFromXML(String s) throws XException {
		return mapFromXML(loadXML(s));
	}

	public static Object mapFromXML(String s, Map<String, ? extends Object> params) throws XException {
		return mapFromXML(loadXML(s, params));
	}

	public static Object mapFromXML(InputStream is) throws IOException, XException {
		return mapFromXML(loadXML(is));
	}

	public static Object mapFromXML(InputStream is, Map<String, ? extends Object> params) throws IOException, XException {
		return mapFromXML(loadXML(is, params));
	}

	public static Object mapFromXML(File f) throws IOException, XException {
		// Skips the clone made by the public File loader, because the loaded document is only
		// mapped and never handed out.
		return mapFromXML(loadXMLImpl(f));
	}

	public static Object mapFromXML(File f, Map<String, ? extends Object> params) throws IOException, XException {
		return mapFromXML(loadXMLImpl(f, params));
	}

	public static Object mapFromXMLFile(String fn) throws IOException, XException {
		return mapFromXML(new File(fn));
	}

	public static Object mapFromXMLFile(String fn, Map<String, ? extends Object> params) throws IOException, XException {
		return mapFromXML(new File(fn), params);
	}

	public static Object mapFromXML(Reader r, String path) throws IOException, XException {
		return mapFromXML(loadXML(r, path));
	}

	public static Object mapFromXML(String s, String path) throws XException {
		return mapFromXML(loadXML(s, path));
	}

	public static Object mapFromXML(InputStream is, String path) throws IOException, XException {
		return mapFromXML(loadXML(is, path));
	}

	public static Object mapFromXML(File f, String path) throws IOException, XException {
		// Unlike mapFromXML(File), this one goes through loadXML(f, path) and so maps a fragment
		// of a cloned document.
		return mapFromXML(loadXML(f, path));
	}

	public static Object mapFromXMLFile(String fn, String path) throws IOException, XException {
		return mapFromXML(new File(fn), path);
	}

	//========================================================================
	//
	// Setting default field values.
	//
	//========================================================================
	
	public static void setDefaults(Object obj) {
		try {
			// XException is rethrown as an unchecked IllegalStateException, so callers need no
			// throws clause.
			new XMapper().setDefaults(obj);
		} catch (XException e) {
			throw new IllegalStateException(e);
		}	
	}

	//========================================================================
	//
	// Comparing objects.
	//
	//========================================================================

	public static boolean equals(Object o1, Object o2) throws XException {
		return new XMapper().equals(o1, o2);
	}

	//========================================================================
	//
	// Assert objects are equal.
	//
	//========================================================================
	
	public static void assertEquals(Object o1, Object o2) throws XException, NotEqualException {
		new XMapper().assertEquals(o1, o2);
	}

	//========================================================================
	//
	// Cloning.
	//
	//========================================================================

	public static <T> T clone(T o) throws XException {
		return new XMapper().clone(o);
	}

	public static <T> T clone(T o, String language) throws XException {
		// Passing null for missingPhrases is the same as calling the three-argument form with no
		// set.
		return new XMapper().clone(o, language, null);
	}

	public static <T> T clone(T o, String language, Set<String> missingPhrases) throws XException {
		return new XMapper().clone(o, language, missingPhrases);
	}

	public static void normalize(Object o, Object tag) throws XException {
		new XMapper().normalize(o, tag);
	}

	//========================================================================
	//
	// Helper.
	//
	//========================================================================

	public static Object getConst(Class cls, String name) {
		return getConst(cls, name, null);
	}

	/**
	 * getField sees only public fields, inherited ones included. A null instance works for static
	 * fields. Every exception (missing field, no access, null instance for an instance field) is
	 * caught and returns null, so a null result cannot tell a missing field from one that holds
	 * null.
	 */
	static Object getConst(Class cls, String name, Object instance) {
		try {
			Field field = cls.getField(name);
			return field.get(instance);
		} catch (Exception e) {
			return null;
		}
	}

	public static String codeString(String x) {
		return Primitive.codeText(x);
	}

	public static String decodeString(String x) {
		return Primitive.decodeText(x);
	}
	
	/**
	 * The characters & < > " are escaped and the apostrophe is left as is. For example, a<b&"c"
	 * becomes a&lt;b&amp;&quot;c&quot;.
	 */
	public static String xmlEscapeString(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Only these four characters change, and every other char is copied one at a time,
			// surrogate pairs included.
			if(c == '&')
				sb.append("&amp;");
			else if(c == '<')
				sb.append("&lt;");
			else if(c == '>')
				sb.append("&gt;");
			else if(c == '"')
				sb.append("&quot;");
			else
				sb.append(c);
		}
		return sb.toString();
	}
	
	/**
	 * Accepted forms are &amp; &apos; &quot; &lt; and &gt;. Other text is copied unchanged.
	 */
	public static String xmlUnescapeString(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Each accepted form moves i by its length minus one, because the loop's i++ adds the
			// last step. For "a&lt;b": at i=1 a '<' is appended, i becomes 4, i++ makes it 5, and
			// 'b' follows. There is only one pass, so "&amp;lt;" becomes "&lt;". Numeric
			// references such as "&#38;" are copied unchanged.
			if(c == '&' && s.startsWith("&amp;", i)) {
				sb.append('&');
				i += 4;
			} else if(c == '&' && s.startsWith("&apos;", i)) {
				sb.append('\'');
				i += 5;
			} else if(c == '&' && s.startsWith("&quot;", i)) {
				sb.append('"');
				i += 5;
			} else if(c == '&' && s.startsWith("&lt;", i)) {
				sb.append('<');
				i += 3;
			} else if(c == '&' && s.startsWith("&gt;", i)) {
				sb.append('>');
				i += 3;
			} else {
				sb.append(c);
			}			
		}
		return sb.toString();
	}
	
	public static String codeDate(Date d) {
		// Formats through the Primitive.xdate formatter.
		return Primitive.xdate.format(d);
	}
	
	public static String codeDate(long time) {
		return Primitive.xdate.format(new Date(time));
	}

	public static Date decodeDate(String s) throws ParseException {
		// The parse result is cast to Date. A malformed string raises ParseException to the
		// caller.
		return (Date) Primitive.xdate.parse(s);
	}

	//========================================================================
	//
	// Map to JavaScript.
	//
	//========================================================================

	public static String mapToJS(Object o) throws XException {
		return new XMapper().mapToJS(o); 
	}

	public static String mapToPlainJS(Object o) throws XException {
		return new XMapper().mapToPlainJS(o); 
	}

	//========================================================================
	//
	// XSL transformations.
	//
	//========================================================================

	public static String transformXML(String docFileName, String xsltFileName) throws XSLTransformException, XException, IOException {
		// The stylesheet is built before the document is read, so a bad stylesheet fails before
		// any input is parsed. The document is then loaded with includes on, transformed, and
		// pretty-printed.
		final XSLTransformer transformer = new XSLTransformer(xsltFileName);
		Document x = loadXMLImpl(new File(docFileName));
		x = transformer.transform(x);
		XMLOutputter outp = new XMLOutputter(defaultFormat);
		return outp.outputString(x);
	}

	/**
	 * Holds one source, either a StringBuilder, a Pattern or a String, given by whichever
	 * constructor was used. Encoding through codeString waits until toString is called. For a
	 * StringBuilder, that means text appended after construction still appears in the output.
	 */
	public static class CodeStringDecorator {
		private StringBuilder sb = null;
		private Pattern pattern = null;
		private String string = null;
		
		public CodeStringDecorator(StringBuilder sb) {
			this.sb = sb;
		}
		
		public CodeStringDecorator(Pattern pattern) {
			this.pattern = pattern;
		}
		
		public CodeStringDecorator(String string) {
			this.string = string;
		}

		@Override
		public String toString() {
			// Only one field is set by any constructor, so at most one branch replaces string. A
			// Pattern contributes its regex source text. A decorator built with null gets the
			// literal "null", which is not encoded.
			if(sb != null)
				string = sb.toString();
			if(pattern != null)
				string = pattern.toString();
			if(string != null)
				return codeString(string);
			return "null";
		}
		
	}
}
