package com.bradetec.mtstorage.impl;

import java.io.IOException;

/**
 * Indicates that recovery was interrupted. Since this is an IOException, it must be
 * checked for in code that catches general IO exceptions.
 */
final class RecoveryInterruptException extends IOException {
}
