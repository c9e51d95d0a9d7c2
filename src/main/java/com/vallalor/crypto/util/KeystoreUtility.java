package com.vallalor.crypto.util;

import com.vallalor.crypto.exception.CryptoRuntimeException;
import com.vallalor.crypto.keys.toks.ToksAdapter;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class that provides several methods for keystore management.
 *
 */
public final class KeystoreUtility
{
    private static Logger s_logger = LoggerFactory.getLogger(KeystoreUtility.class);
    /**
     * Every load, create and save in this class goes through this keystore type.
     */
    static final String S_KEYSTORETYPE = "JCEKS";
    /**
     * One static lock serializes keystore file access through this class within the JVM, but other
     * processes are not excluded. The public methods call createEmptyKeystore and saveKeystore
     * while holding it, which works because Java monitors are reentrant.
     */
    private static final Object S_LOCK = new Object();

    private KeystoreUtility()
    {
    }

    /**
     * Creates a keystore. Deletes any existing keystore when forced.
     *
     * @param filepath  The keystore filepath to create.
     * @param password  The password used to create the keystore.
     * @param isForced  Delete an existing keystore before creating the new one.
     * @return          The newly created keystore.
     * @throws IOException
     */
    public static KeyStore forceCreatingKeystore(final Path filepath, final char[] password, boolean isForced) throws IOException
    {
        // Delete and re-create run under one lock, so no load in this JVM sees the file missing
        // between them.
        synchronized (S_LOCK)
        {
            // Force deleting the previous keystore
            if (isForced && Files.exists(filepath))
            {
                s_logger.info("Force deleting the existing keystore");
                // Without isForced an existing file stays in place and createEmptyKeystore then
                // fails on CREATE_NEW. So isForced=false succeeds only when no keystore exists.
                Files.delete(filepath);
            }
            // Creates a new empty keystore
            return createEmptyKeystore(filepath, password);
        }
    }

    /**
     * Creates a new empty keystore at specified filepath with specified password.
     * New empty TOKS is also created along the JCEKS keystore.
     *
     * @param filepath The filepath of the new JCEKS keystore.
     * @param password The password used to secure the JCEKS keystore.
     * @return The newly created JCEKS keystore.
     * @throws IOException
     */
    private static KeyStore createEmptyKeystore(final Path filepath, final char[] password) throws IOException
    {
        s_logger.debug("Creating keystore " + filepath);
        try
        {
            // Possibly creates the base keystores directory
            Files.createDirectories(filepath.getParent());
            // CREATE_NEW throws FileAlreadyExistsException instead of overwriting a keystore that
            // already exists. The zero-byte file is overwritten by saveKeystore just below.
            Files.write(filepath, new byte[0], StandardOpenOption.CREATE_NEW);

            // Creates the actual keystore
            KeyStore keystore = KeyStore.getInstance(S_KEYSTORETYPE);

            // Initializes it and saves it upon creation
            keystore.load(null, password);
            // Loading with a null stream yields an empty keystore. Saving it at once means a
            // successful call never leaves the zero-byte placeholder behind.
            saveKeystore(keystore, filepath, password);
            ToksAdapter.createEmptyToksFromJecksPath(filepath);
            return keystore;
        }
        catch (KeyStoreException | NoSuchAlgorithmException | CertificateException e)
        {
            // Checked JCA errors are wrapped in the unchecked CryptoRuntimeException, while I/O
            // errors still propagate as IOException.
            throw new CryptoRuntimeException("Unable to create keystore " + filepath, e);
        }
    }

    /**
     * Loads the keystore from a file. Optionally creates an empty keystore if it doesn't exist.
     *
     * @param filepath  The keystore filepath.
     * @param password  The password used to load the keystore.
     * @param create    Create an empty keystore if the file does not exist.
     * @return          The loaded keystore, it can now contains the resolved keys.
     * @throws IOException
     * @throws IllegalStateException Thrown if the file does not exist and not creating one.
     */

    public static KeyStore loadKeystore(final Path filepath, final char[] password, final boolean create) throws IOException
    {
        synchronized (S_LOCK)
        {
            // The keystore is expected to exist
            if (Files.exists(filepath))
            {
                s_logger.trace("Keystore exists");
                s_logger.trace("Loading keystore " + filepath);
                // The existence check and the load share the lock, so a forced re-create in this
                // JVM cannot delete the file between them.
                try (FileInputStream stream = new FileInputStream(filepath.toFile()))
                {
                    KeyStore keystore = KeyStore.getInstance(S_KEYSTORETYPE);
                    keystore.load(stream, password);
                    return keystore;
                }
                catch (NoSuchAlgorithmException | CertificateException | KeyStoreException e)
                {
                    throw new CryptoRuntimeException("Unable to load the keystore " + filepath, e);
                }
            }
            // Possibly creates an empty one
            else if (create)
            {
                return createEmptyKeystore(filepath, password);
            }
            // If the keystore does not exist, we can't go any further
            else
            {
                // Reached only when the file is absent and create is false.
                throw new IllegalStateException("Keystore does not exist at " + filepath);
            }
        }
    }

    /**
     * Loads keystore from filepath. Does not create new keystore if it does not exist.
     * @param filepath
     * @param password
     * @return loaded keystore.
     * @throws IOException
     */
    public static KeyStore loadKeystore(final Path filepath, final char[] password) throws IOException
    {
        synchronized (S_LOCK)
        {
            s_logger.trace("Loading keystore " + filepath);
            // Unlike the three-argument overload, a missing file or any I/O failure here is
            // wrapped in CryptoRuntimeException instead of being thrown as IOException.
            try (FileInputStream stream = new FileInputStream(filepath.toFile()))
            {
                KeyStore keystore = KeyStore.getInstance(S_KEYSTORETYPE);
                keystore.load(stream, password);
                return keystore;
            }
            catch (NoSuchAlgorithmException | CertificateException | KeyStoreException | IOException e)
            {
                throw new CryptoRuntimeException("Unable to load the keystore " + filepath, e);
            }
        }
    }

    /**
     * Saves the keystore to file. Overwrites its content.
     *
     * @param keystore
     * @param filepath
     * @param password
     * @throws IOException
     */
    public static void saveKeystore(final KeyStore keystore, final Path filepath, final char[] password) throws IOException
    {
        synchronized (S_LOCK)
        {
            s_logger.debug("Saving keystore " + filepath);
            // Opening the stream truncates the existing file. The TOKS update runs only after
            // store succeeds, while the stream is still open.
            try (FileOutputStream stream = new FileOutputStream(filepath.toFile()))
            {
                keystore.store(stream, password);
                ToksAdapter.updateToksFromJceks(keystore, filepath);
            }
            catch (KeyStoreException | NoSuchAlgorithmException | CertificateException e)
            {
                throw new CryptoRuntimeException("Unable to save the keystore " + filepath, e);
            }
        }
    }
}
