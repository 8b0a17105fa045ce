// Stand-in for GraphView (de.blox.graphview), written for this project from its callers.
// A layered tree layout: each parent is centred over its children, levels are stacked along the
// orientation, siblings are kept apart by the sibling separation (subtree separation when either
// sibling has children, and between separate trees).
package de.blox.graphview.tree;

import android.graphics.Point;

import de.blox.graphview.Algorithm;
import de.blox.graphview.Graph;
import de.blox.graphview.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Unlike the Buchheim–Walker algorithm this class is named for, which shifts subtrees together
 * until their contours nearly touch, this stub gives every subtree a band as wide as its full
 * breadth, so a narrow-topped subtree never tucks in beside a wide neighbour.
 */
public class BuchheimWalkerAlgorithm implements Algorithm {
    private final BuchheimWalkerConfiguration configuration;

    private Map<Node, List<Node>> children;
    private Map<Node, Integer> depths;
    private Map<Node, Integer> subtreeBreadth;
    private Map<Node, Integer> nodeBreadthPos;
    private Map<Node, Point> sizes;
    private boolean vertical;

    public BuchheimWalkerAlgorithm(BuchheimWalkerConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public Map<Node, Point> run(Graph graph, Map<Node, Point> sizes) {
        int orientation = configuration.getOrientation();
        this.vertical = orientation != BuchheimWalkerConfiguration.ORIENTATION_LEFT_RIGHT
                && orientation != BuchheimWalkerConfiguration.ORIENTATION_RIGHT_LEFT;
        this.sizes = sizes;
        children = new HashMap<>();
        depths = new HashMap<>();
        subtreeBreadth = new HashMap<>();
        nodeBreadthPos = new HashMap<>();

        List<Node> roots = new ArrayList<>();
        Set<Node> visited = new HashSet<>();
        for (Node node : graph.getNodes()) {
            if (!graph.hasPredecessor(node)) {
                roots.add(node);
                buildTree(graph, node, 0, visited);
            }
        }
        for (Node node : graph.getNodes()) {
            if (!visited.contains(node)) {
                roots.add(node);
                buildTree(graph, node, 0, visited);
            }
        }

        int left = 0;
        for (Node root : roots) {
            measure(root);
            place(root, left);
            left += subtreeBreadth.get(root) + configuration.getSubtreeSeparation();
        }

        List<Integer> levelSizes = new ArrayList<>();
        for (Node node : depths.keySet()) {
            int depth = depths.get(node);
            while (levelSizes.size() <= depth) {
                levelSizes.add(0);
            }
            levelSizes.set(depth, Math.max(levelSizes.get(depth), depthSize(node)));
        }
        int[] levelPos = new int[levelSizes.size()];
        int total = 0;
        for (int i = 0; i < levelSizes.size(); i++) {
            levelPos[i] = total;
            total += levelSizes.get(i) + configuration.getLevelSeparation();
        }
        total -= configuration.getLevelSeparation();

        Map<Node, Point> positions = new HashMap<>();
        for (Node node : depths.keySet()) {
            int depthPos = levelPos[depths.get(node)];
            if (orientation == BuchheimWalkerConfiguration.ORIENTATION_BOTTOM_TOP
                    || orientation == BuchheimWalkerConfiguration.ORIENTATION_RIGHT_LEFT) {
                depthPos = total - depthPos - depthSize(node);
            }
            int breadthPos = nodeBreadthPos.get(node);
            positions.put(node, vertical ? new Point(breadthPos, depthPos) : new Point(depthPos, breadthPos));
        }
        return positions;
    }

    private void buildTree(Graph graph, Node node, int depth, Set<Node> visited) {
        visited.add(node);
        depths.put(node, depth);
        List<Node> list = new ArrayList<>();
        for (Node child : graph.successorsOf(node)) {
            if (!visited.contains(child)) {
                list.add(child);
                buildTree(graph, child, depth + 1, visited);
            }
        }
        children.put(node, list);
    }

    private int breadthSize(Node node) {
        Point size = sizes.get(node);
        return size == null ? 0 : (vertical ? size.x : size.y);
    }

    private int depthSize(Node node) {
        Point size = sizes.get(node);
        return size == null ? 0 : (vertical ? size.y : size.x);
    }

    private int gap(Node a, Node b) {
        return children.get(a).isEmpty() && children.get(b).isEmpty()
                ? configuration.getSiblingSeparation() : configuration.getSubtreeSeparation();
    }

    private int childrenBreadth(Node node) {
        int breadth = 0;
        Node previous = null;
        for (Node child : children.get(node)) {
            if (previous != null) {
                breadth += gap(previous, child);
            }
            breadth += subtreeBreadth.get(child);
            previous = child;
        }
        return breadth;
    }

    private void measure(Node node) {
        for (Node child : children.get(node)) {
            measure(child);
        }
        subtreeBreadth.put(node, Math.max(breadthSize(node), childrenBreadth(node)));
    }

    private void place(Node node, int left) {
        List<Node> list = children.get(node);
        int centre;
        if (list.isEmpty()) {
            centre = left + subtreeBreadth.get(node) / 2;
        } else {
            int x = left + (subtreeBreadth.get(node) - childrenBreadth(node)) / 2;
            Node previous = null;
            for (Node child : list) {
                if (previous != null) {
                    x += gap(previous, child);
                }
                place(child, x);
                x += subtreeBreadth.get(child);
                previous = child;
            }
            Node first = list.get(0);
            Node last = list.get(list.size() - 1);
            centre = (nodeBreadthPos.get(first) + breadthSize(first) / 2
                    + nodeBreadthPos.get(last) + breadthSize(last) / 2) / 2;
        }
        nodeBreadthPos.put(node, centre - breadthSize(node) / 2);
    }
}
