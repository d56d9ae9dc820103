package com.heytap.common.api

typealias Logger = com.heytap.common.Logger
