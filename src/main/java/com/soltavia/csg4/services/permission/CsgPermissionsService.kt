package com.soltavia.csg4.services.permission

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.prireto.sc3.MainApplication
import com.prireto.sc3.commons.Consumer
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Runtime permissions: answers whether they are granted, and asks the activity in front for those
 * that are not, so that the user's answer counts on the next attempt.
 */
class CsgPermissionsService : KoinComponent {

    private val context: Context by inject()

    fun hasPermission(permission: String): Boolean =
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun requestPermissions(consumer: Consumer<Boolean>, vararg permissions: String) {
        val missing = permissions.filterNot { hasPermission(it) }
        if (missing.isNotEmpty()) {
            MainApplication.currentActivity?.let { ActivityCompat.requestPermissions(it, missing.toTypedArray(), 0) }
        }
        consumer.accept(missing.isEmpty())
    }

    suspend fun requireAsync(vararg permissions: String): Boolean {
        var granted = false
        requestPermissions(Consumer { granted = it }, *permissions)
        return granted
    }
}
