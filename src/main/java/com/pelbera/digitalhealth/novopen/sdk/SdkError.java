/*
 * Unchecked exception that tags each SDK failure with a Code. A null code is stored as UNKNOWN,
 * and wrapping an ApduException sets the code to APDU_EXCEPTION. getExtendedMessage walks down a
 * chain of nested SdkError causes. Two errors are equal when they are the same class and have the
 * same code, whatever their message or cause.
 */
package com.pelbera.digitalhealth.novopen.sdk;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ApduException;

import java.util.Objects;

public class SdkError extends RuntimeException {

    private final Code code;

    public SdkError(String message, Code code) {
        this(message, null, code);
    }

    public SdkError(final String message, final Throwable cause, final Code code) {
        super(message, cause);
        // Replacing null with UNKNOWN means getCode never returns null.
        this.code = code == null ? Code.UNKNOWN : code;
    }

    public SdkError(final String message, final ApduException cause) {
        this(message, cause, Code.APDU_EXCEPTION);
    }

    public enum Code {
        TAG_LOST,
        FILTER_DOES_NOT_MATCH,
        NOT_A_NOVO_PEN,
        DOSE_LOG_NOT_AVAILABLE,
        FAILED_LOADING_REGISTERED_NOVO_PENS,
        REGISTERED_NOVO_PENS_NOT_LOADED,
        UNKNOWN_SYSTEM_ID,
        FAILED_DELETING_STORAGE,
        UNKNOWN,
        APDU_EXCEPTION,
        SAVING_NOVO_PEN_FAILED,
        DELETING_NOVO_PEN_FAILED,
        UNSUPPORTED_FIRMWARE_VERSION;
    }

    /**
     * For example, an error with code TAG_LOST that wraps another SdkError prints its own line,
     * then "Caused by", then the inner error's full text. A cause that is not an SdkError ends the
     * chain with its simple class name and message, and its own causes are not printed.
     */
    public String getExtendedMessage() {
        final StringBuilder builder = new StringBuilder("Code: ");
        builder.append(getCode()).append(", message: ").append(getMessage()).append("\n");
        final Throwable cause = this.getCause();
        if (cause instanceof SdkError) {
            builder.append("Caused by\n");
            builder.append(((SdkError) cause).getExtendedMessage());
        } else if (cause != null) {
            builder.append("Caused by\n");
            builder.append(cause.getClass().getSimpleName()).append(": ").append(cause.getMessage());
        }
        return builder.toString();
    }

    /**
     * Returns null when there is no cause or when the cause is some other Throwable.
     */
    public ApduException getApduException() {
        final Throwable cause = this.getCause();
        if (cause instanceof ApduException) {
            return (ApduException) cause;
        }
        return null;
    }

    /**
     * The message and cause are left out, so the errors built by new SdkError("a", TAG_LOST) and
     * new SdkError("b", TAG_LOST) are equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final SdkError other = (SdkError) o;
        return this.code == other.code;
    }

    @Override
    public int hashCode() {
        // Hashes only the code, to stay consistent with equals.
        return Objects.hash(code);
    }

    public Code getCode() {
        return this.code;
    }
}
