/*
 * Koin-style definition function building a new CsgCommonValidations on each invoke; scope and
 * parameters go unused.
 */
package com.soltavia.csg4.services

import com.soltavia.csg4.CsgCommonValidations
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

class CsgCommonValidationsDefinition : Function2<Scope, DefinitionParameters, Any> {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): Any {
        return CsgCommonValidations()
    }

    companion object {
        /**
         * Stateless, so one shared instance is enough.
         */
        val instance = CsgCommonValidationsDefinition()
    }
}
