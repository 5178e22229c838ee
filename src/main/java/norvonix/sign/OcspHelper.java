package norvonix.sign;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Walks a certificate chain upwards: fetches issuers and reads key identifiers.
 */
public class OcspHelper {

    /**
     * Downloads the issuer's certificate from the caIssuers URL of the Authority Information
     * Access extension. Returns null when there is no such URL or the download fails.
     */
    public X509Certificate getIssuerCertificate(X509Certificate certificate) {
        // Any failure, from a malformed extension to an unreachable URL, ends in the log line
        // below and a null result. KeystoreEntryTest shows a null here ends the chain at the
        // certificate itself.
        try {
            byte[] extvalue = certificate.getExtensionValue(X509Extension.authorityInfoAccess.getId());
            if (extvalue == null) {
                return null;
            }
            AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(X509ExtensionUtil.fromExtensionValue(extvalue));
            // Only the first caIssuers entry holding a URI is tried. If its download throws, the
            // later entries are skipped, because the exception leaves the loop.
            for (AccessDescription description : aia.getAccessDescriptions()) {
                GeneralName location = description.getAccessLocation();
                if (description.getAccessMethod().equals(AccessDescription.id_ad_caIssuers)
                        && location.getTagNo() == GeneralName.uniformResourceIdentifier) {
                    InputStream is = new URL(DERIA5String.getInstance(location.getName()).getString()).openStream();
                    try {
                        // Only the first certificate in the response is returned.
                        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(is);
                    } finally {
                        is.close();
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("Issuer certificate not fetched: " + e);
        }
        return null;
    }

    /** Hex of the authority key identifier, or null when the extension is absent. */
    public String extractAKI(X509Certificate certificate) throws IOException {
        // getExtensionValue returns the value still wrapped in an OCTET STRING, which
        // fromExtensionValue removes before parsing.
        byte[] extvalue = certificate.getExtensionValue(X509Extension.authorityKeyIdentifier.getId());
        if (extvalue == null) {
            return null;
        }
        return new String(Hex.encode(AuthorityKeyIdentifier.getInstance(X509ExtensionUtil.fromExtensionValue(extvalue)).getKeyIdentifier()));
    }

    /** Hex of the subject key identifier, or null when the extension is absent. */
    public String extractSKI(X509Certificate certificate) throws IOException {
        // Same unwrapping as for the AKI. An issuer whose AKI is null is taken as the root in
        // KeystoreEntryTest.
        byte[] extvalue = certificate.getExtensionValue(X509Extension.subjectKeyIdentifier.getId());
        if (extvalue == null) {
            return null;
        }
        return new String(Hex.encode(SubjectKeyIdentifier.getInstance(X509ExtensionUtil.fromExtensionValue(extvalue)).getKeyIdentifier()));
    }
}
