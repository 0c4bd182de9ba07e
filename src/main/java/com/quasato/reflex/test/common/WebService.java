/*
 * Builds two SOAP client ports for the Reflex services from their WSDL addresses under a common
 * base URL and enables MTOM on both. Two accessors hand the ports out. Constructing each service
 * reads its WSDL, so an unreachable server makes the constructor throw.
 */
package com.quasato.reflex.test.common;

import com.quasato.reflex.webservices.reflexInterfacesWS.ReflexInterfacesWS;
import com.quasato.reflex.webservices.reflexInterfacesWS.ReflexInterfacesWSPortType;
import com.quasato.reflex.webservices.reflexWS.ReflexWS;
import com.quasato.reflex.webservices.reflexWS.ReflexWSPortType;

import java.net.URL;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.soap.SOAPBinding;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WebService {

	private static final Logger logger = LogManager.getLogger();
	private ReflexInterfacesWS interfaceWS = null;
	private ReflexWS reflexWS = null;
	
	ReflexInterfacesWSPortType interfaceWSPort = null;
	ReflexWSPortType reflexWSPort = null;

	public WebService(String baseUrl) throws Exception {

		// The path begins with a slash, so baseUrl is expected without a trailing one.
		interfaceWS = new ReflexInterfacesWS(new URL(baseUrl + "/servaxis2/reflexInterfacesWS?wsdl"));
		interfaceWSPort = interfaceWS.getReflexInterfacesWSHttpSoap11Endpoint();
		
		BindingProvider bp = (BindingProvider) interfaceWSPort;
		SOAPBinding binding = (SOAPBinding )bp.getBinding();
		// MTOM lets binary content travel as attachments instead of inline base64 text.
		binding.setMTOMEnabled(true);
		
		reflexWS = new ReflexWS(new URL(baseUrl + "/servaxis2/reflexWS?wsdl"));
		reflexWSPort = reflexWS.getReflexWSHttpSoap11Endpoint();
		
		bp = (BindingProvider) reflexWSPort;
		binding = (SOAPBinding )bp.getBinding();
		binding.setMTOMEnabled(true);
	}

	/**
	 * Both accessors return the same port objects on every call, created once in the constructor.
	 */
	public ReflexInterfacesWSPortType onReflexInterfaceWS() {
		logger.entry();
		return logger.exit(interfaceWSPort);
	}

	public ReflexWSPortType onReflexWS() {
		logger.entry();
		return logger.exit(reflexWSPort);
	}
	

}
