/*
 * Stand-in for the certificate authority's web server: on localhost:8089 it serves the test PKI's
 * files by name (root.cer for caIssuers, root.crl for the CRL distribution point) and answers
 * RFC 3161 time-stamp requests on /tsa, signed with the test TSA key that stubs/setup-token.sh
 * makes. Requests that arrive with an absolute URI, as a proxy receives them, are answered by
 * their path, so it also stands in for an HTTP proxy.
 * Run: java -cp <test classpath> stubs.CaServer [pki folder] [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class CaServer {

    /** Requests answered so far, by path. */
    public static final java.util.Map<String, AtomicInteger> HITS = new java.util.concurrent.ConcurrentHashMap<>();

    public static HttpServer start(Path pki, int port) throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        PrivateKey tsaKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(pki.resolve("tsa.p8"))));
        X509Certificate tsaCert;
        try (InputStream in = Files.newInputStream(pki.resolve("tsa.cer"))) {
            tsaCert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            HITS.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            try {
                if (path.equals("/tsa")) {
                    TimeStampRequest request = new TimeStampRequest(exchange.getRequestBody().readAllBytes());
                    TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(tsaKey, tsaCert, TSPAlgorithms.SHA256.getId(), "1.2.3.4.1");
                    tokens.setCertificatesAndCRLs(CertStore.getInstance("Collection",
                            new CollectionCertStoreParameters(Collections.singleton(tsaCert)), "BC"));
                    // The serial is the current time in milliseconds, so two replies in the same
                    // millisecond share one; RFC 3161 requires each token's serial to be unique.
                    byte[] reply = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED)
                            .generate(request, BigInteger.valueOf(System.currentTimeMillis()), new Date(), "BC").getEncoded();
                    send(exchange, 200, "application/timestamp-reply", reply);
                    return;
                }
                Path file = pki.resolve(Paths.get(path).getFileName().toString());
                if (Files.isRegularFile(file)) {
                    send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
                } else {
                    send(exchange, 404, "text/plain", "not found".getBytes());
                }
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes());
            }
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        Path pki = Paths.get(args.length > 0 ? args[0] : "stubs/pki");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        start(pki, port);
        System.out.println("CA server on http://localhost:" + port + "/ serving " + pki.toAbsolutePath());
    }
}
