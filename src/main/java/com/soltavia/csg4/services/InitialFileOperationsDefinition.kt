/*
 * Supplies Koin with a new CsgFileOperations per invocation, leaving both the scope and the passed
 * parameters unused.
 */
package com.soltavia.csg4.services

import com.soltavia.csg4.services.attachment.CsgFileOperations
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object InitialFileOperationsDefinition : (Scope, DefinitionParameters) -> Any {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): Any {
        return CsgFileOperations()
    }
}
