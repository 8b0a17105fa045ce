// Stand-in for GraphView (de.blox.graphview), written for this project from its callers.
package de.blox.graphview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Graph {
    private final List<Node> nodes = new ArrayList<>();
    private final Map<Node, List<Node>> successors = new HashMap<>();
    private final Map<Node, Node> predecessors = new HashMap<>();

    public void addNode(Node node) {
        if (!successors.containsKey(node)) {
            nodes.add(node);
            successors.put(node, new ArrayList<>());
        }
    }

    public void addEdge(Node from, Node to) {
        addNode(from);
        addNode(to);
        List<Node> children = successors.get(from);
        if (!children.contains(to)) {
            children.add(to);
            predecessors.put(to, from);
        }
    }

    public List<Node> getNodes() {
        return nodes;
    }

    public int getNodeCount() {
        return nodes.size();
    }

    public Node getNode(int position) {
        return nodes.get(position);
    }

    public List<Node> successorsOf(Node node) {
        List<Node> children = successors.get(node);
        return children != null ? children : new ArrayList<>();
    }

    public boolean hasPredecessor(Node node) {
        return predecessors.containsKey(node);
    }
}
