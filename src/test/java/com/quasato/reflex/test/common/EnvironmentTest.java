/*
 * Checks the settings that Environment derives from the configuration files: the three server
 * URLs, the environment name, the language and its code, the share path and the trace server flag.
 */
package com.quasato.reflex.test.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnvironmentTest {

	@Test
	public void derivesTheReflexSettingsFromTheConfigurationFiles() {
		TestManager.getInstance().addEnvironment();
		Environment env = TestManager.getInstance().getEnvironment();
		assertEquals("http://localhost:8080/reflex/env/standin", env.getReflexUrl());
		// The eReflex and web service URLs keep the host and environment name of the Reflex URL
		// under another context path.
		assertEquals("http://localhost:8080/ereflex/standin", env.getEReflexUrl());
		assertEquals("http://localhost:8080/reflexWS/standin", env.getReflexWebServiceUrl());
		assertEquals("standin", env.getEnvName());
		assertEquals(Language.english, env.getLanguage());
		assertEquals("en", env.getLanguageCode());
		assertEquals("//127.0.0.1/reflex", env.getShareDirPath());
		assertTrue(env.isTraceServer());
	}
}
