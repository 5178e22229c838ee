package norvonix.sign;

import com.itextpdf.text.pdf.security.CertificateUtil;
import com.itextpdf.text.pdf.security.CrlClient;
import com.itextpdf.text.pdf.security.CrlClientOffline;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.itextpdf.text.pdf.security.TSAClient;
import com.itextpdf.text.pdf.security.TSAClientBouncyCastle;

import org.bouncycastle.util.encoders.Base64;

import java.io.FileOutputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

public class LTVPKCS7Generetor 
{
	/* chain is the certificate chain for signing
	 * tokenprovider is PKCS11 provider to load the token
	 * hashData is the message digest (hash of the data to be signed). It needs to be encoded in Base64
	 * privatekey is the private key of the certificate using which hashData is to be signed
	 * timestampurl is the URL of the time-stamp authority, or "false" for no time-stamp
	 * tsaUserName is the user-name if time-stamp url needs password based authentication. Else pass empty string
	 * tsaPassword is the password for the username (if the time-stamp url needs password based authentication). Else pass empty string 
	 * ltvEnable indicates if long term validation is required or not
	 * 
	 * returns the Base64 encoded PKCS7 signature, or a failure message
	 */
	public String signHash(Certificate[] chain, Provider tokenprovider, String hashData, PrivateKey privatekey, String timestampurl, String tsaUserName,String tsaPassword ,String ltvEnable)
	{
		String signature="";
		try
		{
			// The decoded bytes are the digest of the content, not the content; PdfPKCS7 receives
			// them as they are and does not hash them again.
			byte[] hash= Base64.decode(hashData);
			PdfPKCS7 sgn=null;
			TSAClient tsc=null;
			// Any value other than "false", in any case, is taken as a time-stamp URL; a null URL
			// throws, so the method returns an empty string.
			if(! timestampurl.equalsIgnoreCase("false"))
			{
				// Credentials are sent only when both the user-name and the password are
				// non-empty.
				if(!tsaUserName.isEmpty() && !tsaPassword.isEmpty())
				{
					System.out.println("creating tsc client with username and password");
					tsc= new TSAClientBouncyCastle(timestampurl,tsaUserName,tsaPassword);
				}
				else
				{
					System.out.println("creating tsc client without username and password");
					tsc= new TSAClientBouncyCastle(timestampurl);
				}
			}
			System.out.println("Generating external signature");
			ExternalSignature externalSignature=new ExternalSignature() 
			{           
				public String getHashAlgorithm() 
				{
					return "SHA256";
				}
				public String getEncryptionAlgorithm() {
					return "RSA";
				}
				// This signs the authenticated attribute bytes with SHA-256 and RSA, which must
				// agree with the names returned above because PdfPKCS7 records those names.
				public byte[] sign(byte[] message) throws GeneralSecurityException 
				{
					Signature signer = Signature.getInstance("SHA256withRSA");
					 signer.initSign(privatekey);
					 signer.update(message);
					 return signer.sign();
				}
		    };
		    
		    Collection<CrlClient> crlList= new ArrayList<CrlClient>();
			System.out.println("ltvEnable :"+ltvEnable);
			
			
			System.out.println("Certificate chain length: "+chain.length);
			if(ltvEnable.equalsIgnoreCase("true") && chain.length<1)
			{
				System.out.println("Certificate chain length invalid"+chain.length);
				return "failure - Insufficient certificate chain";
			}
			Collection<byte[]> crlBytes=null;
			// With LTV on, every chain certificate that has a CRL URL has its CRL downloaded;
			// certificates without one are skipped, and one failed download aborts the whole
			// signature.
			if(ltvEnable.equalsIgnoreCase("true"))
			{
				for(int k=0; k<chain.length; k++) 
				{
					X509Certificate certificate = (X509Certificate) chain[k];
	            	String crlUrl = CertificateUtil.getCRLURL(certificate);
	            	System.out.println("Certificate CRL: "+crlUrl);
	            	if(crlUrl != null)
	            	{
	            		DownloadCRL dwn = new DownloadCRL();
	            		// get CRL list
	            		String CRLBytes = dwn.fileUrl(crlUrl);
	            		if(CRLBytes.startsWith("failure"))
	            		{
	            			return "failure - Unable to download the CRL"; 
	            		}
	            				            		
	            		CrlClient crlClient=new CrlClientOffline(Base64.decode(CRLBytes));
	            		crlList.add(crlClient);
	            	}
				}
				
				System.out.println("Generating crl bytes");
				crlBytes=MakeSignature.processCrl(chain[0], crlList);
			}
			
			// The size is only printed: 8192, plus each CRL length plus 10, plus 4192 with a TSA.
			// For example, one 1000-byte CRL with a TSA gives 8192 + 1010 + 4192 = 13394.
			int estimatedSize = 8192;
		    if (crlBytes != null) 
		    {
		        for (byte[] element : crlBytes) 
		        {
		        	estimatedSize += element.length + 10;
		        }
		    }
		    if (tsc != null)
		    {
		    	estimatedSize += 4192;
		    }
			System.out.println("estimatedSize-- "+estimatedSize);
			Calendar cal=Calendar.getInstance();
			byte[] ocsp = null;
			System.out.println("creating PdfPKCS7 signature");
			sgn=new PdfPKCS7(null,chain, externalSignature.getHashAlgorithm(), tokenprovider.getName(), false);
			System.out.println("Authenticating the PdfPKCS7 signature");
			// The same cal, ocsp and crlBytes must be passed to getEncodedPKCS7 below, because the
			// attributes are rebuilt there and must match the bytes signed here.
			byte[] sh=sgn.getAuthenticatedAttributeBytes(hash, cal, ocsp, crlBytes,true);
			System.out.println("Signing the hash");
			byte[] extSignature = externalSignature.sign(sh);
			sgn.setExternalDigest(extSignature, null, externalSignature.getEncryptionAlgorithm());
			System.out.println("Getting the encoded signature");
			byte[] encodedSig=sgn.getEncodedPKCS7(hash, cal,tsc, ocsp, crlBytes, true);
			
			// Any exception above is only printed, so on error the caller gets an empty string
			// rather than a failure message.
			signature=new String(Base64.encode(encodedSig));
			try 
			{
				FileOutputStream fos = new FileOutputStream("/Library/Acme/emSigner/logs/SignedData.txt");
				
			    fos.write(signature.getBytes());
			    fos.close();
			}
			catch(Exception ee)
			{
				ee.printStackTrace();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return signature;
	}

}
