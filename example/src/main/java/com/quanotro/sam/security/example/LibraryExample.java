/*
 * Expects the home folder as args[0]. Lookup results are printed as found or not found instead of
 * stopping the program. Each algorithm then hashes "secret" and prints whether verify accepts the
 * right password and a wrong one.
 */
package com.quanotro.sam.security.example;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import com.quanotro.sam.security.certificate.PKIUtilDefaultImpl;
import com.quanotro.sam.security.hashing.algorithms.Argon2Utils;
import com.quanotro.sam.security.hashing.algorithms.BcryptUtils;
import com.quanotro.sam.security.hashing.algorithms.HashAlgorithm;
import com.quanotro.sam.security.hashing.algorithms.SHA3Utils;
import com.quanotro.sam.security.hashing.algorithms.ScryptUtils;

/**
 * Uses the library: looks up the "hub" key and certificate in a folder that MdmKeyStore has filled, then hashes
 * and verifies a password with each algorithm.
 */
public class LibraryExample {

    public static void main(String[] args) {
        PKIUtilDefaultImpl pki = new PKIUtilDefaultImpl();
        // Must come before the lookups, which read the key store under this home.
        pki.setCmxHome(args[0]);
        System.out.println("private key of hub found: " + (pki.getPrivateKey("hub") != null));
        Certificate cert = pki.getCertificate("hub");
        System.out.println("certificate of hub: "
                + (cert == null ? "not found" : ((X509Certificate) cert).getSubjectX500Principal()));

        HashAlgorithm[] algorithms = { new SHA3Utils(), new BcryptUtils(), new ScryptUtils(), new Argon2Utils() };
        for (HashAlgorithm algorithm : algorithms) {
            // setProperties is never called here, so each algorithm hashes with its default
            // settings.
            String hash = algorithm.hash("secret");
            System.out.println(algorithm.getAlgoName() + ": " + hash + " verify(secret)="
                    + algorithm.verify("secret", hash) + " verify(other)=" + algorithm.verify("other", hash));
        }
    }
}
