package com.vallalor.crypto.util;

/**
 * Encrypts and decrypts configuration values.
 */
public interface IConfigurationCryptoProvider
{
    /**
     * @return the encrypted form of a value that is not encrypted yet, else the value unchanged
     */
    Object encryptValueIfNecessary(String key, Object value);

    /**
     * @return the plain form of an encrypted value, else the value unchanged
     */
    Object decryptValueIfNecessary(String key, Object value);

    /**
     * @return true if the value is in encrypted form
     */
    boolean isEncryptedValue(String value);
}
