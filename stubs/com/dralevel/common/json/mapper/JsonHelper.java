package com.dralevel.common.json.mapper;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the maker's json module, which no registry serves: the shared Jackson mapper.
 */
public class JsonHelper {
    public static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonHelper() {
    }
}
