package com.prireto.sc3.trustmanagers;

import android.content.Context;

import com.cellcrypt.nextgen.R;
import com.prireto.sc3.MainApplication;
import com.prireto.sc3.logging.Logger;
import com.prireto.sc3.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

public class CertificateManagerImpl {
    /**
     * This is the application context, used to reach the private certificate directory.
     */
    public final Context context;
    /**
     * Created lazily by getInstance and shared from then on.
     */
    public static CertificateManagerImpl instance;

    public CertificateManagerImpl() {
        context = MainApplication.getContext();
        String defaultHsmApiUrl = MainApplication.getContext().getString(R.string.api_default_url);

        // Only the host directory's existence is checked, so once it exists no file is re-seeded,
        // even if some are missing.
        if (!hasCertificates(defaultHsmApiUrl)) {
            try {
                String environment = "prod";
                String defaultHsmApiUrlWithoutProtocol = defaultHsmApiUrl.replace("https://", "");
                // The asset text is written as read, while the wildcard entry below goes through
                // toPublicKeyPem inside readWildcardKey.
                String vaultPubKey = readAssetCertificate("vault", environment);
                writeCertificate(defaultHsmApiUrlWithoutProtocol, "vault", vaultPubKey);
                String apiPubKey = readAssetCertificate("api", environment);
                writeCertificate(defaultHsmApiUrlWithoutProtocol, "api", apiPubKey);
                String switchPubKey = readAssetCertificate("switch", environment);
                writeCertificate(defaultHsmApiUrlWithoutProtocol, "switch", switchPubKey);
                // When no wildcard asset is bundled an empty wildcard file is still written, and a
                // real public key PEM never equals it.
                String wildcardPubKey = hasWildcardCertificate() ? readWildcardKey() : "";
                writeCertificate(defaultHsmApiUrlWithoutProtocol, "wildcard", wildcardPubKey);
            } catch (IOException e) {
                // Only the asset reads throw IOException; a write failure already raises
                // CertificateManagerException itself.
                throw new CertificateManagerException();
            }
        }
    }

    /**
     * The first call runs the constructor, which may do file I/O and may throw; later calls return
     * the cached object.
     */
    public static CertificateManagerImpl getInstance() {
        if (instance == null) {
            instance = new CertificateManagerImpl();
        }

        return instance;
    }

    public void saveCertificates(String baseUrl, Map<String, String> certificates) {
        if (baseUrl != null) {
            try {
                String certDir = baseUrl.replace("https://", "");

                // For a known host nothing is written, even for names not yet stored; the incoming
                // set must only match.
                if (hasCertificates(certDir)) {
                    if (!certificatesMatch(certificates, certDir)) {
                        throw new CertificateManagerException();
                    }
                } else {
                    // Each map key becomes a file name, for example "api" becomes
                    // certificates/<host>/api, holding that certificate's public key PEM.
                    for(String key : certificates.keySet()) {
                        String cert = certificates.get(key);
                        String pubKey = toPublicKeyPem(cert);

                        writeCertificate(certDir, key, pubKey);
                    }
                }
            } catch (IOException | CertificateException e) {
                throw new CertificateManagerException();
            }
        }
    }

    /**
     * Reads the bundled wildcard.pem in 256 KiB chunks and returns its public key as PEM, or "" if
     * any step fails.
     */
    public final String readWildcardKey() {
        BufferedInputStream in = null;
        String certificate = "";

        try {
            in = new BufferedInputStream(MainApplication.getContext().getAssets().open("wildcard.pem"));
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buf = new byte[256 * 1024];

            for (int n; (n = in.read(buf)) != -1;)
                out.write(buf, 0, n);

            String rawCertificate = new String(out.toByteArray(), "utf-8");
            // The asset bytes are decoded as UTF-8 before being parsed as an X.509 certificate.
            certificate = toPublicKeyPem(rawCertificate);
        } catch (Exception e) {
            Logger.log("CertificateManagerImpl", String.format("Unable to retrieve public key from wildcard cert. %s",
                    e.getMessage()));
        } finally {
            Utils.closeQuietly(in);
        }

        return certificate;
    }

    public Map<String, String> loadCertificates(String baseUrl) {
        if (baseUrl != null) {
            String certDir = baseUrl.replace("https://", "");
            File certPathDir = context.getDir("certificates", Context.MODE_PRIVATE);
            File baseUrlDir = new File(certPathDir, certDir);

            // list returns null when the host directory does not exist, which yields an empty map
            // rather than an error.
            String[] certPaths = baseUrlDir.list();
            Map<String, String> certs = new HashMap<>();

            try {
                if (certPaths != null) {
                    for(String certPathName : certPaths) {
                        File certPath = new File(baseUrlDir, certPathName);
                        String readFile = readFile(certPath);

                        certs.put(certPathName, readFile);
                    }
                }
            } catch (IOException e) {
                throw new CertificateManagerException();
            }

            return certs;
        }

        // A null base URL is an error here, unlike in saveCertificates and certificatesMatch.
        throw new CertificateManagerException();
    }

    public final boolean certificatesMatch(Map<String, String> certificates, String baseUrl) {
        if (baseUrl != null) {
            try {
                String certDir = baseUrl.replace("https://", "");
                // certDir is already stripped, so the second strip inside loadCertificates changes
                // nothing.
                Map<String, String> origCerts = loadCertificates(certDir);
                String wildcard = origCerts.get("wildcard");

                if (wildcard != null) {
                    // Both sides are normalized to "\n" line endings so CRLF and LF copies of the
                    // same PEM compare equal.
                    wildcard = wildcard.replaceAll("\r\n", "\n");
                }

                for(String key : certificates.keySet()) {
                    String oldCertificate = origCerts.get(key);

                    if (oldCertificate != null) {
                        oldCertificate = oldCertificate.replaceAll("\r\n", "\n");
                    }

                    String newCertificate = certificates.get(key);
                    String newPubKey = toPublicKeyPem(newCertificate).replaceAll("\r\n", "\n");

                    // An incoming key passes if it equals either the stored key of the same name
                    // or the stored wildcard key. For example, a new "api" certificate whose key
                    // differs from the stored api file but equals the wildcard still passes, and a
                    // name with no stored file must equal the wildcard. The first failure returns
                    // false, and an empty incoming map returns true.
                    if (!newPubKey.equals(wildcard) && !newPubKey.equals(oldCertificate)) {
                        return false;
                    }
                }
            } catch (IOException | CertificateException e) {
                throw new CertificateManagerException();
            }
        } else {
            // An unknown host gives no match, so saveCertificates never reaches this branch with
            // null.
            return false;
        }

        return true;
    }

    /**
     * Parses the text as an X.509 certificate and re-emits only its encoded public key inside a
     * "PUBLIC KEY" PEM block. Parse failures propagate to the caller.
     */
    public String toPublicKeyPem(String certificate) throws IOException, CertificateException {
        Certificate cert = CertificateFactory.getInstance("x509")
                .generateCertificate(new ByteArrayInputStream(certificate.getBytes()));

        PublicKey pubKey = cert.getPublicKey();
        StringWriter strOutput = new StringWriter();
        PemWriter pemWriter = new PemWriter(strOutput);

        try {
            PemObject pemObject = new PemObject("PUBLIC KEY", pubKey.getEncoded());

            pemWriter.writeObject(pemObject);
            pemWriter.flush();

            return strOutput.toString();
        } finally {
            Utils.closeQuietly(pemWriter);
            Utils.closeQuietly(strOutput);
        }
    }

    public final boolean hasWildcardCertificate() {
        try {
            // Lists only the top level of the assets, so a wildcard.pem inside a subfolder is not
            // found.
            List<String> files = Arrays.asList(context.getResources().getAssets().list(""));

            return files.contains("wildcard.pem");
        } catch (Exception e) {
            Logger.log("CertificateManagerImpl", String.format("Unable to check if wildcard cert should be used. %s",
                    e.getMessage()));

            return false;
        }
    }

    public final String readAssetCertificate(String folder, String environment) throws IOException {
        BufferedInputStream in = null;

        try {
            // For example, folder "API" and environment "prod" give the asset path api/prod.pem.
            String certificatePath = folder.toLowerCase() + File.separator + environment + ".pem";

            in = new BufferedInputStream(MainApplication.getContext().getAssets().open(certificatePath));
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buf = new byte[256 * 1024];

            for (int n; (n = in.read(buf)) != -1;)
                out.write(buf, 0, n);

            // Unlike readWildcardKey, read failures propagate as IOException so the constructor
            // can abort seeding.
            return new String(out.toByteArray(), "utf-8");
        } finally {
            Utils.closeQuietly(in);
        }
    }

    public boolean hasCertificates(String baseUrl) {
        try {
            if (baseUrl != null) {
                String certDir = baseUrl.replace("https://", "");
                File certPathDir = MainApplication.getContext().getDir("certificates", Context.MODE_PRIVATE);
                File certPath = new File(certPathDir, certDir);

                // Presence of the host directory alone counts as having certificates, whatever
                // files it holds.
                return certPath.exists();
            } else {
                return false;
            }
        } catch (Exception e) {
            Logger.log("CertificateManagerImpl", String.format("Unable to check if certificates are already saved. %s",
                    e.getMessage()));

            return false;
        }
    }

    // Stores the content as certificates/<baseUrl>/<certPath>
    public final void writeCertificate(String baseUrl, String certPath, String content) {
        BufferedOutputStream fout = null;

        if (certPath != null) {
            try {
                String certName = certPath.replace("https://", "");
                File filesDirPath = context.getDir("certificates", Context.MODE_PRIVATE);
                File certDirPath = new File(filesDirPath.getPath() + File.separator + baseUrl);

                // The mkdirs result is not checked; if the directory cannot be made, opening the
                // file fails and is reported below.
                certDirPath.mkdirs();
                File file = new File(certDirPath, certName);
                // FileOutputStream without append truncates, so an existing file with this name is
                // overwritten.
                fout = new BufferedOutputStream(new FileOutputStream(file));
                fout.write(content.getBytes());
                fout.flush();
            } catch (Exception e) {
                // Any failure, including a null content, becomes the same unchecked exception.
                throw new CertificateManagerException();
            } finally {
                Utils.closeQuietly(fout);
            }
        }
    }

    public final String readFile(File path) throws IOException {
        FileInputStream stream = new FileInputStream(path);
        FileChannel fc = stream.getChannel();

        try {
            ByteBuffer bb = ByteBuffer.wrap(new byte[256 * 1024]);
            StringBuilder sb = new StringBuilder();

            // Each chunk is turned into a String with the default charset and appended. The buffer
            // is cleared so the next read starts at index zero.
            for (int numRead = fc.read(bb); numRead != -1; numRead = fc.read(bb)) {
                sb.append(new String(bb.array(), 0, numRead));
                bb.clear();
            }

            return sb.toString();
        } finally {
            // Closing the channel also closes the underlying FileInputStream.
            fc.close();
        }
    }

    /**
     * A single exception type with no message or cause is used for all failures the manager
     * reports.
     */
    public class CertificateManagerException extends RuntimeException { }
}
