package com.quasato.reflex.webservices.reflexWS;

import javax.jws.WebService;

/**
 * Stand-in for the port type that wsimport makes from the reflexWS WSDL; it holds one operation,
 * since the JAX-WS runtime refuses a port type with none.
 */
@WebService(name = "ReflexWSPortType", targetNamespace = ReflexWS.NAMESPACE)
public interface ReflexWSPortType {

	String ping(String text);
}
