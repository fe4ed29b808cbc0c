// Stand-in for the host's site runtime API (not the real product): random positive decimal ids and their base-36 form.
package com.melvaza.livesite.common.util;

import java.security.SecureRandom;

public class UniqueIDGenerator {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String newStringID10() {
        long id;
        do {
            id = RANDOM.nextLong() & Long.MAX_VALUE;
        } while (id == 0);
        return Long.toString(id);
    }

    /** The base-36 form of a decimal id ("36" gives "10"); null stays null. */
    public static String convert10to36(String id10) {
        return id10 == null ? null : Long.toString(Long.parseLong(id10.trim()), 36);
    }
}
