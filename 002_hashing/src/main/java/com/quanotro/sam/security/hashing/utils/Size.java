/*
 * Lists the SHA-3 bit lengths, each named "S" plus its count so SHA3Utils can look them up from
 * numbers.
 */
package com.quanotro.sam.security.hashing.utils;

public enum Size {
    S224(224), S256(256), S384(384), S512(512);

    int bits = 0;

    private Size(int bits) {
        this.bits = bits;
    }

    public int getValue() {
        return this.bits;
    }

    public static Size DEFAULT = S512;
}
