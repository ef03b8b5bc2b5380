/*
 * Creates a fresh CsgImageOperations each time Koin calls this definition, reading neither the
 * scope nor any definition parameter.
 */
package com.soltavia.csg4.services

import com.soltavia.csg4.services.attachment.CsgImageOperations
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object InitialImageOperationsDefinition : (Scope, DefinitionParameters) -> Any {
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters): Any {
        return CsgImageOperations()
    }
}
