/*
 * Registers, when the class is initialized, an InteropLibrary export for InsightObject in which
 * each overridden message casts the receiver and calls the matching method of InsightObject.
 * Messages it does not override keep InteropLibrary's defaults, so for instance isMemberReadable
 * is false and readMember is unsupported.
 */
package com.oracle.truffle.tools.agentscript.impl;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.UnadoptableNode;

/**
 * This is the InteropLibrary export for InsightObject, written by hand in the form of the other
 * Gen files. One stateless library serves as both the cached and the uncached variant.
 */
@GeneratedBy(InsightObject.class)
final class InsightObjectGen {

    @GeneratedBy(InsightObject.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private static final Uncached UNCACHED = new Uncached();

        private InteropLibraryExports() {
            super(InteropLibrary.class, InsightObject.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiverValue) {
            return UNCACHED;
        }

        @Override
        protected InteropLibrary createCached(Object receiverValue) {
            // The cached variant is the same shared instance; it keeps no state, and DenyReplace
            // with UnadoptableNode keep it from being adopted or replaced in any AST.
            return UNCACHED;
        }

        @GeneratedBy(InsightObject.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary implements UnadoptableNode {

            @Override
            public boolean accepts(Object receiver_) {
                // InsightObject is final, so this check matches that one class only.
                return receiver_ instanceof InsightObject;
            }

            @Override
            public boolean hasMembers(Object receiver_) {
                return ((InsightObject) receiver_).hasMembers();
            }

            @Override
            @TruffleBoundary
            public Object getMembers(Object receiver_, boolean includeInternal) {
                return ((InsightObject) receiver_).getMembers(includeInternal);
            }

            @Override
            @TruffleBoundary
            public boolean isMemberInvocable(Object receiver_, String member) {
                return ((InsightObject) receiver_).isMemberInvocable(member);
            }

            @Override
            @TruffleBoundary
            public Object invokeMember(Object receiver_, String member, Object... variadicArgs) throws UnsupportedMessageException, ArityException, UnknownIdentifierException {
                // ArityException, UnknownIdentifierException and UnsupportedMessageException from
                // InsightObject.invokeMember pass straight through to the caller.
                return ((InsightObject) receiver_).invokeMember(member, variadicArgs);
            }
        }
    }

    static {
        // Runs once, when InsightObjectGen is initialized.
        LibraryExport.register(InsightObject.class, new InteropLibraryExports());
    }
}
