/*
 * Loads a PKCS#11 hardware token through the SunPKCS11 provider and exposes its certificates and
 * private keys. init must run first: it tries a fixed sequence of module configurations, and on
 * the first one whose keystore loads with the pin it keeps the provider and keystore in fields. It
 * stops early when a failure's message is "load failed". getTableEntries then builds a fresh
 * keystore from the stored provider and pin and records the alias list. The key and certificate
 * lookups all read loadedKeyStore, which stays null until init or getTableEntries succeeds.
 */
package norvonix.sign;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;

/*
* PKCS11 token store for Linux
*/
public class LinuxStore 
{
	/**
	 * Keystore type passed to every KeyStore.getInstance call in this class.
	 */
	private static String keyStoreType = "PKCS11";
	/**
	 * Filled only by getTableEntries; null until that succeeds.
	 */
	private List<String> aliasesList = null;
	/**
	 * Keystore that getPrivateKey, getKeyStoreEntry and getCertificate read; replaced by a
	 * successful init or getTableEntries.
	 */
	private KeyStore loadedKeyStore = null;
	KeyStore keystore = null;
	/**
	 * Pin from the last init call, reused by getTableEntries to log in again.
	 */
	char[] pin=null;
	/**
	 * Inside init, false means the previous configuration failed and the next one should be tried.
	 */
	boolean tokenpresent=false;
	/**
	 * Set only when an init attempt succeeds, so it stays null after a fully failed init.
	 */
	Provider initProvider=null;
	 /**
	  * Text of the configuration being tried; each attempt overwrites it.
	  */
	 String pkcs11ConfigSettings;
	 String pkcs11ConfigSettingsWs;
    byte[] pkcs11ConfigBytesWs;
     ByteArrayInputStream confStreamWs;
     /**
      * Provider from the latest configure call. If configure succeeded but the keystore load
      * failed, it still holds that provider, and getTableEntries will use it.
      */
     Provider pkcs11Provider = null;
    /**
     * "success" or "fail" from the latest init attempt; init returns it at the end.
     */
    String  status="";
    
    public Provider getInitProvider()
	{
		return initProvider;
	}
	
	/**
	 * Reloads the token keystore on every call, so it depends on init having set pkcs11Provider
	 * and pin. A CertificateException during load returns null silently, while other failures are
	 * printed and also give null. The filter arguments go unchanged to Util.getTableEntries.
	 */
	public TableEntriesBean getTableEntries(String certDetails, boolean enableExpiryCheck, String regexFilterIssuerName, String certType, String certClass)
	{
		try 
		{
			keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
			try 
			{
				// PKCS#11 keystores take no input stream; the pin is what logs into the token.
				keystore.load(null, pin);
			} 
                        catch(CertificateException ex)
                        {
                            return null;
                        }
                        
			TableEntriesBean tableEntries = Util.getTableEntries(certDetails, keystore, null, enableExpiryCheck, regexFilterIssuerName, certType, certClass);
			aliasesList = tableEntries.getAliases();
			// Only after Util.getTableEntries succeeds do the lookups switch to this keystore.
			loadedKeyStore = keystore;
			return tableEntries;
		}
		 catch (IOException ex) {
         ex.printStackTrace();
     } 
                catch (NoSuchAlgorithmException ex) {
         ex.printStackTrace();
     } 
                catch(KeyStoreException ex)
                {
                    ex.printStackTrace();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
			return null;
		}
	
	/**
	 * Passes a null password because the token session was already logged in when the keystore
	 * loaded. Any exception gives null, including a null loadedKeyStore and a ClassCastException
	 * when the entry's key is not a private key.
	 */
	public PrivateKey getPrivateKey(String alias) 
	{
		try 
		{
			Key key = loadedKeyStore.getKey(alias, null);
			if (key == null)
			{
				return null;
			}
			return (PrivateKey) key;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Tries a fixed list of PKCS11 module configurations in order and stops at the first whose
	 * keystore loads with the pin. Returns "success", the message "load failed" when login fails,
	 * or "fail" when every attempt fails. Each call tries again with its own pin.
	 */
	public String init(char[] password)
	{
		
		System.out.println("inside init");
		// Kept in the field so getTableEntries can reload the keystore with the same pin.
		pin=password;
		KeyStore keystore = null;
		String errormsg=null;
		System.out.println("Loading inside Linux Store....");
			
		// Resetting the flag means the first configuration is attempted on every call. Each later
		// block runs only when the block before it cleared the flag in its catch.
		tokenpresent=false;
		if(tokenpresent==false)
                     {//For watchdata
                         tokenpresent=true;
		    System.out.println("Loading windows store inside Linux for watchdata...");
                        // Inline configuration with a name line and a library path; no slot is
                        // given, so the provider picks the slot itself.
                        pkcs11ConfigSettings = "name = SmartCard\nlibrary =/usr/lib/WatchData/eMudhra_3.4.3/lib/libwdpkcs_eMudhra_343.so";
			System.out.println("Configuration settings. \n" + pkcs11ConfigSettings);
			pkcs11Provider = null;
			try 
			{
				// SunPKCS11 is configured from the configuration text.
				pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
			    keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
			     keystore.load(null, pin);
				// On success the keystore and provider become the instance state, and init returns
				// at once without trying the rest.
				loadedKeyStore = keystore;
				initProvider = pkcs11Provider;
				status="success";
				return status;
			}
			catch(Exception e)
			{
                      status="fail";
				tokenpresent=false;
				System.out.println("Failed for Watchdata check in Linux - " + e);
				// The exception message is kept so the check after this block can tell a failed
				// login from a missing library or token.
				errormsg=e.getMessage();
			
				System.out.println("error msg==>>"+errormsg);
			}
                     }

			 // a failed login on the token stops trying further drivers
			 if("load failed".equals(errormsg))
			 {
				System.out.println("returning status");
				return errormsg;
			 }
			 if(tokenpresent==false)
			 {
				tokenpresent=true;
                                System.out.println("Loading windows store inside Linux for trustkey...");
                        // Second configuration: same shape as the first, with a different library
                        // path.
                        pkcs11ConfigSettings = "name = SmartCard\nlibrary =/usr/lib/WatchData/TRUSTKEY/lib/libwdpkcs_TRUSTKEY.so";
			System.out.println("Configuration settings. \n" + pkcs11ConfigSettings);
			pkcs11Provider = null;
			try 
			{
				pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
			    keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
			     keystore.load(null, pin);
				loadedKeyStore = keystore;
				initProvider = pkcs11Provider;
				status="success";
				return status;
			}
			catch(Exception e)
			{
                      status="fail";
				tokenpresent=false;
				System.out.println("Failed for Trustkey check in Linux - " + e);
				errormsg=e.getMessage();
			
				System.out.println("error msg==>>"+errormsg);
			
		}
		 }
		if("load failed".equals(errormsg))
	 {
		System.out.println("returning status");
		return errormsg;
	 }
		if(tokenpresent==false)
		{
			tokenpresent=true;
                       System.out.println("Loading windows store inside Ubuntu for epass2003...");
                       String pkcs11LibName="libcastle.so.1.0.0";
                       String name="ePass2003";
                       String PKCS11Library="/usr/lib/redist/"+pkcs11LibName;
                       String ext="attributes(*,*,*)=\n{\nCKA_TOKEN=true\nCKA_LOCAL=true\n}";
			// The name contains no space, so replace leaves it as is. The text pins slot 1 and
			// adds an attributes block that marks every object created through the provider as a
			// token object and local.
			pkcs11ConfigSettings = "name = " + name.replace(' ', '_') + "\nlibrary = "+PKCS11Library+"\n slot = 1 \n attributes = compatibility \n"+ext;
			pkcs11Provider = null;
			try 
			{
				pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
			    keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
			     keystore.load(null, pin);
				loadedKeyStore = keystore;
				initProvider = pkcs11Provider;
				status="success";
				return status;
			}
			catch(Exception e)
			{
                      status="fail";
				tokenpresent=false;
				System.out.println("Failed for epass2003 check in Ubuntu 12 - " + e);
				errormsg=e.getMessage();
			
				System.out.println("error msg==>>"+errormsg);
				
			}
                   
			}

                if("load failed".equals(errormsg))
		{
		System.out.println("returning status");
		return errormsg;
		} 
			
                        if(tokenpresent==false)
                        { tokenpresent=true;
                        // Tracks the slot-by-slot attempts that use one library. Slot 0 is tried
                        // here, then slots 1, 2 and 3, each only when the one before it failed.
                        boolean alpresent=true;
			String ct="eToken";
			String PKCS11Libary="/usr/lib/libeTPkcs11.so";
			// Same library and attributes in every slot attempt; only the "slot =" value changes,
			// from 0 here up to 3.
			String ext="attributes = compatibility\nattributes(*, *, *) = {\nCKA_TOKEN = true\n}\nslot = 0";
			pkcs11ConfigSettings = "name = " + ct.replace(' ', '_') + "\nlibrary = "+PKCS11Libary+"\n"+ext;
			System.out.println("Loading windows store inside Linux for Aladdin slot 0 ...");
		 
		 
		 pkcs11Provider = null;
                 try 
                 {
                	    pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
				    keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
				    keystore.load(null, pin);
					loadedKeyStore = keystore;
					initProvider = pkcs11Provider;
					status="success";
					return status;
				}
				catch(Exception e)
				{
					System.out.println("Exception inside windowsstore..." + e);
					alpresent=false;
					tokenpresent=false;
					status="fail";
                      errormsg=e.getMessage();
            			
					System.out.println("error msg==>>"+errormsg);
			
				}
               
                 if("load failed".equals(errormsg))
    			 {
    				System.out.println("returning status");
    				return errormsg;
    			 } 
            			 // The library is the same as in the slot 0 attempt; only the slot line
            			 // differs.
            			 if(alpresent==false)
            			 {
            				alpresent=true;
            			String ct1="eToken";
            			String PKCS11Libary1="/usr/lib/libeTPkcs11.so";
            			 String ext1="attributes = compatibility\nattributes(*, *, *) = {\nCKA_TOKEN = true\n}\nslot = 1";
            			 pkcs11ConfigSettings = "name = " + ct1.replace(' ', '_') + "\nlibrary = "+PKCS11Libary1+"\n"+ext1;
            				System.out.println("Loading windows store inside Linux for Aladdin slot 1 ...");
                    
            		 
            		 
            		 pkcs11Provider = null;
            				
            				try 
            				{
            					
            					pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
                			    keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
            				    keystore.load(null, pin);
            					loadedKeyStore = keystore;
            					initProvider = pkcs11Provider;
            					status="success";
            					return status;
            					
            				}
            				catch(Exception e)
            				{
            					System.out.println("Exception inside windowsstore..." + e);
            					alpresent=false;
            					tokenpresent=false;
            					status="fail";
                              errormsg=e.getMessage();
                    			
            					System.out.println("error msg==>>"+errormsg);
        		 }
            		 
            		
            			 }
            			 if("load failed".equals(errormsg))
            			 {
            				System.out.println("returning status");
            				return errormsg;
            			 } 
                        
                        // Runs only after slot 1 also failed with a message other than "load
                        // failed".
                        if(alpresent==false)
    		     	 {
                       	
                       	alpresent=true;
                       	
                       	String ct2="eToken";
                       	 String PKCS11Libary2="/usr/lib/libeTPkcs11.so";
                		 String ext2="attributes = compatibility\nattributes(*, *, *) = {\nCKA_TOKEN = true\n}\nslot = 2";
                		 pkcs11ConfigSettings = "name = " + ct2.replace(' ', '_') + "\nlibrary = "+PKCS11Libary2+"\n"+ext2;
                			System.out.println("Loading windows store inside Linux for Aladdin slot 2 ...");
                		 
                		 
                		 
                		 pkcs11Provider = null;
                				
                				try 
                				{
                					
                					pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
                    			    keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
                				    keystore.load(null, pin);
                					
                					loadedKeyStore = keystore;
                					initProvider = pkcs11Provider;
                					status="success";
                					return status;
                				}
                				catch(Exception e)
                				{
                					System.out.println("Exception inside windowsstore..." + e);
                					alpresent=false;
                					tokenpresent=false;
                					status="fail";
                          errormsg=e.getMessage();
                			
                					System.out.println("error msg==>>"+errormsg);
            	
                				}
    		            
    		     	 }
                        if("load failed".equals(errormsg))
                        {
                        	System.out.println("returning status");
                        	return errormsg;
                        } 
                        // Last attempt, with slot 3; after it the method falls through to return
                        // the status.
                        if(alpresent==false)
    		     	 {
                       	
                       	alpresent=true;
                       	
                       	String ct3="eToken";
                       	 String PKCS11Libary3="/usr/lib/libeTPkcs11.so";
                		 String ext3="attributes = compatibility\nattributes(*, *, *) = {\nCKA_TOKEN = true\n}\nslot = 3";
                		 pkcs11ConfigSettings = "name = " + ct3.replace(' ', '_') + "\nlibrary = "+PKCS11Libary3+"\n"+ext3;
                		 System.out.println("Loading windows store inside Linux for Aladdin slot 3 ...");
                		 
                		 
                		 
                		 pkcs11Provider = null;
                				
                				try 
                				{
                					
                					pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
                    			    keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
                				    keystore.load(null, pin);
                					
                					loadedKeyStore = keystore;
                					initProvider = pkcs11Provider;
                					status="success";
                					return status;
                				}
                				catch(Exception e)
                				{
                					System.out.println("Exception inside windowsstore..." + e);
                					alpresent=false;
                					tokenpresent=false;
                					status="fail";
                          errormsg=e.getMessage();
                			
                					System.out.println("error msg==>>"+errormsg);
            	
                				}
    		            
    		     	 }
                        if("load failed".equals(errormsg))
                        {
                        	System.out.println("returning status");
                        	return errormsg;
                        } 
                        }
			 
		
		// Reached only when every attempt threw without the "load failed" message, so the status
		// here is "fail".
		return status;
	}
	
	/**
	 * Null until getTableEntries has run successfully.
	 */
	public List<String> getAliasesList() 
	{
		return aliasesList;
	}
	
	/**
	 * Ignores password and parentFrame and behaves like the single-argument version. The private
	 * key it attaches can be null when getPrivateKey fails.
	 */
	public KeystoreEntry getKeyStoreEntry(String password, String alias, JDialog parentFrame) 
	{
		KeystoreEntry keystoreEntry = new KeystoreEntry(loadedKeyStore, alias);
		if (keystoreEntry != null) 
		{
			keystoreEntry.setPrivateKey(getPrivateKey(alias));
			return keystoreEntry;
		}
		return null;
	}
	
	
	/**
	 * Pairs the loaded keystore and alias with the key from getPrivateKey, which may be null when
	 * the alias has no key.
	 */
	public KeystoreEntry getKeyStoreEntry(String alias) 
	{
		KeystoreEntry keystoreEntry = new KeystoreEntry(loadedKeyStore, alias);
		if (keystoreEntry != null) 
		{
			keystoreEntry.setPrivateKey(getPrivateKey(alias));
			return keystoreEntry;
		}
		return null;
	}
	
	/**
	 * Returns null when the alias has no certificate, or when a KeyStoreException occurs, which is
	 * logged.
	 */
	public Certificate getCertificate(String alias)
	{
		Certificate certificate= null;
		try {
			certificate= loadedKeyStore.getCertificate(alias);
		} catch (KeyStoreException ex) 
		{
			Logger.getLogger(WindowsStore.class.getName()).log(Level.SEVERE, null, ex);
		}
		return certificate;
	}

}
