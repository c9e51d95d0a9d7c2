/*
 * Checks Keystore file handling in a temporary directory. It covers creating nested directories
 * and the keystore file, saving keys and reading them back through a second instance. It also
 * covers the errors for a missing keystore, a duplicate key id and an unforced re-create.
 */
package com.vallalor.crypto.keys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.crypto.EncryptionAlgorithm;
import com.vallalor.crypto.config.KeystoresConfig;
import com.vallalor.crypto.keys.generator.EncryptionKeyGenerator;

import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeystoreTest
{
    @TempDir
    Path m_dir;

    @Test
    void savesAndReadsKeysInCreatedKeystore() throws Exception
    {
        Path keystoresDir = m_dir.resolve( "a/b" );
        Keystore keystore = new Keystore( new KeystoresConfig( keystoresDir ) );
        // The call is made twice to show that it succeeds when the directory already exists; the
        // first call also creates the missing parent "a".
        keystore.createDirectory( keystoresDir.toString() );
        keystore.createDirectory( keystoresDir.toString() );
        assertTrue( Files.isDirectory( keystoresDir ) );
        // An empty path is rejected with IllegalArgumentException.
        assertThrows( IllegalArgumentException.class, () -> keystore.createDirectory( "" ) );

        keystore.createKeystoreIfNeeded();
        // The keystore file takes the fixed name MASTER_KEYSTORE_NAME inside the directory.
        assertTrue( Files.exists( keystoresDir.resolve( Keystore.MASTER_KEYSTORE_NAME ) ) );
        CryptoMetaData key128 = new EncryptionKeyGenerator().createMetaData( EncryptionAlgorithm.AES_128_GCM );
        CryptoMetaData key256 = new EncryptionKeyGenerator().createMetaData( EncryptionAlgorithm.AES_256_GCM );
        keystore.saveKey( key128 );
        keystore.saveKey( key256 );

        // a second instance reads the file that the first one wrote
        Keystore reread = new Keystore( new KeystoresConfig( keystoresDir ) );
        // The whole metadata is compared with equals, so the bytes, algorithm and id all survive
        // the round trip through the file.
        assertEquals( key128, reread.getKey( key128.getKeyId() ) );
        assertEquals( key256, reread.getKey( key256.getKeyId() ) );
        // An AES_256_GCM key is 32 bytes: 256 bits divided by 8.
        assertEquals( 32, reread.getKey( key256.getKeyId() ).getKey().length );
        // An unknown id gives null rather than an exception.
        assertNull( reread.getKey( UUID.randomUUID() ) );
        // Saving an id that is already present throws IllegalStateException.
        assertThrows( IllegalStateException.class, () -> reread.saveKey( key128 ) );
    }

    @Test
    void keystoreMustExistAndForcedCreationReplacesIt() throws Exception
    {
        Keystore keystore = new Keystore( new KeystoresConfig( m_dir ) );
        CryptoMetaData key = new EncryptionKeyGenerator().createMetaData( EncryptionAlgorithm.AES_256_GCM );
        // Before the file exists, both reading and saving throw IllegalArgumentException.
        assertFalse( keystore.keystoreExists() );
        assertThrows( IllegalArgumentException.class, () -> keystore.getKey( key.getKeyId() ) );
        assertThrows( IllegalArgumentException.class, () -> keystore.saveKey( key ) );

        keystore.forceCreatingKeystore( false );
        keystore.saveKey( key );
        // Without force, creating over an existing keystore throws FileAlreadyExistsException.
        assertThrows( FileAlreadyExistsException.class, () -> keystore.forceCreatingKeystore( false ) );
        keystore.forceCreatingKeystore( true );
        // Forced creation replaces the file with an empty one, so the key saved earlier is gone.
        assertNull( keystore.getKey( key.getKeyId() ) );
    }
}
