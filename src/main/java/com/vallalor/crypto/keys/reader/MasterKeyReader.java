package com.vallalor.crypto.keys.reader;

import com.vallalor.crypto.config.ICryptoConfig;
import com.vallalor.crypto.exception.CryptoRuntimeException;
import com.vallalor.crypto.keys.CryptoMetaData;
import com.vallalor.crypto.keys.IKeystore;
import com.vallalor.crypto.keys.KeystoreFactory;
import com.vallalor.crypto.util.Hex;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ICryptoKeyReader implementation that reads the master key from a variety of sources.
 */
public class MasterKeyReader implements ICryptoKeyReader
{
   /**
    * Constructs a master key reader using the given crypto config.
    * @param config crypto config to use.
    */
   public MasterKeyReader(ICryptoConfig config)
         throws IOException
   {
      m_config = config;
      // The keystore is opened once, here; an IOException from the factory escapes the
      // constructor, so no reader is built.
      m_masterKeystore = KeystoreFactory.create(m_config);
   }

   /**
    * Returns the active master key metadata, looked up in the keystore, then the config, then the system property.
    * @return The active master key metadata.
    * @throws CryptoRuntimeException if the active master key is not found in any source.
    */
   @Override
   public CryptoMetaData getActiveMetaData()
   {
      // A missing active key id fails here with NullPointerException before any source is read.
      UUID activeMasterKeyId = Objects.requireNonNull(m_config.getActiveMasterKeyId(), "Active master key id is not defined");

      // All three sources are read every time, so a bad hex value in the config or system property
      // is logged as a warning even when the keystore already has the key.
      Optional<CryptoMetaData> masterKeyFromKeystore = getMasterKeyFromKeystore(activeMasterKeyId);
      Optional<CryptoMetaData> masterKeyFromConfig = getMasterKeyFromConfig(activeMasterKeyId);
      Optional<CryptoMetaData> masterKeyFromSystemProperty = getMasterKeyFromSystemProperty(activeMasterKeyId);

      // Precedence is keystore, then config, then system property, and the first non-empty result
      // wins.
      CryptoMetaData masterKey = masterKeyFromKeystore.orElse(masterKeyFromConfig.orElse(masterKeyFromSystemProperty.orElse(null)));

      // This is null only when every source came back empty, whether the value was absent or a
      // read or decode failure was swallowed.
      if (masterKey == null)
      {
         String message = String.format(
               "Master key with id %s not found in key store, config, or in system property.",
               activeMasterKeyId);

         throw new CryptoRuntimeException(message);
      }

      return masterKey;
   }

   /**
    * Reads the given master key id from the keystore.
    * @param activeMasterKeyId UUID of the master key to read.
    * @return If the master key is found in the keystore, the key metadata is returned.
    *   Otherwise, an empty Optional is returned.
    */
   private Optional<CryptoMetaData> getMasterKeyFromKeystore(UUID activeMasterKeyId)
   {
      try
      {
         // A null from the keystore counts the same as a key that is not there.
         return Optional.ofNullable(m_masterKeystore.getKey(activeMasterKeyId));
      }
      catch (IOException | RuntimeException e)
      {
         // Intentionally ignored.
         return Optional.empty();
      }
   }

   /**
    * Reads the given master key id from ICryptoConfig.
    * @param activeMasterKeyId UUID of the master key to read.
    * @return If the master key is found in the ICryptoConfig, the key metadata is returned.
    *   Otherwise, an empty Optional is returned.
    */
   private Optional<CryptoMetaData> getMasterKeyFromConfig(UUID activeMasterKeyId)
   {
      try
      {
         byte[] masterEncryptionKeyBytes = getMasterKeyDataFromConfig();

         return Optional.ofNullable(constructKey(activeMasterKeyId, masterEncryptionKeyBytes));
      }
      catch (CryptoRuntimeException e)
      {
         // Intentionally cast down, warn, and continue. This may occur when reading from multiple sources.
         LOGGER.warn("CryptoRuntimeException getting master key from configuration file.", e);

         return Optional.empty();
      }
      catch (RuntimeException e)
      {
         // Intentionally ignored.
         return Optional.empty();
      }
   }

   /**
    * Gets master key data from the config, if present.
    *
    * @return The master key data, or null if not present.
    */
   byte[] getMasterKeyDataFromConfig()
   {
      Optional<String> masterEncryptionKeyHex = m_config.getActiveMasterEncryptionKey();

      // An absent config value becomes null, which constructKey turns into an empty result rather
      // than an error.
      return getHexDataFromString(masterEncryptionKeyHex.orElse(null));
   }

   /**
    * Reads the given master key id from a system property.
    * @param activeMasterKeyId UUID of the master key to read.
    * @return If the master key is found in the system property, the key metadata is returned.
    *   Otherwise, an empty Optional is returned.
    */
   private Optional<CryptoMetaData> getMasterKeyFromSystemProperty(UUID activeMasterKeyId)
   {
      try
      {
         byte[] masterEncryptionKeyBytes = getMasterKeyDataFromSystemProperty();

         return Optional.ofNullable(constructKey(activeMasterKeyId, masterEncryptionKeyBytes));
      }
      catch (CryptoRuntimeException e)
      {
         // Intentionally cast down, warn, and continue. This may occur when reading from multiple sources.
         LOGGER.warn("CryptoRuntimeException getting master key from system property.", e);

         return Optional.empty();
      }
      catch (RuntimeException e)
      {
         // Intentionally ignored.
         return Optional.empty();
      }
   }

   /**
    * Read raw master key data from system properties or return null if it is not present.
    *
    * @return raw key data or null
    */
   public static byte[] getMasterKeyDataFromSystemProperty()
   {
      String masterEncryptionKeyHex = getMasterKeyFromSystemProperty();

      return getHexDataFromString(masterEncryptionKeyHex);
   }

   /**
    * Retrieves master key from a system property.
    *
    * <p>
    * If a {@link SecurityException}, {@link NullPointerException}, or {@link IllegalArgumentException} is encountered,
    * this method will return null. This may or may not be okay depending on the situation, so this method will log a
    * warning concerning the matter.
    *
    * @return The master key from the system property. <code>null</code> if a {@link SecurityException},
    *         {@link NullPointerException}, or {@link IllegalArgumentException} is encountered.
    */
   private static String getMasterKeyFromSystemProperty()
   {
      try
      {
         return System.getProperty(MASTER_KEY_PROPERTY_NAME);
      }
      catch (SecurityException | NullPointerException | IllegalArgumentException runtimeException)
      {
         String message = "Encountered exception while attempting to read master key data from system property "
               + "\"%s\"! Returning null. (This may be okay if master key data is present in a keystore file (jks) or in a "
               + "config file (yml).";

         LOGGER.warn(String.format(message, MASTER_KEY_PROPERTY_NAME), runtimeException);

         return null;
      }
   }

   /**
    * Returns null when the source had no key bytes; the id comes from getActiveMetaData and is
    * already non-null there.
    */
   private CryptoMetaData constructKey(UUID keyId, byte[] keyData)
   {
      if (keyId == null || keyData == null)
      {
         return null;
      }

      // The algorithm always comes from the config, whichever source supplied the key bytes.
      return new CryptoMetaData(keyData, m_config.getActiveMasterKeyAlgorithm(), keyId);
   }

   /**
    * Null in gives null out. Any decoding failure is wrapped in CryptoRuntimeException, so the
    * callers log it as a warning and move on to the next source.
    */
   private static byte[] getHexDataFromString(String hexString)
   {
      byte[] masterEncryptionKeyBytes = null;
      if (hexString != null)
      {
         try
         {
            masterEncryptionKeyBytes = Hex.decodeHex(hexString.toCharArray());
         }
         catch (Exception e)
         {
            throw new CryptoRuntimeException("Unable to decode hex string.", e);
         }
      }
      return masterEncryptionKeyBytes;
   }

   /**
    * Returns metadata for the specified key if it exists.
    * @param keyId key ID to get metadata for.
    * @return metadata for the corresponding key ID.
    * @throws IOException if the metadata cannot be loaded.
    */
   @Override
   public CryptoMetaData getMetaData(UUID keyId)
         throws IOException
   {
      // A null keyId throws NullPointerException here, and an id that is not the active one throws
      // CryptoRuntimeException rather than IOException.
      if (!keyId.equals(m_config.getActiveMasterKeyId()))
      {
         throw new CryptoRuntimeException("Invalid key id for master key. Expected " + m_config.getActiveMasterKeyId().toString() + ", was "
               + keyId.toString());
      }

      return getActiveMetaData();
   }

   private final IKeystore m_masterKeystore;
   private final ICryptoConfig m_config;
   /**
    * The logger is registered under the interface name, so logging settings for ICryptoKeyReader
    * control these messages.
    */
   private static final Logger LOGGER = LoggerFactory.getLogger(ICryptoKeyReader.class);

   /**
    * Name of the java system property used to provide the master key.
    */
   public static final String MASTER_KEY_PROPERTY_NAME = "TableauMasterKeyOverride";
}
