/*
 * Builds a fresh ConversationServiceImpl on every invoke, as a Koin definition whose scope and
 * parameters go unused.
 */
package com.soltavia.csg4.services

import com.soltavia.csg4.services.conversation.ConversationServiceImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ConversationServiceImplFactory : Function2<Scope, DefinitionParameters, Any> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = ConversationServiceImpl()
}
