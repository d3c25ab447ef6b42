package com.unity3d.services.core.di

// Stand-in for Unity Ads' service registry: services registered under their keys.
class ServicesRegistry {
    private val services = mutableMapOf<ServiceKey, Any>()

    fun registerService(key: ServiceKey, instance: Any) {
        services[key] = instance
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> resolveService(key: ServiceKey): T =
        services.getValue(key) as T
}
