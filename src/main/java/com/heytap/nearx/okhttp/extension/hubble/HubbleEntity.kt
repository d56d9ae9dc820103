/*
 * Mutable holder of one route's call, connect, DNS and header statistics; every counter starts at
 * 0 and every text field empty.
 */
package com.heytap.nearx.okhttp.extension.hubble

/**
 * 一条线路(host + ip + isp + 网络类型 + method)的统计数据, 字段名即数据库列名
 */
class HubbleEntity {
    var key = ""
    var network_type = ""
    var isp = ""
    var method = ""
    var dest_ip = ""
    var host = ""
    /**
     * Counts are Int, while the *_tm fields are Long times.
     */
    var call_cnt = 0
    var call_suc_cnt = 0
    var call_300ms_cnt = 0
    var call_500ms_cnt = 0
    var call_1s_cnt = 0
    var call_3s_cnt = 0
    var call_tm = 0L
    var connect_cnt = 0
    var connect_suc_cnt = 0
    var connect_fail_cnt = 0
    var connect_300ms_cnt = 0
    var connect_500ms_cnt = 0
    var connect_1s_cnt = 0
    var connect_3s_cnt = 0
    var connect_session_cnt = 0
    var connect_tm = 0L
    var connect_max_tm = 0L
    /**
     * Like the maxima, the minimum times start at 0.
     */
    var connect_min_tm = 0L
    var dns_cnt = 0
    var dns_suc_cnt = 0
    var dns_fail_cnt = 0
    var dns_tm = 0L
    var dns_max_tm = 0L
    var dns_min_tm = 0L
    var header_cnt = 0
    var header_suc_cnt = 0
    var header_tm = 0L
}
