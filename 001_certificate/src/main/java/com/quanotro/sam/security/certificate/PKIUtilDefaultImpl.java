/*
 * Answers key and certificate lookups from MdmKeyStore's default key store, using the application
 * name as the entry alias.
 */
package com.quanotro.sam.security.certificate;

import java.security.PrivateKey;
import java.security.cert.Certificate;

public class PKIUtilDefaultImpl implements PKIUtil{
	
	String cmxHome = null;

	@Override
	public PrivateKey getPrivateKey(String application) {
		return MdmKeyStore.getPrivateKey(application);
	}

	@Override
	public Certificate getCertificate(String application) {
		return MdmKeyStore.getCertificate(application);
	}
	
	/**
	 * Also prefixes MdmKeyStore's shared default paths with this directory, so call it before
	 * lookups; a null or blank value is kept here but changes nothing there.
	 */
	public void setCmxHome(String cmxHome){
		this.cmxHome = cmxHome;
		MdmKeyStore.setCmxHome(cmxHome);
	}
	
	public String getCmxHome(){
		return cmxHome;
	}
	
	
}
