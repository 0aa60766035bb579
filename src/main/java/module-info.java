/**
 * Declares the module that offers both instrument providers to Truffle through the service loader.
 * It exports only org.graalvm.tools.insight, so the impl package where the providers live stays
 * closed.
 */
module org.graalvm.tools.insight {
    requires org.graalvm.collections;
    requires org.graalvm.polyglot;
    requires org.graalvm.truffle;
    requires jdk.unsupported;

    // Any module that reads this one also reads org.graalvm.word.
    requires transitive org.graalvm.word;

    // Each provider must be listed here to be discovered.
    provides com.oracle.truffle.api.instrumentation.provider.TruffleInstrumentProvider with
                    com.oracle.truffle.tools.agentscript.impl.AgentScriptInstrumentProvider,
                    com.oracle.truffle.tools.agentscript.impl.InsightInstrumentProvider;

    exports org.graalvm.tools.insight;
}
