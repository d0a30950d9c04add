/*
 * Checks a server-published update time and, when it is later than the stored one, downloads
 * numbered splash images and shows them one at a time with a slide transition.
 * checkForNewSplashContent starts GetUpdatedDateTask, whose onPostExecute may start
 * DownloadImageTask. That task replaces the static allImages list and tells the callback whether
 * any image arrived. The activity reads allImages in onStart, so it shows images only if launched
 * after a download has filled the list. Each "Continue" press calls setImageIndex with the next
 * index, and the last image turns the button into "Dismiss".
 */
package com.velnovex.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velnovex.R;
import com.velnovex.manager.SharedPrefManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.joda.time.DateTime;

public class NewSplashActivity extends Activity {

    public interface NewSplashCheckCallback {
        void newSplashCheckFinished(boolean updated);
    }

    public static String EXTRA_NEWSPLASH_IMAGES = "extra_newsplash_images";
    /**
     * Replaced as a whole by DownloadImageTask.onPostExecute. onStart reads index 0, and closes the
     * activity instead when the list holds no image.
     */
    private static ArrayList<Bitmap> allImages = new ArrayList<>();

    /**
     * Runs in the background. The callback is invoked only when the server time is newer and the
     * download task runs; a failed or non-newer check never calls it.
     */
    public static void checkForNewSplashContent(NewSplashCheckCallback callback) {
        new GetUpdatedDateTask().execute(callback);
    }


    private RelativeLayout mainLayout;
    private ImageView imageView;
    private Button nextButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_splash_activity);

        this.mainLayout = (RelativeLayout) findViewById(R.id.newsplash_mainlayout);
        this.imageView = (ImageView) findViewById(R.id.newsplash_imageView);
        this.nextButton = (Button) findViewById(R.id.newsplash_button);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (allImages.isEmpty()) {
            finish();
            return;
        }
        setImageIndex(0);
    }

    /**
     * Index 0 goes into the layout's own ImageView. A later index stacks a new full-size ImageView
     * over the current one, slides the old view out to the left and the new one in from the right,
     * and hands the new view to replaceImageView when its animation ends.
     */
    private void setImageIndex(final int index) {
        if (index == 0) {
            this.imageView.setImageBitmap(allImages.get(index));
        }
        else {
            final ImageView iv = new ImageView(getBaseContext());
            iv.setImageBitmap(allImages.get(index));
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            rp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.newsplash_imageView);
            this.mainLayout.addView(iv, rp);

            // The new full-size view was added last and would otherwise cover the button.
            this.mainLayout.bringChildToFront(this.nextButton);

            Animation outAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_toleft_alt);
            Animation inAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_fromright_alt);
            inAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    replaceImageView(iv);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            imageView.startAnimation(outAnim);
            iv.startAnimation(inAnim);
        }

        // Example with three images: indices 0 and 1 show "Continue" and advance by one, and index
        // 2 shows "Dismiss" and finishes the activity.
        if (index == allImages.size() - 1) {
            nextButton.setText("Dismiss");
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        else {
            nextButton.setText("Continue");
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setImageIndex(index + 1);
                }
            });
        }
    }

    /**
     * Runs 100 ms after the slide-in ends. The new view takes over the layout id, so the next
     * view's ALIGN_RIGHT rule anchors to the visible image. The old view is removed, and the field
     * is repointed so the next transition slides this view out.
     */
    private void replaceImageView(final ImageView iv) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                iv.setId(R.id.newsplash_imageView);
                NewSplashActivity.this.mainLayout.removeView(NewSplashActivity.this.imageView);
                NewSplashActivity.this.imageView = iv;
            }
        }, 100);
    }


    public static class GetUpdatedDateTask extends AsyncTask<NewSplashCheckCallback, Void, DateTime> {
        private NewSplashCheckCallback callback;
        @Override
        protected DateTime doInBackground(NewSplashCheckCallback... params) {
            // Kept so onPostExecute can pass the same callback on to DownloadImageTask.
            callback = params[0];

            DateTime dateTime = null;
            try
            {
                String url = "http://splash.example/android_updated.txt";
                URL aURL = new URL(url);
                URLConnection conn = aURL.openConnection();
                conn.connect();
                InputStream is = conn.getInputStream();
                BufferedReader buffer = new BufferedReader(new InputStreamReader(is));
                String s = "";
                String response = "";
                // Lines are joined without separators, so the body must hold a single number for
                // parseLong to accept it.
                while ((s = buffer.readLine()) != null)
                    response += s;

                // Server sends the update time in seconds
                Long updateMS = Long.parseLong(response);
                // Converts seconds to milliseconds, e.g. 1500 becomes 1500000 ms. Any network or
                // parse failure leaves dateTime null.
                dateTime = new DateTime(updateMS * 1000);
            }
            catch (Exception e)
            {
                Log.e("Hub", "Error getting the update time from server", e);
            }
            return dateTime;
        }

        @Override
        protected void onPostExecute(DateTime dateTime) {
            if (dateTime != null) {
                // This is the device time saved by DownloadImageTask after the last successful
                // download, in milliseconds.
                Long lastUpdateMS = SharedPrefManager.sharedManager().getSharedDataLong("velnovex_new_splash_last_updated");
                DateTime lastUpdate = new DateTime(lastUpdateMS);

                // Only a strictly later server time starts a download; an equal time does not.
                if (dateTime != null && dateTime.isAfter(lastUpdate)) {
                    new DownloadImageTask().execute(callback);
                }
            }
        }
    }

    public static class DownloadImageTask extends AsyncTask<NewSplashCheckCallback, Void, ArrayList<Bitmap>> {
        private NewSplashCheckCallback callback;

        private Bitmap downloadImage(int index) {
            Bitmap bm = null;
            try
            {
                // The index becomes part of the file name, e.g. index 1 requests android_img1.png.
                String url = "http://splash.example/android_img" + index + ".png";
                URL aURL = new URL(url);
                URLConnection conn = aURL.openConnection();
                conn.connect();
                InputStream is = conn.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                // decodeStream yields null for data it cannot decode, which ends the download loop
                // just as a failed fetch does.
                bm = BitmapFactory.decodeStream(bis);

                bis.close();
                is.close();
            }
            catch (Exception e)
            {
                Log.d("Hub", "Error getting the image from server", e);
            }
            return bm;
        }

        @Override
        protected ArrayList<Bitmap> doInBackground(NewSplashCheckCallback... params) {
            this.callback = params[0];

            // Download numbered images until one can't be fetched
            ArrayList<Bitmap> images = new ArrayList<>();
            // Numbering starts at 1 and stops at the first null. Example: if images 1 and 2 load
            // and 3 fails, the list holds two bitmaps and image 4 is never requested.
            for (int i=1; ; i++) {
                Bitmap img = downloadImage(i);
                if (img == null)
                    break;
                images.add(img);
            }
            return images;
        }

        @Override
        protected void onPostExecute(ArrayList<Bitmap> bitmaps) {
            super.onPostExecute(bitmaps);
            // Set even when empty, so a later onStart with no images finishes immediately.
            allImages = bitmaps;
            if (callback != null) {
                if (bitmaps.size() < 1) {
                    callback.newSplashCheckFinished(false);
                }
                else {
                    // Saves the device's current time, not the server's time. The next check
                    // compares the server time against this value.
                    SharedPrefManager.sharedManager().setSharedData("velnovex_new_splash_last_updated", Long.valueOf(DateTime.now().getMillis()));
                    callback.newSplashCheckFinished(true);
                }
            }
        }
    }

}
