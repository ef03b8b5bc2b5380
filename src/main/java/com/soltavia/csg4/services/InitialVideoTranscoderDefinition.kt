/*
 * Koin definition that constructs a new CsgVideoTranscoder on every invocation and leaves the
 * scope and definition parameters unused.
 */
package com.soltavia.csg4.services

import com.soltavia.csg4.services.video_transcoding.CsgVideoTranscoder
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object InitialVideoTranscoderDefinition : (Scope, DefinitionParameters) -> Any {
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters): Any {
        return CsgVideoTranscoder()
    }
}
