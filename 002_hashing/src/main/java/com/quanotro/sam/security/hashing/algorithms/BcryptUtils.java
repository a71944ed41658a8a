/*
 * Hashes a string with bcrypt and returns the raw output as hex. The work factor is held in a
 * field that setProperties can change from a string map before hash is called.
 */
package com.quanotro.sam.security.hashing.algorithms;

import java.util.Map;
import java.util.Set;

import org.bouncycastle.crypto.generators.BCrypt;
import org.bouncycastle.util.encoders.Hex;

public class BcryptUtils extends HashAlgorithm {
    private static final String ALGO_NAME = "Bcrypt";

    /**
     * Base-2 exponent of the bcrypt round count, so 4 gives 2^4 = 16 expansion rounds. The value
     * is not range-checked when set; BCrypt.generate rejects values outside 4 to 31 only when hash
     * runs.
     */
    int cost = 4;

    @Override
    public String hash(String input) {
        // all-zero salt keeps the hash deterministic for the same input
        byte[] saltBytes = new byte[16];
        byte[] inputBytes = input.getBytes();
        byte[] bytes = BCrypt.generate(inputBytes, saltBytes, cost);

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
                            this.cost = Integer.parseInt(value);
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
