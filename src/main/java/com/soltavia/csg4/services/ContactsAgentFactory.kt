/*
 * Supplies Koin with a newly constructed ContactsAgent per invoke, ignoring both scope and
 * parameters.
 */
package com.soltavia.csg4.services

import com.prireto.sc3.contacts.ContactsAgent
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ContactsAgentFactory : Function2<Scope, DefinitionParameters, Any> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = ContactsAgent()
}
