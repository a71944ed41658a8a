/*
 * Runs one shared check over each of the four hash algorithms, varying only the property key and a
 * valid and an invalid value for it. The repeated-hash assertion means each algorithm must give
 * the same string for the same input under a fixed setup.
 */
package com.quanotro.sam.security.hashing.algorithms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

public class HashAlgorithmsTest {

    /** Hashes and verifies, then checks that a good value changes the hash and a bad one leaves it. */
    private String check(HashAlgorithm algorithm, String key, String good, String bad) {
        String hash = algorithm.hash("secret");
        assertEquals(hash, algorithm.hash("secret"));
        assertTrue(algorithm.verify("secret", hash));
        assertFalse(algorithm.verify("other", hash));
        // A null stored hash must make verify return false rather than throw.
        assertFalse(algorithm.verify("secret", null));

        algorithm.setProperties(Collections.singletonMap("hashing." + key, good));
        String changed = algorithm.hash("secret");
        assertNotEquals(hash, changed);
        algorithm.setProperties(Collections.singletonMap("hashing." + key, bad));
        // A rejected value must leave the previous setting in force, so the hash still matches the
        // one from the good value.
        assertEquals(changed, algorithm.hash("secret"));
        return changed;
    }

    @Test
    public void sha3() {
        // With size 256 the hash must be 64 characters, which matches 32 bytes written as hex.
        assertEquals(64, check(new SHA3Utils(), "property.size", "256", "100").length());
    }

    @Test
    public void bcrypt() {
        check(new BcryptUtils(), "property.cost", "5", "x");
    }

    @Test
    public void scrypt() {
        check(new ScryptUtils(), "property.cost", "8", "x");
    }

    @Test
    public void argon2() {
        check(new Argon2Utils(), "property.iterations", "3", "x");
    }
}
