/*
 * Registers the instrument under the id "agentscript" so the Truffle runtime can load it. It
 * builds an AgentScriptInstrument on request and names java.util.function.Function as its service
 * type. It declares no internal resources.
 */
package com.oracle.truffle.tools.agentscript.impl;

import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.instrumentation.TruffleInstrument;
import com.oracle.truffle.api.instrumentation.provider.TruffleInstrumentProvider;

import java.util.Collection;
import java.util.List;

@TruffleInstrument.Registration(id = "agentscript", name = "Agent Script", version = "1.2")
@GeneratedBy(AgentScriptInstrument.class)
public final class AgentScriptInstrumentProvider extends TruffleInstrumentProvider {

    @SuppressWarnings("this-escape")
    public AgentScriptInstrumentProvider() {
    }

    @Override
    protected String getInstrumentClassName() {
        // This name must match the class that create() instantiates, or the runtime would pair the
        // registration with the wrong type.
        return "com.oracle.truffle.tools.agentscript.impl.AgentScriptInstrument";
    }

    @Override
    protected Object create() {
        return new AgentScriptInstrument();
    }

    @Override
    protected Collection<String> getServicesClassNames() {
        // Function is the only service type the instrument advertises.
        return List.of("java.util.function.Function");
    }

    @Override
    protected List<String> getInternalResourceIds() {
        return List.of();
    }

    @Override
    protected Object createInternalResource(String resourceId) {
        // getInternalResourceIds returns an empty list, so every id that reaches this method ends
        // in this exception.
        throw new IllegalArgumentException(String.format("Unsupported internal resource id %s, supported ids are ", resourceId));
    }

}
