/*
 * Koin-style definition function returning a new CsgAudioPlayer per invoke; scope and parameters
 * are not read.
 */
package com.soltavia.csg4.services

import com.soltavia.csg4.modules.messaging.audio_messaging.CsgAudioPlayer
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

class CsgAudioPlayerDefinition : Function2<Scope, DefinitionParameters, Any> {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): Any {
        return CsgAudioPlayer()
    }

    companion object {
        /**
         * Stateless, so one shared instance is enough.
         */
        val instance = CsgAudioPlayerDefinition()
    }
}
