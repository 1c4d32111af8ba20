/*
 * Holds the guide's single "about" record. It is fetched through AboutRequest, whose AboutResponse
 * carries it under the "acercade" key. save stores it as one row of the acercade table and load
 * reads it back. The show methods set contact views visible or GONE from the fields, and
 * displayText renders the HTML text after fixArticleLinks has pointed its links at the app's own
 * schemes. save clears the table before inserting, so at most one row is kept, and load reads only
 * the first row.
 */
package app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;
import android.view.View;

import com.dravedex.guias.descubremurcia.R;
import com.dravedex.guias.alpelupe.HtmlImageGetter;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;
import org.sufficientlysecure.htmltextview.HtmlTextView;

import app.util.AppContext;
import com.dravedex.guias.alpelupe.model.DatabaseHelper;
import app.util.DeviceInfo;

/**
 * Fields map to the server's JSON keys through SerializedName; the database columns differ in places, for
 * example text is stored as "descripcion".
 */
public class AboutInfo {
    @SerializedName("titulo")
    public String title;
    @SerializedName("subtitulo")
    public String subtitle;
    @SerializedName("web")
    public String website;
    @SerializedName("texto")
    public String text;
    @SerializedName("email")
    public String email;
    @SerializedName("telefono")
    public String phone;
    @SerializedName("telefono_ws")
    public String whatsapp;
    @SerializedName("facebook")
    public String facebook;
    @SerializedName("tripadvisor")
    public String tripadvisor;
    @SerializedName("instagram")
    public String instagram;

    public AboutInfo(String title, String subtitle, String website, String text, String email, String phone, String whatsapp, String facebook, String tripadvisor, String instagram) {
        this.title = title;
        this.subtitle = subtitle;
        this.website = website;
        this.text = text;
        this.email = email;
        this.phone = phone;
        this.whatsapp = whatsapp;
        this.facebook = facebook;
        this.tripadvisor = tripadvisor;
        this.instagram = instagram;
    }

    /**
     * Request for the about endpoint: the URL path "acercade" comes from buildUri, and the reply
     * is parsed as AboutResponse.
     */
    public static class AboutRequest extends ApiRequest {
        @Override
        public int getRequestType() {
            return 0;
        }

        @Override
        public String getUrl() {
            return buildUri("acercade").build().toString();
        }

        @Override
        public JSONObject toJson() {
            return null;
        }

        @Override
        public Class getResponseClass() {
            return AboutResponse.class;
        }
    }

    public static class AboutResponse extends Response {
        @SerializedName("acercade")
        public AboutInfo about;
    }
    /**
     * Removes every row of acercade. A null db falls back to DatabaseHelper.getDatabase(true), the
     * form this code uses wherever it writes. Errors are printed and swallowed.
     */
    public static void deleteAll(SQLiteDatabase db) {
        try {
            if (db == null)
                db = DatabaseHelper.getDatabase(true);

            db.delete("acercade", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads only the first row and maps the columns by position in constructor order, so
     * "descripcion" fills text and the "whatsapp" column fills whatsapp. Returns null if the table
     * is empty or the query fails.
     */
    public static AboutInfo load() {
        SQLiteDatabase db = null;
        Cursor c = null;
        AboutInfo aboutInfo = null;

        try {
            db = DatabaseHelper.getDatabase(false);
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            String request[] = new String[]{
                    "titulo",
                    "subtitulo",
                    "web",
                    "descripcion",
                    "email",
                    "telefono",
                    "whatsapp",
                    "facebook",
                    "tripadvisor",
                    "instagram"
            };
            queryBuilder.setTables("acercade");
            c = queryBuilder.query(db, request, null, null, null, null, null);

            if (c.moveToFirst()) {
                aboutInfo = new AboutInfo(
                        c.getString(0),
                        c.getString(1),
                        c.getString(2),
                        c.getString(3),
                        c.getString(4),
                        c.getString(5),
                        c.getString(6),
                        c.getString(7),
                        c.getString(8),
                        c.getString(9)
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(c);
        }
        return aboutInfo;
    }

    /**
     * The view is shown only when email is neither null nor empty, and is set GONE otherwise. The
     * same view is returned so the call can be nested. The other show methods apply the same rule
     * to their own field.
     */
    public View showEmail(View view) {
        view.setVisibility(!TextUtils.isEmpty(email) ? View.VISIBLE : View.GONE);
        return view;
    }

    public View showFacebook(View view) {
        view.setVisibility(!TextUtils.isEmpty(facebook) ? View.VISIBLE : View.GONE);
        return view;
    }

    public View hideView(View view) {
        view.setVisibility(View.GONE);
        return view;
    }

    public View showInstagram(View view) {
        view.setVisibility(!TextUtils.isEmpty(instagram) ? View.VISIBLE : View.GONE);
        return view;
    }

    public View showPhone(View view) {
        view.setVisibility(!TextUtils.isEmpty(phone) ? View.VISIBLE : View.GONE);
        return view;
    }

    public View showTripadvisor(View view) {
        view.setVisibility(!TextUtils.isEmpty(tripadvisor) ? View.VISIBLE : View.GONE);
        return view;
    }

    public View showWebsite(View view) {
        view.setVisibility(!TextUtils.isEmpty(website) ? View.VISIBLE : View.GONE);
        return view;
    }

    public View showWhatsapp(View view) {
        // Besides a non-empty number, this needs DeviceInfo.getPackageInfo to return a value for
        // "com.whatsapp", looked up with the view's own context.
        view.setVisibility((!TextUtils.isEmpty(whatsapp) && DeviceInfo.getPackageInfo(view.getContext(), "com.whatsapp") != null) ? View.VISIBLE : View.GONE);
        return view;
    }

    public String fixArticleLinks() {
        if (text==null) text="";

        text = text.replace("<a href=\"https://guides.example/articulo/", "<a href=\"https://www.guides.example/articulo/");
        text = text.replace("<a href=\"https://www.guides.example/articulo/", "<a href=\"" + AppContext.getArticleLinkScheme() + ":");
        text = text.replace("<a href=\"http://", "<a href=\"" + AppContext.getExternalLinkScheme() + ":acercade:");
        text = text.replace("<a href=\"https://", "<a href=\"" + AppContext.getExternalLinkScheme() + ":acercade:");

        return text;
    }

    /**
     * Replaces the stored record by running deleteAll and then a single insert. The two steps are
     * not in one transaction, so a failed insert leaves the table empty.
     */
    public void save(SQLiteDatabase db) {
        try {
            if (db == null)
                db = DatabaseHelper.getDatabase(true);

            deleteAll(db);
            ContentValues contentValues = new ContentValues();
            contentValues.put("titulo", title);
            contentValues.put("subtitulo", subtitle);
            contentValues.put("web", website);
            contentValues.put("descripcion", text);
            contentValues.put("email", email);
            contentValues.put("telefono", phone);
            contentValues.put("whatsapp", whatsapp);
            contentValues.put("facebook", facebook);
            contentValues.put("tripadvisor", tripadvisor);
            contentValues.put("instagram", instagram);

            db.insertWithOnConflict("acercade", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void displayText(HtmlTextView textView) {
        // The rewritten links are written back to text and stay on the object. fixArticleLinks
        // never returns null, so the empty check only separates "" from real content.
        text = fixArticleLinks();

        if (!TextUtils.isEmpty(text)) {
            textView.setRemoveFromHtmlSpace(true);
            textView.setLinkTextColor(textView.getContext().getResources().getColor(R.color.accent));
            textView.setHtml(text, new HtmlImageGetter(textView));
        } else {
            textView.setText("");
        }
    }
}
