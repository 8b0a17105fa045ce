/*
 * A FrameLayout subclass with no behavior of its own: each of its three constructors passes its
 * arguments unchanged to the matching FrameLayout constructor.
 */
package ec.unomas.network.tips;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TipsContainer extends FrameLayout {
    public TipsContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TipsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TipsContainer(Context context) {
        super(context);
    }
}
