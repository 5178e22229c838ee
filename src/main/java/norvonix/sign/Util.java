/*
 * Builds Swing table models that list X.509 certificates for a user to pick from, plus two small
 * helpers for a one-cell message table and a classpath image icon. Both listing methods walk one
 * certificate source and then the macstore, reading each certificate's subject CN, issuer CN, hex
 * serial and expiry date. They can narrow the list to one serial and issuer pair, then apply the
 * expiry, issuer-prefix, key-usage or class filters before adding a row. Every added row is paired
 * with an identifier list entry and a "hard" or "soft" source tag. The results go back in a
 * TableEntriesBean together with the match status and matched alias, and the table is padded to at
 * least six rows.
 */
package norvonix.sign;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.X509Extensions;

import norvonix.WebsignerRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * Common util functions are implemented here
 */
public class Util {

    /**
     * Returns a model with one column headed by messageTitle and one row holding message, so a
     * table can show a notice where a certificate list would go; for example, title "Error" with
     * message "No certificate" gives a one-by-one table.
     */
    public static TableModel getMessageDefaultTableModel(String messageTitle, String message) {
        return new DefaultTableModel(new String[][]{new String[]{message}}, new String[]{messageTitle});
    }

    public static ImageIcon getImageIcon(String filename, String description) {
        // ClassLoader.getResource resolves filename from the classpath root, so the name takes no
        // leading slash; "images/ok.png" is looked up as that path in every jar or folder on the
        // classpath.
        URL imgURL = Util.class.getClassLoader().getResource(filename);
        // A missing resource is reported on standard error and yields null instead of an icon, so
        // callers must check the result before handing it to a component.
        if (imgURL == null) {
            System.err.println("Util getImage : resource not found:" + filename);
            return null;
        } else {
            return new ImageIcon(imgURL, description);
        }
    }

    /**
     * Lists the private-key entries of keystore and then of macstore in a four-column table.
     * Keystore rows come first and are tagged "hard"; macstore rows follow and are tagged "soft".
     * certDetails narrows the list to one certificate, enableExpiryCheck drops certificates
     * outside their validity period, regexFilterIssuerName keeps issuers with that prefix,
     * certType chooses a key-usage filter, and certClass filters by class when certType is neither
     * ENC nor DSC. KeyStoreException from reading either store's aliases or entries is passed to
     * the caller.
     */
    public static TableEntriesBean getTableEntries(String certDetails, KeyStore keystore, KeyStore macstore, boolean enableExpiryCheck, String regexFilterIssuerName, String certType, String certClass) throws KeyStoreException {
        // Holds the aliases of the listed entries in table-row order. It is created only when a
        // store's aliases are read, so it stays null when both stores are null and setAliases then
        // receives null.
        List<String> vector = null;
        // Ends up as the alias of the last entry that matched certDetails. It stays empty when
        // certDetails is empty or nothing matches, and a macstore match replaces a keystore match
        // because that store is read second.
        String aliasName = "";
        // Starts false, so a non-empty certDetails that matches no entry in either store is
        // reported as false.
        boolean status = false;
        // Maps each listed alias to "hard" for keystore entries or "soft" for macstore entries; an
        // alias listed from both stores keeps the later value, "soft".
        HashMap<String, String> serialMap = new HashMap<String, String>();

        // Only this method fills the rows. Overriding isCellEditable keeps the table from letting
        // users edit any cell, the padding rows included.
        DefaultTableModel tableModel = new DefaultTableModel() {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };

        // This column order fixes the order in which each row list must supply its values: subject
        // CN, issuer CN, hex serial, expiry date.
        List<String> columns = new ArrayList<String>();
        columns.add("Common Name");
        columns.add("Issuer Name");
        columns.add("Serial No");
        columns.add("Expiry Date");

        for (String string : columns) {
            tableModel.addColumn(string);
        }
        System.out.println("checking for keystore loaded value");
        if (keystore != null) {
            Enumeration<String> aliases = keystore.aliases();
            String certificateClass = null;
            if (aliases != null) {
                if (vector == null) {
                    vector = new ArrayList<String>();
                }

                // Each alias goes through the same steps in turn: match against certDetails, build
                // the row values, derive the class, then filter by validity, issuer prefix and key
                // usage or class before it is listed.
                while (aliases.hasMoreElements()) {
                    // Any exception raised while handling one alias, other than the two validity
                    // exceptions caught further down, is printed and the loop moves on to the next
                    // alias.
                    try {
                        String alias = aliases.nextElement();

                        // Only entries that hold a private key are listed; trusted-certificate
                        // entries are passed over.
                        if (keystore.isKeyEntry(alias)) {
                            // For a key entry, getCertificate returns the first certificate of the
                            // entry's chain, which is cast to X509Certificate to read names,
                            // serial, dates and extensions.
                            X509Certificate certificate = (X509Certificate) keystore.getCertificate(alias);

                            // The subject CN is only displayed. The issuer CN below is displayed
                            // too, and it also drives matching, the prefix filter and the class
                            // guess.
                            String subjectCN = new X500Parser(certificate.getSubjectX500Principal()).getCN();

                            String issuerCN = new X500Parser(certificate.getIssuerX500Principal()).getCN();

                            // The match uses the full serial in hex, as the displayed column
                            // shows it. For example, serial 255 gives "ff".
                            String serialNumber = certificate.getSerialNumber().toString(16);

                            // givenSN and givenICN stay empty unless certDetails holds a value,
                            // and that empty pair is what counts every entry as matched.
                            String givenSN = "";
                            String givenICN = "";
                            boolean matched = false;

                            // certDetails is expected as "serialNo~issuerCN"
                            try {
                                // An empty certDetails skips the split, which leaves both given
                                // values empty.
                                if (certDetails.length() != 0) {
                                    String details[] = certDetails.split("~");
                                    givenSN = details[0];
                                    givenICN = details[1];
                                }

                                // matched decides whether this entry is listed; status tells
                                // whether any entry matched, or certDetails was empty.
                                if (!givenSN.isEmpty() && !givenICN.isEmpty()) {
                                    // Both parts are trimmed and compared without regard to case,
                                    // so input such as "FF ~ Some CA" still matches serial ff. A
                                    // given serial with leading zeros, such as 00ff, does not
                                    // match, because the computed hex has none.
                                    if (givenSN.trim().equalsIgnoreCase(serialNumber) && givenICN.trim().equalsIgnoreCase(issuerCN)) {
                                        // status and aliasName are set here, before the validity
                                        // and filter checks, so a matching entry still counts even
                                        // if it is later left out of the table.
                                        status = matched = true;
                                        aliasName = alias;
                                    }
                                } else {
                                    status = matched = true;
                                }

                                // An entry that fails the match is skipped before any row values
                                // are built.
                                if (certificate == null || !matched) {
                                    continue;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // list.toArray gives the Object[] that addRow takes, with its values
                            // in column order.
                            List<String> list = new ArrayList<String>();
                            list.add(subjectCN);
                            list.add(issuerCN);
                            list.add(serialNumber);    //dec => hex

                            // The log shows the serial in decimal while the row shows hex, so a
                            // serial of 255 is logged as 255 and displayed as ff.
                            System.out.println("SERIAL NO->" + certificate.getSerialNumber().toString());
                            // The expiry date is written day first with dashes: a two-digit day, a
                            // two-digit month and a four-digit year, in the JVM default time zone.
                            String expiryDate = new SimpleDateFormat("dd-MM-yyyy").format(certificate.getNotAfter());
                            list.add(expiryDate);

                            // getExtensionValue returns the extension wrapped in a DER OCTET
                            // STRING, so it is unwrapped twice: once to get the octets, then to
                            // parse those octets as the CertificatePolicies SEQUENCE. The class
                            // number is derived from the issuer names, with or without it.
                            byte[] extvalue = certificate.getExtensionValue(X509Extensions.CertificatePolicies.getId());
                            // Markers are checked from class 3 down, as "Class I" is also part
                            // of "Class II" and "Class III". An issuer with no recognised class
                            // marker defaults to class 3.
                            if ((issuerCN.contains("Class 3") || issuerCN.contains("Class III")) || (givenICN.contains("Class 3") || givenICN.contains("Class III"))) {
                                certificateClass = "3";
                            } else if ((issuerCN.contains("Class 2") || issuerCN.contains("Class II")) || (givenICN.contains("Class 2") || givenICN.contains("Class II"))) {
                                certificateClass = "2";
                            } else if ((issuerCN.contains("Class 1") || issuerCN.contains("Class I")) || (givenICN.contains("Class 1") || givenICN.contains("Class I"))) {
                                certificateClass = "1";
                            } else {
                                certificateClass = "3";
                            }
                            // getExtensionValue returns null when the certificate carries no
                            // CertificatePolicies extension, and the parsing is then skipped.
                            if (extvalue != null) {
                                try {
                                    DEROctetString oct = (DEROctetString) (new ASN1InputStream(
                                            new ByteArrayInputStream(extvalue)).readObject());

                                    ASN1Sequence seq = (ASN1Sequence) new ASN1InputStream(
                                            new ByteArrayInputStream(oct.getOctets())).readObject();

                                    if (seq.size() == 0) {
                                        System.out.println("NULL AGAIN");
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            // The two validity exceptions are caught just below this block, so an
                            // expired or not-yet-valid certificate is logged and left out without
                            // affecting the other entries.
                            try {
                                if (enableExpiryCheck) {
                                    // checkValidity compares against the current time and throws
                                    // instead of returning false; with the check off, expired
                                    // certificates are listed as well.
                                    certificate.checkValidity(new Date());
                                }

                                // regexFilterIssuerName is applied as a plain prefix through
                                // startsWith, not as a regular expression. Null turns the issuer
                                // filter off, and an empty string lets every issuer through.
                                boolean provide = false;
                                if (regexFilterIssuerName != null) {
                                    if (issuerCN.startsWith(regexFilterIssuerName)) {
                                        provide = true;
                                    }
                                } else {
                                    provide = true;
                                }

                                if (provide) {
                                    boolean allowDisplay = false;
                                    boolean[] usage = null;

                                    // certType chooses one of three filters. ENC needs an
                                    // encipherment bit, DSC needs a signing bit, and any other
                                    // value, null included, falls back to the class filter. The
                                    // comparison ignores case, so "enc" works as well.
                                    if (certType != null && certType.equalsIgnoreCase("ENC")) {
                                        // getKeyUsage returns null when the certificate has no
                                        // KeyUsage extension, which leaves allowDisplay false and
                                        // the entry unlisted.
                                        usage = certificate.getKeyUsage();

                                        // The indexes follow the X.509 KeyUsage bit order: 2 is
                                        // keyEncipherment and 3 is dataEncipherment.
                                        if (usage != null && (usage[2] || usage[3])) {
                                            allowDisplay = true;
                                        }

                                        if (allowDisplay) {
                                            // In every branch the alias, the row and the map entry
                                            // are added together, so position i in vector
                                            // describes table row i.
                                            vector.add(alias);
                                            tableModel.addRow(list.toArray());
                                            serialMap.put(alias, "hard");
                                        }
                                    } else if(certType != null && certType.equalsIgnoreCase("DSC")) {
                                        usage = certificate.getKeyUsage();
                                        // Bits 0 and 1 are digitalSignature and nonRepudiation, so
                                        // a certificate with either bit set is offered for
                                        // signing.
                                        if (usage != null && (usage[0] || usage[1])) {
                                            allowDisplay = true;
                                        }

                                        if (allowDisplay) {
                                            vector.add(alias);
                                            tableModel.addRow(list.toArray());
                                            serialMap.put(alias, "hard");
                                        }
                                    } else {
                                        // A certClass of "0" turns the class filter off. Any other
                                        // value is used as a regular expression against the
                                        // one-digit class, so "3" keeps class 3 only and "[23]"
                                        // keeps classes 2 and 3.
                                        if (!certClass.equals("0")) {
                                            // String.matches must cover the whole string, so "3|4"
                                            // keeps class 3 while "31" keeps nothing.
                                            if (certificateClass.matches(certClass)) {
                                                vector.add(alias);
                                                tableModel.addRow(list.toArray());
                                                serialMap.put(alias, "hard");
                                            }
                                        } else {
                                            vector.add(alias);
                                            tableModel.addRow(list.toArray());
                                            serialMap.put(alias, "hard");
                                        }
                                    }
                                }
                            } catch (CertificateExpiredException ex) {
                                System.out.println("Certificate Expired :: alias is " + alias);
                            } catch (CertificateNotYetValidException ex) {
                                System.out.println("Certificate is not yet valid :: alias is " + alias);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The macstore pass repeats the keystore steps. Its rows follow the keystore rows and are
        // tagged "soft".
        System.out.println("checking for macstore loaded value");
        // A null macstore skips this pass, and the table then lists keystore entries only.
        if (macstore != null) {
            Enumeration<String> aliases = macstore.aliases();
            String certificateClass = null;
            if (aliases != null) {
                // The list is created here when the keystore pass did not create it, so macstore
                // aliases are never added to a null list.
                if (vector == null) {
                    vector = new ArrayList<String>();
                }

                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();

                    // As with the keystore, only private-key entries are considered.
                    if (macstore.isKeyEntry(alias)) {
                        X509Certificate certificate = (X509Certificate) macstore.getCertificate(alias);

                        String subjectCN = new X500Parser(certificate.getSubjectX500Principal()).getCN();

                        String issuerCN = new X500Parser(certificate.getIssuerX500Principal()).getCN();

                        // Hex form, so the match and the Serial No column treat macstore entries
                        // the same way as keystore entries.
                        String serialNumber = certificate.getSerialNumber().toString(16);

                        String givenSN = "";
                        String givenICN = "";
                        boolean matched = false;

                        try {
                            if (certDetails.length() != 0) {
                                String details[] = certDetails.split("~");
                                givenSN = details[0];
                                givenICN = details[1];
                            }

                            if (!givenSN.isEmpty() && !givenICN.isEmpty()) {
                                // This overwrites any alias name set during the keystore pass,
                                // because this pass runs second.
                                if (givenSN.trim().equalsIgnoreCase(serialNumber) && givenICN.trim().equalsIgnoreCase(issuerCN)) {
                                    status = matched = true;
                                    aliasName = alias;
                                }
                            } else {
                                status = matched = true;
                            }

                            if (certificate == null || !matched) {
                                continue;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        List<String> list = new ArrayList<String>();
                        list.add(subjectCN);
                        list.add(issuerCN);
                        list.add(serialNumber);    //dec => hex
                        System.out.println("SERIAL NO->" + certificate.getSerialNumber().toString());

                        String expiryDate = new SimpleDateFormat("dd-MM-yyyy").format(certificate.getNotAfter());
                        list.add(expiryDate);

                        byte[] extvalue = certificate.getExtensionValue(X509Extensions.CertificatePolicies.getId());
                        // The class comes from the issuer CN or the given issuer name, with the
                        // same ordering and the same default of 3 as in the keystore pass.
                        if ((issuerCN.contains("Class 3") || issuerCN.contains("Class III")) || (givenICN.contains("Class 3") || givenICN.contains("Class III"))) {
                            certificateClass = "3";
                        } else if ((issuerCN.contains("Class 2") || issuerCN.contains("Class II")) || (givenICN.contains("Class 2") || givenICN.contains("Class II"))) {
                            certificateClass = "2";
                        } else if ((issuerCN.contains("Class 1") || issuerCN.contains("Class I")) || (givenICN.contains("Class 1") || givenICN.contains("Class I"))) {
                            certificateClass = "1";
                        } else {
                            certificateClass = "3";
                        }
                        if (extvalue != null) {
                            try {
                                DEROctetString oct = (DEROctetString) (new ASN1InputStream(
                                        new ByteArrayInputStream(extvalue)).readObject());

                                ASN1Sequence seq = (ASN1Sequence) new ASN1InputStream(
                                        new ByteArrayInputStream(oct.getOctets())).readObject();

                                if (seq.size() == 0) {
                                    System.out.println("NULL AGAIN");
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        try {
                            if (enableExpiryCheck) {
                                // Validity is checked before any filter, so an expired certificate
                                // is dropped whatever certType or certClass asks for.
                                certificate.checkValidity(new Date());
                            }

                            boolean provide = false;
                            if (regexFilterIssuerName != null) {
                                if (issuerCN.startsWith(regexFilterIssuerName)) {
                                    provide = true;
                                }
                            } else {
                                provide = true;
                            }

                            if (provide) {
                                boolean allowDisplay = false;
                                boolean[] usage = null;

                                if (certType != null && certType.equalsIgnoreCase("ENC")) {
                                    usage = certificate.getKeyUsage();

                                    if (usage != null && (usage[2] || usage[3])) {
                                        allowDisplay = true;
                                    }

                                    if (allowDisplay) {
                                        vector.add(alias);
                                        tableModel.addRow(list.toArray());
                                        // "soft" marks the row as coming from the macstore, so
                                        // callers can tell it apart from a "hard" keystore row
                                        // with the same layout.
                                        serialMap.put(alias, "soft");
                                    }
                                } else if(certType != null && certType.equalsIgnoreCase("DSC")) {
                                    usage = certificate.getKeyUsage();
                                    if (usage != null && (usage[0] || usage[1])) {
                                        allowDisplay = true;
                                    }

                                    if (allowDisplay) {
                                        vector.add(alias);
                                        tableModel.addRow(list.toArray());
                                        serialMap.put(alias, "soft");
                                    }
                                } else {
                                    if (!certClass.equals("0")) {
                                        if (certificateClass.matches(certClass)) {
                                            vector.add(alias);
                                            tableModel.addRow(list.toArray());
                                            serialMap.put(alias, "soft");
                                        }
                                    } else {
                                        vector.add(alias);
                                        tableModel.addRow(list.toArray());
                                        serialMap.put(alias, "soft");
                                    }
                                }
                            }
                        } catch (CertificateExpiredException ex) {
                            System.out.println("Certificate Expired :: alias is " + alias);
                        } catch (CertificateNotYetValidException ex) {
                            System.out.println("Certificate is not yet valid :: alias is " + alias);
                        }
                    }
                }
            }
        }

        // aliasName is passed exactly as found: empty when certDetails was empty or nothing
        // matched. The new object is not kept; only its construction happens here.
        new WebsignerRequest(aliasName);

        TableEntriesBean tableEntriesBean = new TableEntriesBean();
        
        
        // minvisblerow is the smallest row count the returned table has.
        int row = 0;
        int minvisblerow = 6;
        
      // row gets the real row count inside the condition. Below six, blank rows bring the table up
      // to six, so 2 listed certificates gain 4 blank rows and 8 gain none.
      if(  (row =tableModel.getRowCount()) < minvisblerow){
        for (int i = row; i < minvisblerow; i++) {
            // Each padding row is an array of four nulls, one per column, and has no entry in
            // vector or serialMap.
            tableModel.addRow(new String[columns.size()]); //pad the table with empty rows
            
        }
        }

        // The bean carries the table, the identifier list in row order, the matched alias, the
        // match status and the source tags.
        tableEntriesBean.setTableModel(tableModel);
        tableEntriesBean.setAliases(vector);
        tableEntriesBean.setAliasName(aliasName);
        tableEntriesBean.setStatus(status);
        tableEntriesBean.setSerialMap(serialMap);

        return tableEntriesBean;
    }

    /**
     * Builds the same four-column table, but its first source is the certificates read through the
     * listed PKCS#11 library files, and the macstore follows as in getTableEntries. Token
     * certificates are identified by hex serial in the identifier list and serial map and tagged
     * "hard". Macstore entries are identified by alias and tagged "soft". The certificates read
     * from the token are also returned in the bean.
     */
    public static TableEntriesBean getTokenTableEntries(String certDetails, KeyStore keystore, KeyStore macstore, boolean enableExpiryCheck, String regexFilterIssuerName, String certType, String certClass) throws KeyStoreException {
        List<String> vector = null;
        // Only the macstore pass below sets this in this method, because token certificates carry
        // no alias.
        String aliasName = "";
        boolean status = false;
        HashMap<String, String> serialMap = new HashMap<String, String>();

        DefaultTableModel tableModel = new DefaultTableModel() {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };

        List<String> columns = new ArrayList<String>();
        columns.add("Common Name");
        columns.add("Issuer Name");
        columns.add("Serial No");
        columns.add("Expiry Date");

        for (String string : columns) {
            tableModel.addColumn(string);
        }

        System.out.println("--- loading PKCS11Load ---");
        // loadToken is called with each library path in turn and returns the certificates found
        // through that library.
        ReadPKCS11WithoutPIN readPKCS = new ReadPKCS11WithoutPIN();
        ArrayList<String> dllList = new ArrayList<String>();
        
        // Candidate library files, tried in this order; the order decides whose certificates are
        // used when more than one library yields some.
        dllList.add("/usr/local/lib/libeTPKCS11.dylib");
        dllList.add("/usr/local/lib/libcastle_v2.1.0.0.dylib");
        dllList.add("/usr/local/lib/libcastle.1.0.0.dylib");
        dllList.add("/usr/local/lib/wdProxKeyUsbKeyTool/libwdpkcs_Proxkey.dylib");
        dllList.add("/usr/local/lib/wdTrustkeyUsbKeyTool/TRUSTKEYP11_ND_v34.dylib");

        // the first library that yields certificates is used
        List<X509Certificate> certList = null;
        int sizeDLL = dllList.size();
        for (int i = 0; i < sizeDLL; i++) {
            String libFile = dllList.get(i);
            System.out.println("dllFile " + libFile);
            
            // certList is replaced on every attempt, so when no library yields certificates it
            // ends up holding the empty result from the last path tried.
            certList = readPKCS.loadToken(libFile);

            System.out.println("checking for keystore loaded value");
            // An empty result moves on to the next path; a non-empty one is processed and then
            // ends the loop through the break below.
            if (certList.size() > 0) {
                Iterator<X509Certificate> certificates = certList.iterator();
                String certificateClass = null;
                if (certificates != null) {
                    // vector is created only once a library returns certificates or the macstore
                    // is read, so it stays null if neither happens.
                    if (vector == null) {
                        vector = new ArrayList<String>();
                    }

                    while (certificates.hasNext()) {
                        X509Certificate certificate = certificates.next();

                        String subjectCN = new X500Parser(certificate.getSubjectX500Principal()).getCN();

                        String issuerCN = new X500Parser(certificate.getIssuerX500Principal()).getCN();

                        // Hex serial, compared against the serial given in certDetails.
                        String serialNumber = certificate.getSerialNumber().toString(16);

                        String givenSN = "";
                        String givenICN = "";
                        boolean matched = false;
                        try {
                            if (certDetails.length() != 0) {
                                String details[] = certDetails.split("~");
                                givenSN = details[0];
                                givenICN = details[1];
                            }

                            if (!givenSN.isEmpty() && !givenICN.isEmpty()) {
                                if (givenSN.trim().equalsIgnoreCase(serialNumber) && givenICN.trim().equalsIgnoreCase(issuerCN)) {
                                    // A token match sets only status; aliasName keeps its value,
                                    // because there is no alias to record.
                                    status = matched = true;
                                }
                            } else {
                                status = matched = true;
                            }

                            // A certificate that does not match certDetails is skipped before its
                            // row is built.
                            if (certificate == null || !matched) {
                                continue;
                            }
                        } catch (Exception e) {
                            System.out.println(e.getLocalizedMessage());
                        }

                        List<String> list = new ArrayList<String>();
                        list.add(subjectCN);
                        list.add(issuerCN);
                        // serial holds the same text as serialNumber and also serves as the key in
                        // vector and serialMap, so two certificates with one serial give two list
                        // entries but a single map entry.
                        String serial = certificate.getSerialNumber().toString(16); 
                        list.add(serial);    //dec => hex
                        System.out.println("SERIAL NO->" + serial);
                        String expiryDate = new SimpleDateFormat("dd-MM-yyyy").format(certificate.getNotAfter());
                        list.add(expiryDate);

                        byte[] extvalue = certificate.getExtensionValue(X509Extensions.CertificatePolicies.getId());
                        // The same class rules as in getTableEntries: markers checked from 3 down,
                        // with 3 as the default.
                        if ((issuerCN.contains("Class 3") || issuerCN.contains("Class III")) || (givenICN.contains("Class 3") || givenICN.contains("Class III"))) {
                            certificateClass = "3";
                        } else if ((issuerCN.contains("Class 2") || issuerCN.contains("Class II")) || (givenICN.contains("Class 2") || givenICN.contains("Class II"))) {
                            certificateClass = "2";
                        } else if ((issuerCN.contains("Class 1") || issuerCN.contains("Class I")) || (givenICN.contains("Class 1") || givenICN.contains("Class I"))) {
                            certificateClass = "1";
                        } else {
                            certificateClass = "3";
                        }
                        if (extvalue != null) {
                            try {
                                DEROctetString oct = (DEROctetString) (new ASN1InputStream(
                                        new ByteArrayInputStream(extvalue)).readObject());

                                ASN1Sequence seq = (ASN1Sequence) new ASN1InputStream(
                                        new ByteArrayInputStream(oct.getOctets())).readObject();

                                if (seq.size() == 0) {
                                    System.out.println("NULL AGAIN");
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        try {
                            // With the expiry check on, a token certificate outside its validity
                            // period is logged by serial and left out.
                            if (enableExpiryCheck) {
                                certificate.checkValidity(new Date());
                            }

                            boolean provide = false;
                            // The same prefix rule as in getTableEntries: startsWith against the
                            // issuer CN, with null letting every issuer through.
                            if (regexFilterIssuerName != null) {
                                if (issuerCN.startsWith(regexFilterIssuerName)) {
                                    provide = true;
                                }
                            } else {
                                provide = true;
                            }

                            if (provide) {
                                boolean allowDisplay = false;
                                boolean[] usage = null;

                                if (certType != null && certType.equalsIgnoreCase("ENC")) {
                                    usage = certificate.getKeyUsage();

                                    // Encipherment bits 2 or 3 qualify a token certificate for
                                    // ENC.
                                    if (usage != null && (usage[2] || usage[3])) {
                                        allowDisplay = true;
                                    }

                                    if (allowDisplay) {
                                        // Token rows are identified by hex serial, so callers
                                        // reading the list get serials for these rows and aliases
                                        // for the macstore rows that follow.
                                        vector.add(serial);
                                        tableModel.addRow(list.toArray());
                                        serialMap.put(serial, "hard");
                                    }
                                } else if(certType != null && certType.equalsIgnoreCase("DSC")) {
                                    usage = certificate.getKeyUsage();
                                    // Signing bits 0 or 1 qualify a token certificate for DSC.
                                    if (usage != null && (usage[0] || usage[1])) {
                                        allowDisplay = true;
                                    }

                                    if (allowDisplay) {
                                        vector.add(serial);
                                        tableModel.addRow(list.toArray());
                                        serialMap.put(serial, "hard");
                                    }
                                } else {
                                    // "0" skips the class filter; any other certClass must match
                                    // the derived class digit as a whole-string regular
                                    // expression.
                                    if (!certClass.equals("0")) {
                                        if (certificateClass.matches(certClass)) {
                                            vector.add(serial);
                                            tableModel.addRow(list.toArray());
                                            serialMap.put(serial, "hard");
                                        }
                                    } else {
                                        vector.add(serial);
                                        tableModel.addRow(list.toArray());
                                        serialMap.put(serial, "hard");
                                    }
                                }
                            }
                        } catch (CertificateExpiredException ex) {
                            // The message says alias, but the value logged is the hex serial,
                            // because token entries have no alias.
                            System.out.println("Certificate Expired :: alias is " + serial);
                        } catch (CertificateNotYetValidException ex) {
                            System.out.println("Certificate is not yet valid :: alias is " + serial);
                        }
                    }
                }
                // break ends the search after the first library that returned certificates, even
                // if none of them passed the filters.
                break;
            }

        }

        // This macstore pass repeats the one in getTableEntries. Its rows are added after all the
        // token rows and are tagged "soft".
        System.out.println("checking for macstore loaded value");
        if (macstore != null) {
            Enumeration<String> aliases = macstore.aliases();
            String certificateClass = null;
            if (aliases != null) {
                // The list is created here when no library returned certificates, so macstore
                // aliases can still be collected.
                if (vector == null) {
                    vector = new ArrayList<String>();
                }

                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();

                    // Only macstore entries that hold a private key are read.
                    if (macstore.isKeyEntry(alias)) {
                        X509Certificate certificate = (X509Certificate) macstore.getCertificate(alias);

                        String subjectCN = new X500Parser(certificate.getSubjectX500Principal()).getCN();

                        String issuerCN = new X500Parser(certificate.getIssuerX500Principal()).getCN();

                        String serialNumber = certificate.getSerialNumber().toString(16);

                        String givenSN = "";
                        String givenICN = "";
                        boolean matched = false;
                        try {
                            if (certDetails.length() != 0) {
                                String details[] = certDetails.split("~");
                                givenSN = details[0];
                                givenICN = details[1];
                            }

                            if (!givenSN.isEmpty() && !givenICN.isEmpty()) {
                                if (givenSN.trim().equalsIgnoreCase(serialNumber) && givenICN.trim().equalsIgnoreCase(issuerCN)) {
                                    status = matched = true;
                                    // This is the only place where this method sets aliasName, so
                                    // a match on the token alone leaves it empty.
                                    aliasName = alias;
                                }
                            } else {
                                status = matched = true;
                            }

                            if (certificate == null || !matched) {
                                continue;
                            }
                        } catch (Exception e) {
                            System.out.println(e.getLocalizedMessage());
                        }

                        List<String> list = new ArrayList<String>();
                        list.add(subjectCN);
                        list.add(issuerCN);
                        list.add(serialNumber);    //dec => hex
                        System.out.println("SERIAL NO->" + certificate.getSerialNumber().toString());

                        String expiryDate = new SimpleDateFormat("dd-MM-yyyy").format(certificate.getNotAfter());
                        list.add(expiryDate);

                        byte[] extvalue = certificate.getExtensionValue(X509Extensions.CertificatePolicies.getId());
                        // The issuer CN or the given issuer name decides the class, and an issuer
                        // without a recognised marker falls back to 3.
                        if ((issuerCN.contains("Class 3") || issuerCN.contains("Class III")) || (givenICN.contains("Class 3") || givenICN.contains("Class III"))) {
                            certificateClass = "3";
                        } else if ((issuerCN.contains("Class 2") || issuerCN.contains("Class II")) || (givenICN.contains("Class 2") || givenICN.contains("Class II"))) {
                            certificateClass = "2";
                        } else if ((issuerCN.contains("Class 1") || issuerCN.contains("Class I")) || (givenICN.contains("Class 1") || givenICN.contains("Class I"))) {
                            certificateClass = "1";
                        } else {
                            certificateClass = "3";
                        }
                        if (extvalue != null) {
                            try {
                                DEROctetString oct = (DEROctetString) (new ASN1InputStream(
                                        new ByteArrayInputStream(extvalue)).readObject());

                                ASN1Sequence seq = (ASN1Sequence) new ASN1InputStream(
                                        new ByteArrayInputStream(oct.getOctets())).readObject();

                                if (seq.size() == 0) {
                                    System.out.println("NULL AGAIN");
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        try {
                            if (enableExpiryCheck) {
                                // Validity is checked before any filter, as in the other passes.
                                certificate.checkValidity(new Date());
                            }

                            boolean provide = false;
                            if (regexFilterIssuerName != null) {
                                if (issuerCN.startsWith(regexFilterIssuerName)) {
                                    provide = true;
                                }
                            } else {
                                provide = true;
                            }

                            if (provide) {
                                boolean allowDisplay = false;
                                boolean[] usage = null;

                                if (certType != null && certType.equalsIgnoreCase("ENC")) {
                                    usage = certificate.getKeyUsage();

                                    if (usage != null && (usage[2] || usage[3])) {
                                        allowDisplay = true;
                                    }

                                    if (allowDisplay) {
                                        vector.add(alias);
                                        tableModel.addRow(list.toArray());
                                        // A macstore row keyed by alias with "soft" sits beside
                                        // token rows keyed by serial with "hard" in the same map.
                                        serialMap.put(alias, "soft");
                                    }
                                } else if(certType != null && certType.equalsIgnoreCase("DSC")) {
                                    usage = certificate.getKeyUsage();
                                    if (usage != null && (usage[0] || usage[1])) {
                                        allowDisplay = true;
                                    }

                                    if (allowDisplay) {
                                        vector.add(alias);
                                        tableModel.addRow(list.toArray());
                                        serialMap.put(alias, "soft");
                                    }
                                } else {
                                    if (!certClass.equals("0")) {
                                        if (certificateClass.matches(certClass)) {
                                            vector.add(alias);
                                            tableModel.addRow(list.toArray());
                                            serialMap.put(alias, "soft");
                                        }
                                    } else {
                                        vector.add(alias);
                                        tableModel.addRow(list.toArray());
                                        serialMap.put(alias, "soft");
                                    }
                                }
                            }
                        } catch (CertificateExpiredException ex) {
                            System.out.println("Certificate Expired :: alias is " + alias);
                        } catch (CertificateNotYetValidException ex) {
                            System.out.println("Certificate is not yet valid :: alias is " + alias);
                        }
                    }
                }
            }
        }

        // Receives the alias matched in the macstore, or an empty string; the object is not kept.
        new WebsignerRequest(aliasName);

        TableEntriesBean tableEntriesBean = new TableEntriesBean();
        
        int row = 0;
        int minvisblerow = 6;
        
      // The same padding as in getTableEntries: blank four-cell rows are added until the table has
      // six rows, and these rows have no identifier entry.
      if(  (row =tableModel.getRowCount()) < minvisblerow){
        for (int i = row; i < minvisblerow; i++) {
            tableModel.addRow(new String[columns.size()]); //pad the table with empty rows
        }
      }

        tableEntriesBean.setTableModel(tableModel);
        tableEntriesBean.setAliases(vector);
        tableEntriesBean.setAliasName(aliasName);
        tableEntriesBean.setStatus(status);
        tableEntriesBean.setSerialMap(serialMap);
        // certList is the unfiltered list from the library that was used, or from the last one
        // tried, so it can hold certificates that are absent from the table.
        tableEntriesBean.setCertList((ArrayList<X509Certificate>) certList);

        return tableEntriesBean;
    }
}
