// Stand-in for ImageSliderWithSwipes (in.myinnos.imagesliderwithswipeslibrary), written for this project from its callers.
// Hides the description of the slide that leaves and slides the new one's description up.
package in.myinnos.imagesliderwithswipeslibrary.Animations;

import android.view.View;

import in.myinnos.imagesliderwithswipeslibrary.SliderTypes.BaseSliderView;

public class DescriptionAnimation implements BaseAnimationInterface {

    @Override
    public void onCurrentItemDisappear(View view) {
        View description = view.findViewWithTag(BaseSliderView.DESCRIPTION_TAG);
        if (description != null && description.getVisibility() == View.VISIBLE) {
            description.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onNextItemAppear(View view) {
        View description = view.findViewWithTag(BaseSliderView.DESCRIPTION_TAG);
        if (description != null && description.getVisibility() != View.GONE) {
            description.setVisibility(View.VISIBLE);
            description.setTranslationY(description.getHeight());
            description.animate().translationY(0).setDuration(400).start();
        }
    }
}
