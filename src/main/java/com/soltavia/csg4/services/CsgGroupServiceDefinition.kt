/*
 * Koin-style definition function that ignores scope and parameters and returns a new
 * CsgGroupServiceImpl on every invoke.
 */
package com.soltavia.csg4.services

import com.prireto.sc3.modules.group_profile.service.CsgGroupServiceImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

class CsgGroupServiceDefinition : Function2<Scope, DefinitionParameters, Any> {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): Any {
        return CsgGroupServiceImpl()
    }

    companion object {
        /**
         * Stateless, so one shared instance is enough.
         */
        val instance = CsgGroupServiceDefinition()
    }
}
