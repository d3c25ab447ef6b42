package com.unity3d.services.core.di

import kotlin.reflect.KClass

// Stand-in for Unity Ads' service key: a service's name and class.
data class ServiceKey(val named: String, val instanceClass: KClass<*>)
