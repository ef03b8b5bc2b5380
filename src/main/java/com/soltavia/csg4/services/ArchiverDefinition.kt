/*
 * Koin-style definition function that ignores its scope and parameters and builds a fresh Archiver
 * on every invoke.
 */
package com.soltavia.csg4.services

import com.soltavia.csg4.services.archiver.Archiver
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

class ArchiverDefinition : Function2<Scope, DefinitionParameters, Any> {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): Any {
        return Archiver()
    }

    companion object {
        /**
         * Stateless, so this single instance can be shared.
         */
        val instance = ArchiverDefinition()
    }
}
