/*
 * Builds a fresh CsgSupportContactRepository each time Koin calls invoke, without reading the
 * supplied scope or parameters.
 */
package com.soltavia.csg4.services

import com.soltavia.csg4.services.support.CsgSupportContactRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object CsgSupportContactRepositoryFactory : Function2<Scope, DefinitionParameters, Any> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = CsgSupportContactRepository()
}
