package com.dralevel.common.broker.client;

import com.dralevel.common.broker.client.core.uni.UnifiedHandler;
import com.dralevel.common.broker.client.core.uni.UnifiedMessageHandler;
import com.dralevel.common.broker.client.dto.RequestMessage;
import com.dralevel.common.broker.client.dto.ResponseMessage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Stand-in for the maker's message-broker client, which no registry serves. The broker server is
 * not rebuilt: messages are routed inside one JVM. Each listener on a request topic receives the
 * RequestMessages sent there; each registered handler receives the ResponseMessages sent to a topic
 * that its queue subscriptions bind.
 */
public class MessageBrokerSender {
    private final Map<String, List<Consumer<RequestMessage>>> requestListeners = new ConcurrentHashMap<>();
    private final List<UnifiedHandler> handlers = new CopyOnWriteArrayList<>();

    public void register(UnifiedMessageHandler messageHandler) {
        handlers.add(messageHandler.getHandler());
    }

    public void listen(String topic, Consumer<RequestMessage> listener) {
        requestListeners.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void send(RequestMessage message, String topic) {
        requestListeners.getOrDefault(topic, List.of()).forEach(listener -> listener.accept(message));
    }

    public void send(ResponseMessage message, String topic) {
        handlers.forEach(handler -> handler.handle(this, message, topic));
    }
}
