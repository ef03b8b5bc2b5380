/*
 * Koin-style definition function that creates a fresh CsgMessagingScrollPositionPersistence per
 * invoke, ignoring the scope and parameters it receives.
 */
package com.soltavia.csg4.services

import com.soltavia.csg4.modules.messaging.CsgMessagingScrollPositionPersistence
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

class CsgMessagingScrollPositionPersistenceDefinition :
    Function2<Scope, DefinitionParameters, Any> {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): Any {
        return CsgMessagingScrollPositionPersistence()
    }

    companion object {
        /**
         * Holds no state, so this single object can be shared across lookups.
         */
        val instance = CsgMessagingScrollPositionPersistenceDefinition()
    }
}
