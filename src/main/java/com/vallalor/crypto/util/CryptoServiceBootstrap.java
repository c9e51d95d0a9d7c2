package com.vallalor.crypto.util;

import com.vallalor.crypto.EncryptionAlgorithm;
import com.vallalor.crypto.config.BaseCryptoConfig;
import com.vallalor.crypto.config.ICryptoConfig;
import com.vallalor.crypto.config.KeystoresConfig;
import com.vallalor.crypto.keys.CryptoMetaData;
import com.vallalor.crypto.keys.IKeystore;
import com.vallalor.crypto.keys.KeystoreFactory;
import com.vallalor.crypto.keys.generator.EncryptionKeyGenerator;
import com.vallalor.crypto.keys.generator.MasterKeyGenerator;
import com.vallalor.crypto.service.BasicCryptoService;

import java.io.IOException;
import java.util.Objects;

/**
 * This is an helper tool to bootstrap a {@link com.vallalor.crypto.service.CryptoService}.
 * It may be initially called to initialize keystore, keys or anything else in the equilibrium state
 * of the component/service that relies on cryptographic keys.
 *
 * This might an initialization phase in which vital crypto materials are generated.
 * This may wipe any existing keystore.
 *
 */
public final class CryptoServiceBootstrap
{
    private final KeystoresConfig m_keystoresConfig;
    private final EncryptionAlgorithm m_masterKeyAlgo;
    private final EncryptionAlgorithm m_cryptoKeyAlgo;
    /**
     * Built once in the constructor, so both bootstrap methods act on the keystore that the given
     * config points at.
     */
    private final IKeystore m_keystore;

    public CryptoServiceBootstrap(KeystoresConfig config,
                                  EncryptionAlgorithm masterKeyAlgo,
                                  EncryptionAlgorithm cryptoKeyAlgo) throws IOException
    {
        m_keystoresConfig = Objects.requireNonNull(config);
        m_masterKeyAlgo = Objects.requireNonNull(masterKeyAlgo);
        m_cryptoKeyAlgo = Objects.requireNonNull(cryptoKeyAlgo);
        // The arguments are null-checked before this line, so a null config fails here rather than
        // inside the factory.
        m_keystore = KeystoreFactory.create(config);
    }

    /**
     * Lets callers choose between forceBootstrap, which replaces an existing keystore, and
     * generateCryptoArtifacts, which keeps it.
     */
    public boolean keystoreExists()
    {
        return m_keystore.keystoreExists();
    }
    /**
     * Once this function is called:
     * <ul>
     *     <li>A new Keystore is created in placed of the previous one</li>
     *     <li>A new Master Key and Encryption Keys are in place</li>
     * </ul>
     *
     * Other services and processes are going to fail if they currently use these keys
     *
     * @return The {@link ICryptoConfig} removing the need to configure one.
     */
    public ICryptoConfig forceBootstrap() throws IOException
    {
        // 1. Creates an empty Keystore
        m_keystore.forceCreatingKeystore(true);

        // 2. Generates the Master Key
        MasterKeyGenerator masterGenerator = new MasterKeyGenerator(m_keystoresConfig);
        // The master key must be created and saved before the encryption key is wrapped, because
        // BasicCryptoService below encrypts with it.
        CryptoMetaData masterKey = masterGenerator.createMetaData(m_masterKeyAlgo);

        // 2.1 Saves the master Key so it can be used
        masterGenerator.saveMetaData(masterKey);

        // 3. Generates the Encryption Key
        EncryptionKeyGenerator encryptionGenerator = new EncryptionKeyGenerator();
        // Only the master key is passed to saveMetaData. The encryption key leaves this method
        // only inside the returned config, encrypted under the master key.
        CryptoMetaData encryptionKey = encryptionGenerator.createMetaData(m_cryptoKeyAlgo);

        // 4. Encrypts the bytes for its use
        BasicCryptoService service = new BasicCryptoService(masterKey);

        // 5. Gives back the config object with all relevant metadata
        return new BaseCryptoConfig.Builder()
                .withMasterKeyAlgorithm(masterKey.getEncryptionAlgorithm())
                .withMasterKeyId(masterKey.getKeyId())
                .withEncryptionKeyAlgorithm(encryptionKey.getEncryptionAlgorithm())
                .withEncryptionKeyId(encryptionKey.getKeyId())
                .withEncryptionKey(service.encryptBytes(encryptionKey.getKey()))
                .withKeystoresDirectory(m_keystoresConfig.getKeystoreDir())
                .build();
    }

    /**
     * Creates the keystore if needed, then generates and saves a new Master Key
     * and generates a new Encryption Key.
     *
     * @return The {@link ICryptoConfig} removing the need to configure one.
     */
    public ICryptoConfig generateCryptoArtifacts() throws IOException
    {
        // 1. Opens or creates an empty Keystore
        m_keystore.createKeystoreIfNeeded();

        // 2. Generates the Master Key
        MasterKeyGenerator masterGenerator = new MasterKeyGenerator(m_keystoresConfig);
        // Same sequence as forceBootstrap, and only step 1 differs. An existing keystore is kept
        // and the new master key is saved into it.
        CryptoMetaData masterKey = masterGenerator.createMetaData(m_masterKeyAlgo);

        // 2.1 Saves the master Key so it can be used
        masterGenerator.saveMetaData(masterKey);

        // 3. Generates the Encryption Key
        EncryptionKeyGenerator encryptionGenerator = new EncryptionKeyGenerator();
        // As above, the returned config holds this method's only reference to the encryption key,
        // and only in encrypted form.
        CryptoMetaData encryptionKey = encryptionGenerator.createMetaData(m_cryptoKeyAlgo);

        // 4. Encrypts the bytes for its use
        BasicCryptoService service = new BasicCryptoService(masterKey);

        // 5. Gives back the config object with all relevant metadata
        return new BaseCryptoConfig.Builder()
                .withMasterKeyAlgorithm(masterKey.getEncryptionAlgorithm())
                .withMasterKeyId(masterKey.getKeyId())
                .withEncryptionKeyAlgorithm(encryptionKey.getEncryptionAlgorithm())
                .withEncryptionKeyId(encryptionKey.getKeyId())
                .withEncryptionKey(service.encryptBytes(encryptionKey.getKey()))
                .withKeystoresDirectory(m_keystoresConfig.getKeystoreDir())
                .build();
    }

}
