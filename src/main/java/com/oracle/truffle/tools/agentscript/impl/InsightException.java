package com.oracle.truffle.tools.agentscript.impl;

import com.oracle.truffle.api.exception.AbstractTruffleException;
import com.oracle.truffle.api.interop.ExceptionType;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * An error of an insight script, as the guest sees it: a runtime error that the script can catch,
 * or an exit when there is no script to run.
 */
@ExportLibrary(InteropLibrary.class)
final class InsightException extends AbstractTruffleException {
    private static final long serialVersionUID = 1L;

    /** The exit status, or -1 for a runtime error. */
    private final int exitCode;

    private InsightException(String message, Throwable cause, int exitCode) {
        super(message, cause, UNLIMITED_STACK_TRACE, null);
        this.exitCode = exitCode;
    }

    static InsightException raise(Exception cause) {
        return new InsightException(cause.getMessage(), null, -1);
    }

    static InsightException notFound(String file) {
        return new InsightException("Cannot read insight script " + file, null, 1);
    }

    static InsightException unknownType(Throwable cause, String type, AgentType[] types) {
        String known = Arrays.stream(types).map(t -> t.name().toLowerCase()).collect(Collectors.joining(", "));
        return new InsightException("Unknown event type '" + type + "'. Known types are: " + known, cause, -1);
    }

    @ExportMessage
    ExceptionType getExceptionType() {
        return exitCode < 0 ? ExceptionType.RUNTIME_ERROR : ExceptionType.EXIT;
    }

    @ExportMessage
    int getExceptionExitStatus() throws UnsupportedMessageException {
        if (exitCode < 0) {
            throw UnsupportedMessageException.create();
        }
        return exitCode;
    }
}
