// Stand-in for GraphView (de.blox.graphview), written for this project from its callers.
// Nodes holding equal data are the same node.
package de.blox.graphview;

public class Node {
    private final Object data;

    public Node(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Node && (data == null ? ((Node) o).data == null : data.equals(((Node) o).data));
    }

    @Override
    public int hashCode() {
        return data == null ? 0 : data.hashCode();
    }
}
