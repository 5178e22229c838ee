package norvonix.sign;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/** Certificates, key stores and CRLs made by the tests, and the stand-ins that the tests reach. */
final class TestPki {

    static final Path PKI = Paths.get("stubs/pki");
    /**
     * Class initialisation generates both pairs, so the first use of TestPki costs two 2048-bit
     * RSA key generations.
     */
    static final KeyPair CA_KEYS = keys();
    static final KeyPair USER_KEYS = keys();
    /**
     * Milliseconds in a day, 86,400,000, as a long, so daysLeft * DAY is computed in long
     * arithmetic: 30 days is 2,592,000,000, past the int range.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Read and written only inside the synchronized caServer(), so concurrent tests see one
     * consistent value.
     */
    private static boolean caServer;

    static KeyPair keys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            // Wrapped unchecked so keys() can initialise the static fields; a failure here
            // surfaces as ExceptionInInitializerError.
            throw new IllegalStateException(e);
        }
    }

    /**
     * A certificate valid until daysLeft from now; issuer null makes it self-issued. Extensions go
     * as OID, value pairs, or arrays of them.
     */
    static X509Certificate certificate(String subject, X500Principal issuer, long serial, int daysLeft,
            KeyPair subjectKeys, KeyPair issuerKeys, Object... extensions) throws Exception {
        return certificate(subject, issuer, BigInteger.valueOf(serial), daysLeft, subjectKeys, issuerKeys, extensions);
    }

    static X509Certificate certificate(String subject, X500Principal issuer, BigInteger serial, int daysLeft,
            KeyPair subjectKeys, KeyPair issuerKeys, Object... extensions) throws Exception {
        // With issuer null this name is also the issuer, but the signature still uses issuerKeys,
        // so a truly self-signed certificate needs issuerKeys equal to subjectKeys.
        X500Principal name = new X500Principal(subject);
        long now = System.currentTimeMillis();
        // Validity starts two days back and ends daysLeft days ahead; daysLeft -1 gives a
        // certificate valid from two days ago that expired yesterday.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer == null ? name : issuer,
                serial, new Date(now - 2 * DAY), new Date(now + daysLeft * DAY), name, subjectKeys.getPublic());
        List<Object> pairs = new ArrayList<>();
        // Flattens one level: an Object[] argument such as keyIds(...) or UtilTest's POLICIES is
        // spliced in element by element, anything else is added as one item.
        for (Object extension : extensions) {
            pairs.addAll(extension instanceof Object[] ? Arrays.asList((Object[]) extension) : Arrays.asList(extension));
        }
        // Items pair up as OID then value, all non-critical; an odd count fails with
        // IndexOutOfBoundsException on get(i + 1), and a wrong type with ClassCastException.
        for (int i = 0; i < pairs.size(); i += 2) {
            builder.addExtension((ASN1ObjectIdentifier) pairs.get(i), false, (ASN1Encodable) pairs.get(i + 1));
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())));
    }

    /**
     * Two OID, value pairs in one array, meant to be passed as a single extensions argument that
     * certificate() flattens.
     */
    static Object[] keyIds(KeyPair subjectKeys, KeyPair issuerKeys) throws Exception {
        return new Object[]{X509Extension.subjectKeyIdentifier, new SubjectKeyIdentifier(keyId(subjectKeys)),
                X509Extension.authorityKeyIdentifier, new AuthorityKeyIdentifier(keyId(issuerKeys))};
    }

    private static byte[] keyId(KeyPair keys) throws Exception {
        // The key identifier is the SHA-1 digest of the whole encoded public key, giving 20 bytes.
        return MessageDigest.getInstance("SHA-1").digest(keys.getPublic().getEncoded());
    }

    static AuthorityInformationAccess caIssuers(String url) {
        return new AuthorityInformationAccess(AccessDescription.id_ad_caIssuers,
                new GeneralName(GeneralName.uniformResourceIdentifier, url));
    }

    /** One distribution point naming each URL, in that order. */
    static CRLDistPoint crlPoint(String... urls) {
        GeneralName[] names = new GeneralName[urls.length];
        for (int i = 0; i < urls.length; i++) {
            names[i] = new GeneralName(GeneralName.uniformResourceIdentifier, urls[i]);
        }
        // All URLs become names of a single distribution point, with no reasons and no CRL issuer.
        return new CRLDistPoint(new DistributionPoint[]{new DistributionPoint(new DistributionPointName(
                new GeneralNames(names)), null, null)});
    }

    static X509CRL crl(X500Principal issuer, int number) throws Exception {
        // The issuer is re-parsed from its DER encoding; thisUpdate is now, no nextUpdate is set
        // and no certificate is listed as revoked.
        X509v2CRLBuilder builder = new X509v2CRLBuilder(X500Name.getInstance(issuer.getEncoded()), new Date());
        builder.addExtension(X509Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(number)));
        // Always signed with CA_KEYS, whatever issuer name is passed.
        return new JcaX509CRLConverter().getCRL(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(CA_KEYS.getPrivate())));
    }

    /** A PKCS12 store holding a key entry for each alias, certificate pair, in that order. */
    static KeyStore keyStore(Object... aliasCertificatePairs) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with null stream and password initialises an empty store, which setKeyEntry
        // needs first.
        store.load(null, null);
        for (int i = 0; i < aliasCertificatePairs.length; i += 2) {
            // Every entry gets the same USER_KEYS private key, password "pw" and a one-certificate
            // chain; a repeated alias replaces the earlier entry.
            store.setKeyEntry((String) aliasCertificatePairs[i], USER_KEYS.getPrivate(), "pw".toCharArray(),
                    new Certificate[]{(Certificate) aliasCertificatePairs[i + 1]});
        }
        return store;
    }

    /** A certificate of the stand-in PKI that stubs/setup-token.sh made. */
    static X509Certificate pkiCertificate(String file) throws Exception {
        try (InputStream in = Files.newInputStream(PKI.resolve(file))) {
            // The file is resolved under PKI; try-with-resources closes the stream even when
            // parsing fails.
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /** Starts the CA server stand-in on localhost:8089 unless it runs already. */
    static synchronized void caServer() throws Exception {
        if (!caServer) {
            try {
                stubs.CaServer.start(PKI, 8089);
            } catch (BindException alreadyRunning) {
                System.out.println("CA server already running");
            }
            // Set even after a BindException, so later calls never retry for the life of the JVM.
            caServer = true;
        }
    }
}
