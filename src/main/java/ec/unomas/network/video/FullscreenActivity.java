/*
 * Plays one remote video full screen: the URL joins a base string resource, the "/videos/" path
 * and the intent's "filename" extra. A progress bar shows until the player is prepared, then
 * playback starts with standard media controls, and the activity closes itself when the video
 * finishes.
 */
package ec.unomas.network.video;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import ec.unomas.network.R;

public class FullscreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.activity_fullscreen);

        ProgressBar pb = findViewById(R.id.video_loading);
        pb.setVisibility(View.VISIBLE);

        VideoView video_container = findViewById(R.id.video_view);
        // A missing "filename" extra yields null, which string concatenation turns into the
        // literal text "null" in the path.
        Uri video = Uri.parse(getString(R.string.s3)+"/videos/"+getIntent().getStringExtra("filename"));
        MediaController mc = new MediaController(this);

        video_container.setMediaController(mc);
        video_container.setVideoURI(video);
        video_container.setOnPreparedListener(mp -> {
            pb.setVisibility(View.GONE);
            video_container.requestFocus();
            video_container.start();
        });
        video_container.setOnCompletionListener(mp->{
            finish();
        });
    }
}
