/*
 * Supplies a newly constructed CsgVaultClient on every invoke, ignoring scope and parameters.
 */
package com.soltavia.csg4.services

import com.soltavia.csg4.api.vault.CsgVaultClient
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object CsgVaultClientFactory : Function2<Scope, DefinitionParameters, Any> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = CsgVaultClient()
}
