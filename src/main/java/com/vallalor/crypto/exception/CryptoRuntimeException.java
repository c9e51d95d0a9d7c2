package com.vallalor.crypto.exception;

/**
 * Unchecked failure of a cryptographic operation or of reading key material.
 */
public class CryptoRuntimeException extends RuntimeException
{
    public CryptoRuntimeException(String message)
    {
        super(message);
    }

    public CryptoRuntimeException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
