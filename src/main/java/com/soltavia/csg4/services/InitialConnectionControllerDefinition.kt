/*
 * Koin definition that returns a newly constructed ConnectionControllerImpl every time it is
 * invoked, without resolving any dependencies from the scope.
 */
package com.soltavia.csg4.services

import com.soltavia.csg4.services.connection.ConnectionControllerImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object InitialConnectionControllerDefinition : (Scope, DefinitionParameters) -> Any {
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters): Any {
        return ConnectionControllerImpl()
    }
}
