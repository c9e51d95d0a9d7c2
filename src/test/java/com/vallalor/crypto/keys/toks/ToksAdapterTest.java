/*
 * Checks that the keystore keeps a second, line-based Toks file in step with the JCEKS keystore.
 * Creating the keystore writes an empty Toks file, and each saveKey mirrors the keys into it. A
 * Toks file that has a bad line, stops before its footer or holds a non-ASCII byte is rewritten on
 * the next save. The second test covers Toks on its own: saving entries as lines, loading them
 * back and rejecting bad input.
 */
package com.vallalor.crypto.keys.toks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.crypto.EncryptionAlgorithm;
import com.vallalor.crypto.config.KeystoresConfig;
import com.vallalor.crypto.keys.CryptoMetaData;
import com.vallalor.crypto.keys.Keystore;
import com.vallalor.crypto.keys.generator.EncryptionKeyGenerator;
import com.vallalor.crypto.util.KeystoreUtility;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ToksAdapterTest
{
   @TempDir
   Path m_dir;

   @Test
   void keystoreSavesAreMirroredIntoToksAndBadToksIsRewritten() throws Exception
   {
      Keystore keystore = new Keystore(new KeystoresConfig(m_dir));
      keystore.createKeystoreIfNeeded();
      Path jceksPath = m_dir.resolve(Keystore.MASTER_KEYSTORE_NAME);
      Path toksPath = m_dir.resolve(Keystore.TOKS_MASTER_KEYSTORE_NAME);
      // An empty Toks file is just the header line followed by the footer line.
      assertEquals(Arrays.asList(Toks.HEADER, Toks.FOOTER), Files.readAllLines(toksPath));

      CryptoMetaData key = new EncryptionKeyGenerator().createMetaData(EncryptionAlgorithm.AES_256_GCM);
      keystore.saveKey(key);
      keystore.saveKey(new EncryptionKeyGenerator().createMetaData(EncryptionAlgorithm.AES_128_GCM));
      // isToksIdenticalToJceks compares the Toks file with the JCEKS keystore loaded with
      // Keystore.EMPTY_PASSWORD.
      assertTrue(ToksAdapter.isToksIdenticalToJceks(KeystoreUtility.loadKeystore(jceksPath, Keystore.EMPTY_PASSWORD), jceksPath));
      Toks toks = new Toks();
      assertTrue(toks.loadKeystoreFile(toksPath));
      assertEquals(2, toks.size());
      // A Toks alias is the key id, a colon and the algorithm constant name; read with an empty
      // password, the entry gives back the raw key bytes.
      assertTrue(Arrays.equals(key.getKey(), toks.getEntry(key.getKeyId() + ":AES_256_GCM", "")));

      // Replacing the body with a line that is not an entry makes the two stores differ.
      Files.write(toksPath, Arrays.asList(Toks.HEADER, "not an entry", Toks.FOOTER), StandardCharsets.US_ASCII);
      assertFalse(ToksAdapter.isToksIdenticalToJceks(KeystoreUtility.loadKeystore(jceksPath, Keystore.EMPTY_PASSWORD), jceksPath));
      // The next save rewrites the Toks file, so the two match again.
      keystore.saveKey(new EncryptionKeyGenerator().createMetaData(EncryptionAlgorithm.AES_256_GCM));
      assertTrue(ToksAdapter.isToksIdenticalToJceks(KeystoreUtility.loadKeystore(jceksPath, Keystore.EMPTY_PASSWORD), jceksPath));

      // a file cut short before its footer, or holding a byte that is not ASCII, is rewritten too
      for (byte[] damaged : Arrays.asList(Toks.HEADER.getBytes(StandardCharsets.US_ASCII), new byte[]{(byte)0xC3}))
      {
         // The file is written first with only the header, then with a single 0xC3 byte, which is
         // not ASCII.
         Files.write(toksPath, damaged);
         keystore.saveKey(new EncryptionKeyGenerator().createMetaData(EncryptionAlgorithm.AES_128_GCM));
         assertTrue(ToksAdapter.isToksIdenticalToJceks(KeystoreUtility.loadKeystore(jceksPath, Keystore.EMPTY_PASSWORD), jceksPath));
      }
   }

   @Test
   void loadingRejectsBadFilesAndWrongPasswords()
   {
      Toks toks = new Toks();
      // The alias is stored as "Alias" and later read as "ALIAS" and "alias", so alias lookups
      // ignore case.
      toks.setEntry("Alias", new byte[]{1, 2, 3}, "secret");
      List<String> lines = toks.saveLines();

      Toks loaded = new Toks();
      assertTrue(loaded.loadLines(lines));
      assertTrue(Arrays.equals(new byte[]{1, 2, 3}, loaded.getEntry("ALIAS", "secret")));
      // A wrong password throws rather than returning wrong bytes.
      assertThrows(RuntimeException.class, () -> loaded.getEntry("alias", "wrong"));

      // a bad entry line keeps the entries that were loaded before
      assertFalse(loaded.loadLines(Arrays.asList(Toks.HEADER, "alias a b", Toks.FOOTER)));
      // A size of 1 shows that the failed load neither cleared the entry loaded before nor added a
      // new one.
      assertEquals(1, loaded.size());
      // Without the header line, loading throws IllegalArgumentException instead of returning
      // false.
      assertThrows(IllegalArgumentException.class, () -> loaded.loadLines(lines.subList(1, lines.size())));
      // Without the footer line, loading throws as well.
      assertThrows(IllegalArgumentException.class, () -> loaded.loadLines(lines.subList(0, lines.size() - 1)));
   }
}
