/*
 * Lists the X.509 certificates stored on PKCS#11 tokens without logging in, by loading a token
 * module through the JDK's internal PKCS#11 wrapper. For each slot with a token present, loadToken
 * opens a session, searches for certificate objects stored on the token, reads each object's
 * encoded value and parses it, and closes the session. It then prints each certificate's subject
 * CN, issuer CN, serial and expiry date. main runs this over a fixed list of module paths for
 * Windows and macOS. When a module fails, the exception is logged and the certificates collected
 * so far are returned.
 */
package norvonix.sign;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_SESSION_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class ReadPKCS11WithoutPIN {

    /**
     * Batch size for each C_FindObjects call; findObjects keeps calling until it gets an empty
     * batch, so tokens holding more than 100 matching objects are still fully listed.
     */
    private static final long FINDOBJECTS_MAX = 100;

    public static void main(String[] args) {

        ReadPKCS11WithoutPIN obj = new ReadPKCS11WithoutPIN();

        // A path that is absent on the running system makes getInstance throw; loadToken logs the
        // exception and the loop moves on to the next path.
        ArrayList<String> dllList = new ArrayList<String>();
        dllList.add("C:/Windows/System32/eTPKCS11.dll");
        dllList.add("C:/Windows/System32/eps2003csp11v2.dll");
        dllList.add("/usr/local/lib/wdProxKeyUsbKeyTool/libwdpkcs_Proxkey.dylib");
        dllList.add("/usr/local/lib/wdTrustkeyUsbKeyTool/TRUSTKEYP11_ND_v34.dylib");

        for (int i = 0; i < dllList.size(); i++) {
            String dllFile = dllList.get(i);
            obj.loadToken(dllFile);
            System.out.println("certlist retrived");
        }

    }

    /**
     * Returns a raw ArrayList holding X509Certificate objects; if a later slot fails, the list
     * still holds the certificates from earlier slots.
     */
    public ArrayList loadToken(String dllFile) {
        PKCS11 p11;
        ArrayList<X509Certificate> certList = new ArrayList<X509Certificate>();
        try {
            System.out.println("----inside loadToken---");
            long slots[] = null;
            p11 = PKCS11.getInstance(dllFile, "C_GetFunctionList", null, false);
            // The true argument restricts the list to slots that currently have a token inserted.
            slots = p11.C_GetSlotList(true);
            for (int j = 0; j < slots.length; j++) {
                System.out.println("---before tokenInfo---");

                // CKF_SERIAL_SESSION without CKF_RW_SESSION opens a read-only session, and since
                // C_Login is never called, only public objects such as certificates are visible.
                long session = p11.C_OpenSession(slots[j], PKCS11Constants.CKF_SERIAL_SESSION, null, null);
                System.out.println("Session ID : " + session);


                CK_SESSION_INFO sessionInfo = p11.C_GetSessionInfo(session);
                System.out.println("Slot No : " + sessionInfo.slotID);

                // The set drops certificates that compare equal, so a certificate stored twice on
                // a token is listed once.
                HashSet<X509Certificate> cacerts = new HashSet<X509Certificate>();
                try {
                    CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[]{
                                new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true),
                                new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_CERTIFICATE)};
                    long[] handles = findObjects(session, attrs, p11);

                    for (long handle : handles) {
                        cacerts.add(loadCert(session, handle, p11));
                    }
                } finally {
                    // The finally block closes the session even when reading a certificate fails;
                    // the exception then reaches the outer catch.
                    p11.C_CloseSession(session);
                }

                System.out.println("No Of Certificates available : " + cacerts.size());
                Iterator<X509Certificate> certIterator = cacerts.iterator();

                while (certIterator.hasNext()) {
                    X509Certificate x509Certificate = certIterator.next();

                    String subjectCN = new X500Parser(x509Certificate.getSubjectX500Principal()).getCN();
                    String issuerCN = new X500Parser(x509Certificate.getIssuerX500Principal()).getCN();
                    String serialNumber = x509Certificate.getSerialNumber().toString(16);
                    String expiryDate = new SimpleDateFormat("dd-MM-yyyy").format(x509Certificate.getNotAfter());
                    // longValue keeps only the low 64 bits, so a longer serial gives two different
                    // hex strings: for 0x10000000000000001, serialNumber is "10000000000000001"
                    // and longSerialNumber is "1".
                    long n = x509Certificate.getSerialNumber().longValue();
                    String longSerialNumber = Long.toHexString(n);

                    System.out.println(subjectCN + " " + issuerCN + serialNumber + " " + expiryDate + "~" + longSerialNumber);

                    certList.add(x509Certificate);
                }
            }

        } catch (Exception ex) {
            Logger.getLogger(ReadPKCS11WithoutPIN.class.getName()).log(Level.SEVERE, null, ex);
        }
        return certList;
    }
    /**
     * Shared empty starting array; concat returns the first batch itself instead of copying it.
     */
    private static final long[] LONG0 = new long[0];

    private static long[] findObjects(long sessionId, CK_ATTRIBUTE[] attrs, PKCS11 p11)
            throws PKCS11Exception {
        long[] handles = LONG0;
        // C_FindObjectsInit and C_FindObjectsFinal bracket the search, and only one search may be
        // active per session.
        p11.C_FindObjectsInit(sessionId, attrs);
        while (true) {
            long[] h = p11.C_FindObjects(sessionId, FINDOBJECTS_MAX);
            if (h.length == 0) {
                break;
            }
            handles = concat(handles, h);
        }
        p11.C_FindObjectsFinal(sessionId);
        return handles;
    }

    /**
     * Joins two handle arrays in order, for example [1, 2] and [3] into [1, 2, 3]; when b1 is
     * empty, b2 is returned as is.
     */
    private static long[] concat(long[] b1, long[] b2) {
        if (b1.length == 0) {
            return b2;
        }
        long[] b = new long[b1.length + b2.length];
        System.arraycopy(b1, 0, b, 0, b1.length);
        System.arraycopy(b2, 0, b, b1.length, b2.length);
        return b;
    }

    private static X509Certificate loadCert(
            long sessionId, long oHandle, PKCS11 p11)
            throws PKCS11Exception, CertificateException {
        // Requests only CKA_VALUE with no preset buffer, so the wrapper allocates and fills the
        // value.
        CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[]{
                    new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE)
                };

        p11.C_GetAttributeValue(sessionId, oHandle, attrs);

        byte[] bytes = attrs[0].getByteArray();

        // A null value means the token returned no bytes for the attribute, so there is nothing to
        // parse.
        if (bytes == null) {
            throw new CertificateException("unexpectedly retrieved null byte array");
        }

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // CKA_VALUE of a certificate object holds its DER encoding, which the X.509 factory parses
        // directly.
        return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(bytes));
    }
}
