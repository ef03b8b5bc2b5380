/*
 * Returns a new CsgCallHelper for each Koin invoke, without using the supplied scope or
 * parameters.
 */
package com.soltavia.csg4.services

import com.soltavia.csg4.services.call.CsgCallHelper
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object CsgCallHelperFactory : Function2<Scope, DefinitionParameters, Any> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = CsgCallHelper()
}
