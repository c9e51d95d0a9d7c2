/*
 * Holds one process-wide crypto provider for Tabadmin processes and passes encrypt, decrypt and
 * encrypted-value checks to it. Callers first call init, which validates six settings through
 * Validator and refuses anything but a VALID result, or forceBootstrap, which generates a new
 * config in a keystores directory. Both paths build the provider through ConfigurationCryptoUtil
 * and then set the initialized flag. getInstance throws IllegalStateException until one of them
 * has succeeded. One lock object serializes initialization and every provider call, so a forced
 * re-initialization cannot replace the provider in the middle of a call.
 */
package com.vallalor.crypto.api;

import com.vallalor.crypto.EncryptionAlgorithm;
import com.vallalor.crypto.config.BaseCryptoConfig;
import com.vallalor.crypto.config.ICryptoConfig;
import com.vallalor.crypto.config.KeystoresConfig;
import com.vallalor.crypto.exception.CryptoValidationException;
import com.vallalor.crypto.util.ConfigurationCryptoUtil;
import com.vallalor.crypto.util.CryptoServiceBootstrap;
import com.vallalor.crypto.util.IConfigurationCryptoProvider;

import java.io.IOException;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper API around the configuration crypto provider for Tabadmin processes, implemented as a thread-safe singleton.
 */
public final class TabadminAPI {

    private static final Logger S_LOGGER = LoggerFactory.getLogger(TabadminAPI.class);
    /**
     * Guards the flag, the config and the provider in initialize, forceBootstrapping,
     * checkInitialized and the encrypt and decrypt methods.
     */
    private final Object m_lock = new Object();
    /**
     * Assigned only in initCryptoProvider and null until the first successful init or
     * forceBootstrap. The instance methods below call it without a null check, so they rely on
     * getInstance having passed checkInitialized.
     */
    private IConfigurationCryptoProvider m_configurationCryptoProvider;
    /**
     * Set to true only after a provider has been built. initialize clears it before validating, so
     * a failed forced re-init reports the service as uninitialized while the previous provider
     * object is still held.
     */
    private boolean m_initialized = false;
    /**
     * The config that was last used to build the provider. It is either assembled from the init
     * arguments or returned by the bootstrap.
     */
    private ICryptoConfig m_cryptoConfig;

    /**
     * Private, so the only instance is SingletonHelper.INSTANCE.
     */
    private TabadminAPI() {
    }

    /**
     * Central place to initialise the crypto provider from the current crypto config.
     */
    private void initCryptoProvider() throws IOException {
        // If getInstance throws IOException, the next line is skipped and the flag keeps whatever
        // value it had before.
        m_configurationCryptoProvider = ConfigurationCryptoUtil.getInstance(m_cryptoConfig);
        m_initialized = true;
    }

    /**
     * @throws IllegalStateException if the service is already initialized and {@code forceInit} is {@code false}
     * @throws CryptoValidationException if the crypto config is not valid
     */
    private void initialize(final String activeConfigurationEncryptionKeyId,
                            final String activeConfigurationEncryptionAlgorithm,
                            final String activeConfigurationEncryptionKey,
                            final String activeMasterKeyId,
                            final String activeMasterKeyAlgorithm,
                            final String serviceKeystoresDirectory,
                            final boolean forceInit)
            throws IOException {

        synchronized (m_lock) {
            // Without forceInit, a second init is refused. With forceInit, validation runs again
            // and the provider is replaced.
            if (!forceInit && m_initialized) {
                throw new IllegalStateException("Crypto Service is already initialized");
            }

            // Cleared before any check that can throw, so callers get IllegalStateException from
            // getInstance rather than a half-configured service.
            m_initialized = false;

            // we want to check the validity of the crypto configuration (any problem could potentially compromise our encryption)
            final ValidationResult result = validate(activeConfigurationEncryptionKeyId,
                                                     activeConfigurationEncryptionAlgorithm,
                                                     activeConfigurationEncryptionKey,
                                                     activeMasterKeyId,
                                                     activeMasterKeyAlgorithm,
                                                     serviceKeystoresDirectory);

            // NO_MASTER, UNINITIALIZED and INVALID all stop initialization here. The exception
            // carries the result, so its messages stay available to the caller.
            if (!result.getType().equals(ValidationResult.Type.VALID)) {
                throw new CryptoValidationException("Unable to initialize crypto service: configuration is invalid", result);
            }

            // Only the master key id and algorithm are passed for the master key. No master key
            // value is given to the builder on this path.
            m_cryptoConfig =
                    new BaseCryptoConfig.Builder()
                            .withMasterKeyAlgorithm(activeMasterKeyAlgorithm)
                            .withMasterKeyId(activeMasterKeyId)
                            .withEncryptionKeyAlgorithm(activeConfigurationEncryptionAlgorithm)
                            .withEncryptionKeyId(activeConfigurationEncryptionKeyId)
                            .withEncryptionKey(activeConfigurationEncryptionKey)
                            .withKeystoresDirectory(serviceKeystoresDirectory)
                            .build();

            initCryptoProvider();
        }
    }

    /**
     * The bootstrap service is built outside the lock. A null algorithm name fails with
     * NullPointerException, and a name that matches no EncryptionAlgorithm constant fails in
     * valueOf; both happen before any field changes. Unlike initialize, this ignores whether the
     * service is already initialized.
     */
    private ICryptoConfig forceBootstrapping(final String masterKeyAlgo,
                                             final String encryptionKeyAlgo,
                                             final String keystoresDir)
            throws IOException {

        final CryptoServiceBootstrap bootstrapService =
                new CryptoServiceBootstrap(new KeystoresConfig(keystoresDir),
                                           EncryptionAlgorithm.valueOf(Objects.requireNonNull(masterKeyAlgo, "masterKeyAlgo is null")),
                                           EncryptionAlgorithm.valueOf(Objects.requireNonNull(encryptionKeyAlgo, "encryptionKeyAlgo is null")));

        synchronized (m_lock) {
            // The bootstrap runs inside the lock so that the new config and the provider built
            // from it replace the old ones together.
            m_cryptoConfig = bootstrapService.forceBootstrap();

            initCryptoProvider();

            return m_cryptoConfig;
        }
    }

    /**
     * Validates the given crypto settings.
     *
     * @return the validation result
     */
    public static ValidationResult validate(String encryptionKeyId,
                                            String encryptionAlgorithm,
                                            String encryptionKey,
                                            String masterKeyId,
                                            String masterKeyAlgorithm,
                                            String serviceKeystoresDirectory) {
        // Static and stateless, so settings can be checked before the singleton is initialized.
        return Validator.validate(encryptionKeyId, encryptionAlgorithm, encryptionKey,
                                  masterKeyId, masterKeyAlgorithm, serviceKeystoresDirectory);
    }

    /**
     * Holder idiom: the JVM creates INSTANCE once, on first use of this class, and class
     * initialization makes that creation thread-safe.
     */
    private static class SingletonHelper {
        private static final TabadminAPI INSTANCE = new TabadminAPI();
    }

    /**
     * @return the singleton instance of the crypto service
     * @throws IllegalStateException if the instance is not initialized
     */
    public static TabadminAPI getInstance() {
        // Checking before returning means no caller obtains the instance while the provider is
        // unset or a re-init has failed.
        SingletonHelper.INSTANCE.checkInitialized();

        return SingletonHelper.INSTANCE;
    }

    public static void init(final String activeConfigurationEncryptionKeyId,
                            final String activeConfigurationEncryptionAlgorithm,
                            final String activeConfigurationEncryptionKey,
                            final String activeMasterKeyId,
                            final String activeMasterKeyAlgorithm,
                            final String serviceKeystoresDirectory,
                            final boolean forceInit)
            throws IOException {

        S_LOGGER.debug("Initializing crypto service");
        SingletonHelper.INSTANCE.initialize(activeConfigurationEncryptionKeyId,
                                            activeConfigurationEncryptionAlgorithm,
                                            activeConfigurationEncryptionKey,
                                            activeMasterKeyId,
                                            activeMasterKeyAlgorithm,
                                            serviceKeystoresDirectory,
                                            forceInit);
    }

    /**
     * Bootstraps a new crypto config in the given keystores directory and initializes the crypto provider with it.
     * No validation is performed before bootstrapping.
     *
     * @return generated crypto config
     */
    public static ICryptoConfig forceBootstrap(final String masterKeyAlgo,
                                               final String encryptionKeyAlgo,
                                               final String keystoresDir)
            throws IOException {
        S_LOGGER.debug("Bootstrapping crypto service");

        return SingletonHelper.INSTANCE.forceBootstrapping(masterKeyAlgo, encryptionKeyAlgo, keystoresDir);
    }

    /**
     * Unlike checkInitialized, this returns the flag instead of throwing, and it reads the flag
     * without taking m_lock.
     */
    public static boolean isInitialized() {
        return SingletonHelper.INSTANCE.m_initialized;
    }

    private void checkInitialized() {
        synchronized (m_lock) {
            if (!m_initialized) {
                throw new IllegalStateException("Crypto Service is not initialized, please use init method before first use");
            }
        }
    }

    /**
     * The lock keeps a concurrent forced init from swapping the provider during the call. Whether
     * the key's value needs decrypting is decided by the provider.
     */
    public Object decryptIfNecessary(final String key, final Object value) {
        synchronized (m_lock) {
            return m_configurationCryptoProvider.decryptValueIfNecessary(key, value);
        }
    }

    public Object encryptIfNecessary(final String key, final Object value) {
        synchronized (m_lock) {
            return m_configurationCryptoProvider.encryptValueIfNecessary(key, value);
        }
    }

    /**
     * Delegates under the same lock. The test for what counts as an encrypted value belongs to the
     * provider.
     */
    public boolean isEncryptedValue(final String value) {
        synchronized (m_lock) {
            return m_configurationCryptoProvider.isEncryptedValue(value);
        }
    }
}
