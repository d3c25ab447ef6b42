package serializer;

import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * Serializer features of JsonHelper, each one of fastjson's.
 */
public enum JsonFeature {
    WriteClassName(SerializerFeature.WriteClassName);

    public final SerializerFeature feature;

    JsonFeature(SerializerFeature feature) {
        this.feature = feature;
    }
}
