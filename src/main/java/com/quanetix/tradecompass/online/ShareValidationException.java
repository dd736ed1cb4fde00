/*
 * Checked exception whose message is the user-facing reason a share was rejected.
 */
package com.quanetix.tradecompass.online;

public class ShareValidationException extends Exception {
    public ShareValidationException(String message) {
        super(message);
    }
}
