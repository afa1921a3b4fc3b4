/*
 * Shows each ImageStatus as a card whose image Glide loads from its url, with buttons to like,
 * share or save it. Liked urls are kept as one JSON list in the default shared preferences:
 * getView reads it to pick the like icon, and the like button rewrites it through setArrayList.
 * The share and save buttons first look for a file named after the url's last path segment, in a
 * folder under external storage named after the app. If that file is missing, one of four
 * AsyncTasks downloads the bitmap on a background thread and writes it with storeImage. The task
 * then shares the file or reports back on the main thread.
 */
package elnobex.status.ssw.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import elnobex.status.ssw.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class ImageCardAdapter extends ArrayAdapter<ImageStatus> {

    /**
     * Context used for preferences, toasts, the storage folder name and the package name in the
     * share text.
     */
    Context mContext;
    /**
     * Favorites list read again on every getView call, so it carries nothing between rows.
     */
    ArrayList<String> fav;
    /**
     * Activity that owns the progress dialogs, starts the share choosers and sends the media-scan
     * broadcasts.
     */
    Activity ac;

    public ImageCardAdapter(Context context, Activity ac) {
        // Resource id 0 is passed because getView inflates the card layout itself; the adapter
        // starts with no items.
        super(context, 0);
        mContext = context;
        this.ac = ac;

    }

    /**
     * Rebinds a row: a recycled convertView still holds its ViewHolder and listeners from the item
     * it showed before, so the background, the like icon and every click listener are set again
     * here.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated with attachToRoot false, because the list view adds the row to parent
            // itself.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_image_card, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Set on every bind so recycled cards all show the same background.
        viewHolder.card.setBackgroundResource(R.drawable.back1);

        final ImageStatus item = getItem(position);

        // Shown before each load and hidden by whichever callback fires; returning false lets
        // Glide still put the image or the error into the view.
        viewHolder.progressBar.setVisibility(View.VISIBLE);
        Glide.with(getContext())
                .load(item.url).listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                viewHolder.progressBar.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                viewHolder.progressBar.setVisibility(View.GONE);
                return false;
            }
        })
                .into(viewHolder.image);


        Glide.getPhotoCacheDir(mContext);


        // Read from preferences on each bind, so a change made from another row shows when this
        // row is drawn.
        fav = getArrayList(mContext);

        // Reset to unlike first, because a recycled view may still show like from its old item.
        // For example, with fav ["h/a.jpg", "h/b.jpg"] and item.url "h/b.jpg", the loop below
        // matches the second entry and switches the icon to like.
        viewHolder.like.setBackgroundResource(R.drawable.unlike);
        // getArrayList gives null until setArrayList has stored the "list" key once.
        if (fav == null) {
            Log.e("if", "null");
        } else if (fav.size() == 0) {
            Log.e("else if", "" + fav.size());
        } else {
            Log.e("else", "" + fav.size());
            for (int i = 0; i < fav.size(); i++) {
                if (fav.get(i).equals(item.url)) {
                    viewHolder.like.setBackgroundResource(R.drawable.like);
                }
            }
        }

        // Toggles this url in the stored list. A null or empty list is replaced by a new
        // one-element list, an entry that is present is removed, and one that is absent is
        // appended; each branch writes back through setArrayList and sets the icon. For example,
        // with stored ["u1"], a click on u2 gives ["u1","u2"], and a second click gives ["u1"]
        // again.
        viewHolder.like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item is looked up again at click time, through the position captured when
                // the row was bound.
                String url = getItem(position).url;
                // Set to 1 when a match is removed, so the append below runs only when the url was
                // not in the list.
                int flag = 0;
                ArrayList<String> favorites = getArrayList(mContext);
                if (favorites == null) {
                    Log.e("if1", "null");
                    ArrayList<String> newFavorites = new ArrayList<>();
                    newFavorites.add(url);
                    setArrayList(mContext, newFavorites);
                    viewHolder.like.setBackgroundResource(R.drawable.like);
                } else if (favorites.size() == 0) {
                    Log.e("else if1", "" + favorites.size());
                    ArrayList<String> newFavorites = new ArrayList<>();
                    newFavorites.add(url);
                    viewHolder.like.setBackgroundResource(R.drawable.like);
                    setArrayList(mContext, newFavorites);
                } else {
                    for (int i = 0; i < favorites.size(); i++) {
                        if (favorites.get(i).equals(url)) {
                            flag = 1;
                            favorites.remove(i);
                            viewHolder.like.setBackgroundResource(R.drawable.unlike);
                            setArrayList(mContext, favorites);
                        }

                    }
                    if (flag == 0) {
                        favorites.add(url);
                        viewHolder.like.setBackgroundResource(R.drawable.like);
                        setArrayList(mContext, favorites);
                    }
                }
            }
        });


        // If a file named after the url's last segment already exists in the app folder it is
        // shared at once; otherwise WhatsAppShareTask downloads it and shares when done.
        viewHolder.what.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String url1 = getItem(position).url;
                String file = url1.substring(url1.lastIndexOf('/') + 1, url1.length());
                // Null when the app folder cannot be created, which sends the click to the
                // download branch.
                File myFile = getOutputMediaFile(file);
                if (myFile != null && myFile.exists()) {
                    Uri imageUri = Uri.parse("file://" + myFile);
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setPackage("com.whatsapp");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "\n\nFind Amazing DP and Status App From Here \n\nhttps://play.google.com/store/apps/details?id=" + mContext.getPackageName());
                    sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    sendIntent.setType("image/*");
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        // The catch turns a missing target app into a toast instead of an
                        // exception.
                        ac.startActivity(Intent.createChooser(sendIntent, "Share Status"));
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(mContext, "Whatsapp not found.Please Install first to share.", Toast.LENGTH_LONG).show();
                    }

                } else {
                    // Download, store and share all happen inside the task, so this handler
                    // returns at once.
                    new WhatsAppShareTask().execute(url1);
                }

            }
        });


        // Same flow as the what button, with another target package and FacebookShareTask.
        viewHolder.fb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String url1 = getItem(position).url;
                String file = url1.substring(url1.lastIndexOf('/') + 1, url1.length());
                File myFile = getOutputMediaFile(file);
                if (myFile != null && myFile.exists()) {
                    Uri imageUri = Uri.parse("file://" + myFile);
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setPackage("com.facebook.katana");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "\n\nFind Amazing DP and Status App From Here \n\nhttps://play.google.com/store/apps/details?id=" + mContext.getPackageName());
                    sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    sendIntent.setType("image/*");
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        ac.startActivity(Intent.createChooser(sendIntent, "Share Status"));
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(mContext, "Facebook not found.Please Install first to share.", Toast.LENGTH_LONG).show();
                    }

                } else {

                    new FacebookShareTask().execute(url1);
                }

            }
        });

        viewHolder.share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                String url1 = getItem(position).url;
                String file = url1.substring(url1.lastIndexOf('/') + 1, url1.length());
                File myFile = getOutputMediaFile(file);
                if (myFile != null && myFile.exists()) {
                    Uri imageUri = Uri.parse("file://" + myFile);
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "\n\nFind Amazing DP and Status App From Here \n\nhttps://play.google.com/store/apps/details?id=" + mContext.getPackageName());
                    sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    sendIntent.setType("image/*");
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ac.startActivity(Intent.createChooser(sendIntent, "Share Status"));
                } else {

                    new ShareTask().execute(url1);
                }


            }
        });


        // Saving only downloads. An existing file with the same name counts as already saved,
        // whatever it contains.
        viewHolder.save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String url1 = getItem(position).url;
                String file = url1.substring(url1.lastIndexOf('/') + 1, url1.length());
                File myFile = getOutputMediaFile(file);
                if (myFile != null && myFile.exists()) {
                    Toast.makeText(mContext, "Status Already Downloaded.", Toast.LENGTH_SHORT).show();
                } else {
                    new DownloadTask().execute(url1);
                }


            }
        });
        return convertView;
    }

    /**
     * Holds the card's child views, looked up once per inflated row, so rebinding a recycled row
     * needs no findViewById.
     */
    private static class ViewHolder {
        public final ImageView image;
        public final Button like;
        public final Button share;
        public final Button what;
        public final Button fb;
        public final Button save;
        public final CardView card;
        public final ProgressBar progressBar;

        public ViewHolder(final View view) {
            image = view.findViewById(R.id.item_tourist_spot_card_image);
            like = view.findViewById(R.id.like);
            card = view.findViewById(R.id.card);
            what = view.findViewById(R.id.what);
            fb = view.findViewById(R.id.fb);
            share = view.findViewById(R.id.share);
            save = view.findViewById(R.id.save);
            progressBar = view.findViewById(R.id.progressBar);

        }
    }

    /**
     * Writes the bitmap as PNG to the file named after the url's last segment; PNG ignores the
     * quality value 100. Returns null when the download gave no bitmap, the folder cannot be
     * created or the write fails; a failed write is logged.
     */
    private String storeImage(Bitmap image, String url) {

        if (image == null) {
            Log.e("save", "No image downloaded from " + url);
            return null;
        }

        // Same name rule as the click handlers, so a later click on this item finds the file and
        // skips the download.
        String file = url.substring(url.lastIndexOf('/') + 1, url.length());
        File pictureFile = getOutputMediaFile(file);


        if (pictureFile == null) {
            Log.e("save", "Error creating media file, check storage permissions: ");
            return null;
        }
        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            image.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            Log.e("save1", "File not found: " + e.getMessage());
            return null;
        } catch (IOException e) {
            Log.e("save2", "Error accessing file: " + e.getMessage());
            return null;
        }
        return pictureFile.toString();
    }

    private File getOutputMediaFile(String file) {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/" + getContext().getResources().getString(R.string.app_name));
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        return new File(mediaStorageDir.getPath() + File.separator + file);
    }

    /**
     * Takes one url. onPreExecute shows a dialog on the main thread, doInBackground downloads and
     * stores the image off it, and onPostExecute dismisses the dialog and then shares the stored
     * file or shows a failure toast.
     */
    class WhatsAppShareTask extends AsyncTask<String, Void, String> {
        ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ac);
            pDialog.setMessage("Please wait Status Downloading...");
            // Not cancelable, so the user waits until onPostExecute dismisses it.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {


            String url1 = params[0];

            Bitmap bitmap = download_Image(url1);
            String path = storeImage(bitmap, url1);
            // The broadcast names the stored file so the media scanner indexes it and gallery apps
            // can list it.
            ac.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));

            return path;
        }

        @Override
        protected void onPostExecute(String path) {
            Log.e("save", "" + path);
            pDialog.dismiss();
            // Null means the download or the write failed, so nothing is shared.
            if (path == null) {
                Toast.makeText(mContext, "Download Failed.", Toast.LENGTH_SHORT).show();
                return;
            }
            Uri imageUri = Uri.parse("file://" + path);
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setPackage("com.whatsapp");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "\n\nFind Amazing DP and Status App From Here \n\nhttps://play.google.com/store/apps/details?id=" + mContext.getPackageName());
            sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            sendIntent.setType("image/*");
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                ac.startActivity(Intent.createChooser(sendIntent, "Share Status"));
            } catch (android.content.ActivityNotFoundException ex) {
                Toast.makeText(mContext, "Whatsapp not found.Please Install first to share.", Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Opens an HTTP connection and decodes the response body into a bitmap. try-with-resources
         * closes the stream and finally disconnects on both paths. Any exception (a bad url, a
         * non-HTTP scheme failing the cast, a network error) leaves bm null, and a body that
         * cannot be decoded gives null too.
         */
        private Bitmap download_Image(String url) {

            Bitmap bm = null;
            try {
                URL aURL = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
                try (InputStream in = conn.getInputStream()) {
                    bm = BitmapFactory.decodeStream(in);
                } finally {
                    conn.disconnect();
                }
                if (bm != null) {
                    return bm;
                }
            } catch (Exception e) {
            }
            return bm;
        }
    }

    /**
     * Same steps as WhatsAppShareTask, targeting the other package and its toast text.
     */
    class FacebookShareTask extends AsyncTask<String, Void, String> {
        ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ac);
            pDialog.setMessage("Please wait Status Downloading...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {


            String url1 = params[0];

            Bitmap bitmap = download_Image(url1);
            String path = storeImage(bitmap, url1);
            ac.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));

            return path;
        }

        @Override
        protected void onPostExecute(String path) {
            Log.e("save", "" + path);
            pDialog.dismiss();
            if (path == null) {
                Toast.makeText(mContext, "Download Failed.", Toast.LENGTH_SHORT).show();
                return;
            }
            Uri imageUri = Uri.parse("file://" + path);
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setPackage("com.facebook.katana");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "\n\nFind Amazing DP and Status App From Here \n\nhttps://play.google.com/store/apps/details?id=" + mContext.getPackageName());
            sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            sendIntent.setType("image/*");
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                ac.startActivity(Intent.createChooser(sendIntent, "Share Status"));
            } catch (android.content.ActivityNotFoundException ex) {
                Toast.makeText(mContext, "Facebook not found.Please Install first to share.", Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Same download steps as in WhatsAppShareTask; each task keeps its own copy.
         */
        private Bitmap download_Image(String url) {

            Bitmap bm = null;
            try {
                URL aURL = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
                try (InputStream in = conn.getInputStream()) {
                    bm = BitmapFactory.decodeStream(in);
                } finally {
                    conn.disconnect();
                }
                if (bm != null) {
                    return bm;
                }
            } catch (Exception e) {
            }
            return bm;
        }
    }

    /**
     * Same steps as WhatsAppShareTask, but with no target package and no catch around
     * startActivity.
     */
    class ShareTask extends AsyncTask<String, Void, String> {
        ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ac);
            pDialog.setMessage("Please wait Status Downloading...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {


            String url1 = params[0];

            Bitmap bitmap = download_Image(url1);
            String path = storeImage(bitmap, url1);
            ac.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));

            return path;
        }

        @Override
        protected void onPostExecute(String path) {
            // Dismissed before the null check, so the dialog also closes when the download fails.
            pDialog.dismiss();
            if (path == null) {
                Toast.makeText(mContext, "Download Failed.", Toast.LENGTH_SHORT).show();
                return;
            }
            Log.e("save", "" + path);
            Uri imageUri = Uri.parse("file://" + path);
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "\n\nFind Amazing DP and Status App From Here \n\nhttps://play.google.com/store/apps/details?id=" + mContext.getPackageName());
            sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            sendIntent.setType("image/*");
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ac.startActivity(Intent.createChooser(sendIntent, "Share Status"));
        }

        private Bitmap download_Image(String url) {

            Bitmap bm = null;
            try {
                URL aURL = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
                try (InputStream in = conn.getInputStream()) {
                    bm = BitmapFactory.decodeStream(in);
                } finally {
                    conn.disconnect();
                }
                if (bm != null) {
                    return bm;
                }
            } catch (Exception e) {
            }
            return bm;
        }
    }

    /**
     * Download-only variant; the completion toast is shown unless storeImage returned null.
     */
    class DownloadTask extends AsyncTask<String, Void, String> {
        ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ac);
            pDialog.setMessage("Please wait Status Downloading...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {


            String url1 = params[0];

            Bitmap bitmap = download_Image(url1);
            String path = storeImage(bitmap, url1);
            ac.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));

            return path;
        }

        @Override
        protected void onPostExecute(String path) {
            // Dismissed first, so the dialog closes whichever toast follows.
            pDialog.dismiss();
            if (path == null) {
                Toast.makeText(mContext, "Download Failed.", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(mContext, "Download Done.", Toast.LENGTH_SHORT).show();
            Log.e("save", "" + path);
        }

        private Bitmap download_Image(String url) {

            Bitmap bm = null;
            try {
                URL aURL = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
                try (InputStream in = conn.getInputStream()) {
                    bm = BitmapFactory.decodeStream(in);
                } finally {
                    conn.disconnect();
                }
                if (bm != null) {
                    return bm;
                }
            } catch (Exception e) {
            }
            return bm;
        }
    }

    /**
     * Stores the whole favorites list as JSON under "list" in the default preferences. commit()
     * writes synchronously, so the next getArrayList call sees the change.
     */
    void setArrayList(Context c, ArrayList<String> array) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = settings.edit();
        Gson gson = new Gson();
        // Gson writes the list as a JSON array of strings, for example ["u1","u2"].
        String json = gson.toJson(array);
        // set the json in the preference editor
        editor.putString("list", json);
        editor.commit();
    }

    /**
     * Reads back the JSON written by setArrayList. When the "list" key is absent, getString
     * returns null and Gson's fromJson returns null for it; callers treat that like an empty list.
     * The TypeToken keeps the String element type, which a plain class literal would lose to
     * erasure.
     */
    ArrayList<String> getArrayList(Context c) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(c);
        Gson gson = new Gson();
        String json = settings.getString("list", null);
        Type type = new TypeToken<ArrayList<String>>() {
        }.getType();
        return gson.fromJson(json, type);
    }
}
