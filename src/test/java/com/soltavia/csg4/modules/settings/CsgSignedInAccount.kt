package com.soltavia.csg4.modules.settings

import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.database.DBManager
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage

/**
 * Test helper: puts the started app in the signed-in state, storing the account as
 * CsgAuthenticatorImpl.completeSignIn does (without the server round trip and the network parts of
 * startComponents), plus the alias list that nothing in the code stores yet.
 */
object CsgSignedInAccount {
    const val ALIAS = "ann@example.com"
    private const val API_URL = "https://127.0.0.1/"

    fun store() {
        if (DBManager.isOpen()) return
        GlobalStorage.putString(GlobalKey.USERNAME, ALIAS)
        GlobalStorage.putString(GlobalKey.API_URL, API_URL)
        DBManager.createDatabase(ALIAS, API_URL, "uid-ann")
        CsgProvider.instance.userCryptoDetails().save()
        PrivateStorage.setString(PrivateKey.USER_DID, "did-ann")
        PrivateStorage.setString(PrivateKey.USER_UID, "uid-ann")
        PrivateStorage.setString(PrivateKey.SWITCH_URL, "127.0.0.1:5061")
        PrivateStorage.setString(PrivateKey.VAULT_URL, API_URL)
        PrivateStorage.setString(PrivateKey.ALIAS_LIST, "[\"$ALIAS\"]")
        GlobalStorage.putBoolean(GlobalKey.IS_REGISTER_COMPLETE, true)
        CsgProvider.instance.initialize()
    }
}
