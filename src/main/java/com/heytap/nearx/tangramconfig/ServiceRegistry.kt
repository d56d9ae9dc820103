/*
 * Keeps one service object per class name in a concurrent map, so get returns whatever register
 * last stored under that class's name.
 */
package com.heytap.nearx.tangramconfig

import java.util.concurrent.ConcurrentHashMap

/**
 * 管理注册的服务的注册类
 */
class ServiceRegistry{
    private val services: MutableMap<String, Any> = ConcurrentHashMap()

    fun <T> get(serviceClass: Class<T>): T? {
        @Suppress("UNCHECKED_CAST")
        return services[serviceClass.name] as T?
    }

    fun <T> register(serviceClass: Class<T>,service: T?){
        // Null services are ignored, leaving any earlier entry in place.
        if (service == null) return
        require(serviceClass.isInstance(service)){
            "make sure you have correct service, current $service is not instance of $serviceClass"}
        val serviceName = serviceClass.name
        services[serviceName] = service

    }

}
