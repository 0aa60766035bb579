/*
 * Registers, at class initialization, an InteropLibrary export for SourceEventObject that forwards
 * each of its four messages to the method of the same name on the receiver, after a cast. Messages
 * it leaves out, such as isMemberInvocable and invokeMember, keep InteropLibrary's defaults, so
 * guest code can read the members but not call them.
 */
package com.oracle.truffle.tools.agentscript.impl;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.UnadoptableNode;

/**
 * This is the InteropLibrary export for SourceEventObject, written by hand in the form of the
 * other Gen files. One stateless library serves as both the cached and the uncached variant.
 */
@GeneratedBy(SourceEventObject.class)
final class SourceEventObjectGen {

    @GeneratedBy(SourceEventObject.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private static final Uncached UNCACHED = new Uncached();

        private InteropLibraryExports() {
            super(InteropLibrary.class, SourceEventObject.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiverValue) {
            return UNCACHED;
        }

        @Override
        protected InteropLibrary createCached(Object receiverValue) {
            // Handing out the shared uncached instance works because it holds no state;
            // DenyReplace and UnadoptableNode keep it out of any AST.
            return UNCACHED;
        }

        @GeneratedBy(SourceEventObject.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary implements UnadoptableNode {

            @Override
            public boolean accepts(Object receiver_) {
                // SourceEventObject is final, so only that exact class passes.
                return receiver_ instanceof SourceEventObject;
            }

            @Override
            public boolean hasMembers(Object receiver_) {
                return ((SourceEventObject) receiver_).hasMembers();
            }

            @Override
            @TruffleBoundary
            public Object getMembers(Object receiver_, boolean includeInternal) {
                return ((SourceEventObject) receiver_).getMembers(includeInternal);
            }

            @Override
            @TruffleBoundary
            public boolean isMemberReadable(Object receiver_, String member) {
                // Wrapped in a boundary, like the other lookups, so compiled code calls it rather
                // than inlining the List.contains over MEMBERS.
                return ((SourceEventObject) receiver_).isMemberReadable(member);
            }

            @Override
            @TruffleBoundary
            public Object readMember(Object receiver_, String member) throws UnknownIdentifierException {
                // An unknown name rethrows the UnknownIdentifierException from
                // SourceEventObject.readMember.
                return ((SourceEventObject) receiver_).readMember(member);
            }
        }
    }

    static {
        // Runs once, when SourceEventObjectGen is initialized.
        LibraryExport.register(SourceEventObject.class, new InteropLibraryExports());
    }
}
