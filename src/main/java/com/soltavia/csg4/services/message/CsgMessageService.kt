/*
 * Contract for a messaging service: starting notification registration, paging call records by
 * index, size and filter text, taking message status updates by guid, and listeners keyed by
 * CsgMessageItemEvent that receive Long values.
 */
package com.soltavia.csg4.services.message

import com.prireto.sc3.storage.dao.DbMessageStatus
import com.soltavia.csg4.services.call.CsgCallRecord

interface CsgMessageService {
    /**
     * Registers for new-message, message-status and connection notifications.
     */
    fun start()
    fun loadCallRecords(pageIndex: Int, pageSize: Int, filterString: String): List<CsgCallRecord>
    fun onMessageStatusReceived(guid: String, status: DbMessageStatus)
    fun addListener(event: CsgMessageItemEvent, listener: (Long) -> Unit)
    /**
     * Takes the same event and listener pair that addListener takes.
     */
    fun removeListener(event: CsgMessageItemEvent, listener: (Long) -> Unit)
    fun dispatchEvent(event: CsgMessageItemEvent, value: Long)
}
