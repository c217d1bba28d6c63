/* Stand-in for the host's OpManagerAPICache: what the server knows about a signed-in API user. */
package com.adventnet.me.opmanager.server.util;

import java.util.Collections;
import java.util.Set;

public class OpManagerAPICache {

    private final Set<String> permissions;

    public OpManagerAPICache(Set<String> permissions) {
        this.permissions = Collections.unmodifiableSet(permissions);
    }

    /** The names of the permissions the user holds. */
    public Set<String> getPermissions() {
        return permissions;
    }
}
