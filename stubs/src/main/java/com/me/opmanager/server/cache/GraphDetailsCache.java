/* Stand-in for the host's cached graph (monitor) definition: id and name. */
package com.me.opmanager.server.cache;

public class GraphDetailsCache {

    private final long graphId;
    private final String graphName;

    GraphDetailsCache(long graphId, String graphName) {
        this.graphId = graphId;
        this.graphName = graphName;
    }

    public long getGraphId() {
        return graphId;
    }

    public String getGraphName() {
        return graphName;
    }

    @Override
    public String toString() {
        return "GraphDetailsCache[graphId=" + graphId + ", graphName=" + graphName + "]";
    }
}
