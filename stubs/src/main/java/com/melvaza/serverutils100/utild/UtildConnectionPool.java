// Stand-in for the host's server utilities (not the real product): the pool of connections to the
// server's helper daemon. Nothing is pooled here, so closing has nothing to release.
package com.melvaza.serverutils100.utild;

public class UtildConnectionPool {
    private static final UtildConnectionPool INSTANCE = new UtildConnectionPool();

    public static UtildConnectionPool getInstance() {
        return INSTANCE;
    }

    public void close() {
    }
}
