/*
 * Downloads carousel images one at a time, in list order, and stores each result on its
 * CarouselItem. start() loads the first item that has a non-empty URL. Each finished load reports
 * to callback on the main thread, and callback calls loadNext() to pick the next item with a URL.
 * The loader keeps shared state across these steps: currentIndex, currentItem and the remaining
 * budget. Each download runs on the AsyncTask thread pool, where it decodes the image, scales it
 * down and saves it through BitmapUtils. The listener is told when the budget runs out or when no
 * further item has a URL.
 */
package in.netcore.smartechfcm.carousel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import androidx.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

class CarouselImageLoader {

    /**
     * Both outcomes move the chain forward, so a failed or undecodable image only skips its own
     * item. That load still counts against the limit.
     */
    private LoadCallback callback = new LoadCallback() {
        @Override
        public void onImageLoaded(String uri) {
            loadNext();
        }

        @Override
        public void onError(ImageLoadException e) {
            loadNext();
        }
    };


    /**
     * Budget of loads, which includes the one that start() begins. loadNext() calls onComplete
     * once this budget falls below 1.
     */
    private int remaining;
    private ArrayList<CarouselItem> items;
    private Context context;
    /**
     * Item whose download is in flight. onPostExecute writes the saved path and name onto it,
     * which works because only one load runs at a time.
     */
    private CarouselItem currentItem;
    /**
     * Position of the item being loaded, kept per loader.
     */
    private int currentIndex = 0;
    private CompletionListener listener;

    private final String tag = getClass().getSimpleName();

    /**
     * The list is held by reference, and its items are updated in place as images arrive. A limit
     * of 1 loads only the first item that has a URL.
     */
    CarouselImageLoader(Context context, ArrayList<CarouselItem> items, int limit, @NonNull CompletionListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
        this.remaining = limit;
    }

    /**
     * Scans forward from the item after currentIndex and skips items whose URL is empty. remaining
     * drops once per call, and a new load starts only while the limit leaves room for it. With
     * limit 3, the third call starts nothing, brings it to 0 and fires onComplete. When no later
     * item has a URL, no load starts and onComplete fires at once.
     */
    private void loadNext() {
        boolean started = false;
        for (int i = currentIndex + 1; remaining > 1 && i < items.size(); i++) {
            if (!TextUtils.isEmpty(items.get(i).getImageUrl())) {
                currentIndex = i;
                currentItem = items.get(i);
                loadImage(currentItem.getImageUrl());
                started = true;
                break;
            }
        }
        remaining--;
        if (remaining < 1 || !started) {
            listener.onComplete();
        }

    }

    /**
     * Starts the chain. If the list is null or empty, or if no item has a URL, nothing loads and
     * onComplete is never called.
     */
    void start() {
        if (items == null || items.size() <= 0) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!TextUtils.isEmpty(items.get(i).getImageUrl())) {
                currentIndex = i;
                currentItem = items.get(i);
                loadImage(currentItem.getImageUrl());

                break;
            }
        }
    }

    public interface CompletionListener {
        void onComplete();
    }

    /**
     * doInBackground runs off the main thread. onCancelled and onPostExecute come back to the main
     * thread, so loadNext and the listener run there.
     */
    private void loadImage(@NonNull final String imageUri) {
        new AsyncTask<Void, Integer, String>() {
            private HttpURLConnection connection;
            private InputStream is;
            private ImageLoadException error;

            private long startTime;

            // AsyncTask calls this instead of onPostExecute after doInBackground has called
            // cancel. It passes on the code -1 error built in the catch block.
            @Override
            protected void onCancelled() {
                callback.onError(error);
            }

            @Override
            protected String doInBackground(Void... params) {
                startTime = System.currentTimeMillis();
                String bitmapImagePath = null;
                Bitmap bitmap = null;
                URL url;
                ByteArrayOutputStream out = null;
                try {
                    url = new URL(imageUri);
                    connection = (HttpURLConnection) url.openConnection();
                    is = connection.getInputStream();
                    bitmap = BitmapFactory.decodeStream(is);
                    if (bitmap != null) {
                        // Both sides are divided by the integer factor that BitmapUtils returns
                        // for a 250 by 250 bound. For example, a factor of 4 turns 1000 by 800
                        // into 250 by 200.
                        int max = 250;
                        int scaleFactor = BitmapUtils.calculateSampleSize(bitmap.getWidth(), bitmap.getHeight(), max, max);
                        bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / scaleFactor, bitmap.getHeight() / scaleFactor, false);
                        // startTime makes the saved name distinct for each load. onPostExecute
                        // reuses it as the item's image name.
                        bitmapImagePath = BitmapUtils.saveBitmap(context, bitmap, "carouselImage" + startTime);
                    }
                } catch (Throwable e) {
                    // Because Throwable is caught, Errors such as running out of memory are
                    // recorded too. Cancelling sends the failure to onCancelled, not to
                    // onPostExecute.
                    if (!isCancelled()) {
                        error = new ImageLoadException(e).setCode(-1);
                        cancel(true);
                    }
                } finally {
                    try {
                        if (connection != null) {
                            connection.disconnect();
                        }
                        if (out != null) {
                            out.flush();
                            out.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                    } catch (Exception e) {
                        Log.e(tag, "Netcore Error: " + e.getMessage());
                    }
                }
                // A null result here means the stream did not decode to a bitmap. After a thrown
                // failure the task is cancelled, so this value is never delivered.
                return bitmapImagePath;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    Log.w(tag, "Netcore: factory returned a null result");
                    // Code 1 marks an undecodable download, as opposed to the -1 used for a thrown
                    // failure.
                    callback.onError(new ImageLoadException("downloaded file could not be decoded as bitmap").setCode(1));
                } else {
                    if (currentItem != null) {
                        currentItem.setImagePath(result);
                    }
                    currentItem.setImageName("carouselImage" + startTime);
                    callback.onImageLoaded(result);
                }

                System.gc();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Error type passed to LoadCallback.onError. Its code is -1 for a thrown failure and 1 for an
     * image that did not decode.
     */
    public static final class ImageLoadException extends Throwable {
        private int code;

        ImageLoadException(@NonNull String detailMessage) {
            super(detailMessage);
        }

        /**
         * Copies the message, cause and stack trace of t rather than wrapping it, so t itself is
         * not recorded as the cause.
         */
        ImageLoadException(@NonNull Throwable t) {
            super(t.getMessage(), t.getCause());
            setStackTrace(t.getStackTrace());
        }

        ImageLoadException setCode(int code) {
            this.code = code;
            return this;
        }
    }

    public interface LoadCallback {
        void onError(ImageLoadException e);

        void onImageLoaded(String uri);
    }

}
