/*
 * Koin-style definition function that creates a new CsgSendController on every invoke, leaving
 * scope and parameters unused.
 */
package com.soltavia.csg4.services

import com.soltavia.csg4.api.CsgSendController
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

class CsgSendControllerDefinition : Function2<Scope, DefinitionParameters, Any> {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): Any {
        return CsgSendController()
    }

    companion object {
        /**
         * Stateless, so one shared instance is enough.
         */
        val instance = CsgSendControllerDefinition()
    }
}
