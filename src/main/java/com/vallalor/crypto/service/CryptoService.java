package com.vallalor.crypto.service;

/**
 * Encrypts and decrypts bytes under one key.
 */
public interface CryptoService
{
    /**
     * @return the Base64 text of the encrypted bytes
     */
    String encryptBytes(byte[] plainBytes);

    /**
     * @return the bytes that {@link #encryptBytes(byte[])} encrypted into the given text
     */
    byte[] decryptBytes(String encryptedText);
}
