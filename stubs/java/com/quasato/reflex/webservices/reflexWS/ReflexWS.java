package com.quasato.reflex.webservices.reflexWS;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;

/**
 * Stand-in for the JAX-WS client class that wsimport makes from the Reflex server's reflexWS
 * WSDL: the service, built on the WSDL URL, and its SOAP 1.1 port.
 */
@WebServiceClient(name = "ReflexWS", targetNamespace = ReflexWS.NAMESPACE)
public class ReflexWS extends Service {

	public static final String NAMESPACE = "http://reflexWS.webservices.reflex.quasato.com";

	public ReflexWS(URL wsdlLocation) {
		super(wsdlLocation, new QName(NAMESPACE, "ReflexWS"));
	}

	@WebEndpoint(name = "ReflexWSHttpSoap11Endpoint")
	public ReflexWSPortType getReflexWSHttpSoap11Endpoint() {
		return super.getPort(new QName(NAMESPACE, "ReflexWSHttpSoap11Endpoint"), ReflexWSPortType.class);
	}
}
