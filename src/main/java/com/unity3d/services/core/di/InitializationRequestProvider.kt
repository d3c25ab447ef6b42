/*
 * Acts as a factory function that, when invoked, assembles an AndroidGetInitializationRequest from
 * two dependencies looked up in the ServicesRegistry.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.domain.AndroidGetInitializationRequest
import com.unity3d.ads.core.domain.GetInitializationRequest
import com.unity3d.ads.core.domain.GetInitializationRequestPayload
import com.unity3d.ads.core.domain.GetUniversalRequestForPayLoad

// Builds the initialization request use case from services already in the registry.
internal class InitializationRequestProvider(
    private val registry: ServicesRegistry
) : () -> GetInitializationRequest {
    /**
     * Lookup happens at each call rather than at construction, so both services only need to be
     * registered before invoke runs.
     */
    override fun invoke(): GetInitializationRequest {
        // Each call constructs a new AndroidGetInitializationRequest instance.
        return AndroidGetInitializationRequest(
            registry.resolveService<GetInitializationRequestPayload>(
                ServiceKey("", GetInitializationRequestPayload::class)
            ),
            registry.resolveService<GetUniversalRequestForPayLoad>(
                ServiceKey("", GetUniversalRequestForPayLoad::class)
            )
        )
    }
}
