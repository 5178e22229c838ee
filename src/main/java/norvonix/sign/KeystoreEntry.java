/*
 * Wraps one keystore alias for signing. The constructors load the alias's certificate, build its
 * chain by asking OcspHelper for successive issuers, and record the keystore's provider. The
 * private key is supplied separately through setPrivateKey. isReady reports whether the key,
 * certificate, chain and provider are all present, and both constructors run the same
 * chain-building code.
 */
package norvonix.sign;

import org.bouncycastle.asn1.x509.X509Name;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KeystoreEntry {

	private String alias = null;
	private PrivateKey privateKey = null;
	private X509Certificate certificate = null;
	/**
	 * Ordered from the alias's certificate upward. Stays null if getCertificate threw a
	 * KeyStoreException.
	 */
	private Certificate[] certificateChain = null;
	private Provider provider = null;

	public KeystoreEntry(KeyStore loadedKeystore, String alias) {
		this.alias = alias;
		try {
						
			// A KeyStoreException here skips everything else, leaving chain and provider null so
			// isReady is false.
			this.certificate = (X509Certificate) loadedKeystore.getCertificate(alias);
                        
        // Appending certificate chain
        
        ArrayList<X509Certificate> certificatesChain = new ArrayList<X509Certificate>();
        
        OcspHelper OH = new OcspHelper();
        X509Certificate parentCert = null;
        X509Certificate node = null;
        do {
            if(parentCert != null) node = parentCert;
            else node = certificate;
            certificatesChain.add(node);
            
            String aki = "";
            String ski = "";
            
            // get the next node
            parentCert = OH.getIssuerCertificate(node);
            
            try {
                // get the AKI and SKI
                aki = OH.extractAKI(parentCert);
                ski = OH.extractSKI(parentCert);
                if(aki == null || aki.equals(ski)) {
                    // add the root
                    certificatesChain.add(parentCert);
                    parentCert = null;
                    break;
                }
            }
            catch(Exception e){
                System.out.println("Exception " +e);
            }
            
        } while (parentCert != null);
        String commonNameOfCertificate;
        
        // Logging only: prints each chain member's first CN value, or a placeholder when the
        // subject has none.
        for(int i=0; i< certificatesChain.size(); i++) {
            X509Name x509NameObj = new X509Name(certificatesChain.get(i).getSubjectDN().getName());
            commonNameOfCertificate = x509NameObj.getValues(X509Name.CN).size()   > 0 ? x509NameObj.getValues(X509Name.CN).get(0).toString(): "Could not be retrieved";
            System.out.println("Certificate common name is :" +commonNameOfCertificate);
            
        }
        System.out.println("certificate length  :" +certificatesChain.size());
        // node is the last certificate added at the top of the loop, not the root appended at the
        // break.
        System.out.println("Certificate ln no 93:" +node.getSubjectDN());
        

        // Reached only when no KeyStoreException occurred, so chain and provider are set together.
        this.certificateChain = certificatesChain.toArray(new Certificate[0]);
        this.provider=loadedKeystore.getProvider();
        return;
		
		} catch (KeyStoreException ex) {
			Logger.getLogger(KeystoreEntry.class.getName()).log(Level.SEVERE,
					null, ex);
			
		}
	}

	/**
	 * Builds the entry exactly as the two-argument constructor does.
	 */
	public KeystoreEntry(KeyStore loadedKeystore, String alias, String macStore) {
		this.alias = alias;
		 try {
			 
	            
	            this.certificate = (X509Certificate) loadedKeystore.getCertificate(alias);
	            
	        // Appending certificate chain
	            
	            ArrayList<X509Certificate> certificatesChain = new ArrayList<X509Certificate>();
	            
	            OcspHelper OH = new OcspHelper();
	            X509Certificate parentCert = null;
	            X509Certificate node = null;
	            do {
	                if(parentCert != null) node = parentCert;
	                else node = certificate;
	                certificatesChain.add(node);
	                
	                String aki = "";
	                String ski = "";
	                
	                // get the next node
	                parentCert = OH.getIssuerCertificate(node);
	                
	                try {
	                    // get the AKI and SKI
	                    aki = OH.extractAKI(parentCert);
	                    ski = OH.extractSKI(parentCert);
	                    if(aki == null || aki.equals(ski)) {
	                        // add the root
	                        certificatesChain.add(parentCert);
	                        parentCert = null;
	                        break;
	                    }
	                }
	                catch(Exception e){
	                    System.out.println("Exception " +e);
	                }
	                
	            } while (parentCert != null);
	            String commonNameOfCertificate;
	            
	            for(int i=0; i< certificatesChain.size(); i++) {
	                X509Name x509NameObj = new X509Name(certificatesChain.get(i).getSubjectDN().getName());
	                commonNameOfCertificate = x509NameObj.getValues(X509Name.CN).size()   > 0 ? x509NameObj.getValues(X509Name.CN).get(0).toString(): "Could not be retrieved";
	                System.out.println("Certificate common name is :" +commonNameOfCertificate);
	                
	            }
	            System.out.println("certificate length  :" +certificatesChain.size());
	            System.out.println("Certificate ln no 93:" +node.getSubjectDN());
	            

	            this.certificateChain = certificatesChain.toArray(new Certificate[0]);
	            this.provider=loadedKeystore.getProvider();
	            return;
			
			} catch (KeyStoreException ex) {
				Logger.getLogger(KeystoreEntry.class.getName()).log(Level.SEVERE,
						null, ex);
				
			}
		
	}

	public String getAlias() {
		return alias;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public Certificate[] getCertificateChain() {
		return this.certificateChain;
	}

	public Provider getProvider() {
		return this.provider;
	}

	/**
	 * Null until setPrivateKey is called; neither constructor sets it.
	 */
	public PrivateKey getPrivateKey() {
		return this.privateKey;
	}

	public void setPrivateKey(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	/**
	 * True only once a private key has been set and the constructor finished without a
	 * KeyStoreException.
	 */
	public boolean isReady() {
		return this.privateKey !=null && this.certificate!=null && this.certificateChain!=null && this.provider!=null;
	}

}
