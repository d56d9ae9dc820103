package com.heytap.httpdns.domainUnit

import com.heytap.httpdns.HttpDnsDao
import com.heytap.httpdns.env.DnsSettings
import com.heytap.httpdns.env.Environment
import com.heytap.nearx.taphttp.statitics.HttpStatHelper

/** Routing units (dn-unit sets) of hosts; a host outside any unit is in the default set, never sent as TAP-SET. */
class DomainUnitManager(settings: DnsSettings, env: Environment, dao: HttpDnsDao, statHelper: HttpStatHelper?) {
    companion object {
        /**
         * Every host outside a unit maps to this same default set name.
         */
        @JvmStatic
        fun getDefaultDnSet() = ""
    }
}
