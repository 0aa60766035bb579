/*
 * Turns calls of on(type, fn, config) by an insight script into Truffle instrumentation: source
 * events become load-source listeners, enter and return events become execution-event nodes, and
 * close events are stored as functions. Each binding is kept so that close() can dispose of it,
 * and every hook goes through call, which runs fn only on a thread entered in this object's
 * context.
 */
package com.oracle.truffle.tools.agentscript.impl;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.TruffleContext;
import com.oracle.truffle.api.frame.MaterializedFrame;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.instrumentation.EventBinding;
import com.oracle.truffle.api.instrumentation.EventContext;
import com.oracle.truffle.api.instrumentation.ExecutionEventNode;
import com.oracle.truffle.api.instrumentation.Instrumenter;
import com.oracle.truffle.api.instrumentation.SourceFilter;
import com.oracle.truffle.api.instrumentation.SourceSectionFilter;
import com.oracle.truffle.api.instrumentation.StandardTags;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.NodeLibrary;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The insight object that a script gets, one for each run of the script in a context. Its member
 * on(type, fn, config) registers a hook; close() removes them all.
 */
@ExportLibrary(InteropLibrary.class)
final class InsightObject implements TruffleObject {
    private final InsightInstrument instrument;
    /**
     * The context of this run; InsightInstrument matches it when a language of that context is
     * finalized.
     */
    final TruffleContext context;
    private final List<EventBinding<?>> bindings = new ArrayList<>();
    /**
     * Guest functions registered with type close, run once by onClose.
     */
    private final List<Object> closeHooks = new ArrayList<>();

    InsightObject(InsightInstrument instrument, TruffleContext context) {
        this.instrument = instrument;
        this.context = context;
    }

    @ExportMessage
    boolean hasMembers() {
        return true;
    }

    @ExportMessage
    Object getMembers(boolean includeInternal) {
        return new ArrayObject("on");
    }

    @ExportMessage
    boolean isMemberInvocable(String member) {
        return "on".equals(member);
    }

    @ExportMessage
    @TruffleBoundary
    Object invokeMember(String member, Object... args) throws ArityException, UnknownIdentifierException, UnsupportedMessageException {
        if (!"on".equals(member)) {
            throw UnknownIdentifierException.create(member);
        }
        // Two arguments pass this check even for enter and return, whose need for a config is
        // checked below.
        if (args.length < 2 || args.length > 3) {
            throw ArityException.create(2, 3, args.length);
        }
        AgentType type = AgentType.find(InteropLibrary.getUncached().asString(args[0]));
        Object fn = args[1];
        Instrumenter instrumenter = instrument.env.getInstrumenter();
        switch (type) {
            case SOURCE -> {
                SourceFilter sources = SourceFilter.newBuilder().sourceIs(instrument.ignoreSources).includeInternal(false).build();
                // Passing true also reports sources loaded before the hook was added; any config
                // argument is ignored for this type.
                add(instrumenter.attachLoadSourceListener(sources, event -> call(fn, new SourceEventObject(event.getSource())), true));
            }
            case ENTER, RETURN -> {
                if (args.length != 3) {
                    throw ArityException.create(3, 3, args.length);
                }
                List<Class<?>> tags = new ArrayList<>();
                // Each flag set to true in config adds one tag, so {roots: true, statements: true}
                // hooks root and statement nodes but not expressions.
                if (isSet(args[2], "roots")) {
                    tags.add(StandardTags.RootTag.class);
                }
                if (isSet(args[2], "statements")) {
                    tags.add(StandardTags.StatementTag.class);
                }
                if (isSet(args[2], "expressions")) {
                    tags.add(StandardTags.ExpressionTag.class);
                }
                SourceSectionFilter nodes = SourceSectionFilter.newBuilder().sourceIs(instrument.ignoreSources).includeInternal(false).tagIs(tags.toArray(new Class<?>[0])).build();
                // The factory makes one HookNode for each matched node; the filter leaves out
                // internal sources and those that ignoreSources rejects.
                add(instrumenter.attachExecutionEventFactory(nodes, ctx -> new HookNode(ctx, fn, type == AgentType.ENTER)));
            }
            case CLOSE -> {
                synchronized (this) {
                    closeHooks.add(fn);
                }
            }
        }
        // Returning the object lets a script chain calls, as in insight.on(...).on(...).
        return this;
    }

    private static boolean isSet(Object config, String name) throws UnsupportedMessageException, UnknownIdentifierException {
        InteropLibrary interop = InteropLibrary.getUncached();
        // A missing member counts as false; a present member that is not a boolean makes asBoolean
        // throw UnsupportedMessageException.
        return interop.isMemberReadable(config, name) && interop.asBoolean(interop.readMember(config, name));
    }

    /**
     * Uses the same lock as close, which disposes and clears this list.
     */
    private synchronized void add(EventBinding<?> binding) {
        bindings.add(binding);
    }

    /**
     * Calls a hook of this script, unless the event comes from another context of the engine.
     */
    @TruffleBoundary
    private void call(Object fn, Object... args) {
        if (!context.isEntered()) {
            return;
        }
        try {
            // Any interop failure, such as fn not being executable or rejecting the number of
            // arguments, becomes an InsightException runtime error.
            InteropLibrary.getUncached().execute(fn, args);
        } catch (InteropException ex) {
            throw InsightException.raise(ex);
        }
    }

    /**
     * Runs the close hooks when the context closes, then removes every hook.
     */
    void onClose() {
        Object[] hooks;
        synchronized (this) {
            // Copies the hooks so that they run without this object's lock held.
            hooks = closeHooks.toArray();
        }
        for (Object fn : hooks) {
            call(fn);
        }
        // close then disposes every binding and empties both lists, which detaches this object's
        // hooks once its context finalizes.
        close();
    }

    synchronized void close() {
        bindings.forEach(EventBinding::dispose);
        bindings.clear();
        closeHooks.clear();
    }

    /**
     * Calls an enter or return hook with the node's EventContextObject and its scope.
     */
    private final class HookNode extends ExecutionEventNode {
        private final EventContext context;
        private final EventContextObject ctx;
        private final Object fn;
        private final boolean enter;

        HookNode(EventContext context, Object fn, boolean enter) {
            this.context = context;
            this.ctx = new EventContextObject(context);
            this.fn = fn;
            this.enter = enter;
        }

        @Override
        protected void onEnter(VirtualFrame frame) {
            if (enter) {
                // The frame is materialized because hook reads the scope from it behind a
                // boundary, outside the compiled path.
                hook(frame.materialize(), null);
            }
        }

        @Override
        protected void onReturnValue(VirtualFrame frame, Object result) {
            if (!enter) {
                hook(frame.materialize(), result);
            }
        }

        @Override
        protected Object onUnwind(VirtualFrame frame, Object info) {
            // The value given to returnNow arrives here as info, and returning it makes it the
            // instrumented node's result.
            return info;
        }

        @TruffleBoundary
        private void hook(MaterializedFrame frame, Object result) {
            try {
                // The enter flag picks the scope as it stands on entry to the node or at its
                // return; result is null for enter hooks.
                Object scope = NodeLibrary.getUncached().getScope(context.getInstrumentedNode(), frame, enter);
                call(fn, ctx, new VariablesObject(scope, result));
            } catch (UnsupportedMessageException ex) {
                throw InsightException.raise(ex);
            }
        }
    }
}
