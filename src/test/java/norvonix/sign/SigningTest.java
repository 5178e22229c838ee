/*
 * Logs into the token once before all tests and keeps the first listed key entry and its
 * certificate; every test signs with that entry and verifies with Bouncy Castle. The tests cover
 * attached CMS signatures, plain and LZMA-compressed, and an envelope whose signature value is
 * checked by raw RSA decryption. They also cover LTV signatures over a Base64 SHA-256 hash, with
 * and without the time-stamp and revocation attributes, and the failure strings signHash returns.
 * The helpers verify the first signer and compress or expand LZMA data with an end marker.
 */
package norvonix.sign;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;

import lzma.sdk.lzma.Decoder;
import lzma.sdk.lzma.Encoder;
import lzma.streams.LzmaDecoderWrapper;
import lzma.streams.LzmaEncoderWrapper;

/** Signing with the token's key, as a caller does after LinuxStore's login. */
class SigningTest {

    /**
     * These are the keys looked up in the signed and unsigned attribute tables below.
     */
    private static final ASN1ObjectIdentifier REVOCATION_INFO = new ASN1ObjectIdentifier("1.2.840.113583.1.1.8");
    private static final ASN1ObjectIdentifier TIME_STAMP = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.14");
    private static final byte[] DOCUMENT = "%PDF-1.4 a document to sign".getBytes();
    private static KeystoreEntry entry;
    private static X509Certificate signer;

    @BeforeAll
    static void login() throws Exception {
        // Registering BC comes first, because verified and the RSA cipher ask for the provider by
        // the name "BC".
        Security.addProvider(new BouncyCastleProvider());
        TestPki.caServer();
        LinuxStore store = new LinuxStore();
        assertEquals("success", store.init("1234".toCharArray()));
        entry = store.getKeyStoreEntry(store.getTableEntries("", true, null, null, "0").getAliases().get(0));
        // The token's provider is added to the JCA list, as the example caller does.
        Security.addProvider(entry.getProvider());
        signer = entry.getCertificate();
    }

    private static SignerInformation verified(CMSSignedData signedData) throws Exception {
        // Takes the first signer only and asserts that its signature verifies against the token's
        // certificate.
        SignerInformation info = (SignerInformation) signedData.getSignerInfos().getSigners().iterator().next();
        assertTrue(info.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(signer)));
        return info;
    }

    private static byte[] lzma(byte[] data, boolean compress) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (compress) {
            Encoder encoder = new Encoder();
            // End-marker mode lets the decoder find the end of the stream without being told the
            // data length.
            encoder.setEndMarkerMode(true);
            new LzmaEncoderWrapper(encoder).code(new ByteArrayInputStream(data), out);
        } else {
            new LzmaDecoderWrapper(new Decoder()).code(new ByteArrayInputStream(data), out);
        }
        return out.toByteArray();
    }

    @Test
    void cmsSignatureIsAttachedPlainOrLzma() throws Exception {
        String plain = new PKCS7Generator_1("signer", "text to sign", entry).calculateSignature("false");
        CMSSignedData signedData = new CMSSignedData(Base64.decode(plain));
        // The digest algorithm OID is pinned, so a change of digest in PKCS7Generator_1 fails
        // here.
        assertEquals("2.16.840.1.101.3.4.2.1", verified(signedData).getDigestAlgOID());
        // The signature is attached: the signed text itself sits inside the CMS structure.
        assertArrayEquals("text to sign".getBytes(), (byte[]) signedData.getSignedContent().getContent());

        // With "true", the input is Base64 of LZMA data and the output is Base64 of
        // LZMA-compressed CMS. The signed content is the expanded text, as the final assertion
        // shows.
        String tbs = new String(Base64.encode(lzma("compressed text".getBytes(), true)));
        String compressed = new PKCS7Generator_1("signer", tbs, entry).calculateSignature("true");
        CMSSignedData unpacked = new CMSSignedData(lzma(Base64.decode(compressed), false));
        verified(unpacked);
        assertArrayEquals("compressed text".getBytes(), (byte[]) unpacked.getSignedContent().getContent());
    }

    @Test
    void envelopeHoldsTheRsaEncryptedValue() throws Exception {
        byte[] value = MessageDigest.getInstance("SHA-256").digest(DOCUMENT);
        String envelope = new PKCS7Generator_1("signer", new String(Base64.encode(value)), entry).createEnvelope();

        SignerInformation info = (SignerInformation) new CMSSignedData(Base64.decode(envelope)).getSignerInfos().getSigners().iterator().next();
        // PKCS#1 decryption with the public key returns exactly the digest. The envelope therefore
        // signs the given value directly, with no DigestInfo around it.
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
        rsa.init(Cipher.DECRYPT_MODE, signer.getPublicKey());
        assertArrayEquals(value, rsa.doFinal(info.getSignature()));
    }

    @Test
    void ltvSignatureHoldsTimeStampAndCrl() throws Exception {
        String hash = new String(Base64.encode(MessageDigest.getInstance("SHA-256").digest(DOCUMENT)));
        LTVPKCS7Generetor generator = new LTVPKCS7Generetor();

        String ltv = generator.signHash(entry.getCertificateChain(), entry.getProvider(), hash, entry.getPrivateKey(),
                "http://localhost:8089/tsa", "", "", "true");
        // The LTV signature is detached, so the document must be supplied to verify it; the hash
        // was taken over that same document.
        SignerInformation info = verified(new CMSSignedData(new CMSProcessableByteArray(DOCUMENT), Base64.decode(ltv)));
        Attribute stamp = info.getUnsignedAttributes().get(TIME_STAMP);
        // The time-stamp token is the first value of that unsigned attribute, parsed again as CMS.
        TimeStampToken token = new TimeStampToken(new CMSSignedData(stamp.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded()));
        // The token's signer serial must match the serial of the local TSA's certificate.
        assertEquals(new BigInteger("5A17C0DE02", 16), token.getSID().getSerialNumber());
        byte[] revocation = info.getSignedAttributes().get(REVOCATION_INFO).getEncoded();
        byte[] crl = Files.readAllBytes(TestPki.PKI.resolve("root.crl"));
        // ISO-8859-1 maps each byte to one char, so contains performs a byte-sequence search for
        // the root CRL inside the revocation attribute.
        assertTrue(new String(revocation, ISO_8859_1).contains(new String(crl, ISO_8859_1)));

        // With both the TSA argument and the last flag set to "false", the result carries no time
        // stamp and no revocation attribute.
        String plain = generator.signHash(entry.getCertificateChain(), entry.getProvider(), hash, entry.getPrivateKey(), "false", "", "", "false");
        SignerInformation plainInfo = verified(new CMSSignedData(new CMSProcessableByteArray(DOCUMENT), Base64.decode(plain)));
        AttributeTable unsigned = plainInfo.getUnsignedAttributes();
        // The unsigned table may be absent altogether, hence the null check before the lookup.
        assertTrue(unsigned == null || unsigned.get(TIME_STAMP) == null);
        assertNull(plainInfo.getSignedAttributes().get(REVOCATION_INFO));
    }

    @Test
    void ltvFailsWithoutChainOrCrl() throws Exception {
        String hash = new String(Base64.encode(new byte[32]));
        // A self-signed certificate whose only CRL distribution point returns no CRL from the
        // server.
        X509Certificate unreachableCrl = TestPki.certificate("CN=Unreachable CRL", null, 9, 30, TestPki.USER_KEYS, TestPki.USER_KEYS,
                org.bouncycastle.asn1.x509.X509Extension.cRLDistributionPoints, TestPki.crlPoint("http://localhost:8089/missing.crl"));
        LTVPKCS7Generetor generator = new LTVPKCS7Generetor();

        // An empty chain gives this message.
        assertEquals("failure - Insufficient certificate chain",
                generator.signHash(new Certificate[0], entry.getProvider(), hash, entry.getPrivateKey(), "false", "", "", "true"));
        // A one-certificate chain gets past the chain check, but the failed CRL download produces
        // this message instead.
        assertEquals("failure - Unable to download the CRL",
                generator.signHash(new Certificate[]{unreachableCrl}, entry.getProvider(), hash, entry.getPrivateKey(), "false", "", "", "true"));
    }
}
