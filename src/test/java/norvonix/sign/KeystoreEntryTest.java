/*
 * Checks that KeystoreEntry builds an alias's certificate chain by following caIssuers URLs upward
 * until it reaches a root. It also checks that the chain is the certificate alone when no issuer
 * can be fetched. A JDK HttpServer on a free local port serves issuer certificates from the served
 * map and answers 404 for any other path. Each test puts its issuers into that map under its own
 * paths, because the URL is written into the child certificate when the child is built.
 */
package norvonix.sign;

import static norvonix.sign.TestPki.CA_KEYS;
import static norvonix.sign.TestPki.USER_KEYS;
import static norvonix.sign.TestPki.caIssuers;
import static norvonix.sign.TestPki.certificate;
import static norvonix.sign.TestPki.keyIds;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.x509.X509Extension;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/** The chain of a key entry, built upwards through the caIssuers URLs. */
class KeystoreEntryTest {

    /**
     * Maps a request path to DER bytes. The map is shared by all tests, so each test uses distinct
     * paths.
     */
    private static final Map<String, byte[]> served = new HashMap<>();
    private static HttpServer server;
    private static String base;

    @BeforeAll
    static void serveIssuers() throws Exception {
        // Port 0 lets the system pick a free port; base is read back only after the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // A length of -1 tells HttpServer there is no body, so a 404 goes out empty.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void chainRunsFromTheSignerToTheRootFoundByKeyIdentifiers() throws Exception {
        // The root is self-signed: the CA key pair serves as both subject and signer keys, the
        // issuer principal is null, and keyIds is given CA_KEYS for both sides.
        X509Certificate root = certificate("CN=Entry Root CA", null, 1, 100, CA_KEYS, CA_KEYS, keyIds(CA_KEYS, CA_KEYS));
        served.put("/root.cer", root.getEncoded());
        X509Certificate signer = certificate("CN=Entry Signer", root.getSubjectX500Principal(), 2, 100, USER_KEYS, CA_KEYS,
                X509Extension.authorityInfoAccess, caIssuers(base + "/root.cer"));
        KeyStore store = TestPki.keyStore("signer", signer);

        KeystoreEntry entry = new KeystoreEntry(store, "signer");
        assertEquals("signer", entry.getAlias());
        assertEquals(signer, entry.getCertificate());
        // The signer carries only the AIA extension, with no key identifiers, yet the chain still
        // reaches the root in one hop.
        assertArrayEquals(new Certificate[]{signer, root}, entry.getCertificateChain());
        assertSame(store.getProvider(), entry.getProvider());
        // A freshly built entry is not ready; setting the private key is what makes isReady true.
        assertFalse(entry.isReady());
        entry.setPrivateKey(USER_KEYS.getPrivate());
        assertTrue(entry.isReady());

        // The three-argument constructor with "mac" yields the same alias and the same chain.
        KeystoreEntry macEntry = new KeystoreEntry(store, "signer", "mac");
        assertEquals("signer", macEntry.getAlias());
        assertArrayEquals(new Certificate[]{signer, root}, macEntry.getCertificateChain());
    }

    @Test
    void chainPassesAnIntermediateAndTakesAnIssuerWithoutAkiAsRoot() throws Exception {
        KeyPair subKeys = TestPki.keys();
        // This root is built with no extensions at all, so it has no AKI.
        X509Certificate root = certificate("CN=Plain Root CA", null, 3, 100, CA_KEYS, CA_KEYS);
        served.put("/plain-root.cer", root.getEncoded());
        // The intermediate has both key identifiers and an AIA pointing at the plain root, so the
        // walk must go past it.
        X509Certificate sub = certificate("CN=Sub CA", root.getSubjectX500Principal(), 4, 100, subKeys, CA_KEYS,
                X509Extension.authorityInfoAccess, caIssuers(base + "/plain-root.cer"),
                keyIds(subKeys, CA_KEYS));
        served.put("/sub.cer", sub.getEncoded());
        X509Certificate leaf = certificate("CN=Leaf", sub.getSubjectX500Principal(), 5, 100, USER_KEYS, subKeys,
                X509Extension.authorityInfoAccess, caIssuers(base + "/sub.cer"));

        KeystoreEntry entry = new KeystoreEntry(TestPki.keyStore("leaf", leaf), "leaf");
        // The chain runs leaf, then sub, then root: the intermediate is passed, and the root
        // without an AKI ends the chain.
        assertArrayEquals(new Certificate[]{leaf, sub, root}, entry.getCertificateChain());
    }

    @Test
    void chainIsTheCertificateAloneWhenNoIssuerCanBeFetched() throws Exception {
        // Both certificates name an issuer that cannot be reached. One has no AIA at all; the
        // other's URL gets a 404 from the server.
        X509Certificate withoutAia = certificate("CN=No AIA", new X500Principal("CN=Gone CA"), 6, 100, USER_KEYS, CA_KEYS);
        X509Certificate missingIssuer = certificate("CN=Missing Issuer", new X500Principal("CN=Gone CA"), 7, 100,
                USER_KEYS, CA_KEYS, X509Extension.authorityInfoAccess, caIssuers(base + "/absent.cer"));
        KeyStore store = TestPki.keyStore("a", withoutAia, "b", missingIssuer);

        assertArrayEquals(new Certificate[]{withoutAia}, new KeystoreEntry(store, "a").getCertificateChain());
        assertArrayEquals(new Certificate[]{missingIssuer}, new KeystoreEntry(store, "b").getCertificateChain());
    }
}
