package com.dralevel.common.security.authentication.spring;

import java.util.Locale;
import java.util.Map;

import lombok.Value;

/**
 * Request details of the authenticated user: client ip, locale and extra attributes.
 */
@Value
public class UserDetails {
    String ip;
    Locale locale;
    Map<String, String> attributes;
}
