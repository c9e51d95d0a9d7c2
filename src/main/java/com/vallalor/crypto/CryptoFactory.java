package com.vallalor.crypto;

import com.vallalor.crypto.config.BaseCryptoConfig;
import com.vallalor.crypto.config.ICryptoConfig;
import com.vallalor.crypto.util.ConfigurationCryptoUtil;
import com.vallalor.crypto.util.IConfigurationCryptoProvider;
import com.vallalor.crypto.util.NoOpConfigurationCryptoProvider;

import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static entry points that build a configuration crypto provider from key/value settings. Every
 * public overload ends in initializeCryptoImpl.
 */
public abstract class CryptoFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(CryptoFactory.class);

    /**
     * Initialize the crypto using the given properties to read the configuration values.
     *
     * @param propertiesMap the configuration properties
     * @return a CryptoProvider
     */
    public static IConfigurationCryptoProvider initializeCrypto(final Properties propertiesMap) {
        // Properties.getProperty returns null for a missing key, which matches the adapter
        // contract of null meaning nothing found. The method reference goes through the wrapping
        // overload below.
        return initializeCrypto(propertiesMap::getProperty);
    }

    /**
     * Initialize the crypto and settings using a given IConfigStorageAdapter to read the configuration values.
     * If Secure Secret Storage is disabled, a no-op provider is returned and no other settings are read.
     *
     * @param configAdapter the IConfigStorageAdapter instance
     * @return a CryptoProvider
     */
    public static IConfigurationCryptoProvider initializeCrypto(final IConfigStorageAdapter configAdapter) {
        return initializeCryptoImpl(wrapIConfigStorageAdapter(configAdapter));
    }

    private static IConfigStorageAdapter wrapIConfigStorageAdapter(IConfigStorageAdapter iConfigStorageAdapter) {
        // An unchecked exception from a key read becomes a logged warning and a null value. A
        // failing read then acts like an absent key instead of aborting initialization.
        return key -> {
            try {
                return iConfigStorageAdapter.read(key);
            } catch (RuntimeException runtimeException) {
                String message = "Encountered unchecked exception while reading value of key %s! This is usually " +
                        "caused by a lambda implementation of the IConfigStorageAdapter functional interface " +
                        "throwing an exception instead of returning null.";
                LOGGER.warn(String.format(message, key), runtimeException);
                return null;
            }
        };
    }

    private static IConfigurationCryptoProvider initializeCryptoImpl(final IConfigStorageAdapter configAdapter) {
        // Boolean.valueOf is true only for "true", ignoring case. A null or any other value
        // returns the no-op provider without reading the key settings below.
        final boolean encryptionFeatureEnabled = Boolean.valueOf(configAdapter.read("features.SecureSecretStorage"));
        if (!encryptionFeatureEnabled) {
            return new NoOpConfigurationCryptoProvider();
        }

        // The builder setters can throw NullPointerException or IllegalArgumentException for
        // missing or malformed values, as Validator relies on. Those propagate unchecked from
        // here.
        ICryptoConfig config =
                new BaseCryptoConfig.Builder()
                        .withMasterKeyAlgorithm(configAdapter.read(ICryptoConfig.ACTIVE_MASTER_KEY_ALGORITHM))
                        .withMasterKeyId(configAdapter.read(ICryptoConfig.ACTIVE_MASTER_KEY_ID))
                        .withMasterKey(configAdapter.read(ICryptoConfig.ACTIVE_MASTER_ENCRYPTION_KEY_VALUE))
                        .withEncryptionKeyAlgorithm(configAdapter.read(ICryptoConfig.ACTIVE_CONFIGURATION_ENCRYPTION_ALGORITHM))
                        .withEncryptionKeyId(configAdapter.read(ICryptoConfig.ACTIVE_CONFIGURATION_ENCRYPTION_KEY_ID))
                        .withEncryptionKey(configAdapter.read(ICryptoConfig.ACTIVE_CONFIGURATION_ENCRYPTION_KEY_VALUE))
                        .withKeystoresDirectory(configAdapter.read(ICryptoConfig.SERVICE_KEYSTORES_DIRECTORY))
                        .build();

        // If the initialization of the crypto is unsuccessful this will fail with a RuntimeException.
        try {
            return ConfigurationCryptoUtil.getInstance(config);
        } catch (IOException e) {
            // Rethrown unchecked so callers of this factory need not declare IOException.
            throw new RuntimeException("Unable to initialize the crypto provider", e);
        }
    }

    /**
     * Functional interface that allows the crypto code to read the configuration data.
     */
    @FunctionalInterface
    public interface IConfigStorageAdapter {
        /**
         * @param key configuration key to read
         * @return value for the given key, null if nothing found
         */
        String read(String key);
    }
}
