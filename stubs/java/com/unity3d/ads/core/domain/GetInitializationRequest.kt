package com.unity3d.ads.core.domain

// Stand-ins for Unity Ads' initialization request use cases.
interface GetInitializationRequest

interface GetInitializationRequestPayload

interface GetUniversalRequestForPayLoad

class AndroidGetInitializationRequest(
    val getInitializationRequestPayload: GetInitializationRequestPayload,
    val getUniversalRequestForPayLoad: GetUniversalRequestForPayLoad
) : GetInitializationRequest
