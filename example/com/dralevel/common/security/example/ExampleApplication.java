/*
 * Runs a Spring Boot service that both issues and checks RSA-signed JWTs with one key pair held in
 * memory. The broker bean answers "request.public.key" requests with the Base64 public key, and it
 * sends each answer to the response topic that the request names. The AmqpPublicKeyProvider
 * registered on that broker receives the key. The JwtAuthenticationFilter then checks bearer
 * tokens against the key the provider holds. /token is open and signs a one-hour token with the
 * private key, while /me needs an authenticated user and reads the user that the filter placed in
 * CurrentUserContext.
 */
package com.dralevel.common.security.example;

import com.dralevel.common.broker.client.MessageBrokerSender;
import com.dralevel.common.broker.client.dto.ResponseMessage;
import com.dralevel.common.exception.AuthenticationException;
import com.dralevel.common.json.mapper.JsonHelper;
import com.dralevel.common.security.authentication.spring.AmqpPublicKeyProvider;
import com.dralevel.common.security.authentication.spring.JwtAuthenticationFilter;
import com.dralevel.common.security.authentication.spring.PublicKeyProvider;
import com.dralevel.common.security.context.CurrentUserContext;
import com.dralevel.common.security.impl.token.jwt.JwtTokenGenerationParams;
import com.dralevel.common.security.impl.token.jwt.JwtTokenGenerator;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Example service that runs the library in its host: it plays the auth service on the stand-in broker
 * (answering public key requests and issuing tokens at /token) and shows the current user at /me.
 */
@SpringBootApplication
@RestController
public class ExampleApplication {
    /**
     * A new pair is generated for each instance, so a token signed before a restart no longer
     * verifies after it, just as a token from another key fails in the filter test.
     */
    private final KeyPair keyPair = generateKeyPair();

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @SneakyThrows
    private static KeyPair generateKeyPair() {
        var generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    @Bean
    MessageBrokerSender messageBrokerSender() {
        var broker = new MessageBrokerSender();
        // getEncoded on an RSA public key gives its X.509 SubjectPublicKeyInfo bytes, and Base64
        // turns them into text that fits the "key" field of a JSON body.
        var key = Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
        // The reply type must be PUBLIC_KEY_RESPONSE, because the provider test shows that replies
        // of other types leave the key empty.
        broker.listen("request.public.key", request -> broker.send(ResponseMessage.builder()
                .type("PUBLIC_KEY_RESPONSE")
                .body(JsonHelper.MAPPER.valueToTree(Map.of("key", key)))
                .build(), request.getResponseTopic()));
        return broker;
    }

    @Bean
    AmqpPublicKeyProvider publicKeyProvider(MessageBrokerSender broker) {
        var provider = new AmqpPublicKeyProvider("example", broker);
        // Registering hands the provider's handler to the broker, which is how the broker can
        // deliver the key response to it.
        broker.register(provider);
        return provider;
    }

    @Bean
    SecurityFilterChain securityFilterChain(HttpSecurity http, PublicKeyProvider publicKeyProvider) throws Exception {
        // /token is reachable without a token, and every other path needs the authentication set
        // by the JWT filter, which runs ahead of Spring's username/password filter.
        return http.csrf().disable()
                .authorizeRequests(requests -> requests.antMatchers("/token").permitAll().anyRequest().authenticated())
                .addFilterBefore(new JwtAuthenticationFilter(publicKeyProvider), UsernamePasswordAuthenticationFilter.class)
                .build();
    }

    @GetMapping("/token")
    String token(@RequestParam String username, @RequestParam long userId, @RequestParam List<String> permissions) {
        var now = new Date();
        // The expiry is the issue time plus 3,600,000 ms, which is one hour. The claims carry
        // userId and permissions, and the filter test shows that a token without permissions
        // leaves the request unauthenticated.
        var params = new JwtTokenGenerationParams(username, now, new Date(now.getTime() + 3_600_000),
                Map.of("userId", userId, "permissions", permissions));
        return new JwtTokenGenerator(JwtTokenGenerationParams.Algorithm.RSA256, keyPair.getPrivate()).generate(params);
    }

    @GetMapping("/me")
    Map<String, Object> me() throws AuthenticationException {
        // Throws AuthenticationException with "Request is unauthenticated" when no user is set.
        var user = CurrentUserContext.getOrThrow();
        // Flattens the permissions of every role into strings, so a token with read and write
        // yields ["read","write"].
        var permissions = user.roles().stream()
                .flatMap(role -> role.permissions().stream())
                .map(Object::toString)
                .collect(Collectors.toList());
        // Map.of throws NullPointerException for a null value, so a null locale, ip or attributes
        // makes this call fail.
        return Map.of("id", user.id(), "username", user.username(), "locale", user.locale(), "ip", user.ip(),
                "attributes", user.attributes(), "permissions", permissions);
    }
}
