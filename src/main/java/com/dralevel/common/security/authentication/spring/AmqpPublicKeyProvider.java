/*
 * Obtains an RSA public key over a message broker and serves it through getPublicKey. After
 * construction a single-thread scheduler sends a PUBLIC_KEY_REQUEST every 30 seconds that names a
 * service-specific response topic. getHandler subscribes a queue to that topic and routes
 * PUBLIC_KEY_RESPONSE messages to handlePublicKeyResponse. That method decodes the Base64 X.509
 * key, shuts the scheduler down and stores the key in a volatile field. Until the first response
 * is handled, getPublicKey returns empty.
 */
package com.dralevel.common.security.authentication.spring;

import com.dralevel.common.broker.client.MessageBrokerSender;
import com.dralevel.common.broker.client.core.uni.QueueSubscription;
import com.dralevel.common.broker.client.core.uni.UnifiedHandler;
import com.dralevel.common.broker.client.core.uni.UnifiedMessageHandler;
import com.dralevel.common.broker.client.dto.RequestMessage;
import com.dralevel.common.broker.client.dto.ResponseMessage;
import com.dralevel.common.entities.DataRequestOptions;
import com.dralevel.common.json.mapper.JsonHelper;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmqpPublicKeyProvider implements UnifiedMessageHandler, PublicKeyProvider {
    private static final Logger log = LoggerFactory.getLogger(AmqpPublicKeyProvider.class);

    /**
     * Written by the response handler and read by getPublicKey on other threads; volatile makes
     * the latest write visible without locking, and null means no key yet.
     */
    private volatile PublicKey publicKey;
    private final ScheduledExecutorService keyRequestExecutor = Executors.newSingleThreadScheduledExecutor();
    private final MessageBrokerSender messageBrokerSender;
    private final String responseTopic;
    private final String serviceName;

    public AmqpPublicKeyProvider(String serviceName, MessageBrokerSender messageBrokerSender) {
        // The request's responseTopic and the subscription in getHandler both use this name, so
        // responses come back to this service's queue; for serviceName "orders" it is
        // public.key.response.orders.
        this.responseTopic = "public.key.response." + serviceName;
        this.messageBrokerSender = messageBrokerSender;
        this.serviceName = serviceName;
    }

    // Repeats the key request every 30 seconds until a response arrives.
    @PostConstruct
    void request() {
        // An initial delay of 0 sends the first request as soon as the bean is initialised.
        keyRequestExecutor.scheduleAtFixedRate(this::requestPublicKey, 0L, 30, TimeUnit.SECONDS);
    }

    @SneakyThrows
    private void handlePublicKeyResponse(MessageBrokerSender sender, ResponseMessage message) {
        // Expects a "key" text field holding the Base64 of an X.509 encoded key; a body without
        // that field fails here, before the scheduler is stopped.
        String key = message.getBody().get("key").asText();
        byte[] byteKey = Base64.getDecoder().decode(key);

        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(byteKey);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        PublicKey publicKey = kf.generatePublic(keySpec);
        // shutdown stops further periodic runs; a later response finds the executor already shut
        // down and only replaces the stored key.
        if (!keyRequestExecutor.isShutdown()) {
            keyRequestExecutor.shutdown();
        }
        this.publicKey = publicKey;
        log.info("jwt public key acquired");
    }

    public UnifiedHandler getHandler() {
        // Accepts only messages whose type equals PUBLIC_KEY_RESPONSE, ignoring case; the type is
        // cast to String, so a non-string type makes the cast throw.
        return UnifiedHandler.builder()
                .addResponseQueueSubscription(
                        QueueSubscription.builder("public.key.response.queue." + serviceName, List.of(responseTopic))
                                .build()
                ).addResponseHandler(
                        ResponseMessage.class,
                        this::handlePublicKeyResponse,
                        type -> "PUBLIC_KEY_RESPONSE".equalsIgnoreCase((String) type)
                )
                .build();
    }

    private void requestPublicKey() {
        // Each request gets a fresh id, and its body is the JSON string "basic".
        RequestMessage requestMessage = RequestMessage.builder()
                .id(String.valueOf(DataRequestOptions.generateID()))
                .responseTopic(responseTopic)
                .type("PUBLIC_KEY_REQUEST")
                .body(JsonHelper.MAPPER.valueToTree("basic"))
                .build();

        // A thrown exception would cancel the schedule, so a failed send only waits for the next run.
        try {
            messageBrokerSender.send(requestMessage, "request.public.key");
        } catch (RuntimeException e) {
            log.warn("jwt public key request failed", e);
        }
    }

    @Override
    public Optional<PublicKey> getPublicKey() {
        return Optional.ofNullable(publicKey);
    }

    @PreDestroy
    public void preDestroy() {
        // Stops the request schedule on bean destruction if no key ever arrived; shutting down an
        // executor that is already shut down has no further effect.
        keyRequestExecutor.shutdown();
    }
}
