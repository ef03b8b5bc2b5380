/*
 * Constructs a new CsgRandomGeneratorImpl on each invocation of this Koin definition, while the
 * scope and definition parameters go unused.
 */
package com.soltavia.csg4.services

import com.soltavia.csg4.services.random_generator.CsgRandomGeneratorImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object InitialRandomGeneratorDefinition : (Scope, DefinitionParameters) -> Any {
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters): Any {
        return CsgRandomGeneratorImpl()
    }
}
