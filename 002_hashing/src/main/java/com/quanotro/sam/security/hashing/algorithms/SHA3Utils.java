/*
 * Hashes a string with SHA-3 at a bit length taken from the Size enum and returns the digest as
 * hex. setProperties can switch that length by mapping a numeric property value to a Size
 * constant, and logs any value it cannot map.
 */
package com.quanotro.sam.security.hashing.algorithms;

import com.quanotro.sam.security.hashing.utils.Size;

import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bouncycastle.jcajce.provider.digest.SHA3;
import org.bouncycastle.util.encoders.Hex;

public class SHA3Utils extends HashAlgorithm {
    private static final Logger log = Logger.getLogger(SHA3Utils.class);

    private static final String ALGO_NAME = "SHA3";
    Size size = Size.DEFAULT;

    @Override
    public String hash(final String input) {
        SHA3.DigestSHA3 md = new SHA3.DigestSHA3(size.getValue());

        // A null input is hashed as the four-character text "null" rather than failing, so null
        // and "null" give the same digest.
        String text = (input != null ? input : "null");
        md.update(text.getBytes());
        byte[] digest = md.digest();
        return Hex.toHexString(digest);
    }

    public void setProperties(final Map<String, String> parameters) {
        Set<Map.Entry<String, String>> set = parameters.entrySet();
        for (Map.Entry<String, String> entry : set) {
            String key = entry.getKey();
            if (null != key && key.trim().length() > 0) {
                try {
                    String value = entry.getValue();
                    if (null != value && value.trim().length() > 0 && key.endsWith("property.size")) {
                        // The value must be the bare bit count: "256" becomes S256. "300" or "
                        // 256" makes valueOf throw, which is logged and leaves the size unchanged.
                        this.size = Size.valueOf("S" + value);
                    }
                } catch (Exception e) {
                    log.error("Error setting the property [" + key + "] to hashing algorithm [" + getAlgoName()
                            + "]. " + e.getMessage());
                }
            }
        }
    }

    @Override
    public String getAlgoName() {
        return ALGO_NAME;
    }
}
