/*
 * Default TLS socket helpers for JDK-provider sockets. They build an SSLContext, set SNI and ALPN
 * on a client socket before its handshake, and read back the agreed ALPN protocol.
 * ConscryptPlatform is passed where a Platform is expected. enableEngineSocket does nothing here.
 */
package tls.conscrypt;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Base platform, for sockets of the JDK's own provider.
 */
public class Platform {

  public void enableEngineSocket(SSLSocketFactory factory) {
  }

  /**
   * Sets the SNI server name when a hostname is given, and the ALPN protocols always.
   */
  public void configureSocket(SSLSocket sslSocket, String hostname,
                              List protocols) {
    SSLParameters parameters = sslSocket.getSSLParameters();
    if (hostname != null) {
      parameters.setServerNames(Collections.singletonList(new SNIHostName(hostname)));
    }
    // ALPN is always set; an empty list gives an empty array, so no protocol is offered. List
    // order is the client's preference, e.g. [h2, http/1.1].
    parameters.setApplicationProtocols(encodeProtocols(protocols).toArray(new String[0]));
    sslSocket.setSSLParameters(parameters);
  }

  public SSLContext createSslContext() {
    try {
      return SSLContext.getInstance("TLS");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("No TLS provider", e);
    }
  }

  /**
   * This returns null when no application protocol was agreed.
   */
  public String getSelectedProtocol(SSLSocket socket) {
    String protocol = socket.getApplicationProtocol();
    return protocol == null || protocol.isEmpty() ? null : protocol;
  }

  /**
   * Each element is turned into its toString, so any object becomes a name; a null element throws
   * NullPointerException.
   */
  public List<String> encodeProtocols(List protocols) {
    List<String> names = new ArrayList<>();
    for (Object protocol : protocols) {
      names.add(protocol.toString());
    }
    return names;
  }

}
