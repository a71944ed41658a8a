/*
 * Derives a scrypt hash of a string and returns it as hex. Cost, block size, parallelism and
 * output length are held in fields that setProperties overwrites by key suffix. hash reads them on
 * each call, so properties must be set first.
 */
package com.quanotro.sam.security.hashing.algorithms;

import java.util.Map;
import java.util.Set;

import org.bouncycastle.crypto.generators.SCrypt;
import org.bouncycastle.util.encoders.Hex;

public class ScryptUtils extends HashAlgorithm {
    private static final String ALGO_NAME = "Scrypt";

    /**
     * Cost is scrypt's N, and the library requires a power of two above 1. With block size r the
     * main buffer is 128 * N * r bytes, so the defaults use 128 * 4 * 8 = 4096 bytes.
     */
    private int cost = 4;
    private int blockSize = 8;
    private int parallelism = 1;
    /**
     * Output length in bytes; the returned hex string is twice as long, 128 characters for the
     * default 64.
     */
    private int size = 64;

    @Override
    public String hash(final String input) {
        // all-zero salt keeps the hash deterministic for the same input
        byte[] saltBytes = new byte[16];
        byte[] inputBytes = input.getBytes();
        byte[] bytes = SCrypt.generate(inputBytes, saltBytes, cost, blockSize, parallelism, size);

        return Hex.toHexString(bytes);
    }

    public void setProperties(final Map<String, String> parameters) {
        Set<Map.Entry<String, String>> set = parameters.entrySet();
        for (Map.Entry<String, String> entry : set) {
            String key = entry.getKey();
            if (null != key && key.trim().length() > 0) {
                try {
                    String value = entry.getValue();
                    if (null != value && value.trim().length() > 0) {
                        if (key.endsWith("property.cost")) {
                            cost = Integer.parseInt(value);
                        }
                        // Suffix matching is case-sensitive, so the key must end in "blockSize"
                        // exactly.
                        if (key.endsWith("property.blockSize")) {
                            blockSize = Integer.parseInt(value);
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
