/*
 * Checks PKCS11Load.getTokenId and ReadPKCS11WithoutPIN.loadToken against PKCS#11 libraries at
 * fixed paths, including that getTokenId closes every session it opens and that an absent library
 * gives an empty result instead of an exception.
 */
package norvonix.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import java.util.Arrays;

import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/** Reading the token without a PIN, through the raw PKCS#11 wrapper. */
class TokenReadTest {

    @Test
    void tokenIdIsSlotAndSerialFromTheConfiguredLibrary() throws Exception {
        // Opens the module directly so session handles taken before and after getTokenId bracket
        // the ones it used.
        PKCS11 p11 = PKCS11.getInstance("/usr/local/lib/libeTPKCS11.dylib", "C_GetFunctionList", null, false);
        long before = p11.C_OpenSession(0, PKCS11Constants.CKF_SERIAL_SESSION, null, null);
        p11.C_CloseSession(before);
        // An empty config still finds the token: the id is slot 0, eight hex digits, eight zeros
        // and a trailing "~".
        assertTrue(new PKCS11Load().getTokenId("").matches("0:[0-9a-f]{8}00000000~"));
        long after = p11.C_OpenSession(0, PKCS11Constants.CKF_SERIAL_SESSION, null, null);
        p11.C_CloseSession(after);
        // SoftHSM numbers sessions in order: the ones in between were getTokenId's, now closed.
        for (long session = before + 1; session < after; session++) {
            long handle = session;
            // Each handle in between must no longer be valid, which shows getTokenId closed it.
            assertThrows(PKCS11Exception.class, () -> p11.C_GetSessionInfo(handle));
        }

        assertTrue(new PKCS11Load().getTokenId("name = eToken\nlibrary = /usr/lib/libeTPkcs11.so\n").startsWith("0:"));
        // A config naming a missing library yields the empty string.
        assertEquals("", new PKCS11Load().getTokenId("name = eToken\nlibrary = /usr/local/lib/absent-driver.dylib\n"));
    }

    @Test
    void certificatesAreReadWithoutPin() throws Exception {
        ReadPKCS11WithoutPIN reader = new ReadPKCS11WithoutPIN();
        assertEquals(Arrays.asList(TestPki.pkiCertificate("signer.cer")),
                reader.loadToken("/usr/local/lib/wdProxKeyUsbKeyTool/libwdpkcs_Proxkey.dylib"));
        // A missing library gives an empty list.
        assertTrue(reader.loadToken("/usr/local/lib/absent-driver.dylib").isEmpty());
    }
}
