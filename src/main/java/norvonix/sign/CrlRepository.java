/*
 * Caches X.509 CRLs keyed by issuer principal and fetches missing ones over HTTP. A lookup by
 * certificate reads the CRL distribution point URI from the certificate. findX509CRL then returns
 * the cached entry for the issuer, or downloads through getCrl, optionally via the proxy in
 * networkConfig, and caches the result if its issuer matches. initialize and update load batches
 * of CRLBean into the same map. update merges into a copy and then swaps the volatile field in one
 * assignment.
 */
package norvonix.sign;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;

public class CrlRepository {    
    private static Properties properties=null;
    private NetworkConfig networkConfig;
    /**
     * Null until the first findX509CRL, initialize or update call creates it. update replaces the
     * reference, while findX509CRL and initialize write into the current map in place.
     */
    private volatile HashMap<X500Principal,CRLBean> crlMap;
    /**
     * Held by update around its merge loop, so concurrent merges do not interleave.
     */
    Object scanLockObject = new Object();
    Object syncLockObject = new Object();
    /**
     * Nothing in this class changes it, so a cache miss with a non-null URI triggers a download.
     */
    private boolean enableOnlineUpdate = true;
  
    public void setNetworkConfig(NetworkConfig networkConfig) {
        this.networkConfig = networkConfig;
    }

    /**
     * A cached entry is returned even when its CRL is null; in that case a supplied URI is only
     * recorded, not fetched.
     */
    public X509CRL findX509CRL(X500Principal x500Principal, URI crlURI){
    	if(crlMap==null){
    		crlMap = new HashMap<X500Principal,CRLBean>();
    	}


    		CRLBean crlBean = crlMap.get(x500Principal);
    		if(crlBean!=null){
    			// Beans loaded through initialize or update may lack a URI, so the first lookup
    			// that supplies one records it on the shared bean.
    			if(crlBean.getCrlURI()==null){
    				crlBean.setCrlURI(crlURI);
    				synchronized(crlMap){
    					crlMap.put(x500Principal, crlBean);
    				}
    			}
    			return crlBean.getX509crl();
    		}

    		// Only a cache miss reaches the network; a null URI yields null and caches nothing.
    		if(crlURI!=null && this.enableOnlineUpdate){ 
    			
    			X509CRL x509crl = getCrl(crlURI,this.networkConfig);
    			if(x509crl!=null){
    				// A CRL whose issuer differs from the requested principal is neither cached
    				// nor returned.
    				boolean isCRLValid =  x509crl.getIssuerX500Principal().equals(x500Principal);
    				if(x509crl!=null && isCRLValid){
    					CRLBean crlBean1 = new CRLBean();
    					crlBean1.setIssuerPrincipal(x500Principal);
    					crlBean1.setX509crl(x509crl);
    					crlBean1.setLastUpdated(new Date());
    					crlBean1.setCrlURI(crlURI);
    					synchronized(crlMap){
    						crlMap.put(x500Principal,crlBean1);
    					}
    					return crlBean1.getX509crl();
    				}
    			}

    		}

    	return null;
    }

    /**
     * Throws ClassCastException for a non-X.509 certificate. The RuntimeException or
     * InvalidParameterException from getCrlUri passes straight through.
     */
    public X509CRL findX509CRL(Certificate certificate) {
    	 
        X509Certificate x509Certificate = (X509Certificate)certificate;
        URI uri = getCrlUri(x509Certificate);
  
        return findX509CRL(x509Certificate.getIssuerX500Principal(),uri);
    }

    /**
     * Returns the live map rather than a copy, and null before anything has populated it.
     */
    public HashMap<X500Principal,CRLBean> getX509CRLMap(){
    	return crlMap;
    }
   
    /**
     * Returns null on a malformed URL, a request exception, any status other than 200, or a body
     * that CertificateFactory cannot parse as a CRL.
     */
    public X509CRL getCrl(URI crlUri, NetworkConfig networkConfig) {
    	
        HttpClient client = new HttpClient();
   
        try {
            // With no NetworkConfig the client connects directly. An exception while setting the
            // proxy is caught, and the request still goes ahead.
            if (networkConfig != null) {

                client.getHostConfiguration().setProxy(networkConfig.getProxyHost(), networkConfig.getProxyPort());
                client.getState()
                        .setProxyCredentials(new AuthScope(networkConfig.getProxyHost(), networkConfig.getProxyPort()),
                        new UsernamePasswordCredentials(networkConfig.getProxyUser(), networkConfig.getProxyPassword()));
            }
        } catch (Exception ex) {
        	ex.getMessage();
        }
        URL url;
        try {
            url = crlUri.toURL();

        } catch (MalformedURLException e) {
        	
            return null;
        }
        GetMethod getMethod = new GetMethod(url.toString());
   
        
        int statusCode = -1;
        try {
            statusCode = client.executeMethod(getMethod);
        } catch (Exception e) {
            return null;
        }
        // Other 2xx codes are rejected as well; only exactly 200 continues.
        if (HttpURLConnection.HTTP_OK != statusCode) {
            return null;
        }
        CertificateFactory certificateFactory = null;
        
        try {
            certificateFactory = CertificateFactory.getInstance("X.509");
            
        } catch (CertificateException e) {
        	
            return null;
        }
       
        try {
            return (X509CRL)certificateFactory.generateCRL(getMethod.getResponseBodyAsStream());
        } catch (Exception e) {
            
            return null;
        }
       
       
    }
    
    /**
     * Returns the first URI-type name from a full-name distribution point whose host is present
     * and does not start with a digit. Returns null if the extension is absent or no entry
     * qualifies. The scheme is not checked, and toURI rewrites https to http.
     */
    public URI getCrlUri(X509Certificate certificate) {
    	  byte[] crlDistributionPointsValue = certificate.getExtensionValue(X509Extensions.CRLDistributionPoints.getId());
    	
          if (crlDistributionPointsValue == null) {
        	
              return null;
          }
          
          DEROctetString oct = null;
          ASN1Sequence seq = null;
          // URIs without a host, and hosts starting with a digit (IP addresses), are skipped
          Pattern r = Pattern.compile("^[0-9]");
          
          try {    	
              // getExtensionValue returns the extension wrapped in an OCTET STRING, so it is
              // unwrapped once before the inner sequence is parsed.
              oct = (DEROctetString) (new ASN1InputStream(new ByteArrayInputStream(crlDistributionPointsValue)).readObject());
              seq = (ASN1Sequence) new ASN1InputStream(oct.getOctets()).readObject();
          } catch (IOException e) {
              throw new RuntimeException("IO error: " + e.getMessage(), e);
          }
         
          CRLDistPoint distPoint = CRLDistPoint.getInstance(seq);
          DistributionPoint[] distributionPoints = distPoint.getDistributionPoints();
        	  
          for (DistributionPoint distributionPoint : distributionPoints) {
              DistributionPointName distributionPointName = distributionPoint.getDistributionPoint();
           
              if (distributionPointName.getType() == DistributionPointName.FULL_NAME) {
                  GeneralNames generalNames = (GeneralNames) distributionPointName.getName();
                  GeneralName[] names = generalNames.getNames();
                  for (GeneralName name : names)
                   
                  {
                      if (name.getTagNo() == GeneralName.uniformResourceIdentifier) {
                          DERIA5String derStr = (DERIA5String) name.getName();
                          String str = derStr.getString();
                          // A string that fails URI parsing throws InvalidParameterException out
                          // of this method rather than being skipped.
                          URI uri = toURI(str);
                          if(uri.getHost()==null){
                              continue;
                          }
                          Matcher m = r.matcher(uri.getHost());
                          if(!m.find()){
                              return uri;
                          }
                      }
                  }
              }
          }
          return null;
    }
    
    private static URI toURI(String str) {
        try {
            URI uri = new URI(str);
            String strURI = uri.toString();
            if(strURI.startsWith("https")){
            	strURI = strURI.replace("https", "http");
            }
            return new URI(strURI);
        } catch (URISyntaxException e) {
            throw new InvalidParameterException("CRL URI syntax error: " + e.getMessage());
        }
    }

   

   /**
    * Puts beans straight into the current map, with no lock and no timestamp check. A later bean
    * for the same issuer overwrites an earlier one, and null beans are skipped.
    */
   public void initialize(List<CRLBean> crlBeans){
	  
	   if(crlMap==null){
		   crlMap = new HashMap<X500Principal,CRLBean>(); 
	   }

	   if(crlBeans==null){
		  return;
	   }
       for (CRLBean crlBean: crlBeans) {
       	if(crlBean!=null){
       		crlMap.put(crlBean.getIssuerPrincipal(),crlBean);
       	}
        
       }
   }

   /**
    * For an issuer already present, only the CRL is replaced, and only when the incoming
    * lastUpdated is later. For example, cached 10:00 and incoming 11:00 replaces the CRL but keeps
    * lastUpdated at 10:00. New issuers are added as given.
    */
   public void update(List<CRLBean> crlBeans){
	   
	   if(crlMap==null){
		   crlMap = new HashMap<X500Principal,CRLBean>(); 
	   }
	   if(crlBeans==null){
		  return;
	   }
	   HashMap<X500Principal,CRLBean> tempCRLMap = null; 
	   synchronized(crlMap){
		 // The HashMap copy is shallow, so setX509crl below also changes the bean object the
		 // previous map holds.
		 tempCRLMap = new HashMap<X500Principal,CRLBean>(crlMap); 
	   }

	   synchronized(scanLockObject){
	       for (CRLBean crlBean: crlBeans) {
	       	if(crlBean!=null){
	       		
	       		CRLBean crlBeanMap = tempCRLMap.get(crlBean.getIssuerPrincipal());
	       		if(crlBeanMap!=null){
	       			Calendar lastUpdateTimeCRLMapBean = Calendar.getInstance();
	       			// Both the cached and the incoming bean need a non-null lastUpdated, or
	       			// setTime or before throws.
	       			lastUpdateTimeCRLMapBean.setTime(crlBeanMap.getLastUpdated());
	       			if(lastUpdateTimeCRLMapBean.getTime().before(crlBean.getLastUpdated())){
	       				crlBeanMap.setX509crl(crlBean.getX509crl());
	       				tempCRLMap.put(crlBean.getIssuerPrincipal(),crlBeanMap);
	       			}
	       		}else{
	       			tempCRLMap.put(crlBean.getIssuerPrincipal(),crlBean);
	       		}
	       		
	       	}
	        
	       }
	   }
       this.crlMap = tempCRLMap;
   }
   
   /**
    * Joins lines with their line breaks removed. On an IOException it returns what was read before
    * the error.
    */
   private static String getStringFromInputStream(InputStream is) {
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();

		String line;
		try {

			br = new BufferedReader(new InputStreamReader(is));
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

		} catch (IOException e) {
			e.printStackTrace();
			if (br != null) {
				try {
					br.close();
				} catch (IOException ei) {
					ei.printStackTrace();
				}
			}
		}
		finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}
   
}
