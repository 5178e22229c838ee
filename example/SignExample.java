/*
 * Logs into the Linux token with the PIN in the first argument and prints the picker's rows. It
 * then signs the text twice with the key entry of the first alias: once as an attached CMS
 * signature, and once as an LTV PKCS#7 over the Base64 SHA-256 of the text, stamped through a TSA
 * on localhost. If the login status is not "success", it stops after printing that status.
 */
import java.security.MessageDigest;
import java.security.Security;

import javax.swing.table.TableModel;

import norvonix.sign.KeystoreEntry;
import norvonix.sign.LTVPKCS7Generetor;
import norvonix.sign.LinuxStore;
import norvonix.sign.PKCS7Generator_1;
import norvonix.sign.TableEntriesBean;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

/**
 * The caller's part: logs into the token, lists the picker's rows, and signs a text as CMS and,
 * by its SHA-256, as a time-stamped LTV PKCS#7.
 * Usage: SignExample PIN [TEXT]
 */
public class SignExample {

    public static void main(String[] args) throws Exception {
        // Bouncy Castle is registered before any parsing or signing is done.
        Security.addProvider(new BouncyCastleProvider());
        String text = args.length > 1 ? args[1] : "Hello from the example";

        LinuxStore store = new LinuxStore();
        // args[0] is required; with no arguments this throws ArrayIndexOutOfBoundsException before
        // any login.
        String status = store.init(args[0].toCharArray());
        System.out.println("login: " + status);
        if (!"success".equals(status)) {
            return;
        }

        TableEntriesBean table = store.getTableEntries("", true, null, null, "0");
        TableModel rows = table.getTableModel();
        // The loop runs over the alias count, not the model's row count, because row i of the
        // model belongs to alias i.
        for (int row = 0; row < table.getAliases().size(); row++) {
            System.out.println("row: " + rows.getValueAt(row, 0) + " | " + rows.getValueAt(row, 1)
                    + " | " + rows.getValueAt(row, 2) + " | " + rows.getValueAt(row, 3));
        }

        // The first alias is taken; if the list is empty, get(0) throws IndexOutOfBoundsException.
        String alias = table.getAliases().get(0);
        KeystoreEntry entry = store.getKeyStoreEntry(alias);
        Security.addProvider(entry.getProvider());

        System.out.println("CMS signature: " + new PKCS7Generator_1(alias, text, entry).calculateSignature("false"));

        // The digest covers text.getBytes() in the platform charset. signHash takes the hash as
        // Base64 text, not as raw bytes.
        String hash = new String(Base64.encode(MessageDigest.getInstance("SHA-256").digest(text.getBytes())));
        System.out.println("LTV signature: " + new LTVPKCS7Generetor().signHash(entry.getCertificateChain(),
                entry.getProvider(), hash, entry.getPrivateKey(), "http://localhost:8089/tsa", "", "", "true"));
    }
}
