/*
 * Koin definition that builds a CsgMessagingSelectionPresenter from three positional parameters: a
 * message id, an Android Context and a coroutine context.
 */
package com.soltavia.csg4.services

import android.content.Context
import com.soltavia.csg4.modules.messaging.presenters.CsgMessagingSelectionPresenter
import kotlin.coroutines.CoroutineContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin definition for the CsgMessagingSelectionPresenter object.
 */
internal object LoggedMessagingSelectionPresenterDefinition : (Scope, DefinitionParameters) -> Any {
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters): Any {
        // Destructuring covers only indexes 0 and 1, which must be a Long and then a Context.
        val (messageId: Long, originalContext: Context) = definitionParameters
        // The third value is fetched explicitly at index 2, so callers pass something like
        // parametersOf(5L, context, Dispatchers.Main).
        val context = definitionParameters.get<CoroutineContext>(2)
        return CsgMessagingSelectionPresenter(messageId, originalContext, context)
    }
}
