/*
 * Koin-style definition function returning a fresh CsgPushServiceImpl per invoke; scope and
 * parameters are ignored.
 */
package com.soltavia.csg4.services

import com.soltavia.csg4.services.push.CsgPushServiceImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

class CsgPushServiceImplDefinition : Function2<Scope, DefinitionParameters, Any> {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): Any {
        return CsgPushServiceImpl()
    }

    companion object {
        /**
         * Stateless, so one shared instance is enough.
         */
        val instance = CsgPushServiceImplDefinition()
    }
}
