/*
 * Declares lookups of a private key and a certificate, each by application name.
 */
package com.quanotro.sam.security.certificate;

import java.security.PrivateKey;
import java.security.cert.Certificate;

public interface PKIUtil {
	
	public PrivateKey getPrivateKey(String application);
	public Certificate getCertificate(String application);
	
}
