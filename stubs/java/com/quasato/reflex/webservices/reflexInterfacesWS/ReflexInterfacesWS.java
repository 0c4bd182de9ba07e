package com.quasato.reflex.webservices.reflexInterfacesWS;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;

/**
 * Stand-in for the JAX-WS client class that wsimport makes from the Reflex server's
 * reflexInterfacesWS WSDL: the service, built on the WSDL URL, and its SOAP 1.1 port.
 */
@WebServiceClient(name = "ReflexInterfacesWS", targetNamespace = ReflexInterfacesWS.NAMESPACE)
public class ReflexInterfacesWS extends Service {

	public static final String NAMESPACE = "http://reflexInterfacesWS.webservices.reflex.quasato.com";

	public ReflexInterfacesWS(URL wsdlLocation) {
		super(wsdlLocation, new QName(NAMESPACE, "ReflexInterfacesWS"));
	}

	@WebEndpoint(name = "ReflexInterfacesWSHttpSoap11Endpoint")
	public ReflexInterfacesWSPortType getReflexInterfacesWSHttpSoap11Endpoint() {
		return super.getPort(new QName(NAMESPACE, "ReflexInterfacesWSHttpSoap11Endpoint"), ReflexInterfacesWSPortType.class);
	}
}
