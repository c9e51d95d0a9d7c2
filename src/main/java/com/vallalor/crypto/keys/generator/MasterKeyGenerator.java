/*
 * Adds persistence to EncryptionKeyGenerator: a key made with createMetaData is written through a
 * new Keystore for the configured directory.
 */
package com.vallalor.crypto.keys.generator;

import com.vallalor.crypto.config.KeystoresConfig;
import com.vallalor.crypto.keys.CryptoMetaData;
import com.vallalor.crypto.keys.KeystoreFactory;

import java.io.IOException;
import java.util.Objects;

/**
 * Generates master keys and saves them into the keystore of the configured directory.
 */
public class MasterKeyGenerator extends EncryptionKeyGenerator
{
    private final KeystoresConfig m_keystoresConfig;

    public MasterKeyGenerator(KeystoresConfig config)
    {
        m_keystoresConfig = Objects.requireNonNull(config);
    }

    public void saveMetaData(CryptoMetaData masterKey) throws IOException
    {
        // A new Keystore is built for each save; per the tests, the keystore file must already
        // exist, and a duplicate id is refused with IllegalStateException.
        KeystoreFactory.create(m_keystoresConfig).saveKey(masterKey);
    }
}
