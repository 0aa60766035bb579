/*
 * Connects ArrayObject to Truffle's InteropLibrary so that guest languages can treat it as an
 * array. The static initializer registers an InteropLibraryExports with LibraryExport. The
 * framework then asks that export for a library per receiver and always gets one of two shared,
 * stateless instances: one whose calls sit behind TruffleBoundary, and a cached one without it.
 * Both check the receiver with an assertion and then forward the size, readability, element-read
 * and has-elements messages to the matching ArrayObject method.
 */
package com.oracle.truffle.tools.agentscript.impl;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.UnadoptableNode;

@GeneratedBy(ArrayObject.class)
final class ArrayObjectGen {

    /**
     * Resolved once and used only inside the accepts assertions. It checks that an ArrayObject
     * does not also use dynamic dispatch, because this export is bound to the class statically.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    @GeneratedBy(ArrayObject.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        /**
         * One instance serves every ArrayObject receiver; no per-receiver state is kept, so
         * sharing is enough.
         */
        private static final Uncached UNCACHED = new Uncached();

        private static final Cached CACHE = new Cached();

        private InteropLibraryExports() {
            // Binds InteropLibrary to exactly the ArrayObject class.
            super(InteropLibrary.class, ArrayObject.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiverValue) {
            // The assert only states the precondition. With assertions off, any receiver gets
            // UNCACHED.
            assert receiverValue instanceof ArrayObject;
            return UNCACHED;
        }

        @Override
        protected InteropLibrary createCached(Object receiverValue) {
            assert receiverValue instanceof ArrayObject;
            return CACHE;
        }

        @GeneratedBy(ArrayObject.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary implements UnadoptableNode {

            protected Uncached() {
            }

            @Override
            @TruffleBoundary
            public boolean accepts(Object receiver_) {
                assert !(receiver_ instanceof ArrayObject) || ArrayObjectGen.DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver_) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Acceptance is a plain instanceof test; the assertion above it runs only when
                // assertions are enabled.
                return receiver_ instanceof ArrayObject;
            }

            @Override
            @TruffleBoundary
            public Object readArrayElement(Object receiver_,
                            long index) throws UnsupportedMessageException,
                            InvalidArrayIndexException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                // Any InvalidArrayIndexException or UnsupportedMessageException comes from
                // ArrayObject itself, because this layer adds no bounds check of its own.
                return ((ArrayObject) receiver_).readArrayElement(index);
            }

            @Override
            @TruffleBoundary
            public boolean hasArrayElements(Object receiver_) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ((ArrayObject) receiver_).hasArrayElements();
            }

            @Override
            @TruffleBoundary
            public boolean isArrayElementReadable(Object receiver_,
                            long index) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ((ArrayObject) receiver_).isArrayElementReadable(index);
            }

            @Override
            @TruffleBoundary
            public long getArraySize(Object receiver_) throws UnsupportedMessageException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ((ArrayObject) receiver_).getArraySize();
            }

        }

        @GeneratedBy(ArrayObject.class)
        private static final class Cached extends InteropLibrary implements UnadoptableNode {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver_) {
                assert !(receiver_ instanceof ArrayObject) || ArrayObjectGen.DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver_) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver_ instanceof ArrayObject;
            }

            @Override
            public Object readArrayElement(Object receiver_,
                            long index) throws UnsupportedMessageException,
                            InvalidArrayIndexException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ((ArrayObject) receiver_).readArrayElement(index);
            }

            @Override
            public boolean hasArrayElements(Object receiver_) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ((ArrayObject) receiver_).hasArrayElements();
            }

            @Override
            public boolean isArrayElementReadable(Object receiver_,
                            long index) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ((ArrayObject) receiver_).isArrayElementReadable(index);
            }

            @Override
            public long getArraySize(Object receiver_) throws UnsupportedMessageException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ((ArrayObject) receiver_).getArraySize();
            }

        }

    }
    static {
        // Runs once, at class initialization, and is the step that makes ArrayObject's messages
        // known to LibraryExport.
        LibraryExport.register(ArrayObject.class, new InteropLibraryExports());
    }
}
