/*
 * A VideoView that registers itself as its own prepared, completion and error listener and adds
 * mute and unmute, recording the state in a flag. Volume changes go through the MediaPlayer stored
 * by setMediaPlayer, so that must be called before mute or unmute.
 */
package ec.unomas.network.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

public class Player extends VideoView implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private boolean is_volume_up = true;
    private MediaPlayer mediaPlayer;

    public Player(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnPreparedListener(this);
        setOnCompletionListener(this);
        setOnErrorListener(this);

    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    public void mute() {
        setVolume(0);
        is_volume_up = false;
    }

    public void unmute() {
        setVolume(100);
        is_volume_up = true;
    }

    public boolean isVolumeUp() {
        return is_volume_up;
    }

    // Maps a 0-100 percentage to a logarithmic volume level
    private void setVolume(int percent) {
        // Example: 50 percent gives 1 - ln(50)/ln(100) ≈ 0.15, 0 percent gives 0, and 100 percent
        // makes log1 zero, giving 1.0.
        double log1 = 100 - percent > 0 ? Math.log(100 - percent) : 0;
        double log2 = Math.log(100);
        float volume = (float) (1 - (log1/log2));
        mediaPlayer.setVolume(volume, volume);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false reports the error as not handled by this listener.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

    }
}
