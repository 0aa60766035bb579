/*
 * Presents a Truffle Source to guest hooks as an object with four readable string members, each
 * read from the Source anew on every access.
 */
package com.oracle.truffle.tools.agentscript.impl;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;
import com.oracle.truffle.api.source.Source;

import java.util.List;

/**
 * A guest source as the script sees it, with the members name, characters, language and uri.
 */
@ExportLibrary(InteropLibrary.class)
final class SourceEventObject implements TruffleObject {
    private static final List<String> MEMBERS = List.of("name", "characters", "language", "uri");

    private final Source source;

    SourceEventObject(Source source) {
        this.source = source;
    }

    @ExportMessage
    boolean hasMembers() {
        return true;
    }

    @ExportMessage
    Object getMembers(boolean includeInternal) {
        // A new array is built on each call, listing MEMBERS in their order.
        return new ArrayObject(MEMBERS.toArray());
    }

    @ExportMessage
    boolean isMemberReadable(String member) {
        return MEMBERS.contains(member);
    }

    @ExportMessage
    @TruffleBoundary
    Object readMember(String member) throws UnknownIdentifierException {
        return switch (member) {
            case "name" -> source.getName();
            // The whole text of the source, converted to a String on each read.
            case "characters" -> source.getCharacters().toString();
            // The language id of the source, as Truffle reports it.
            case "language" -> source.getLanguage();
            // Truffle makes a synthetic URI for a source with no path or URL.
            case "uri" -> source.getURI().toString();
            default -> throw UnknownIdentifierException.create(member);
        };
    }
}
