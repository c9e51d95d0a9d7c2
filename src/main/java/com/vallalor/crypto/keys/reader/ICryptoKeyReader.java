package com.vallalor.crypto.keys.reader;

import com.vallalor.crypto.keys.CryptoMetaData;

import java.io.IOException;
import java.util.UUID;

/**
 * Reads key metadata.
 */
public interface ICryptoKeyReader
{
   /**
    * @return the metadata of the active key
    */
   CryptoMetaData getActiveMetaData();

   /**
    * @param keyId id of the key to read
    * @return the metadata of the key with that id
    * @throws IOException if the metadata cannot be loaded
    */
   CryptoMetaData getMetaData(UUID keyId)
         throws IOException;
}
