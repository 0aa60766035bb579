/*
 * Lets an InsightException be seen through InteropLibrary as a guest exception, with a type and an
 * exit status. The static initializer registers an InteropLibraryExports. For each receiver, that
 * export hands out one of two shared, stateless libraries: one with TruffleBoundary on each call,
 * and a cached one without it. Both assert that the receiver is accepted and then read the answer
 * straight from the exception instance.
 */
package com.oracle.truffle.tools.agentscript.impl;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.ExceptionType;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.UnadoptableNode;

@GeneratedBy(InsightException.class)
final class InsightExceptionGen {

    /**
     * Used only in the accepts assertions, to check that an InsightException carries no dynamic
     * dispatch.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    @GeneratedBy(InsightException.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        /**
         * One instance serves every receiver because these libraries keep no state.
         */
        private static final Uncached UNCACHED = new Uncached();

        private static final Cached CACHE = new Cached();

        private InteropLibraryExports() {
            // Binds InteropLibrary to exactly the InsightException class.
            super(InteropLibrary.class, InsightException.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiverValue) {
            // The assert only states the precondition; with assertions off, UNCACHED is returned
            // regardless of the receiver.
            assert receiverValue instanceof InsightException;
            return UNCACHED;
        }

        @Override
        protected InteropLibrary createCached(Object receiverValue) {
            assert receiverValue instanceof InsightException;
            return CACHE;
        }

        @GeneratedBy(InsightException.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary implements UnadoptableNode {

            protected Uncached() {
            }

            @Override
            @TruffleBoundary
            public boolean accepts(Object receiver_) {
                assert !(receiver_ instanceof InsightException) || InsightExceptionGen.DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver_) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Acceptance is a plain instanceof test; the assertion above runs only when
                // assertions are enabled.
                return receiver_ instanceof InsightException;
            }

            @Override
            @TruffleBoundary
            public ExceptionType getExceptionType(Object receiver_) throws UnsupportedMessageException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                // Both messages read the answer from the exception object. Any
                // UnsupportedMessageException is thrown by InsightException, not by this layer.
                return ((InsightException) receiver_).getExceptionType();
            }

            @Override
            @TruffleBoundary
            public int getExceptionExitStatus(Object receiver_) throws UnsupportedMessageException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ((InsightException) receiver_).getExceptionExitStatus();
            }

        }

        @GeneratedBy(InsightException.class)
        private static final class Cached extends InteropLibrary implements UnadoptableNode {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver_) {
                assert !(receiver_ instanceof InsightException) || InsightExceptionGen.DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver_) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver_ instanceof InsightException;
            }

            @Override
            public ExceptionType getExceptionType(Object receiver_) throws UnsupportedMessageException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ((InsightException) receiver_).getExceptionType();
            }

            @Override
            public int getExceptionExitStatus(Object receiver_) throws UnsupportedMessageException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ((InsightException) receiver_).getExceptionExitStatus();
            }

        }

    }
    static {
        // Runs once, at class initialization; this is where LibraryExport learns about the
        // exception messages of InsightException.
        LibraryExport.register(InsightException.class, new InteropLibraryExports());
    }
}
