package com.caltenia.xplatform;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class X2O {
	public static final Format defaultFormat = Format.getPrettyFormat()
			.setOmitDeclaration(true).setIndent("\t")
			.setLineSeparator("\n")
			.setTextMode(Format.TextMode.PRESERVE);
	public static final Format compactFormat = Format.getCompactFormat()
			.setOmitDeclaration(true)
			.setLineSeparator("\n")
			.setTextMode(Format.TextMode.PRESERVE);

	// Builder that does not resolve external entities or load external DTDs
	private static SAXBuilder newBuilder() {
		SAXBuilder xmlBuilder = new SAXBuilder();
		xmlBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xmlBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		xmlBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return xmlBuilder;
	}

	public static String mapToXML(Object o) throws XException {
		XMLOutputter xmlOutputter = new XMLOutputter(defaultFormat);
		return xmlOutputter.outputString(new XMapper().mapToXML(o));
	}

	public static String mapToCompactXML(Object o) throws XException {
		XMLOutputter xmlOutputter = new XMLOutputter(compactFormat);
		String s = xmlOutputter.outputString(new XMapper().mapToXML(o));
		return s.substring(0, s.length() - 1);
	}

	public static void mapToXML(Writer writer, Object o) throws IOException,
			XException {
		XMLOutputter xmlOutputter = new XMLOutputter(defaultFormat);
		xmlOutputter.output(new XMapper().mapToXML(o), writer);
	}

	public static Object mapFromXML(String xmlStr) throws XException {
		try {
			return mapFromXML(new StringReader(xmlStr));
		} catch (IOException e) {
			// cannot happen
			throw new RuntimeException(e);
		}
	}

	public static Object mapFromXML(Reader reader) throws IOException,
			XException {
		try {
			SAXBuilder xmlBuilder = newBuilder();
			return new XMapper().mapFromXML(xmlBuilder.build(reader));
		} catch (JDOMException e) {
			throw new XException(e);
		}
	}

	public static Object mapFromXML(InputStream inputStream) throws IOException,
            XException {
        try {
            SAXBuilder xmlBuilder = newBuilder();
            return new XMapper().mapFromXML(xmlBuilder.build(inputStream));
        } catch (JDOMException e) {
            throw new XException(e);
        }
    }

	public static Object mapFromXML(File file) throws IOException,
			XException {
		try {
			SAXBuilder xmlBuilder = newBuilder();
			return new XMapper().mapFromXML(xmlBuilder.build(file));
		} catch (JDOMException e) {
			throw new XException(e);
		}
	}

	public static String codeString(String s) {
		return Primitive.codeText(s);
	}

	public static String decodeString(String s) {
		return Primitive.decodeText(s);
	}
}
