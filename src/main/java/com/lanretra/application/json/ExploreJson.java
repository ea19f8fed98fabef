package com.lanretra.application.json;

/**
 * An explore keyword; lists are ordered by weight. Identity is the id alone.
 */
public class ExploreJson {

    public int id;
    public String name;
    public int weight;

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof ExploreJson)) {
            return false;
        }

        return hashCode() == o.hashCode();
    }
}
