/*
 * Holds the scroll presenter's observable state: two flags starting false and the latest scroll
 * request, initially unset.
 */
package com.soltavia.csg4.modules.messaging.parameters

import androidx.lifecycle.MutableLiveData
import com.soltavia.csg4.modules.messaging.presenters.CsgMessagingScrollRequest

class CsgMessagingScrollParameters {
    val pastTop = MutableLiveData(false)
    val canFetchMore = MutableLiveData(false)
    val scrollRequest = MutableLiveData<CsgMessagingScrollRequest>()
}
