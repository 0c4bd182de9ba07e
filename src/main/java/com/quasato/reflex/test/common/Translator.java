/*
 * Looks up a localized string for the current thread's environment language. The first segment of
 * the XPath names an XML file under the translation resources folder. The child elements of the
 * addressed node are scanned for one named after the language, and its text is returned. Any
 * failure ends the test through a JUnit assertion rather than a return value.
 */
package com.quasato.reflex.test.common;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.Assert;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Translator {

	private static final Logger logger = LogManager.getLogger();

	public static String translate(String xpathExpression) {

		String translatedValue = null;
		String translationFileName = null;

		// Compile the pattern
		Pattern p = Pattern.compile("^([\\d\\w]+)\\/.*");
		// The pattern needs a leading run of letters, digits or underscores followed by a slash;
		// e.g. "login/title" selects login.xml.
		Matcher m = p.matcher(xpathExpression);

		if (m.matches()) {
			translationFileName = "target/maven-shared-archive-resources/translation/" + m.group(1) + ".xml";
		} else {
			// Throws AssertionError, so the code below never runs with a null file name.
			Assert.assertTrue("Unable to extract translation filename from " + xpathExpression, false);
		}

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		DocumentBuilder builder;
		try {

			// Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);

			builder = factory.newDocumentBuilder();
			Document doc = builder.parse(translationFileName);

			// Create XPathFactory object
			XPathFactory xPathfactory = XPathFactory.newInstance();
			// Create XPath object
			XPath xpath = xPathfactory.newXPath();

			XPathExpression expr = xpath.compile(xpathExpression + "/*");
			NodeList nodeList = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);

			Assert.assertTrue(
					"Wrong xpath expression '" + xpathExpression + "' : no matching node in " + translationFileName,
					(nodeList.getLength() > 0));

			for (int i = 0; i < nodeList.getLength(); i++) {

				// The element name must equal the language's toString exactly, case included, and
				// the first match wins.
				if (nodeList.item(i).getNodeName()
						.equals(TestManager.getInstance().getEnvironment().getLanguage().toString())) {

					// Takes the text of the first child; an empty language element has no child
					// and leaves the value null, which the check below reports.
					translatedValue = nodeList.item(i).hasChildNodes() ? nodeList.item(i).getFirstChild().getNodeValue() : null;
					break;
				}
			}

			Assert.assertNotNull("No "
					+ TestManager.getInstance().getEnvironment().getLanguage().toString()
					+ " translation available for '" + xpathExpression + "'", translatedValue);

		} catch (ParserConfigurationException | XPathExpressionException | SAXException | IOException e) {

			// Parser, XPath and file errors all become test failures that name the path and the
			// file.
			Assert.fail("Unable to translate '" + xpathExpression + "' from " + translationFileName + " : " + e);
		}

		logger.debug(
				TestManager.getInstance().getEnvironment().getLanguage().toString() + " translation for '" + xpathExpression + "' : " + translatedValue);
		return translatedValue;
	}
}
