package com.quanotro.sam.security.hashing.algorithms;

public class Argon2Utils {

}
