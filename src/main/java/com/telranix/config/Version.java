/*
 * Represents a recipe version as a value object that wraps one of seven accepted recipe names. The
 * constructor rejects null and any name outside its fixed list, so every instance, including those
 * from valueOf, carries an accepted name. Equality and hash code depend only on that name, so a
 * version built from the string "WEB_4_0" equals WEB_4_0.
 */
package com.telranix.config;

public class Version {

    public static final Version WEB_4_0 = new Version("WEB_4_0");
    public static final Version WEB_2_3_16 = new Version("WEB_2_3_16");
    public static final Version WEB_2_1_5 = new Version("WEB_2_1_5");
    public static final Version WEB_APP_BRIDGE_4_0 = new Version("WEB_APP_BRIDGE_4_0");
    public static final Version WEB_APP_BRIDGE_2_3_16 = new Version("WEB_APP_BRIDGE_2_3_16");
    public static final Version ISOLATED_4_3_S = new Version("ISOLATED_4_3_S");
    public static final Version ISOLATED_4_3 = new Version("ISOLATED_4_3");

    private final String recipeName;

    public Version(final String recipeName) throws IllegalArgumentException {
        if (recipeName == null) {
            throw new IllegalArgumentException("recipeName cannot be null");
        }

        // The constants above are built through this constructor during class initialization, so a
        // constant whose name is missing from this list would make loading the class fail.
        String[] validRecipeNames = {
            "WEB_4_0", "WEB_2_3_16", "WEB_2_1_5", "WEB_APP_BRIDGE_4_0", "WEB_APP_BRIDGE_2_3_16", "ISOLATED_4_3_S",
            "ISOLATED_4_3",
        };
        for (int i = 0; i < validRecipeNames.length; i++) {
            if (recipeName.equals(validRecipeNames[i])) {
                this.recipeName = recipeName;
                return;
            }
        }
        throw new IllegalArgumentException("Selected recipe not available: " + recipeName);
    }

    public String recipeName() {
        return recipeName;
    }

    @Override
    public String toString() {
        return recipeName();
    }

    /**
     * Each call builds a new instance rather than returning the matching constant, so versions
     * must be compared with equals, not ==.
     */
    public static Version valueOf(final String recipeName) {
        return new Version(recipeName);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 31 * hash + ((this.recipeName != null) ? this.recipeName.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Version other = (Version) obj;
        if ((this.recipeName == null) ? (other.recipeName != null) : !this.recipeName.equals(other.recipeName)) {
            return false;
        }
        return true;
    }
}
