package com.soltavia.csg4.services.call.metrics

import com.soltavia.csg4.services.call.CsgCall
import com.soltavia.csg4.services.user_details.CsgUserDetails
import org.koin.core.inject

/**
 * The report with the data that names the parties (for builds allowed to log sensitive
 * information): the user's alias, the peer's alias and the peer's address.
 */
class CsgCallMetricReportWithSensitiveDataFactoryImpl : CsgCallMetricReportFactoryImpl() {
    private val userDetails by inject<CsgUserDetails>()

    override fun getAlias(): String? = userDetails.getAliases().firstOrNull()

    override fun getPeer(csgCall: CsgCall): String? = csgCall.contact.primaryAlias

    override fun getAddress(csgCall: CsgCall): String? = csgCall.contact.uid
}
