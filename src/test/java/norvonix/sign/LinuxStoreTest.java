/*
 * Runs LinuxStore against the token in a fixed order. First a wrong PIN, then the right PIN with
 * the picker listing and the signer's entry loaded, then a logout followed by another wrong PIN.
 * The last step depends on the explicit logout; without it, the earlier successful login would
 * still be in force and a wrong PIN would not be rejected.
 */
package norvonix.sign;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.security.AuthProvider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collections;

import javax.swing.table.TableModel;

/**
 * Linux token login, picker and key entry, on the SoftHSM token of stubs/setup-token.sh. A login
 * holds for the whole JVM, so the wrong PIN goes first.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LinuxStoreTest {

    @Test
    @Order(1)
    void wrongPinIsLoadFailed() {
        LinuxStore store = new LinuxStore();
        assertEquals("load failed", store.init("9999".toCharArray()));
        // After a failed login, no provider is kept.
        assertNull(store.getInitProvider());
    }

    @Test
    @Order(2)
    void loginListsAndLoadsTheSignerEntry() throws Exception {
        TestPki.caServer();
        X509Certificate signer = TestPki.pkiCertificate("signer.cer");
        LinuxStore store = new LinuxStore();
        assertEquals("success", store.init("1234".toCharArray()));
        assertNotNull(store.getInitProvider());

        TableEntriesBean bean = store.getTableEntries("", true, null, null, "0");
        TableModel rows = bean.getTableModel();
        // The model holds more rows than there are aliases. The rows past the aliases have null
        // cells, as row 1 shows.
        assertEquals(6, rows.getRowCount());
        // Columns 0 and 1 hold the signer's and the issuer's names, column 2 the serial as
        // lowercase hex, and column 3 the expiry formatted as dd-MM-yyyy.
        assertArrayEquals(new Object[]{"Norvonix Test Signer", "Norvonix Test Class 2 Root CA", "5a17c0de01",
                new SimpleDateFormat("dd-MM-yyyy").format(signer.getNotAfter())},
                new Object[]{rows.getValueAt(0, 0), rows.getValueAt(0, 1), rows.getValueAt(0, 2), rows.getValueAt(0, 3)});
        assertNull(rows.getValueAt(1, 0));
        String alias = bean.getAliases().get(0);
        // The token's single alias is tagged "hard" as its source.
        assertEquals(Collections.singletonMap(alias, "hard"), bean.getSerialMap());
        assertEquals(bean.getAliases(), store.getAliasesList());

        KeystoreEntry entry = store.getKeyStoreEntry(alias);
        assertTrue(entry.isReady());
        assertEquals(alias, entry.getAlias());
        assertArrayEquals(new Certificate[]{signer, TestPki.pkiCertificate("root.cer")}, entry.getCertificateChain());
        assertSame(store.getInitProvider(), entry.getProvider());
        // The overload that takes the PIN gives a ready entry for the same alias too.
        assertTrue(store.getKeyStoreEntry("1234", alias, null).isReady());
        assertNotNull(store.getPrivateKey(alias));
        assertEquals(signer, store.getCertificate(alias));

        ((AuthProvider) store.getInitProvider()).logout();
        // This check only fails again because of the logout just above.
        assertEquals("load failed", store.init("9999".toCharArray()));
    }
}
