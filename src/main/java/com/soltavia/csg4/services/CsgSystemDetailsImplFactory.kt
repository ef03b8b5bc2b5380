/*
 * Returns a new CsgSystemDetailsImpl per invoke, as a Koin definition that ignores its scope and
 * parameters.
 */
package com.soltavia.csg4.services

import com.soltavia.csg4.services.system_details.CsgSystemDetailsImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object CsgSystemDetailsImplFactory : Function2<Scope, DefinitionParameters, Any> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = CsgSystemDetailsImpl()
}
