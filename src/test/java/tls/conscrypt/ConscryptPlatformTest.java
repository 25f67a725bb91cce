/*
 * Tests that a Platform sets SNI and ALPN so a loopback TLS handshake succeeds and the protocol
 * read back is the server's choice. One test uses ConscryptPlatform's own context and one uses JDK
 * sockets. makeKey runs once before all tests and builds a self-signed PKCS12 key with keytool.
 * handshake uses that key both as the server's key and as the client's trust store, so every test
 * needs it. The server accepts on its own thread through a FutureTask, which returns the server
 * names it heard.
 */
package tls.conscrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConscryptPlatformTest {

  private static KeyStore keyStore;

  @BeforeClass
  public static void makeKey() throws Exception {
    File file = File.createTempFile("tls", ".p12");
    // Only the unique path is kept; keytool creates the keystore file itself at that path.
    file.delete();
    file.deleteOnExit();
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", file.getPath(),
        "-storepass", "changeit").inheritIO().start();
    // Exit code 0 means the key was written; any other code would otherwise surface later as a
    // confusing load failure.
    assertEquals(0, keytool.waitFor());
    keyStore = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(file)) {
      keyStore.load(in, "changeit".toCharArray());
    }
  }

  @Test
  public void conscryptSocketAgreesOnServersChoice() throws Exception {
    ConscryptPlatform platform = ConscryptPlatform.create();
    assertNotNull(platform);
    SSLContext context = platform.createSslContext();
    // ConscryptPlatform's context reports TLSv1.3, while the base Platform asks for plain "TLS".
    assertEquals("TLSv1.3", context.getProtocol());

    assertEquals("http/1.1", handshake(platform, context));
  }

  @Test
  public void jdkSocketGoesThroughBasePlatform() throws Exception {
    // These sockets come from SunJSSE rather than Conscrypt, yet the same http/1.1 result is
    // expected.
    SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
    assertEquals("http/1.1", handshake(ConscryptPlatform.create(), context));
  }

  /**
   * Connects to a loopback server of the JDK's provider that prefers http/1.1, checks that it heard the SNI hostname,
   * and returns the protocol that the platform reads as agreed.
   */
  private static String handshake(Platform platform, SSLContext clientContext) throws Exception {
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, "changeit".toCharArray());
    SSLContext serverContext = SSLContext.getInstance("TLS", "SunJSSE");
    serverContext.init(keys.getKeyManagers(), null, null);
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(keyStore);
    // With null key managers the client sends no certificate, and it trusts the self-signed key
    // from the same keystore.
    clientContext.init(null, trust.getTrustManagers(), null);

    // Port 0 takes a free port, which the client reads back with getLocalPort.
    try (SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory().createServerSocket(0)) {
      SSLParameters parameters = server.getSSLParameters();
      // The server lists http/1.1 first and the client h2 first; the JDK server picks by its own
      // order, so http/1.1 shows the server's choice won.
      parameters.setApplicationProtocols(new String[] {"http/1.1", "h2"});
      server.setSSLParameters(parameters);
      FutureTask<String> serverName = new FutureTask<>(() -> {
        try (SSLSocket accepted = (SSLSocket) server.accept()) {
          accepted.startHandshake();
          return ((ExtendedSSLSession) accepted.getSession()).getRequestedServerNames().toString();
        }
      });
      new Thread(serverName).start();

      SSLSocketFactory factory = clientContext.getSocketFactory();
      // This runs before createSocket so any factory setting applies to the new socket.
      platform.enableEngineSocket(factory);
      try (SSLSocket socket = (SSLSocket) factory.createSocket("127.0.0.1", server.getLocalPort())) {
        // This must come before startHandshake, since SNI and ALPN travel in the ClientHello.
        platform.configureSocket(socket, "localhost", Arrays.asList("h2", "http/1.1"));
        socket.startHandshake();
        // get blocks until the server's handshake ends; the expected text is SNIHostName's
        // toString for "localhost".
        assertEquals("[type=host_name (0), value=localhost]", serverName.get());
        return platform.getSelectedProtocol(socket);
      }
    }
  }
}
