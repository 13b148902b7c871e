package com.dralevel.common.exception;

import com.dralevel.common.localization.FixedMessage;

/**
 * Stand-in for the maker's exception module, which no registry serves: a checked exception whose message is the
 * given text.
 */
public class AuthenticationException extends Exception {
    public AuthenticationException(FixedMessage message) {
        super(message.getText());
    }
}
