/*
 * Koin-style definition function that picks a metric report factory from a boolean resource,
 * resolving the Android Context from the scope to read it.
 */
package com.soltavia.csg4.services

import android.content.Context
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.services.call.metrics.CsgCallMetricReportFactoryImpl
import com.soltavia.csg4.services.call.metrics.CsgCallMetricReportWithSensitiveDataFactoryImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

class CsgCallMetricReportFactoryDefinition :
    Function2<Scope, DefinitionParameters, Any> {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): Any {
        // Koin throws here if the scope has no Context binding, so the Context must be registered
        // first.
        val context = scope.get<Context>()
        // The flag is read on every invoke, so each call reflects the current resource
        // configuration.
        val shouldLogSensitiveInfo =
            context.resources.getBoolean(R.bool.allow_log_sensitive_information)
        return if (shouldLogSensitiveInfo) {
            // A true flag selects the variant that includes sensitive data.
            CsgCallMetricReportWithSensitiveDataFactoryImpl()
        } else {
            CsgCallMetricReportFactoryImpl()
        }
    }

    companion object {
        val instance = CsgCallMetricReportFactoryDefinition()
    }
}
