/*
 * Creates a new CsgPinLock on every Koin invoke, ignoring scope and parameters.
 */
package com.soltavia.csg4.services

import com.soltavia.csg4.services.applock.CsgPinLock
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object CsgPinLockFactory : Function2<Scope, DefinitionParameters, Any> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = CsgPinLock()
}
