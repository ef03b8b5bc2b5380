/*
 * Checks a server chain against one pinned public key held as PEM text, then checks the validity
 * dates of every certificate in the chain. CsgTrustManager calls it before the platform trust
 * managers, so a key mismatch or an out-of-date certificate fails the check. Client chains are
 * only checked for being non-empty, and no accepted issuers are reported.
 */
package com.soltavia.csg4.services.network

import com.cellcrypt.nextgen.R
import com.prireto.sc3.MainApplication
import com.prireto.sc3.utils.Utils

import java.io.IOException
import java.io.InputStream
import java.io.StringWriter
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateExpiredException
import java.security.cert.PKIXParameters
import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

import org.bouncycastle.util.io.pem.PemObject
import org.bouncycastle.util.io.pem.PemWriter

open class CsgPinningTrustManager(private val pinnedKey: String) : X509TrustManager {

    init {

        // Get truststore
        var inputStream: InputStream? = null
        // The raw truststore stream is closed in finally whether or not loading succeeds.
        val ks = try {
            inputStream = MainApplication.getContext().resources.openRawResource(R.raw.truststore)
            val ks = KeyStore.getInstance("BKS")
            ks.load(inputStream, "TRUSTSTORE_PASSWORD".toCharArray())

            ks
        } finally {
            Utils.closeQuietly(inputStream)
        }

        // disabling revocation checks
        val validatorParameter = PKIXParameters(ks)
        validatorParameter.isRevocationEnabled = false

    }

    // Encodes the certificate's public key as a PEM formatted string
    @Throws(IOException::class)
    private fun encodePublicKeyPem(certificate: X509Certificate): String {
        // The key's encoded bytes become a PEM block with PUBLIC KEY headers, so the pinned value
        // must be stored in that same text form, headers and line breaks included, to compare
        // equal.
        val publicKey = certificate.publicKey
        val sw = StringWriter()
        val pw = PemWriter(sw)
        return try {
            val pemObj = PemObject("PUBLIC KEY", publicKey.encoded)
            pw.writeObject(pemObj)
            pw.flush()
            sw.toString()
        } finally {
            Utils.closeQuietly(pw)
            Utils.closeQuietly(sw)
        }
    }

    @Throws(CertificateException::class)
    override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String) {
        // Any non-empty client chain passes, since no key or date check is done here.
        if (chain == null || chain.size == 0) {
            throw CertificateException("Certificate chain is empty")
        }
    }

    @Throws(CertificateException::class)
    override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String) {
        if (chain == null || chain.size == 0) {
            throw CertificateException("Certificate chain is empty")
        }

        // access to the remote certificate
        val remoteCertificate = chain[0]

        // Only the first chain entry is compared, ignoring case. A PEM encoding failure leaves
        // this false, so it ends in the mismatch exception instead of propagating.
        var isSameFingerprint = false
        try {
            val remoteFingerPrint = encodePublicKeyPem(remoteCertificate)
            isSameFingerprint = pinnedKey.equals(remoteFingerPrint, ignoreCase = true)
        } catch (ex: IOException) {
        }

        // the pinned key must match the remote certificate's public key
        if (isSameFingerprint) {
            // Every entry, not only the first, must be within its dates now. Any failure, expired
            // or not yet valid, is rethrown with a CertificateExpiredException cause and that
            // certificate's subject name.
            for (certificate in chain) {
                try {
                    certificate.checkValidity()
                } catch (ex: Exception) {
                    throw CertificateException(
                        certificate.subjectDN.name,
                        CertificateExpiredException()
                    )
                }
            }
        } else {
            throw CertificateException(
                remoteCertificate.subjectDN.name,
                CertificatePinnedMismatchException()
            )
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return arrayOf()
    }

    /**
     * Used as the cause, so a caller can tell a pin mismatch apart from an expiry.
     */
    inner class CertificatePinnedMismatchException : Exception()
}
