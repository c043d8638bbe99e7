package com.velterio.skynav.data.userimport;

import com.velterio.skynav.entities.Airspace;

import java.io.InputStream;
import java.util.List;

/**
 * Interface for classes that parse user-defined airspace input files.
 *
 */

public interface InputParser {
    /**
     * Returns every airspace read from the stream; unreadable input is reported as ParseException.
     */
    public List<Airspace> parse(InputStream stream) throws ParseException;
}
