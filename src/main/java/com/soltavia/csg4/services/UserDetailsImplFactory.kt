/*
 * Returns a fresh UserDetailsImpl on every invoke, as a Koin definition that ignores scope and
 * parameters.
 */
package com.soltavia.csg4.services

import com.soltavia.csg4.services.user_details.UserDetailsImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object UserDetailsImplFactory : Function2<Scope, DefinitionParameters, Any> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = UserDetailsImpl()
}
