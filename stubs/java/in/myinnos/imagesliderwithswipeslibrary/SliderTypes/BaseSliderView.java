// Stand-in for ImageSliderWithSwipes (in.myinnos.imagesliderwithswipeslibrary), written for this project from its callers.
package in.myinnos.imagesliderwithswipeslibrary.SliderTypes;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public abstract class BaseSliderView {
    public static final String DESCRIPTION_TAG = "slider_description";

    public enum ScaleType { CenterInside, CenterCrop, FitCenterCrop }

    public interface OnSliderClickListener {
        void onSliderClick(BaseSliderView slider);
    }

    protected final Context context;
    private String description;
    private int descriptionSize = 14;
    private String url;
    private ScaleType scaleType = ScaleType.CenterCrop;
    private OnSliderClickListener onSliderClickListener;

    protected BaseSliderView(Context context) {
        this.context = context;
    }

    public BaseSliderView description(String description) {
        this.description = description;
        return this;
    }

    public BaseSliderView descriptionSize(int descriptionSize) {
        this.descriptionSize = descriptionSize;
        return this;
    }

    public BaseSliderView image(String url) {
        this.url = url;
        return this;
    }

    public BaseSliderView setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        return this;
    }

    public BaseSliderView setOnSliderClickListener(OnSliderClickListener listener) {
        this.onSliderClickListener = listener;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public int getDescriptionSize() {
        return descriptionSize;
    }

    public String getUrl() {
        return url;
    }

    public abstract View getView();

    // Sends clicks on the slide to the listener and loads the image URL into the target.
    protected void bindEventAndShow(View view, ImageView target) {
        view.setOnClickListener(v -> {
            if (onSliderClickListener != null) {
                onSliderClickListener.onSliderClick(this);
            }
        });
        if (url == null || url.isEmpty()) {
            return;
        }
        // Loads with no callback or placeholders. The library's slide also shows any empty and
        // error drawables, reports load start and end to an image-load listener, and hides its
        // loading bar when done; this stub does none of these.
        RequestCreator request = Picasso.get().load(url);
        switch (scaleType) {
            case CenterInside:
                request.fit().centerInside();
                break;
            case CenterCrop:
                request.fit().centerCrop();
                break;
            case FitCenterCrop:
                target.setScaleType(ImageView.ScaleType.FIT_CENTER);
                break;
        }
        request.into(target);
    }
}
