package norvonix.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import java.util.Arrays;

/** Reading the token without a PIN, through the raw PKCS#11 wrapper. */
class TokenReadTest {

    @Test
    void tokenIdIsSlotAndSerial() {
        assertTrue(new PKCS11Load().getTokenId("").matches("0:[0-9a-f]{8}00000000~"));
    }

    @Test
    void certificatesAreReadWithoutPin() throws Exception {
        ReadPKCS11WithoutPIN reader = new ReadPKCS11WithoutPIN();
        assertEquals(Arrays.asList(TestPki.pkiCertificate("signer.cer")),
                reader.loadToken("/usr/local/lib/wdProxKeyUsbKeyTool/libwdpkcs_Proxkey.dylib"));
        assertTrue(reader.loadToken("/usr/local/lib/absent-driver.dylib").isEmpty());
    }
}
