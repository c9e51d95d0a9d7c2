/*
 * Checks where MasterKeyReader finds the master key: in the keystore first, then as the hex value
 * in the config, then in a system property. It also checks that a missing key, or a request for
 * another id, throws CryptoRuntimeException. One test sets the system property, so it is cleared
 * after each test to keep it from leaking into later ones.
 */
package com.vallalor.crypto.keys.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vallalor.crypto.EncryptionAlgorithm;
import com.vallalor.crypto.config.BaseCryptoConfig;
import com.vallalor.crypto.config.ICryptoConfig;
import com.vallalor.crypto.config.KeystoresConfig;
import com.vallalor.crypto.exception.CryptoRuntimeException;
import com.vallalor.crypto.keys.CryptoMetaData;
import com.vallalor.crypto.keys.Keystore;
import com.vallalor.crypto.keys.generator.MasterKeyGenerator;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MasterKeyReaderTest
{
   private static final UUID KEY_ID = UUID.randomUUID();

   @TempDir
   Path m_dir;

   @AfterEach
   void clearProperty()
   {
      System.clearProperty(MasterKeyReader.MASTER_KEY_PROPERTY_NAME);
   }

   /**
    * Only the master key id and the hex master key value vary; the configuration key fields are
    * set to fixed values.
    */
   private ICryptoConfig config(UUID masterKeyId, String masterKeyHex)
   {
      return new BaseCryptoConfig.Builder()
            .withMasterKeyAlgorithm(EncryptionAlgorithm.AES_128_GCM)
            .withMasterKeyId(masterKeyId)
            .withMasterKey(masterKeyHex)
            .withEncryptionKeyAlgorithm(EncryptionAlgorithm.AES_128_GCM)
            .withEncryptionKeyId(UUID.randomUUID())
            .withEncryptionKey("unused")
            .withKeystoresDirectory(m_dir)
            .build();
   }

   @Test
   void readsMasterKeyFromKeystoreThenConfigThenSystemProperty() throws Exception
   {
      // The hex "0f0f" is the two bytes 0x0f 0x0f; with no config value and no keystore, this
      // property supplies the key.
      System.setProperty(MasterKeyReader.MASTER_KEY_PROPERTY_NAME, "0f0f");
      assertEquals(new CryptoMetaData(new byte[]{0x0f, 0x0f}, EncryptionAlgorithm.AES_128_GCM, KEY_ID),
                   new MasterKeyReader(config(KEY_ID, null)).getActiveMetaData());
      // The config value "0aFF" wins over the property and is read regardless of case, giving 0x0a
      // and 0xff.
      assertEquals(new CryptoMetaData(new byte[]{0x0a, (byte)0xff}, EncryptionAlgorithm.AES_128_GCM, KEY_ID),
                   new MasterKeyReader(config(KEY_ID, "0aFF")).getMetaData(KEY_ID));
      // a config value that is not hex is skipped
      assertEquals(2, new MasterKeyReader(config(KEY_ID, "xyz")).getActiveMetaData().getKey().length);

      MasterKeyGenerator generator = new MasterKeyGenerator(new KeystoresConfig(m_dir));
      CryptoMetaData stored = generator.createMetaData(EncryptionAlgorithm.AES_128_GCM);
      // The keystore file must exist before the generator can save into it.
      new Keystore(new KeystoresConfig(m_dir)).createKeystoreIfNeeded();
      generator.saveMetaData(stored);
      // Once a key with this id is stored, the keystore copy is returned even though the config
      // also holds "0aff".
      assertEquals(stored, new MasterKeyReader(config(stored.getKeyId(), "0aff")).getActiveMetaData());
   }

   @Test
   void missingMasterKeyOrOtherKeyIdIsAnError() throws Exception
   {
      MasterKeyReader reader = new MasterKeyReader(config(KEY_ID, null));
      // With no keystore file, no config value and the property cleared, there is no source, so
      // reading fails.
      assertThrows(CryptoRuntimeException.class, reader::getActiveMetaData);
      MasterKeyReader withKey = new MasterKeyReader(config(KEY_ID, "0aff"));
      // A key is found only under the configured master key id; any other id throws even when a
      // key value is available.
      assertThrows(CryptoRuntimeException.class, () -> withKey.getMetaData(UUID.randomUUID()));
   }
}
