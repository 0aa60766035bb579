/*
 * Describes the one option, "agentscript", to the Truffle options system, bound to the
 * AgentScriptInstrument.DEPRECATED key. Lookup by name and iteration each build their own copy of
 * the same user-facing, experimental descriptor. The sandbox-policy query reuses that lookup only
 * to check the name.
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

@GeneratedBy(AgentScriptInstrument.class)
final class AgentScriptInstrumentOptionDescriptors implements TruffleOptionDescriptors {

    @Override
    public OptionDescriptor get(String optionName) {
        // The switch matches the name exactly and is case-sensitive. Any other name returns null
        // instead of throwing, and a null name throws NullPointerException.
        switch (optionName) {
            case "agentscript" -> {
                return OptionDescriptor.newBuilder(AgentScriptInstrument.DEPRECATED, "agentscript").deprecated(false).help("Deprecated. Use --insight!").usageSyntax("").category(
                                OptionCategory.USER).stability(OptionStability.EXPERIMENTAL).build();
            }
            default -> {
                return null;
            }
        }
    }

    @Override
    public SandboxPolicy getSandboxPolicy(String optionName) {
        // With assertions enabled, an unknown name fails here. Without them, any name, known or
        // not, gets TRUSTED.
        assert get(optionName) != null : "Unknown option " + optionName;
        return SandboxPolicy.TRUSTED;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        // This builds a new descriptor with the same settings as the one in get, so both builders
        // must be changed together.
        return List.of(OptionDescriptor.newBuilder(AgentScriptInstrument.DEPRECATED, "agentscript").deprecated(false).help("Deprecated. Use --insight!").usageSyntax("").category(
                        OptionCategory.USER).stability(OptionStability.EXPERIMENTAL).build()).iterator();
    }

}
