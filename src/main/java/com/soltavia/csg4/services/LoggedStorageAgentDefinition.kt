package com.soltavia.csg4.services

import com.prireto.sc3.storage.StorageAgent
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Definition of the [StorageAgent] for Koin.
 * Standard implementation storage agent.
 */
internal object LoggedStorageAgentDefinition : (Scope, DefinitionParameters) -> Any {
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters): Any {
        // Returns a new StorageAgent per call. Because the return type is Any, type checks happen
        // only at retrieval.
        return StorageAgent()
    }
}
