package com.prireto.sc3.storage.repository

import com.prireto.sc3.groups.cci.requests.CciRequest

/**
 * The group gateway requests sent and not yet answered.
 */
interface CciRequestRepository {
    fun save(request: CciRequest)

    fun deleteRequest(requestId: String)
}
