package com.dralevel.common.broker.client.core.uni;

/**
 * Stand-in for the maker's message-broker client, which no registry serves: a component that
 * hands the broker its handler.
 */
public interface UnifiedMessageHandler {
    UnifiedHandler getHandler();
}
