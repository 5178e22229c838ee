/*
 * Stand-in for the macOS keychain: a provider named "Apple" offering KeyStore type "KeychainStore",
 * as the Mac JDK does. load(null, null) reads the keychain's entries from a PKCS12 file (system
 * property keychain.file, default stubs/pki/keychain.p12, written by stubs/setup-token.sh, with
 * password keychain.password, default changeit); getKey ignores the password it is given, as the
 * keychain does. Register it with Security.addProvider(new KeychainProvider()).
 */
package stubs;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

public class KeychainProvider extends Provider {

    public KeychainProvider() {
        super("Apple", "1.0", "Keychain stand-in");
        put("KeyStore.KeychainStore", Spi.class.getName());
    }

    public static class Spi extends KeyStoreSpi {
        private final char[] password = System.getProperty("keychain.password", "changeit").toCharArray();
        private KeyStore store;

        @Override
        public void engineLoad(InputStream stream, char[] ignored) throws java.io.IOException {
            try (InputStream in = new FileInputStream(System.getProperty("keychain.file", "stubs/pki/keychain.p12"))) {
                store = KeyStore.getInstance("PKCS12");
                store.load(in, password);
            } catch (java.security.GeneralSecurityException e) {
                throw new java.io.IOException(e);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] ignored) {
            try {
                return store.getKey(alias, password);
            } catch (java.security.GeneralSecurityException e) {
                return null;
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return call(() -> store.getCertificateChain(alias));
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return call(() -> store.getCertificate(alias));
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return call(() -> store.getCreationDate(alias));
        }

        @Override
        public Enumeration<String> engineAliases() {
            return call(store::aliases);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return call(() -> store.containsAlias(alias));
        }

        @Override
        public int engineSize() {
            return call(store::size);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return call(() -> store.isKeyEntry(alias));
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return call(() -> store.isCertificateEntry(alias));
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return call(() -> store.getCertificateAlias(cert));
        }

        // The library only reads the keychain.
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Every write throws in this stub, unlike the JDK's KeychainStore, which takes new or
            // deleted entries and applies them to the keychain on store.
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }

        private interface Read<T> {
            T get() throws java.security.KeyStoreException;
        }

        private static <T> T call(Read<T> read) {
            try {
                return read.get();
            } catch (java.security.KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
