/*
 * Checks the configuration provider returned by ConfigurationCryptoUtil.getInstance for a
 * configuration freshly bootstrapped into a temporary keystore directory. It verifies which values
 * are encrypted or decrypted and which are passed through unchanged. It also verifies that
 * getInstance refuses a configuration whose master key is absent or whose wrapped configuration
 * key cannot be unwrapped. The builderFrom helper copies a valid configuration so that one field
 * at a time can be replaced.
 */
package com.vallalor.crypto.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.crypto.EncryptionAlgorithm;
import com.vallalor.crypto.config.BaseCryptoConfig;
import com.vallalor.crypto.config.ICryptoConfig;
import com.vallalor.crypto.config.KeystoresConfig;
import com.vallalor.crypto.exception.CryptoRuntimeException;
import com.vallalor.crypto.keys.generator.EncryptionKeyGenerator;
import com.vallalor.crypto.service.BasicCryptoService;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationCryptoUtilTest
{
    @TempDir
    Path m_dir;

    /**
     * JUnit supplies a fresh empty directory to each test, so each call here starts from a new
     * keystore.
     */
    private ICryptoConfig bootstrap() throws Exception
    {
        return new CryptoServiceBootstrap(new KeystoresConfig(m_dir), EncryptionAlgorithm.AES_256_GCM,
                                          EncryptionAlgorithm.AES_128_GCM).forceBootstrap();
    }

    @Test
    void onlyPlainStringsAreEncryptedAndOnlyMarkedStringsDecrypted() throws Exception
    {
        IConfigurationCryptoProvider provider = ConfigurationCryptoUtil.getInstance(bootstrap());
        // The result is typed Object, hence the cast; the marker is asserted as the ENC( prefix
        // plus a closing parenthesis.
        String encrypted = (String)provider.encryptValueIfNecessary("k", "value é");
        assertTrue(encrypted.startsWith("ENC(") && encrypted.endsWith(")"));
        // A value already carrying the marker comes back as the same instance, not encrypted a
        // second time.
        assertSame(encrypted, provider.encryptValueIfNecessary("k", encrypted));
        assertEquals("value é", provider.decryptValueIfNecessary("k", encrypted));

        // Non-string values pass through both directions untouched, and null stays null.
        Integer number = 5;
        assertSame(number, provider.encryptValueIfNecessary("k", number));
        assertSame(number, provider.decryptValueIfNecessary("k", number));
        assertNull(provider.encryptValueIfNecessary("k", null));
        assertNull(provider.decryptValueIfNecessary("k", null));
        // A string without the marker is returned from decryption as it was.
        assertEquals("plain", provider.decryptValueIfNecessary("k", "plain"));
        // Both ends of the marker are required; a missing closing parenthesis means not encrypted.
        assertFalse(provider.isEncryptedValue("ENC(abc"));
        assertFalse(provider.isEncryptedValue(null));

        // Correctly marked but undecryptable content must fail, and the message must name the
        // property key so the failing entry can be found.
        CryptoRuntimeException e = assertThrows(CryptoRuntimeException.class,
                                                () -> provider.decryptValueIfNecessary("db.password", "ENC(AAAA)"));
        assertTrue(e.getMessage().contains("db.password"));
    }

    @Test
    void missingMasterKeyOrUnwrappableConfigurationKeyIsRefused() throws Exception
    {
        ICryptoConfig config = bootstrap();
        // A random master key id is not in the keystore, so getInstance must refuse to build a
        // provider.
        BaseCryptoConfig.Builder otherMaster = builderFrom(config).withMasterKeyId(UUID.randomUUID());
        assertThrows(CryptoRuntimeException.class, () -> ConfigurationCryptoUtil.getInstance(otherMaster.build()));
        // The configuration key is replaced by 16 bytes encrypted under an unrelated new key, so
        // unwrapping with the real master key must fail.
        BaseCryptoConfig.Builder badKey = builderFrom(config).withEncryptionKey(
                new BasicCryptoService(new EncryptionKeyGenerator().createMetaData(EncryptionAlgorithm.AES_256_GCM)).encryptBytes(new byte[16]));
        assertThrows(CryptoRuntimeException.class, () -> ConfigurationCryptoUtil.getInstance(badKey.build()));
    }

    private static BaseCryptoConfig.Builder builderFrom(ICryptoConfig config)
    {
        // All six settings are copied from the valid configuration, so a test that changes one
        // leaves the rest working.
        return new BaseCryptoConfig.Builder()
                .withMasterKeyAlgorithm(config.getActiveMasterKeyAlgorithm())
                .withMasterKeyId(config.getActiveMasterKeyId())
                .withEncryptionKeyAlgorithm(config.getActiveConfigurationEncryptionAlgorithm())
                .withEncryptionKeyId(config.getActiveConfigurationEncryptionKeyId())
                .withEncryptionKey(config.getActiveConfigurationEncryptionKey())
                .withKeystoresDirectory(config.getKeystoresDirectory());
    }
}
