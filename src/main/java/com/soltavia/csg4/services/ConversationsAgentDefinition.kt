/*
 * Koin-style definition function producing a new ConversationsAgent on every invoke, without
 * reading scope or parameters.
 */
package com.soltavia.csg4.services

import com.prireto.sc3.conversations.ConversationsAgent
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

class ConversationsAgentDefinition : Function2<Scope, DefinitionParameters, Any> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): Any {
        return ConversationsAgent()
    }

    companion object {
        /**
         * Stateless, so one shared instance is enough.
         */
        val instance = ConversationsAgentDefinition()
    }
}
