package com.dravedex.guias.alpelupe;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Images of an HTML text: each one is loaded in the background and shown once it arrives.
 */
public class HtmlImageGetter implements Html.ImageGetter {

    private final TextView textView;

    public HtmlImageGetter(TextView textView) {
        this.textView = textView;
    }

    @Override
    public Drawable getDrawable(String source) {
        // fromHtml needs a drawable at once; this one has zero bounds until its image arrives, so
        // it takes no space.
        final LoadedDrawable placeholder = new LoadedDrawable();
        ImageLoader.getInstance().loadImage(source, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                placeholder.image = new BitmapDrawable(textView.getResources(), loadedImage);
                placeholder.image.setBounds(0, 0, loadedImage.getWidth(), loadedImage.getHeight());
                // The placeholder takes the image's pixel size; no scaling to the text width is
                // done.
                placeholder.setBounds(placeholder.image.getBounds());
                // Setting the same text again lays it out with the image's size.
                textView.setText(textView.getText());
            }
        });
        return placeholder;
    }

    // Empty until its image has loaded.
    private static class LoadedDrawable extends BitmapDrawable {
        private Drawable image;

        @Override
        public void draw(Canvas canvas) {
            // Draws nothing until an image has loaded.
            if (image != null) {
                image.draw(canvas);
            }
        }
    }
}
