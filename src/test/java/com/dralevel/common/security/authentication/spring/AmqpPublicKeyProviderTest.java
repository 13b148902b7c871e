/*
 * Tests AmqpPublicKeyProvider over a MessageBrokerSender. Each test registers the provider before
 * it runs and calls preDestroy after it. The first test checks two things: only
 * PUBLIC_KEY_RESPONSE replies set the key, and the request carries the expected type and response
 * topic. The second test checks that a first send that throws is followed by another request,
 * which gets answered.
 */
package com.dralevel.common.security.authentication.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralevel.common.broker.client.MessageBrokerSender;
import com.dralevel.common.broker.client.dto.RequestMessage;
import com.dralevel.common.broker.client.dto.ResponseMessage;
import com.dralevel.common.json.mapper.JsonHelper;

import java.security.PublicKey;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AmqpPublicKeyProviderTest {
    /**
     * The response topic expected from a provider named "test", as the assertion below checks.
     */
    private static final String RESPONSE_TOPIC = "public.key.response.test";
    private final MessageBrokerSender broker = new MessageBrokerSender();
    private final AmqpPublicKeyProvider provider = new AmqpPublicKeyProvider("test", broker);
    /**
     * Reuses the RSA helper from the filter test, so each test instance gets a fresh 2048-bit key.
     */
    private final PublicKey key = JwtAuthenticationFilterTest.rsaKeyPair().getPublic();

    /**
     * Builds a reply whose body is {"key": Base64 of the X.509 encoding}, which is the shape the
     * example application sends. The type argument lets a test send a wrong type.
     */
    private static ResponseMessage keyResponse(String type, PublicKey key) {
        var body = Map.of("key", Base64.getEncoder().encodeToString(key.getEncoded()));
        return ResponseMessage.builder().type(type).body(JsonHelper.MAPPER.valueToTree(body)).build();
    }

    @BeforeEach
    void register() {
        broker.register(provider);
    }

    @AfterEach
    void destroy() {
        provider.preDestroy();
    }

    @Test
    void takesKeyFromResponse() throws Exception {
        // Sent before any request was made: a reply of another type must leave the key empty.
        broker.send(keyResponse("OTHER", key), RESPONSE_TOPIC);
        assertTrue(provider.getPublicKey().isEmpty(), "other types are ignored");

        var request = new CompletableFuture<RequestMessage>();
        // The listener sends the key reply before it completes the future, so once the request has
        // been seen the reply has already been sent.
        broker.listen("request.public.key", message -> {
            broker.send(keyResponse("PUBLIC_KEY_RESPONSE", key), message.getResponseTopic());
            request.complete(message);
        });
        provider.request();
        // The 5-second timeout fails the test instead of hanging it when no request arrives.
        assertEquals("PUBLIC_KEY_REQUEST", request.get(5, TimeUnit.SECONDS).getType());
        assertEquals(RESPONSE_TOPIC, request.get().getResponseTopic());
        assertEquals(key, provider.getPublicKey().orElseThrow());
    }

    @Test
    void requestsAgainAfterFailedSend() throws Exception {
        var sends = new AtomicInteger();
        var answered = new CompletableFuture<Void>();
        broker.listen("request.public.key", message -> {
            // The first request throws as a broker failure would, and only the second one is
            // answered.
            if (sends.incrementAndGet() == 1) {
                throw new IllegalStateException("broker unavailable");
            }
            broker.send(keyResponse("PUBLIC_KEY_RESPONSE", key), message.getResponseTopic());
            answered.complete(null);
        });
        provider.request();
        // Waits up to 40 seconds, so the provider's repeated request must come within that time.
        answered.get(40, TimeUnit.SECONDS);
        assertEquals(key, provider.getPublicKey().orElseThrow());
    }
}
