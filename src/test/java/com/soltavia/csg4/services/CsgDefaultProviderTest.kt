/*
 * Checks that every root-scope definition in the application, initial and logged Koin modules
 * resolves after the provider is initialized. Before initialization it stores the API URL, creates
 * the account database, writes the switch and vault URLs to private storage, and stores a PEM
 * public key for api, switch and vault. Definitions that need parameters take them from a map
 * keyed by primary type, and all others resolve with none.
 */
package com.soltavia.csg4.services

import com.prireto.sc3.trustmanagers.CertificateManagerImpl
import com.soltavia.csg4.modules.messaging.CsgMessagingListDataSource
import com.soltavia.csg4.modules.messaging.presenters.CsgAudioMessagingPresenter
import com.soltavia.csg4.modules.messaging.presenters.CsgMessagingScrollPresenter
import com.soltavia.csg4.modules.messaging.presenters.CsgMessagingSelectionPresenter
import com.soltavia.csg4.services.conversation.CsgConversation
import com.soltavia.csg4.services.database.DBManager
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import java.security.KeyPairGenerator
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CsgDefaultProviderTest {

    @Test
    fun everyDefinitionOfTheThreeModulesResolvesInTheStartedApp() {
        // The account as sign-in stores it: server URLs first, then the account's database.
        GlobalStorage.putString(GlobalKey.API_URL, "https://api.example/")
        DBManager.createDatabase("ann", "https://api.example/", "uid-ann")
        // Private storage is written only after createDatabase, because private settings need an
        // open account database.
        PrivateStorage.setString(PrivateKey.SWITCH_URL, "https://switch.example/")
        PrivateStorage.setString(PrivateKey.VAULT_URL, "https://vault.example/")
        // A fresh RSA public key is wrapped as PEM. The MIME Base64 encoder splits the key into
        // 76-character lines between the header and the footer.
        val key = KeyPairGenerator.getInstance("RSA").generateKeyPair().public
        val pem = "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(key.encoded) + "\n-----END PUBLIC KEY-----\n"
        // The same PEM is written under the API host for each of the three names.
        listOf("api", "switch", "vault").forEach { CertificateManagerImpl.getInstance().writeCertificate("api.example/", it, pem) }
        CsgProvider.instance.initialize()
        assertTrue(CsgProvider.instance.initialized)

        val context = RuntimeEnvironment.getApplication()
        // Only these four types get parameters, among them the value 1L, a context and
        // Dispatchers.Main.
        val parameters = mapOf(
            CsgMessagingListDataSource::class to parametersOf(1L),
            CsgMessagingScrollPresenter::class to parametersOf(CsgConversation(1L, 1L, 0), Dispatchers.Main),
            CsgAudioMessagingPresenter::class to parametersOf(1L, context),
            CsgMessagingSelectionPresenter::class to parametersOf(1L, context, Dispatchers.Main)
        )
        val koin = KoinContextHandler.get()
        // Each definition is fetched by its primary type and qualifier. assertNotNull puts the
        // type's name in its failure message.
        for (module in listOf(applicationModule, initialModule, loggedModule)) {
            for (definition in module.rootScope.definitions) {
                val instance = koin.get<Any>(definition.primaryType, definition.qualifier) {
                    parameters[definition.primaryType] ?: parametersOf()
                }
                assertNotNull(definition.primaryType.toString(), instance)
            }
        }
    }
}
