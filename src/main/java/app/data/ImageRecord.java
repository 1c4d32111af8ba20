/*
 * Maps rows of the imagen table to image records and shows them in views through Universal Image
 * Loader, building server URLs for article, client, category and tag images. Reads go through
 * listByWhere, which joins articulo and favorito so a caller's where clause may test those tables.
 * findFirst, findRandom and the show helpers pick from that list. saveAll replaces one kind of
 * rows in a transaction with batched inserts. The bitmap loaders turn drawables or remote images
 * into map marker descriptors, scaled from dp and optionally greyed, and keep them in static maps
 * for the life of the process.
 */
package app.data;

import app.util.AppContext;
import com.dravedex.guias.alpelupe.model.DatabaseHelper;
import app.util.DimenUtils;
import app.util.ObjectUtil;
import app.util.NumberUtil;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.gson.annotations.SerializedName;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import app.model.FilterItem;
import config.ServerConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImageRecord {

    /**
     * Descriptors from loadBitmap are split into two maps by the grayscale flag, because its key
     * leaves the flag out. Entries are never removed.
     */
    private static HashMap<String, BitmapDescriptor> plainCache = new HashMap<>();
    private static HashMap<String, BitmapDescriptor> grayCache = new HashMap<>();
    /**
     * Holds descriptors from loadResourceBitmap, whose key already includes size and flag.
     */
    private static HashMap<String, BitmapDescriptor> resourceCache = new HashMap<>();

    @SerializedName("id")
    public String imageId;
    @SerializedName("id_articulo")
    public long articleId;
    @SerializedName("texto")
    public String text;
    @SerializedName("inicio")
    public byte start;
    @SerializedName("sync")
    public byte sync;

    /**
     * Only imageId is set; articleId stays 0, text null, start and sync 0.
     */
    public ImageRecord(String url) {
        imageId = url;
    }

    public ImageRecord(int drawableId, String description) {
        imageId = "drawable://" + drawableId;
        text = description;
    }

    public ImageRecord(String id, long articleId, String description, byte showInStart, byte sync) {
        this.imageId = id;
        this.articleId = articleId;
        this.text = description;
        this.start = showInStart;
        this.sync = sync;
    }

    /**
     * The clause is passed to the query as is and may name columns of i, a and f. If reading fails
     * partway, the rows read so far are returned.
     */
    public static ArrayList<ImageRecord> listByWhere(String whereClause) {
        ArrayList<ImageRecord> array = new ArrayList<>();
        Cursor c = null;
        try {
            SQLiteDatabase db = DatabaseHelper.getDatabase(false);
            SQLiteQueryBuilder q = new SQLiteQueryBuilder();
            String[] projectionIn = {"i.imagen,i.articulo,i.texto,i.inicio,i.sync"};
            q.setTables("imagen i LEFT JOIN articulo a ON a.articulo=i.articulo LEFT JOIN favorito f ON f.articulo=a.articulo");
            c = q.query(db, projectionIn, whereClause, null, null, null, null);
            ImageRecord item;
            if (c.moveToFirst()) {
                do {
                    item = new ImageRecord(c.getString(0), c.getLong(1), c.getString(2),
                            (byte) c.getInt(3), (byte) c.getInt(4));
                    array.add(item);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(c);
        }
        return array;
    }

    /**
     * Gives the first row in query order, or null when nothing matches.
     */
    private static ImageRecord findFirst(String whereClause) {
        ArrayList<ImageRecord> list = listByWhere(whereClause);
        return list.size() > 0 ? list.get(0) : null;
    }

    /**
     * The cache key is the drawable id with the size and grayscale flag, so each variant is
     * cached apart.
     */
    public static BitmapDescriptor loadResourceBitmap(Context context, int drawableId, int widthDp, int heightDp, boolean grayscale) {
        String key = drawableId + ":" + widthDp + "x" + heightDp + ":" + grayscale;
        BitmapDescriptor handle = resourceCache.get(key);
        if (handle != null) {
            return handle;
        }
        // A missing drawable or a failed scale returns null, because handle is still null at that
        // point. Nothing is cached then, so a later call tries again.
        Drawable d = context.getResources().getDrawable(drawableId);
        if (d == null) {
            return handle;
        }
        // The drawable is cast to BitmapDrawable, and DimenUtils.dpToPx turns both dp sizes into
        // pixels before scaling.
        Bitmap scaled = Bitmap.createScaledBitmap(((BitmapDrawable) d).getBitmap(), DimenUtils.dpToPx(context, widthDp), DimenUtils.dpToPx(context, heightDp), true);
        if (scaled == null) {
            return handle;
        }
        Bitmap finalBitmap = grayscale ? toGrayscale(scaled) : scaled;
        handle = BitmapDescriptorFactory.fromBitmap(finalBitmap);
        if (handle != null) {
            resourceCache.put(key, handle);
        }
        return handle;
    }

    public static BitmapDescriptor loadBitmap(Context context, String imageUrl, int widthDp, int heightDp, boolean grayscale) {
        if (TextUtils.isEmpty(imageUrl)) {
            return null;
        }
        // Example key: an image URL with widthDp 40 and heightDp 48 gives the URL followed by
        // _40_48.
        String cacheKey = imageUrl + "_" + widthDp + "_" + heightDp;
        HashMap<String, BitmapDescriptor> cache = grayscale ? grayCache : plainCache;
        BitmapDescriptor handle = cache.get(cacheKey);
        if (handle != null) {
            return handle;
        }
        Bitmap bitmap = null;
        // The disk cache is tried first. loadImageSync is used only when there is no file or the file
        // will not decode.
        File backgroundImage = DiskCacheUtils.findInCache(imageUrl, ImageLoader.getInstance().getDiskCache());
        if (backgroundImage != null) {
            bitmap = BitmapFactory.decodeFile(backgroundImage.getAbsolutePath(), null);
        }
        if (bitmap == null) {
            bitmap = ImageLoader.getInstance().loadImageSync(imageUrl);
        }
        // If neither the disk file nor the synchronous load gives a bitmap, null is returned and
        // nothing is cached.
        if (bitmap == null) {
            return handle;
        }
        Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, DimenUtils.dpToPx(context, widthDp), DimenUtils.dpToPx(context, heightDp), true);
        if (newBitmap == null) {
            return handle;
        }
        if (grayscale) {
            newBitmap = toGrayscale(newBitmap);
        }
        handle = BitmapDescriptorFactory.fromBitmap(newBitmap);
        if (handle != null) {
            cache.put(cacheKey, handle);
        }
        return handle;
    }

    /**
     * Gives null when nothing matches, otherwise the row at the index that
     * NumberUtil.randomInRange picks between 0 and size - 1.
     */
    public static ImageRecord findRandom(String whereClause) {
        ArrayList<ImageRecord> list = listByWhere(whereClause);
        return list.size() > 0 ? list.get(NumberUtil.randomInRange(0, list.size() - 1)) : null;
    }

    /**
     * Does the same selection as findRandom, kept private for showRandom.
     */
    private static ImageRecord findRandomOne(String whereClause) {
        ArrayList<ImageRecord> lista = listByWhere(whereClause);
        return lista.size() > 0 ? lista.get(NumberUtil.randomInRange(0, lista.size() - 1)) : null;
    }

    /**
     * A null or empty icon gives null instead of a folder URL.
     */
    public static String categoryImageUrl(String icon) {
        if (TextUtils.isEmpty(icon))
            return null;
        return ServerConfig.getServer("http://admin.guides.example") + "/admin/images/categorias/" + icon;
    }

    /**
     * There is no empty check here, so an empty icon gives the bare folder URL.
     */
    public static String clientImageUrl(String icon) {
        return ServerConfig.getServer("http://admin.guides.example") + "/admin/images/clientes/" + icon;
    }

    public static String tagImageUrl(String icon) {
        if (TextUtils.isEmpty(icon))
            return null;
        return ServerConfig.getServer("http://admin.guides.example") + "/admin/images/tags/" + icon;
    }

    /**
     * Matching goes by suffix and is case-sensitive: x.jpg, x.jpeg and x.png pass, x.JPG and null
     * do not. The second test has no dot, so any name ending in jpeg passes.
     */
    public static boolean isImageFile(String archivo) {
        return archivo != null && !archivo.isEmpty() && (archivo.endsWith(".jpg") || archivo.endsWith("jpeg") || archivo.endsWith(".png"));
    }

    /**
     * 25 rows of 5 values gives 125 bind arguments per full statement.
     */
    private static final int INSERT_BATCH_SIZE = 25;

    /**
     * Replaces the stored images of the list's kind: article images (except those of
     * favorite articles) when the first entry belongs to an article, otherwise the
     * client images (articleId == 0).
     */
    public static void saveAll(SQLiteDatabase db, List<ImageRecord> array) {
        try {
            if (null == db) {
                db = DatabaseHelper.getDatabase(true);
            }
            String whereClause;
            // Only the first entry decides which kind of row is deleted. An empty list deletes the
            // client rows (articulo=0); a null one rolls the delete back.
            if (array != null && array.size() > 0 && array.get(0).articleId > 0) {
                String favoriteIds = Article.getFavoriteIdsCsv();
                whereClause = "articulo>0";
                if (!favoriteIds.isEmpty()) {
                    whereClause += " AND articulo NOT IN (" + favoriteIds + ")";
                }
            } else {
                whereClause = "articulo=0";
            }
            // The delete and all inserts share one transaction, so the new rows replace the old
            // ones together.
            db.beginTransaction();
            db.delete("imagen", whereClause, null);
            StringBuilder sql = new StringBuilder();
            Object[] bindArgs = null;
            int batchCount = 0;
            int argOffset = 0;
            // A null array reaches this line and throws, and the catch swallows the exception. The
            // delete then rolls back with the transaction.
            int size = array.size();
            for (int ii = 0; ii < size; ii++) {
                ImageRecord item = array.get(ii);
                if (batchCount == 0) {
                    sql.setLength(0);
                    sql.append("INSERT INTO imagen ");
                    sql.append("(imagen,articulo,texto,inicio,sync) VALUES ");
                    // Example: 60 records give batches starting at 0, 25 and 50, with arrays of
                    // 125, 125 and 50 arguments.
                    int remaining = size - ii;
                    bindArgs = new Object[Math.min(INSERT_BATCH_SIZE, remaining) * 5];
                    argOffset = 0;
                }
                batchCount++;
                sql.append("(?, ?, ?, ?, ?)");
                bindArgs[argOffset++] = item.imageId;
                bindArgs[argOffset++] = item.articleId;
                bindArgs[argOffset++] = item.text;
                bindArgs[argOffset++] = item.start;
                bindArgs[argOffset++] = item.sync;
                boolean lastInBatch = batchCount >= INSERT_BATCH_SIZE;
                // The last record flushes a batch shorter than 25, so no rows are left unexecuted.
                boolean lastOverall = ii >= (size - 1);
                if (lastInBatch || lastOverall) {
                    db.execSQL(sql.toString(), bindArgs);
                    batchCount = 0;
                } else {
                    sql.append(",");
                }
            }
            // This is reached only when the delete and every insert ran without an exception.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeDatabase(db);
        }
    }

    public static void loadInto(ImageView v, String cat) {
        ImageLoader loader = ImageLoader.getInstance();
        loader.displayImage(categoryImageUrl(cat), v);
    }

    public static void showTag(ImageView v, FilterItem tag) {
        // Example: the title Playa gives the resource name tag_playa.
        String nameDrawable = "tag_" + tag.getTitle().toLowerCase();
        Context ctx = AppContext.getContext();
        ImageLoader loader = ImageLoader.getInstance();
        int id = ctx.getResources().getIdentifier(nameDrawable, "drawable", ctx.getPackageName());
        // getIdentifier returns 0 when no drawable has that name, and the view is then hidden.
        if (id > 0) {
            v.setVisibility(ImageView.VISIBLE);
            v.setImageResource(id);
        } else {
            v.setVisibility(ImageView.GONE);
        }
        // A null image counts as empty, so no remote load starts and only the local icon, if any,
        // stays.
        String foto = ObjectUtil.firstNonNull(tag.getImage(), "");
        if (!foto.isEmpty()) {
            loader.displayImage(tagImageUrl(tag.getImage()), v);
        }
    }

    public static ImageRecord showFirst(ImageView v, String whereClause) {
        ImageRecord item = findFirst(whereClause);
        if (item != null) {
            item.show(v);
        }
        return item;
    }

    public static ImageRecord showRandom(ImageView v, String whereClause) {
        ImageRecord item = findRandomOne(whereClause);
        if (item != null) {
            item.show(v);
        }
        return item;
    }

    public static void showInActivity(Activity activity, int imageViewId, String whereClause) {
        ImageRecord item = ImageRecord.findRandom(whereClause);
        if (item != null) {
            // When the activity has no view with that id, the null goes to showWithFallback, which
            // ignores it.
            item.showWithFallback(activity.findViewById(imageViewId));
        }
    }

    public static void showClient(ImageView v, Tag tag) {
        ImageLoader loader = ImageLoader.getInstance();
        v.setImageResource(Tag.getIconResId(tag));
        // A remote tag image, when there is one, replaces the local icon.
        if (!TextUtils.isEmpty(tag.icon)) {
            loader.displayImage(tagImageUrl(tag.icon), v);
        }
    }

    /**
     * Always uses the articles folder, whatever kind of record this is.
     */
    public String articleImageUrl() {
        return ServerConfig.getServer("http://admin.guides.example") + "/admin/images/articulos/" + imageId;
    }

    public String imageUrl() {
        // The test uses contains, not startsWith, and returns drawable ids unchanged; all other
        // ids go to the clients folder.
        if (imageId.contains("drawable://"))
            return imageId;
        return ServerConfig.getServer("http://admin.guides.example") + "/admin/images/clientes/" + imageId;
    }

    /**
     * Unlike showWithFallback, this always loads the article URL, even for client or drawable
     * records.
     */
    public void show(ImageView img) {
        ImageLoader loader = ImageLoader.getInstance();
        loader.displayImage(articleImageUrl(), img);
    }

    public void showWithFallback(ImageView img) {
        ImageLoader loader = ImageLoader.getInstance();
        if (img != null) {
            loader.displayImage(imageUrl(), img);
        }
    }

    public void setCaption(TextView t) {
        // A null or empty text sets an empty string, which clears any caption left in a reused
        // view.
        t.setText(TextUtils.isEmpty(text) ? "" : text);
    }

    public static Bitmap toGrayscale(Bitmap original) {
        // Draws onto a new ARGB_8888 bitmap of the same size with saturation 0, so colours become
        // grey and the original bitmap is left unchanged.
        Bitmap grayscaled = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(grayscaled);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        canvas.drawBitmap(original, 0, 0, paint);
        return grayscaled;
    }
}
