/*
 * Creates a new CsgMessagingListDataSource bound to the conversation id that the caller passes as
 * the single definition parameter.
 */
package com.soltavia.csg4.services

import com.soltavia.csg4.modules.messaging.CsgMessagingListDataSource
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin definition of the CSG Messaging List Data Source.
 */
internal object LoggedMessagingListDataSourceDefinition : (Scope, DefinitionParameters) -> Any {
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters): Any {
        // Only index 0 is read, and it must be a Long, so parametersOf(7L) yields a data source
        // for conversation 7.
        val (conversationId: Long) = definitionParameters
        return CsgMessagingListDataSource(conversationId)
    }
}
