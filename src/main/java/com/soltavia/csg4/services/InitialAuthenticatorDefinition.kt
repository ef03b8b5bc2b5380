/*
 * Koin definition that ignores its scope and parameters and builds a fresh CsgAuthenticatorImpl on
 * each invocation.
 */
package com.soltavia.csg4.services

import com.soltavia.csg4.services.user_api.CsgAuthenticatorImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object InitialAuthenticatorDefinition : (Scope, DefinitionParameters) -> Any {
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters): Any {
        return CsgAuthenticatorImpl()
    }
}
