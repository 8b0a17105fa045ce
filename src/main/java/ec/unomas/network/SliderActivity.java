/*
 * Shows a full-screen image slider whose slides depend on the "type" intent extra. It can show the
 * current item's images, one event card, a comma-separated gallery, an employee list, a
 * "::"-separated user gallery, or the current business image. Every branch builds TextSliderView
 * slides with an image address, caption, size and scale type and adds them to one SliderLayout.
 * Shared transition, indicator and animation settings are applied after that, and auto cycling
 * stops in onStop. Item, event and gallery photos are file names joined to the s3 string resource
 * plus "/photos/"; employee and user-gallery extras already carry complete image addresses.
 */
package ec.unomas.network;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ec.unomas.network.models.Image;

import in.myinnos.imagesliderwithswipeslibrary.Animations.DescriptionAnimation;
import in.myinnos.imagesliderwithswipeslibrary.SliderLayout;
import in.myinnos.imagesliderwithswipeslibrary.SliderTypes.BaseSliderView;
import in.myinnos.imagesliderwithswipeslibrary.SliderTypes.TextSliderView;

public class SliderActivity extends AppCompatActivity implements BaseSliderView.OnSliderClickListener {

    private SliderLayout mDemoSlider;
    private NETWORK unomas;
    private String photoBaseUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slider);

        // currentItem and currentBiz are read from this application object, so the screen that
        // launches this one must have set them for the item and fallback branches.
        unomas = (NETWORK)getApplication();
        photoBaseUrl = getString(R.string.s3);

        mDemoSlider = findViewById(R.id.slider);

        // One slide per image of the current item, each captioned with the item's name.
        if (getIntent().getStringExtra("type").equals("item")){
            for (Image image : unomas.currentItem.getImages()){
                TextSliderView textSliderView = new TextSliderView(this);
                textSliderView.description(unomas.currentItem.getName())
                        .descriptionSize(15)
                        .image(photoBaseUrl+"/photos/"+image.getFilename())
                        .setScaleType(BaseSliderView.ScaleType.CenterInside)
                        .setOnSliderClickListener(this);
                mDemoSlider.addSlider(textSliderView);
            }
        }
        else if (getIntent().getStringExtra("type").equals("event")){
            String photo = photoBaseUrl+"/photos/"+getIntent().getStringExtra("photo");
            String title = getIntent().getStringExtra("title");
            String description = getIntent().getStringExtra("description");
            String start = getIntent().getStringExtra("fecha");
            TextSliderView textSliderView = new TextSliderView(this);
            // The event caption stacks title, description and the "fecha" extra on three lines.
            textSliderView.description(title+"\n"+description+"\n"+start)
                    .descriptionSize(15)
                    .image(photo)
                    .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                    .setOnSliderClickListener(this);
            mDemoSlider.addSlider(textSliderView);
        }
        else if (getIntent().getStringExtra("type").equals("gallery")){
            String main = getIntent().getStringExtra("main");
            TextSliderView textSliderView = new TextSliderView(this);
            // The main photo is always slide "1"; the captions serve as page numbers.
            textSliderView.description(String.valueOf(1))
                    .descriptionSize(10)
                    .image(photoBaseUrl+"/photos/"+main)
                    .setScaleType(BaseSliderView.ScaleType.CenterInside)
                    .setOnSliderClickListener(this);
            mDemoSlider.addSlider(textSliderView);
            int i = 2;
            // Example: pics "a.jpg,b.jpg,c.jpg" with main "b.jpg" gives slides 1=b, 2=a, 3=c; main
            // is skipped in the loop so it is not shown twice, and i grows only for added slides
            // so the numbers stay consecutive.
            for (String photo : getIntent().getStringExtra("pics").split(",")){
                if (!photo.equals(main)) {
                    TextSliderView textSliderViewNext = new TextSliderView(this);
                    textSliderViewNext.description(String.valueOf(i))
                            .descriptionSize(10)
                            .image(photoBaseUrl + "/photos/" + photo)
                            .setScaleType(BaseSliderView.ScaleType.CenterInside)
                            .setOnSliderClickListener(this);
                    mDemoSlider.addSlider(textSliderViewNext);
                    i++;
                }
            }
        }

        else if (getIntent().getStringExtra("type").equals("employees")){
            String main = getIntent().getStringExtra("main_photo");
            String main_name = getIntent().getStringExtra("main_name");
            TextSliderView textSliderView = new TextSliderView(this);
            textSliderView.description(main_name)
                    .descriptionSize(18)
                    .image(main)
                    .setScaleType(BaseSliderView.ScaleType.CenterInside)
                    .setOnSliderClickListener(this);
            mDemoSlider.addSlider(textSliderView);
            // names and photos are paired by index. For names "Ann,Bo" and photos "p1,p2" with
            // main_photo "p1", one extra slide "Bo" with p2 follows the main slide.
            String[] names = getIntent().getStringExtra("names").split(",");
            String[] photos = getIntent().getStringExtra("photos").split(",");
            for (int i=0;i<photos.length;i++){
                if (!photos[i].equals(main)) {
                    TextSliderView textSliderViewNext = new TextSliderView(this);
                    textSliderViewNext.description(names[i])
                            .descriptionSize(18)
                            .image(photos[i])
                            .setScaleType(BaseSliderView.ScaleType.FitCenterCrop)
                            .setOnSliderClickListener(this);
                    mDemoSlider.addSlider(textSliderViewNext);
                }
            }
        }
        else if (getIntent().getStringExtra("type").equals("user_gallery")){
            String main = getIntent().getStringExtra("main_photo");
            String main_name = getIntent().getStringExtra("main_name");
            TextSliderView textSliderView = new TextSliderView(this);
            textSliderView.description(main_name)
                    .descriptionSize(18)
                    .image(main)
                    .setScaleType(BaseSliderView.ScaleType.CenterInside)
                    .setOnSliderClickListener(this);
            mDemoSlider.addSlider(textSliderView);
            // Same pairing as the employees branch, but splitting on "::" lets names or addresses
            // that contain commas stay whole.
            String[] names = getIntent().getStringExtra("names").split("::");
            String[] photos = getIntent().getStringExtra("photos").split("::");
            for (int i=0;i<photos.length;i++){
                if (!photos[i].equals(main)) {
                    TextSliderView textSliderViewNext = new TextSliderView(this);
                    textSliderViewNext.description(names[i])
                            .descriptionSize(18)
                            .image(photos[i])
                            .setScaleType(BaseSliderView.ScaleType.FitCenterCrop)
                            .setOnSliderClickListener(this);
                    mDemoSlider.addSlider(textSliderViewNext);
                }
            }
        }
        else {
            // The fallback adds a slide only when a current business exists; otherwise the slider
            // is left empty.
            if (unomas.currentBiz != null) {
                TextSliderView textSliderView = new TextSliderView(this);
                textSliderView.description(String.valueOf(1))
                        .descriptionSize(20)
                        .image(unomas.currentBiz.getImage())
                        .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                        .setOnSliderClickListener(this);
                mDemoSlider.addSlider(textSliderView);
            }
        }

        // These settings run after whichever branch filled the slider, so they apply to every
        // type.
        mDemoSlider.setPresetTransformer(SliderLayout.Transformer.Stack);
        mDemoSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Top);
        mDemoSlider.setCustomAnimation(new DescriptionAnimation());
        mDemoSlider.setDuration(60000);
        // Sets the same Stack transformer again, this time by its name.
        mDemoSlider.setPresetTransformer("Stack");
    }

    /**
     * Clicks are ignored; the listener exists only because every slide registers this activity.
     */
    @Override
    public void onSliderClick(BaseSliderView slider) {
    }

    @Override
    protected void onStop() {
        // Stops the slider's automatic cycling before the activity stops so it doesn't keep paging
        // while hidden.
        mDemoSlider.stopAutoCycle();
        super.onStop();
    }
}
