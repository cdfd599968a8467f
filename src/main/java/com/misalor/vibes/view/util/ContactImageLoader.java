package com.misalor.vibes.view.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.ImageView;

import com.misalor.vibes.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Class for loading contact images. Stores every loaded image internally.
 * An object of this class can exist during the lifetime of the list adapter and
 * can be reused and reassigned an arbitrary number of times. If an image is loaded
 * a new view ({@link ImageView} has to be assigned.
 * <p>
 * This class should be used only in combination with {@link ContactsListAdapter}.</p>
 */
public class ContactImageLoader extends AsyncTask<Void, Void, Void> {

    private static final String TAG = ContactImageLoader.class.getSimpleName();

    private Context ctx;
    private long contactId;
    private ImageView imageView;
    /**
     * This cache is shared by all loaders and keyed by contact id. No entry is ever removed.
     */
    private static Hashtable<Long, Bitmap> _images;
    private static Bitmap defaultImage;

    private static List<ContactImageLoader> _runningThreads;
    private static List<ContactImageLoader> _waitingThreads;
    private static Hashtable<Long, ContactImageLoader> _runningAndWaitingThreads;

    private static final int MAX_THREADS = 10;

    /**
     * Constructor
     * 
     * @param ctx application context
     * @param contactId the contact ID of the contact whose photo should be loaded
     * @param imageView the image view whose image will be replaced after the photo was loaded
     */
    public ContactImageLoader(Context ctx, long contactId, ImageView imageView) {
        this.ctx = ctx;
        this.contactId = contactId;
        setImageView(imageView);
    }

    /**
     * Replace the associated image view.
     * This is useful if this ImageLoader object was reused from another
     * AsyncTask being in the same ContactsListAdapter
     * 
     * @param view The {@link ImageView} to be used for displaying the contact photo
     */
    public void setImageView(ImageView view) {
        imageView = view;
        imageView.setTag(Long.valueOf(contactId));
    }

    /**
     * Sets the image. If this image was already loaded, this method will take it from the internal storage.
     * Otherwise the image is loaded and assigned to the image view.
     * 
     * If an image was not yet loaded, but another ImageLoader object is already loading the image,
     * the {@link ImageView} of this running ImageLoader is replaced by the current ImageLoader's one.
     * 
     * 
     * If the maximum number of parallel AsyncTasks is reached, this ImageLoader stays in the
     * waiting queue.
     * 
     * @see #MAX_THREADS
     */
    public void setImage() {
        // A cached bitmap is shown at once and no task is started. The cache also holds the
        // default icon for contacts without a photo, so these hit it too.
        Hashtable<Long, Bitmap> images = getImages();
        if (images.containsKey(contactId)) {
            imageView.setImageBitmap(images.get(contactId));
        } else {
            Hashtable<Long, ContactImageLoader> runningAndWaitingThreads = getRunningAndWaitingThreads();
            synchronized (runningAndWaitingThreads) {
                if (runningAndWaitingThreads.containsKey(contactId)) {
                    ContactImageLoader icl = runningAndWaitingThreads.get(contactId);
                    // A loader for this contact is already queued or running. Give it the newest
                    // view so the result lands there; this loader is never executed.
                    icl.setImageView(imageView);
                } else {
                    // Register before queuing so that later calls for the same contact find this
                    // loader instead of adding a duplicate.
                    runningAndWaitingThreads.put(contactId, this);
                    getWaitingThreads().add(this);
                    runNext();
                }
            }
        }
    }

    /**
     * Gets the next thread from the waiting queue and executes it. If the number of parallel
     * running threads has reached {@link #MAX_THREADS}, nothing happens.
     */
    private void runNext() {
        // This is the same lock setImage and onPostExecute use, so the two lists and the map
        // change together.
        synchronized (getRunningAndWaitingThreads()) {
            List<ContactImageLoader> runningThreads = getRunningThreads();
            List<ContactImageLoader> waitingThreads = getWaitingThreads();
            // At most MAX_THREADS loaders execute at once. The rest wait in FIFO order (index 0 is
            // the oldest).
            if (runningThreads.size() < MAX_THREADS && waitingThreads.size() > 0) {
                ContactImageLoader loader = waitingThreads.remove(0);
                runningThreads.add(loader);
                loader.execute();
            }
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            Bitmap bmp = getPhoto();
            // The default icon returned by getPhoto is cached as well, so a later setImage for
            // that contact skips the lookup.
            getImages().put(contactId, bmp);
        } catch (OutOfMemoryError e) {
            // just do not save the image
        } catch (Throwable thr) {
            UIHelperFunctions.logException(thr, TAG);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        try {
            Hashtable<Long, ContactImageLoader> runningAndWaitingThreads = getRunningAndWaitingThreads();
            synchronized (runningAndWaitingThreads) {
                // Free the running slot and the contact entry before runNext, or the next waiting
                // loader could not start.
                getRunningThreads().remove(this);
                runningAndWaitingThreads.remove(contactId);
            }
            runNext();
            Long id = (Long) imageView.getTag();
            // The view may have been recycled for another contact while loading, since
            // setImageView retags it. Only set the bitmap if the tag still names this contact. The
            // Long tag is unboxed for the comparison.
            if (contactId == id) {
                Bitmap bmp;
                Hashtable<Long, Bitmap> images = getImages();
                if (images.containsKey(contactId)) {
                    bmp = getImages().get(contactId);
                } else {
                    bmp = getDefaultImage();
                }
                imageView.setImageBitmap(bmp);
            }
        } catch (Throwable thr) {
            UIHelperFunctions.logException(thr, TAG);
        }
    }

    /**
     * Load the contact photo or the contact icon
     * 
     * @return Bitmap containing the contact photo or the contact icon
     */
    private Bitmap getPhoto() {
        try {
            ContentResolver cr = ctx.getContentResolver();
            Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, person);
            if (input != null) {
                return BitmapFactory.decodeStream(input);
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not get photo", e);
        }
        // Reached when the contact has no photo stream or opening it threw.
        return getDefaultImage();
    }

    /**
     * Get the default contact icon
     * 
     * @return Bitmap with contact icon
     */
    private Bitmap getDefaultImage() {
        // The class lock makes concurrent background loaders decode the resource only once.
        synchronized (ContactImageLoader.class) {
            if (defaultImage == null) {
                defaultImage = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_contact_picture);
            }
        }
        return defaultImage;
    }

    /**
     * Lazy creation is synchronized so that only one list instance is ever handed out.
     */
    private static synchronized List<ContactImageLoader> getRunningThreads() {
        if (_runningThreads == null) {
            _runningThreads = new ArrayList<>();
        }
        return _runningThreads;
    }

    private static synchronized List<ContactImageLoader> getWaitingThreads() {
        if (_waitingThreads == null) {
            _waitingThreads = new ArrayList<>();
        }
        return _waitingThreads;
    }

    private static synchronized Hashtable<Long, ContactImageLoader> getRunningAndWaitingThreads() {
        if (_runningAndWaitingThreads == null) {
            _runningAndWaitingThreads = new Hashtable<>();
        }
        return _runningAndWaitingThreads;
    }

    private static Hashtable<Long, Bitmap> getImages() {
        if (_images == null) {
            _images = new Hashtable<>();
        }
        return _images;
    }
}
