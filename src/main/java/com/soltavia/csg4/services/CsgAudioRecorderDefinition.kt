/*
 * Koin-style definition function that creates a new CsgAudioRecorder on every invoke and ignores
 * scope and parameters.
 */
package com.soltavia.csg4.services

import com.soltavia.csg4.modules.messaging.audio_messaging.CsgAudioRecorder
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

class CsgAudioRecorderDefinition : Function2<Scope, DefinitionParameters, Any> {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): Any {
        return CsgAudioRecorder()
    }

    companion object {
        /**
         * Stateless, so one shared instance is enough.
         */
        val instance = CsgAudioRecorderDefinition()
    }
}
