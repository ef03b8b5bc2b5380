package com.prireto.sc3.utils

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.media.audiofx.AcousticEchoCanceler
import android.os.Build
import android.util.Base64
import com.prireto.sc3.storage.dao.DbMessageStatus
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import java.io.Closeable
import java.io.IOException
import java.security.MessageDigest
import kotlin.math.roundToInt

object Utils {

    /** What the support e-mail tells of this device. */
    class DeviceInfo(val model: String)

    @JvmStatic
    fun getDeviceInfo(): DeviceInfo = DeviceInfo(Build.MODEL)

    /** This device's registration with the account: when it was first and last signed in (epoch seconds). */
    class Device(val dateCreated: Long, val lastRegistered: Long)

    /** Marks a sign-in of this device now; the first one also sets when the device was created. */
    @JvmStatic
    fun registerCurrentDevice() {
        val now = (System.currentTimeMillis() / 1000).toString()
        if (PrivateStorage.getString(PrivateKey.DEVICE_DATE_CREATED) == null) PrivateStorage.setString(PrivateKey.DEVICE_DATE_CREATED, now)
        PrivateStorage.setString(PrivateKey.DEVICE_LAST_REGISTERED, now)
    }

    /** This device's registration, or null before its first sign-in has been recorded. */
    @JvmStatic
    fun getCurrentDevice(): Device? {
        val created = PrivateStorage.getString(PrivateKey.DEVICE_DATE_CREATED)?.toLongOrNull() ?: return null
        return Device(created, PrivateStorage.getString(PrivateKey.DEVICE_LAST_REGISTERED)?.toLongOrNull() ?: created)
    }

    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (ignored: IOException) {
        }
    }

    @JvmStatic
    fun isEmpty(value: String?): Boolean = value == null || value.isEmpty()

    /** The same elements, in any order, counting repeats. */
    @JvmStatic
    fun <T> haveSameElements(first: Collection<T>, second: Collection<T>): Boolean =
        first.size == second.size && first.groupingBy { it }.eachCount() == second.groupingBy { it }.eachCount()

    @JvmStatic
    fun bytesToHex(bytes: ByteArray): String = bytes.joinToString("") { String.format("%02X", it) }

    /** Key material and other binary values are stored as Base64 text. */
    @JvmStatic
    fun decodeBase64(value: String?): ByteArray? = value?.let { Base64.decode(it, Base64.DEFAULT) }

    @JvmStatic
    fun getBase64String(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    @JvmStatic
    fun toBytes(value: String): ByteArray = value.toByteArray(Charsets.UTF_8)

    @JvmStatic
    fun encodeBytes(bytes: ByteArray, offset: Int, length: Int): String =
        Base64.encodeToString(bytes, offset, length, Base64.NO_WRAP)

    @JvmStatic
    fun getSHA256Hash(value: String): ByteArray = MessageDigest.getInstance("SHA-256").digest(toBytes(value))

    /** Unmasks a string the code keeps XOR-masked (masking twice gives the string back). */
    @JvmStatic
    fun xorCrypt(value: String): String = String(CharArray(value.length) { (value[it].code xor XOR_MASK).toChar() })

    /** A key fingerprint in groups of four, easier to read out and compare: "ABCD 1234 ...". */
    @JvmStatic
    fun formatFingerprint(fingerprint: String?): String? =
        fingerprint?.uppercase()?.replace(" ", "")?.chunked(4)?.joinToString(" ")

    /** The first letter of each of the first two words: "Ada Lovelace" -> "AL". */
    @JvmStatic
    fun getInitials(name: String?): String =
        name.orEmpty().trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
            .joinToString("") { it.first().uppercase() }

    @JvmStatic
    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).roundToInt()

    @JvmStatic
    fun isSamsungDevice(): Boolean = Build.MANUFACTURER.equals("samsung", ignoreCase = true)

    /** The echo setting is offered where the device cancels echo itself. */
    @JvmStatic
    fun isEchoSettingAvailable(): Boolean = AcousticEchoCanceler.isAvailable()

    @JvmStatic
    fun isPlayStoreInstalled(context: Context): Boolean =
        try {
            context.packageManager.getPackageInfo("com.android.vending", 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    /**
     * The stored status of a sent item for a status the message server reports on it (SENT, or the
     * recipient's RECEIVED or READ). A status the app doesn't store means the server has the item: SENT.
     */
    @JvmStatic
    fun getDbMessageStatus(status: String): DbMessageStatus =
        DbMessageStatus.values().firstOrNull { it.name.equals(status, ignoreCase = true) } ?: DbMessageStatus.SENT

    private const val XOR_MASK = 0x5A
}
