/*
 * Lists call records from the message service and rebuilds the list on each resume and each search
 * query, keeping the last query in filter so a later resume reuses it. Each row shows the contact
 * name, the status text for its disconnect cause and the relative time. A tap starts a call to
 * that record's contact and shows a toast if the response is an error.
 */
package com.soltavia.csg4.modules.call_history

import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.CsgConversationOperations
import com.soltavia.csg4.services.call.CsgCallServiceBridge
import com.soltavia.csg4.services.call.CsgStartCallResponse
import com.soltavia.csg4.services.message.CsgMessageService
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * The calls tab: the call history, newest first, filtered by contact name through the home
 * screen's search; a tap calls the contact back.
 */
class CsgCallHistoryFragment : Fragment(), KoinComponent {
    private val messageService: CsgMessageService by inject()
    private val conversationOperations: CsgConversationOperations by inject()
    private var filter = ""

    /**
     * A null query clears the filter to empty; the list reloads at once.
     */
    var searchListener: ((String?) -> Unit)? = { query ->
        filter = query ?: ""
        load()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.csg_list_fragment, container, false)

    override fun onResume() {
        super.onResume()
        load()
    }

    private fun load() {
        // Before onCreateView or after the view is gone there is nothing to fill, so a search then
        // only stores the filter.
        val view = view ?: return
        val rows = messageService.loadCallRecords(0, Int.MAX_VALUE, filter)
        val list = view.findViewById<ListView>(R.id.list)
        list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, rows.map { call ->
            "${call.contactName}\n${conversationOperations.getStatusText(call.disconnectCause)} · " +
                DateUtils.getRelativeTimeSpanString(call.timestamp)
        })
        // The listener captures rows, so a position indexes the same list the adapter was built
        // from.
        list.setOnItemClickListener { _, _, position, _ ->
            CsgCallServiceBridge().startCall(rows[position].contactUid, null, false) { response ->
                if (response is CsgStartCallResponse.Error) {
                    Toast.makeText(requireContext(), response.message, Toast.LENGTH_LONG).show()
                }
            }
        }
        // The empty text is cleared when rows exist so it doesn't sit over the list.
        view.findViewById<TextView>(R.id.empty).text = if (rows.isEmpty()) getString(R.string.call_history_empty) else ""
    }
}
