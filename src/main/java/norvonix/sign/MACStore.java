/*
 * Logs in to a PKCS#11 hardware token and reads certificates and private keys from it and from the
 * macOS keychain. init must run first. It builds SunPKCS11 providers from inline config text for a
 * fixed sequence of native libraries and slots, stops at the first whose keystore loads with the
 * PIN, and keeps that store, provider and PIN in fields. getTableEntries and getLoadedKeystore use
 * the stored provider and PIN to load the token again, while getMacKeyChainEntries opens only the
 * keychain. The listing methods record aliases and keep the loaded stores, which the lookup
 * methods later read by alias or by hex serial number.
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
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;

/**
 * One instance holds one login session. The fields below are written by init and the listing
 * methods and read by the lookups, so a new login or listing replaces what earlier calls see.
 */
public class MACStore {
    /**
     * Every token keystore here is requested with this type together with an explicit provider
     * object, so the type name is resolved only against that provider.
     */
    private static String keyStoreType = "PKCS11";
    /**
     * Aliases reported by the last successful listing. It is null until getMacKeyChainEntries,
     * getTableEntries or getLoadedKeystore sets it.
     */
    private List<String> aliasesList = null;
    /**
     * Token store read by getPrivateKey, getCertificate and the token entry builders. It is set
     * only after a load succeeds, in init or getTableEntries, and is null before that.
     */
    private KeyStore loadedKeyStore = null;
    /**
     * Keychain store read by the mac lookups. Either listing method sets it.
     */
    private KeyStore loadedMacStore = null;
    /**
     * Written by getTableEntries and getLoadedKeystore. init declares a local of the same name, so
     * init never writes this field.
     */
    KeyStore keystore = null;
    /**
     * PIN from the last init call, kept by reference and reused for every later token load, so
     * changing the caller's array afterwards changes what those loads send.
     */
    char[] pin = null;
    boolean tokenpresent = false;
    /**
     * Set only on a successful attempt and never cleared, so a later init that fails entirely
     * leaves the provider of an earlier success here.
     */
    Provider initProvider = null;
    /**
     * Returns null if no init has succeeded on this instance.
     */
    public Provider getInitProvider() {
		return initProvider;
	}
	/**
	 * Config text of the most recent attempt, overwritten before each one and printed to the
	 * console.
	 */
	String pkcs11ConfigSettings ;
    String pkcs11ConfigSettingsWs ;
    byte[] pkcs11ConfigBytesWs;
    ByteArrayInputStream confStreamWs;
    /**
     * Provider of the latest attempt. After a successful init it is the working one. After a
     * failed init it is null if the last configure threw, or the last configured provider if only
     * its load threw. getTableEntries and getLoadedKeystore load through it.
     */
    Provider pkcs11Provider = null;
    /**
     * Result of the last init attempt: "success" or "fail", or the initial empty string before any
     * init.
     */
    String status = "";
    /**
     * Set by getLoadedKeystore when a serial matches, or directly through setSelectedAlias.
     */
    String selectedAlias;

    /**
     * Opens only the keychain and lists its entries, passing null where a token store would go, so
     * the PKCS#11 session plays no part. On success it replaces aliasesList, loadedMacStore and
     * certList. If loading or listing throws, the stack trace is printed, null is returned and
     * those fields keep their old values.
     */
    public TableEntriesBean getMacKeyChainEntries(String certDetails, boolean enableExpiryCheck, String regexFilterIssuerName, String certType,String certClass) {
    	 System.out.println("inseide getMacKeyChainEntries method");
        try {
            
            KeyStore ks = KeyStore.getInstance("KeychainStore", "Apple");
            // A null stream and null password make the keychain provider read the system keychain
            // instead of a file.
            ks.load(null, null);
            System.out.println("KeychainStore loaded successfully");

            TableEntriesBean tableEntries = Util.getTokenTableEntries(certDetails ,null, ks, enableExpiryCheck, regexFilterIssuerName, certType,certClass);
            aliasesList = tableEntries.getAliases();
            loadedMacStore = ks;
            // certList is what getHardMacCertificate later searches by serial. getTableEntries
            // does not refresh it.
            certList = tableEntries.getCertList();
            return tableEntries;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Loads the token a second time through the provider and PIN that init left in the fields,
     * then opens the keychain and lists both together. Call it after a successful init: with
     * pkcs11Provider still null, KeyStore.getInstance rejects the null provider with
     * IllegalArgumentException, the final catch takes it, and null comes back.
     */
    public TableEntriesBean getTableEntries(String certDetails, boolean enableExpiryCheck, String regexFilterIssuerName, String certType,String certClass) {
        try {
            System.out.println("++++++++++++++ Added provider - "+pkcs11Provider+" ++++++++++++++");
            keystore = KeyStore.getInstance(keyStoreType,pkcs11Provider);
            try {
                // A CertificateException here returns null at once, without printing, and leaves
                // loadedKeyStore and loadedMacStore as they were. Every other failure prints its
                // stack trace before returning null.
                keystore.load(null, pin);
                
            } catch (CertificateException ex) {
            	return null;
                       
            }
            
            // The keychain is opened only after the token load succeeds, so a token failure never
            // reaches this point.
            KeyStore macStore = KeyStore.getInstance("KeychainStore", "Apple");
            macStore.load(null, null);
            System.out.println("KeychainStore loaded successfully inside tokenstore");

            TableEntriesBean tableEntries = Util.getTableEntries(certDetails ,keystore, macStore, enableExpiryCheck, regexFilterIssuerName, certType,certClass);
            aliasesList = tableEntries.getAliases();
            // Both stores are replaced only after Util.getTableEntries returns, so an exception
            // during listing keeps the previous stores.
            loadedKeyStore = keystore;
            loadedMacStore = macStore;
            return tableEntries;
        
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        } catch (KeyStoreException ex) {
            ex.printStackTrace();
        } catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads a key from the token store kept by init or getTableEntries, with no per-key password.
     * A missing alias returns null directly. A store not yet loaded (NullPointerException) or a
     * key that is not private (ClassCastException on the cast) is caught by the one catch and also
     * ends in null.
     */
    public PrivateKey getPrivateKey(String alias) {
        try {
            Key key = loadedKeyStore.getKey(alias, null);
            if (key == null) {
                return null;
            }
            return (PrivateKey) key;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    // Tries each known PKCS#11 token library and slot in turn until one loads with the given PIN.
    public String init(char[]password) {
        // Only the reference is stored, and getTableEntries and getLoadedKeystore later log in
        // with this same array.
        pin = password;
        // This local shadows the keystore field. Only loadedKeyStore carries a successful store
        // out of init.
        KeyStore keystore = null;
        // Holds only the message of the latest failed attempt, which the checks after each attempt
        // read.
        String errormsg=null;
        System.out.println("Loading inside MAC Store....");
        // tokenpresent gates every attempt below. It is set before a try and reset to false only
        // when that try fails, so a later block runs only if all earlier ones failed. It starts
        // false on every call, so each call logs in with its own PIN.
        tokenpresent = false;
        if(tokenpresent == false){
            tokenpresent =true;

            System.out.println("Loading windows store inside MAC for watchdata...");
            // The provider config is built as text, and the "library" line must name the native
            // module to load.
            pkcs11ConfigSettings ="name = SmartCard\n" +
            "library =/usr/lib/WatchData/eMudhra_3.4.3/lib/libwdpkcs_eMudhra_343.so";

            System.out.println("Configuration settings. \n" + pkcs11ConfigSettings);
            // Cleared first, so that if configure throws, pkcs11Provider stays null instead of
            // keeping the previous attempt's provider.
            pkcs11Provider = null;
            try {
                // SunPKCS11 is configured from the config text. Any failure here is caught like a
                // failed token and the next library is tried.
                // Building the provider loads the native library named in the config. A missing
                // library file throws here, before any PIN is used.
                pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);

                keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
                // With a null stream and the PIN, load logs in to the token through the provider.
                // A failure here is handled the same way as one from configure.
                keystore.load(null, pin);

                loadedKeyStore = keystore;
                initProvider = pkcs11Provider;
                // Returning here skips every later attempt, so the first library and slot that
                // accepts the PIN wins.
                status = "success";
                return status;
                
            } catch (Exception e) {
                status="fail";
                tokenpresent = false;
                System.out.println("Failed for Watchdata check in MAC - "+e);
                // Each failure overwrites this, so the check that follows sees only the latest
                // exception's message.
                errormsg=e.getMessage();
                System.out.println("error msg==>>"+errormsg);
            }
        }

        // Only an exception message exactly equal to "load failed" stops the chain. That text is
        // then returned instead of "fail" and no further library is tried. A null message, as from
        // an exception built without one, never matches, so the next attempt runs.
        if("load failed".equals(errormsg))
        {
            System.out.println("returning status");
            return errormsg;
        }

        if(tokenpresent == false){
            tokenpresent =true;

            System.out.println("Loading windows store inside MAC for trustkey...");
            // Besides the library line, this config gives templates the provider applies when it
            // generates objects. Every generated object is a token object marked local. Public
            // keys may encrypt, verify and wrap, and private keys are non-extractable and may
            // decrypt, sign and unwrap.
            pkcs11ConfigSettings ="name = SmartCard\n" +
                "library = /usr/local/lib/wdTrustkeyUsbKeyTool/TRUSTKEYP11_ND_v34.dylib\n" +
                "attributes(generate,*,*) = {\n" +
                "CKA_TOKEN = true\n" +
                "CKA_LOCAL = true\n" +
                "}\n" +
                "attributes(generate,CKO_PUBLIC_KEY,*) = {\n" +
                "CKA_ENCRYPT = true\n" +
                "CKA_VERIFY = true\n" +
                "CKA_WRAP = true\n" +
                "}\n" +
                "attributes(generate, CKO_PRIVATE_KEY,*) = {\n" +
                "CKA_EXTRACTABLE = false\n" +
                "CKA_DECRYPT = true\n" +
                "CKA_SIGN = true\n" +
                "CKA_UNWRAP = true\n" +
                "}";

            System.out.println("Configuration settings. \n" + pkcs11ConfigSettings);
            pkcs11Provider = null;
            try {
                // The leading "--" makes configure read the argument as inline config text rather
                // than as the path of a config file.
                pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);

                keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
                keystore.load(null, pin);

                // loadedKeyStore, initProvider and status are set together only after load
                // returns, so a failed attempt never leaves a store here.
                loadedKeyStore = keystore;
                initProvider = pkcs11Provider;
                status = "success";
                return status;
                
            } catch (Exception e) {
                status="fail";
                tokenpresent = false;
                System.out.println("Failed for Trustkey check in MAC - "+e);
                errormsg=e.getMessage();
                System.out.println("error msg==>>"+errormsg);
            }
        }
        if("load failed".equals(errormsg))
        {
            System.out.println("returning status");
            return errormsg;
        }
        // The next six attempts use two library files from the same directory. The first file is
        // tried on slots 0, 1 and 2, then the second file on the same slots, in that order.
        if(tokenpresent == false){
            tokenpresent =true;

            System.out.println("Loading MAC store for epass2003...");
            String pkcs11LibName = "libcastle.1.0.0.dylib";
            String name = "ePass2003";
            String PKCS11Library = "/usr/local/lib/"+pkcs11LibName;
            String ext = "attributes(*,*,*)=\n{\nCKA_TOKEN=true\nCKA_LOCAL=true\n}";
            // Spaces become underscores so the name stays one word. For the fixed name here
            // nothing changes.
            pkcs11ConfigSettings = "name = "+name.replace(' ', '_');
            // The slot number is joined in as a literal, so the three attempts per file differ
            // only in the slot line. The "attributes = compatibility" line comes before the
            // template from ext, which sets CKA_TOKEN and CKA_LOCAL to true for every object.
            pkcs11ConfigSettings = pkcs11ConfigSettings.concat("\n"
                    + "library = " + PKCS11Library
                    + "\n slot = "+0+" \n attributes = compatibility \n"+ ext);


            System.out.println("Configuration settings. \n" + pkcs11ConfigSettings);
            pkcs11Provider = null;
            try {
                System.out.println("Inside ePass2003");
                pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);

                keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
                keystore.load(null, pin);

                loadedKeyStore = keystore;
                initProvider = pkcs11Provider;
                status = "success";
                System.out.println("Status ePass->"+status);
                return status;
                
            } catch (Exception e) {
                status="fail";
                tokenpresent = false;
                System.out.println("Failed for epass2003 check in MAC - "+e);
                errormsg=e.getMessage();
                System.out.println("error msg==>>"+errormsg);
            }
        }
        if("load failed".equals(errormsg))
        {
            System.out.println("returning status");
            return errormsg;
        }
        if(tokenpresent == false){
            tokenpresent =true;

            System.out.println("Loading MAC store for epass2003...");
            String pkcs11LibName = "libcastle.1.0.0.dylib";
            String name = "ePass2003";
            String PKCS11Library = "/usr/local/lib/"+pkcs11LibName;
            String ext = "attributes(*,*,*)=\n{\nCKA_TOKEN=true\nCKA_LOCAL=true\n}";
            pkcs11ConfigSettings = "name = "+name.replace(' ', '_');
            pkcs11ConfigSettings = pkcs11ConfigSettings.concat("\n"
                    + "library = " + PKCS11Library
                    + "\n slot = "+1+" \n attributes = compatibility \n"+ ext);


            System.out.println("Configuration settings. \n" + pkcs11ConfigSettings);
            pkcs11Provider = null;
            try {
                System.out.println("Inside ePass2003");
                pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);

                keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
                keystore.load(null, pin);

                loadedKeyStore = keystore;
                initProvider = pkcs11Provider;
                status = "success";
                System.out.println("Status ePass->"+status);
                return status;
            } catch (Exception e) {
                status="fail";
                tokenpresent = false;
                System.out.println("Failed for epass2003 check in MAC - "+e);
                errormsg=e.getMessage();
                System.out.println("error msg==>>"+errormsg);
            }
        }
        if("load failed".equals(errormsg))
        {
            System.out.println("returning status");
            return errormsg;
        }
        if(tokenpresent == false){
            tokenpresent =true;

            System.out.println("Loading MAC store for epass2003...");
            String pkcs11LibName = "libcastle.1.0.0.dylib";
            String name = "ePass2003";
            String PKCS11Library = "/usr/local/lib/"+pkcs11LibName;
            String ext = "attributes(*,*,*)=\n{\nCKA_TOKEN=true\nCKA_LOCAL=true\n}";
            pkcs11ConfigSettings = "name = "+name.replace(' ', '_');
            pkcs11ConfigSettings = pkcs11ConfigSettings.concat("\n"
                    + "library = " + PKCS11Library
                    + "\n slot = "+2+" \n attributes = compatibility \n"+ ext);


            System.out.println("Configuration settings. \n" + pkcs11ConfigSettings);
            pkcs11Provider = null;
            try {
                System.out.println("Inside ePass2003");
                pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);

                keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
                keystore.load(null, pin);

                loadedKeyStore = keystore;
                initProvider = pkcs11Provider;
                status = "success";
                System.out.println("Status ePass->"+status);
                return status;
            } catch (Exception e) {
                status="fail";
                tokenpresent = false;
                System.out.println("Failed for epass2003 check in MAC - "+e);
                errormsg=e.getMessage();
                System.out.println("error msg==>>"+errormsg);
            }
        }
        if("load failed".equals(errormsg))
        {
            System.out.println("returning status");
            return errormsg;
        }
        if(tokenpresent == false){
            tokenpresent =true;

            System.out.println("Loading MAC store for epass2003...");
            // Same template as the three attempts above, but with the second library file. Slots
            // 0, 1 and 2 follow in that order.
            String pkcs11LibName = "libcastle_v2.1.0.0.dylib";
            String name = "ePass2003";
            String PKCS11Library = "/usr/local/lib/"+pkcs11LibName;
            String ext = "attributes(*,*,*)=\n{\nCKA_TOKEN=true\nCKA_LOCAL=true\n}";
            pkcs11ConfigSettings = "name = "+name.replace(' ', '_');
            pkcs11ConfigSettings = pkcs11ConfigSettings.concat("\n"
                    + "library = " + PKCS11Library
                    + "\n slot = "+0+" \n attributes = compatibility \n"+ ext);


            System.out.println("Configuration settings. \n" + pkcs11ConfigSettings);
            pkcs11Provider = null;
            try {
                System.out.println("Inside ePass2003");
                pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);

                keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
                keystore.load(null, pin);

                loadedKeyStore = keystore;
                initProvider = pkcs11Provider;
                status = "success";
                System.out.println("Status ePass->"+status);
                return status;
                
            } catch (Exception e) {
                status="fail";
                tokenpresent = false;
                System.out.println("Failed for epass2003 check in MAC - "+e);
                errormsg=e.getMessage();
                System.out.println("error msg==>>"+errormsg);
            }
        }
        if("load failed".equals(errormsg))
        {
            System.out.println("returning status");
            return errormsg;
        }
        if(tokenpresent == false){
            tokenpresent =true;

            System.out.println("Loading MAC store for epass2003...");
            String pkcs11LibName = "libcastle_v2.1.0.0.dylib";
            String name = "ePass2003";
            String PKCS11Library = "/usr/local/lib/"+pkcs11LibName;
            String ext = "attributes(*,*,*)=\n{\nCKA_TOKEN=true\nCKA_LOCAL=true\n}";
            pkcs11ConfigSettings = "name = "+name.replace(' ', '_');
            pkcs11ConfigSettings = pkcs11ConfigSettings.concat("\n"
                    + "library = " + PKCS11Library
                    + "\n slot = "+1+" \n attributes = compatibility \n"+ ext);


            System.out.println("Configuration settings. \n" + pkcs11ConfigSettings);
            pkcs11Provider = null;
            try {
                System.out.println("Inside ePass2003");
                pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);

                keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
                keystore.load(null, pin);

                loadedKeyStore = keystore;
                initProvider = pkcs11Provider;
                status = "success";
                System.out.println("Status ePass->"+status);
                return status;
                
            } catch (Exception e) {
                status="fail";
                tokenpresent = false;
                System.out.println("Failed for epass2003 check in MAC - "+e);
                errormsg=e.getMessage();
                System.out.println("error msg==>>"+errormsg);
            }
        }
        if("load failed".equals(errormsg))
        {
            System.out.println("returning status");
            return errormsg;
        }
        if(tokenpresent == false){
            tokenpresent =true;

            System.out.println("Loading MAC store for epass2003...");
            String pkcs11LibName = "libcastle_v2.1.0.0.dylib";
            String name = "ePass2003";
            String PKCS11Library = "/usr/local/lib/"+pkcs11LibName;
            String ext = "attributes(*,*,*)=\n{\nCKA_TOKEN=true\nCKA_LOCAL=true\n}";
            pkcs11ConfigSettings = "name = "+name.replace(' ', '_');
            pkcs11ConfigSettings = pkcs11ConfigSettings.concat("\n"
                    + "library = " + PKCS11Library
                    + "\n slot = "+2+" \n attributes = compatibility \n"+ ext);


            System.out.println("Configuration settings. \n" + pkcs11ConfigSettings);
            pkcs11Provider = null;
            try {
                System.out.println("Inside ePass2003");
                pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);

                keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
                keystore.load(null, pin);

                loadedKeyStore = keystore;
                initProvider = pkcs11Provider;
                status = "success";
                System.out.println("Status ePass->"+status);
                return status;
                
            } catch (Exception e) {
                status="fail";
                tokenpresent = false;
                System.out.println("Failed for epass2003 check in MAC - "+e);
                errormsg=e.getMessage();
                System.out.println("error msg==>>"+errormsg);
            }
        }
        if("load failed".equals(errormsg))
        {
            System.out.println("returning status");
            return errormsg;
        }
        if(tokenpresent == false){
            tokenpresent =true;

            System.out.println("Loading windows store inside MAC for WDProxkey...");
            // With no slot line, the provider falls back to its default slot choice for this
            // library.
            pkcs11ConfigSettings ="name = SmartCard\n" +
            "library =/usr/local/lib/wdProxKeyUsbKeyTool/libwdpkcs_Proxkey.dylib";

            System.out.println("Configuration settings. \n" + pkcs11ConfigSettings);
            pkcs11Provider = null;
            try {
                pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);

                keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
                keystore.load(null, pin);

                loadedKeyStore = keystore;
                initProvider = pkcs11Provider;
                status = "success";
                return status;
                
            } catch (Exception e) {
                status="fail";
                tokenpresent = false;
                System.out.println("Failed for WDProxkey check in MAC - "+e);
                errormsg=e.getMessage();
                System.out.println("error msg==>>"+errormsg);
            }
        }
        if("load failed".equals(errormsg))
        {
            System.out.println("returning status");
            return errormsg;
        }
        
        // The last library is tried on slots 0 to 3. The attempts for slots 1 to 3 sit inside the
        // slot 0 catch and are chained through the local alpresent, which each failed slot resets
        // to false so the next slot block runs.
        if (tokenpresent == false){

            tokenpresent=true;
            boolean alpresent = true;
            pkcs11ConfigSettings = "name = eToken\n" +
                                    "library = /usr/local/lib/libeTPKCS11.dylib\n" +
                                    "attributes = compatibility\n" +
                                    "attributes(*, *, *) = {\n" +
                                    "CKA_TOKEN = true\n" +
                                    "}\n" +
                                    "slot = 0";


            System.out.println("Configuration settings. \n" + pkcs11ConfigSettings);
            System.out.println("Loading MAC store for eToken slot 0 ...");
            pkcs11Provider = null;
            try{
                System.out.println("Inside slot 1");
                pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
                keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
                keystore.load(null, pin);

                loadedKeyStore = keystore;
                initProvider = pkcs11Provider;
                status = "success";
                System.out.println("eToken slot0 status-->"+status);
                return status;  
            }
            catch(Exception e){
                
                System.out.println("Exception inside MAC store..." + e);
                alpresent=false;
                tokenpresent=false;
                status="fail";
                errormsg=e.getMessage();
                System.out.println("error msg==>>"+errormsg);
                // The "load failed" exit is checked inside the catch here, because the remaining
                // slots are nested in it. Each later slot is followed by the same check before the
                // next slot is tried.
                if("load failed".equals(errormsg))
                {
                    System.out.println("returning status");
                    return errormsg;
                }
                if (alpresent == false){

                    alpresent=true;
                    pkcs11ConfigSettings = "name = eToken\n" +
                                            "library = /usr/local/lib/libeTPKCS11.dylib\n" +
                                            "attributes = compatibility\n" +
                                            "attributes(*, *, *) = {\n" +
                                            "CKA_TOKEN = true\n" +
                                            "}\n" +
                                            "slot = 1";


                    System.out.println("Configuration settings. \n" + pkcs11ConfigSettings);
                    System.out.println("Loading MAC store for eToken slot 1 ...");
                    pkcs11Provider = null;
                    try{
                        System.out.println("Inside slot 1");
                        pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
                        keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
                        keystore.load(null, pin);

                        loadedKeyStore = keystore;
                        initProvider = pkcs11Provider;
                        status = "success";
                        System.out.println("eToken slot2 status-->"+status);
                        return status;  
                        
                    }
                    catch(Exception e1){
                        System.out.println("Exception inside MAC store..." + e1);
                        alpresent=false;
                        tokenpresent=false;
                        status="fail";
                        errormsg=e1.getMessage();
                        System.out.println("error msg==>>"+errormsg);
                    }

                 
                }
                if("load failed".equals(errormsg))
                {
                  System.out.println("returning status");
                  return errormsg;
                }
                if (alpresent == false){

                    alpresent=true;
                    pkcs11ConfigSettings = "name = eToken\n" +
                                            "library = /usr/local/lib/libeTPKCS11.dylib\n" +
                                            "attributes = compatibility\n" +
                                            "attributes(*, *, *) = {\n" +
                                            "CKA_TOKEN = true\n" +
                                            "}\n" +
                                            "slot = 2";


                    System.out.println("Configuration settings. \n" + pkcs11ConfigSettings);
                    System.out.println("Loading MAC store for eToken slot 2 ...");
                    pkcs11Provider = null;
                    try{
                        System.out.println("Inside slot 2");
                        pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
                        keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
                        keystore.load(null, pin);

                        loadedKeyStore = keystore;
                        initProvider = pkcs11Provider;
                        status = "success";
                        System.out.println("eToken slot2 status-->"+status);
                        return status;  
                        
                    }
                    catch(Exception e1){
                        System.out.println("Exception inside MAC store..." + e1);
                        alpresent=false;
                        tokenpresent=false;
                        status="fail";
                        errormsg=e1.getMessage();
                        System.out.println("error msg==>>"+errormsg);
                    }

                 
                }
                if("load failed".equals(errormsg))
                {
                  System.out.println("returning status");
                  return errormsg;
                }
                if (alpresent == false){

                    alpresent=true;
                    pkcs11ConfigSettings = "name = eToken\n" +
                                            "library = /usr/local/lib/libeTPKCS11.dylib\n" +
                                            "attributes = compatibility\n" +
                                            "attributes(*, *, *) = {\n" +
                                            "CKA_TOKEN = true\n" +
                                            "}\n" +
                                            "slot = 3";


                    System.out.println("Configuration settings. \n" + pkcs11ConfigSettings);
                    System.out.println("Loading MAC store for eToken slot 3 ...");
                    pkcs11Provider = null;
                    try{
                        System.out.println("Inside slot 3");
                        pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
                        keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
                        keystore.load(null, pin);

                        loadedKeyStore = keystore;
                        initProvider = pkcs11Provider;
                        status = "success";
                        System.out.println("eToken slot3 status-->"+status);
                        return status;  
                        
                    }
                    catch(Exception e1){
                        System.out.println("Exception inside MAC store..." + e1);
                        alpresent=false;
                        tokenpresent=false;
                        status="fail";
                        errormsg=e1.getMessage();
                        System.out.println("error msg==>>"+errormsg);
                    }

                 
                }
                // If slot 3 fails without that message, control leaves both blocks and reaches the
                // final return.
                if("load failed".equals(errormsg))
                {
                  System.out.println("returning status");
                  return errormsg;
                }
               
            }
        }
        
        // This line is reached when every library and slot has failed; status then holds "fail".
        return status;
    }
    /**
     * Returns the list from the last listing by reference. It is null before any listing.
     */
    public List<String> getAliasesList() {
        return aliasesList;
    }
   

    /**
     * Builds an entry on the token store kept by init or getTableEntries and attaches the key from
     * getPrivateKey. That key is null when the alias has no private key or the lookup fails.
     */
    public KeystoreEntry getKeyStoreEntry(String password,String alias, JDialog parentFrame) {
        KeystoreEntry keystoreEntry = new KeystoreEntry(loadedKeyStore, alias);
        if (keystoreEntry != null) {
            keystoreEntry.setPrivateKey(this.getPrivateKey(alias));
            return keystoreEntry;
        }
        return null;
    }

    /**
     * Same result as the three-argument form: an entry on loadedKeyStore carrying the key from
     * getPrivateKey.
     */
    public KeystoreEntry getKeyStoreEntry(String alias) {
        KeystoreEntry keystoreEntry = new KeystoreEntry(loadedKeyStore, alias);
        if (keystoreEntry != null) {
            keystoreEntry.setPrivateKey(this.getPrivateKey(alias));
            return keystoreEntry;
        }
        return null;
    }
    
    /**
     * Returns null for an alias the store does not hold. A KeyStoreException is logged at SEVERE
     * and also yields null. If loadedKeyStore is still null, the NullPointerException is not
     * caught and reaches the caller.
     */
    public Certificate getCertificate(String alias) {
        Certificate certificate = null;
        try {
            certificate = loadedKeyStore.getCertificate(alias);
        } catch (KeyStoreException ex) {
            Logger.getLogger(WindowsStore.class.getName()).log(Level.SEVERE, null, ex);
        }
        return certificate;
    }
    /**
     * Treats the alias as a serial number and matches it against certList, not against keystore
     * aliases. It returns the first match, or null when none matches. Any exception is logged and
     * gives null, such as the NullPointerException a null alias causes on a non-empty list.
     */
    public Certificate getHardMacCertificate(String alias) {
        Certificate certificate = null;
        try {
        	Iterator<X509Certificate> itr= certList.iterator();
			while (itr.hasNext()) {
				X509Certificate cert = itr.next();
				// BigInteger.toString(16) gives lowercase hex with no prefix or leading zeros.
				// Serial 4096 becomes "1000", so "1000" matches while "0x1000" or "01000" never
				// do.
				String serial = cert.getSerialNumber().toString(16);
				if(alias.equals(serial)){
					return cert;
				}
			}
			
        } catch (Exception ex) {
            Logger.getLogger(WindowsStore.class.getName()).log(Level.SEVERE, null, ex);
        }
        return certificate;
    }

    /**
     * Same steps and null results as getPrivateKey, but it reads the keychain store set by
     * getMacKeyChainEntries or getTableEntries.
     */
    public PrivateKey getMacPrivateKey(String alias) {
        try {
            Key key = loadedMacStore.getKey(alias, null);
            if (key == null) {
                return null;
            }
            return (PrivateKey) key;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the entry on the keychain store with "mac" as a third argument and attaches the key
     * from getMacPrivateKey.
     */
    public KeystoreEntry getMacKeyStoreEntry(String alias) {
        KeystoreEntry keystoreEntry = new KeystoreEntry(loadedMacStore, alias,"mac");
        if (keystoreEntry != null) {
            keystoreEntry.setPrivateKey(this.getMacPrivateKey(alias));
            return keystoreEntry;
        }
        return null;
    }

    /**
     * Keychain counterpart of getCertificate, with the same null and exception behavior.
     */
    public Certificate getMacCertificate(String alias) {
        Certificate certificate = null;
        try {
            certificate = loadedMacStore.getCertificate(alias);
        } catch (KeyStoreException ex) {
            Logger.getLogger(WindowsStore.class.getName()).log(Level.SEVERE, null, ex);
        }
        return certificate;
    }

	/**
	 * Null until a serial match in getLoadedKeystore or a call to setSelectedAlias.
	 */
	public String getSelectedAlias() {
		return selectedAlias;
	}

	public void setSelectedAlias(String selectedAlias) {
		this.selectedAlias = selectedAlias;
	}
	
	/**
	 * Reopens the token with the stored provider and PIN, then looks for the alias whose
	 * certificate serial, in lowercase hex, equals serialNumber. A match sets selectedAlias. It
	 * returns null when nothing matches, or when anything throws.
	 */
	public KeystoreEntry getLoadedKeystore(String serialNumber) {
		try {
            // Needs the provider and PIN from a successful init. Without them the getInstance or
            // load call throws, and the outer catch turns that into null.
            keystore = KeyStore.getInstance(keyStoreType,pkcs11Provider);
            keystore.load(null, pin);
            System.out.println("keystore loaded after selection");
            Enumeration<String> aliases = keystore.aliases();
            if (aliases != null) {
                if (aliasesList == null) {
                    aliasesList = new ArrayList<String>();
                }
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    // An alias that has no certificate is passed over.
                    X509Certificate certificate = (X509Certificate) keystore.getCertificate(alias);
                    if (certificate == null) {
                        continue;
                    }
                    String serial = certificate.getSerialNumber().toString(16);
                    System.out.println("matching serial");
                    // The comparison is case-sensitive. A certificate with serial 255 gives "ff",
                    // so serialNumber "ff" matches but "FF" does not. The scan stops at the first
                    // alias whose certificate has that serial.
                    if(serialNumber.equals(serial)) {
						selectedAlias =alias;
						System.out.println("initialisng keystoreEntry");
						  KeystoreEntry keystoreEntry = new KeystoreEntry(loadedKeyStore, alias);
				          if (keystoreEntry != null) {
				        	  keystoreEntry.setPrivateKey(this.getPrivateKey(alias));
							System.out.println( "returning initialised keystoreEntry" );
							return keystoreEntry;	
						}
					}
                }
            }
            
        } 
        catch (Exception ex) {
            ex.printStackTrace();
        }
       
		System.out.println( "returning null keystoreEntry" );
		return null;
	}
	/**
	 * Starts as an empty list, so getHardMacCertificate finds nothing before getMacKeyChainEntries
	 * runs.
	 */
	ArrayList<X509Certificate>certList =new ArrayList<X509Certificate>();

	/**
	 * Returns the live list, not a copy, so changes made by the caller are seen by
	 * getHardMacCertificate.
	 */
	public ArrayList<X509Certificate> getCertList() {
		return certList;
	}

	/**
	 * Replacing the list changes what getHardMacCertificate searches. With a null list its
	 * iterator call throws, which that method catches and logs before returning null.
	 */
	public void setCertList(ArrayList<X509Certificate> certList) {
		this.certList = certList;
	}
}
