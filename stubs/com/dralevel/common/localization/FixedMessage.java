package com.dralevel.common.localization;

import lombok.Value;

/**
 * Stand-in for the maker's localization module, which no registry serves: a message that is its own text.
 */
@Value
public class FixedMessage {
    String text;
}
