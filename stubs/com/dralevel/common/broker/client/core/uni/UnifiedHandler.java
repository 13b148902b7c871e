package com.dralevel.common.broker.client.core.uni;

import com.dralevel.common.broker.client.MessageBrokerSender;
import com.dralevel.common.broker.client.dto.ResponseMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;

/**
 * Stand-in for the maker's message-broker client, which no registry serves: response handlers
 * over the queues they subscribe.
 */
@RequiredArgsConstructor
public class UnifiedHandler {
    private final List<QueueSubscription> subscriptions;
    private final List<ResponseHandler<?>> responseHandlers;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Passes the message to each response handler whose class and type predicate accept it, when a
     * subscription binds the topic.
     */
    public void handle(MessageBrokerSender sender, ResponseMessage message, String topic) {
        if (subscriptions.stream().anyMatch(subscription -> subscription.getTopics().contains(topic))) {
            responseHandlers.forEach(handler -> handler.accept(sender, message));
        }
    }

    @RequiredArgsConstructor
    private static class ResponseHandler<T extends ResponseMessage> {
        private final Class<T> messageClass;
        private final BiConsumer<MessageBrokerSender, T> handler;
        private final Predicate<Object> typePredicate;

        void accept(MessageBrokerSender sender, ResponseMessage message) {
            if (messageClass.isInstance(message) && typePredicate.test(message.getType())) {
                handler.accept(sender, messageClass.cast(message));
            }
        }
    }

    public static class Builder {
        private final List<QueueSubscription> subscriptions = new ArrayList<>();
        private final List<ResponseHandler<?>> responseHandlers = new ArrayList<>();

        public Builder addResponseQueueSubscription(QueueSubscription subscription) {
            subscriptions.add(subscription);
            return this;
        }

        public <T extends ResponseMessage> Builder addResponseHandler(Class<T> messageClass,
                                                                      BiConsumer<MessageBrokerSender, T> handler,
                                                                      Predicate<Object> typePredicate) {
            responseHandlers.add(new ResponseHandler<>(messageClass, handler, typePredicate));
            return this;
        }

        public UnifiedHandler build() {
            return new UnifiedHandler(List.copyOf(subscriptions), List.copyOf(responseHandlers));
        }
    }
}
