package com.dralevel.common.broker.client.dto;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Builder;
import lombok.Value;

/**
 * Stand-in for the maker's message-broker client, which no registry serves: a request, with the
 * topic that its response is expected on.
 */
@Value
@Builder
public class RequestMessage {
    String id;
    String responseTopic;
    String type;
    JsonNode body;
}
