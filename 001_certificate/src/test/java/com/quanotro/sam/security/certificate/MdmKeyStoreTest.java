/*
 * Runs MdmKeyStore's main in a separate JVM on each call, passing a home folder as its only
 * argument, and inspects the JKS store and .cert files it writes under resources/certificates.
 * Every store and key is opened with the password that getConsoleKeyStoreDetails gives once, when
 * the class loads. The first test runs main twice on the same home: the first run must write six
 * entries, and the second must report each user as existing and keep the same private keys. The
 * second test passes a regular file and expects the directory error.
 */
package com.quanotro.sam.security.certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MdmKeyStore.main prefixes its static paths once per JVM, so each run is a program of its own.
 */
public class MdmKeyStoreTest {
    /**
     * These five users plus "private" are the six aliases the first run is expected to write.
     */
    private static final String[] USERS = { "hub", "idd", "avos", "provisioningui", "e360" };
    private static final char[] password = MdmKeyStore.getConsoleKeyStoreDetails().get("console.storepass").toCharArray();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Starts java from the running JDK with this test's classpath, so the child loads the same
     * classes. Merging stderr into stdout lets assertions search one string. The output is read to
     * its end before waitFor, so the child does not stall on a full pipe.
     */
    private String run(File workingDirectory, String folder) throws Exception {
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), MdmKeyStore.class.getName(), folder)
                .directory(workingDirectory).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A nonzero exit fails with the captured output as the message.
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    private KeyStore load(File file) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, password);
        }
        return keyStore;
    }

    @Test
    public void mainWritesStoreAndCertificatesAndASecondRunKeepsTheKeys() throws Exception {
        File home = new File(tmp.getRoot(), "cmx");
        run(tmp.getRoot(), home.getPath());
        File dir = new File(home, "resources/certificates");
        KeyStore first = load(new File(dir, "MDM_KEYSTORE_FILE_JKS.keystore"));
        // Six is "private" plus the five users, so any extra or missing entry fails here.
        assertEquals(6, Collections.list(first.aliases()).size());
        assertTrue(first.isKeyEntry("private"));
        for (String user : USERS) {
            assertTrue(user, first.isKeyEntry(user));
            X509Certificate cert = (X509Certificate) first.getCertificate(user);
            try (InputStream in = new FileInputStream(new File(dir, "certificate_" + user + ".cert"))) {
                // Certificate equality compares encoded forms, so each .cert file must hold
                // exactly the certificate stored for that user.
                assertEquals(user, cert, CertificateFactory.getInstance("X.509").generateCertificate(in));
            }
            assertEquals("SHA256withRSA", cert.getSigAlgName());
            assertEquals(2048, ((RSAPublicKey) cert.getPublicKey()).getModulus().bitLength());
        }

        // Second run on a home that already has the store and certificates.
        String output = run(tmp.getRoot(), home.getPath());
        KeyStore second = load(new File(dir, "MDM_KEYSTORE_FILE_JKS.keystore"));
        for (String user : USERS) {
            assertTrue(output, output.contains("Certificate for the user [" + user + "] already exist"));
            // Equal encoded key bytes show that the second run kept each user's key instead of
            // generating a new one.
            assertTrue(user, Arrays.equals(first.getKey(user, password).getEncoded(),
                    second.getKey(user, password).getEncoded()));
        }
    }

    @Test
    public void aFileIsNotAValidDirectory() throws Exception {
        File file = tmp.newFile("afile");
        // The path names an existing regular file, so main must print the directory error while
        // run still requires exit code 0.
        assertTrue(run(tmp.newFolder("cwd"), file.getPath()).contains("Path entered is not a valid directory"));
    }
}
