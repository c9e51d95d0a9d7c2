/*
 * Holds the crypto settings: the master key's algorithm, id and optional value, the configuration
 * encryption key's algorithm, id and value, and the keystores directory. Callers read them through
 * the ICryptoConfig getters. Values can only be set through the nested Builder, which writes
 * straight into one instance it owns. build checks that every setting except the master key value
 * is non-null, reporting all missing ones in one exception, and then returns that same instance.
 * copyTo runs the same check and then copies the fields into an existing config. The String
 * overloads parse names and ids as they are called, so bad text fails at the setter rather than at
 * build.
 */
package com.vallalor.crypto.config;

import com.vallalor.crypto.EncryptionAlgorithm;
import com.vallalor.crypto.util.Preconditions;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Base class for crypto configuration.
 */
public class BaseCryptoConfig
    implements ICryptoConfig
{
    /**
     * Required: validate reports it when it is still null at build or copyTo.
     */
    private EncryptionAlgorithm m_masterKeyAlgo;

    private UUID m_activeMasterKeyId;

    /**
     * The only optional setting: it may stay null, but once set through the Builder it is trimmed
     * and never blank.
     */
    private String m_activeMasterKey;

    private EncryptionAlgorithm m_encryptionKeyAlgo;

    private UUID m_encryptionKeyId;

    /**
     * Required, and stored trimmed and non-blank by withEncryptionKey.
     */
    private String m_encryptionKey;

    private Path m_keystoresDir;

    public static final class Builder
    {
        /**
         * The single instance being filled in; build returns this very object, and copyTo reads
         * its fields.
         */
        private BaseCryptoConfig m_target;

        public Builder()
        {
            m_target = new BaseCryptoConfig();
        }

        public Builder withMasterKeyAlgorithm( String algorithm )
        {
            // The name is upper-cased and then looked up with enum valueOf, so a constant's name
            // in any letter case is accepted. A name that matches no constant makes valueOf throw
            // IllegalArgumentException.
            m_target.m_masterKeyAlgo = EncryptionAlgorithm.valueOf( Objects.requireNonNull( algorithm, "master key algorithm cannot be null" ).toUpperCase() );
            return this;
        }

        public Builder withMasterKeyAlgorithm( EncryptionAlgorithm algorithm )
        {
            m_target.m_masterKeyAlgo = Objects.requireNonNull( algorithm, "master key algorithm cannot be null" );
            return this;
        }

        public Builder withMasterKeyId( String id )
        {
            // UUID.fromString throws IllegalArgumentException for text that is not in UUID form,
            // so a bad id fails here rather than at build.
            m_target.m_activeMasterKeyId = UUID.fromString( Objects.requireNonNull( id, "master key id cannot be null" ) );
            return this;
        }

        public Builder withMasterKeyId( UUID id )
        {
            m_target.m_activeMasterKeyId = Objects.requireNonNull( id, "master key id cannot be null" );
            return this;
        }

        public Builder withMasterKey( String key )
        {
            // Null is accepted and leaves the master key absent. A blank or whitespace-only value
            // is rejected, and any other value is stored trimmed, e.g. "  k1 " becomes "k1".
            if ( key != null )
            {
                key = key.trim();
                Preconditions.checkArgument( !key.isEmpty(), "master key can be null but cannot be blank" );
            }
            m_target.m_activeMasterKey = key;
            return this;
        }

        public Builder withEncryptionKeyAlgorithm( String algorithm )
        {
            m_target.m_encryptionKeyAlgo = EncryptionAlgorithm.valueOf( Objects.requireNonNull( algorithm, "encryption algorithm cannot be null" ).toUpperCase() );
            return this;
        }

        public Builder withEncryptionKeyAlgorithm( EncryptionAlgorithm algorithm )
        {
            m_target.m_encryptionKeyAlgo = Objects.requireNonNull( algorithm, "encryption key algorithm cannot be null" );
            return this;
        }

        public Builder withEncryptionKeyId( String id )
        {
            m_target.m_encryptionKeyId = UUID.fromString( Objects.requireNonNull( id, "encryption key id cannot be null" ) );
            return this;
        }

        public Builder withEncryptionKeyId( UUID id )
        {
            m_target.m_encryptionKeyId = Objects.requireNonNull( id, "encryption key id cannot be null" );
            return this;
        }

        public Builder withEncryptionKey( String key )
        {
            // Unlike the master key, null is rejected here. Blankness is judged after trimming,
            // and the trimmed text is what gets stored.
            Objects.requireNonNull( key, "encryption key cannot be null" );
            Preconditions.checkArgument( !key.trim().isEmpty(), "encryption key cannot be blank" );
            m_target.m_encryptionKey = key.trim();
            return this;
        }

        public Builder withKeystoresDirectory( String directory )
        {
            // Paths.get throws InvalidPathException for text the default file system cannot turn
            // into a path.
            m_target.m_keystoresDir = Paths.get( Objects.requireNonNull( directory, "keystore directory cannot be null" ) );
            return this;
        }

        public Builder withKeystoresDirectory( Path directory )
        {
            m_target.m_keystoresDir = Objects.requireNonNull( directory, "keystore directory cannot be null" );
            return this;
        }

        public ICryptoConfig build()
        {
            // Validation comes before the return, so a config missing a required field is never
            // handed out by build.
            validate( m_target );
            return m_target;
        }

        /**
         * Every required getter is checked rather than stopping at the first null, so one
         * exception lists everything missing. For example, with no id and no directory set, the
         * message is the header line followed by those two messages, each on its own line.
         */
        private void validate( ICryptoConfig target )
        {
            List<String> errors = new ArrayList<>();
            checkArgument( target.getActiveMasterKeyAlgorithm(), "master key algorithm cannot be null", errors );
            checkArgument( target.getActiveMasterKeyId(), "master key id cannot be null", errors );
            checkArgument( target.getActiveConfigurationEncryptionAlgorithm(), "encryption key algorithm cannot be null", errors );
            checkArgument( target.getActiveConfigurationEncryptionKeyId(), "encryption key id cannot be null", errors );
            checkArgument( target.getActiveConfigurationEncryptionKey(), "encryption key cannot be null", errors );
            checkArgument( target.getKeystoresDirectory(), "keystores directory cannot be null", errors );
            if ( errors.size() > 0 )
            {
                String ls = System.lineSeparator();
                StringBuilder msg = new StringBuilder( "Null values not allowed in the crypto configuration" ).append( ls );
                for ( String error : errors )
                    msg.append( error ).append( ls );
                throw new IllegalArgumentException( msg.toString() );
            }
        }

        /**
         * Records the message only when the value is null and never throws itself; validate
         * decides whether to throw once all checks have run.
         */
        private void checkArgument( Object argument, String message, List<String> errors )
        {
            if ( argument == null )
                errors.add( message );
        }

        public void copyTo( BaseCryptoConfig target )
        {
            // Validation runs before any assignment, so when something is missing the target is
            // left untouched. The optional master key value is copied even when it is null.
            validate( m_target );
            target.m_masterKeyAlgo = m_target.m_masterKeyAlgo;
            target.m_activeMasterKeyId = m_target.m_activeMasterKeyId;
            target.m_activeMasterKey = m_target.m_activeMasterKey;
            target.m_encryptionKeyAlgo = m_target.m_encryptionKeyAlgo;
            target.m_encryptionKeyId = m_target.m_encryptionKeyId;
            target.m_encryptionKey = m_target.m_encryptionKey;
            target.m_keystoresDir = m_target.m_keystoresDir;
        }
    }

    @Override
    public UUID getActiveConfigurationEncryptionKeyId()
    {
        return m_encryptionKeyId;
    }

    @Override
    public EncryptionAlgorithm getActiveConfigurationEncryptionAlgorithm()
    {
        return m_encryptionKeyAlgo;
    }

    @Override
    public String getActiveConfigurationEncryptionKey()
    {
        return m_encryptionKey;
    }

    @Override
    public UUID getActiveMasterKeyId()
    {
        return m_activeMasterKeyId;
    }

    @Override
    public Path getKeystoresDirectory()
    {
        return this.m_keystoresDir;
    }

    @Override
    public EncryptionAlgorithm getActiveMasterKeyAlgorithm()
    {
        return m_masterKeyAlgo;
    }

    @Override
    public Optional<String> getActiveMasterEncryptionKey()
    {
        // Wraps the nullable field, so an unset master key value reaches callers as an empty
        // Optional.
        return Optional.ofNullable( m_activeMasterKey );
    }

    @Override
    public String toString()
    {
        // Neither key value is printed, only whether it is set.
        return "BaseCryptoConfig{" +
               "masterKeyAlgo=" + m_masterKeyAlgo +
               ", activeMasterKeyId=" + m_activeMasterKeyId +
               ", activeMasterKey='" + (m_activeMasterKey == null || m_activeMasterKey.isEmpty() ? "<empty>" : "<not empty>") + '\'' +
               ", encKeyAlgo=" + m_encryptionKeyAlgo +
               ", encKeyId=" + m_encryptionKeyId +
               ", encKey='" + (m_encryptionKey == null || m_encryptionKey.isEmpty() ? "<empty>" : "<not empty>") + '\'' +
               ", keystoresDir=" + m_keystoresDir +
               '}';
    }
}
