package com.quasato.reflex.webservices.reflexInterfacesWS;

import javax.jws.WebService;

/**
 * Stand-in for the port type that wsimport makes from the reflexInterfacesWS WSDL; it holds one
 * operation, since the JAX-WS runtime refuses a port type with none.
 */
@WebService(name = "ReflexInterfacesWSPortType", targetNamespace = ReflexInterfacesWS.NAMESPACE)
public interface ReflexInterfacesWSPortType {

	String ping(String text);
}
