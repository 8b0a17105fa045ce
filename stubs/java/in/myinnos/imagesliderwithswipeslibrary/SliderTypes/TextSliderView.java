// Stand-in for ImageSliderWithSwipes (in.myinnos.imagesliderwithswipeslibrary), written for this project from its callers.
// A slide: the image filling the page with its description on a dark band at the bottom.
package in.myinnos.imagesliderwithswipeslibrary.SliderTypes;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class TextSliderView extends BaseSliderView {

    public TextSliderView(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        // Built in code, whereas the library inflates its own layout resource for this slide, so
        // here the description carries DESCRIPTION_TAG instead of a layout id.
        FrameLayout page = new FrameLayout(context);
        ImageView image = new ImageView(context);
        page.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView description = new TextView(context);
        description.setTag(DESCRIPTION_TAG);
        description.setText(getDescription());
        description.setTextSize(TypedValue.COMPLEX_UNIT_SP, getDescriptionSize());
        description.setTextColor(Color.WHITE);
        description.setBackgroundColor(0x99000000);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        description.setPadding(padding, padding, padding, padding);
        description.setVisibility(getDescription() == null || getDescription().isEmpty() ? View.GONE : View.VISIBLE);
        page.addView(description, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        bindEventAndShow(page, image);
        return page;
    }
}
