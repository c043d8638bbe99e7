package com.velterio.skynav.data.userimport;

/**
 * Factory for InputParser and derived classes. Provides the correct parser  implementation for a given user-defined
 * input file.
 *
 */

public class ParserFactory {
    /**
     * The format of a user-defined airspace file.
     */
    public enum FileType {
        OPENAIR, TNP
    }

    // We currently only support OpenAir format
    public static InputParser getParser(FileType type) {
        // Only OPENAIR yields a parser: TNP falls through to null, and a null type throws
        // NullPointerException at the switch.
        switch(type) {
            case OPENAIR:
                return new OpenAirParser();
        }
        return null;
    }
}
