/*
 * Returns a new UserApiManagerImpl each time Koin runs this definition, taking nothing from the
 * scope or parameters.
 */
package com.soltavia.csg4.services

import com.prireto.sc3.presenters.UserApiManagerImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object InitialUserApiManagerDefinition : (Scope, DefinitionParameters) -> Any {
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters): Any {
        return UserApiManagerImpl()
    }
}
