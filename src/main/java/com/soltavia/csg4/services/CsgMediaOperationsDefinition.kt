/*
 * Koin-style definition function producing a new CsgMediaOperations per invoke; scope and
 * parameters are unused.
 */
package com.soltavia.csg4.services

import com.soltavia.csg4.CsgMediaOperations
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

class CsgMediaOperationsDefinition : Function2<Scope, DefinitionParameters, Any> {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): Any {
        return CsgMediaOperations()
    }

    companion object {
        /**
         * Stateless, so one shared instance is enough.
         */
        val instance = CsgMediaOperationsDefinition()
    }
}
