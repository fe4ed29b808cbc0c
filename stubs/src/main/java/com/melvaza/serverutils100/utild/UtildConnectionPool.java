// Stand-in for the host's server utilities (not the real product): the pool of connections to the
// server's helper daemon. Nothing is pooled here; closing marks the pool closed.
package com.melvaza.serverutils100.utild;

public class UtildConnectionPool {
    private static final UtildConnectionPool INSTANCE = new UtildConnectionPool();
    private boolean closed;

    public static UtildConnectionPool getInstance() {
        return INSTANCE;
    }

    public synchronized void close() {
        closed = true;
    }

    public synchronized boolean isClosed() {
        return closed;
    }
}
