package at.briveria.briveria.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import at.briveria.briveria.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Downloads the picture at the given URL off the main thread and sets it on the ImageView. A failed
 * download leaves the view as it was. Follows backend.url as HTTPDataHandler does.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    private ImageView imageView;
    private String url;

    public DownloadImageTask(ImageView imageView) {
        this.imageView = imageView;
    }

    /**
     * For list rows, whose views are recycled: the row's view is tagged with its picture's URL, a
     * new URL shows the placeholder until its own download ends, and the same URL is not loaded again.
     */
    public static void showInRow(ImageView imageView, String url) {
        if (!url.equals(imageView.getTag())) {
            imageView.setTag(url);
            imageView.setImageResource(R.drawable.profile_placeholder);
            new DownloadImageTask(imageView).execute(url);
        }
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        url = urls[0];
        try {
            InputStream in = HTTPDataHandler.toUrl(urls[0]).openStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // a row that was handed another picture meanwhile keeps that one
        if (bitmap != null && (imageView.getTag() == null || imageView.getTag().equals(url))) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
