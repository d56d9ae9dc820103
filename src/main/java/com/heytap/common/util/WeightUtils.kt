package com.heytap.common.util

import java.util.concurrent.ThreadLocalRandom
import okhttp3.httpdns.IpInfo

object WeightUtils {
    /**
     * Reorders [list] in place: each position is drawn from the remaining items with probability
     * proportional to their weight. Items of weight <= 0 keep their order at the end.
     */
    @JvmStatic
    fun randomWeight(list: MutableList<IpInfo>, weightOf: (String) -> Int) {
        for (pos in list.indices) {
            val weights = (pos until list.size).map { maxOf(weightOf(list[it].ip), 0) }
            val total = weights.sum()
            if (total == 0) return
            var r = ThreadLocalRandom.current().nextInt(total)
            val pick = pos + weights.indexOfFirst { r -= it; r < 0 }
            list.add(pos, list.removeAt(pick))
        }
    }
}
