/*
 * Creates a new UserProfileUpdater for each Koin invoke, without using the supplied scope or
 * parameters.
 */
package com.soltavia.csg4.services

import com.prireto.sc3.profile.UserProfileUpdater
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object UserProfileUpdaterFactory : Function2<Scope, DefinitionParameters, Any> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = UserProfileUpdater()
}
