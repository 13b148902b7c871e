package com.dralevel.common.broker.client.core.uni;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * Stand-in for the maker's message-broker client, which no registry serves: a queue bound to topics.
 */
@Value
@Builder(builderMethodName = "hiddenBuilder")
public class QueueSubscription {
    String queueName;
    List<String> topics;

    public static QueueSubscriptionBuilder builder(String queueName, List<String> topics) {
        return hiddenBuilder().queueName(queueName).topics(topics);
    }
}
