/*
 * Wraps a Truffle EventContext so that a hook can read where the instrumented node sits and steer
 * its result. Members come from two fixed lists: READABLE names go through readMember, which
 * builds each value fresh from the node's source section, and INVOCABLE names go through
 * invokeMember, which either unwinds the node or pulls the return value out of a VariablesObject
 * frame.
 */
package com.oracle.truffle.tools.agentscript.impl;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.instrumentation.EventContext;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;
import com.oracle.truffle.api.source.SourceSection;

import java.util.List;
import java.util.stream.Stream;

/**
 * The ctx that an enter or return hook gets: where the node is, and how to make it return.
 */
@ExportLibrary(InteropLibrary.class)
final class EventContextObject implements TruffleObject {
    private static final List<String> READABLE = List.of("name", "source", "characters", "line", "column");
    private static final List<String> INVOCABLE = List.of("returnNow", "returnValue");

    private final EventContext context;

    EventContextObject(EventContext context) {
        this.context = context;
    }

    @ExportMessage
    static boolean hasMembers(EventContextObject obj) {
        return true;
    }

    @ExportMessage
    static Object getMembers(EventContextObject obj, boolean includeInternal) {
        // Lists both sets together, seven names, the readable ones first.
        return new ArrayObject(Stream.concat(READABLE.stream(), INVOCABLE.stream()).toArray());
    }

    @ExportMessage
    static boolean isMemberReadable(EventContextObject obj, String member) {
        return READABLE.contains(member);
    }

    @ExportMessage
    @TruffleBoundary
    Object readMember(String member) throws UnknownIdentifierException {
        SourceSection section = context.getInstrumentedSourceSection();
        return switch (member) {
            case "name" -> context.getInstrumentedNode().getRootNode().getName();
            case "source" -> new SourceEventObject(section.getSource());
            case "characters" -> section.getCharacters().toString();
            // Line and column are those of the section's start, which SourceSection counts from 1.
            case "line" -> section.getStartLine();
            case "column" -> section.getStartColumn();
            default -> throw UnknownIdentifierException.create(member);
        };
    }

    @ExportMessage
    static boolean isMemberInvocable(EventContextObject obj, String member) {
        return INVOCABLE.contains(member);
    }

    /**
     * returnNow(value) unwinds the node, which then returns value. returnValue(frame) gives the
     * value that the node returned, for the frame of a return hook.
     */
    @ExportMessage
    static Object invokeMember(EventContextObject obj, String member, Object... args) throws ArityException, UnknownIdentifierException, UnsupportedTypeException {
        // Checks run in this order: unknown name first, then arity, so returnNow() with no
        // argument fails with ArityException rather than unwinding.
        if (!INVOCABLE.contains(member)) {
            throw UnknownIdentifierException.create(member);
        }
        if (args.length != 1) {
            throw ArityException.create(1, 1, args.length);
        }
        if (member.equals("returnNow")) {
            // The unwind is thrown, never returned; HookNode.onUnwind hands the argument back as
            // the node's result, so returnNow(42) makes the node yield 42.
            throw obj.context.createUnwind(args[0]);
        }
        // Only a frame from a return hook carries a result; an enter hook's frame has returnValue
        // null and ends in UnsupportedTypeException.
        if (args[0] instanceof VariablesObject vars && vars.returnValue != null) {
            return vars.returnValue;
        }
        throw UnsupportedTypeException.create(args);
    }

    @ExportMessage
    @TruffleBoundary
    Object toDisplayString(boolean allowSideEffects) {
        SourceSection section = context.getInstrumentedSourceSection();
        return context.getInstrumentedNode().getRootNode().getName() + " at " + section.getSource().getName() + ":" + section.getStartLine() + ":" + section.getStartColumn();
    }
}
