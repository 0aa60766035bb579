/*
 * Keeps a list of scripts and a set of started contexts under the instrument's own lock, and runs
 * each script once in each context. register adds a script and runs it in the contexts already
 * started, while onLanguageContextInitialized records a new context and runs the scripts already
 * registered. Each run yields an InsightObject, which the Script keeps until that context's
 * language is finalized or the script is closed.
 */
package com.oracle.truffle.tools.agentscript.impl;

import com.oracle.truffle.api.InstrumentInfo;
import com.oracle.truffle.api.Option;
import com.oracle.truffle.api.TruffleContext;
import com.oracle.truffle.api.instrumentation.ContextsListener;
import com.oracle.truffle.api.instrumentation.TruffleInstrument;
import com.oracle.truffle.api.nodes.LanguageInfo;
import com.oracle.truffle.api.source.Source;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.graalvm.options.OptionCategory;
import org.graalvm.options.OptionDescriptors;
import org.graalvm.options.OptionKey;
import org.graalvm.options.OptionStability;
import org.graalvm.tools.insight.Insight;

/**
 * Runs each registered script once in each context, before the guest's first code, with an
 * InsightObject as its parameter {@code insight}. The option's script is registered at start, and
 * an embedder registers more through the Function service.
 */
class InsightInstrument extends TruffleInstrument implements ContextsListener {
    @Option(name = "", help = "Use provided file as an insight script", category = OptionCategory.USER, stability = OptionStability.STABLE, usageSyntax = "<path>")
    static final OptionKey<String> OPTION = new OptionKey<>("");

    /**
     * Shared with InsightObject, whose filters pass it to sourceIs; Script.run adds each script's
     * own source to it.
     */
    final IgnoreSources ignoreSources = new IgnoreSources();
    private final String id;
    private final OptionKey<String> option;
    private final List<Script> scripts = new ArrayList<>();
    /** The contexts whose languages have started, and so run each script at once. */
    private final Set<TruffleContext> contexts = new HashSet<>();
    Env env;

    InsightInstrument() {
        this(Insight.ID, OPTION);
    }

    InsightInstrument(String id, OptionKey<String> option) {
        this.id = id;
        this.option = option;
    }

    @Override
    protected OptionDescriptors getOptionDescriptors() {
        return new InsightInstrumentOptionDescriptors();
    }

    @Override
    protected void onCreate(Env instrumentEnv) {
        this.env = instrumentEnv;
        // Passing true also reports contexts that already exist, so an instrument created late
        // still sees them.
        env.getInstrumenter().attachContextsListener(this, true);
        // An embedder that looks up this Function service registers a script by applying it to a
        // polyglot Source, and unregisters it by closing the returned Script.
        Function<org.graalvm.polyglot.Source, AutoCloseable> service = src -> register(() -> toSource(src));
        env.registerService(service);
        String path = env.getOptions().get(option);
        if (!path.isEmpty()) {
            // The supplier is called once per run, so the file is read and built again for each
            // context; a read failure becomes an exit with status 1.
            register(() -> {
                File file = new File(path);
                try {
                    return toSource(org.graalvm.polyglot.Source.newBuilder(org.graalvm.polyglot.Source.findLanguage(file), file).build());
                } catch (IOException ex) {
                    throw InsightException.notFound(path);
                }
            });
        }
    }

    private static Source toSource(org.graalvm.polyglot.Source src) {
        // Only the language, characters and name cross over from the polyglot Source.
        return Source.newBuilder(src.getLanguage(), src.getCharacters(), src.getName()).build();
    }

    private AutoCloseable register(Supplier<Source> source) {
        Script script = new Script(source);
        TruffleContext[] running;
        // Adding the script and copying the contexts under one lock, which
        // onLanguageContextInitialized also takes, means a context that starts at the same moment
        // is caught by exactly one of the two paths, never both or neither.
        synchronized (this) {
            scripts.add(script);
            running = contexts.toArray(new TruffleContext[0]);
        }
        for (TruffleContext context : running) {
            // The thread must be entered in the context to run the script there; prev restores
            // whatever context the thread was in before.
            Object prev = context.enter(null);
            try {
                script.run(context);
            } finally {
                context.leave(null, prev);
            }
        }
        return script;
    }

    @Override
    public void onLanguageContextInitialized(TruffleContext context, LanguageInfo language) {
        Script[] toRun;
        synchronized (this) {
            // This callback comes once per language, so a context that starts a second language
            // arrives again; the failed add keeps the scripts from running a second time.
            if (!contexts.add(context)) {
                return;
            }
            toRun = scripts.toArray(new Script[0]);
        }
        for (Script script : toRun) {
            script.run(context);
        }
    }

    @Override
    public void onLanguageContextFinalized(TruffleContext context, LanguageInfo language) {
        List<InsightObject> closing = new ArrayList<>();
        synchronized (this) {
            for (Script script : scripts) {
                // The predicate collects each removed agent into closing, and add always returns
                // true, so every agent of this context is removed.
                script.agents.removeIf(agent -> agent.context.equals(context) && closing.add(agent));
            }
        }
        // Close hooks, which are guest code, run only after the lock is released.
        closing.forEach(InsightObject::onClose);
    }

    @Override
    public synchronized void onContextClosed(TruffleContext context) {
        contexts.remove(context);
    }

    @Override
    public void onContextCreated(TruffleContext context) {
    }

    @Override
    public void onLanguageContextCreated(TruffleContext context, LanguageInfo language) {
    }

    @Override
    public void onLanguageContextDisposed(TruffleContext context, LanguageInfo language) {
    }

    /**
     * A registered script and the insight objects of its runs. close() removes their hooks, and
     * the script runs in no later context.
     */
    private final class Script implements AutoCloseable {
        private final Supplier<Source> source;
        private final List<InsightObject> agents = new ArrayList<>();

        Script(Supplier<Source> source) {
            this.source = source;
        }

        void run(TruffleContext context) {
            Source src = source.get();
            ignoreSources.ignoreSource(src);
            InsightObject agent = new InsightObject(InsightInstrument.this, context);
            synchronized (InsightInstrument.this) {
                // The agent is stored before the script runs, so closing the Script during or
                // after the run still removes the hooks it adds.
                agents.add(agent);
            }
            // Names and values are built as parallel lists with insight first; each other
            // instrument that offers an Insight.SymbolProvider appends its symbols, and this
            // instrument's own id is skipped.
            List<String> names = new ArrayList<>(List.of("insight"));
            List<Object> values = new ArrayList<>(List.of(agent));
            for (InstrumentInfo info : env.getInstruments().values()) {
                Insight.SymbolProvider provider = info.getId().equals(id) ? null : env.lookup(info, Insight.SymbolProvider.class);
                if (provider != null) {
                    try {
                        provider.symbolsWithValues().forEach((name, value) -> {
                            names.add(name);
                            values.add(value);
                        });
                    } catch (Exception ex) {
                        throw InsightException.raise(ex);
                    }
                }
            }
            try {
                // The script is parsed as a function of those parameter names and called with the
                // values in the same order.
                env.parse(src, names.toArray(new String[0])).call(values.toArray());
            } catch (IOException ex) {
                throw InsightException.raise(ex);
            }
        }

        @Override
        public void close() {
            synchronized (InsightInstrument.this) {
                // Removing the script keeps it out of contexts that start later; contexts it
                // already ran in lose their hooks through close.
                scripts.remove(this);
                agents.forEach(InsightObject::close);
                agents.clear();
            }
        }
    }
}
