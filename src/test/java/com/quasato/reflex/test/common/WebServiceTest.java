/*
 * Tests the web service connection that the environment opens: both ports answer ping with their
 * own prefix, and both SOAP bindings have MTOM enabled.
 */
package com.quasato.reflex.test.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.soap.SOAPBinding;

import org.junit.Test;

public class WebServiceTest {

	@Test
	public void opensBothPortsWithMtom() {
		TestManager.getInstance().addEnvironment();
		TestManager.getInstance().openReflexWebService();
		WebService ws = TestManager.getInstance().getEnvironment().getReflexWebServiceConnection();
		assertEquals("reflexInterfacesWS: hello", ws.onReflexInterfaceWS().ping("hello"));
		assertEquals("reflexWS: hello", ws.onReflexWS().ping("hello"));
		// The port proxies implement BindingProvider, so their binding can be cast to SOAPBinding
		// to read the MTOM flag.
		assertTrue(((SOAPBinding) ((BindingProvider) ws.onReflexInterfaceWS()).getBinding()).isMTOMEnabled());
		assertTrue(((SOAPBinding) ((BindingProvider) ws.onReflexWS()).getBinding()).isMTOMEnabled());
	}
}
