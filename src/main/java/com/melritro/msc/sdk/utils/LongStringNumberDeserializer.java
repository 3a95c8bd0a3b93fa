/*
 * Jackson deserializer for Long fields that accepts both JSON numbers and numeric strings.
 */
package com.melritro.msc.sdk.utils;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

public class LongStringNumberDeserializer extends StdDeserializer<Long> {
    public LongStringNumberDeserializer() {
        this(null);
    }

    public LongStringNumberDeserializer(Class<?> vc) {
        super(vc);
    }

    @Override
    public Long deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JacksonException {
        // getValueAsLong turns a numeric string such as "42" into 42 and returns 0 for text it
        // cannot parse, instead of failing.
        return jsonParser.getValueAsLong();
    }
}
