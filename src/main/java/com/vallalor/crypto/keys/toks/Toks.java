package com.vallalor.crypto.keys.toks;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-memory representation of a TOKS keystore file contents.
 * <p>
 * Alias is a string.
 * <p>
 * Entry is the Base64-encoded AES-GCM ciphertext of a secret key, encrypted with a key
 * derived from the entry password and a fixed salt.
 */
class Toks
{
   /**
    * The header must be the first non-empty line and the footer the last. Changing either string
    * makes existing files fail to load.
    */
   static final String HEADER = "-----BEGIN TOKS 1.0-----";
   static final String FOOTER = "-----END TOKS 1.0-----";

   /**
    * Every entry shares this salt, so a given password always derives the same key. Changing it
    * makes existing entries undecryptable.
    */
   private static final String SALT_HEX = "2e883e5d0ccd1ff7";

   private static final Logger LOGGER = LoggerFactory.getLogger(Toks.class.getName());

   Toks()
   {
      // Initializes empty in-memory structure.
   }

   /**
    * Loads a keystore file from the given path.
    * <p>
    * If any errors are encountered while loading user must assume that the file is
    * corrupted and attempt to restore it as necessary.
    *
    * @param toksFilePath path to open
    * @return true if keystore file loaded successfully, false otherwise.
    */
   boolean loadKeystoreFile(Path toksFilePath)
   {
      // Blank lines are dropped before parsing, so trailing newlines do not affect the header and
      // footer checks. US-ASCII matches the encoding used on save.
      try (Stream<String> lines = Files.lines(toksFilePath, StandardCharsets.US_ASCII))
      {
         // A missing header or footer throws IllegalArgumentException and a byte that is not ASCII
         // an UncheckedIOException; both turn into false like an IOException.
         return loadLines(lines.filter(line -> !line.isEmpty()).collect(Collectors.toList()));
      }
      catch (IOException | UncheckedIOException | IllegalArgumentException ex)
      {
         LOGGER.warn("Exception while loading keystore file.", ex);

         return false;
      }
   }

   /**
    * Creates or replaces a keystore file at the given path.
    * <p>
    * If any errors are encountered while saving user must assume that an existing file is
    * corrupted and attempt to restore it as necessary and attempt to save again.
    *
    * @param toksFilePath path to open
    * @return true if keystore file saved successfully, false otherwise.
    */
   boolean createOrReplaceKeystoreFile(Path toksFilePath)
   {
      List<String> lines = saveLines();

      try
      {
         Files.write(toksFilePath, lines, StandardCharsets.US_ASCII);

         return true;
      }
      catch (IOException ex)
      {
         LOGGER.warn("Exception while saving keystore file.", ex);

         return false;
      }
   }

   /**
    * Load the specified encrypted entries from the list of strings, replacing the current entries.
    *
    * @param lines describing encrypted entries.
    * @return true if all entries were parsed, false otherwise.
    */
   boolean loadLines(List<String> lines)
   {
      validateHeaderAndFooter(lines);

      Map<String, String> temporaryEncryptedEntries = new HashMap<>();

      for (String line : lines)
      {
         // Header and footer lines are skipped wherever they appear, not only at the ends.
         switch (line)
         {
            case HEADER:
            case FOOTER:
               // Skip any header or footer found in the lines that is passed in
               continue;
            default:
               break;
         }

         // An entry must be exactly "alias ciphertext" with one space. Base64 has no spaces, but
         // an alias that contains a space is rejected.
         String[] fields = parseEncryptedEntryLine(line);

         // Returning before the swap leaves the current entries untouched, so a failed load never
         // leaves a partial keystore.
         if (fields == null)
         {
            // Invalid entry in the specified keystore file.
            return false;
         }

         // For a duplicate alias the last line wins. Loaded aliases are kept as written, while
         // getEntry looks up the lowercased form.
         temporaryEncryptedEntries.put(fields[0], fields[1]);
      }

      // Parsing happens outside the lock, and the new map replaces the old one in a single locked
      // step.
      synchronized (m_encryptedEntries)
      {
         m_encryptedEntries.clear();
         m_encryptedEntries.putAll(temporaryEncryptedEntries);
      }

      return true;
   }

   /**
    * @return list of strings describing encrypted entries.
    */
   List<String> saveLines()
   {
      // Entries are written in HashMap order, which is not stable, so compare keystores by content
      // and not by file text.
      LinkedList<String> lines = new LinkedList<>();

      lines.add(HEADER);

      synchronized (m_encryptedEntries)
      {
         for (Map.Entry<String, String> secretEntry : m_encryptedEntries.entrySet())
         {
            lines.add(formatEncryptedEntry(secretEntry.getKey(), secretEntry.getValue()));
         }
      }

      lines.add(FOOTER);

      return lines;
   }

   /**
    * Sets a key entry in the keystore.
    * <p>
    * Alias is case insensitive.
    * <p>
    * Secret key will be Base64 encoded, using AEAD protected by password and salt.
    *
    * @param alias of the keystore entry
    * @param secretKey is key data to set
    * @param password of the keystore entry
    */
   void setEntry(String alias, byte[] secretKey, CharSequence password)
   {
      if (alias == null || alias.isEmpty())
      {
         throw new IllegalArgumentException("alias must not be empty or null");
      }

      if (secretKey == null || secretKey.length == 0)
      {
         throw new IllegalArgumentException("secret key must not be empty or null");
      }

      synchronized (m_encryptedEntries)
      {
         // Aliases are stored lowercased, so "Key" and "key" share one entry.
         m_encryptedEntries.put(alias.toLowerCase(), encryptAndEncodeSecretKey(secretKey, password));
      }
   }

   /**
    * Gets a key entry from the keystore.
    * <p>
    * Alias is case insensitive.
    * <p>
    * Secret key will be obtained from Base64 ciphertext decrypted using password and salt.
    *
    * @param alias of the keystore entry
    * @param password of the keystore entry
    * @return the secret key for the given alias
    * (null if no secret key found for the given alias)
    */
   byte[] getEntry(String alias, CharSequence password)
   {
      if (alias == null || alias.isEmpty())
      {
         throw new IllegalArgumentException("alias must not be empty or null");
      }

      final String encodedEncryptedSecretKey;

      synchronized (m_encryptedEntries)
      {
         encodedEncryptedSecretKey = m_encryptedEntries.get(alias.toLowerCase());
      }

      // A missing alias returns null without any decryption. With the wrong password the GCM tag
      // check fails and a RuntimeException is thrown.
      return encodedEncryptedSecretKey == null
            ? null
            : decodeAndDecryptSecretKey(encodedEncryptedSecretKey, password);
   }

   /**
    * Gets keystore size.
    *
    * @return number of keystore entries
    */
   int size()
   {
      return m_encryptedEntries.size();
   }

   /**
    * Gets keystore alias enumerator.
    *
    * @return entry set enumerator
    */
   Iterator<String> aliases()
   {
      // Iterates over a copy taken under the lock, so a concurrent setEntry or load cannot break it.
      synchronized (m_encryptedEntries)
      {
         return new ArrayList<>(m_encryptedEntries.keySet()).iterator();
      }
   }

   private static void validateHeaderAndFooter(List<String> lines)
   {
      // An empty keystore is exactly two lines: header and footer.
      if (lines.size() < 2)
      {
         throw new IllegalArgumentException("Invalid keystore file format.");
      }

      if (!Objects.equals(HEADER, lines.get(0)))
      {
         throw new IllegalArgumentException("Missing keystore header.");
      }

      if (!Objects.equals(FOOTER, lines.get(lines.size() - 1)))
      {
         throw new IllegalArgumentException("Missing keystore footer.");
      }
   }

   private static String formatEncryptedEntry(String alias, String encodedEncryptedSecretKey)
   {
      return MessageFormat.format("{0} {1}", alias, encodedEncryptedSecretKey);
   }

   private static String[] parseEncryptedEntryLine(String entryLine)
   {
      if (entryLine == null || entryLine.isEmpty())
      {
         // Entry line is null or empty.
         return null;
      }

      String[] fields = entryLine.split(" ");

      if (fields.length != 2)
      {
         // Invalid number of fields in the entry line.
         return null;
      }

      if (fields[0].isEmpty() || fields[1].isEmpty())
      {
         // Encountered empty alias or encrypted secret key.
         return null;
      }

      return fields;
   }

   /**
    * Every call runs PBKDF2 again and draws a fresh IV, so the same key and password produce
    * different text each time.
    */
   private static String encryptAndEncodeSecretKey(byte[] secretKey, CharSequence password)
   {
      return Base64.getEncoder().encodeToString(
            new ToksAesBytesEncryptor(password, SALT_HEX).encrypt(secretKey));
   }

   private static byte[] decodeAndDecryptSecretKey(String encodedEncryptedSecretKey, CharSequence password)
   {
      return new ToksAesBytesEncryptor(password, SALT_HEX).decrypt(
            Base64.getDecoder().decode(encodedEncryptedSecretKey));
   }

   private final Map<String, String> m_encryptedEntries = new HashMap<>();
}
