package mx.talviren.tamps.crypto.connection;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager made from a JKS keystore: it trusts the keystore's CA
 * certificate (the CAroot entry TClient.doImportCert adds) and the
 * certificates of its own key pairs (so a CA's keystore trusts itself)
 */
public class ImportCA implements X509TrustManager {
    private final X509TrustManager trustManager;

    /**
     * ks must be JKS bytes. A wrong passwd makes load throw IOException, so the Connection
     * constructor fails too.
     */
    public ImportCA(byte[] ks, char[] passwd) throws Exception{
        KeyStore keystore = KeyStore.getInstance("JKS");
        keystore.load(new ByteArrayInputStream(ks), passwd);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(keystore);
        // The PKIX factory's first manager is an X509TrustManager. Every check below is delegated
        // to it unchanged.
        trustManager = (X509TrustManager) tmf.getTrustManagers()[0];
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException{
        trustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException{
        trustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers(){
        return trustManager.getAcceptedIssuers();
    }
}
