/*
 * Runs the helper's main against a temporary folder, then reads back the three JKS stores it
 * writes under resources/certificates, all opened with the "changeit" password given as the second
 * argument. One test checks that the root is self-signed, that it signs the node and client
 * certificates with serials 2 and 3, and that the node's first subject alternative name carries
 * the OID from certificate.properties. The other test checks that a single argument creates no
 * resources directory.
 */
package com.quanotro.sam.security.certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MDMESCertHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Opens a named JKS store with the password passed to main, so a missing file or a wrong
     * password fails the test with an exception.
     */
    private KeyStore load(File dir, String name) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(new File(dir, name))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        return keyStore;
    }

    @Test
    public void writesRootNodeAndClientStores() throws Exception {
        MDMESCertHelper.main(new String[] { tmp.getRoot().getAbsolutePath(), "changeit" });
        File dir = new File(tmp.getRoot(), "resources/certificates");
        KeyStore trustStore = load(dir, "MDM_ESTRUSTSTORE_FILE_JKS.keystore");
        KeyStore nodeStore = load(dir, "MDM_ESKEYSTORE_FILE_JKS.keystore");
        KeyStore clientStore = load(dir, "MDM_ESCLIENT_FILE_JKS.keystore");

        assertTrue(trustStore.isCertificateEntry("esRoot"));
        X509Certificate root = (X509Certificate) trustStore.getCertificate("esRoot");
        // verify throws when the signature does not check, so reaching the next line proves the
        // root signed itself.
        root.verify(root.getPublicKey());
        assertTrue(nodeStore.isKeyEntry("esNode"));
        assertTrue(clientStore.isKeyEntry("esClient"));
        X509Certificate node = (X509Certificate) nodeStore.getCertificate("esNode");
        X509Certificate client = (X509Certificate) clientStore.getCertificate("esClient");
        // Both leaf certificates must check against the root's public key, and a mismatch throws
        // rather than returning false.
        node.verify(root.getPublicKey());
        client.verify(root.getPublicKey());
        assertEquals(BigInteger.valueOf(2), node.getSerialNumber());
        assertEquals(BigInteger.valueOf(3), client.getSerialNumber());

        Properties properties = new Properties();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("certificate.properties")) {
            properties.load(in);
        }
        // Each subject alternative name is a two-element list of type tag and value, and tag 8 is
        // registeredID in X.509, so this expects the OID string as the first name.
        List<?> registeredId = Arrays.asList(8, properties.getProperty("node.nodeOid"));
        assertEquals(registeredId, node.getSubjectAlternativeNames().iterator().next());
    }

    @Test
    public void oneArgumentWritesNothing() throws Exception {
        // With the folder but no password argument, main must return normally and write nothing.
        MDMESCertHelper.main(new String[] { tmp.getRoot().getAbsolutePath() });
        assertFalse(new File(tmp.getRoot(), "resources").exists());
    }
}
