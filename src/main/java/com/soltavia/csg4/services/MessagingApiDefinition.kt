/*
 * Koin-style definition function returning a new MessagingAPI on each invoke; scope and parameters
 * go unused.
 */
package com.soltavia.csg4.services

import com.prireto.sc3.webservices.messaging.MessagingAPI
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

class MessagingApiDefinition : Function2<Scope, DefinitionParameters, Any> {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): Any {
        return MessagingAPI()
    }

    companion object {
        /**
         * Stateless, so one shared instance is enough.
         */
        val instance = MessagingApiDefinition()
    }
}
