/*
 * Unchecked base for SDK failures, so callers need no throws clauses; MscApiException extends it.
 */
package com.melritro.msc.sdk.error;

public class MscSdkException extends RuntimeException {

    public MscSdkException() {
    }

    public MscSdkException(String message) {
        super(message);
    }

    public MscSdkException(String message, Throwable cause) {
        super(message, cause);
    }

    public MscSdkException(Throwable cause) {
        super(cause);
    }
}
