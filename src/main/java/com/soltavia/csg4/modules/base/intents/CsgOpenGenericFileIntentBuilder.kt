/*
 * Builds a chooser for viewing a file with ACTION_VIEW, giving one explicit intent per activity
 * that can handle the URI and MIME type. This app's startup activity stays in the list only when
 * CsgFileOperations reports the file as supported. That check is made once, at construction. The
 * first remaining intent becomes the chooser's main target, and the rest are passed as initial
 * intents.
 */
package com.soltavia.csg4.modules.base.intents

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri

import com.cellcrypt.nextgen.R
import com.soltavia.csg4.modules.splash.CsgStartupActivity
import com.soltavia.csg4.services.attachment.CsgFileOperations

import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * View any file using any package; [CsgStartupActivity] is only offered if the file is supported.
 */

class CsgOpenGenericFileIntentBuilder(
        private val context: Context,
        private val fileUri: Uri,
        private val mimeType: String
) : CsgIntentBuilder, KoinComponent {

    /**
     * Koin resolves this on first access, which happens during construction because the
     * fileSupported initialiser below reads it.
     */
    private val fileOperations by inject<CsgFileOperations>()

    /**
     * Evaluated once per builder, so every later chooser call reuses this answer.
     */
    private val fileSupported = fileOperations.isScmFile(fileUri)

    fun createChooserIntent(): Intent {
        // Each resolved activity is filtered, then rebuilt as its own explicit intent carrying
        // read-permission and no-history flags.
        return Intent(Intent.ACTION_VIEW)
            .setDataAndType(fileUri, mimeType)
            .let { intent ->
                context.packageManager.queryIntentActivities(intent, 0)
                    .asSequence()
                    .map { info -> info.activityInfo }
                    .filter { info -> isAllowedActivity(info) }
                    .map { info -> buildViewIntent(info) }
                    .toMutableList()
                    .let { intents ->
                        if (intents.isEmpty()) throw CsgActivityNotFoundException()

                        // Removing the first entry keeps it from being listed twice; three matches
                        // give one chooser target plus two initial intents.
                        val primaryIntent = intents.removeAt(0)

                        Intent.createChooser(primaryIntent, context.getString(R.string.file_sharing_chooser_pick_application)).apply {
                            putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toTypedArray())
                        }
                    }
            }
    }

    private fun buildViewIntent(resolveInfo: ActivityInfo): Intent {
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(fileUri, mimeType)
            // Lets the chosen viewer read the URI through the permission this app holds.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            // Pinning each intent to its resolved component keeps the chooser to exactly the
            // filtered activities.
            component = ComponentName(resolveInfo.packageName, resolveInfo.name)
        }
    }

    private fun isAllowedActivity(resolveInfo: ActivityInfo): Boolean {
        // Only the activity whose class name equals the startup activity's is gated on support;
        // every other handler is allowed.
        return if (resolveInfo.name == CsgStartupActivity::class.java.name) {
            fileSupported
        } else true
    }

}
