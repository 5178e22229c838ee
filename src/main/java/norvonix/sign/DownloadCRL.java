/*
 * Downloads a URL, following one permanent redirect, and returns the body Base64-encoded. It
 * returns the string "failure" when the connection or read fails. convertToBytearray drains the
 * stream into memory.
 */
package norvonix.sign;

import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DownloadCRL {

	/**
	 * Static, so every instance and thread shares the last URL assigned here.
	 */
	static URL Url;
	URLConnection connection=null;
	InputStream is =null;
	/**
	 * Returned on success; callers can tell failure apart only by the literal "failure".
	 */
	String crlBytes = "";
	public String fileUrl(String fAddress) throws MalformedURLException {
		System.out.println("DownloadCRL: fileUrl- "+ fAddress);
		
		
		
		try {
			Url = new URL(fAddress);
			try {
				System.out.println("----OPEN CONNECTION CHECKING-----");
				connection = Url.openConnection();
				
				// Each openConnection call yields a separate connection, so the status codes
				// checked here come from separate requests, while the body is later read from
				// connection.
				int responseCode = ((HttpURLConnection)Url.openConnection()).getResponseCode();
				// follow a permanent redirect once
				if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
					)
					{String newUrl = connection.getHeaderField("Location");
					Url = new URL(newUrl);
					connection = Url.openConnection();
					responseCode = ((HttpURLConnection)Url.openConnection()).getResponseCode();
					}
				
				System.out.println("---CONNECTION RESPONSE CODE---"+responseCode);
				
				// A non-2xx status is only logged and the body read still follows. For 4xx and
				// 5xx, getInputStream throws into the outer catch, giving "failure".
				if(!(((HttpURLConnection)Url.openConnection()).getResponseCode() / 100 == 2)){
					System.out.println("---CONNECTION CHECKING ENDED WITH ERROR(with response code of 404 or etc..)------");
				} else {
					System.out.println("---CONNECTION CHECKING ENDED Successfully with response code of 200---");
				}
			} catch (Exception e) {
				System.out.println("Error in opening connection "+e.getLocalizedMessage());
				return "failure";
			}
			
			is = connection.getInputStream();
			byte[] tempbytes = convertToBytearray(is);
			// An empty body gives "failure". A null from convertToBytearray makes this length
			// check throw, so that case also ends in the outer catch and "failure".
			if(tempbytes.length ==0){
				System.out.println("Unable to read the inputstream");
				return "failure";
			}
			crlBytes = new String(Base64.encode(tempbytes));
			
		} catch (Exception e) {
			e.printStackTrace();
			return "failure";
		} finally {
			try {
				if(is != null){
					is.close();
				}
			} catch(IOException e){
				e.getLocalizedMessage();
			}
		}
		return crlBytes;

	}
	

	
	   /**
	    * Reads in 16 KB chunks until end of stream and leaves the stream open. Returns null
	    * instead of throwing on a read error.
	    */
	   public static byte[] convertToBytearray(InputStream is) {     
		   System.out.println("crl convert start");
	        try {
	             ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	        
	            int nRead;
	            byte[] data = new byte[16384];
	        
	            while ((nRead = is.read(data, 0, data.length)) != -1) {
	                buffer.write(data, 0, nRead);
	           }
	        
	            buffer.flush();
	            System.out.println("crl convert end");
	            return buffer.toByteArray();
	        } catch (Exception ex) {
	        	System.out.println("crl convert error");
	            return null;
	        }
	    }
}
