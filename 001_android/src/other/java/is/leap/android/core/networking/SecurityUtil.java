/*
 * Builds an SSLContext whose trust material is the single certificate in the raw resource
 * R.raw.leap. The public getSSLContext chains four private steps: it parses the certificate,
 * stores it in a fresh key store under the alias "ca", builds a trust manager factory from that
 * store, and then initialises a TLS context with its trust managers. Any step that throws one of
 * the caught checked exceptions is logged with its method name, and the whole call returns null,
 * so callers must handle null.
 */
package is.leap.android.core.networking;

import android.content.res.Resources;

import is.leap.android.core.LeapCoreLogger;
import is.leap.android.core.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SecurityUtil {

    public static final String X_509 = "X.509";
    public static final String TLS = "TLS";
    /**
     * Alias under which the parsed certificate is stored in the key store.
     */
    public static final String CERTIFICATE = "ca";

    private static InputStream getLeapCert(Resources resources) {
        return resources.openRawResource(R.raw.leap);
    }

    /**
     * The finally block closes the resource stream whether or not parsing succeeds, and a close
     * failure surfaces as IOException. The cast used for logging holds because the factory is for
     * X.509.
     */
    private static Certificate getCertificate(Resources resources) throws CertificateException, IOException {
        // generate a certificate
        CertificateFactory certificateFactory = CertificateFactory.getInstance(X_509);
        InputStream caInput = getLeapCert(resources);
        Certificate ca;
        try {
            ca = certificateFactory.generateCertificate(caInput);
            LeapCoreLogger.debugCore("ca=" + ((X509Certificate) ca).getSubjectDN());
        } finally {
            caInput.close();
        }
        return ca;
    }

    private static KeyStore getKeyStore(Resources resources) throws CertificateException,
            NoSuchAlgorithmException, IOException, KeyStoreException {

        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // Loading with null arguments initialises an empty store; setCertificateEntry throws
        // KeyStoreException on a store that was never loaded.
        keyStore.load(null, null);
        keyStore.setCertificateEntry(CERTIFICATE, getCertificate(resources));
        return keyStore;
    }

    private static TrustManagerFactory getTrustManagerFactory(KeyStore keyStore)
            throws NoSuchAlgorithmException, KeyStoreException {
        // Create a TrustManager that trusts the CAs in our KeyStore
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(tmfAlgorithm);
        // The trust managers use the key store's certificate entries as their trust anchors.
        trustManagerFactory.init(keyStore);
        return trustManagerFactory;
    }

    private static SSLContext getSSLContext(TrustManagerFactory trustManagerFactory)
            throws NoSuchAlgorithmException, KeyManagementException {
        // Create an SSLContext that uses our TrustManager
        SSLContext sslContext = SSLContext.getInstance(TLS);
        // Null key managers mean no client certificate is offered, and a null SecureRandom selects
        // the default source.
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        return sslContext;
    }

    public static SSLContext getSSLContext(Resources resources) {

        KeyStore keyStore = null;
        try {
            keyStore = getKeyStore(resources);
        } catch (CertificateException | NoSuchAlgorithmException | IOException | KeyStoreException e) {
            logWithMethodName("getKeyStore", e);
        }
        // Each stage returns null at once rather than going on with a missing piece, so a parse
        // error or an unsupported algorithm looks the same to the caller apart from the log line.
        if(keyStore == null)
            return null;

        TrustManagerFactory trustManagerFactory = null;
        try {
            trustManagerFactory = getTrustManagerFactory(keyStore);
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            logWithMethodName("getTrustManagerFactory", e);
        }
        if(trustManagerFactory == null)
            return null;

        try {
            return getSSLContext(trustManagerFactory);
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            logWithMethodName("getSSLContext", e);
        }
        return null;
    }

    /**
     * Only the exception message is logged, not its stack trace.
     */
    private static void logWithMethodName(String methodName, Exception e) {
        LeapCoreLogger.debugCore(methodName + ": " + e.getMessage());
    }
}
