/*
 * Answers lookups for the one option key of InsightInstrument, building a fresh descriptor on each
 * call from OPTION with help, syntax, category and stability that match the @Option annotation on
 * that field.
 */
package com.oracle.truffle.tools.agentscript.impl;

import com.oracle.truffle.api.TruffleOptionDescriptors;
import com.oracle.truffle.api.dsl.GeneratedBy;

import java.util.Iterator;
import java.util.List;

import org.graalvm.options.OptionCategory;
import org.graalvm.options.OptionDescriptor;
import org.graalvm.options.OptionStability;
import org.graalvm.polyglot.SandboxPolicy;

/**
 * Describes the single option, "insight", of InsightInstrument. Written by hand in the form of
 * AgentScriptInstrumentOptionDescriptors.
 */
@GeneratedBy(InsightInstrument.class)
final class InsightInstrumentOptionDescriptors implements TruffleOptionDescriptors {

    @Override
    public OptionDescriptor get(String optionName) {
        switch (optionName) {
            case "insight" -> {
                return OptionDescriptor.newBuilder(InsightInstrument.OPTION, "insight").deprecated(false).help("Use provided file as an insight script").usageSyntax("<path>").category(
                                OptionCategory.USER).stability(OptionStability.STABLE).build();
            }
            default -> {
                // Any other name gives null.
                return null;
            }
        }
    }

    @Override
    public SandboxPolicy getSandboxPolicy(String optionName) {
        // The assert fires only with assertions enabled; without them an unknown name gets the
        // same policy as insight.
        assert get(optionName) != null : "Unknown option " + optionName;
        return SandboxPolicy.TRUSTED;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        // Iteration goes through get, so it yields exactly that one descriptor.
        return List.of(get("insight")).iterator();
    }

}
