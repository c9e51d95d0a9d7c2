package com.vallalor.crypto.keys;

import java.io.IOException;
import java.util.UUID;

/** Store of keys, each found by its id.
 */
public interface IKeystore
{
    /** @return true if the keystore file exists */
    boolean keystoreExists();

    /** Creates a new empty keystore, replacing an existing one when forced. */
    void forceCreatingKeystore( boolean isForced ) throws IOException;

    /** Creates an empty keystore unless one exists. */
    void createKeystoreIfNeeded() throws IOException;

    /** Saves a new key; a key with the same id is refused. */
    void saveKey( CryptoMetaData newKey ) throws IOException;

    /** @return the key with the given id, or null if there is none */
    CryptoMetaData getKey( UUID keyId ) throws IOException;
}
