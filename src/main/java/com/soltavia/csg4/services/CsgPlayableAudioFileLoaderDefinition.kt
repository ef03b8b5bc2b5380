/*
 * Koin-style definition function building a new CsgPlayableAudioFileLoader on each invoke without
 * reading scope or parameters.
 */
package com.soltavia.csg4.services

import com.soltavia.csg4.modules.messaging.presenters.CsgPlayableAudioFileLoader
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

class CsgPlayableAudioFileLoaderDefinition : Function2<Scope, DefinitionParameters, Any> {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): Any {
        return CsgPlayableAudioFileLoader()
    }

    companion object {
        /**
         * Holds no state, so this one object can be reused.
         */
        val instance = CsgPlayableAudioFileLoaderDefinition()
    }
}
