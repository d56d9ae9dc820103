/*
 * Takes GSLB entries from a cloud-config observable and keeps only those whose value parses as
 * numbers. It then joins entries that share a URL and saves each result through the HttpDnsCore
 * header builder. setCloudConfigCtrl subscribes once per instance, and each emission runs
 * handleGslbCmd, which calls checkList and then mergeList. mergeList appends to the gslbValue of
 * the first entity kept for each URL, so it changes the caller's objects.
 */
package com.heytap.nearx.okhttp.extension.gslbconfig

import com.heytap.common.interfaces.HttpDnsApi
import com.heytap.httpdns.HttpDnsCore
import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.taphttp.core.HeyCenter
import java.util.concurrent.CopyOnWriteArrayList

class GslbLogic {

    /**
     * An empty group throws in toLong, so an empty gslbValue, "1;;2" or a trailing ";" drops the
     * whole entity. For example, "1,2;3" is kept and "1,a" is skipped.
     */
    fun checkList(gslbEntityList: List<GslbEntity>): List<GslbEntity> {
        val newGslbEntityList = mutableListOf<GslbEntity>()
        gslbEntityList.forEach { gslbEntity ->
            try {
                // every ";"-separated group must be a ","-separated list of numbers, otherwise the entity is skipped
                gslbEntity.gslbValue.split(";").forEach { group ->
                    group.split(",").forEach { value ->
                        value.toLong()
                    }
                }
                newGslbEntityList.add(gslbEntity)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return newGslbEntityList
    }


    fun handleGslbCmd(gslbEntityList: List<GslbEntity>, center: HeyCenter) {
        val list = mergeList(checkList(gslbEntityList))
        list.forEach {
            // The component is looked up again for every entity. If it is null, the entry is
            // skipped without saving.
            val httpDnsCore = center.getComponent(HttpDnsApi::class.java) as HttpDnsCore?
            val dataBuilder = httpDnsCore?.getHeaderBuilder()
                dataBuilder?.saveGslbResult(it.url, it.gslbValue)
        }
    }

    fun mergeList(gslbEntityList: List<GslbEntity>): List<GslbEntity> {
        // Entities are matched only by exact url. For example, [(a,"1"),(b,"2"),(a,"3")] becomes
        // [(a,"1;3"),(b,"2")].
        val mutableList = CopyOnWriteArrayList<GslbEntity>()
        gslbEntityList.forEach { entity ->
            if (mutableList.size == 0) {
                mutableList.add(entity)
            } else {
                var merged = false
                mutableList.forEach { kept ->
                    if (entity.url == kept.url) { //如果url相同，就把gslb值拼接为一个字符串
                        var gslbValue = kept.gslbValue
                        gslbValue += ";${entity.gslbValue}"
                        kept.gslbValue = gslbValue
                        merged = true
                    }
                }
                if (!merged) {
                    mutableList.add(entity)
                }
            }
        }
        return mutableList
    }

    @Volatile
    private var hasInit = false
    /**
     * The volatile flag is checked outside and inside the lock, so only the first call subscribes.
     * Later calls are ignored, even with a different cloudConfigCtrl or center.
     */
    fun setCloudConfigCtrl(cloudConfigCtrl: CloudConfigCtrl, center: HeyCenter) {
        if (!hasInit) {
            synchronized(this) {
                if (hasInit) {
                    return
                }
                hasInit = true
            }
            cloudConfigCtrl.create(GslbUpdate::class.java)
                    .getGslbOb()
                    .subscribe {
                        handleGslbCmd(it, center)
                    }
        }
    }
}
