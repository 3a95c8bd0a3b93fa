/*
 * Supplies Retrofit's converter factories in a fixed order: the scalars factory first, then
 * Jackson bound to the given ObjectMapper.
 */
package com.melritro.msc.sdk.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Converter;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ConverterFactoryConfiguration {
    private ConverterFactoryConfiguration() {
        throw new IllegalStateException("Utility class");
    }

    public static List<Converter.Factory> converterFactories(ObjectMapper objectMapper) {
        List<Converter.Factory> converterFactories = new ArrayList<>();
        // Retrofit asks factories in list order, so scalars must come first to take String and
        // primitive bodies before Jackson, which accepts any type.
        converterFactories.add(ScalarsConverterFactory.create());
        converterFactories.add(JacksonConverterFactory.create(objectMapper));
        return converterFactories;
    }
}
