/*
 * Koin-style definition function that ignores scope and parameters and returns a freshly built
 * CsgAttachmentExportCommand on each invoke.
 */
package com.soltavia.csg4.services

import com.soltavia.csg4.services.attachment.CsgAttachmentExportCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

class CsgAttachmentExportCommandDefinition : Function2<Scope, DefinitionParameters, Any> {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): Any {
        return CsgAttachmentExportCommand()
    }

    companion object {
        /**
         * Holds no state, so this one object can be reused.
         */
        val instance = CsgAttachmentExportCommandDefinition()
    }
}
