package com.soltavia.csg4.services.database.strategy

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.content.Context
import android.util.Base64
import com.soltavia.csg4.services.database.DBInfo
import com.soltavia.csg4.services.database.DBInfoStorage
import com.soltavia.csg4.services.random_generator.CsgRandomGenerator
import com.soltavia.csg4.utils.CsgKeyStoreUtils
import com.prireto.sc3.storage.migration.CsgOpenHelper
import java.io.ByteArrayOutputStream
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import net.sqlcipher.database.SQLiteOpenHelper
import org.koin.core.KoinComponent
import org.koin.core.get
import org.koin.core.inject

/**
 * Object responsible for handling database password encryption and storage using the Android Keystore.
 */
object KeystoreDbStrategy : KoinComponent {
    private val randomGenerator: CsgRandomGenerator by inject()

    /**
     * Decrypts the database password using the stored AES key from Keystore.
     * Invokes the callback function with the uid and decrypted password if successful.
     *
     * @param callback Function to be called with the uid and decrypted password.
     * @param dbInfo Database information containing the key identifier, encrypted password and uid.
     * @return True if decryption was successful, false otherwise.
     */
    fun decryptPassword(callback: (String, String) -> Unit, dbInfo: DBInfo): Boolean {
        // Look up the key entry for this database in the keystore
        val secretInfo = CsgKeyStoreUtils.getSecretKeyEntry(dbInfo.identifier)

        // If no key exists under this identifier, the callback is not invoked and false is
        // returned.
        if (secretInfo != null) {
            // The stored value is the Base64 of the IV followed by the ciphertext, as written by
            // encryptAndStorePassword.
            val encryptedPassword = Base64.decode(dbInfo.password, Base64.DEFAULT)

            // Retrieve the stored AES key from Keystore
            val key: SecretKey = secretInfo.secretKey

            // Extract the IV and encrypted data from the combined value
            val iv = encryptedPassword.slice(0..15).toByteArray()
            // The first 16 bytes are the AES block-sized IV and the rest is ciphertext. For
            // example, a 10-byte password pads to 16 bytes, so the decoded value is 32 bytes.
            val encryptedData = encryptedPassword.slice(16..encryptedPassword.size - 1).toByteArray()

            // Initialize a Cipher for decryption using the AES algorithm in CBC mode with PKCS7Padding
            val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
            // The IV must be the one used at encryption. A wrong key or corrupt data makes doFinal
            // throw instead of returning false.
            cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv))

            // Decrypt the data using the same AES key
            val decryptedData = cipher.doFinal(encryptedData)

            val decryptedPassword = String(decryptedData)

            // The callback runs before true is returned.
            callback(dbInfo.uid, decryptedPassword)
            return true
        }

        return false
    }

    /**
     * Rekeys the database with a new random password and stores the encrypted password.
     *
     * @param identifier The alias of the keystore key used to encrypt the new password.
     * @param oldPassword The current password of the database.
     * @param uid The user ID associated with the database.
     * @return Database information containing the encrypted password.
     */
    fun rekeyDatabase(identifier: String, oldPassword: String, uid: String): DBInfo {
        val accountDbHelper: SQLiteOpenHelper = CsgOpenHelper(get<Context>(), uid)
        // Opening needs the current password, so this fails if oldPassword is wrong.
        val db = accountDbHelper.getWritableDatabase(oldPassword)

        val newPassword = generateRandomPassword()

        // Rekey the database with the new password
        db.execSQL("PRAGMA rekey = '$newPassword';")

        // The new password is encrypted and saved only after the database has been rekeyed and
        // closed.
        db.close()
        accountDbHelper.close()

        return encryptAndStorePassword(identifier, newPassword, uid)
    }

    /**
     * Encrypts the provided password using an AES key held in the Android Keystore.
     * If the encryption key doesn't exist for the provided alias, it creates a new key.
     * Saves the encrypted data and alias in the database information storage.
     *
     * @param alias The alias to identify the AES key in the Android Keystore.
     * @param password The password to be encrypted and stored.
     * @param accountId The account ID associated with the password.
     * @return Database information containing the encrypted password and account ID.
     */
    fun encryptAndStorePassword (alias: String, password: String, accountId: String): DBInfo {
        // Look up the key entry for this alias in the keystore
        val secretInfo = CsgKeyStoreUtils.getSecretKeyEntry(alias)
        // A missing entry and an entry without a key are handled the same way: a new key is
        // generated under the same alias.
        var secretKey: SecretKey? = secretInfo?.secretKey

        if (secretKey == null) {
            // If the secret key doesn't exist in Keystore, generate a new AES key and store it
            val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            // Block mode and padding must match the "AES/CBC/PKCS7Padding" transformation used
            // here and in decryptPassword, or the Keystore rejects cipher initialisation.
            keyGenerator.init(
                KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build()
            )

            secretKey = keyGenerator.generateKey()
        }

        // Initialize a Cipher for encryption using the AES algorithm in CBC mode with PKCS7Padding
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        // No IV is passed. The Keystore cipher generates a random one, which is read back after
        // encryption.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)

        // Encrypt the data using the generated or retrieved AES key
        val encryptedData = cipher.doFinal(password.toByteArray())

        val iv = cipher.iv

        val outputStream = ByteArrayOutputStream()
        // The IV is written first so decryptPassword can split at byte 16.
        outputStream.write(iv)
        outputStream.write(encryptedData)

        val combined = outputStream.toByteArray()

        val encryptedPassword =  Base64.encodeToString(combined, Base64.DEFAULT)

        val dbInfo = DBInfo(accountId, encryptedPassword, alias)

        // The value is saved before returning so decryptPassword can later find it by uid.
        DBInfoStorage.save(dbInfo)

        return dbInfo
    }

    /**
     * Generates a random password by encoding a random byte array using Base64 encoding.
     *
     * @return A string representing the randomly generated password.
     */
    fun generateRandomPassword(): String {
        val newPassword = randomGenerator.generateRandomBytes(128)

        // Base64 output contains only letters, digits, '+', '/', '=' and line breaks, so no quote
        // can appear in the rekey statement.
        return Base64.encodeToString(newPassword, Base64.DEFAULT)
    }
}
