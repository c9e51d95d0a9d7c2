/*
 * Wraps the directory that holds keystore files. Both constructors reject null, the String one
 * converting through Paths.get, and getConfig takes the directory from an ICryptoConfig, so a null
 * directory there throws NullPointerException.
 */
package com.vallalor.crypto.config;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

/**
 * Basic properties for reading and storing keys in keystore.
 */
public class KeystoresConfig {
  private final Path m_keystoreDir;

  public KeystoresConfig(String keystoreDir) {
    this(Paths.get(Objects.requireNonNull(keystoreDir)));
  }

  public KeystoresConfig(Path keystoreDir) {
    m_keystoreDir = Objects.requireNonNull(keystoreDir);
  }

  public static KeystoresConfig getConfig(ICryptoConfig config) {
    return new KeystoresConfig(config.getKeystoresDirectory());
  }

  public Path getKeystoreDir() {
    return m_keystoreDir;
  }
}
