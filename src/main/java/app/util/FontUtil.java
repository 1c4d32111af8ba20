/*
 * Loads fonts from the assets fonts folder and applies them to a TextView or Button found under a
 * root view. The view is also switched to software layer rendering.
 */
package app.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dravedex.guias.alpelupe.model.MyApplication;

public class FontUtil {


    public static Typeface loadTypeface(Context context, String fileName) {

        // A null context falls back to the application context, and applyTypeface always passes
        // null.
        if (context == null) {
            context = MyApplication.appContext;
        }

        return Typeface.createFromAsset(context.getAssets(), "fonts/" + fileName);

    }

    public static TextView applyTypeface(View rootView, int resourceId, String fileName) {

        // The branch is chosen by the type of rootView, not of the looked-up view. findViewById
        // returns the root itself when its id matches, so passing a Button with its own id takes
        // the Button path.
        boolean isButton = rootView instanceof Button;

        View view = rootView.findViewById(resourceId);

        if (isButton) {

            Button button = (Button) view;

            button.setTypeface(loadTypeface(null, fileName));

            // Force software rendering
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) { // API 11
                button.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            return button;

        } else {

            TextView textView = (TextView) view;
            textView.setTypeface(loadTypeface(null, fileName));

            // Force software rendering
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) { // API 11
                textView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            return textView;
        }
    }


} // class
