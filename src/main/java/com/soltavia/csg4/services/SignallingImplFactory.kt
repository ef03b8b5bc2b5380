/*
 * Builds a new SignallingImpl each time Koin calls invoke, with the scope and parameters left
 * unused.
 */
package com.soltavia.csg4.services

import com.soltavia.csg4.services.signalling.SignallingImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object SignallingImplFactory : Function2<Scope, DefinitionParameters, Any> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = SignallingImpl()
}
