/*
 * Checks PKIUtilDefaultImpl's lookups and MdmKeyStore's static accessors against one console store
 * written for the whole class. fillHome sets the home through setCmxHome before calling
 * initialize, so the store lands in the class-wide temporary folder. Each test then reads the
 * store's type, path and password from getConsoleKeyStoreDetails and compares the library's
 * results with entries read directly from that file. One test builds a PKCS12 file by hand to
 * exercise the lookup that takes an explicit store type and path.
 */
package com.quanotro.sam.security.certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * setCmxHome rebases MdmKeyStore's static paths, so the whole class shares one home.
 */
public class PKIUtilDefaultImplTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static final PKIUtilDefaultImpl pki = new PKIUtilDefaultImpl();
    /**
     * Read when the class loads, before fillHome changes the home, and used as both the store
     * password and hub's key password.
     */
    private static final char[] password = MdmKeyStore.getConsoleKeyStoreDetails().get("console.storepass").toCharArray();

    @BeforeClass
    public static void fillHome() throws Exception {
        pki.setCmxHome(tmp.getRoot().getAbsolutePath());
        // Writes the store with the hub entry that every test below reads back.
        new MdmKeyStore().initialize("hub", 1024);
    }

    /**
     * Reads the details at call time, after fillHome, so it opens the same file the library
     * lookups use.
     */
    private static KeyStore openConsoleStore() throws Exception {
        Map<String, String> details = MdmKeyStore.getConsoleKeyStoreDetails();
        KeyStore keyStore = KeyStore.getInstance(details.get("console.storeType"));
        try (InputStream in = new FileInputStream(details.get("console.keyStore"))) {
            keyStore.load(in, details.get("console.storepass").toCharArray());
        }
        return keyStore;
    }

    @Test
    public void looksUpKeyAndCertificateByApplication() throws Exception {
        KeyStore store = openConsoleStore();
        assertEquals(store.getKey("hub", password), pki.getPrivateKey("hub"));
        assertEquals(store.getCertificate("hub"), pki.getCertificate("hub"));
        // An unknown alias must give null from both lookups rather than throw.
        assertNull(pki.getPrivateKey("nobody"));
        assertNull(pki.getCertificate("nobody"));
    }

    @Test
    public void consoleDetailsOpenTheStoreAndItsKey() throws Exception {
        Map<String, String> details = MdmKeyStore.getConsoleKeyStoreDetails();
        // Shows that setCmxHome moved the console store path under the temporary folder.
        assertTrue(new File(details.get("console.keyStore")).getPath().startsWith(tmp.getRoot().getAbsolutePath()));
        assertNotNull(openConsoleStore().getKey(details.get("console.alias"),
                details.get("console.storepass").toCharArray()));
    }

    @Test
    public void looksUpAPkcs12Store() throws Exception {
        KeyStore store = openConsoleStore();
        KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
        // load(null, null) initialises an empty in-memory store, which setKeyEntry requires.
        pkcs12.load(null, null);
        // Copies hub's key and certificate under a new alias and password, so a match below can
        // only come from reading this file.
        pkcs12.setKeyEntry("app", store.getKey("hub", password), "changeit".toCharArray(),
                new Certificate[] { store.getCertificate("hub") });
        File file = tmp.newFile("store.p12");
        try (OutputStream out = new FileOutputStream(file)) {
            pkcs12.store(out, "changeit".toCharArray());
        }
        assertEquals(store.getKey("hub", password),
                MdmKeyStore.getPrivateKey("app", KeyStoreEnum.PKCS12, file.getPath(), "changeit"));
        assertEquals(store.getCertificate("hub"),
                MdmKeyStore.getCertificate("app", KeyStoreEnum.PKCS12, file.getPath(), "changeit"));
    }
}
