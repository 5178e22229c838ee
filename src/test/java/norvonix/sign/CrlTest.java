/*
 * Tests CRL fetching against the CA server that TestPki.caServer starts on localhost:8089. The
 * tests cover DownloadCRL's choice between Base64 and "failure", CrlRepository's caching per
 * certificate, skipping host-less distribution points, reaching the server through a proxy, and
 * preloading and updating from CRLBean lists. The shared setup loads the signer certificate once,
 * and its issuer serves as the root principal in every test.
 */
package norvonix.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import stubs.CaServer;

/** CRL download and the CRL repository, against the CA server stand-in. */
class CrlTest {

    private static X509Certificate signer;
    private static X500Principal root;

    @BeforeAll
    static void caServer() throws Exception {
        TestPki.caServer();
        signer = TestPki.pkiCertificate("signer.cer");
        root = signer.getIssuerX500Principal();
    }

    /**
     * A path that is absent from HITS counts as zero hits. Callers therefore compare before and
     * after counts, not absolute totals.
     */
    private static int hits(String path) {
        return CaServer.HITS.containsKey(path) ? CaServer.HITS.get(path).get() : 0;
    }

    /**
     * Builds a CRLBean in the form initialize and update accept; lastUpdated is given as
     * milliseconds since the epoch.
     */
    private static CRLBean bean(X500Principal issuer, X509CRL crl, long lastUpdated) {
        CRLBean bean = new CRLBean();
        bean.setIssuerPrincipal(issuer);
        bean.setX509crl(crl);
        bean.setLastUpdated(new Date(lastUpdated));
        return bean;
    }

    @Test
    void downloadGivesBase64OrFailure() throws Exception {
        DownloadCRL download = new DownloadCRL();
        // The expected value is the Base64 of root.crl's raw bytes, so fileUrl returns the body
        // Base64-encoded.
        assertEquals(new String(Base64.encode(Files.readAllBytes(TestPki.PKI.resolve("root.crl")))),
                download.fileUrl("http://localhost:8089/root.crl"));
        assertEquals("failure", download.fileUrl("http://localhost:8089/missing.crl"));
        assertEquals("failure", download.fileUrl("http://localhost:1/root.crl"));
    }

    @Test
    void crlOfACertificateIsFetchedOnceFromItsDistributionPoint() {
        CrlRepository repository = new CrlRepository();
        int before = hits("/root.crl");
        X509CRL crl = repository.findX509CRL(signer);
        assertEquals(root, crl.getIssuerX500Principal());
        // assertSame shows the second lookup returns the cached object. The hit count rising by
        // exactly one shows there was no second download.
        assertSame(crl, repository.findX509CRL(signer));
        assertEquals(before + 1, hits("/root.crl"));
    }

    @Test
    void distributionPointWithoutHostIsPassedOver() throws Exception {
        // The first distribution point is an ldap URL with no host. The CRL still resolves, so the
        // repository moves on to the following http point.
        X509Certificate ldapFirst = TestPki.certificate("CN=Ldap First", root, 12, 30, TestPki.USER_KEYS, TestPki.CA_KEYS,
                X509Extension.cRLDistributionPoints, TestPki.crlPoint("ldap:///CN=Root,O=Norvonix?certificateRevocationList",
                        "http://localhost:8089/root.crl"));
        assertEquals(root, new CrlRepository().findX509CRL(ldapFirst).getIssuerX500Principal());
    }

    @Test
    void unresolvableCrlHostIsReachedThroughTheProxy() throws Exception {
        X509Certificate remote = TestPki.certificate("CN=Remote", root, 11, 30, TestPki.USER_KEYS, TestPki.CA_KEYS,
                X509Extension.cRLDistributionPoints, TestPki.crlPoint("http://crl.invalid/root.crl"));
        // The .invalid top-level domain never resolves, so without a proxy the lookup yields null.
        assertNull(new CrlRepository().findX509CRL(remote));

        CrlRepository proxied = new CrlRepository();
        proxied.setNetworkConfig(new NetworkConfig("localhost", 8089, "user", "secret"));
        // With the proxy set to the local server, the same URL is requested through it, and the
        // root CRL comes back.
        assertEquals(root, proxied.findX509CRL(remote).getIssuerX500Principal());
    }

    @Test
    void initializePreloadsAndUpdateKeepsTheNewerCrl() throws Exception {
        X500Principal other = new X500Principal("CN=Other CA");
        X509CRL cached = TestPki.crl(root, 2);
        X509CRL newer = TestPki.crl(root, 3);
        X509CRL older = TestPki.crl(root, 1);
        CrlRepository repository = new CrlRepository();
        // initialize preloads the map, so findX509CRL(principal, null) answers from memory.
        repository.initialize(Arrays.asList(bean(root, cached, 2000)));
        assertSame(cached, repository.findX509CRL(root, null));

        // An update carrying an older CRL (lastUpdated 1000 against 2000) leaves the cached one in
        // place.
        repository.update(Arrays.asList(bean(root, older, 1000)));
        assertSame(cached, repository.findX509CRL(root, null));
        // A newer CRL for root replaces the cached one. An issuer not yet known is added, even
        // with the older date.
        repository.update(Arrays.asList(bean(root, newer, 3000), bean(other, older, 1000)));
        assertSame(newer, repository.findX509CRL(root, null));
        assertNotNull(repository.getX509CRLMap().get(other));
    }
}
