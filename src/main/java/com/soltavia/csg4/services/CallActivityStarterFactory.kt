/*
 * Returns a fresh CsgCallActivityStarterImpl on each invoke, shaped as a Koin definition that
 * ignores its scope and parameters.
 */
package com.soltavia.csg4.services

import com.soltavia.csg4.services.call.CsgCallActivityStarterImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object CallActivityStarterFactory : Function2<Scope, DefinitionParameters, Any> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = CsgCallActivityStarterImpl()
}
