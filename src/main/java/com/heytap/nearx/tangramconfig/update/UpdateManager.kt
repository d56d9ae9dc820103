package com.heytap.nearx.tangramconfig.update

typealias UpdateManager = com.heytap.nearx.tangramconfig.helper.KitHelper
