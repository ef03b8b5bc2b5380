/*
 * Returns a newly built CsgPrivateStorage whenever Koin invokes this definition, ignoring both the
 * scope and the supplied parameters.
 */
package com.soltavia.csg4.services

import com.soltavia.csg4.storage.CsgPrivateStorage
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object InitialPrivateStorageDefinition : (Scope, DefinitionParameters) -> Any {
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters): Any {
        return CsgPrivateStorage()
    }
}
