/*
 * Koin-style definition function returning a new CallServiceImpl per invoke; scope and parameters
 * go unused.
 */
package com.soltavia.csg4.services

import com.soltavia.csg4.services.call.CallServiceImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

class CallServiceDefinition : Function2<Scope, DefinitionParameters, Any> {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): Any {
        return CallServiceImpl()
    }

    companion object {
        /**
         * Stateless, so this single instance can be shared.
         */
        val instance = CallServiceDefinition()
    }
}
