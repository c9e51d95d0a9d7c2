package com.vallalor.crypto.keys.toks;

import com.vallalor.crypto.exception.CryptoRuntimeException;
import com.vallalor.crypto.keys.Keystore;

import java.nio.CharBuffer;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TOKS adapter.
 * <p>
 * TOKS files are bootstrapped from the existing JCEKS file by reading
 * key material using an empty password.
 */
public final class ToksAdapter
{
   private ToksAdapter()
   {
      // This class should not be instantiated.
   }

   /**
    * Creates an empty TOKS next to the specified JCEKS path.
    *
    * @param jceksPath path to create empty TOKS from.
    */
   public static void createEmptyToksFromJecksPath(Path jceksPath)
   {
      try
      {
         // The new file holds only the header and footer and replaces any existing TOKS file.
         new Toks().createOrReplaceKeystoreFile(deriveToksPathFromJceksPath(jceksPath));
      }
      catch (Throwable t)
      {
         LOGGER.warn("Unable to create empty TOKS from JCEKS path. TOKS store may not be available.", t);
      }
   }

   /**
    * Update TOKS file with entries from JCEKS file.
    * The TOKS file is only rewritten if its contents differ from the JCEKS contents.
    *
    * @param jceks to update TOKS from.
    * @param jceksPath to update TOKS from.
    */
   public static void updateToksFromJceks(KeyStore jceks, Path jceksPath)
   {
      try
      {
         Map<String, byte[]> jceksContents = getJceksContents(jceks);
         // A missing TOKS file gives null here, which compares as an empty map.
         Map<String, byte[]> toksContents = getToksContents(loadToksFromJceksPath(jceksPath));

         // Rewriting only on a difference matters because each write re-encrypts with fresh IVs,
         // which changes the file text even when the keys are identical.
         if (!areContentsEqual(jceksContents, toksContents))
         {
            copyJceksContentsToNewToks(jceksContents).createOrReplaceKeystoreFile(deriveToksPathFromJceksPath(jceksPath));
         }

         // This is logged whether or not a rewrite happened.
         LOGGER.info("Updated TOKS store {}", deriveToksPathFromJceksPath(jceksPath));
      }
      catch (Throwable t)
      {
         // TOKS failures are logged and never propagated to the caller.
         LOGGER.warn("Unable to update TOKS from JCEKS store. TOKS store may not be available.", t);
      }
   }

   /**
    * Checks whether the TOKS contents match the JCEKS contents.
    *
    * @param jceks to compare
    * @param jceksPath to compare
    * @return true TOKS entries (count, alias, secret key binary) are identical to JCEKS
    */
   static boolean isToksIdenticalToJceks(KeyStore jceks, Path jceksPath)
   {
      try
      {
         return areContentsEqual(getJceksContents(jceks), getToksContents(loadToksFromJceksPath(jceksPath)));
      }
      catch (Throwable t)
      {
         LOGGER.warn("Exception while attempting to compare contents of JCEKS and TOKS. ", t);

         return false;
      }
   }

   private static Path deriveToksPathFromJceksPath(Path jceksPath)
   {
      // The TOKS file always sits in the JCEKS file's directory under this fixed name.
      return jceksPath.resolveSibling(Keystore.TOKS_MASTER_KEYSTORE_NAME);
   }

   private static Toks loadToksFromJceksPath(Path jceksPath)
   {
      Path toksPath = deriveToksPathFromJceksPath(jceksPath);

      if (toksPath.toFile().exists())
      {
         Toks toks = new Toks();

         // The load result is ignored. A file with a bad entry line stays empty, so it compares
         // unequal to a non-empty JCEKS and gets rewritten.
         toks.loadKeystoreFile(toksPath);

         return toks;
      }

      return null;
   }

   private static boolean areContentsEqual(Map<String, byte[]> jceksContents, Map<String, byte[]> toksContents)
   {
      // Equal sizes plus a match for every JCEKS alias means the alias sets are equal too. A
      // missing TOKS alias yields null, which never equals a non-null array.
      if (jceksContents.size() != toksContents.size())
      {
         return false;
      }

      return jceksContents.entrySet()
            .stream()
            .allMatch(jceksEntry -> Arrays.equals(jceksEntry.getValue(), toksContents.get(jceksEntry.getKey())));
   }

   private static Map<String, byte[]> getToksContents(Toks toks)
   {
      Map<String, byte[]> toksContents = new HashMap<>();

      if (toks != null)
      {
         CharBuffer emptyPasswordSequence = CharBuffer.wrap(Keystore.EMPTY_PASSWORD);

         toks.aliases().forEachRemaining(alias -> toksContents.put(alias, toks.getEntry(alias, emptyPasswordSequence)));
      }

      return toksContents;
   }

   private static Map<String, byte[]> getJceksContents(KeyStore jceks)
   {
      Map<String, byte[]> jceksContents = new HashMap<>();

      try
      {
         Collections.list(jceks.aliases()).forEach(alias -> jceksContents.put(alias, getJceksKey(jceks, alias)));
      }
      catch (KeyStoreException e)
      {
         throw new CryptoRuntimeException("Exception while getting contents of JCEKS", e);
      }

      return jceksContents;
   }

   private static byte[] getJceksKey(KeyStore jceks, String alias)
   {
      KeyStore.ProtectionParameter emptyPasswordParameter = new KeyStore.PasswordProtection(Keystore.EMPTY_PASSWORD);

      try
      {
         // Every JCEKS entry must be a secret key readable with the empty password; any other
         // entry type fails the cast and aborts the whole update.
         return ((KeyStore.SecretKeyEntry)jceks.getEntry(alias, emptyPasswordParameter)).getSecretKey().getEncoded();
      }
      catch (NoSuchAlgorithmException | KeyStoreException | UnrecoverableEntryException e)
      {
         throw new CryptoRuntimeException("Exception while reading key from JCEKS", e);
      }
   }

   private static Toks copyJceksContentsToNewToks(Map<String, byte[]> jceksContents)
   {
      Toks toks = new Toks();

      CharBuffer emptyPasswordSequence = CharBuffer.wrap(Keystore.EMPTY_PASSWORD);

      for (Map.Entry<String, byte[]> jceksEntry : jceksContents.entrySet())
      {
         toks.setEntry(jceksEntry.getKey(), jceksEntry.getValue(), emptyPasswordSequence);
      }

      return toks;
   }

   private static final Logger LOGGER = LoggerFactory.getLogger(ToksAdapter.class);
}
