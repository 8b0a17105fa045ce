// Stand-in for GraphView (de.blox.graphview), written for this project from its callers.
package de.blox.graphview;

import android.view.View;
import android.view.ViewGroup;

public abstract class BaseGraphAdapter<VH extends ViewHolder> {
    private final Graph graph;
    private Algorithm algorithm;
    private Runnable observer;

    public BaseGraphAdapter(Graph graph) {
        this.graph = graph;
    }

    public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindViewHolder(VH viewHolder, Object data, int position);

    public Graph getGraph() {
        return graph;
    }

    public int getCount() {
        return graph.getNodeCount();
    }

    public Algorithm getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(Algorithm algorithm) {
        this.algorithm = algorithm;
        notifyDataChanged();
    }

    public void notifyDataChanged() {
        if (observer != null) {
            observer.run();
        }
    }

    void setObserver(Runnable observer) {
        this.observer = observer;
    }

    View createView(ViewGroup parent, int position) {
        VH holder = onCreateViewHolder(parent, 0);
        onBindViewHolder(holder, graph.getNode(position).getData(), position);
        return holder.itemView;
    }
}
