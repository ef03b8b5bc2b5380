/*
 * Builds a new CsgCallBanner on each call, taking nothing from the Koin scope or the definition
 * parameters.
 */
package com.soltavia.csg4.services

import com.soltavia.csg4.modules.call.CsgCallBanner
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object InitialCallBannerDefinition : (Scope, DefinitionParameters) -> Any {
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters): Any {
        return CsgCallBanner()
    }
}
