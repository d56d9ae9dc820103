/*
 * Holds a fixed key list and its creation time, and checks whether a caller's key list is covered
 * by it. As a side effect it removes keys it already holds from the caller's list, so that only
 * new keys remain.
 */
package com.heytap.nearx.tangramconfig.task

import java.util.concurrent.CopyOnWriteArrayList

internal class KeyListMatcher(
    private val keys: List<String> = CopyOnWriteArrayList(),
) {
    val createdAt: Long = System.currentTimeMillis()

    fun covers(list: CopyOnWriteArrayList<String>): Boolean {
        val matchSize = keys.size
        val targetSize = list.size
        if (matchSize == targetSize) {
            for (i in keys.indices) {
                if (!list.contains(keys[i])) return false
            }
            return true
        }
        // Example: keys [a,b] and list [a,b,c] remove a and b, leave [c], and return false.
        if (list.containsAll(keys)) { //找到子集
            list.removeAll(keys.toSet())
            return list.size == 0 //目标显然包含全部子集，并且目标在移除全部子集后为0，则意味着目标与本子集相等
        }
        if (keys.containsAll(list)) { //目标为子集
            return true
        }
        //查找本级与目标的交集，本级提出交集后为0,则意味着本级完全属于目标的子集
        //从目标中移除本级已有的部分，只留下新增的
        val subList = list.intersect(keys.toSet())
        if (subList.isNotEmpty()) list.removeAll(subList)
        return false
    }
}
