package mx.talviren.tamps.crypto.certs;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Static helpers that read serial numbers and subject names from an X.509 certificate stream or
 * from a keystore entry.
 */
public class CertsUtils {
    public static BigInteger getSerialFromCert(InputStream cert) throws 
            CertificateException
    {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate certificate = (X509Certificate)cf.
                generateCertificate(cert);
        return certificate.getSerialNumber();
    }
    
    /**
     * Regresa el numero de serie del certificado del keystore, entrando el
     * pass y el alias del certificado
     * 
     * @param jks archivo del keystore
     * @param pass password del keystore
     * @param alias alias del certificado
     * 
     * @return el numero de serie del certificado si el alias tiene asociada
     *         una llave privada
     * @throws UnrecoverableKeyException si el alias no tiene llave privada
     */
    public static BigInteger getSerialFromKeyStore(InputStream jks, char[] pass,
            String alias) throws KeyStoreException, IOException,
            NoSuchAlgorithmException, CertificateException,
            UnrecoverableKeyException
    {
        // The stream must be in the JVM's default keystore format, which is set by configuration.
        KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
        keystore.load(jks, pass);
        // The keystore password also unlocks the key entry, so both must share it.
        Key key = keystore.getKey(alias, pass);
        // A missing alias yields null and a secret-key entry is not a PrivateKey; both end in the
        // exception below.
        if(key instanceof PrivateKey){
            X509Certificate cert = (X509Certificate) keystore.
                    getCertificate(alias);
            return cert.getSerialNumber();
        }
        else{
            throw new UnrecoverableKeyException("Key Not Found");
        }                
    }
    
    public static String getCNFromCert(InputStream cert) 
            throws CertificateException
    {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate certificate = (X509Certificate)cf.
                generateCertificate(cert);
        
        // Returns the whole first RDN of the RFC 2253 name, including its attribute prefix (for
        // example "CN=Name"), not only the value.
        return certificate.getSubjectX500Principal().getName().split(",")[0];
    }
    
    public static String getCNFromKeyStore(InputStream jks, char[] pass,
            String alias) throws KeyStoreException, IOException,
            NoSuchAlgorithmException, CertificateException,
            UnrecoverableKeyException
    {        
        KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
        keystore.load(jks, pass);
        // The alias must exist, since getCertificate returns null for an unknown alias.
        X509Certificate cert = (X509Certificate) keystore.getCertificate(alias);
        
        return cert.getSubjectX500Principal().getName().split(",")[0];
    }
}
