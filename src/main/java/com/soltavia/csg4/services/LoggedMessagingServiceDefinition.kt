package com.soltavia.csg4.services

import com.soltavia.csg4.services.messaging.CsgMessagingServiceImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Definition of the Messaging Service for Koin.
 * Logged-in version of the messaging service.
 */
internal object LoggedMessagingServiceDefinition : (Scope, DefinitionParameters) -> Any {
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters): Any {
        // Each call returns a new CsgMessagingServiceImpl; parameters passed at injection are
        // ignored here.
        return CsgMessagingServiceImpl()
    }
}
