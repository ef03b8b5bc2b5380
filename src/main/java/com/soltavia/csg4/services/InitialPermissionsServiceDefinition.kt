/*
 * Koin definition producing a new CsgPermissionsService on every invocation, with no constructor
 * arguments taken from the scope or parameters.
 */
package com.soltavia.csg4.services

import com.soltavia.csg4.services.permission.CsgPermissionsService
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object InitialPermissionsServiceDefinition : (Scope, DefinitionParameters) -> Any {
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters): Any {
        return CsgPermissionsService()
    }
}
