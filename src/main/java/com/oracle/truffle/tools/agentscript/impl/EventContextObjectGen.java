/*
 * Exposes EventContextObject to guest code through InteropLibrary as an object with members: it
 * can list, read and invoke members and give a display string. The static initializer registers an
 * InteropLibraryExports. For every receiver, that export returns one of two shared, stateless
 * libraries. The uncached one wraps each call in TruffleBoundary; the cached one leaves calls open
 * to inlining. Each message asserts that the receiver is accepted and then delegates to
 * EventContextObject, which owns all lookups, argument checks and errors.
 */
package com.oracle.truffle.tools.agentscript.impl;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.UnadoptableNode;

@GeneratedBy(EventContextObject.class)
final class EventContextObjectGen {

    /**
     * Used only in the accepts assertions, to confirm that an EventContextObject carries no
     * dynamic dispatch, since this export is tied to the class directly.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    @GeneratedBy(EventContextObject.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        /**
         * Shared across all receivers because neither library holds per-receiver state.
         */
        private static final Uncached UNCACHED = new Uncached();

        private static final Cached CACHE = new Cached();

        private InteropLibraryExports() {
            // Ties the export to InteropLibrary and to the EventContextObject class.
            super(InteropLibrary.class, EventContextObject.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiverValue) {
            // With assertions off, this returns UNCACHED for any receiver without checking it.
            assert receiverValue instanceof EventContextObject;
            return UNCACHED;
        }

        @Override
        protected InteropLibrary createCached(Object receiverValue) {
            assert receiverValue instanceof EventContextObject;
            return CACHE;
        }

        @GeneratedBy(EventContextObject.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary implements UnadoptableNode {

            protected Uncached() {
            }

            @Override
            @TruffleBoundary
            public boolean accepts(Object receiver_) {
                assert !(receiver_ instanceof EventContextObject) || EventContextObjectGen.DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver_) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Acceptance is a plain instanceof test; the assertion before it runs only when
                // assertions are enabled.
                return receiver_ instanceof EventContextObject;
            }

            @Override
            @TruffleBoundary
            public boolean hasMembers(Object receiver_) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                // hasMembers, getMembers, isMemberReadable, invokeMember and isMemberInvocable
                // call static EventContextObject methods that take the object as their first
                // argument. readMember and toDisplayString call instance methods. Each call's
                // shape must stay in step with those declarations.
                return EventContextObject.hasMembers((EventContextObject) receiver_);
            }

            @Override
            @TruffleBoundary
            public Object getMembers(Object receiver_,
                            boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                // includeInternal is passed through unchanged, so any filtering of internal
                // members happens in EventContextObject.
                return EventContextObject.getMembers((EventContextObject) receiver_, includeInternal);
            }

            @Override
            @TruffleBoundary
            public Object readMember(Object receiver_,
                            String identifier) throws UnsupportedMessageException,
                            UnknownIdentifierException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                // An unknown name comes back as UnknownIdentifierException or
                // UnsupportedMessageException from EventContextObject; nothing is caught here.
                return ((EventContextObject) receiver_).readMember(identifier);
            }

            @Override
            @TruffleBoundary
            public boolean isMemberReadable(Object receiver_,
                            String member) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return EventContextObject.isMemberReadable((EventContextObject) receiver_, member);
            }

            @Override
            @TruffleBoundary
            public Object invokeMember(Object receiver_,
                            String member,
                            Object... variadicArgs) throws UnsupportedMessageException,
                            ArityException, UnknownIdentifierException, UnsupportedTypeException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                // The variadic array is passed on unchanged. Wrong argument counts
                // (ArityException) and wrong argument types (UnsupportedTypeException) are
                // therefore reported by EventContextObject.invokeMember.
                return EventContextObject.invokeMember((EventContextObject) receiver_, member, variadicArgs);
            }

            @Override
            @TruffleBoundary
            public boolean isMemberInvocable(Object receiver_,
                            String member) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                // The result for invocability comes entirely from EventContextObject; this layer
                // keeps no member list of its own.
                return EventContextObject.isMemberInvocable((EventContextObject) receiver_, member);
            }

            @Override
            @TruffleBoundary
            public Object toDisplayString(Object receiver_,
                            boolean allowSideEffects) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                // allowSideEffects is forwarded as received, and
                // EventContextObject.toDisplayString alone decides what it means.
                return ((EventContextObject) receiver_).toDisplayString(allowSideEffects);
            }

        }

        @GeneratedBy(EventContextObject.class)
        private static final class Cached extends InteropLibrary implements UnadoptableNode {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver_) {
                assert !(receiver_ instanceof EventContextObject) || EventContextObjectGen.DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver_) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver_ instanceof EventContextObject;
            }

            @Override
            public boolean hasMembers(Object receiver_) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return EventContextObject.hasMembers((EventContextObject) receiver_);
            }

            @Override
            public Object getMembers(Object receiver_,
                            boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return EventContextObject.getMembers((EventContextObject) receiver_, includeInternal);
            }

            @Override
            public Object readMember(Object receiver_,
                            String identifier) throws UnsupportedMessageException,
                            UnknownIdentifierException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ((EventContextObject) receiver_).readMember(identifier);
            }

            @Override
            public boolean isMemberReadable(Object receiver_,
                            String member) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return EventContextObject.isMemberReadable((EventContextObject) receiver_, member);
            }

            @Override
            public Object invokeMember(Object receiver_,
                            String member,
                            Object... variadicArgs) throws UnsupportedMessageException,
                            ArityException, UnknownIdentifierException, UnsupportedTypeException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                // Arity and argument-type errors come from EventContextObject, as in the uncached
                // path.
                return EventContextObject.invokeMember((EventContextObject) receiver_, member, variadicArgs);
            }

            @Override
            public boolean isMemberInvocable(Object receiver_,
                            String member) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return EventContextObject.isMemberInvocable((EventContextObject) receiver_, member);
            }

            @Override
            public Object toDisplayString(Object receiver_,
                            boolean allowSideEffects) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ((EventContextObject) receiver_).toDisplayString(allowSideEffects);
            }

        }

    }
    static {
        // Registration happens once, when the class initializes, and gives LibraryExport the
        // member messages of EventContextObject.
        LibraryExport.register(EventContextObject.class, new InteropLibraryExports());
    }
}
