/*
 * Checks Util.getTableEntries, which merges the key entries of a keystore and a macstore into a
 * TableEntriesBean of aliases, an alias-to-source map, table rows and a status. The rows are
 * narrowed by a "serial~issuer CN" preselection, an expiry check, an issuer prefix, a key-usage
 * type and a class taken from the issuer name. Certificates come from TestPki with the shared
 * keys. The rest covers the message table and classpath icon lookup.
 */
package norvonix.sign;

import static norvonix.sign.TestPki.CA_KEYS;
import static norvonix.sign.TestPki.USER_KEYS;
import static norvonix.sign.TestPki.keyStore;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.X509Extension;
import org.junit.jupiter.api.Test;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;
import javax.swing.table.TableModel;

/** The certificate picker built from a keystore and a macstore. */
class UtilTest {

    /**
     * One OID, value pair in an array, which TestPki.certificate flattens; the policy OID is
     * arbitrary.
     */
    private static final Object[] POLICIES = {X509Extension.certificatePolicies,
            new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier("1.2.3.4")))};

    /**
     * Every certificate here lasts 30 days, names only a CN for subject and issuer, carries the
     * USER_KEYS public key and is signed with CA_KEYS.
     */
    private static X509Certificate cert(String cn, String issuerCN, long serial, Object... extensions) throws Exception {
        return TestPki.certificate("CN=" + cn, new X500Principal("CN=" + issuerCN), serial, 30, USER_KEYS, CA_KEYS, extensions);
    }

    private static TableEntriesBean entries(String certDetails, KeyStore keystore, KeyStore macstore, boolean expiryCheck,
            String issuerPrefix, String certType, String certClass) throws Exception {
        return Util.getTableEntries(certDetails, keystore, macstore, expiryCheck, issuerPrefix, certType, certClass);
    }

    @Test
    void listsKeyEntriesOfBothStoresWithTheirRowsAndSources() throws Exception {
        X509Certificate first = cert("First User", "Acme CA", 0x1f);
        KeyStore keystore = keyStore("first", first, "second", cert("Second User", "Acme CA", 0x2f));
        // A certificate entry has no key, so it is left out of the three aliases expected below.
        keystore.setCertificateEntry("trusted", cert("Trusted", "Acme CA", 0x3f));
        KeyStore macstore = keyStore("mac", cert("Mac User", "Acme CA", 0x4f));

        // Empty details mean no preselection, null prefix and type mean no filter, and class "0"
        // keeps every class.
        TableEntriesBean bean = entries("", keystore, macstore, true, null, null, "0");

        // Keystore entries come before macstore entries.
        assertEquals(Arrays.asList("first", "second", "mac"), bean.getAliases());
        Map<String, String> sources = new HashMap<>();
        sources.put("first", "hard");
        sources.put("second", "hard");
        sources.put("mac", "soft");
        // Keystore aliases map to "hard" and macstore aliases to "soft".
        assertEquals(sources, bean.getSerialMap());
        TableModel rows = bean.getTableModel();
        // Six rows for three entries; the rows past the entries hold null.
        assertEquals(6, rows.getRowCount());
        // Columns are subject CN, issuer CN, serial as lower-case hex (0x1f gives "1f") and expiry
        // as dd-MM-yyyy.
        assertArrayEquals(new Object[]{"First User", "Acme CA", "1f", new SimpleDateFormat("dd-MM-yyyy").format(first.getNotAfter())},
                new Object[]{rows.getValueAt(0, 0), rows.getValueAt(0, 1), rows.getValueAt(0, 2), rows.getValueAt(0, 3)});
        assertEquals("Mac User", rows.getValueAt(2, 0));
        assertNull(rows.getValueAt(3, 0));
        assertFalse(rows.isCellEditable(0, 0));
        // Without a preselection the status is true and no alias is named.
        assertTrue(bean.isStatus());
        assertEquals("", bean.getAliasName());
    }

    @Test
    void preselectionListsOnlyTheCertificateItNames() throws Exception {
        KeyStore keystore = keyStore("first", cert("First User", "Acme CA", 0x1f), "second", cert("Second User", "Acme CA", 0x2f),
                "third", cert("Third User", "Acme CA", 0x3f), "long", TestPki.certificate("CN=Long Serial", new X500Principal("CN=Acme CA"),
                        new BigInteger("1234567890abcdef01", 16), 30, USER_KEYS, CA_KEYS));
        KeyStore macstore = keyStore("mac", cert("Mac User", "Other CA", 0x4f));

        // "2F~Acme CA" matches serial 0x2f despite the case and issuer CN "Acme CA", so only
        // "second" is listed and named.
        TableEntriesBean second = entries("2F~Acme CA", keystore, macstore, true, null, null, "0");
        assertEquals(Arrays.asList("second"), second.getAliases());
        assertEquals("second", second.getAliasName());
        assertEquals(1, second.getSerialMap().size());
        assertEquals("Second User", second.getTableModel().getValueAt(0, 0));
        assertNull(second.getTableModel().getValueAt(1, 0));
        assertTrue(second.isStatus());

        // An 18-hex-digit serial, 72 bits and so wider than a long, is still matched.
        assertEquals(Arrays.asList("long"), entries("1234567890ABCDEF01~Acme CA", keystore, macstore, true, null, null, "0").getAliases());

        // The preselection also reaches macstore entries.
        TableEntriesBean mac = entries("4f~Other CA", keystore, macstore, true, null, null, "0");
        assertEquals(Arrays.asList("mac"), mac.getAliases());
        assertEquals("mac", mac.getAliasName());

        // Serial 2f exists, but under Acme CA, so nothing matches: status false, empty lists, yet
        // still six rows.
        TableEntriesBean none = entries("2f~Other CA", keystore, macstore, true, null, null, "0");
        assertTrue(none.getAliases().isEmpty());
        assertTrue(none.getSerialMap().isEmpty());
        assertFalse(none.isStatus());
        assertEquals("", none.getAliasName());
        assertEquals(6, none.getTableModel().getRowCount());
    }

    @Test
    void expiryCheckAndIssuerPrefixDropEntries() throws Exception {
        // daysLeft -1 makes a certificate that expired a day ago.
        X509Certificate expired = TestPki.certificate("CN=Expired", new X500Principal("CN=Acme CA"), 5, -1, USER_KEYS, CA_KEYS);
        KeyStore keystore = keyStore("expired", expired, "acme", cert("Acme User", "Acme CA", 6), "other", cert("Other User", "Other CA", 7));

        // The expiry check drops "expired"; a null macstore is accepted.
        assertEquals(Arrays.asList("acme", "other"), entries("", keystore, null, true, null, null, "0").getAliases());
        assertEquals(Arrays.asList("expired", "acme", "other"), entries("", keystore, null, false, null, null, "0").getAliases());
        // Prefix "Acme" keeps issuer "Acme CA" and drops "Other CA"; with the expiry check off,
        // "expired" stays.
        assertEquals(Arrays.asList("expired", "acme"), entries("", keystore, null, false, "Acme", null, "0").getAliases());
    }

    @Test
    void certTypeFiltersByKeyUsage() throws Exception {
        KeyStore keystore = keyStore(
                "sign", cert("Signer", "Acme CA", 1, X509Extension.keyUsage, new KeyUsage(KeyUsage.digitalSignature)),
                "proof", cert("Prover", "Acme CA", 2, X509Extension.keyUsage, new KeyUsage(KeyUsage.nonRepudiation)),
                "wrap", cert("Wrapper", "Acme CA", 3, X509Extension.keyUsage, new KeyUsage(KeyUsage.keyEncipherment)),
                "data", cert("Data", "Acme CA", 4, X509Extension.keyUsage, new KeyUsage(KeyUsage.dataEncipherment)),
                "any", cert("Any", "Acme CA", 5));
        KeyStore macstore = keyStore("macwrap", cert("Mac Wrapper", "Acme CA", 6, X509Extension.keyUsage, new KeyUsage(KeyUsage.keyEncipherment)));

        // "DSC" keeps digitalSignature or nonRepudiation; "any", without a keyUsage extension,
        // passes neither type filter.
        assertEquals(Arrays.asList("sign", "proof"), entries("", keystore, macstore, true, null, "DSC", "0").getAliases());
        // "enc" keeps keyEncipherment or dataEncipherment, from both stores.
        assertEquals(Arrays.asList("wrap", "data", "macwrap"), entries("", keystore, macstore, true, null, "enc", "0").getAliases());
    }

    @Test
    void classComesFromEachIssuerWithOrWithoutPolicies() throws Exception {
        KeyStore keystore = keyStore(
                "two", cert("Two", "Acme Class II CA", 1, POLICIES),
                "one", cert("One", "Acme Class 1 CA", 2),
                "three", cert("Three", "Acme Class III CA", 3, POLICIES),
                "plain", cert("Plain", "Acme CA", 4, POLICIES));
        KeyStore macstore = keyStore("mactwo", cert("Mac Two", "Acme Class 2 CA", 5, POLICIES),
                "macone", cert("Mac One", "Acme Class I CA", 6, POLICIES));

        // "Class II" and "Class 2" both count as class 2.
        assertEquals(Arrays.asList("two", "mactwo"), entries("", keystore, macstore, true, null, null, "2").getAliases());
        // "one" has no policies yet is listed as class 1, as is "macone" from "Class I".
        assertEquals(Arrays.asList("one", "macone"), entries("", keystore, macstore, true, null, null, "1").getAliases());
        // "plain", whose issuer names no class, is listed under class 3 alongside "three".
        assertEquals(Arrays.asList("three", "plain"), entries("", keystore, macstore, true, null, null, "3").getAliases());
        // Class "0" keeps every entry in store order.
        assertEquals(Arrays.asList("two", "one", "three", "plain", "mactwo", "macone"),
                entries("", keystore, macstore, true, null, null, "0").getAliases());
    }

    @Test
    void messageTableAndClasspathIcon() {
        // A one-row, one-column model: the title is the header and the message is the cell.
        TableModel message = Util.getMessageDefaultTableModel("Notice", "No token found");
        assertEquals(1, message.getRowCount());
        assertEquals("Notice", message.getColumnName(0));
        assertEquals("No token found", message.getValueAt(0, 0));

        // The path is looked up on the classpath; a missing resource gives null rather than an
        // exception.
        assertNull(Util.getImageIcon("no/such/icon.png", "missing"));
        // Any classpath resource, here a class file, yields a non-null icon.
        assertNotNull(Util.getImageIcon("norvonix/sign/Util.class", "present"));
    }
}
