/*
 * Tests Translator on a translation file written before the class into the folder it reads. An
 * expression names the file and then the element, and the text is taken in the environment's
 * language, English here.
 */
package com.quasato.reflex.test.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class TranslatorTest {

	@BeforeClass
	public static void writeTranslationFile() throws Exception {
		// For "login/title", Translator reads login.xml, finds title and takes its english child,
		// "Sign in".
		FileUtils.writeStringToFile(new File("target/maven-shared-archive-resources/translation/login.xml"),
				"<login><title><french>Connexion</french><english>Sign in</english></title>"
						+ "<cancel><french>Annuler</french></cancel></login>", StandardCharsets.UTF_8);
		TestManager.getInstance().addEnvironment();
	}

	@Test
	public void translatesIntoTheEnvironmentLanguage() {
		assertEquals("Sign in", Translator.translate("login/title"));
	}

	@Test
	public void missingLanguageFails() {
		// cancel holds only French text, so the English lookup fails.
		assertFails("login/cancel", "No english translation");
	}

	@Test
	public void expressionWithoutFileSegmentFails() {
		// Without a slash the expression has no file part.
		assertFails("title", "Unable to extract translation filename");
	}

	private void assertFails(String expression, String message) {
		try {
			Translator.translate(expression);
		} catch (AssertionError e) {
			// Only the start of the message is checked, as the rest carries details of the
			// expression.
			assertEquals(true, e.getMessage().startsWith(message));
			return;
		}
		fail("no AssertionError for " + expression);
	}
}
