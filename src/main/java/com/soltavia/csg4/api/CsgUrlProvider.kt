/*
 * Reads the API, switch and vault base URLs from storage, throwing RuntimeException if any of them
 * is missing. It derives the messaging, contact, push, attachment and signalling endpoints from
 * those base URLs.
 */
package com.soltavia.csg4.api

import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage

class CsgUrlProvider : CsgBasicUrlProvider(GlobalStorage.getString(GlobalKey.API_URL) ?: throw RuntimeException("API URL must not be null")) {

    /**
     * Base url of the signalling connection
     */
    val switchUrl: String = PrivateStorage.getString(PrivateKey.SWITCH_URL) ?: throw RuntimeException("Switch URL must not be null")

    /**
     * Base url of the attachment endpoints
     */
    val vaultUrl: String = PrivateStorage.getString(PrivateKey.VAULT_URL) ?: throw RuntimeException("Vault URL must not be null")

    /**
     * These are declared after switchUrl and vaultUrl, so both are already set when Attachment and
     * Signalling are built.
     */
    val messaging = Messaging("${apiUrl}message/v3/")
    val contact = Contact("${apiUrl}contact/v3/")
    val attachment = Attachment(vaultUrl)
    val push = Push("${apiUrl}push/v3/")
    val signalling = Signalling(switchUrl)

    inner class Contact(val contactBaseUrl: String) {}

    inner class Messaging(val messagingBaseUrl: String) {
        val statusUrl = "${messagingBaseUrl}status/"
        val allUrl = "${messagingBaseUrl}all/"
    }

    /** The vault URL is stored without its trailing "/" (CsgValidationUtils.normalizeUrl). */
    inner class Attachment(vaultBaseUrl: String) {
        /**
         * Trimming and re-adding the slash gives one separator either way: "vault" and "vault/"
         * both become "vault/file/v3/".
         */
        val baseUrl = "${vaultBaseUrl.trimEnd('/')}/file/v3/"
    }

    inner class Push(pushBaseUrl: String) {
        val baseUrl = "${pushBaseUrl}register/"
    }

    inner class Signalling(val signallingBaseUrl: String) {}
}
