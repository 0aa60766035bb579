/*
 * Exposes a Java array to guest code as an interop array whose elements are read by index; the
 * varargs constructor stores the array it is given rather than copying it.
 */
package com.oracle.truffle.tools.agentscript.impl;

import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;

/**
 * A read-only guest array over the given items, such as the member names of an object.
 */
@ExportLibrary(InteropLibrary.class)
final class ArrayObject implements TruffleObject {
    private final Object[] items;

    ArrayObject(Object... items) {
        this.items = items;
    }

    @ExportMessage
    boolean hasArrayElements() {
        return true;
    }

    @ExportMessage
    long getArraySize() {
        return items.length;
    }

    @ExportMessage
    boolean isArrayElementReadable(long index) {
        return index >= 0 && index < items.length;
    }

    @ExportMessage
    Object readArrayElement(long index) throws InvalidArrayIndexException {
        // Indices outside 0 to length minus 1, negatives included, fail here, so the int cast
        // below only ever gets a value that fits.
        if (!isArrayElementReadable(index)) {
            throw InvalidArrayIndexException.create(index);
        }
        return items[(int) index];
    }
}
