/*
 * IOException signalling a corrupt page, carrying only a message.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

final class CorruptPageException extends IOException {
    CorruptPageException(String str) {
        super(str);
    }
}
