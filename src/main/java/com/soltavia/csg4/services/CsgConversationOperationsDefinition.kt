/*
 * Koin-style definition function returning a fresh CsgConversationOperations per invoke, without
 * reading scope or parameters.
 */
package com.soltavia.csg4.services

import com.soltavia.csg4.CsgConversationOperations
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

class CsgConversationOperationsDefinition : Function2<Scope, DefinitionParameters, Any> {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): Any {
        return CsgConversationOperations()
    }

    companion object {
        /**
         * Holds no state, so this one object can be reused.
         */
        val instance = CsgConversationOperationsDefinition()
    }
}
