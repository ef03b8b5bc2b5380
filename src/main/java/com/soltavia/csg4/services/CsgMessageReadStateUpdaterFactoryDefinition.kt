/*
 * Koin-style definition function that builds a fresh CsgMessageReadStateUpdaterFactory on each
 * invoke and reads neither scope nor parameters.
 */
package com.soltavia.csg4.services

import com.soltavia.csg4.modules.messaging.presenters.CsgMessageReadStateUpdaterFactory
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

class CsgMessageReadStateUpdaterFactoryDefinition :
    Function2<Scope, DefinitionParameters, Any> {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): Any {
        return CsgMessageReadStateUpdaterFactory()
    }

    companion object {
        /**
         * Holds no state, so this single object can be shared safely across lookups.
         */
        val instance = CsgMessageReadStateUpdaterFactoryDefinition()
    }
}
