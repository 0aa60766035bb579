package org.graalvm.tools.insight;

import java.util.Map;

/**
 * Constants and interfaces of the Insight tool.
 */
public final class Insight {
    /**
     * Identifier of the Insight tool.
     */
    public static final String ID = "insight";

    /**
     * Version of the Insight tool.
     */
    public static final String VERSION = "1.2";

    /**
     * Holds only constants and nested interfaces. It is never instantiated.
     */
    private Insight() {
    }

    /**
     * A service interface allowing resolution of symbols in the current context.
     */
    public interface SymbolProvider {
        /**
         * Computes mapping between symbol names and their values.
         *
         * @return map of symbol names to their values
         * @throws Exception if the evaluation of symbols fails
         */
        public Map<String, ? extends Object> symbolsWithValues() throws Exception;
    }
}
