/*
 * Creates a symmetric key whose algorithm name and bit length come from an EncryptionAlgorithm,
 * drawing randomness from the platform's strong SecureRandom.
 */
package com.vallalor.crypto.util;

import com.vallalor.crypto.EncryptionAlgorithm;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Objects;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Generates a Secret Key with a given algorithm.
 */
public final class SecretKeyGenerator
{
    private SecretKeyGenerator()
    {
    }

    /**
     * Generates a secret key based on algorithm
     */
    public static SecretKey generateKey(EncryptionAlgorithm algorithm)
    {
        Objects.requireNonNull(algorithm, "EncryptionAlgorithm parameter is required");

        try
        {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(algorithm.getAlgorithm().toString());
            // The strong source may block while the system gathers entropy.
            SecureRandom random = SecureRandom.getInstanceStrong();
            // If the algorithm does not support this key size, init throws an unchecked
            // InvalidParameterException.
            keyGenerator.init(algorithm.getKeySize(), random);
            return keyGenerator.generateKey();
        }
        catch (NoSuchAlgorithmException e)
        {
            // Any NoSuchAlgorithmException is rethrown unchecked, with the original kept as the
            // cause.
            throw new IllegalArgumentException("Unknown algorithm specified: " + algorithm.getAlgorithm(), e);
        }
    }
}
