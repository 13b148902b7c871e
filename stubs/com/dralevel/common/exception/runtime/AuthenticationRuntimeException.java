package com.dralevel.common.exception.runtime;

import com.dralevel.common.exception.ServiceRuntimeException;
import com.dralevel.common.localization.FixedMessage;

/**
 * Stand-in for the maker's exception module, which no registry serves: an unchecked authentication failure whose
 * message is the given text.
 */
public class AuthenticationRuntimeException extends ServiceRuntimeException {
    public AuthenticationRuntimeException(FixedMessage message) {
        super(message.getText());
    }
}
