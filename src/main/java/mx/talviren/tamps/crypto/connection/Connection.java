/*
 * Wraps HTTPS POST requests to one server, reached at the ip and port given to the constructor.
 * Each public instance method builds a single request for a path under /Server/ or /ServerPKI/ and
 * turns the reply into a string, a byte array or a map. The constructor builds a TLS socket
 * factory from the keystore bytes and password and registers it for "https" in one pooled
 * connection manager. Every request method shares that manager by building a fresh client over it.
 * Command supplies the last URL segment, and any status other than 200 is mapped to "", "error",
 * null or an empty map, depending on the method.
 */
package mx.talviren.tamps.crypto.connection;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import mx.talviren.tamps.crypto.Utils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class Connection {
    private final String ip;
    private final int port;
    /**
     * Raw keystore bytes and password, read only by createFactory. The constructor must assign
     * them before calling it, because createFactory reads them through this rather than taking
     * parameters.
     */
    private final byte[] keyStore;
    private final char[] passwd;
    /**
     * Built once in the constructor and reused for every connection the pool opens, so all
     * requests share the same trust decisions.
     */
    private final SSLSocketFactory sslFactory;
    /**
     * Pooled manager shared by all request methods. Only the "https" scheme is registered in it,
     * so the URLs the methods build must start with https.
     */
    HttpClientConnectionManager cm;
    
    /**
     * Each constant carries the final path segment of a service URL. The base, /Server/ or
     * /ServerPKI/, is chosen by the calling method and not by the constant.
     */
    public enum Command{
        UPLOAD("uploadFile"),
        DOWNLOAD("getFile"),
        CHECKSIGN("checkIntegrity"),
        SIGNREQUEST("signRequest"),
        CHECKCERT("checkCert"),
        GETPUBLICCERT("getPublicCert"),
        CONSULTCERTS("consultCerts"),
        UPLOADABE("uploadABE"),
        DOWNLOADABE("downloadABEKey");
        
        private final String path;

        private Command(String value) {
            path = value;
        }     
        
        /**
         * Private, but still reachable from the enclosing Connection class, which is the only
         * place the service URLs are assembled.
         */
        private String getPath(){
            return path;
        }
        
        /**
         * Recognises only three short words: "upload" gives UPLOAD, "download" gives DOWNLOAD and
         * "check" gives CHECKSIGN. Any other string, including the names of the other constants,
         * returns null. A null argument makes the string switch throw NullPointerException.
         */
        public static Command getCommand(String string){
            switch (string) {
                case "upload":
                    return Command.UPLOAD;
                case "download":
                    return Command.DOWNLOAD;
                case "check":
                    return Command.CHECKSIGN;
                default:
                    return null;
            }
        }
    }
   
    public Connection(String ip, int port, byte[] keyStore, char[] passwd) throws Exception{
        this.ip = ip;
        this.port = port;

        this.keyStore = keyStore;
        this.passwd = passwd;
        // Must run after keyStore and passwd are assigned, since createFactory passes those fields
        // to ImportCA.
        this.sslFactory = createFactory();
        
        HostnameVerifier allHostsValid = new HostnameVerifier() { 
            @Override 
            public boolean verify(String hostname, SSLSession session) { 
                return true; 
            } 
        }; 
        SSLConnectionSocketFactory sslcf = new SSLConnectionSocketFactory(sslFactory, allHostsValid); 
        Registry<ConnectionSocketFactory> r = RegistryBuilder.<ConnectionSocketFactory>create() 
                .register("https", sslcf)  
                .build(); 
        
        // The manager pools connections keyed by route, so later calls to the same ip and port can
        // reuse an open TLS connection.
        cm = new PoolingHttpClientConnectionManager(r); 
    }
    
    private SSLSocketFactory createFactory() throws KeyManagementException, 
            NoSuchAlgorithmException, Exception{       
        // The ImportCA built from the stored keystore bytes and password is the only trust
        // manager. It therefore decides whether a server certificate is accepted.
        ImportCA ca = new ImportCA(this.keyStore, this.passwd);
        TrustManager[] trustManagers = {ca};

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered during the handshake, and a null
        // SecureRandom lets the JDK use its default source.
        sslContext.init(null, trustManagers, null);

        return sslContext.getSocketFactory();
    }
    
    /**
     * Standalone call to /Server/auth that ignores this class's keystore and pool. It builds its
     * own legacy client from JKS files on disk, using the same file as both key store and trust
     * store.
     */
    public static String Prueba(String ip, int port) throws Exception
    {
        String KEYSTORE = "run/keys/bob/bob/bob.jks";
        String KEYSTORE_PASSWORD = "<keystore-password>";
        String KEYSTORE_TYPE = "JKS";
        String TRUSTSTORE = "run/keys/bob/bob/bob.jks";
        String TRUSTSTORE_PASSWORD = "<keystore-password>";
        String TRUSTSTORE_TYPE = "JKS";
                
        KeyStore keystore = KeyStore.getInstance(KEYSTORE_TYPE);
        FileInputStream keystoreInput = new FileInputStream(new File(KEYSTORE));
        keystore.load(keystoreInput, KEYSTORE_PASSWORD.toCharArray());
        KeyStore truststore = KeyStore.getInstance(TRUSTSTORE_TYPE);
        FileInputStream truststoreIs = new FileInputStream(new File(TRUSTSTORE));
        truststore.load(truststoreIs, TRUSTSTORE_PASSWORD.toCharArray());
        X509HostnameVerifier verify = new X509HostnameVerifier() {

        @Override
        public void verify(String string, SSLSocket ssls) throws IOException {
        }

        @Override
        public void verify(String string, X509Certificate xc) throws SSLException {
        }

        @Override
        public void verify(String string, String[] strings, String[] strings1) throws SSLException {
        }

        @Override
        public boolean verify(String string, SSLSession ssls) {
            return true;
        }
    };

    org.apache.http.conn.ssl.SSLSocketFactory socketFactory = new org.apache.http.conn.ssl.SSLSocketFactory(keystore, KEYSTORE_PASSWORD, truststore);
    socketFactory.setHostnameVerifier(verify);
    Scheme scheme = new Scheme("https", 8543, socketFactory);
    SchemeRegistry registry = new SchemeRegistry();
    registry.register(scheme);
    ClientConnectionManager ccm = new PoolingClientConnectionManager(registry);

    DefaultHttpClient httpclient = new DefaultHttpClient(ccm);
    HttpResponse response = null ;

    HttpPost post = new HttpPost("https://"+ip+":"+port+"/Server/auth");

    response = httpclient.execute(post);
    // Only a 200 reply yields the body as text; any other status gives an empty string.
    if(response.getStatusLine().getStatusCode() == 200)
    {     
        return Utils.inputStreamToString(response.getEntity().getContent());
    }
    else
        return "";
    }
    
    /**
     * Sends the six search fields as a URL-encoded form to consultCerts. On 200 it returns the
     * reply text. Otherwise the entity is consumed so the pooled connection can be reused, and ""
     * is returned.
     */
    public String getUserList(String nombre, String unidad, String dependencia, 
            String ciudad, String estado, String pais)
            throws IOException{
        String service = "https://"+this.ip+":"+this.port+"/ServerPKI/" + 
                Command.CONSULTCERTS.getPath();
        
        // The client is light because it only wraps the shared pool cm, so a connection opened by
        // one method can be reused by the next call.
        CloseableHttpClient client  = HttpClients.custom().setConnectionManager(
                this.cm).build();
        
        
        HttpPost post = new HttpPost(service);
        ArrayList<NameValuePair> nameValues = new ArrayList<>();
        nameValues.add(new BasicNameValuePair("nombre", nombre));
        nameValues.add(new BasicNameValuePair("unidad", unidad));
        nameValues.add(new BasicNameValuePair("dependencia", dependencia));
        nameValues.add(new BasicNameValuePair("ciudad", ciudad));
        nameValues.add(new BasicNameValuePair("estado", estado));
        nameValues.add(new BasicNameValuePair("pais", pais));
        
        post.setEntity(new UrlEncodedFormEntity(nameValues));
        
        HttpResponse response = client.execute(post);
        
        if (response.getStatusLine().getStatusCode() == 200) {
            return Utils.inputStreamToString(response.getEntity().getContent());
        } else {
            EntityUtils.consume(response.getEntity());
            return "";
        }
    }
    
    /**
     * Asks for the certificate with the given serial, sent as form field "serial", and returns the
     * raw reply bytes. It returns null when the reply has no entity or the status is not 200.
     */
    public byte[] getPublicCert(String serialCert)
            throws IOException
    {
        String service = "https://"+this.ip+":"+this.port+"/ServerPKI/" + 
                Command.GETPUBLICCERT.getPath();
        
        CloseableHttpClient client  = HttpClients.custom().setConnectionManager(
                this.cm).build();
        HttpPost post = new HttpPost(service);
        ArrayList<NameValuePair> nameValues = new ArrayList<>();
        nameValues.add(new BasicNameValuePair("serial", serialCert));
                
        post.setEntity(new UrlEncodedFormEntity(nameValues));
        
        HttpResponse response = client.execute(post);
        HttpEntity entity = response.getEntity();

        if (entity != null && response.getStatusLine().getStatusCode() == 200) {
            long len = entity.getContentLength();
            InputStream inputStream = entity.getContent();
            // the content length is -1 when unknown
            ByteArrayOutputStream baos = new ByteArrayOutputStream(len >= 0 ? (int) len : BUFFER);
            byte[] buff = new byte[4096];
            int cant;
            // Reads 4096-byte chunks until read returns -1 at end of stream. Writing only cant
            // bytes keeps a short last chunk clean: a 5000-byte body arrives as 4096 then 904, and
            // only those 904 are appended.
            while ((cant = inputStream.read(buff)) != -1) {
                baos.write(buff, 0, cant);
            }
            return baos.toByteArray();
        } else {
            EntityUtils.consume(entity);
            return null;
        }
        
    }
    
    /**
     * Uploads the certificate file as multipart part "file" to checkCert. It returns the reply
     * text on 200, or the literal "error" for any other status after consuming the entity.
     */
    public String checkCert(File cert) throws IOException{
        String service = "https://"+this.ip+":"+this.port+"/ServerPKI/" + 
                Command.CHECKCERT.getPath();
        
        CloseableHttpClient client  = HttpClients.custom().setConnectionManager(
                this.cm).build();
        
        HttpPost post = new HttpPost(service);
        
        FileBody fileBody = new FileBody(cert);
        
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        
        // Browser-compatible mode lays out the part headers the way a browser form upload does,
        // with the file name in Content-Disposition.
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("file", fileBody);
        
        HttpEntity entity = builder.build();
        post.setEntity(entity);
        
        HttpResponse response = client.execute(post);
        if(response.getStatusLine().getStatusCode() == 200)
        {
            return Utils.inputStreamToString(response.getEntity().getContent());            
        }
        else {
            EntityUtils.consume(response.getEntity());
            return "error";
        }
    }
    
    /**
     * Asks the server to check a signature. With mode "hash" it sends the given hash bytes under
     * the file's name instead of the file's contents; with any other mode it uploads the file and
     * ignores hash. mode must not be null because of mode.equals, and file must not be null in
     * either branch because getName is called.
     */
    public String checkSign(File file, byte[] hash, String mode, BigInteger serial) throws IOException{
        String service = "https://"+this.ip+":"+this.port+"/Server/" + 
                Command.CHECKSIGN.getPath();
        
        CloseableHttpClient client  = HttpClients.custom().setConnectionManager(
                this.cm).build();
        
        AbstractContentBody content;
        if(mode.equals("hash")){
            content = new ByteArrayBody(hash, file.getName());
        }
        else{
            content = new FileBody(file);
        }          
            
        HttpPost post = new HttpPost(service);
        
        // mode and the file name travel as their own text parts, so the server can tell which kind
        // of "file" part it received and what name it belongs to.
        StringBody stringMode = new StringBody(mode, ContentType.MULTIPART_FORM_DATA);
        StringBody stringFileName = new StringBody(file.getName(), ContentType.MULTIPART_FORM_DATA);
        
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("file", content);
        builder.addPart("filename", stringFileName);
        builder.addPart("mode", stringMode);
        // String.valueOf gives the serial in decimal, for example 255 becomes "255"; a null serial
        // is sent as the text "null".
        builder.addTextBody("serial", String.valueOf(serial));
        
        HttpEntity entity = builder.build();
        post.setEntity(entity);
        
        HttpResponse response = client.execute(post);
        if(response.getStatusLine().getStatusCode() == 200)
        {
            return Utils.inputStreamToString(response.getEntity().getContent());            
        }
        else {
            EntityUtils.consume(response.getEntity());
            return "error";
        }
    }
    
    /**
     * Requests fileName from /Server/getFile as a URL-encoded form field. It returns the whole
     * reply body as bytes, or null when there is no entity or the status is not 200.
     */
    public byte[] downloadFile(String fileName) 
            throws UnsupportedEncodingException, IOException
    {
        String service = "https://"+this.ip+":"+this.port+"/Server/" + 
                Command.DOWNLOAD.getPath();
        
        CloseableHttpClient client  = HttpClients.custom().setConnectionManager(
                this.cm).build();
        HttpPost post = new HttpPost(service);
        ArrayList<NameValuePair> nameValues = new ArrayList<>();
        nameValues.add(new BasicNameValuePair("fileName", fileName));
                
        post.setEntity(new UrlEncodedFormEntity(nameValues));
        
        HttpResponse response = client.execute(post);
        HttpEntity entity = response.getEntity();

        if (entity != null && response.getStatusLine().getStatusCode() == 200) {
            long len = entity.getContentLength();
            InputStream inputStream = entity.getContent();
            ByteArrayOutputStream baos = new ByteArrayOutputStream(len >= 0 ? (int) len : BUFFER);
            byte[] buff = new byte[4096];
            int cant;
            while ((cant = inputStream.read(buff)) != -1) {
                baos.write(buff, 0, cant);
            }
            return baos.toByteArray();
        } else {
            EntityUtils.consume(entity);
            return null;
        }
    }
    
    /**
     * Sends a request file to signRequest together with alias, passwd, dname and validity as text
     * parts. It returns the reply bytes, or null when there is no entity or the status is not 200.
     */
    public byte[] signCert(File requestFile, String alias,
            char[] passwd, String dname, String validity) throws IOException{
        
        String service = "https://"+this.ip+":"+this.port+"/ServerPKI/" + 
                Command.SIGNREQUEST.getPath();
        
        CloseableHttpClient client  = HttpClients.custom().setConnectionManager(
                this.cm).build();
        
        HttpPost post = new HttpPost(service);
        
        FileBody fileBody = new FileBody(requestFile);
        
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("file", fileBody);
        // An explicit UTF-8 text/plain content type keeps non-ASCII characters in these four
        // fields intact.
        builder.addTextBody("alias", alias, ContentType.create("text/plain", 
                MIME.UTF8_CHARSET));
        // The char array is turned into a String only so that it can go out as a text part.
        builder.addTextBody("passwd", new String(passwd), ContentType.create(
                "text/plain", MIME.UTF8_CHARSET));
        builder.addTextBody("dname", dname, ContentType.create(
                "text/plain", MIME.UTF8_CHARSET));
        builder.addTextBody("validity", validity, ContentType.create(
                "text/plain", MIME.UTF8_CHARSET));
        
        HttpEntity entity = builder.build();
        post.setEntity(entity);
        
        HttpResponse response = client.execute(post);
        // The variable is reused for the reply, because the request entity is no longer needed
        // once execute has sent it.
        entity = response.getEntity();

        if (entity != null && response.getStatusLine().getStatusCode() == 200) {
            long len = entity.getContentLength();
            InputStream inputStream = entity.getContent();
            ByteArrayOutputStream baos = new ByteArrayOutputStream(len >= 0 ? (int) len : BUFFER);
            byte[] buff = new byte[4096];
            int cant;
            while ((cant = inputStream.read(buff)) != -1) {
                baos.write(buff, 0, cant);
            }
            return baos.toByteArray();
        } else {
            EntityUtils.consume(entity);
            return null;
        }
    }
    
    /**
     * Uploads the file as part "file" plus two text parts, text1 and text2, whose contents are the
     * same constant strings on every call. It returns the reply decoded as UTF-8, or null on a
     * missing entity or a status other than 200.
     */
    public String uploadFile(File file) throws Exception
    {
         String service = "https://"+this.ip+":"+this.port+"/Server/" + 
                Command.UPLOAD.getPath();
         
         CloseableHttpClient client  = HttpClients.custom().setConnectionManager(
                 this.cm).build();
         
         
        
        HttpPost post = new HttpPost(service);
        
        FileBody fileBody = new FileBody(file);
        StringBody stringBody1 = new StringBody("Message 1", ContentType.MULTIPART_FORM_DATA);
        StringBody stringBody2 = new StringBody("Message 2", ContentType.MULTIPART_FORM_DATA);
        
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("file", fileBody);
        builder.addPart("text1", stringBody1);
        builder.addPart("text2", stringBody2);
        HttpEntity entity = builder.build();
        post.setEntity(entity);
        
        HttpResponse response = client.execute(post);
        entity = response.getEntity();

        if (entity != null && response.getStatusLine().getStatusCode() == 200) {
            long len = entity.getContentLength();
            InputStream inputStream = entity.getContent();
            ByteArrayOutputStream baos = new ByteArrayOutputStream(len >= 0 ? (int) len : BUFFER);
            byte[] buff = new byte[4096];
            int cant;
            while ((cant = inputStream.read(buff)) != -1) {
                baos.write(buff, 0, cant);
            }
            // The bytes are decoded here as UTF-8 directly, while the other string-returning
            // methods hand the stream to Utils.inputStreamToString.
            return new String(baos.toByteArray(), "UTF-8");
        } else {
            EntityUtils.consume(entity);
            return null;
        } 
    }
    
    /**
     * Stores an ABE key file on the server for one owner-and-user pair of certificate serials. The
     * serials go as decimal text parts, and the method returns the reply text, or "error" for any
     * status other than 200.
     */
    public String uploadABE(File abeKey, BigInteger ownerSerial, BigInteger userSerial)
            throws IOException{
        String service = "https://"+this.ip+":"+this.port+"/ServerPKI/" + 
                Command.UPLOADABE.getPath();
        
        CloseableHttpClient client  = HttpClients.custom().setConnectionManager(
                this.cm).build();
        
        HttpPost post = new HttpPost(service);
        
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("file", new FileBody(abeKey));
        builder.addTextBody("ownerSerial", String.valueOf(ownerSerial));
        builder.addTextBody("userSerial", String.valueOf(userSerial));
        post.setEntity(builder.build());
        
        HttpResponse response = client.execute(post);
        if(response.getStatusLine().getStatusCode() == 200)
        {
            return Utils.inputStreamToString(response.getEntity().getContent());            
        }
        else {
            EntityUtils.consume(response.getEntity());
            return "error";
        }
    }
    
    /**
     * The ABE key the owner left for the user: "data" holds its bytes and
     * "name" the file name the server gives in Content-Disposition (both
     * null when the server answers an error)
     */
    public HashMap<String, Object> downloadABEKey(BigInteger ownerSerial, BigInteger userSerial)
            throws IOException{
        // Both serials go as decimal form fields, the same pair that uploadABE used to store the
        // key.
        String service = "https://"+this.ip+":"+this.port+"/ServerPKI/" + 
                Command.DOWNLOADABE.getPath();
        
        CloseableHttpClient client  = HttpClients.custom().setConnectionManager(
                this.cm).build();
        HttpPost post = new HttpPost(service);
        ArrayList<NameValuePair> nameValues = new ArrayList<>();
        nameValues.add(new BasicNameValuePair("ownerSerial", String.valueOf(ownerSerial)));
        nameValues.add(new BasicNameValuePair("userSerial", String.valueOf(userSerial)));
                
        post.setEntity(new UrlEncodedFormEntity(nameValues));
        
        HttpResponse response = client.execute(post);
        HashMap<String, Object> res = new HashMap<>();
        if (response.getStatusLine().getStatusCode() == 200) {
            // A 200 reply must carry a Content-Disposition header with a filename parameter, or
            // this chain throws NullPointerException. Example: attachment; filename="k.key" puts
            // "k.key" under "name".
            res.put("name", response.getFirstHeader("Content-Disposition").
                    getElements()[0].getParameterByName("filename").getValue());
            // toByteArray reads the whole entity into memory and consumes it, which releases the
            // pooled connection.
            res.put("data", EntityUtils.toByteArray(response.getEntity()));
        } else {
            EntityUtils.consume(response.getEntity());
        }
        // On any status other than 200 the map comes back empty, so callers see null for both
        // keys.
        return res;
    }
    
    private HttpEntity getHttpEntityFromFile(File f){
        
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        
        FileBody fileBody = new FileBody(f, ContentType.DEFAULT_BINARY, "file");

        
        builder.addPart("file", fileBody);

        return builder.build();
    }
    
    private String readStream(InputStream in) throws IOException {
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line ;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } finally {
            if (reader != null ) {
                reader.close();
            }
        }
        return builder.toString();
    }
    
    /**
     * Initial buffer capacity used when a reply's content length is unknown. It is public, so code
     * outside this class can read it.
     */
    public static final int BUFFER = 1024;
}
