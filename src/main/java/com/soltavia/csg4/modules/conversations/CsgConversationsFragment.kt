/*
 * Loads conversations on each resume and turns them into Rows, then filters those Rows in memory
 * for the search query. onResume rebuilds rows, resolving each conversation's contact id through
 * the contact service, while searchListener only stores the query. Both end in showRows, which
 * puts the filtered list into the adapter. The inner adapter binds a row's name and unread badge
 * and opens the chat on a tap.
 */
package com.soltavia.csg4.modules.conversations

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.CsgNavigationIntents
import com.soltavia.csg4.services.contact.CsgContactService
import com.soltavia.csg4.services.conversation.CsgConversationService
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * The chats tab: one row per conversation (contact name, unread count), filtered by the home
 * screen's search query; a tap opens the chat.
 */
class CsgConversationsFragment : Fragment(), KoinComponent {

    private val conversationService: CsgConversationService by inject()
    private val contactService: CsgContactService by inject()
    private val navigationIntents: CsgNavigationIntents by inject()

    /**
     * A resolved conversation: the contact id for opening the chat, the name shown and filtered
     * on, and the unread count.
     */
    class Row(val contactId: Long, val name: String, val unreadCount: Int)

    private var rows: List<Row> = emptyList()
    private var query: String? = null
    private val adapter = Adapter()

    var searchListener: ((String?) -> Unit)? = { q ->
        query = q
        showRows()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.csg_conversations, container, false).apply {
            findViewById<RecyclerView>(R.id.csg_conversations_list).let {
                it.layoutManager = LinearLayoutManager(context)
                it.adapter = adapter
            }
        }

    override fun onResume() {
        super.onResume()
        // mapNotNull drops conversations whose contact is not found; a contact with no display
        // name is shown and matched by its uid.
        rows = conversationService.loadConversations().mapNotNull { conversation ->
            contactService.findContactById(conversation.contactId)?.let {
                Row(it.id, it.displayName ?: it.uid, conversation.unreadCount)
            }
        }
        showRows()
    }

    private fun showRows() {
        // Trimmed, so a query of only spaces shows every row; e.g. " ab " matches a row named
        // "Grab" regardless of case.
        val q = query?.trim()
        adapter.items = if (q.isNullOrEmpty()) rows else rows.filter { it.name.contains(q, ignoreCase = true) }
        adapter.notifyDataSetChanged()
    }

    inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Replaced whole by showRows, which then redraws every row.
         */
        var items: List<Row> = emptyList()

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.csg_conversation_item, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = items[position]
            holder.itemView.findViewById<TextView>(R.id.csg_conversation_name).text = row.name
            holder.itemView.findViewById<TextView>(R.id.csg_conversation_unread).apply {
                text = row.unreadCount.toString()
                // The badge is hidden for zero, so only conversations with unread messages show a
                // count.
                visibility = if (row.unreadCount > 0) View.VISIBLE else View.GONE
            }
            holder.itemView.setOnClickListener {
                startActivity(navigationIntents.createMessagingIntent(row.contactId, it.context))
            }
        }
    }
}
