package app.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * Plays one audio guide from its URL. The stream is prepared in the background and starts when
 * ready; stop() releases the player, which cannot be played again.
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    private final MediaPlayer player = new MediaPlayer();
    // True from play() until the end of the audio or stop(); MediaPlayer.isPlaying() is still false
    // while the stream is being prepared.
    private boolean playing = false;

    public AudioPlayer(Context context, String url) {
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(context, Uri.parse(url));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void play() {
        playing = true;
        // Call once per player: prepareAsync is only valid right after the data source is set.
        player.prepareAsync();
    }

    public void stop() {
        playing = false;
        // A released player accepts no more calls, so play() must not follow stop().
        player.release();
    }

    public boolean isPlaying() {
        return playing;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A stop() before the stream was ready leaves it silent.
        if (playing) {
            mp.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A natural end only clears the flag; the player is held until stop() releases it.
        playing = false;
    }
}
