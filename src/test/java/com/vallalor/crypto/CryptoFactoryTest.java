/*
 * Checks CryptoFactory.initializeCrypto against the feature flag. When the flag is off, it gives a
 * provider that passes values through; when it is on, it builds a provider from the key settings
 * that decrypts what TabadminAPI encrypted. The second test first bootstraps keys into a JUnit
 * temporary directory, so the keystore and master key exist before the factory reads them. It also
 * checks a settings source given as a lambda.
 */
package com.vallalor.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.crypto.api.TabadminAPI;
import com.vallalor.crypto.config.ICryptoConfig;
import com.vallalor.crypto.util.IConfigurationCryptoProvider;

import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptoFactoryTest {

    @TempDir
    Path m_dir;

    @Test
    void featureOffGivesPassThroughProvider() {
        Properties settings = new Properties();
        // "no" is not a true value, so the feature is off, and "ENC(x)" below is returned
        // unchanged instead of being treated as encrypted.
        settings.setProperty("features.SecureSecretStorage", "no");
        IConfigurationCryptoProvider provider = CryptoFactory.initializeCrypto(settings);
        assertEquals("ENC(x)", provider.decryptValueIfNecessary("k", "ENC(x)"));
        assertEquals("plain", provider.encryptValueIfNecessary("k", "plain"));
        assertFalse(provider.isEncryptedValue("ENC(x)"));
    }

    @Test
    void featureOnDecryptsWhatTheApiEncrypted() throws Exception {
        // The first algorithm is the master key's and the second is the configuration key's, which
        // the settings below must match.
        ICryptoConfig config = TabadminAPI.forceBootstrap("AES_256_GCM", "AES_128_GCM", m_dir.toString());
        Object encrypted = TabadminAPI.getInstance().encryptIfNecessary("k", "secret");

        Properties settings = new Properties();
        // The flag "TRUE" and the algorithm "aes_128_gcm" show that case is ignored in both
        // values.
        settings.setProperty("features.SecureSecretStorage", "TRUE");
        settings.setProperty(ICryptoConfig.ACTIVE_CONFIGURATION_ENCRYPTION_KEY_ID, config.getActiveConfigurationEncryptionKeyId().toString());
        settings.setProperty(ICryptoConfig.ACTIVE_CONFIGURATION_ENCRYPTION_ALGORITHM, "aes_128_gcm");
        settings.setProperty(ICryptoConfig.ACTIVE_CONFIGURATION_ENCRYPTION_KEY_VALUE, config.getActiveConfigurationEncryptionKey());
        settings.setProperty(ICryptoConfig.ACTIVE_MASTER_KEY_ID, config.getActiveMasterKeyId().toString());
        settings.setProperty(ICryptoConfig.ACTIVE_MASTER_KEY_ALGORITHM, "AES_256_GCM");
        settings.setProperty(ICryptoConfig.SERVICE_KEYSTORES_DIRECTORY, m_dir.toString());
        assertEquals("secret", CryptoFactory.initializeCrypto(settings).decryptValueIfNecessary("k", encrypted));

        // the optional master key value throws on read and counts as absent
        IConfigurationCryptoProvider provider = CryptoFactory.initializeCrypto(key -> {
            // The lambda serves as the settings lookup in place of Properties, and every other key
            // falls back to the same Properties.
            if (key.equals(ICryptoConfig.ACTIVE_MASTER_ENCRYPTION_KEY_VALUE)) {
                throw new IllegalStateException("unreadable");
            }
            return settings.getProperty(key);
        });
        // A true result shows that this is not the pass-through provider.
        assertTrue(provider.isEncryptedValue((String) encrypted));
        assertEquals("secret", provider.decryptValueIfNecessary("k", encrypted));
    }
}
