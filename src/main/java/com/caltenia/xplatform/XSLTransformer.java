/*
 * Compiles an XSL stylesheet once into Templates and applies it to JDOM documents or node lists.
 * Each transform call makes a fresh Transformer from the shared Templates, sets any stylesheet
 * parameters on it, and collects the output in a JDOMResult. A TransformerException from compiling
 * or running is rethrown as JDOM's XSLTransformException.
 */
package com.caltenia.xplatform;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.jdom.Document;
import org.jdom.Text;
import org.jdom.transform.JDOMResult;
import org.jdom.transform.JDOMSource;
import org.jdom.transform.XSLTransformException;

/**
 * XSL transformation of JDOM documents and node lists, with stylesheet parameters.
 */
public class XSLTransformer {
	/**
	 * Holds the compiled, reusable form of the stylesheet. Templates can be shared across threads,
	 * unlike a Transformer.
	 */
	private final Templates templates;

	/**
	 * @param stylesheet file name or system id of the stylesheet
	 */
	public XSLTransformer(String stylesheet) throws XSLTransformException {
		this(new StreamSource(stylesheet));
	}

	public XSLTransformer(Document stylesheet) throws XSLTransformException {
		this(new JDOMSource(stylesheet));
	}

	private XSLTransformer(Source stylesheet) throws XSLTransformException {
		try {
			// Uses whichever TransformerFactory implementation JAXP selects at run time.
			templates = TransformerFactory.newInstance().newTemplates(stylesheet);
		} catch (TransformerException e) {
			throw new XSLTransformException("Could not construct XSLTransformer", e);
		}
	}

	public Document transform(Document doc) throws XSLTransformException {
		return transform(doc, null);
	}

	public Document transform(Document doc, Map<String, ? extends Object> params) throws XSLTransformException {
		JDOMResult result = new JDOMResult();
		run(new JDOMSource(doc), result, params);
		return result.getDocument();
	}

	/**
	 * @param nodes XPath or XAccess result: JDOM nodes, Strings and Numbers
	 */
	public List transform(List nodes) throws XSLTransformException {
		List<Object> source = new ArrayList<Object>();
		for (Object node : nodes) {
			// Plain Strings and Numbers, as an XPath result may hold, are not JDOM nodes, so they
			// are wrapped as Text; for example, the number 3 becomes a text node "3".
			source.add(node instanceof String || node instanceof Number ? new Text(node.toString()) : node);
		}
		JDOMResult result = new JDOMResult();
		run(new JDOMSource(source), result, null);
		// Returns the output as a node list rather than a document, since a transformed fragment
		// may yield several top-level nodes.
		return result.getResult();
	}

	private void run(Source source, JDOMResult result, Map<String, ? extends Object> params) throws XSLTransformException {
		try {
			// A new Transformer for each run keeps the parameters of one call out of the next.
			Transformer transformer = templates.newTransformer();
			if (params != null) {
				for (Map.Entry<String, ? extends Object> param : params.entrySet()) {
					transformer.setParameter(param.getKey(), param.getValue());
				}
			}
			transformer.transform(source, result);
		} catch (TransformerException e) {
			throw new XSLTransformException("XSL Transformation failed", e);
		}
	}
}
