package com.dralevel.common.exception;

/**
 * Stand-in for the maker's exception module, which no registry serves: an unchecked service error.
 */
public class ServiceRuntimeException extends RuntimeException {
    public ServiceRuntimeException(String message) {
        super(message);
    }
}
