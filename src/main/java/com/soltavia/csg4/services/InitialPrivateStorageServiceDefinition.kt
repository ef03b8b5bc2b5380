/*
 * Koin definition for PrivateStorageServiceImpl: each invocation constructs a new instance with no
 * arguments, so nothing is resolved from the scope or parameters.
 */
package com.soltavia.csg4.services

import com.soltavia.csg4.services.private_storage.PrivateStorageServiceImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object InitialPrivateStorageServiceDefinition : (Scope, DefinitionParameters) -> Any {
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters): Any {
        return PrivateStorageServiceImpl()
    }
}
