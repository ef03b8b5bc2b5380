/*
 * Builds a new AttachmentServiceImpl on every invoke, ignoring the Koin scope and parameters
 * passed in.
 */
package com.soltavia.csg4.services

import com.soltavia.csg4.services.attachment.AttachmentServiceImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object AttachmentServiceImplFactory : Function2<Scope, DefinitionParameters, Any> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): Any = AttachmentServiceImpl()
}
