/*
 * Koin-style definition function that ignores its scope and parameters and returns a new
 * ApplicationEventHandlerImpl each time it is invoked.
 */
package com.soltavia.csg4.services

import com.soltavia.csg4.services.application.ApplicationEventHandlerImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

class ApplicationEventHandlerImplDefinition : Function2<Scope, DefinitionParameters, Any> {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): Any {
        return ApplicationEventHandlerImpl()
    }

    companion object {
        /**
         * Holds no state, so this one shared object can be reused.
         */
        val instance = ApplicationEventHandlerImplDefinition()
    }
}
