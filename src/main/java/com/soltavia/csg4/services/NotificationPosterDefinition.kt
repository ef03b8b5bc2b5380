/*
 * Koin-style definition function that builds a fresh NotificationPoster per invoke without reading
 * scope or parameters.
 */
package com.soltavia.csg4.services

import com.prireto.sc3.utils.NotificationPoster
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

class NotificationPosterDefinition : Function2<Scope, DefinitionParameters, Any> {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): Any {
        return NotificationPoster()
    }

    companion object {
        /**
         * Stateless, so one shared instance is enough.
         */
        val instance = NotificationPosterDefinition()
    }
}
