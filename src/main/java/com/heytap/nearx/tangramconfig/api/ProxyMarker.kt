package com.heytap.nearx.tangramconfig.api

/** Service interfaces extending this are served by the built-in ProxyService. */
interface ProxyMarker
