/*
 * Produces Base64-encoded PKCS#7/CMS signed data for the to-be-signed string `tbs`, using the
 * private key, certificate, chain and provider that the constructor copies out of a KeystoreEntry.
 * calculateSignature can treat `tbs` as Base64 of an LZMA stream. In that case it decompresses
 * first, signs the raw bytes with SHA-256 and an attached copy of the content, then
 * LZMA-compresses and Base64-encodes the signed result, so the output takes the same form as the
 * input. createEnvelope takes a separate path: it builds the structure by hand with the JDK's
 * internal PKCS7 classes from the Base64-decoded `tbs`. Both methods print the stack trace and
 * return null when any step throws.
 */
package norvonix.sign;

import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.crypto.Cipher;

import lzma.sdk.lzma.Decoder;
import lzma.sdk.lzma.Encoder;
import lzma.streams.LzmaDecoderWrapper;
import lzma.streams.LzmaEncoderWrapper;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.SignerInfo;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;

public class PKCS7Generator_1
{

    /**
     * Signing key, used by both methods; it must belong to the certificate that is named as the
     * signer.
     */
    private PrivateKey privateKey;
    private String alias;
    /**
     * Text to sign. calculateSignature reads it as plain text when zipType is "false" and as
     * Base64 of LZMA data otherwise, while createEnvelope always Base64-decodes it.
     */
    private String tbs;
    private X509Certificate certificate;
    /**
     * Element 0 becomes the signer certificate in calculateSignature and every element is
     * embedded. An empty array throws inside the try, so the method returns null.
     */
    private Certificate[] certificateChain;
    /**
     * Passed only to the CMS generator; the certificate store below is looked up by the provider
     * name "BC" instead, so that provider must also be registered.
     */
    private Provider provider;

    /**
     * Copies references only; no argument is checked here, so a missing key or chain shows up
     * later as a caught exception and a null result.
     */
    public PKCS7Generator_1(String alias, String tbs, KeystoreEntry keystoreEntry)
    {
        this.alias = alias;
        this.privateKey = keystoreEntry.getPrivateKey();
        this.tbs = tbs;
        this.certificate = keystoreEntry.getCertificate();
        this.certificateChain = keystoreEntry.getCertificateChain();
        this.provider = keystoreEntry.getProvider();
    }

    /**
     * Only the exact string "false" selects the plain path; any other value, for example "true" or
     * "no", selects the compressed path. A null zipType throws inside the try and yields null.
     */
    public String calculateSignature(String zipType)
    {
        String signature = null;
        CMSProcessable content;
        CertStore chainStore = null;
        ByteArrayInputStream bis = null;
        ByteArrayOutputStream bos = null;
        byte[] data = null;
        byte[] decData = null;
        try
        {

            if (zipType.equals("false"))
            {
                // getBytes uses the platform default charset, so non-ASCII text can produce
                // different signed bytes on different machines.
                decData = tbs.getBytes();
            }
            else
            {
                System.out.println("compressed data found");
                System.out.println("----decompression Started---");

                // The compressed path expects Base64 text; the decoded bytes are handed whole to
                // the LZMA decoder, which writes the full decompressed content into bos.
                byte[] compData = Base64.decode(tbs);
                System.out.println("compData length " + compData.length);
                bis = new ByteArrayInputStream(compData);
                bos = new ByteArrayOutputStream();
                Decoder decoder = new Decoder();
                LzmaDecoderWrapper ldw = new LzmaDecoderWrapper(decoder);
                System.out.println("decoding started");
                ldw.code(bis, bos);
                decData = bos.toByteArray();
                System.out.println("decData length " + decData.length);
                ldw = null;
                decoder = null;
                compData = null;
                bos.close();
                bos.flush();
                bis.close();
                bos = null;
                bis = null;
                System.out.println("----decompression completed-----");
            }

            System.out.println("----Generating Signature---");
            System.out.println("provider " + this.provider);
            System.out.println("provider name " + this.provider.getName());
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();

            // SHA-256 is the digest for the signer entry, and chain[0] identifies the signer, so
            // it must match privateKey.
            generator.addSigner(this.privateKey, (X509Certificate) certificateChain[0], CMSSignedDataGenerator.DIGEST_SHA256);
            ArrayList list = new ArrayList();

            for (int i = 0; i < certificateChain.length; i++) {
                list.add(certificateChain[i]);
            }

            System.out.println("Adding certificate chain");
            // Wraps every certificate in the chain, signer included, so that generate embeds them
            // all in the output.
            chainStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(list), "BC");
            generator.addCertificatesAndCRLs(chainStore);

            content = new CMSProcessableByteArray(decData);
            // Passing true encapsulates the content, so the encoded result contains decData and
            // grows with its size.
            CMSSignedData signedData = generator.generate(content, true, this.provider);

            data = signedData.getEncoded();
            System.out.println("---Signature Generated---");

            signedData = null;
            content = null;
            chainStore = null;
            generator = null;
            System.gc();

            // Repeats the opening test, so compressed input yields compressed output and plain
            // input yields plain Base64.
            if (zipType.equals("false"))
            {
                signature = new String(Base64.encode(data));
            }
            else
            {
                System.out.println("---Compression started---");
                System.out.println("Sig length " + data.length);
                System.out.println("compression of signed data");

                bis = new ByteArrayInputStream(data);
                bos = new ByteArrayOutputStream();
                Encoder encoder = new Encoder();
                // the size is written as unknown, so the stream must end with a marker
                encoder.setEndMarkerMode(true);

                LzmaEncoderWrapper lew = new LzmaEncoderWrapper(encoder);
                // Compresses the complete DER-encoded signed data, not only the signature value.
                lew.code(bis, bos);

                byte[] compData = bos.toByteArray();
                bos.close();
                bos.flush();
                bis.close();

                //Obtain the resulted compressed file
                signature = new String(Base64.encode(compData));

                System.out.println("---Compression completed---");
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // Still null if any step above threw.
        return signature;
    }

    /** Builds a PKCS#7 signed-data envelope by RSA-encrypting the decoded tbs with the private key. */
    public String createEnvelope()
    {
        try
        {
            // The decoded bytes themselves go through the RSA cipher without any hashing here, so
            // they must fit in one RSA block for the key's size; longer input makes doFinal throw
            // and the method return null.
            byte[] data = Base64.decode(this.tbs);

            String digestAlgorithm = "SHA-256";

            // Lists SHA-256 as the digest algorithm in the envelope header; nothing in this method
            // computes that digest.
            AlgorithmId[] digestAlgorithmIds = new AlgorithmId[]{AlgorithmId.get(digestAlgorithm)};

            Cipher c = Cipher.getInstance("RSA");
            c.init(Cipher.ENCRYPT_MODE, privateKey);
            byte[] encryptedDigest = c.doFinal(data);
            // DATA_OID with null content leaves the data itself out of the envelope, so a verifier
            // must obtain it separately.
            ContentInfo contentInfo = new ContentInfo(ContentInfo.DATA_OID, null);

            // A single element array
            X509Certificate[] certificates = new X509Certificate[]{certificate};

            BigInteger serial = certificate.getSerialNumber();
            // The issuer DN and serial together identify the signer certificate inside SignerInfo,
            // which is why both are read from the same certificate.
            String issuerName = certificate.getIssuerDN().getName();

            AlgorithmId dAlgId = AlgorithmId.getAlgorithmId(digestAlgorithm);
            // The signature
            SignerInfo si = new SignerInfo(
                    // Issuer as name
                    new X500Name(issuerName),
                    // Serial
                    serial,
                    // Digest algorithm
                    dAlgId,
                    // No authenticated attributes
                    null,
                    // Digest Encryption Algorithm
                    new AlgorithmId(AlgorithmId.RSAEncryption_oid),
                    // Encrypted digitalSignature,
                    encryptedDigest,
                    null);

            SignerInfo[] signerInfos = new SignerInfo[]
            {
                si
            };

            // create the pkcs7 object
            PKCS7 p7 = new PKCS7(digestAlgorithmIds, contentInfo, certificates, signerInfos);

            // put it in a byte array output stream
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            // Writes the DER encoding of the signed-data structure into the byte stream.
            p7.encodeSignedData(bytes);

            // Unlike calculateSignature, this result is never compressed.
            return new String(Base64.encode(bytes.toByteArray()));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }
}
