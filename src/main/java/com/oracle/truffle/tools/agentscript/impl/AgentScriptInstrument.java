package com.oracle.truffle.tools.agentscript.impl;

import com.oracle.truffle.api.Option;

import org.graalvm.options.OptionCategory;
import org.graalvm.options.OptionDescriptors;
import org.graalvm.options.OptionKey;
import org.graalvm.options.OptionStability;

/**
 * The deprecated twin of InsightInstrument: the same instrument under id "agentscript", with an
 * option of that name.
 */
final class AgentScriptInstrument extends InsightInstrument {
    @Option(name = "", help = "Deprecated. Use --insight!", category = OptionCategory.USER, stability = OptionStability.EXPERIMENTAL)
    static final OptionKey<String> DEPRECATED = new OptionKey<>("");

    AgentScriptInstrument() {
        super("agentscript", DEPRECATED);
    }

    @Override
    protected OptionDescriptors getOptionDescriptors() {
        return new AgentScriptInstrumentOptionDescriptors();
    }
}
