package com.vallalor.crypto.util;

/**
 * Provider for when secure secret storage is off: values pass through unchanged.
 */
public final class NoOpConfigurationCryptoProvider
    implements IConfigurationCryptoProvider
{
    @Override
    public Object encryptValueIfNecessary(String key, Object value)
    {
        return value;
    }

    @Override
    public Object decryptValueIfNecessary(String key, Object value)
    {
        return value;
    }

    @Override
    public boolean isEncryptedValue(String value)
    {
        return false;
    }
}
