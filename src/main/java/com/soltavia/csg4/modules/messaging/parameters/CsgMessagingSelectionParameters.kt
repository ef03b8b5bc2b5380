package com.soltavia.csg4.modules.messaging.parameters

import androidx.lifecycle.MutableLiveData

/**
 * What the selection presenter shows: messages (string resource ids) and the selection bar's state.
 */
class CsgMessagingSelectionParameters {
    val errorMessage = MutableLiveData<Int>()
    val infoMessage = MutableLiveData<Int>()
    val actionButtonsVisible = MutableLiveData(false)
    val copyEnabled = MutableLiveData(false)
    val forwardEnabled = MutableLiveData(false)
    val exportEnabled = MutableLiveData(false)
    val selectionBarVisible = MutableLiveData(false)
}
