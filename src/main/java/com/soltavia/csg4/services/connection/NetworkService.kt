/*
 * Watches Android connectivity callbacks and calls ConnectionService.onNetworkChanged() when the
 * usable network changes. A network counts as usable when it has the internet and validated
 * capabilities and, from Android P on, is not suspended. isNetworkAvailable also requires a Wi-Fi
 * or cellular transport. Each callback stores the current Wi-Fi, cellular and usable flags in a
 * NetworkChangeDetector, and onCapabilitiesChanged compares fresh flags with the stored ones to
 * decide whether to notify. register() starts the callbacks, which go to a fresh instance with its
 * own detector. Most callbacks also log a detailed snapshot of the network.
 */
package com.soltavia.csg4.services.connection

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build.VERSION
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES
import com.prireto.sc3.logging.Logger
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Extends NetworkCallback so the system calls the on* methods below. The same class also serves as
 * a plain query object through isNetworkAvailable() and register().
 */
class NetworkService : ConnectivityManager.NetworkCallback(), KoinComponent {

    private val context by inject<Context>()
    private val connectionService by inject<ConnectionService>()

    /**
     * This is resolved at construction through the injected Context, so Koin must be able to
     * supply a Context before any NetworkService is built, including the ones register() creates.
     */
    private val connectivityManager: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Holds the last-seen flags for this instance only. Because register() hands the system a new
     * NetworkService, callbacks never update the detector of the instance that called register().
     */
    private val changeDetector: NetworkChangeDetector = NetworkChangeDetector()

    /**
     * Checks the currently active network, not one reported by a callback. A null active network,
     * missing capabilities or an Ethernet-only network all give false.
     */
    fun isNetworkAvailable(): Boolean {
        val activeNetwork = connectivityManager.activeNetwork
        return isNetworkUsable(activeNetwork)
                && (hasWifi(activeNetwork) || hasCellular(activeNetwork))
    }

    /**
     * Each call registers another callback instance, so repeated calls lead to repeated
     * onNetworkChanged() notifications for a single change.
     */
    fun register() {
        Logger.log(javaClass.simpleName, "Network service initialization, has network available: ${isNetworkAvailable()}")
        // A separate instance receives the callbacks
        if (VERSION.SDK_INT >= VERSION_CODES.N) {
            // From Android N on, callbacks follow whichever network the system treats as the
            // default.
            connectivityManager.registerDefaultNetworkCallback(NetworkService())
        } else {
            // Older versions use a request built with no added criteria, so callbacks report
            // networks that match that request rather than following the default network.
            val request = NetworkRequest.Builder()
                    .build()
            connectivityManager.registerNetworkCallback(request, NetworkService())
        }
    }

    /**
     * If the network is not yet validated when this fires, isUsable is false and nothing is
     * reported, but the flags are still stored. The later onCapabilitiesChanged that adds
     * validation then sees hadNetwork false and notifies.
     */
    override fun onAvailable(network: Network) {
        Logger.log(javaClass.simpleName, "${ANDROID_NETWORK_AVAILABLE}: $network")
        logNetworkDetails(network)
        val hasWifi = hasWifi(network)
        val hasCellular = hasCellular(network)
        val isUsable = isNetworkUsable(network)
        changeDetector.hadWifi = hasWifi
        changeDetector.hadCellular = hasCellular
        changeDetector.hadNetwork = isUsable
        // Only usable Wi-Fi or cellular networks notify here. An Ethernet-only or unvalidated
        // network is recorded but stays silent.
        if (isUsable && (hasWifi || hasCellular)) {
            connectionService.onNetworkChanged()
        }
    }

    /**
     * Blocked status is only logged; it changes neither the detector nor ConnectionService.
     */
    override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
        Logger.log(javaClass.simpleName, "${ANDROID_NETWORK_BLOCKED_STATUS_CHANGED}: $network $blocked")
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        Logger.log(javaClass.simpleName, "${ANDROID_NETWORK_CAPABILITIES_CHANGED}: $network")
        logNetworkDetails(network)

        // Capabilities are read again from the ConnectivityManager instead of using the
        // networkCapabilities argument. A null result counts as no VPN.
        val connection = connectivityManager.getNetworkCapabilities(network)
        val hasVpnCapability = connection?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ?: false
        val hasWifi = hasWifi(network)
        val hasCellular = hasCellular(network)
        val isUsable = isNetworkUsable(network)

        // True when either transport flag differs from the stored one. For example, wifi=true,
        // cellular=false becoming wifi=false, cellular=true.
        val hasNetworkChanged = (hasWifi != changeDetector.hadWifi) || (hasCellular != changeDetector.hadCellular)
        // True when usability flipped. For example, an unvalidated network stored as false
        // becoming validated and now true.
        val hadNetworkChanged = isUsable != changeDetector.hadNetwork
        changeDetector.hadWifi = hasWifi
        changeDetector.hadCellular = hasCellular
        changeDetector.hadNetwork = isUsable
        // A usability flip always notifies, while a transport change alone notifies only when a
        // VPN transport is present. Trace: stored wifi=true, cellular=false, usable=true, and now
        // VPN, wifi=false, cellular=true, usable=true. That gives hadNetworkChanged false,
        // hasNetworkChanged true and VPN true, so onNetworkChanged() runs. Without the VPN, the
        // same change is stored but not reported.
        if (hadNetworkChanged || (hasVpnCapability && hasNetworkChanged)) {
            connectionService.onNetworkChanged()
        }
    }

    /**
     * Only logs the snapshot. Link changes such as new addresses never notify ConnectionService.
     */
    override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
        Logger.log(javaClass.simpleName, "${ANDROID_NETWORK_LINK_PROPERTIES_CHANGED}: $network")
        logNetworkDetails(network)
    }

    /**
     * Only logged; the detector keeps its flags until a later callback changes them.
     */
    override fun onLosing(network: Network, maxMsToLive: Int) {
        Logger.log(javaClass.simpleName, "${ANDROID_NETWORK_CONNECTION_LOSING}: $network")
    }

    /**
     * Clears every stored flag and always notifies. As a result, the next onCapabilitiesChanged
     * that sees a usable network counts as a change.
     */
    override fun onLost(network: Network) {
        Logger.log(javaClass.simpleName, "${ANDROID_NETWORK_CONNECTION_LOST}: $network")
        changeDetector.hadWifi = false
        changeDetector.hadCellular = false
        changeDetector.hadNetwork = false
        connectionService.onNetworkChanged()
    }

    /**
     * Handled like a loss: all flags are cleared and ConnectionService is told unconditionally.
     */
    override fun onUnavailable() {
        Logger.log(javaClass.simpleName, ANDROID_NETWORK_CONNECTION_UNAVAILABLE)
        changeDetector.hadWifi = false
        changeDetector.hadCellular = false
        changeDetector.hadNetwork = false
        connectionService.onNetworkChanged()
    }

    /**
     * A null network, or one for which the ConnectivityManager returns no capabilities, yields
     * false. The cellular check below follows the same rules.
     */
    private fun hasWifi(network: Network?): Boolean {
        if (network == null) {
            return false
        }
        return connectivityManager.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: return false
    }

    private fun hasCellular(network: Network?): Boolean {
        if (network == null) {
            return false
        }
        return connectivityManager.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ?: return false
    }

    /**
     * Builds a multi-line report in a StringBuilder and writes it as one log entry. Either section
     * is skipped when the ConnectivityManager returns null for that network, and fields newer than
     * the running SDK level are left out.
     */
    private fun logNetworkDetails(network: Network?) = with(StringBuilder()) {
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        val linkProperties = connectivityManager.getLinkProperties(network)
        // Compares with the active network, so callbacks for a network that is not the default log
        // isActive: false.
        appendLine("$ANDROID_NETWORK_ACTIVE: ${connectivityManager.activeNetwork == network}")
        linkProperties?.let {
            appendLine("$ANDROID_NETWORK_INTERFACE_NAME: ${it.interfaceName}")
            appendLine("$ANDROID_NETWORK_ADDRESSES: ${it.linkAddresses.joinToString()}")
            if (SDK_INT >= VERSION_CODES.R) {
                appendLine("$ANDROID_NETWORK_DHCP_SERVER_ADDRESS: ${it.dhcpServerAddress}")
            }
            if (SDK_INT >= VERSION_CODES.R) {
                appendLine("$ANDROID_NETWORK_DNS_SERVER_ADDRESSES: ${it.dnsServers.joinToString()}")
            }
            if (SDK_INT >= VERSION_CODES.P) {
                appendLine("$ANDROID_NETWORK_PRIVATE_DNS_SERVER_NAME: ${it.privateDnsServerName}")
            }
            appendLine("$ANDROID_NETWORK_DOMAINS: ${it.domains}")
            if (SDK_INT >= VERSION_CODES.Q) {
                appendLine("$ANDROID_NETWORK_MTU: ${it.mtu}")
            }
        }
        capabilities?.let {
            val uploadBandWidth = it.linkUpstreamBandwidthKbps
            val downloadBandwidth = it.linkDownstreamBandwidthKbps
            appendLine("$ANDROID_NETWORK_UPLOAD_BAN_WIDTH: $uploadBandWidth")
            appendLine("$ANDROID_NETWORK_DOWNLOAD_BANDWIDTH: $downloadBandwidth")
            appendLine("$ANDROID_NETWORK_CAN_REACH_INTERNET: ${it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)}")
            appendLine("$ANDROID_NETWORK_HAS_INTERNET_CONNECTIVITY: ${it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)}")
            if (SDK_INT >= VERSION_CODES.P) {
                appendLine("$ANDROID_NETWORK_CAN_TRANSFER_DATA: ${it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)}")
            }
            // This line and the congestion line print the negation of a NOT_ capability, so true
            // means the network is a VPN or is congested.
            appendLine("$ANDROID_NETWORK_HAS_VPN_CAPABILITY: ${!it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)}")
            appendLine("$ANDROID_NETWORK_CAN_P2P: ${it.hasCapability(NetworkCapabilities.NET_CAPABILITY_WIFI_P2P)}")
            if (SDK_INT >= VERSION_CODES.P) {
                appendLine("$ANDROID_NETWORK_IS_CONGESTED: ${!it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED)}")
            }
            if (SDK_INT >= VERSION_CODES.Q) {
                appendLine("$ANDROID_NETWORK_SIGNAL_STRENGTH: ${it.signalStrength}")
            }
            appendLine("$ANDROID_NETWORK_IS_VPN_TRANSPORT: ${it.hasTransport(NetworkCapabilities.TRANSPORT_VPN)}")
            appendLine("$ANDROID_NETWORK_IS_WIFI_TRANSPORT: ${it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)}")
            appendLine("$ANDROID_NETWORK_IS_CELLULAR_TRANSPORT: ${it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)}")
            appendLine("$ANDROID_NETWORK_IS_ETHERNET_TRANSPORT: ${it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)}")
            appendLine("$ANDROID_NETWORK_IS_BLUETOOTH_TRANSPORT: ${it.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)}")
            if (SDK_INT >= VERSION_CODES.S) {
                appendLine("$ANDROID_NETWORK_IS_USB_TRANSPORT: ${it.hasTransport(NetworkCapabilities.TRANSPORT_USB)}")
            }
            if (SDK_INT >= VERSION_CODES.O_MR1) {
                appendLine("$ANDROID_NETWORK_IS_LO_WPAN_TRANSPORT: ${it.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN)}")
            }
            if (SDK_INT >= VERSION_CODES.O) {
                appendLine("$ANDROID_NETWORK_IS_WIFI_AWARE_TRANSPORT: ${it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)}")
            }
        }
        // Inside with(StringBuilder()), an unqualified javaClass or toString() resolves to the
        // builder. The tag is therefore taken from NetworkService::class explicitly, while
        // toString() yields the built text.
        Logger.log(NetworkService::class.java.simpleName, toString())
    }

    /**
     * All three conditions must hold. For example, a network with INTERNET but not yet VALIDATED
     * returns false.
     */
    private fun isNetworkUsable(network: Network?): Boolean {
        if (network == null) {
            return false
        }
        val capabilities: NetworkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        val hasCapabilityInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val hasCapabilityValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Before Android P, the not-suspended check is treated as passed.
        val hasCapabilityTransport = if (SDK_INT >= VERSION_CODES.P) capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED) else true
        return hasCapabilityInternet && hasCapabilityValidated && hasCapabilityTransport
    }

    /**
     * Every constant here is a label used only in log output, so editing one changes log text, not
     * behaviour.
     */
    companion object {

        private const val ANDROID_NETWORK_AVAILABLE = "Network available"
        private const val ANDROID_NETWORK_CONNECTION_LOST = "Network connection lost"
        private const val ANDROID_NETWORK_CONNECTION_LOSING = "Network connection losing"
        private const val ANDROID_NETWORK_LINK_PROPERTIES_CHANGED = "Network link properties changed"
        private const val ANDROID_NETWORK_BLOCKED_STATUS_CHANGED = "Network blocked status changed"
        private const val ANDROID_NETWORK_CAPABILITIES_CHANGED = "Network capabilities changed"
        private const val ANDROID_NETWORK_CONNECTION_UNAVAILABLE = "Network connection unavailable"
        private const val ANDROID_NETWORK_ACTIVE = "isActive"

        private const val ANDROID_NETWORK_INTERFACE_NAME = "interfaceName"
        private const val ANDROID_NETWORK_ADDRESSES = "addresses"
        private const val ANDROID_NETWORK_DHCP_SERVER_ADDRESS = "dhcpServerAddress"
        private const val ANDROID_NETWORK_DNS_SERVER_ADDRESSES = "dnsServerAddresses"
        private const val ANDROID_NETWORK_PRIVATE_DNS_SERVER_NAME = "privateDnsServerName"
        private const val ANDROID_NETWORK_DOMAINS = "domains"
        private const val ANDROID_NETWORK_MTU = "mtu"

        private const val ANDROID_NETWORK_UPLOAD_BAN_WIDTH = "uploadBanWidth"
        private const val ANDROID_NETWORK_DOWNLOAD_BANDWIDTH = "downloadBandwidth"
        private const val ANDROID_NETWORK_CAN_REACH_INTERNET = "canReachInternet"
        private const val ANDROID_NETWORK_HAS_INTERNET_CONNECTIVITY = "hasInternetConnectivity"
        private const val ANDROID_NETWORK_CAN_TRANSFER_DATA = "canTransferData"
        private const val ANDROID_NETWORK_HAS_VPN_CAPABILITY = "hasVpnCapability"
        private const val ANDROID_NETWORK_CAN_P2P = "canP2P"
        private const val ANDROID_NETWORK_IS_CONGESTED = "isCongested"
        private const val ANDROID_NETWORK_SIGNAL_STRENGTH = "signalStrength"

        private const val ANDROID_NETWORK_IS_VPN_TRANSPORT = "isVpnTransport"
        private const val ANDROID_NETWORK_IS_WIFI_TRANSPORT = "isWifiTransport"
        private const val ANDROID_NETWORK_IS_CELLULAR_TRANSPORT = "isCellularTransport"
        private const val ANDROID_NETWORK_IS_ETHERNET_TRANSPORT = "isEthernetTransport"
        private const val ANDROID_NETWORK_IS_BLUETOOTH_TRANSPORT = "isBluetoothTransport"
        private const val ANDROID_NETWORK_IS_USB_TRANSPORT = "isUsbTransport"
        private const val ANDROID_NETWORK_IS_LO_WPAN_TRANSPORT = "isLoWpanTransport"
        private const val ANDROID_NETWORK_IS_WIFI_AWARE_TRANSPORT = "isWifiAwareTransport"
    }
}
