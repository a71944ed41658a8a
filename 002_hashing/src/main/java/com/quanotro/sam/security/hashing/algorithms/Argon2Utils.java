/*
 * Derives a fixed-length Argon2id hash of a string and returns it as lowercase hex. The tuning
 * values live in per-instance fields, and setProperties can overwrite them from a string map. Call
 * setProperties before hash, because hash reads the fields on each call. With the defaults it runs
 * 2 passes over 1024 KB with one lane and yields 64 bytes, which is 128 hex characters.
 */
package com.quanotro.sam.security.hashing.algorithms;

import java.util.Map;
import java.util.Set;

import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;
import org.bouncycastle.util.encoders.Hex;

public class Argon2Utils extends HashAlgorithm {
    private static final String ALGO_NAME = "Argon2";

    private int iterations = 2;
    private int memory = 1024;
    private int parallelism = 1;
    private int size = 64;

    @Override
    public String hash(final String input) {
        // all-zero salt keeps the hash deterministic for the same input
        byte[] saltBytes = new byte[16];
        // A null input throws NullPointerException here. The bytes come from the platform default
        // charset, so the same text can hash differently on platforms with different defaults.
        byte[] inputBytes = input.getBytes();
        Argon2Parameters parameters = new Argon2Parameters.Builder(Argon2Parameters.ARGON2_id).withSalt(saltBytes)
                .withIterations(iterations).withMemoryAsKB(memory).withParallelism(parallelism).build();
        Argon2BytesGenerator generator = new Argon2BytesGenerator();
        generator.init(parameters);
        byte[] bytes = new byte[size];
        generator.generateBytes(inputBytes, bytes);

        return Hex.toHexString(bytes);
    }

    /**
     * Keys are matched by suffix, so any prefix works, such as "argon2.property.memory". Blank
     * keys or values are skipped. A non-numeric value is printed and skipped, while the other
     * entries still apply.
     */
    public void setProperties(final Map<String, String> parameters) {
        Set<Map.Entry<String, String>> set = parameters.entrySet();
        for (Map.Entry<String, String> entry : set) {
            String key = entry.getKey();
            if (null != key && key.trim().length() > 0) {
                try {
                    String value = entry.getValue();
                    if (null != value && value.trim().length() > 0) {
                        if (key.endsWith("property.iterations")) {
                            iterations = Integer.parseInt(value);
                        }
                        if (key.endsWith("property.memory")) {
                            memory = Integer.parseInt(value);
                        }
                        if (key.endsWith("property.parallelism")) {
                            parallelism = Integer.parseInt(value);
                        }
                        if (key.endsWith("property.size")) {
                            size = Integer.parseInt(value);
                        }
                    }
                } catch (Exception e) {
                    System.out.println("Error setting the property [" + key + "] to hashing algorithm ["
                            + getAlgoName() + "]. " + e.getMessage());
                }
            }
        }
    }

    @Override
    public String getAlgoName() {
        return ALGO_NAME;
    }
}
