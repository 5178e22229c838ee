/*
 * Drives one shared MACStore through token and keychain work in a fixed order. The steps are a
 * wrong-PIN login on a separate instance, a listing with no login, a real login with entries
 * loaded from both sources, and a logout followed by a wrong PIN. Setup registers the keychain
 * provider from stubs and starts the CA server before any test runs. Because the store is static,
 * the login made in the third test is the one logged out in the fourth.
 */
package norvonix.sign;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.security.AuthProvider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Mac token login and keychain listing, on the SoftHSM token and the keychain stand-in. A login
 * holds for the whole JVM, so the wrong PIN and the listing without a PIN go first.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MacStoreTest {

    private static final String TOKEN_SERIAL = "5a17c0de01";
    private static final String KEYCHAIN_ALIAS = "keychain user";
    /**
     * One instance is shared by the ordered tests, so their order decides its login state.
     */
    private static final MACStore store = new MACStore();

    @BeforeAll
    static void standIns() throws Exception {
        Security.addProvider(new stubs.KeychainProvider());
        TestPki.caServer();
    }

    @Test
    @Order(1)
    void wrongPinIsLoadFailed() {
        // A separate instance is used, so the failed login leaves the shared store untouched.
        assertEquals("load failed", new MACStore().init("9999".toCharArray()));
    }

    @Test
    @Order(2)
    void keychainAndTokenAreListedWithoutPin() throws Exception {
        // Listing works with no login: the token appears under its serial and the keychain entry
        // under its alias, token first.
        TableEntriesBean bean = store.getMacKeyChainEntries("", true, null, null, "0");
        assertEquals(Arrays.asList(TOKEN_SERIAL, KEYCHAIN_ALIAS), bean.getAliases());
        Map<String, String> sources = new HashMap<>();
        sources.put(TOKEN_SERIAL, "hard");
        sources.put(KEYCHAIN_ALIAS, "soft");
        assertEquals(sources, bean.getSerialMap());
        X509Certificate signer = TestPki.pkiCertificate("signer.cer");
        // getCertList holds only the token's certificate, not the keychain one.
        assertEquals(Arrays.asList(signer), store.getCertList());
        assertEquals(signer, store.getHardMacCertificate(TOKEN_SERIAL));
        // An unknown serial gives null, not an exception.
        assertNull(store.getHardMacCertificate("ff"));

        // The preselection has the form serial~issuer name. It narrows the list to the token, and
        // status turns true to show a match.
        TableEntriesBean tokenOnly = store.getMacKeyChainEntries(TOKEN_SERIAL + "~Norvonix Test Class 2 Root CA", true, null, null, "0");
        assertEquals(Arrays.asList(TOKEN_SERIAL), tokenOnly.getAliases());
        assertTrue(tokenOnly.isStatus());
    }

    @Test
    @Order(3)
    void loginListsAndLoadsTokenAndKeychainEntries() throws Exception {
        assertEquals("success", store.init("1234".toCharArray()));
        assertNotNull(store.getInitProvider());
        Certificate root = TestPki.pkiCertificate("root.cer");

        TableEntriesBean bean = store.getTableEntries("", true, null, null, "0");
        assertEquals(2, bean.getAliases().size());
        // After login the token's alias is taken from the list rather than assumed, while the
        // keychain alias stays second.
        String tokenAlias = bean.getAliases().get(0);
        assertEquals(KEYCHAIN_ALIAS, bean.getAliases().get(1));
        assertEquals("Norvonix Test Signer", bean.getTableModel().getValueAt(0, 0));
        assertEquals("Norvonix Keychain User", bean.getTableModel().getValueAt(1, 0));

        KeystoreEntry token = store.getKeyStoreEntry(tokenAlias);
        assertTrue(token.isReady());
        assertArrayEquals(new Certificate[]{TestPki.pkiCertificate("signer.cer"), root}, token.getCertificateChain());
        assertSame(store.getInitProvider(), token.getProvider());
        assertTrue(store.getKeyStoreEntry("1234", tokenAlias, null).isReady());

        // Keychain entries load through the getMac methods, and token entries through
        // getKeyStoreEntry.
        KeystoreEntry keychain = store.getMacKeyStoreEntry(KEYCHAIN_ALIAS);
        assertTrue(keychain.isReady());
        X509Certificate keychainCert = TestPki.pkiCertificate("keychain.cer");
        assertArrayEquals(new Certificate[]{keychainCert, root}, keychain.getCertificateChain());
        assertNotNull(store.getMacPrivateKey(KEYCHAIN_ALIAS));
        assertEquals(keychainCert, store.getMacCertificate(KEYCHAIN_ALIAS));

        // A lookup by serial returns the token entry and records its alias as the selected one; an
        // unknown serial gives null.
        KeystoreEntry bySerial = store.getLoadedKeystore(TOKEN_SERIAL);
        assertTrue(bySerial.isReady());
        assertEquals(tokenAlias, store.getSelectedAlias());
        assertNull(store.getLoadedKeystore("ff"));
    }

    @Test
    @Order(4)
    void loginAgainChecksTheNewPin() throws Exception {
        ((AuthProvider) store.getInitProvider()).logout();
        assertEquals("load failed", store.init("9999".toCharArray()));
    }
}
