package com.quanotro.sam.security.hashing.algorithms;

import java.util.Map;

/**
 * This abstract class needs to be implemented by all the
 * algorithms
 */
public abstract class HashAlgorithm {
    
    static final String PROP_PREFIX = "property"; 
     /**
     * Computes the hash value of the given message. 
     * 
     * @param m Input message
     * @return Hash value of the message as a String
     */
    public abstract String hash(String m);

    /** 
     * Verify that the hash of the given plain text password matches the reference hash. 
     * 
     * @param plainTextPswd plain text password
     * @param hashedPswd  reference hash  
     * @return true if passwords match, false otherwise. 
     */
    public boolean verify(String plainTextPswd, String hashedPswd){
        String hashOfPswd = this.hash(plainTextPswd);
        // A null reference hash gives false. hash must return a non-null, repeatable value for the
        // same input, since verification recomputes it and compares the strings exactly.
        return hashOfPswd.equals(hashedPswd);
    }

    /**
     * returns the class simple name of the algorithm
     * @return the simple class name
     */
    public String getAlgoName() {
        // The name comes from the runtime subclass, so renaming an implementation changes the
        // reported algorithm name.
        return this.getClass().getSimpleName();
    }

    /**
     * set the properties of the algorithm after initialization
     */
    public abstract void setProperties(Map<String, String> properties);
    
}
