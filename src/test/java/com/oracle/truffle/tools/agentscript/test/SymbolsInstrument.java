/*
 * Supplies extra globals to insight scripts. onCreate registers a SymbolProvider whose map the
 * Insight instrument exposes as answer and text. The nested Provider lets the engine find the
 * instrument and its service without annotation processing.
 */
package com.oracle.truffle.tools.agentscript.test;

import com.oracle.truffle.api.instrumentation.TruffleInstrument;
import com.oracle.truffle.api.instrumentation.provider.TruffleInstrumentProvider;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.graalvm.tools.insight.Insight;

/**
 * An instrument that offers the symbols answer and text to insight scripts, or fails with failure.
 */
public final class SymbolsInstrument extends TruffleInstrument {
    /**
     * Static and read on each provider call rather than at onCreate, so a test can switch it after
     * engines exist.
     */
    static String failure;

    @Override
    protected void onCreate(Env env) {
        Insight.SymbolProvider symbols = () -> {
            if (failure != null) {
                throw new Exception(failure);
            }
            return Map.of("answer", 42, "text", "forty-two");
        };
        env.registerService(symbols);
    }

    /**
     * Registers the instrument, as the annotation processor would.
     */
    @TruffleInstrument.Registration(id = "symbols", name = "Symbols", services = Insight.SymbolProvider.class)
    public static final class Provider extends TruffleInstrumentProvider {
        @Override
        protected String getInstrumentClassName() {
            return SymbolsInstrument.class.getName();
        }

        @Override
        protected Object create() {
            return new SymbolsInstrument();
        }

        @Override
        protected Collection<String> getServicesClassNames() {
            // Lists the same service type as the Registration annotation so the engine can look it
            // up.
            return List.of(Insight.SymbolProvider.class.getName());
        }
    }
}
