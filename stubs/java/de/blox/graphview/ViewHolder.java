// Stand-in for GraphView (de.blox.graphview), written for this project from its callers.
package de.blox.graphview;

import android.view.View;

public class ViewHolder {
    public final View itemView;

    public ViewHolder(View itemView) {
        this.itemView = itemView;
    }
}
