package com.torbeto.secretmessage.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.torbeto.secretmessage.ImageCache;

/**
 * Loads the image whose URL is the ImageView's tag, from the cache or the web, and shows it. A
 * view whose tag has changed meanwhile, e.g. a recycled list row, is left alone.
 */
public class DownloadImageTask extends AsyncTask<ImageView, Void, Bitmap>
{
    private Context context;
    private ImageView imageView;
    private String url;

    public DownloadImageTask(Context context)
    {
        this.context = context;
    }

    @Override
    protected Bitmap doInBackground(ImageView... imageViews)
    {
        imageView = imageViews[0];
        url = (String)imageView.getTag();
        return ImageCache.instance().getImage(url);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap)
    {
        if (bitmap != null && url.equals(imageView.getTag())) {
            imageView.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
        }
    }
}
