/*
 * Tracks one Network each for WiFi, cellular and sub WiFi, and binds sockets to the one a request
 * names. At construction the singleton fills the three slots by scanning the networks that exist
 * at that moment. requestNetwork then adds an inner observer to the shared NetworkObserverGroup
 * and asks DualNetworkMonitor to register that type, while setWifiNetwork and its sibling setters
 * update the slots. Every checked lookup reads the network's capabilities again; if the network no
 * longer fits, it is reported lost through the observer group and treated as absent. A failed bind
 * marks that channel so suggestNetwork falls back to DEFAULT until a new network is set, a bind
 * succeeds, or the type is unregistered.
 */
package com.heytap.nearx.okhttp.extension.dual

import android.content.Context
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import com.heytap.common.a.NetworkType
import com.heytap.common.Logger
import com.heytap.nearx.okhttp3.Address
import java.lang.ref.WeakReference
import java.net.Socket

/**
 * 多通道（WiFi、蜂窝、副 WiFi）网络管理类.
 *
 */
class DualNetworkManager private constructor(
    val context: Context,
    private val networkObserverGroup: NetworkObserverGroup = NetworkObserverGroup(),
    private val networkMonitor: DualNetworkMonitor = DualNetworkMonitor(context, networkObserverGroup)
) {

    companion object {

        const val TAG = "DualNetworkManager"

        @Volatile
        private var sInstance: DualNetworkManager? = null

        /**
         * Double-checked locking on the volatile field builds one instance from the application
         * context, so no Activity is retained; calls after the first ignore their context
         * argument.
         */
        @JvmStatic
        fun getInstance(context: Context): DualNetworkManager {
            if (sInstance == null) {
                synchronized(DualNetworkManager::class.java) {
                    if (sInstance == null) {
                        sInstance =
                            DualNetworkManager(context.applicationContext)
                    }
                }
            }
            return sInstance!!
        }

        /**
         * Never creates the instance; returns null until getInstance has run at least once.
         */
        @JvmStatic
        fun tryGetInstance(): DualNetworkManager? {
            return sInstance
        }
    }

    /**
     * Last network stored for WiFi; it can be stale, which is why getNetwork checks it again
     * before use.
     */
    @Volatile
    internal var wifiNet: Network? = null

    @Volatile
    internal var cellularNet: Network? = null

    @Volatile
    internal var subWifiNet: Network? = null

    /**
     * A non-null value means cellular has been requested; it is created once per request cycle and
     * cleared by unregisterCellularNetwork, and resetCellularObserver uses it as its test.
     */
    @Volatile
    private var cellularObserver: InnerNetworkObserver? = null

    @Volatile
    private var wifiObserver: InnerNetworkObserver? = null

    @Volatile
    private var subWifiObserver: InnerNetworkObserver? = null

    @Volatile
    internal var logger: Logger? = null

    @Volatile
    private var dualConfig: IDualConfig? = null

    /**
     * Set when binding a socket to WiFi throws; while true, suggestNetwork turns a WiFi request
     * into DEFAULT.
     */
    @Volatile
    private var wifiBindFail = false

    @Volatile
    private var cellularBindFail = false

    @Volatile
    private var subWifiBindFail = false

    /**
     * Network binding needs Lollipop or later; on older systems the slots stay null, every lookup
     * yields null and bindSocket always returns DEFAULT.
     */
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            initNetwork(context)
        }
    }

    /**
     * Returns the stored network only if isSatisfied still accepts it for the type. For example, a
     * stored cellular network that is roaming on Android P or later fails the check, so
     * onLost(cellularNet, CELLULAR) is sent to the group and null is returned. The slot itself is
     * not cleared here, and the callback runs while this object's lock is held.
     */
    @Synchronized
    private fun getNetwork(type: NetworkType): Network? {
        var network: Network? = when (type) {
            NetworkType.WIFI -> {
                wifiNet
            }
            NetworkType.CELLULAR -> {
                cellularNet
            }
            NetworkType.SUB_WIFI -> {
                subWifiNet
            }
            else -> {
                // DEFAULT and any other type never map to a stored network.
                null
            }
        }
        //check network available
        if (isSatisfied(network, type)) {
            logger?.debug(TAG, "candidate is available")
        } else {
            // onLost is only fired when a network was actually stored, so repeated lookups on an
            // empty slot send no repeated loss events.
            when {
                NetworkType.CELLULAR == type && cellularNet != null -> innerCallOnLost(cellularNet, NetworkType.CELLULAR)
                NetworkType.WIFI == type && wifiNet != null -> innerCallOnLost(wifiNet, NetworkType.WIFI)
                NetworkType.SUB_WIFI == type && subWifiNet != null -> innerCallOnLost(
                    subWifiNet,
                    NetworkType.SUB_WIFI
                )
            }
            network = null
        }
        return network
    }

    /**
     * Each network goes to the first slot it fits, tested as WiFi, then cellular, then sub WiFi;
     * if several networks fit one slot, the last one in allNetworks wins.
     */
    private fun initNetwork(context: Context) {
        DualNetworkMonitor.getConnectivityManager(context)?.let { cm ->
            cm.allNetworks.forEach { n ->
                if (isSatisfied(n, NetworkType.WIFI)) {
                    wifiNet = n
                } else if (isSatisfied(n, NetworkType.CELLULAR)) {
                    cellularNet = n
                } else if (isSatisfied(n, NetworkType.SUB_WIFI)) {
                    subWifiNet = n
                }
            }
        }
    }

    private fun innerCallOnLost(network: Network?, type: NetworkType) {
        networkObserverGroup.onLost(network, type)
    }

    /**
     * A network fits a type only if it has the internet capability plus that type's marker: the
     * WiFi transport without capability 30 for WIFI, the cellular transport and, from Android P,
     * not-roaming for CELLULAR, and capability 30 for SUB_WIFI. A network with capability 30
     * therefore never counts as WIFI. The result is false when the network is null, on systems
     * older than Lollipop, or when there is no ConnectivityManager.
     */
    private fun isSatisfied(network: Network?, type: NetworkType): Boolean {
        var isAvailable = false
        if (network == null) {
            return false
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val cm = DualNetworkMonitor.getConnectivityManager(context)
                ?: return false
            val nc = cm.getNetworkCapabilities(network)
            var isWifiAvailable = false
            var isSubWifiAvailable = false
            var hasTransportCell = false
            var notRoaming = false // 只有cell 网络需要校验是否非漫游
            // Null capabilities, for example for a network that has already gone away, leave every
            // flag false, so the result is false.
            if (nc != null) {
                //check subwifi
                if (nc.hasCapability(30)) {
                    isSubWifiAvailable = true
                    logger?.debug(TAG, "subwifi is isSatisfied: $isSubWifiAvailable")
                } else {
                    isWifiAvailable = nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    logger?.debug(TAG, "wifi is isSatisfied: $isWifiAvailable")
                }
                hasTransportCell =
                    nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                val netAvailable = nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // 只有cell 网络需要校验是否非漫游
                    notRoaming =
                        nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
                } else {
                    notRoaming = true
                }
                // Roaming only matters for CELLULAR: a roaming WiFi network with internet still
                // passes, while a roaming cellular network fails.
                isAvailable = netAvailable && (notRoaming || type != NetworkType.CELLULAR)
            }
            // Combines the general availability with the marker for the requested type, so a
            // network that passes for WIFI still gives false when asked about SUB_WIFI.
            isAvailable = when (type) {
                NetworkType.WIFI -> isWifiAvailable && isAvailable
                NetworkType.CELLULAR -> hasTransportCell && isAvailable
                NetworkType.SUB_WIFI -> isSubWifiAvailable && isAvailable
                else -> false
            }
        }
        return isAvailable
    }

    /**
     * The observer is added only once, but the monitor registration runs on every call, so a
     * repeated request registers cellular with the monitor again; resetCellularObserver relies on
     * this.
     */
    @Synchronized
    private fun requestCellularNetwork() {
        if (cellularObserver == null) {
            cellularObserver = InnerNetworkObserver(WeakReference(this), NetworkType.CELLULAR)
            networkObserverGroup.addMainObserver(cellularObserver!!)
        }
        networkMonitor.registerNetwork(NetworkType.CELLULAR)
    }

    @Synchronized
    private fun requestSubWifiNetwork() {
        if (subWifiObserver == null) {
            subWifiObserver = InnerNetworkObserver(WeakReference(this), NetworkType.SUB_WIFI)
            networkObserverGroup.addMainObserver(subWifiObserver!!)
        }
        networkMonitor.registerNetwork(NetworkType.SUB_WIFI)
    }

    @Synchronized
    private fun requestWifiNetwork() {
        if (wifiObserver == null) {
            wifiObserver = InnerNetworkObserver(WeakReference(this), NetworkType.WIFI)
            networkObserverGroup.addMainObserver(wifiObserver!!)
        }
        networkMonitor.registerNetwork(NetworkType.WIFI)
    }

    /**
     * Returns DEFAULT when the requested network is missing or no longer fits, or when its last
     * bind failed. For example, a CELLULAR request with a valid network but cellularBindFail set
     * gives DEFAULT. The getNetwork call may itself fire onLost.
     */
    @Synchronized
    private fun suggestNetwork(type: NetworkType): NetworkType {
        var suggested = if (getNetwork(type) == null) NetworkType.DEFAULT else type
        if (suggested == NetworkType.CELLULAR && cellularBindFail ||
            suggested == NetworkType.WIFI && wifiBindFail ||
            suggested == NetworkType.SUB_WIFI && subWifiBindFail
        ) {
            suggested = NetworkType.DEFAULT
            logger?.debug(
                TAG,
                "request network $type fall back to default"
            )
        }
        return suggested
    }

    /**
     * Addresses that already use DEFAULT are left untouched; for any other address,
     * address.network is rewritten in place with the suggested channel.
     */
    private fun suggestNetwork(address: Address?) {
        if (address != null && address.network != NetworkType.DEFAULT) // 请求的通道不是默认通道时，检查指定的通道状态
        {
            address.network = suggestNetwork(address.network)
        }
    }

    /**
     * Clears every piece of cellular state, including the bind-failure flag, so a later
     * requestNetwork starts fresh.
     */
    @Synchronized
    private fun unregisterCellularNetwork() {
        networkMonitor.unregisterNetwork(NetworkType.CELLULAR)
        if (cellularObserver != null) {
            networkObserverGroup.removeMainObserver(cellularObserver!!)
        }
        cellularObserver = null
        cellularNet = null
        cellularBindFail = false
    }

    @Synchronized
    private fun unregisterSubWifiNetwork() {
        networkMonitor.unregisterNetwork(NetworkType.SUB_WIFI)
        if (subWifiObserver != null) {
            networkObserverGroup.removeMainObserver(subWifiObserver!!)
        }
        subWifiObserver = null
        subWifiNet = null
        subWifiBindFail = false
    }

    @Synchronized
    private fun unregisterWifiNetwork() {
        networkMonitor.unregisterNetwork(NetworkType.WIFI)
        if (wifiObserver != null) {
            networkObserverGroup.removeMainObserver(wifiObserver!!)
        }
        wifiObserver = null
        wifiNet = null
        wifiBindFail = false
    }

    /*
     * Bind socket to a specific Network, there will choose default network if having no network
     * specific.
     *
     * @param socket to be bound
     * @param declaredChannel declared channel
     * @return real corresponding channel
     */
    fun bindSocket(socket: Socket?, declaredChannel: NetworkType): NetworkType {
        // Returns the channel actually used: the declared channel when binding succeeds, and
        // DEFAULT when there is no usable network, when binding throws, or on systems older than
        // Lollipop. Declaring DEFAULT therefore leaves the socket unbound. This method holds no
        // lock between the lookup and the bind; only the flag updates are synchronized.
        var realChannel = NetworkType.DEFAULT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                logger?.debug(
                    TAG,
                    "expected bind network: $declaredChannel"
                )
                val bindNetwork = getNetwork(declaredChannel)
                if (bindNetwork != null) {
                    //bind socket
                    bindNetwork.bindSocket(socket)
                    // A successful bind clears that channel's failure flag, so suggestNetwork
                    // offers it again.
                    synchronized(this@DualNetworkManager) {
                        when {
                            declaredChannel == NetworkType.CELLULAR -> cellularBindFail =
                                false
                            declaredChannel == NetworkType.WIFI -> wifiBindFail = false
                            declaredChannel == NetworkType.SUB_WIFI -> subWifiBindFail =
                                false
                        }
                    }
                    realChannel = declaredChannel
                } else {
                    logger?.debug(
                        TAG,
                        "target network is null: $realChannel"
                    )
                    return NetworkType.DEFAULT
                }
                logger?.debug(
                    TAG,
                    "target network bind: $realChannel"
                )
            } catch (e: Throwable) {
                logger?.debug(TAG, "bind socket error: $e")
                synchronized(this@DualNetworkManager) {
                    when {
                        declaredChannel == NetworkType.CELLULAR -> cellularBindFail = true
                        declaredChannel == NetworkType.WIFI -> wifiBindFail = true
                        declaredChannel == NetworkType.SUB_WIFI -> subWifiBindFail =
                            true
                    }
                }
                return NetworkType.DEFAULT
            }
        }
        return realChannel
    }

    /**
     * With checkAvailable false this returns the cached slot without checking capabilities and
     * without firing onLost.
     */
    internal fun getCellularNetwork(checkAvailable: Boolean): Network? {
        return if (checkAvailable) getNetwork(NetworkType.CELLULAR) else cellularNet
    }

    internal fun getSubWifiNetwork(checkAvailable: Boolean): Network? {
        return if (checkAvailable) getNetwork(NetworkType.SUB_WIFI) else subWifiNet
    }

    internal fun getWifiNetwork(checkAvailable: Boolean): Network? {
        return if (checkAvailable) getNetwork(NetworkType.WIFI) else wifiNet
    }

    /**
     * check if the [Network] of [NetworkType.CELLULAR] is available
     *
     * @param shouldDoubleCheck if true, will check if [Network] available immediately, or just
     * return the result of from cache
     *
     * @return if the [Network] of [NetworkType.CELLULAR] is available
     */
    @JvmOverloads
    fun isCellularAvailable(shouldDoubleCheck: Boolean = false): Boolean {
        // The default reads only the cache; passing true runs the capability check, which may
        // report the network lost.
        return getCellularNetwork(shouldDoubleCheck) != null
    }

    /**
     * check if the [Network] of [NetworkType.SUB_WIFI] is available
     *
     * @param shouldDoubleCheck if true, will check if [Network] available immediately, or just
     * return the result of from cache
     *
     * @return if the [Network] of [NetworkType.SUB_WIFI] is available
     */
    @JvmOverloads
    fun isSubWifiAvailable(shouldDoubleCheck: Boolean = false): Boolean {
        return getSubWifiNetwork(shouldDoubleCheck) != null
    }

    /**
     * check if the [Network] of [NetworkType.WIFI] is available
     *
     * @param shouldDoubleCheck if true, will check if [Network] available immediately, or just
     * return the result of from cache
     *
     * @return if the [Network] of [NetworkType.WIFI] is available
     */
    @JvmOverloads
    fun isWifiAvailable(shouldDoubleCheck: Boolean = false): Boolean {
        return getWifiNetwork(shouldDoubleCheck) != null
    }

    /**
     * Register a [INetworkObserver] to receive [INetworkObserver.onAvailable] and [INetworkObserver.onLost]
     * call back.
     *
     * @param observer [INetworkObserver]
     */
    fun registerObserver(observer: INetworkObserver?) {
        logger?.debug(TAG, "registerObserver: ${observer?.type}")
        observer?.let {
            networkObserverGroup.addObserver(it)
        }
    }

    /**
     * DEFAULT and other types are ignored, so neither an observer nor a monitor registration is
     * created for them.
     */
    @Synchronized
    fun requestNetwork(type: NetworkType) {
        when (type) {
            NetworkType.WIFI -> requestWifiNetwork()
            NetworkType.CELLULAR -> requestCellularNetwork()
            NetworkType.SUB_WIFI -> requestSubWifiNetwork()
            else -> {
            }
        }
    }

    /**
     * Does nothing unless cellular was requested; otherwise it registers cellular with the monitor
     * again and reuses the existing observer instead of adding a second one.
     */
    @Synchronized
    internal fun resetCellularObserver() {
        logger?.debug(TAG, "resetCellularObserver")
        if (cellularObserver != null) {
            requestCellularNetwork()
        }
    }

    /**
     * A non-null network clears the bind-failure flag so the channel can be suggested again;
     * setting null leaves the flag as it is.
     */
    @Synchronized
    internal fun setCellularNetwork(network: Network?) {
        this.cellularNet = network
        if (network != null) {
            this.cellularBindFail = false
        }
    }

    fun setDualConfig(dualConfig: IDualConfig) {
        this.dualConfig = dualConfig
    }

    fun setLogger(logger: Logger) {
        this.logger = logger
    }

    /**
     * Same rule as setCellularNetwork, applied to the sub WiFi slot and its failure flag.
     */
    @Synchronized
    internal fun setSubWifiNetwork(network: Network?) {
        this.subWifiNet = network
        if (network != null) {
            this.subWifiBindFail = false
        }
    }

    @Synchronized
    internal fun setWifiNetwork(network: Network?) {
        this.wifiNet = network
        if (network != null) {
            this.wifiBindFail = false
        }
    }

    /**
     * Undoes requestNetwork for the given type; DEFAULT and other types are ignored.
     */
    @Synchronized
    fun unregisterNetwork(type: NetworkType) {
        when (type) {
            NetworkType.WIFI -> unregisterWifiNetwork()
            NetworkType.CELLULAR -> unregisterCellularNetwork()
            NetworkType.SUB_WIFI -> unregisterSubWifiNetwork()
            else -> {
            }
        }
    }

    /**
     * UnRegister a [INetworkObserver]
     *
     * @param observer [INetworkObserver]
     */
    fun unregisterObserver(observer: INetworkObserver?) {
        // A null observer is ignored; otherwise the observer is removed from the group's non-main
        // list, matching registerObserver.
        logger?.debug(TAG, "unregisterObserver: ${observer?.type}")
        observer?.let {
            networkObserverGroup.removeObserver(it)
        }
    }

    /**
     * UnRegister all the [INetworkObserver]
     */
    fun unregisterObservers() {
        networkObserverGroup.removeAll()
    }
}
