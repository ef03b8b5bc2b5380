/*
 * Koin definition that builds a fresh UserApiImpl per call, ignoring the scope and any passed
 * parameters.
 */
package com.soltavia.csg4.services

import com.soltavia.csg4.services.user_api.UserApiImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object InitialUserApiDefinition : (Scope, DefinitionParameters) -> Any {
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters): Any {
        return UserApiImpl()
    }
}
