// Stand-in for org.sufficientlysecure.htmltextview.HtmlTextView (html-textview, not served): a
// TextView that renders HTML through android.text.Html with the given image getter, drops the blank
// lines the parser leaves at the end when asked, and makes links clickable.
package org.sufficientlysecure.htmltextview;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

public class HtmlTextView extends TextView {
    private boolean removeFromHtmlSpace = true;

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("deprecation")
    public void setHtml(String html, Html.ImageGetter imageGetter) {
        // The tag handler is null, so only android.text.Html's own tag handling applies.
        CharSequence text = Html.fromHtml(html, imageGetter, null);
        if (removeFromHtmlSpace) {
            while (text.length() > 0 && text.charAt(text.length() - 1) == '\n') {
                text = text.subSequence(0, text.length() - 1);
            }
        }
        setText(text);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setRemoveFromHtmlSpace(boolean removeFromHtmlSpace) {
        this.removeFromHtmlSpace = removeFromHtmlSpace;
    }
}
