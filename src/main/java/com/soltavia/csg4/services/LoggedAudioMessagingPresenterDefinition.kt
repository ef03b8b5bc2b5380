/*
 * Koin definition that reads two positional parameters and passes them straight to a new
 * CsgAudioMessagingPresenter.
 */
package com.soltavia.csg4.services

import android.content.Context
import com.soltavia.csg4.modules.messaging.presenters.CsgAudioMessagingPresenter
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin definition for the [CsgAudioMessagingPresenter] object.
 */
internal object LoggedAudioMessagingPresenterDefinition : (Scope, DefinitionParameters) -> Any {
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters): Any {
        // Destructuring reads index 0 as the message id and index 1 as the Android Context, so
        // callers must pass a Long first and then a Context, for example parametersOf(42L,
        // context).
        val (messageId: Long, context: Context) = definitionParameters
        return CsgAudioMessagingPresenter(messageId, context)
    }
}
