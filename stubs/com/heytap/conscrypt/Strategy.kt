// Stand-in for the Conscrypt fork's session-reuse strategy (com.heytap.conscrypt.Strategy); kept by ClientSessionContext.
package com.heytap.conscrypt

enum class Strategy { OPEN, GOOGLE_RECOMMEND }
