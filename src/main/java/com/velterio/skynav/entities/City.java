package com.velterio.skynav.entities;

import com.velterio.skynav.ui.map.LabelEngine;

/**
 * A named map label for a city, ranked by population and reporting its type as "City".
 */
public class City extends Waypoint implements LabelEngine.ILabel {

    private static final long serialVersionUID = -8649680290912484099L;

    private int population;
    private int populationClass;

    public City(String name, int population, int popClass) {
        // The name goes through the inherited Waypoint setter, because City keeps no name field of
        // its own.
        setName(name);
        this.population = population;
        this.populationClass = popClass;
    }

    public int getPopulation() {
        return population;
    }

    public int getPopulationClass() {
        return populationClass;
    }

    @Override
    public String getType() {
        return "City";
    }

    @Override
    public int getLabelRanking() {
        return population;
    }
}
