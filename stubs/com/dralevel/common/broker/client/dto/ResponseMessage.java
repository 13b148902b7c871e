package com.dralevel.common.broker.client.dto;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Builder;
import lombok.Value;

/**
 * Stand-in for the maker's message-broker client, which no registry serves: a typed response.
 */
@Value
@Builder
public class ResponseMessage {
    String type;
    JsonNode body;
}
