// Replacement for the GifAnimationDrawable library: an AnimationDrawable of a GIF's frames, drawn with android.graphics.Movie (the first frame alone when Movie cannot play it).
package com.hipmob.gifanimationdrawable;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifAnimationDrawable extends AnimationDrawable {
    private static final int FRAME_MS = 100;

    /**
     * @param inline in the library, whether all frames are decoded before returning; here they
     *               always are
     * @throws IOException when the stream cannot be read or holds no image
     */
    public GifAnimationDrawable(InputStream is, boolean inline) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = is.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        is.close();
        byte[] data = bytes.toByteArray();

        Movie movie = Movie.decodeByteArray(data, 0, data.length);
        if (movie != null && movie.duration() > 0 && movie.width() > 0) {
            for (int t = 0; t < movie.duration(); t += FRAME_MS) {
                Bitmap frame = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
                movie.setTime(t);
                movie.draw(new Canvas(frame), 0, 0);
                addFrame(new BitmapDrawable(frame), Math.min(FRAME_MS, movie.duration() - t));
            }
        } else {
            Bitmap first = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (first == null) {
                throw new IOException("not an image");
            }
            addFrame(new BitmapDrawable(first), FRAME_MS);
        }
    }
}
