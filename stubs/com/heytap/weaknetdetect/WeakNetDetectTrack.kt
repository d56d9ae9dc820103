// Stand-in for the weak-network diagnosis SDK's track callback (com.heytap.weaknetdetect).
package com.heytap.weaknetdetect

interface WeakNetDetectTrack {
    fun detectResultTrack(trackMap: MutableMap<String, Double>): Boolean
}
