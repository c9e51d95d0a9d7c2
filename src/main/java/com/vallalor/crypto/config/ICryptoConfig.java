/*
 * Defines the read-only view of crypto settings that BaseCryptoConfig implements and
 * KeystoresConfig takes its directory from. It covers the id, algorithm and value of the active
 * configuration encryption key and of the master key, plus the keystores directory. Each string
 * constant is a dotted property name for one of these settings.
 */
package com.vallalor.crypto.config;

import com.vallalor.crypto.EncryptionAlgorithm;

import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

/** Configuration interface for crypto library consumers. */
public interface ICryptoConfig
{
    static final String ACTIVE_CONFIGURATION_ENCRYPTION_KEY_ID = "crypto.configuration.active_key_id";
    static final String ACTIVE_CONFIGURATION_ENCRYPTION_ALGORITHM = "crypto.configuration.active_key_algorithm";
    static final String ACTIVE_CONFIGURATION_ENCRYPTION_KEY_VALUE = "crypto.configuration.active_key_value";
    static final String ACTIVE_MASTER_KEY_ID = "crypto.master.active_key_id";
    static final String ACTIVE_MASTER_KEY_ALGORITHM = "crypto.master.active_key_algorithm";
    static final String ACTIVE_MASTER_ENCRYPTION_KEY_VALUE = "crypto.master.active_key_value";
    static final String SERVICE_KEYSTORES_DIRECTORY = "service.keystores.dir";

    UUID getActiveConfigurationEncryptionKeyId();

    EncryptionAlgorithm getActiveConfigurationEncryptionAlgorithm();

    String getActiveConfigurationEncryptionKey();

    UUID getActiveMasterKeyId();

    /**
     * Returned as an Optional because it is the one setting allowed to be absent; the other
     * getters of a built BaseCryptoConfig are non-null.
     */
    Optional<String> getActiveMasterEncryptionKey();

    Path getKeystoresDirectory();

    EncryptionAlgorithm getActiveMasterKeyAlgorithm();
}
