/*
 * Subclasses Gson's TypeToken so that the generic type List<Runway> stays available at runtime
 * when a runway list is deserialized.
 */
package com.velterio.skynav;

import com.google.gson.reflect.TypeToken;
import com.velterio.skynav.entities.Runway;

import java.util.List;

class RunwayListTypeToken extends TypeToken<List<Runway>> {
    final Application application;

    RunwayListTypeToken(Application app) {
        application = app;
    }
}
