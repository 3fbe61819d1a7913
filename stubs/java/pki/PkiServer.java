/*
 * Stand-in for the PKI and integrity server that Connection talks to: one HTTPS server with the
 * applications /ServerPKI/ (signRequest, getPublicCert, consultCerts, checkCert, uploadABE,
 * downloadABEKey) and /Server/ (uploadFile, getFile, checkIntegrity, auth). Its TLS certificate
 * is the CA's own; it asks for (but does not need) a client certificate the CA signed, which
 * auth reports.
 * The data folder holds certs/<alias>.cer (the certificates it issued), abe/<owner>_<user>/<name>
 * (the sealed ABE keys) and files/<name> (the packages).
 * Start: java -cp target/Client.jar pki.PkiServer <ca.jks> <password> <ca alias> <data folder> [port, 8443]
 */
package pki;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import mx.talviren.tamps.client.TClient;
import mx.talviren.tamps.crypto.AsymmetricAlg;
import mx.talviren.tamps.crypto.CrypAlg;
import mx.talviren.tamps.crypto.DigestAlg;
import mx.talviren.tamps.crypto.certs.KeyTool;
import mx.talviren.tamps.zip.ZipFile2;

public class PkiServer {
    // consultCerts' fields and the subject attributes they match
    static final Map<String, String> FIELDS = Map.of("nombre", "CN", "unidad", "OU",
            "dependencia", "O", "ciudad", "L", "estado", "ST", "pais", "C");

    final String keystore;
    final char[] passwd;
    final X509Certificate ca;
    final Path data;

    record Part(String filename, byte[] data) {
        String text() {
            return new String(data, UTF_8);
        }
    }

    interface Handler {
        void handle(HttpExchange ex) throws Exception;
    }

    PkiServer(String keystore, char[] passwd, X509Certificate ca, Path data) {
        this.keystore = keystore;
        this.passwd = passwd;
        this.ca = ca;
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 4 ? Integer.parseInt(args[4]) : 8443;
        start(port, args[0], args[1].toCharArray(), args[2], Path.of(args[3]));
        System.out.println("PKI server stand-in on https://127.0.0.1:" + port);
    }

    /** Serves on 127.0.0.1 at port (0 picks a free one) until stopped. */
    public static HttpsServer start(int port, String keystore, char[] passwd, String alias, Path data)
            throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (var in = Files.newInputStream(Path.of(keystore))) {
            ks.load(in, passwd);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, passwd);
        PkiServer pki = new PkiServer(keystore, passwd, (X509Certificate) ks.getCertificate(alias), data);
        // A client certificate is taken when the CA signed it (the JDK's PKIX trust wants the
        // CA certificate to say it is a CA, which KeyTool's do not)
        X509TrustManager clients = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (!pki.signedByCA(chain[0])) {
                    throw new CertificateException("not issued by the CA");
                }
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("server side only");
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[]{pki.ca};
            }
        };
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), new TrustManager[]{clients}, null);

        for (String dir : new String[]{"certs", "abe", "files"}) {
            Files.createDirectories(data.resolve(dir));
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters ssl = ctx.getDefaultSSLParameters();
                ssl.setWantClientAuth(true);
                params.setSSLParameters(ssl);
            }
        });
        route(server, "/ServerPKI/signRequest", pki::signRequest);
        route(server, "/ServerPKI/getPublicCert", pki::getPublicCert);
        route(server, "/ServerPKI/consultCerts", pki::consultCerts);
        route(server, "/ServerPKI/checkCert", pki::checkCert);
        route(server, "/ServerPKI/uploadABE", pki::uploadABE);
        route(server, "/ServerPKI/downloadABEKey", pki::downloadABEKey);
        route(server, "/Server/uploadFile", pki::uploadFile);
        route(server, "/Server/getFile", pki::getFile);
        route(server, "/Server/checkIntegrity", pki::checkIntegrity);
        route(server, "/Server/auth", pki::auth);
        server.start();
        return server;
    }

    static void route(HttpsServer server, String path, Handler h) {
        server.createContext(path, ex -> {
            try {
                h.handle(ex);
            } catch (Exception e) {
                reply(ex, 500, e.toString().getBytes(UTF_8));
            }
        });
    }

    // Signs the request with the CA key of alias and passwd, as KeyTool -gencert, under the next
    // serial; the certificate is kept as certs/<request name without extension>.cer.
    void signRequest(HttpExchange ex) throws Exception {
        Map<String, Part> p = multipart(ex);
        String name = p.get("file").filename();
        Path csr = Files.createTempFile("request", ".csr");
        Files.write(csr, p.get("file").data());
        Path cert = in("certs", name.substring(0, name.lastIndexOf('.')) + ".cer");
        BigInteger serial = issued().values().stream().map(X509Certificate::getSerialNumber)
                .max(BigInteger::compareTo).orElse(BigInteger.ZERO).add(BigInteger.ONE);
        try {
            KeyTool.main(new String[]{"-gencert", "-sigalg", "SHA512WithRSA", "-keystore", keystore,
                    "-alias", p.get("alias").text(), "-keypass", p.get("passwd").text(),
                    "-storepass", new String(passwd), "-infile", csr.toString(),
                    "-outfile", cert.toString(), "-validity", p.get("validity").text(),
                    "-dname", p.get("dname").text(), "-serial", serial.toString()});
        } finally {
            Files.delete(csr);
        }
        reply(ex, 200, Files.readAllBytes(cert));
    }

    // serial "CA" gives the CA's certificate, an alias the one issued under it
    void getPublicCert(HttpExchange ex) throws Exception {
        String alias = form(ex).get("serial");
        X509Certificate cert = alias.equals("CA") ? ca : issued().get(alias);
        if (cert == null) {
            reply(ex, 404, ("no certificate " + alias).getBytes(UTF_8));
        } else {
            reply(ex, 200, cert.getEncoded());
        }
    }

    // One line "<serial> <alias> <subject>" per issued certificate whose subject has every
    // field given
    void consultCerts(HttpExchange ex) throws Exception {
        Map<String, String> want = form(ex);
        StringBuilder res = new StringBuilder();
        for (Map.Entry<String, X509Certificate> e : issued().entrySet()) {
            String subject = e.getValue().getSubjectX500Principal().getName();
            Map<String, String> rdns = new HashMap<>();
            for (Rdn rdn : new LdapName(subject).getRdns()) {
                rdns.put(rdn.getType().toUpperCase(), rdn.getValue().toString());
            }
            if (FIELDS.entrySet().stream().allMatch(f -> want.get(f.getKey()) == null
                    || want.get(f.getKey()).equalsIgnoreCase(rdns.get(f.getValue())))) {
                res.append(e.getValue().getSerialNumber()).append(' ').append(e.getKey())
                        .append(' ').append(subject).append('\n');
            }
        }
        reply(ex, 200, res.toString().getBytes(UTF_8));
    }

    // "true" when the CA's key signed the certificate sent, "false" otherwise
    void checkCert(HttpExchange ex) throws Exception {
        X509Certificate cert = certificate(multipart(ex).get("file").data());
        reply(ex, 200, String.valueOf(signedByCA(cert)).getBytes(UTF_8));
    }

    boolean signedByCA(X509Certificate cert) {
        try {
            cert.verify(ca.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    void uploadABE(HttpExchange ex) throws Exception {
        Map<String, Part> p = multipart(ex);
        Path dir = in("abe", p.get("ownerSerial").text() + "_" + p.get("userSerial").text());
        Files.createDirectories(dir);
        Files.write(dir.resolve(p.get("file").filename()), p.get("file").data());
        reply(ex, 200, "true".getBytes(UTF_8));
    }

    void downloadABEKey(HttpExchange ex) throws Exception {
        Map<String, String> f = form(ex);
        Path dir = in("abe", f.get("ownerSerial") + "_" + f.get("userSerial"));
        Path key = null;
        if (Files.isDirectory(dir)) {
            try (Stream<Path> keys = Files.list(dir)) {
                key = keys.findFirst().orElse(null);
            }
        }
        if (key == null) {
            reply(ex, 404, "no key".getBytes(UTF_8));
            return;
        }
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + key.getFileName() + "\"");
        reply(ex, 200, Files.readAllBytes(key));
    }

    void uploadFile(HttpExchange ex) throws Exception {
        Part file = multipart(ex).get("file");
        Files.write(in("files", file.filename()), file.data());
        reply(ex, 200, "true".getBytes(UTF_8));
    }

    void getFile(HttpExchange ex) throws Exception {
        Path file = in("files", form(ex).get("fileName"));
        if (Files.isRegularFile(file)) {
            reply(ex, 200, Files.readAllBytes(file));
        } else {
            reply(ex, 404, "no such file".getBytes(UTF_8));
        }
    }

    // mode hash: the digest sent against the last comment's sign of the stored package (its
    // cert's public key opens the sign, as TClient.doCheckFile does); mode file: the package
    // sent, checked by TClient.doCheckFile
    void checkIntegrity(HttpExchange ex) throws Exception {
        Map<String, Part> p = multipart(ex);
        String name = p.get("filename").text();
        boolean ok;
        if (p.get("mode").text().equalsIgnoreCase("hash")) {
            Path stored = in("files", name);
            if (!Files.isRegularFile(stored)) {
                reply(ex, 404, "no such file".getBytes(UTF_8));
                return;
            }
            ZipFile2 zip = new ZipFile2(stored.toFile());
            ArrayList<String> dirs = zip.getDir("/", true);
            String last = dirs.get(dirs.size() - 1);
            Cipher cipher = AsymmetricAlg.initDecryptCipher(AsymmetricAlg.readPublicKeyFromCert(
                    zip.getEntryStream(last + "cert")), CrypAlg.Asymmetric.RSA_1024);
            byte[] sign = AsymmetricAlg.decrypt(cipher, zip.getEntryByteArray(last + "sign"));
            zip.close();
            ok = DigestAlg.isEqual(p.get("file").data(), sign);
        } else {
            Path dir = Files.createTempDirectory("check");
            Path pkg = dir.resolve(Path.of(name).getFileName());
            Files.write(pkg, p.get("file").data());
            try {
                ok = TClient.doCheckFile(pkg.toString(), new PrintStream(OutputStream.nullOutputStream()));
            } finally {
                Files.delete(pkg);
                Files.delete(dir);
            }
        }
        reply(ex, 200, String.valueOf(ok).getBytes(UTF_8));
    }

    // the subject of the client certificate presented in the TLS handshake
    void auth(HttpExchange ex) throws Exception {
        X509Certificate client = (X509Certificate) ((HttpsExchange) ex).getSSLSession()
                .getPeerCertificates()[0];
        reply(ex, 200, client.getSubjectX500Principal().getName().getBytes(UTF_8));
    }

    /** The certificates issued so far, by alias. */
    TreeMap<String, X509Certificate> issued() throws Exception {
        TreeMap<String, X509Certificate> certs = new TreeMap<>();
        try (Stream<Path> files = Files.list(data.resolve("certs"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                String name = f.getFileName().toString();
                certs.put(name.substring(0, name.length() - 4), certificate(Files.readAllBytes(f)));
            }
        }
        return certs;
    }

    /** name (its last element only) in the data folder's dir. */
    Path in(String dir, String name) {
        return data.resolve(dir).resolve(Path.of(name).getFileName());
    }

    static X509Certificate certificate(byte[] bytes) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(bytes));
    }

    /** The fields of a url-encoded form; a field sent without a value is absent. */
    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                fields.put(URLDecoder.decode(kv[0], UTF_8), URLDecoder.decode(kv[1], UTF_8));
            }
        }
        return fields;
    }

    static final Pattern NAME = Pattern.compile("; name=\"([^\"]*)\"");
    static final Pattern FILENAME = Pattern.compile("; filename=\"([^\"]*)\"");

    /** The parts of a multipart/form-data body by name (bytes kept as ISO-8859-1 chars). */
    static Map<String, Part> multipart(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String delim = "\r\n--" + type.substring(type.indexOf("boundary=") + 9);
        // the first delimiter has no line break before it
        String body = "\r\n" + new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
        Map<String, Part> parts = new HashMap<>();
        int at = body.indexOf(delim);
        while (body.charAt(at + delim.length()) != '-') {
            int start = at + delim.length() + 2;
            int head = body.indexOf("\r\n\r\n", start);
            int next = body.indexOf(delim, head);
            Matcher name = NAME.matcher(body.substring(start, head));
            Matcher file = FILENAME.matcher(body.substring(start, head));
            name.find();
            parts.put(name.group(1), new Part(file.find() ? file.group(1) : null,
                    body.substring(head + 4, next).getBytes(ISO_8859_1)));
            at = next;
        }
        return parts;
    }

    static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
