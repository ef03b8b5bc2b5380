/*
 * Koin-style definition function producing a new CsgSendRequestFactory per invoke, written as an
 * expression body.
 */
package com.soltavia.csg4.services

import com.soltavia.csg4.services.messaging.send.request.CsgSendRequestFactory
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

class CsgSendRequestFactoryDefinition : Function2<Scope, DefinitionParameters, Any> {
    /**
     * Scope and parameters are ignored; nothing is resolved from Koin.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): Any =
        CsgSendRequestFactory()

    companion object {
        // Stateless, so one shared instance is enough.
        val instance = CsgSendRequestFactoryDefinition()
    }
}
