/*
 * Sets up the default TLS socket factory for HttpsURLConnection on Android. A client-key factory
 * is built from a password-protected PKCS12 asset when it can be loaded. It is optionally wrapped
 * with certificate pinning from the ssl-pinning property, and the result is installed as the
 * process-wide default. When neither applies, the platform default is left in place.
 */
package ch.soltelin.sense;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides methods to set up SSL connections.
 */

public class SslSetup {

  private static final Logger logger = LoggerFactory.getLogger(SslSetup.class);

  public static synchronized void configureSsl(Context context, Properties properties) {
    SSLSocketFactory sslCustomFact = SslSetup.createCustomSocketFactory(context);

    // Let the pinning factory wrap custom KeyStore or default socket factory as source to wrap
    if (properties.containsKey("ssl-pinning")) {
      Map pinnings = CertificatePinParser.parse(properties.getProperty("ssl-pinning"));
      if (sslCustomFact != null) {
        logger.debug("SSL pinning with custom KeyStore SSLSocketFactory will be used for new connections");
        sslCustomFact = new PinningSocketFactory(pinnings, sslCustomFact);
      } else {
        logger.debug("SSL pinning SSLSocketFactory will be used for new connections");
        sslCustomFact = new PinningSocketFactory(pinnings);
      }
    }
    if (sslCustomFact != null) {
      // Only connections created after this call pick up the new factory.
      HttpsURLConnection.setDefaultSSLSocketFactory(sslCustomFact);
    } else {
      logger.debug("Default SSLSocketFactory will be used for new connections");
    }
  }

  private static SSLSocketFactory createCustomSocketFactory(Context context) {
    logger.debug("Initializing custom KeyStore SSL Socket factory");
    try {
      KeyStore ks = KeyStore.getInstance("PKCS12");
      InputStream in = context.getAssets().open("resources.bin");
      KeyStorePasswordGenerator passwordGenerator = new KeyStorePasswordGenerator();
      String packageName = context.getPackageName();
      // The keystore password is generated from the package name and its numeric version code, so
      // it changes whenever either of them changes.
      String version = Integer.toString(context.getPackageManager().getPackageInfo(packageName, 0).versionCode);
      char[] password = passwordGenerator.generate(packageName, version).toCharArray();
      ks.load(in, password);
      in.close();
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      // The same password unlocks both the store and the private keys inside it.
      kmf.init(ks, password);
      SSLContext sslContext = SSLContext.getInstance("TLS");
      // Null trust managers and null randomness make JSSE use its installed defaults, so only the
      // client key material is customized.
      sslContext.init(kmf.getKeyManagers(), null, null);
      logger.debug("Custom KeyStore SSLSocketFactory will be used for new connections");
      return sslContext.getSocketFactory();
    } catch (IOException e) {
      logger.debug("Resources.bin not found");
    } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException |
            KeyManagementException | UnrecoverableKeyException | PackageManager.NameNotFoundException e) {
      logger.debug("Error while configuring custom KeyStore SSL socket factory", e);
    }
    return null;
  }


}
