// Stand-in of Paper's player profile; not the real Paper.
package com.destroystokyo.paper.profile;

import java.util.UUID;

/**
 * A record here, whereas Paper's PlayerProfile is an interface.
 */
public record PlayerProfile(UUID id, String name) {

    public String getName() {
        return name;
    }
}
