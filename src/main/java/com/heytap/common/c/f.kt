package com.heytap.common.c

typealias f = com.heytap.common.event.EventSource
