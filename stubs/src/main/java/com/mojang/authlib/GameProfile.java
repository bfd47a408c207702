// Stand-in of authlib's player profile; not the real authlib.
package com.mojang.authlib;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.properties.Property;

/**
 * Only the name is read here; the id is the tab entry's own profileId.
 */
public class GameProfile {

    private final String name;
    private final Map<String, Property> properties = new HashMap<>();

    /**
     * Ignores id, unlike authlib's GameProfile, which keeps it for getId.
     */
    public GameProfile(UUID id, String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, Property> getProperties() {
        return properties;
    }
}
