package sme.oelmann.sme_tools.helpers;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays a raw sound once.
 */
public class Player {
    private Context context;
    private int rawId;

    public Player(Context context, int rawId) {
        this.context = context;
        this.rawId = rawId;
    }

    public void play() {
        // A new player for each call, so sounds may overlap; each one frees itself when its sound
        // completes.
        MediaPlayer mediaPlayer = MediaPlayer.create(context, rawId);
        //null when the sound cannot be prepared
        if(mediaPlayer == null) {
            return;
        }

        //free the player when the sound ends
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        // Started only after the listener is set, so even a very short sound is released.
        mediaPlayer.start();
    }
}
