package com.heytap.common.text

typealias StringUtil = com.heytap.common.util.StringUtil
