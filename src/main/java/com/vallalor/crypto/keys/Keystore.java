/*
 * Stores and reads data encryption keys in one keystore file, named by MASTER_KEYSTORE_NAME,
 * inside the configured directory. Each key operation checks that the file exists, loads the whole
 * keystore through KeystoreUtility, and for a write saves the whole keystore back. Each key
 * becomes a secret-key entry under the alias "id:algorithm" built from KEY_ALIAS_FORMAT. A lookup
 * scans every alias and parses it back into an id and an algorithm, so a lookup by id matches
 * whatever algorithm the key was stored with. saveKey runs that lookup on the keystore it has
 * already loaded, and refuses an id that is already present before adding the entry.
 */
package com.vallalor.crypto.keys;

import com.vallalor.crypto.EncryptionAlgorithm;
import com.vallalor.crypto.cipher.Algorithm;
import com.vallalor.crypto.config.KeystoresConfig;
import com.vallalor.crypto.exception.CryptoRuntimeException;
import com.vallalor.crypto.util.KeystoreUtility;
import com.vallalor.crypto.util.Preconditions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.UUID;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** JKS keystore for data encryption keys.
 */
public class Keystore
    implements IKeystore
{
    /** default key string format */
    public static final String KEY_ALIAS_FORMAT = "{0}:{1}";
    /** Master key keystore name for JKS (file extension is '.jks') **/
    public static final String MASTER_KEYSTORE_NAME = "tableauserver.jks";

    public static final String TOKS_MASTER_KEYSTORE_NAME = "tableauserver.tks";
    /** empty password **/
    public static final char[] EMPTY_PASSWORD = new char[0];

    private static final Logger S_LOGGER = LoggerFactory.getLogger( Keystore.class );

    protected final Path m_keystoresDir;
    /**
     * Fixed at construction; each key method reads and writes this one file.
     */
    protected final Path m_keystorePath;

    public Keystore( KeystoresConfig config ) throws IOException
    {
        m_keystoresDir = config.getKeystoreDir();
        m_keystorePath = Paths.get( m_keystoresDir.toString(), MASTER_KEYSTORE_NAME );
    }

    /** {@inheritDoc} */
    @Override
    public boolean keystoreExists()
    {
        // Files.exists also returns false when existence cannot be determined, so the key methods
        // then fail their precondition.
        return Files.exists( m_keystorePath );
    }

    /** {@inheritDoc} */
    @Override
    public void forceCreatingKeystore( boolean isForced ) throws IOException
    {
        KeystoreUtility.forceCreatingKeystore( m_keystorePath, EMPTY_PASSWORD, isForced );
    }

    /** {@inheritDoc} */
    @Override
    public void createKeystoreIfNeeded() throws IOException
    {
        KeystoreUtility.loadKeystore( m_keystorePath, EMPTY_PASSWORD, true );
    }

    /** {@inheritDoc} */
    @Override
    public void saveKey( CryptoMetaData newKey ) throws IOException
    {
        Preconditions.checkArgument( newKey != null, "newKey argument is null" );
        // The file is not created here; a caller must create the keystore first, or this
        // precondition throws.
        Preconditions.checkArgument( keystoreExists(), "keystore doesn't exist, create one first. Looked at location '" + m_keystorePath );
        KeyStore keystore = KeystoreUtility.loadKeystore( m_keystorePath, EMPTY_PASSWORD );
        UUID keyId = newKey.getKeyId();
        // make sure key id is unique
        CryptoMetaData existingKey = getKey( keyId, keystore );
        // The lookup matches on id alone, so an id already stored under a different algorithm is
        // rejected too.
        if ( existingKey != null )
            throw new IllegalStateException( "Key already exists with id " + keyId.toString() );

        EncryptionAlgorithm encryptionAlgorithm = newKey.getEncryptionAlgorithm();

        Algorithm algorithm = encryptionAlgorithm.getAlgorithm();
        // The whole byte array becomes the key material (offset 0, full length), and it is
        // labelled with the toString of the Algorithm that belongs to the EncryptionAlgorithm.
        SecretKey key = new SecretKeySpec( newKey.getKey(), 0, newKey.getKey().length, algorithm.toString() );
        KeyStore.SecretKeyEntry entry = new KeyStore.SecretKeyEntry( key );
        KeyStore.ProtectionParameter protectionParameter = new KeyStore.PasswordProtection( EMPTY_PASSWORD );
        // The id and the algorithm are passed as strings, so MessageFormat applies no number or
        // locale formatting and yields plain "id:ALGORITHM" text, the form getKey splits on ":".
        String alias = MessageFormat.format( KEY_ALIAS_FORMAT, keyId.toString(), encryptionAlgorithm.toString() );
        try
        {
            // The entry exists only in the loaded keystore until saveKeystore writes the file
            // below, so a failure here leaves the file as it was.
            keystore.setEntry( alias, entry, protectionParameter );
            S_LOGGER.info( "Put key '" + alias + "' into keystore" );
        }
        catch ( KeyStoreException e )
        {
            throw new CryptoRuntimeException( "Unable to put the key '" + alias + "' in the keystore.", e );
        }

        // save the secret key
        KeystoreUtility.saveKeystore( keystore, m_keystorePath, EMPTY_PASSWORD );
    }

    /** {@inheritDoc} */
    @Override
    public CryptoMetaData getKey( UUID keyId ) throws IOException
    {
        Preconditions.checkArgument( keyId != null, "keyId is null" );
        Preconditions.checkArgument( keystoreExists(), "keystore doesn't exist, create one first. Looked at location '" + m_keystorePath );
        KeyStore keystore = KeystoreUtility.loadKeystore( m_keystorePath, EMPTY_PASSWORD );
        // Returns null when no alias carries the id; the two-argument overload does the scan.
        return getKey( keyId, keystore );
    }

    /** Looks up the key with the given id in an already loaded keystore; returns null if absent. */
    CryptoMetaData getKey( UUID keyId, KeyStore keystore ) throws IOException
    {
        Enumeration<String> aliases = null;
        try
        {
            aliases = keystore.aliases();
        }
        catch ( KeyStoreException e )
        {
            throw new CryptoRuntimeException( "Encountered a problem reading the keystore for id " + keyId.toString(), e );
        }
        // The scan returns at the first alias whose id matches; otherwise it falls through to null
        // after checking every alias.
        while ( aliases.hasMoreElements() )
        {
            String alias = aliases.nextElement();
            // UUID text contains hyphens but no colons, so parts[0] is the whole id and parts[1]
            // the algorithm. Every alias is parsed before the id comparison, so any alias not in
            // this form makes the scan throw even when a different id is wanted.
            String[] parts = alias.split( ":" ); // from KEY_ALIAS format
            UUID idpart = UUID.fromString( parts[0] );
            // Upper-casing lets the algorithm name still match its enum constant if the alias
            // comes back in lower case.
            EncryptionAlgorithm encryptionAlgorithm = EncryptionAlgorithm.valueOf( parts[1].toUpperCase() );
            if ( idpart.equals( keyId ) )
            {
                try
                {
                    // The entry is read with the same protection parameter saveKey stores it with,
                    // and it is cast to a secret-key entry.
                    KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry)keystore.getEntry( alias, new KeyStore.PasswordProtection( EMPTY_PASSWORD ) );
                    // The algorithm is taken from the alias, not from the stored key object.
                    return new CryptoMetaData( entry.getSecretKey().getEncoded(), encryptionAlgorithm, keyId );
                }
                catch ( NoSuchAlgorithmException | UnrecoverableEntryException | KeyStoreException e )
                {
                    throw new CryptoRuntimeException( "Unable to read keystore entry " + alias + " from keystore", e );
                }
            }
        }
        return null;
    }

    /**
     * Create a directory with the given path if it doesn't exist yet
     *
     * @param directoryPathName full path of the directory to be created
     * @throws IOException if the directory cannot be created
     */
    public void createDirectory( String directoryPathName ) throws IOException
    {
        Preconditions.checkArgument( directoryPathName != null && !directoryPathName.isEmpty(), "Directory path name is required" );
        Path directory = Paths.get( directoryPathName );
        // An existing path returns at once, without logging, so repeated calls do nothing.
        // Otherwise createDirectories also creates any missing parent directories.
        if ( Files.exists( directory ) )
            return;
        S_LOGGER.info( "Creating directory {}", directory );
        Files.createDirectories( directory );
    }
}
