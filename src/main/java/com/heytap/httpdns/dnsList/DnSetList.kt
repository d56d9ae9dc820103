package com.heytap.httpdns.dnsList

import com.heytap.httpdns.HttpDnsDao
import com.heytap.httpdns.env.DnsSettings
import com.heytap.httpdns.env.Environment

/** The dn-unit sets of the hosts; HttpDnsCore keeps it but reads nothing from it. */
class DnSetList(settings: DnsSettings, env: Environment, dao: HttpDnsDao)
