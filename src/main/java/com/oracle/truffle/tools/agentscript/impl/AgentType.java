/*
 * Lists the event kinds a script can hook and maps a name onto one of them.
 */
package com.oracle.truffle.tools.agentscript.impl;

enum AgentType {
    SOURCE,
    ENTER,
    RETURN,
    CLOSE;

    static AgentType find(String typeName) {
        try {
            // The name is upper-cased first, so "enter" and "Enter" both resolve to ENTER; a null
            // name throws NullPointerException.
            return valueOf(typeName.toUpperCase());
        } catch (IllegalArgumentException missingType) {
            // An unknown name becomes an InsightException that is given every valid kind.
            throw InsightException.unknownType(missingType, typeName, AgentType.values());
        }
    }
}
