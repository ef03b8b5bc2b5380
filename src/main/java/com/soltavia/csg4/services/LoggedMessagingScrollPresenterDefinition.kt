package com.soltavia.csg4.services

import com.soltavia.csg4.modules.messaging.presenters.CsgMessagingScrollPresenter
import com.soltavia.csg4.services.conversation.CsgConversation
import kotlin.coroutines.CoroutineContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Definition for the [CsgMessagingScrollPresenter] generation. This function allows the koin
 * injection of the primary constructor with parameters.
 */
internal object LoggedMessagingScrollPresenterDefinition : (Scope, DefinitionParameters) -> Any {
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters): Any {
        // Order matters: the conversation must be parameter 0 and the coroutine context parameter
        // 1. Swapping them makes the casts fail at resolution.
        val (conversation: CsgConversation, coroutineContext: CoroutineContext) = definitionParameters
        return CsgMessagingScrollPresenter(conversation, coroutineContext)
    }
}
