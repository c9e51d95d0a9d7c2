/*
 * Checks bootstrapping of the keystore and the wrapped configuration encryption key, both through
 * the string-based TabadminAPI and through CryptoServiceBootstrap directly. The first test reads
 * the written keystore back from disk and confirms the master key size and the unwrapped
 * configuration key size. It also checks that the result validates and that bad algorithm names
 * are rejected. The second test shows that generateCryptoArtifacts adds master keys to an existing
 * keystore while forceBootstrap discards them.
 */
package com.vallalor.crypto.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.crypto.EncryptionAlgorithm;
import com.vallalor.crypto.api.TabadminAPI;
import com.vallalor.crypto.api.ValidationResult;
import com.vallalor.crypto.config.ICryptoConfig;
import com.vallalor.crypto.config.KeystoresConfig;
import com.vallalor.crypto.keys.CryptoMetaData;
import com.vallalor.crypto.keys.Keystore;
import com.vallalor.crypto.service.BasicCryptoService;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptoServiceBootstrapTest
{
    @TempDir
    Path m_dir;

    @Test
    void forceBootstrapWritesKeystoreAndWrappedConfigurationKey() throws Exception
    {
        // Algorithms are passed by enum name: AES_128_GCM for the master key and AES_256_GCM for
        // the configuration key, as the following assertions confirm.
        ICryptoConfig config = TabadminAPI.forceBootstrap("AES_128_GCM", "AES_256_GCM", m_dir.toString());

        // Bootstrapping must leave both keystore files in the given directory.
        assertTrue(Files.exists(m_dir.resolve(Keystore.MASTER_KEYSTORE_NAME)));
        assertTrue(Files.exists(m_dir.resolve(Keystore.TOKS_MASTER_KEYSTORE_NAME)));
        assertEquals(EncryptionAlgorithm.AES_128_GCM, config.getActiveMasterKeyAlgorithm());
        assertEquals(EncryptionAlgorithm.AES_256_GCM, config.getActiveConfigurationEncryptionAlgorithm());
        assertEquals(m_dir, config.getKeystoresDirectory());
        CryptoMetaData masterKey = new Keystore(new KeystoresConfig(m_dir)).getKey(config.getActiveMasterKeyId());
        // The master key is 16 bytes, the 128-bit size its algorithm names.
        assertEquals(16, masterKey.getKey().length);
        // Decrypting the stored configuration key with the master key yields 32 bytes, matching
        // AES_256_GCM, so the stored value is the wrapped form.
        assertEquals(32, new BasicCryptoService(masterKey).decryptBytes(config.getActiveConfigurationEncryptionKey()).length);
        // The wrapped key string must not appear in the configuration's text form.
        assertFalse(config.toString().contains(config.getActiveConfigurationEncryptionKey()));
        // All six settings go back in as strings, ids and names included, and must report VALID
        // against the same directory.
        assertEquals(ValidationResult.Type.VALID,
                     TabadminAPI.validate(config.getActiveConfigurationEncryptionKeyId().toString(),
                                          config.getActiveConfigurationEncryptionAlgorithm().name(),
                                          config.getActiveConfigurationEncryptionKey(),
                                          config.getActiveMasterKeyId().toString(),
                                          config.getActiveMasterKeyAlgorithm().name(),
                                          m_dir.toString()).getType());
        assertTrue(TabadminAPI.isInitialized());

        // Algorithm names are matched case-sensitively, so the lower-case form is rejected like
        // the unknown AES_512.
        assertThrows(IllegalArgumentException.class, () -> TabadminAPI.forceBootstrap("aes_256_gcm", "AES_256_GCM", m_dir.toString()));
        assertThrows(IllegalArgumentException.class, () -> TabadminAPI.forceBootstrap("AES_256_GCM", "AES_512", m_dir.toString()));
    }

    @Test
    void forceBootstrapReplacesKeystoreAndGenerateKeepsIt() throws Exception
    {
        CryptoServiceBootstrap bootstrap = new CryptoServiceBootstrap(new KeystoresConfig(m_dir),
                                                                      EncryptionAlgorithm.AES_256_GCM,
                                                                      EncryptionAlgorithm.AES_128_GCM);
        Keystore keystore = new Keystore(new KeystoresConfig(m_dir));
        // A new directory has no keystore until the first generation call.
        assertFalse(bootstrap.keystoreExists());
        ICryptoConfig first = bootstrap.generateCryptoArtifacts();
        assertTrue(bootstrap.keystoreExists());
        // A second call on an existing keystore keeps it, so master keys from both calls stay
        // readable.
        ICryptoConfig second = bootstrap.generateCryptoArtifacts();
        assertNotNull(keystore.getKey(first.getActiveMasterKeyId()));
        assertNotNull(keystore.getKey(second.getActiveMasterKeyId()));

        // forceBootstrap replaces the keystore: the earlier master key ids now look up as null and
        // only the new one remains.
        ICryptoConfig forced = bootstrap.forceBootstrap();
        assertNull(keystore.getKey(first.getActiveMasterKeyId()));
        assertNull(keystore.getKey(second.getActiveMasterKeyId()));
        assertNotNull(keystore.getKey(forced.getActiveMasterKeyId()));
    }
}
