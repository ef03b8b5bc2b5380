/*
 * Builds a new CsgMessagingActivityResultProcessor per invocation and passes it no arguments, so
 * callers need not supply any definition parameters.
 */
package com.soltavia.csg4.services

import com.soltavia.csg4.modules.messaging.helpers.CsgMessagingActivityResultProcessor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin definition for the CsgMessagingActivityResultProcessor.
 */
internal object LoggedActivityResultProcessorDefinition : (Scope, DefinitionParameters) -> Any {
    /**
     * Both the scope and the parameters are ignored, because the processor is constructed without
     * dependencies.
     */
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters): Any {
        return CsgMessagingActivityResultProcessor()
    }
}
