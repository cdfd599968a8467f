package com.misalor.vibes.view.util;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.misalor.vibes.DataProvider;
import com.misalor.vibes.MessageCentral;
import com.misalor.vibes.R;
import com.misalor.vibes.domain.Contact;
import com.misalor.vibes.domain.Vibe;
import com.flurry.android.FlurryAgent;

import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Class for listening to touch events on the Contact list.
 * Allows a user to swipe on a contact to send her/him the current vibe
 * 
 * The call
 * <tt>swipeListener.onTouch(...)</tt> 
 * must be invoked before every other OnTouch actions, otherwise this
 * listener cannot handle the swipe events.
 */
public class ContactTouchListener implements View.OnTouchListener {

    private static final String TAG = ContactTouchListener.class.getSimpleName();

    private static final int SWIPE_MAX_OFF_PATH = 50;
    private static final int SWIPE_MIN_DISTANCE = 80;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    private static final int RECENT_SWIPE_DURATION = 100;

    private GestureDetector gestureDetector;
    private ListView listView;

    private ContactsListAdapter adapter;

    private long swipeTime = 0;

    /**
     * Constructor
     * 
     * @param listView {@link ListView} containing the Contacts. Used to find the swiped entry
     * @param adapter {@link ContactsListAdapter} with all the displayed contacts
     */
    public ContactTouchListener(ListView listView, ContactsListAdapter adapter) {
        this.listView = listView;
        this.adapter = adapter;
        gestureDetector = new GestureDetector(new SwipeGestureDetector());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every event goes to the gesture detector. Returning false leaves the event to the list
        // for taps and scrolling.
        gestureDetector.onTouchEvent(event);
        // return false so that this listener won't hinder other OnTouch actions
        return false;
    }

    /**
     * Determines whether a contact was swiped recently. 
     * 
     * A contact is seen as recently swiped, if the time since the swipe
     * is shorter than {@link #RECENT_SWIPE_DURATION}
     * 
     * @return True if a contact was swiped less than <tt>RECENT_SWIPE_DURATION</tt> ms ago. False otherwise
     */
    public boolean hasRecentSwipe() {
        // Example: a swipe at t=1000 ms makes this true at 1080 and false from 1100 on.
        return (System.currentTimeMillis() - swipeTime) < RECENT_SWIPE_DURATION;
    }

    /**
     * Get the position of a list entry based on y coordinate
     * 
     * @param y y coordinate
     * @return list position (beginning with 0) or -1 if nothing was found
     */
    private int pointToPosition(int y) {
        Rect frame = new Rect();
        int count = listView.getChildCount();
        for (int i = count - 1; i >= 0; i--) {
            final View child = listView.getChildAt(i);
            child.getHitRect(frame);
            // Only y is tested. Using frame.left as x makes any horizontal position inside the row
            // match.
            if (frame.contains(frame.left, y)) {
                // Child indexes are relative to the first visible row. Example: first visible 12,
                // child 3 gives position 15.
                return listView.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }

    /**
     * GestureDetector for swipe events
     */
    private class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {

        /**
         * Constructor
         */
        public SwipeGestureDetector() {
            super();
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            try {
                Log.d(TAG, String.format("onFling: x1: %1$s y1: %2$s\tx2: %3$s y2: %4$s, velocityX: %5$s", 
                    e1.getX(), e1.getY(), e2.getX(), e2.getY(), velocityX));
                // Flings drifting more than 50 px vertically are treated as scrolling, not swipes.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                    return false;
                }

                String swipe = null;

                // right to left swipe
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    swipe = "left";
                    // The row is located at the end point of the fling.
                    int pos = pointToPosition((int) e2.getY());

                    Context ctx = listView.getContext();
                    DataProvider dp = DataProvider.getInstance(ctx);
                    // The swipe is recorded even when no row lies under the finger (pos -1).
                    dp.setSwiped();
                    swipeTime = System.currentTimeMillis();

                    if (pos >= 0) {
                        Contact c = adapter.getItem(pos);

                        Vibe v = dp.getContactVibe(c.getId());
                        // The type id is taken before a DEFAULT vibe is replaced, so the URL
                        // carries the contact's own type.
                        int vibeType = v.getType().getId();
                        if (v.getType() == Vibe.ItemType.DEFAULT) {
                            v = dp.getDefaultVibe();
                        }

                        String firstName = dp.getContactFirstName(c.getId());
                        // Falls back to the display name when no first name is stored.
                        firstName = firstName != null ? firstName : c.getDisplayName();
                        String phoneNr = dp.getContactMobilePhoneNumber(c.getId());

                        if (phoneNr == null) {
                            Toast.makeText(ctx, R.string.contact_list_swipe_no_number, Toast.LENGTH_SHORT).show();
                        } else {
                            String url = String.format(ctx.getString(R.string.contact_list_sms_url),
                                URLEncoder.encode(firstName), vibeType);
                            if (v.getType() != Vibe.ItemType.CUSTOM) {
                                // Non-custom vibes are referenced by id. Custom ones carry their
                                // URL-encoded text.
                                url += "&i=" + v.getId();
                            } else {
                                url += "&i=" + URLEncoder.encode(v.getText());
                            }

                            String msg = String.format(listView.getContext().getString(R.string.contact_list_swipe_sms_msg),
                                firstName, v.getText(), url);

                            MessageCentral.sendSms(listView.getContext(), phoneNr, msg);
                        }
                    }
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    swipe = "right";
                }

                // Right swipes are only reported as events; they send nothing.
                if (swipe != null) {
                    final String dir = swipe;
                    FlurryAgent.onEvent("swipeContact", new HashMap<String, String>() {
                        private static final long serialVersionUID = 1L;
                        {
                            put("direction", dir);
                        }
                    });
                }

                // True for any fling within the vertical limit, even one matching neither
                // direction.
                return true;

            } catch (Throwable thr) {
                UIHelperFunctions.logException(thr, TAG);
            }

            return false;
        }
    }
}
