/*
 * Creates a new ContactServiceImpl each time Koin calls invoke, without reading the scope or
 * parameters.
 */
package com.soltavia.csg4.services

import com.soltavia.csg4.services.contact.ContactServiceImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ContactServiceImplFactory : Function2<Scope, DefinitionParameters, Any> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = ContactServiceImpl()
}
