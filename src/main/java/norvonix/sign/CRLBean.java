/*
 * Holds one cached CRL entry: the CRL, the issuer principal it is keyed by, the address it came
 * from and a timestamp. CrlRepository stores these in its map by issuer and compares lastUpdated
 * when merging a batch.
 */
package norvonix.sign;

import java.net.URI;
import java.security.cert.X509CRL;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

public class CRLBean {

	private URI crlURI;
	private X509CRL x509crl;
	private X500Principal issuerPrincipal;
	/**
	 * CrlRepository.update calls before on this value, so it must be set on any bean merged there.
	 */
	private Date lastUpdated;

	public URI getCrlURI() {
		return crlURI;
	}

	public void setCrlURI(URI crlURI) {
		this.crlURI = crlURI;
	}

	public X509CRL getX509crl() {
		return x509crl;
	}

	public void setX509crl(X509CRL x509crl) {
		this.x509crl = x509crl;
	}

	public Date getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public X500Principal getIssuerPrincipal() {
		return issuerPrincipal;
	}

	public void setIssuerPrincipal(X500Principal issuerPrincipal) {
		this.issuerPrincipal = issuerPrincipal;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

		builder.append("CRLBean [crlURI=");
		builder.append(crlURI);
		builder.append(", x509crl=");
		builder.append(x509crl);
		builder.append(", issuerPrincipal=");
		builder.append(issuerPrincipal);
		builder.append(", lastUpdated=");
		builder.append(lastUpdated);
		builder.append("]");

		return builder.toString();
	}

}
