package com.heytap.nearx.okhttp.extension.connection

import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.taphttp.core.HeyCenter

object ConnectionConfig {

    const val TCP : String = "tcp"
    const val QUIC : String = "quic"
    const val MUTI_RACE : String = "muti_race"

    const val NONE : String =  "none"

    /**
     * Connection module configuration file name
     */
    const val ConnectionsConfig : String =  "ConnectionsConfig"


    /**
     * get ip connection connect times
     *
     * @return connection connect times
     */
    fun ipConnectTimes(connectMode: String?, heyConfig: HeyConfig?): Int {
        var ipConnectTimes = 0
        HeyCenter.getService(ConnectionConfigLogic::class.java)?.apply {
            ipConnectTimes = this.ipConnectTimes(connectMode, heyConfig)
        }
        return ipConnectTimes
    }

    /**
     * get http connection strategy
     *
     * @return connection stragegy,support by： muti_race, tcp, quic
     * @return "none" not based on connection
     */
    fun protocol(host: String?, heyConfig: HeyConfig?): String {
        if (heyConfig?.context == null) {
            return NONE
        }
        HeyCenter.getService(ConnectionConfigLogic::class.java)?.apply {
            val entity = this.connectionEntity(heyConfig) ?: return NONE
            if (entity.enable == 0) { // connection switch
                return NONE
            } else {
                entity.inSpecifyHosts(host)?.apply {
                    return if (this.protocol.isNullOrEmpty()) {
                        entity.protocol
                    } else {
                        this.protocol
                    }
                }
                return  entity.protocol
            }
        }
        return NONE
    }
}
