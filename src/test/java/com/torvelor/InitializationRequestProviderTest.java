package com.torvelor;

import static org.junit.Assert.assertSame;

import com.unity3d.ads.core.domain.AndroidGetInitializationRequest;
import com.unity3d.ads.core.domain.GetInitializationRequestPayload;
import com.unity3d.ads.core.domain.GetUniversalRequestForPayLoad;
import com.unity3d.services.core.di.InitializationRequestProvider;
import com.unity3d.services.core.di.ServiceKey;
import com.unity3d.services.core.di.ServicesRegistry;

import kotlin.jvm.JvmClassMappingKt;

import org.junit.Test;

public class InitializationRequestProviderTest {
    @Test
    public void requestIsBuiltFromTheRegisteredServices() {
        GetInitializationRequestPayload payload = new GetInitializationRequestPayload() { };
        GetUniversalRequestForPayLoad universal = new GetUniversalRequestForPayLoad() { };
        ServicesRegistry registry = new ServicesRegistry();
        // ServiceKey is a data class, so any key built from the same name and Kotlin class is
        // equal to this one and finds this entry. The Java class has to be turned into a KClass to
        // build the key.
        registry.registerService(new ServiceKey("", JvmClassMappingKt.getKotlinClass(GetInitializationRequestPayload.class)), payload);
        registry.registerService(new ServiceKey("", JvmClassMappingKt.getKotlinClass(GetUniversalRequestForPayLoad.class)), universal);

        // The cast throws ClassCastException if invoke returns anything other than
        // AndroidGetInitializationRequest.
        AndroidGetInitializationRequest request = (AndroidGetInitializationRequest) new InitializationRequestProvider(registry).invoke();

        // assertSame checks identity, so a fresh or copied use case would fail here.
        assertSame(payload, request.getGetInitializationRequestPayload());
        assertSame(universal, request.getGetUniversalRequestForPayLoad());
    }
}
