/*
 * Forwards every member message to the scope object from NodeLibrary.getScope, so reads and writes
 * by a hook act on the scope of the instrumented node. Each forwarder uses a library cached on
 * receiver.scope, and returnValue rides along for EventContextObject.returnValue without being a
 * member.
 */
package com.oracle.truffle.tools.agentscript.impl;

import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;

/**
 * The frame that an enter or return hook gets: the variables of the node's scope, which the hook
 * reads and writes, and the value that the node returned, if any.
 */
@ExportLibrary(InteropLibrary.class)
final class VariablesObject implements TruffleObject {
    /**
     * The scope object that NodeLibrary returned for the node and frame; all member messages act
     * on it.
     */
    final Object scope;
    /**
     * Null for enter hooks; for return hooks, the value the node returned.
     */
    final Object returnValue;

    VariablesObject(Object scope, Object returnValue) {
        this.scope = scope;
        this.returnValue = returnValue;
    }

    @ExportMessage
    static boolean hasMembers(VariablesObject receiver) {
        // Reports members even when the scope has none; getMembers then passes on whatever the
        // scope's library throws.
        return true;
    }

    @ExportMessage
    static Object getMembers(VariablesObject receiver, boolean includeInternal,
                    @CachedLibrary("receiver.scope") InteropLibrary interop) throws UnsupportedMessageException {
        return interop.getMembers(receiver.scope, includeInternal);
    }

    @ExportMessage
    static Object readMember(VariablesObject receiver, String name,
                    @CachedLibrary("receiver.scope") InteropLibrary interop) throws UnsupportedMessageException, UnknownIdentifierException {
        return interop.readMember(receiver.scope, name);
    }

    @ExportMessage
    static boolean isMemberReadable(VariablesObject receiver, String name,
                    @CachedLibrary("receiver.scope") InteropLibrary interop) {
        return interop.isMemberReadable(receiver.scope, name);
    }

    @ExportMessage
    static void writeMember(VariablesObject receiver, String name, Object value,
                    @CachedLibrary("receiver.scope") InteropLibrary interop) throws UnsupportedMessageException, UnknownIdentifierException, UnsupportedTypeException {
        // Errors from the scope, such as an unknown name or a value of the wrong type, reach the
        // hook unchanged.
        interop.writeMember(receiver.scope, name, value);
    }

    @ExportMessage
    static boolean isMemberModifiable(VariablesObject receiver, String name,
                    @CachedLibrary("receiver.scope") InteropLibrary interop) {
        return interop.isMemberModifiable(receiver.scope, name);
    }

    @ExportMessage
    static boolean isMemberInsertable(VariablesObject receiver, String name,
                    @CachedLibrary("receiver.scope") InteropLibrary interop) {
        // Whether a new name can be added is left to the scope, so hooks can create variables only
        // where the scope allows it.
        return interop.isMemberInsertable(receiver.scope, name);
    }
}
