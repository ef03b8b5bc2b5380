/*
 * Supplies the home screen's pager with a fixed list of fragments and their page titles, and
 * routes search queries to the fragment on the current page.
 */
package com.soltavia.csg4.modules.home

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.modules.call_history.CsgCallHistoryFragment
import com.soltavia.csg4.modules.contacts.CsgContactsFragment
import com.soltavia.csg4.modules.conversations.CsgConversationsFragment
import com.prireto.sc3.MainApplication

class CsgHomeAdapter(
        fm: FragmentManager,
        var fragments: List<Fragment>): FragmentPagerAdapter(fm) {

    override fun getCount() = fragments.size

    override fun getItem(position: Int) = fragments[position]

    /**
     * Titles depend only on position: 0 is chats, 1 is contacts, and any other position, such as 2
     * or 5, is calls.
     */
    override fun getPageTitle(position: Int): CharSequence {
        val context = MainApplication.getContext()

        return context.getString(when (position) {
            0 -> R.string.chats
            1 -> R.string.contacts
            else -> R.string.calls
        })
    }

    /**
     * Assumes the list order is conversations, contacts, then call history. A different order
     * throws ClassCastException, positions beyond 2 are ignored, and a null listener drops the
     * query.
     */
    fun dispatchSearchQuery(position: Int, query: String?) {
        when (position) {
            0 -> (fragments[position] as CsgConversationsFragment).searchListener?.invoke(query)
            1 -> (fragments[position] as CsgContactsFragment).searchListener?.invoke(query)
            2 -> (fragments[position] as CsgCallHistoryFragment).searchListener?.invoke(query)
        }
    }
}
