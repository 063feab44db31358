/*
 * Builds a TLS socket factory that trusts what the platform's default trust manager trusts, with
 * one relaxation. When the saved handle-SSL flag is set, a server chain the system rejects is
 * accepted instead of failing the handshake. The flag is read once, when setup runs, so changing
 * it later affects only factories built afterwards. Failures to obtain the algorithms or
 * initialise the context come back as an IOException wrapping the cause.
 */
package space.mitavik.osum.login;

import android.content.Context;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLTrustManager
{
    /**
     * Trusts what the system trusts and, once the user has agreed to continue past a certificate
     * error, also the server certificate that the system refuses.
     */
    public static SSLSocketFactory setup(Context context) throws IOException
    {
        final boolean handleSSL = new LoginSavedData(context).isHandleSSL();
        try
        {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory
                    .getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's installed certificate
            // authorities.
            factory.init((KeyStore) null);
            // Takes the first trust manager and casts it, relying on the default algorithm to put
            // an X509TrustManager first.
            final X509TrustManager systemTrustManager = (X509TrustManager) factory.getTrustManagers()[0];

            X509TrustManager trustManager = new X509TrustManager()
            {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType)
                        throws CertificateException
                {
                    systemTrustManager.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType)
                        throws CertificateException
                {
                    try
                    {
                        systemTrustManager.checkServerTrusted(chain, authType);
                    }
                    catch (CertificateException e)
                    {
                        // Only server checks are relaxed. Client checks and the accepted issuers
                        // are always exactly the system's.
                        if (!handleSSL)
                            throw e;
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers()
                {
                    return systemTrustManager.getAcceptedIssuers();
                }
            };

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and null randomness uses
            // the default source.
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            return sslContext.getSocketFactory();
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException(e);
        }
    }
}
