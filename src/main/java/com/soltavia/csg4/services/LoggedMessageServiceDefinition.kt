package com.soltavia.csg4.services

import com.soltavia.csg4.services.message.MessageServiceImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Definition of the Message Service for Koin.
 * Logged-in version of the message service.
 */
internal object LoggedMessageServiceDefinition : (Scope, DefinitionParameters) -> Any {
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters): Any {
        // Builds a separate MessageServiceImpl per call and takes no constructor arguments from
        // the parameters.
        return MessageServiceImpl()
    }
}
