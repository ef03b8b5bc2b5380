// Stand-in for Android's "AndroidCAStore" key store, which the JVM host lacks: the JDK's CA certificates plus
// the user-installed CAs (PEM files in the directory of system property android.user.cacerts, by default
// <tmp>/android-host/cacerts-added). Registered through stubs/android-host.security.
package com.prireto.sc3.webservices.networking;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.Enumeration;

public class AndroidCaStoreProvider extends Provider {
    public AndroidCaStoreProvider() {
        super("AndroidCAStoreHost", "1.0", "Android CA store on the JVM host");
        put("KeyStore.AndroidCAStore", Spi.class.getName());
    }

    public static File userCaDirectory() {
        return new File(System.getProperty("android.user.cacerts",
                new File(System.getProperty("java.io.tmpdir"), "android-host/cacerts-added").getPath()));
    }

    public static class Spi extends KeyStoreSpi {
        private KeyStore store;

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            try {
                store = KeyStore.getInstance(KeyStore.getDefaultType());
                try (InputStream in = new FileInputStream(new File(System.getProperty("java.home"), "lib/security/cacerts"))) {
                    // The JDK's CA entries keep the JDK's own aliases, unlike Android's
                    // AndroidCAStore, which names system CAs under a "system:" prefix, so any code
                    // that looks for that prefix finds no system entries here.
                    store.load(in, null);
                }
                File[] files = userCaDirectory().listFiles();
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                for (File file : files == null ? new File[0] : files) {
                    try (InputStream in = new FileInputStream(file)) {
                        store.setCertificateEntry("user:" + file.getName(), factory.generateCertificate(in));
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override public Key engineGetKey(String alias, char[] password) { return null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { try { return store.getCertificate(alias); } catch (Exception e) { return null; } }
        @Override public Date engineGetCreationDate(String alias) { try { return store.getCreationDate(alias); } catch (Exception e) { return null; } }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override public Enumeration<String> engineAliases() { try { return store.aliases(); } catch (Exception e) { throw new IllegalStateException(e); } }
        @Override public boolean engineContainsAlias(String alias) { try { return store.containsAlias(alias); } catch (Exception e) { return false; } }
        @Override public int engineSize() { try { return store.size(); } catch (Exception e) { return 0; } }
        @Override public boolean engineIsKeyEntry(String alias) { return false; }
        @Override public boolean engineIsCertificateEntry(String alias) { return engineContainsAlias(alias); }
        @Override public String engineGetCertificateAlias(Certificate cert) { try { return store.getCertificateAlias(cert); } catch (Exception e) { return null; } }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }
}
