package com.quanotro.sam.security.certificate;

/**
 * The instance of the keystore
 */
public enum KeyStoreEnum {
    /**
     * Each name is passed to KeyStore.getInstance as the keystore type.
     */
    JKS,
    PKCS12;
}
