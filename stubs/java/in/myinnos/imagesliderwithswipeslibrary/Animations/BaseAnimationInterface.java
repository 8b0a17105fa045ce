// Stand-in for ImageSliderWithSwipes (in.myinnos.imagesliderwithswipeslibrary), written for this project from its callers.
package in.myinnos.imagesliderwithswipeslibrary.Animations;

import android.view.View;

public interface BaseAnimationInterface {
    void onCurrentItemDisappear(View view);

    void onNextItemAppear(View view);
}
