/*
 * A source predicate for filters: it lets through every Source except those passed to
 * ignoreSource. Marks are held in a WeakHashMap, so a Source that is no longer referenced
 * elsewhere leaves the map.
 */
package com.oracle.truffle.tools.agentscript.impl;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.instrumentation.SourceSectionFilter;
import com.oracle.truffle.api.source.Source;

import java.util.Map;
import java.util.WeakHashMap;

final class IgnoreSources implements SourceSectionFilter.SourcePredicate {
    private final Map<Source, Boolean> ignore = new WeakHashMap<>();

    IgnoreSources() {
    }

    @CompilerDirectives.TruffleBoundary
    @Override
    public synchronized boolean test(Source s) {
        // For a Source that was never marked, the map returns null, which does not equal TRUE, so
        // the Source passes.
        return !Boolean.TRUE.equals(ignore.get(s));
    }

    /**
     * Both methods synchronize on this object, because WeakHashMap is not thread-safe on its own.
     */
    @CompilerDirectives.TruffleBoundary
    synchronized void ignoreSource(Source s) {
        ignore.put(s, Boolean.TRUE);
    }
}
