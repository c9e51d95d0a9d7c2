/*
 * Two-level scheme: the master key from MasterKeyReader decrypts the configuration key bytes held
 * in the config, and those bytes become the AES-GCM key that encrypts and decrypts single setting
 * values. The constructor is private, so getInstance builds every instance. After that, the one
 * BasicCryptoService is the only state, shared by all calls. Encrypted values are marked by the
 * ENC( prefix and the ) suffix, and this marking is also how the encrypt and decrypt methods
 * decide whether to act.
 */
package com.vallalor.crypto.util;

import com.vallalor.crypto.config.ICryptoConfig;
import com.vallalor.crypto.exception.CryptoRuntimeException;
import com.vallalor.crypto.keys.CryptoMetaData;
import com.vallalor.crypto.keys.reader.MasterKeyReader;
import com.vallalor.crypto.service.BasicCryptoService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Configuration crypto provider that encrypts values under the configuration key, which the
 * config holds encrypted under the master key. An encrypted value reads ENC(&lt;Base64&gt;).
 */
public final class ConfigurationCryptoUtil
    implements IConfigurationCryptoProvider
{
    private static final String PREFIX = "ENC(";
    private static final String SUFFIX = ")";

    private final BasicCryptoService m_configurationCryptoService;

    private ConfigurationCryptoUtil(BasicCryptoService configurationCryptoService)
    {
        m_configurationCryptoService = configurationCryptoService;
    }

    /**
     * Reads the active master key and unwraps the configuration key with it.
     *
     * @throws CryptoRuntimeException if the master key is not found or the configuration key does not unwrap
     */
    public static IConfigurationCryptoProvider getInstance(ICryptoConfig config) throws IOException
    {
        CryptoMetaData masterKey = new MasterKeyReader(config).getActiveMetaData();
        // Unwrapping uses the master key's own algorithm from its metadata; a wrong master key or
        // altered text fails the GCM tag check, and decryptBytes throws CryptoRuntimeException.
        byte[] configurationKey = new BasicCryptoService(masterKey).decryptBytes(config.getActiveConfigurationEncryptionKey());
        // The unwrapped bytes are paired with the configured algorithm and id; in
        // BasicCryptoService the id appears only in error messages.
        return new ConfigurationCryptoUtil(new BasicCryptoService(new CryptoMetaData(configurationKey,
                                                                                     config.getActiveConfigurationEncryptionAlgorithm(),
                                                                                     config.getActiveConfigurationEncryptionKeyId())));
    }

    @Override
    public Object encryptValueIfNecessary(String key, Object value)
    {
        // Non-strings, including null, and strings already in ENC(...) form come back as they are,
        // so encrypting twice does not wrap a value twice.
        if (!(value instanceof String) || isEncryptedValue((String)value))
        {
            return value;
        }
        // Example: "abc" becomes ENC( plus the Base64 of 12 IV bytes, 3 ciphertext bytes and 16
        // tag bytes, which is 31 bytes and 44 characters, plus ). A new IV on each call makes the
        // same value encrypt differently each time.
        return PREFIX + m_configurationCryptoService.encryptBytes(((String)value).getBytes(StandardCharsets.UTF_8)) + SUFFIX;
    }

    @Override
    public Object decryptValueIfNecessary(String key, Object value)
    {
        // Plain strings and non-strings pass through, so a setting can be read the same way
        // whether or not it was stored encrypted.
        if (!(value instanceof String) || !isEncryptedValue((String)value))
        {
            return value;
        }
        String encrypted = (String)value;
        try
        {
            // This strips the four-character prefix and the one-character suffix, so "ENC(abc)"
            // yields "abc".
            return new String(m_configurationCryptoService.decryptBytes(encrypted.substring(PREFIX.length(), encrypted.length() - SUFFIX.length())),
                              StandardCharsets.UTF_8);
        }
        catch (CryptoRuntimeException e)
        {
            // The exception is wrapped again with the setting name, so the failure tells which
            // setting could not be decrypted; other exception types are not caught here.
            throw new CryptoRuntimeException("Unable to decrypt the value of setting '" + key + "'", e);
        }
    }

    @Override
    public boolean isEncryptedValue(String value)
    {
        // Only the wrapper is checked, not its contents, so a plain value shaped like ENC(x)
        // counts as encrypted and goes to decryption.
        return value != null && value.startsWith(PREFIX) && value.endsWith(SUFFIX);
    }
}
