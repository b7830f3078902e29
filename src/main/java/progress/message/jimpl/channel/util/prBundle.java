package progress.message.jimpl.channel.util;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

/** @exclude */
public class prBundle extends ProgressResources{

    /**
     * Returns the shared table itself, not a copy, so a caller that changes it changes it for
     * every lookup. Keys are matched by exact name through prAccessor.getString, spelling
     * included, so renaming a key breaks every caller that uses it.
     */
    public Object[][] getContents() {
        return contents;
    }

    // The array of strings: 
    static final Object[][] contents =
    {
        {"BLOCK_SIZE_INVALID",
        new TranslatableString(
                   "The block size must be a positive multiple of the fragment size",
                   "jimpl.channel",
                   72.0, "", true)},
        {"CHANNEL_ALEADY_ESTABLISHED",
        new TranslatableString(
                   "The channel is already established",
                   "jimpl.channel",
                   72.0, "", true)},
        {"CHANNEL_CANCELLED",
        new TranslatableString(
                   "The channel was cancelled",
                   "jimpl.channel",
                   72.0, "", true)},
        {"CHANNEL_CLOSE",
        new TranslatableString(
                   "The channel was closed before it was established",
                   "jimpl.channel",
                   72.0, "", true)},
        {"CHANNEL_CLOSED",
        new TranslatableString(
                   "The channel is closed",
                   "jimpl.channel",
                   72.0, "", true)},
        {"COMPLETE_CONNECT_ON_ACTIVE_CHANNEL",
        new TranslatableString(
                   "completeConnect called on an active channel",
                   "jimpl.channel",
                   72.0, "", true)},
        {"COMPLETE_CONNECT_ON_SENDER",
        new TranslatableString(
                   "completeConnect called on the sending side of a channel",
                   "jimpl.channel",
                   72.0, "", true)},
        {"FILE_IS_SAVING",
        new TranslatableString(
                   "The file is already being saved",
                   "jimpl.channel",
                   72.0, "", true)},
        {"FILE_VALUE_NULL",
        new TranslatableString(
                   "The file must not be null",
                   "jimpl.channel",
                   72.0, "", true)},
        {"ILLEGAL_COMMAND_ON_DISCONNECTED_CHANNEL",
        new TranslatableString(
                   "The operation is not allowed on a disconnected channel",
                   "jimpl.channel",
                   72.0, "", true)},
        {"ILLEGAL_COMMAND_ON_ESTABLISHED_CHANNEL",
        new TranslatableString(
                   "The operation is not allowed on an established channel",
                   "jimpl.channel",
                   72.0, "", true)},
        {"ILLEGAL_COMMAND_ON_RETRY_TIMEOUT",
        new TranslatableString(
                   "The operation is not allowed while the channel waits to retry",
                   "jimpl.channel",
                   72.0, "", true)},
        {"IMPLICIT_CANCEL",
        new TranslatableString(
                   "The channel was cancelled by the other side",
                   "jimpl.channel",
                   72.0, "", true)},
        {"INTERNAL_ERROR",
        new TranslatableString(
                   "Internal channel error",
                   "jimpl.channel",
                   72.0, "", true)},
        {"INVALID_DECRYPTION_KEY",
        new TranslatableString(
                   "The file cannot be decrypted with the given key",
                   "jimpl.channel",
                   72.0, "", true)},
        {"INVALID_FRAGMENT_SIZE",
        new TranslatableString(
                   "The fragment size must be at least 1",
                   "jimpl.channel",
                   72.0, "", true)},
        {"INVALID_OPERATION_ON_RECEIVER",
        new TranslatableString(
                   "The operation is not allowed on the receiving side of a channel",
                   "jimpl.channel",
                   72.0, "", true)},
        {"INVALID_RETRY_COUNT",
        new TranslatableString(
                   "The retry count must not be negative",
                   "jimpl.channel",
                   72.0, "", true)},
        {"INVALID_RETRY_INTERVAL",
        new TranslatableString(
                   "The retry interval must be at least 1 millisecond",
                   "jimpl.channel",
                   72.0, "", true)},
        {"KEY_VALUE_NULL",
        new TranslatableString(
                   "The key must not be null",
                   "jimpl.channel",
                   72.0, "", true)},
        {"RECEIVE_NO_WAIT_UNSUPPORTED",
        new TranslatableString(
                   "receiveNoWait is not supported on a channel",
                   "jimpl.channel",
                   72.0, "", true)},
        {"RECOVERY_FILE_UNREADABLE",
        new TranslatableString(
                   "The channel recovery file cannot be read",
                   "jimpl.channel",
                   72.0, "", true)},
        {"RETRY_TIMEOUT",
        new TranslatableString(
                   "The channel gave up after its retries",
                   "jimpl.channel",
                   72.0, "", true)},
        {"SECURITY_KEY_MISMATCH",
        new TranslatableString(
                   "The key does not suit the chosen cipher",
                   "jimpl.channel",
                   72.0, "", true)},
        {"SET_AS_RECEIVE_AFTER_SEND",
        new TranslatableString(
                   "A channel that has sent cannot receive",
                   "jimpl.channel",
                   72.0, "", true)},
        {"SET_UUID_ON_ACTIVE_CHANNEL",
        new TranslatableString(
                   "The UUID cannot be set on an active channel",
                   "jimpl.channel",
                   72.0, "", true)},
        {"START_ON_RECEIVER",
        new TranslatableString(
                   "start is not allowed on the receiving side of a channel",
                   "jimpl.channel",
                   72.0, "", true)},
        {"STOP_ON_RECEIVER",
        new TranslatableString(
                   "stop is not allowed on the receiving side of a channel",
                   "jimpl.channel",
                   72.0, "", true)},
        {"TRANSFER_CANCELLED",
        new TranslatableString(
                   "The transfer was cancelled",
                   "jimpl.channel",
                   72.0, "", true)},
        {"TRANSFER_CLOSED",
        new TranslatableString(
                   "The transfer was closed",
                   "jimpl.channel",
                   72.0, "", true)},
        {"TRANSFER_NOT_COMPLETE",
        new TranslatableString(
                   "The transfer is not complete",
                   "jimpl.channel",
                   72.0, "", true)},
        {"UUID_ALREADY_SET",
        new TranslatableString(
                   "The UUID of the channel is already set",
                   "jimpl.channel",
                   72.0, "", true)},
        {"WINDOW_SIZE_TOO_SMALL",
        new TranslatableString(
                   "The window size must be at least 3",
                   "jimpl.channel",
                   72.0, "", true)}
    };
}
