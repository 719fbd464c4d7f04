package com.dalnonex.lib.json;

import java.io.EOFException;
import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON encoding and decoding over Jackson databind. Unknown properties are
 * ignored; untyped objects and arrays decode as LinkedHashMap and ArrayList.
 */
public class JsonCodec {

    /**
     * One shared mapper. It is configured only here, and Jackson's ObjectMapper may be shared
     * across threads once configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public String toJson(Object value) throws IOException {
        return MAPPER.writeValueAsString(value);
    }

    public <T> T fromJson(String json, Class<T> type) throws IOException {
        // Blank or whitespace-only input is rejected as EOFException before Jackson runs. A null
        // string throws NullPointerException.
        if (json.trim().length() == 0)
            throw new EOFException("No JSON content to decode");
        return MAPPER.readValue(json, type);
    }

    public <T> T decode(String json, Class<T> type) throws IOException {
        return fromJson(json, type);
    }

    public <T> T decode(byte[] json, Class<T> type) throws IOException {
        // Only zero-length arrays are caught here; whitespace-only bytes reach Jackson.
        if (json.length == 0)
            throw new EOFException("No JSON content to decode");
        return MAPPER.readValue(json, type);
    }
}
