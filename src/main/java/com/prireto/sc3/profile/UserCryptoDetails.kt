package com.prireto.sc3.profile

import android.util.Base64
import com.prireto.sc3.crypto.sCore
import com.prireto.sc3.crypto.struct.CryptoStruct
import com.soltavia.csg4.services.crypto.CryptoServiceImpl
import com.soltavia.csg4.services.crypto.CsgCryptoService
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * The user's identity key pair, made by the crypto core and kept in the account's private storage
 * as "private:public" (Base64).
 */
class UserCryptoDetails : KoinComponent {
    private val cryptoService: CsgCryptoService by inject()
    private var keyPair: CryptoStruct? = null

    val privateKey: ByteArray
        get() = profile().key

    val publicKey: ByteArray
        get() = profile().message

    val fingerprint: String
        get() = (cryptoService as CryptoServiceImpl).getFingerprint(privateKey)

    /** Makes a new key pair, used from now on and stored by [save]. */
    fun buildCryptoProfile() {
        keyPair = (cryptoService.getCore() as sCore).createKeyPair()
    }

    fun save() {
        PrivateStorage.setString(PrivateKey.USER_IDENTITY_KEY,
            encode(privateKey) + ":" + encode(publicKey))
    }

    /** Takes the stored key pair, if any, as the one in use. */
    fun loadKeys() {
        keyPair = stored() ?: keyPair
    }

    /** Forgets the key pair in use and the stored one. */
    fun clearKeys() {
        keyPair = null
        PrivateStorage.setString(PrivateKey.USER_IDENTITY_KEY, null)
    }

    private fun profile(): CryptoStruct = keyPair ?: (stored() ?: (cryptoService.getCore() as sCore).createKeyPair()).also { keyPair = it }

    private fun stored(): CryptoStruct? = PrivateStorage.getString(PrivateKey.USER_IDENTITY_KEY)?.split(":")?.let {
        CryptoStruct().apply {
            key = Base64.decode(it[0], Base64.NO_WRAP)
            message = Base64.decode(it[1], Base64.NO_WRAP)
        }
    }

    private fun encode(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)
}
