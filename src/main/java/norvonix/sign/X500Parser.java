package norvonix.sign;

import org.bouncycastle.asn1.x509.X509Name;

import javax.security.auth.x500.X500Principal;

/**
 * Reads the parts of an X.500 name.
 */
public class X500Parser {

    private X500Principal principal;

    public X500Parser(X500Principal principal) {
        this.principal = principal;
    }

    /** The common name, or "" when the name has none. */
    public String getCN() {
        // getName gives the RFC 2253 form, which X509Name parses.
        X509Name x509Name = new X509Name(principal.getName());
        // When a name has several CNs, only the first is returned.
        return x509Name.getValues(X509Name.CN).size() > 0 ? x509Name.getValues(X509Name.CN).get(0).toString() : "";
    }
}
