/*
 * Supplies the interop member messages for VariablesObject by handing each one to a static method
 * on VariablesObject. A static initializer registers an export object, and that export returns
 * either one shared uncached library or a new cached library node per receiver. Every member
 * message except hasMembers also passes on an InteropLibrary for the receiver's scope, so
 * VariablesObject can delegate to that scope object. The cached variant holds a child library
 * specialized to the scope it was created for and rejects receivers whose scope that child does
 * not accept. The uncached variant fetches an uncached library for the scope on every call.
 */
package com.oracle.truffle.tools.agentscript.impl;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.UnadoptableNode;

@GeneratedBy(VariablesObject.class)
final class VariablesObjectGen {

    /**
     * Resolved once and shared by both variants; in this class the dispatch factory is used only
     * inside assertions, to check that VariablesObject does not opt into dynamic dispatch.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);
    /**
     * Creates the cached child library for a scope and supplies uncached scope libraries on each
     * uncached call.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);

    private VariablesObjectGen() {
        // no instances
    }

    @GeneratedBy(VariablesObject.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private InteropLibraryExports() {
            // Ties this export to InteropLibrary and to VariablesObject as the receiver class.
            super(InteropLibrary.class, VariablesObject.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof VariablesObject;
            // The same instance is returned for every receiver, because the uncached variant
            // carries no receiver-specific state.
            return UNCACHED;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof VariablesObject;
            // Each cached library is bound to the scope of the receiver it is created for, so a
            // fresh instance is built per call.
            return new Cached(receiver);
        }

        @GeneratedBy(VariablesObject.class)
        private static final class Cached extends InteropLibrary {
            /**
             * Declared as a child so the scope library is adopted into this node's tree and can
             * specialize to the scope's concrete type.
             */
            @Node.Child
            private InteropLibrary receiverScopeInteropLibrary_;

            protected Cached(Object receiver) {
                // The scope is read only here; a later receiver is handled by this node only if
                // its scope passes the child's accepts check.
                this.receiverScopeInteropLibrary_ = INTEROP_LIBRARY_.create(((VariablesObject) receiver).scope);
            }

            @Override
            public boolean accepts(Object receiver) {
                // Fails under assertions if a VariablesObject reports a dynamic dispatch target,
                // which this static export does not support.
                assert (!(receiver instanceof VariablesObject) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null) : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                if (!(receiver instanceof VariablesObject)) {
                    return false;
                }
                // A receiver whose scope the child library rejects is turned down, so a node
                // specialized for one kind of scope is never used with another.
                if (!this.receiverScopeInteropLibrary_.accepts(((VariablesObject) receiver).scope)) {
                    return false;
                }
                return true;

            }

            @Override
            public boolean hasMembers(Object receiver) {
                // Only the receiver type is asserted; the scope check is assumed to have happened
                // earlier through accepts.
                assert (receiver instanceof VariablesObject) : "Invalid library usage. Library does not accept given receiver.";
                return VariablesObject.hasMembers((VariablesObject) receiver);
            }

            @Override
            public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
                assert (receiver instanceof VariablesObject) : "Invalid library usage. Library does not accept given receiver.";
                // The child scope library is handed through so that VariablesObject can query the
                // scope's members.
                return VariablesObject.getMembers((VariablesObject) receiver, includeInternal, this.receiverScopeInteropLibrary_);
            }

            @Override
            public Object readMember(Object receiver, String name) throws UnsupportedMessageException, UnknownIdentifierException {
                assert (receiver instanceof VariablesObject) : "Invalid library usage. Library does not accept given receiver.";
                // Lookup failures surface as the declared UnsupportedMessageException or
                // UnknownIdentifierException from VariablesObject.readMember.
                return VariablesObject.readMember((VariablesObject) receiver, name, this.receiverScopeInteropLibrary_);
            }

            @Override
            public boolean isMemberReadable(Object receiver, String name) {
                assert (receiver instanceof VariablesObject) : "Invalid library usage. Library does not accept given receiver.";
                return VariablesObject.isMemberReadable((VariablesObject) receiver, name, this.receiverScopeInteropLibrary_);
            }

            @Override
            public void writeMember(Object receiver, String name, Object value) throws UnsupportedMessageException, UnknownIdentifierException, UnsupportedTypeException {
                assert (receiver instanceof VariablesObject) : "Invalid library usage. Library does not accept given receiver.";
                // Writes go through the same scope library as reads, so both act on the scope this
                // node was specialized for.
                VariablesObject.writeMember((VariablesObject) receiver, name, value, this.receiverScopeInteropLibrary_);
            }

            @Override
            public boolean isMemberModifiable(Object receiver, String name) {
                assert (receiver instanceof VariablesObject) : "Invalid library usage. Library does not accept given receiver.";
                return VariablesObject.isMemberModifiable((VariablesObject) receiver, name, this.receiverScopeInteropLibrary_);
            }

            @Override
            public boolean isMemberInsertable(Object receiver, String name) {
                assert (receiver instanceof VariablesObject) : "Invalid library usage. Library does not accept given receiver.";
                return VariablesObject.isMemberInsertable((VariablesObject) receiver, name, this.receiverScopeInteropLibrary_);
            }
        }

        @GeneratedBy(VariablesObject.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary implements UnadoptableNode {
            protected Uncached() {
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                assert (!(receiver instanceof VariablesObject) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null) : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Any VariablesObject is accepted, since no scope-specific state is cached and
                // each call looks up a scope library afresh.
                return receiver instanceof VariablesObject;

            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean hasMembers(Object receiver) {
                // Unlike the cached variant, the full accepts check is asserted, which here
                // reduces to the instanceof test.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return VariablesObject.hasMembers((VariablesObject) receiver);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                final VariablesObject castReceiver = (VariablesObject) receiver;
                // An uncached scope library is obtained on each call, which works for any scope at
                // the cost of a lookup per message.
                return VariablesObject.getMembers(castReceiver, includeInternal, INTEROP_LIBRARY_.getUncached(castReceiver.scope));
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object readMember(Object receiver, String name) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                final VariablesObject castReceiver = (VariablesObject) receiver;
                return VariablesObject.readMember(castReceiver, name, INTEROP_LIBRARY_.getUncached(castReceiver.scope));
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isMemberReadable(Object receiver, String name) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                final VariablesObject castReceiver = (VariablesObject) receiver;
                return VariablesObject.isMemberReadable(castReceiver, name, INTEROP_LIBRARY_.getUncached(castReceiver.scope));
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void writeMember(Object receiver, String name, Object value) throws UnsupportedMessageException, UnknownIdentifierException, UnsupportedTypeException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                final VariablesObject castReceiver = (VariablesObject) receiver;
                // Writes use a fresh uncached scope library too, so nothing carries over between
                // calls.
                VariablesObject.writeMember(castReceiver, name, value, INTEROP_LIBRARY_.getUncached(castReceiver.scope));
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isMemberModifiable(Object receiver, String name) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                final VariablesObject castReceiver = (VariablesObject) receiver;
                return VariablesObject.isMemberModifiable(castReceiver, name, INTEROP_LIBRARY_.getUncached(castReceiver.scope));
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isMemberInsertable(Object receiver, String name) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                final VariablesObject castReceiver = (VariablesObject) receiver;
                return VariablesObject.isMemberInsertable(castReceiver, name, INTEROP_LIBRARY_.getUncached(castReceiver.scope));
            }
        }

        /**
         * The only Uncached instance, returned by createUncached.
         */
        private static final Uncached UNCACHED = new Uncached();
    }

    static {
        // Runs when this class is initialized and makes the export available to InteropLibrary
        // lookups for VariablesObject receivers.
        LibraryExport.register(VariablesObject.class, new InteropLibraryExports());
    }
}
