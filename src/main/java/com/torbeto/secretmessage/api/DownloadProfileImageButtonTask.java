package com.torbeto.secretmessage.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.Button;

import com.torbeto.secretmessage.ImageCache;

/**
 * Loads the image whose URL is the Button's tag, from the cache or the web, and shows it as the
 * button's left drawable, if the tag still holds that URL.
 */
public class DownloadProfileImageButtonTask extends AsyncTask<Button, Void, Bitmap>
{
    private Context context;
    private Button button;
    private String url;

    public DownloadProfileImageButtonTask(Context context)
    {
        this.context = context;
    }

    @Override
    protected Bitmap doInBackground(Button... buttons)
    {
        button = buttons[0];
        url = (String)button.getTag();
        return ImageCache.instance().getImage(url);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap)
    {
        if (bitmap != null && url.equals(button.getTag())) {
            button.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(context.getResources(), bitmap), null, null, null);
        }
    }
}
