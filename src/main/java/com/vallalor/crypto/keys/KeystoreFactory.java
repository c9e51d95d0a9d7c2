/*
 * Static entry point that builds a Keystore for a keystores directory, either from a
 * KeystoresConfig directly or from a full crypto config reduced to its keystore settings.
 */
package com.vallalor.crypto.keys;

import com.vallalor.crypto.config.ICryptoConfig;
import com.vallalor.crypto.config.KeystoresConfig;

import java.io.IOException;

/** Creates the keystore of a keystores directory.
 */
public final class KeystoreFactory
{
    private KeystoreFactory()
    {
    }

    public static IKeystore create( KeystoresConfig config ) throws IOException
    {
        return new Keystore( config );
    }

    public static IKeystore create( ICryptoConfig config ) throws IOException
    {
        return create( KeystoresConfig.getConfig( config ) );
    }
}
