/*
 * Adapts the TLS platform hooks to the Conscrypt provider. create returns an instance only when
 * the Conscrypt class loads and reports itself available, and returns null otherwise. Each socket
 * hook first checks whether the factory or socket belongs to Conscrypt and then uses the Conscrypt
 * API on it; any other socket goes to the Platform superclass.
 */
package tls.conscrypt;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.conscrypt.Conscrypt;

/**
 * Platform using the Conscrypt JSSE provider.
 */
public class ConscryptPlatform extends Platform {

  private ConscryptPlatform() {
  }

  public static ConscryptPlatform create() {
    try {
      // Loading the class first turns a missing Conscrypt library into a ClassNotFoundException,
      // which the catch below turns into a null result before isAvailable is reached.
      Class.forName("org.conscrypt.Conscrypt");
      if (!Conscrypt.isAvailable()) {
        return null;
      }
      return new ConscryptPlatform();
    } catch (ClassNotFoundException ignored) {
      return null;
    }
  }

  /**
   * A new provider is built on each call, with Conscrypt supplying its own trust manager.
   */
  private Provider buildProvider() {
    return Conscrypt.newProviderBuilder()
                    .provideTrustManager()
                    .build();
  }

  @Override
  public void enableEngineSocket(SSLSocketFactory factory) {
    if (Conscrypt.isConscrypt(factory)) {
      Conscrypt.setUseEngineSocket(factory, true);
    }
  }

  @Override
  public void configureSocket(SSLSocket sslSocket, String hostname,
                              List protocols) {
    if (Conscrypt.isConscrypt(sslSocket)) {
      // Session tickets and the hostname are set only when a hostname is given, but application
      // protocols are set on every Conscrypt socket.
      if (hostname != null) {
        Conscrypt.setUseSessionTickets(sslSocket, true);
        Conscrypt.setHostname(sslSocket, hostname);
      }
      Conscrypt.setApplicationProtocols(sslSocket, encodeProtocols(protocols).toArray(new String[0]));
    } else {
      super.configureSocket(sslSocket, hostname, protocols);
    }
  }

  @Override
  public SSLContext createSslContext() {
    try {
      // TLSv1.3 is tried first and plain TLS second; if both fail, the exception from the first
      // attempt becomes the cause.
      return SSLContext.getInstance("TLSv1.3", buildProvider());
    } catch (NoSuchAlgorithmException e) {
      try {
        return SSLContext.getInstance("TLS", buildProvider());
      } catch (NoSuchAlgorithmException ignored) {
        throw new IllegalStateException("No TLS provider", e);
      }
    }
  }

  @Override
  public String getSelectedProtocol(SSLSocket socket) {
    if (Conscrypt.isConscrypt(socket)) {
      return Conscrypt.getApplicationProtocol(socket);
    } else {
      return super.getSelectedProtocol(socket);
    }
  }

}
