/*
 * Exercises the TabadminAPI singleton. A successful forced init makes getInstance usable for
 * encrypting and decrypting, while settings that fail validation make init throw
 * CryptoValidationException and leave the singleton unset. Keys come from CryptoServiceBootstrap
 * in a temporary directory. The init helper passes every setting from that config except the
 * master key id, which each test supplies so that it can pass a wrong one.
 */
package com.vallalor.crypto.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.crypto.EncryptionAlgorithm;
import com.vallalor.crypto.config.ICryptoConfig;
import com.vallalor.crypto.config.KeystoresConfig;
import com.vallalor.crypto.exception.CryptoValidationException;
import com.vallalor.crypto.util.CryptoServiceBootstrap;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TabadminAPITest {

    @TempDir
    Path m_dir;

    private static void init(ICryptoConfig config, String masterKeyId, boolean forceInit) throws Exception {
        TabadminAPI.init(config.getActiveConfigurationEncryptionKeyId().toString(),
                         config.getActiveConfigurationEncryptionAlgorithm().name(),
                         config.getActiveConfigurationEncryptionKey(),
                         masterKeyId,
                         config.getActiveMasterKeyAlgorithm().name(),
                         config.getKeystoresDirectory().toString(),
                         forceInit);
    }

    @Test
    void initializedApiEncryptsAndDecryptsValues() throws Exception {
        ICryptoConfig config = new CryptoServiceBootstrap(new KeystoresConfig(m_dir), EncryptionAlgorithm.AES_256_GCM,
                                                          EncryptionAlgorithm.AES_256_GCM).forceBootstrap();
        // forceInit must be true here, because a non-forced init on an API that is already
        // initialized throws, as checked below.
        init(config, config.getActiveMasterKeyId().toString(), true);

        TabadminAPI api = TabadminAPI.getInstance();
        Object encrypted = api.encryptIfNecessary("db.password", "s3cret");
        // The encrypted form differs from the input and is recognized by isEncryptedValue, while
        // the plain input is not.
        assertNotEquals("s3cret", encrypted);
        assertTrue(api.isEncryptedValue((String) encrypted));
        assertFalse(api.isEncryptedValue("s3cret"));
        assertEquals("s3cret", api.decryptIfNecessary("db.password", encrypted));

        // Without force, a second init is refused with IllegalStateException even though the
        // settings are the same and valid.
        assertThrows(IllegalStateException.class, () -> init(config, config.getActiveMasterKeyId().toString(), false));
    }

    @Test
    void invalidSettingsLeaveApiUninitialized() throws Exception {
        ICryptoConfig config = new CryptoServiceBootstrap(new KeystoresConfig(m_dir), EncryptionAlgorithm.AES_256_GCM,
                                                          EncryptionAlgorithm.AES_256_GCM).forceBootstrap();
        CryptoValidationException e = assertThrows(CryptoValidationException.class,
                                                   () -> init(config, config.getActiveConfigurationEncryptionKeyId().toString(), true));
        assertEquals(ValidationResult.Type.NO_MASTER, e.getValidationResult().getType());
        // A forced init that fails validation leaves the API uninitialized, so getInstance throws
        // IllegalStateException.
        assertFalse(TabadminAPI.isInitialized());
        assertThrows(IllegalStateException.class, TabadminAPI::getInstance);
    }
}
