package com.heytap.common.manager

typealias ProcessProperties = com.heytap.common.util.ProcessProperties
