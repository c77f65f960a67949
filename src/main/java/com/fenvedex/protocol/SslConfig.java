/*
 * Holds optional key store and trust store files with their passwords, and builds SSL server and
 * client sockets from them. fromProperties reads the store locations from a Properties object.
 * Each socket call loads the stores from disk again and builds a fresh SSL context. A store left
 * unset is passed to SSLContext.init as null, so the default managers of the installed providers
 * are used instead.
 */
package com.fenvedex.protocol;

import com.fenvedex.io.SupportUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Container for SSL keystore/truststore parameters.
 */
public class SslConfig {

  
  
  private File keyStoreFile;

  private char[] keyStorePassword;
  
  private File trustStoreFile;

  private char[] trustStorePassword;

  /**
   * Returns null when neither path property is set. Otherwise each configured store is resolved on
   * its own, and a path that resolveFile cannot resolve throws RuntimeException.
   */
  public static SslConfig fromProperties(Properties p) {

    
    String path = p.getProperty("com.fenvedex.ssl.keystore.path");
    String trustPath = p.getProperty("com.fenvedex.ssl.truststore.path");

    if (path == null && trustPath == null) {
      return null;
    }
    
    SslConfig cfg = new SslConfig();
    
    // keystore
    if (path != null) {

      // Without a password property, a built-in default password is used.
      String password = p.getProperty("com.fenvedex.ssl.keystore.password",
          "password");

      File keyStoreFile = SupportUtils.resolveFile(path, false);
      if (keyStoreFile == null) {
        throw new RuntimeException("Invalid keystore file '" + path + "'");
      }

      cfg.setKeyStore(keyStoreFile, password);
    }

    // truststore
    if (trustPath != null) {

      String password = p.getProperty("com.fenvedex.ssl.truststore.password",
          "password");

      File trustStoreFile = SupportUtils.resolveFile(trustPath, false);
      if (trustStoreFile == null) {
        throw new RuntimeException("Invalid truststore file '" + trustPath
            + "'");
      }
      cfg.setTrustStore(trustStoreFile, password);
    }

    return cfg;
  }

  /**
   * The password is kept as a char array, the form that KeyStore.load and KeyManagerFactory.init
   * take; a null password throws NullPointerException.
   */
  public void setKeyStore(File file, String password) {
    this.keyStoreFile = file;
    this.keyStorePassword = password.toCharArray();
  }

  public void setTrustStore(File file, String password) {
    this.trustStoreFile = file;
    this.trustStorePassword = password.toCharArray();
  }

  public ServerSocket createServerSocket2(int port, int backlog)
      throws IOException, GeneralSecurityException {
    SSLContext ctx = createSslContext();
    SSLServerSocketFactory factory = ctx.getServerSocketFactory();
    return factory.createServerSocket(port, backlog);
  }

  public Socket createSocket2(String host, int port) throws IOException,
      GeneralSecurityException {
    SSLContext ctx = createSslContext();
    SSLSocketFactory factory = ctx.getSocketFactory();
    return factory.createSocket(host, port);
  }

  private SSLContext createSslContext() throws IOException,
      GeneralSecurityException {
    // A new context is built for each socket from the current store settings.
    SSLContext ctx = SSLContext.getInstance("SSL");
    ctx.init(createKeyManagers(), createTrustManagers(), null);
    return ctx;
  }

  private KeyManager[] createKeyManagers() throws IOException,
      GeneralSecurityException {

    if (keyStoreFile == null) {
      return null;
    }

    KeyManagerFactory fact;
    KeyStore ks;
    // Uses the platform's default key store type, so the file has to be in that format.
    ks = KeyStore.getInstance(KeyStore.getDefaultType());
    InputStream in = new FileInputStream(keyStoreFile);
    try {
      // The same password opens the store and, in fact.init below, recovers the private keys.
      ks.load(in, keyStorePassword);
    } finally {
      // Close errors are ignored, so a failed close does not replace the result of the load.
      try {
        in.close();
      } catch (IOException e) {
      }
    }
    fact = KeyManagerFactory.getInstance(KeyManagerFactory
        .getDefaultAlgorithm());
    fact.init(ks, keyStorePassword);
    return fact.getKeyManagers();
  }

  private TrustManager[] createTrustManagers() throws IOException,
      GeneralSecurityException {

    if (trustStoreFile == null) {
      return null;
    }

    TrustManagerFactory fact;
    KeyStore ks;
    ks = KeyStore.getInstance(KeyStore.getDefaultType());
    InputStream in = new FileInputStream(trustStoreFile);
    try {
      ks.load(in, trustStorePassword);
    } finally {
      try {
        in.close();
      } catch (IOException e) {
      }
    }
    fact = TrustManagerFactory.getInstance(TrustManagerFactory
        .getDefaultAlgorithm());
    // Trust managers need no key password; the store password is used only to load the file.
    fact.init(ks);
    return fact.getTrustManagers();
  }
}
