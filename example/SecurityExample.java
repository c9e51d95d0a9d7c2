/*
 * Command-line walkthrough of the crypto API. It force-bootstraps a keystore in the directory
 * given as the first argument, using AES-256-GCM for both keys, and reads the key ids, algorithms,
 * wrapped configuration key and directory back out of the returned config. It prints the
 * validation message for those settings, then initializes the API singleton with them and encrypts
 * and decrypts each remaining argument through it. Last, it passes the same settings as Properties
 * to CryptoFactory, to show that a separately built provider decrypts the values the API produced.
 */
import com.vallalor.crypto.CryptoFactory;
import com.vallalor.crypto.api.TabadminAPI;
import com.vallalor.crypto.config.ICryptoConfig;
import com.vallalor.crypto.util.IConfigurationCryptoProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Example: bootstraps a keystore in a directory, then encrypts and decrypts the given values.
 * Usage: SecurityExample DIRECTORY VALUE...
 */
public final class SecurityExample
{
    public static void main(String[] args) throws Exception
    {
        // A directory and at least one value are required; otherwise the program exits with status
        // 2.
        if (args.length < 2)
        {
            System.err.println("Usage: SecurityExample DIRECTORY VALUE...");
            System.exit(2);
        }
        // The returned config is the only source of the key ids and of the encrypted configuration
        // key used below.
        ICryptoConfig config = TabadminAPI.forceBootstrap("AES_256_GCM", "AES_256_GCM", args[0]);
        String keyId = config.getActiveConfigurationEncryptionKeyId().toString();
        String algorithm = config.getActiveConfigurationEncryptionAlgorithm().name();
        // This is the configuration key as text that ConfigurationCryptoUtil.getInstance decrypts
        // with the master key, not raw key bytes.
        String key = config.getActiveConfigurationEncryptionKey();
        String masterKeyId = config.getActiveMasterKeyId().toString();
        String masterKeyAlgorithm = config.getActiveMasterKeyAlgorithm().name();
        String directory = config.getKeystoresDirectory().toString();

        System.out.print(TabadminAPI.validate(keyId, algorithm, key, masterKeyId, masterKeyAlgorithm, directory).getMessage());

        // The final true forces init; TabadminAPITest shows that a second init without force
        // throws IllegalStateException.
        TabadminAPI.init(keyId, algorithm, key, masterKeyId, masterKeyAlgorithm, directory, true);
        TabadminAPI api = TabadminAPI.getInstance();
        List<Object> encryptedValues = new ArrayList<>();
        for (int i = 1; i < args.length; i++)
        {
            // args[0] is the directory, so the values start at index 1, and each one gets its own
            // setting name: value1, value2 and so on.
            Object encrypted = api.encryptIfNecessary("value" + i, args[i]);
            encryptedValues.add(encrypted);
            System.out.println(args[i] + " -> " + encrypted + " -> " + api.decryptIfNecessary("value" + i, encrypted));
        }

        Properties settings = new Properties();
        // The flag must be on, or CryptoFactory returns a pass-through provider that leaves
        // ENC(...) text as it is, as CryptoFactoryTest shows for "no".
        settings.setProperty("features.SecureSecretStorage", "true");
        settings.setProperty(ICryptoConfig.ACTIVE_CONFIGURATION_ENCRYPTION_KEY_ID, keyId);
        settings.setProperty(ICryptoConfig.ACTIVE_CONFIGURATION_ENCRYPTION_ALGORITHM, algorithm);
        settings.setProperty(ICryptoConfig.ACTIVE_CONFIGURATION_ENCRYPTION_KEY_VALUE, key);
        settings.setProperty(ICryptoConfig.ACTIVE_MASTER_KEY_ID, masterKeyId);
        settings.setProperty(ICryptoConfig.ACTIVE_MASTER_KEY_ALGORITHM, masterKeyAlgorithm);
        settings.setProperty(ICryptoConfig.SERVICE_KEYSTORES_DIRECTORY, directory);
        IConfigurationCryptoProvider provider = CryptoFactory.initializeCrypto(settings);
        for (Object encrypted : encryptedValues)
        {
            // Each value should print its original plain text, because this provider unwraps the
            // same configuration key from the same settings.
            System.out.println("CryptoFactory provider: " + encrypted + " -> " + provider.decryptValueIfNecessary("value", encrypted));
        }
    }
}
