/*
 * Turns package and activity names into icon bitmaps for lists. displayImage records in a weak map
 * which key each ImageView now wants, then either shows a cached bitmap at once or shows the stub
 * and submits a PhotosLoader to the pool. The loader resolves the icon with getBitmap, caches the
 * result, and posts a BitmapDisplayer to the main thread. Both the loader and the displayer first
 * check imageViewReused, so a view rebound to another key in the meantime is not overwritten. The
 * static helpers that load, convert and scale icons need no instance.
 */
package dratera.deletedwatsappchatrecover.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dratera.deletedwatsappchatrecover.R;

/**
 * Loads app and activity icons into ImageViews on a 20-thread pool, backed by an in-memory cache.
 * getInstance returns null until init has been called.
 */
public class IconLoader {
    private static IconLoader _instance;
    /**
     * The default of 60 applies only until the constructor sets 32dp in pixels. Example: density
     * 2.0 gives 64 px. The static getBitmap overload uses this value.
     */
    private static int iconSize = 60;
    /**
     * Weak keys let views dropped by the UI be collected; each value is the key pName + actName
     * that the view last asked for.
     */
    private Map<ImageView, String> imageViews;
    /**
     * Bound to the main looper so BitmapDisplayer touches views on the UI thread.
     */
    private Handler mHandler;
    private MemoryCache memoryCache;
    private PackageManager manager;
    /**
     * Placeholder resource shown while a load is pending or when no icon could be resolved.
     */
    private final int stub_id;
    private ExecutorService executorService;

    /**
     * One queued request; its key is the plain concatenation of pName and activityName.
     */
    private static class PhotoToLoad {
        String pName;
        String activityName;
        public ImageView imageView;

        public PhotoToLoad(String pName, String activityName, ImageView i) {
            this.pName = pName;
            this.activityName = activityName;
            this.imageView = i;
        }
    }

    private IconLoader(Context context, int stub_id) {
        imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
        mHandler = new Handler(Looper.getMainLooper());
        memoryCache = new MemoryCache();
        // Writes the static iconSize, which changes the size used by every later two-size-less
        // getBitmap call.
        iconSize = (int) (32.0f * context.getResources().getDisplayMetrics().density);
        manager = context.getPackageManager();
        this.stub_id = stub_id;
        executorService = Executors.newFixedThreadPool(20);
    }

    public static IconLoader getInstance() {
        return _instance;
    }

    public static void init(Activity context) {
        // Only the first call creates the loader; later calls are ignored, so the first stub and
        // icon size stay.
        if (_instance == null) {
            _instance = new IconLoader(context, R.mipmap.ic_launcher);
        }
    }

    /**
     * Scales each axis on its own, so aspect ratio can change; for example, 100x50 to 64x64 uses
     * factors 0.64 and 1.28.
     */
    public static Bitmap scaleBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = (float) newWidth / width;
        float scaleHeight = (float) newHeight / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
    }

    public void displayImage(String pName, String actName, ImageView imageView) {
        // The key is recorded before the cache lookup, so any pending load for this view's older
        // key now sees the view as reused.
        imageViews.put(imageView, pName + actName);
        Bitmap bitmap = memoryCache.get(pName + actName);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            queuePhoto(pName, actName, imageView);
            imageView.setImageResource(stub_id);
        }
    }

    /**
     * An unknown package falls back to this app's launcher icon instead of null.
     */
    public static Drawable getDrawableByPackageName(Context context, String packageName) {
        try {
            PackageManager pManager = context.getPackageManager();
            return pManager.getApplicationInfo(packageName, 0).loadIcon(pManager);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return ContextCompat.getDrawable(context, R.mipmap.ic_launcher);
        }
    }
    /**
     * Returns null for nine-patch icons and unknown packages. Other non-bitmap drawables are
     * rendered at their intrinsic size. An opaque drawable uses RGB_565.
     */
    public static Bitmap getBitmapByPackageName(Context context, String packageName) {
        try {
            PackageManager pManager = context.getPackageManager();
            Drawable d = pManager.getApplicationInfo(packageName, 0).loadIcon(pManager);
            Bitmap b;
            if (d instanceof NinePatchDrawable) {
                b = null;
            } else if (d instanceof BitmapDrawable) {
                b = ((BitmapDrawable) d).getBitmap();
            } else {
                int width = d.getIntrinsicWidth();
                int height = d.getIntrinsicHeight();
                b = Bitmap.createBitmap(width, height, d.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(b);
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                d.draw(canvas);
            }
            return b;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void queuePhoto(String pName, String activityName, ImageView imageView) {
        executorService.submit(new PhotosLoader(new PhotoToLoad(pName, activityName, imageView)));
    }

    public static Bitmap getBitmap(PackageManager manager, String packageName, String activityName) {
        // Uses the static iconSize set by the constructor, or 60 before any instance exists.
        return getBitmap(manager, packageName, activityName, iconSize);
    }
    /**
     * Tries the activity icon first, then the application icon, and returns null when neither
     * resolves.
     */
    public static Bitmap getBitmap(PackageManager manager, String packageName, String activityName, int iconSize) {
        // A local bitmap, as pool threads call this at the same time.
        Bitmap bitmap;
        Drawable d = null;
        if (!(activityName == null || activityName.isEmpty())) {
            try {
                d = manager.getActivityIcon(new ComponentName(packageName, activityName));
            } catch (Exception e) {
            }
        }
        if (d == null) {
            try {
                d = manager.getApplicationInfo(packageName, 0).loadIcon(manager);
            } catch (PackageManager.NameNotFoundException e2) {
                e2.printStackTrace();
            }
        }
        if (d == null) {
            return null;
        }
        // Bitmap icons are re-encoded as PNG, which ignores the quality argument; only their
        // bounds are read, then they are decoded with a power-of-two sample size.
        if (d instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) d).getBitmap();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
            byte[] outImage = bos.toByteArray();
            ByteArrayInputStream imageStream = new ByteArrayInputStream(outImage);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(imageStream, null, options);
            int REQUIRED_SIZE = iconSize;
            int width_tmp = options.outWidth;
            int height_tmp = options.outHeight;
            int scale = 1;
            // Halve the sample size until the icon would drop below the requested size
            while (width_tmp / 2 >= REQUIRED_SIZE && height_tmp / 2 >= REQUIRED_SIZE) {
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = scale;
            ByteArrayInputStream outInputStream = new ByteArrayInputStream(outImage);
            return BitmapFactory.decodeStream(outInputStream, null, options);
        } else {
            // Other drawables are drawn into an iconSize square, so a non-square icon is
            // stretched.
            bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            d.setBounds(0, 0, iconSize, iconSize);
            d.draw(canvas);
        }
        return bitmap;
    }

    private boolean imageViewReused(PhotoToLoad photoToLoad) {
        String tag = imageViews.get(photoToLoad.imageView);
        // True when the view now wants another key, or when its entry is gone, for example after
        // clearCache.
        return tag == null || !tag.equals(photoToLoad.pName + photoToLoad.activityName);
    }
    public void clearCache() {
        // Clearing the view map makes every pending load treat its view as reused, so none of them
        // update a view.
        imageViews.clear();
        memoryCache.clear();
    }
    private class PhotosLoader implements Runnable {
        PhotoToLoad photoToLoad;

        PhotosLoader(PhotoToLoad photoToLoad) {
            this.photoToLoad = photoToLoad;
        }

        @Override
        public void run() {
            // Checked before the costly lookup, which is skipped for a view already rebound.
            if (!imageViewReused(photoToLoad)) {
                Bitmap bmp = getBitmap(manager, photoToLoad.pName, photoToLoad.activityName);
                // A null result is cached too; get then returns null, so a later displayImage for
                // this key queues another load.
                memoryCache.put(photoToLoad.pName + photoToLoad.activityName, bmp);
                // Checked again because the view may have been rebound while the icon was being
                // resolved.
                if (!imageViewReused(photoToLoad)) {
                    mHandler.post(new BitmapDisplayer(bmp, photoToLoad));
                }
            }
        }
    }

    private class BitmapDisplayer implements Runnable {
        Bitmap bitmap;
        PhotoToLoad photoToLoad;

        BitmapDisplayer(Bitmap b, PhotoToLoad p) {
            this.bitmap = b;
            this.photoToLoad = p;
        }

        @Override
        public void run() {
            // A third check on the main thread, since the view may be rebound between posting and
            // running.
            if (!imageViewReused(photoToLoad)) {
                if (bitmap != null) {
                    photoToLoad.imageView.setImageBitmap(bitmap);
                } else {
                    photoToLoad.imageView.setImageResource(stub_id);
                }
            }
        }
    }
    static class MemoryCache {
        /**
         * Access order is enabled, but entries are removed only by clear.
         */
        private Map<String, Bitmap> cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(50, 1.5f, true));

        MemoryCache() {
        }

        public Bitmap get(String id) {
            Bitmap bitmap = null;
            try {
                // Missing keys and keys stored with a null bitmap both give null.
                bitmap = this.cache.containsKey(id) ? this.cache.get(id) : null;
            } catch (NullPointerException e) {
            }
            return bitmap;
        }

        void put(String id, Bitmap bitmap) {
            try {
                // The first value stored for a key is kept; later puts for that key are ignored.
                if (!this.cache.containsKey(id)) {
                    this.cache.put(id, bitmap);
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }

        void clear() {
            this.cache.clear();
        }
    }
}
