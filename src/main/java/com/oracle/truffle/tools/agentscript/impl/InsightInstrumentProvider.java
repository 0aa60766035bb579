/*
 * Registers the instrument under the id "insight" so the Truffle runtime can discover it. It
 * creates an InsightInstrument on request and advertises java.util.function.Function as its
 * service type. It declares no internal resources.
 */
package com.oracle.truffle.tools.agentscript.impl;

import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.instrumentation.TruffleInstrument;
import com.oracle.truffle.api.instrumentation.provider.TruffleInstrumentProvider;

import java.util.Collection;
import java.util.List;

@TruffleInstrument.Registration(id = "insight", name = "Insight", version = "1.2", website = "https://www.graalvm.org/tools/graalvm-insight/")
@GeneratedBy(InsightInstrument.class)
public final class InsightInstrumentProvider extends TruffleInstrumentProvider {

    @SuppressWarnings("this-escape")
    public InsightInstrumentProvider() {
    }

    @Override
    protected String getInstrumentClassName() {
        // This must name the same class that create() builds, or the registration and the created
        // instance would disagree.
        return "com.oracle.truffle.tools.agentscript.impl.InsightInstrument";
    }

    @Override
    protected Object create() {
        return new InsightInstrument();
    }

    @Override
    protected Collection<String> getServicesClassNames() {
        // Function is the only service type listed for this instrument.
        return List.of("java.util.function.Function");
    }

    @Override
    protected List<String> getInternalResourceIds() {
        return List.of();
    }

    @Override
    protected Object createInternalResource(String resourceId) {
        // getInternalResourceIds is empty, so every id reaches this throw.
        throw new IllegalArgumentException(String.format("Unsupported internal resource id %s, supported ids are ", resourceId));
    }

}
