package com.vallalor.crypto.keys.generator;

import com.vallalor.crypto.EncryptionAlgorithm;
import com.vallalor.crypto.keys.CryptoMetaData;
import com.vallalor.crypto.util.SecretKeyGenerator;

import java.util.UUID;

/**
 * Generates new keys, each with a fresh random id.
 */
public class EncryptionKeyGenerator
{
    /**
     * Makes a new key by generating secret key bytes for the given algorithm and pairing them with
     * that algorithm and a random UUID; nothing is stored.
     */
    public CryptoMetaData createMetaData(EncryptionAlgorithm algorithm)
    {
        return new CryptoMetaData(SecretKeyGenerator.generateKey(algorithm).getEncoded(), algorithm, UUID.randomUUID());
    }
}
