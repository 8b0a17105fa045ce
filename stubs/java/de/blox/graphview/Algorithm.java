// Stand-in for GraphView (de.blox.graphview), written for this project from its callers.
package de.blox.graphview;

import android.graphics.Point;

import java.util.Map;

public interface Algorithm {
    // Given each node's measured size (x = width, y = height), returns each node's top-left corner.
    Map<Node, Point> run(Graph graph, Map<Node, Point> sizes);
}
