/*
 * Koin-style definition function returning a new CsgMessagingIntentCreator on every invoke; scope
 * and parameters go unused.
 */
package com.soltavia.csg4.services

import com.soltavia.csg4.modules.messaging.helpers.CsgMessagingIntentCreator
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

class CsgMessagingIntentCreatorDefinition : Function2<Scope, DefinitionParameters, Any> {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): Any {
        return CsgMessagingIntentCreator()
    }

    companion object {
        /**
         * Holds no state, so this single object can be reused.
         */
        val instance = CsgMessagingIntentCreatorDefinition()
    }
}
