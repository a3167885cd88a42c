/*
 * Drives a custom in-app keyboard with letter keys, a number pad, shift, delete, enter and a key
 * preview bubble. The constructor looks up views in the hosting Activity and registers itself as
 * touch listener on each TextView key. Callers must invoke keyboardClick from their own click
 * handling with the tapped view and the target EditText. Touches show a preview above the pressed
 * key, while clicks edit the text or switch layouts. Shift state lives in the upImg view's tag as
 * "up" or "down", and the key position stored on ACTION_DOWN is what isInView reads on later
 * ACTION_MOVE events.
 */
package com.zensalio.ideamost.wordhelp.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensalio.ideamost.wordhelp.R;

public class KeyboardUtil implements View.OnTouchListener {
    /**
     * Screen x and y of the key last pressed, written on ACTION_DOWN and reused on ACTION_MOVE, so
     * a move is judged only against the press that began it.
     */
    private final int[] locationArr = new int[2];

    private final Context context;

    private final RelativeLayout mainLayout;
    private final RelativeLayout keyboardLayout;
    private final LinearLayout englishLayout;
    private final RelativeLayout numkeyboardLayout;
    private final LinearLayout numLayout;
    private final ImageView upImg;
    private final TextView keyboardHintText;

    /**
     * Must be set before the enter key is clicked, because keyboardClick calls it without a null
     * check.
     */
    private OnMoreClickListener onMoreClickListener;

    public KeyboardUtil(Context context) {
        this.context = context;

        // The context must be an Activity or this cast throws ClassCastException, and every view
        // below is looked up in that Activity's current content.
        Activity activity = (Activity) context;

        mainLayout = activity.findViewById(R.id.mainLayout);
        keyboardLayout = activity.findViewById(R.id.keyboardLayout);
        // englishLayout, numLayout and upImg are searched inside keyboardLayout, and the other
        // views in the whole Activity.
        englishLayout = keyboardLayout.findViewById(R.id.englishLayout);
        numkeyboardLayout = activity.findViewById(R.id.numkeyboardLayout);
        numLayout = keyboardLayout.findViewById(R.id.numLayout);
        upImg = keyboardLayout.findViewById(R.id.upImg);
        keyboardHintText = activity.findViewById(R.id.keyboardHintText);

        // Each child of englishLayout must be a LinearLayout row. Only TextView children get the
        // touch listener, so ImageView keys such as shift or delete never show a preview, and that
        // is why onTouch may cast its view to TextView.
        for (int i = 0; i < englishLayout.getChildCount(); i++) {
            LinearLayout linearLayout = (LinearLayout) englishLayout.getChildAt(i);
            for (int j = 0; j < linearLayout.getChildCount(); j++) {
                View childView = linearLayout.getChildAt(j);

                if (childView instanceof TextView) {
                    childView.setOnTouchListener(this);
                }
            }
        }
    }

    public OnMoreClickListener getOnMoreClickListener() {
        return onMoreClickListener;
    }

    public void setOnMoreClickListener(OnMoreClickListener onMoreClickListener) {
        this.onMoreClickListener = onMoreClickListener;
    }

    /**
     * Dispatches on the view id, and any id not matched below is treated as a character key whose
     * label becomes the typed text.
     */
    public void keyboardClick(View view, EditText editText) {
        String oldText = editText.getText().toString();

        if (view.getId() == R.id.enterNum) {
            numkeyboardLayout.setVisibility(View.VISIBLE);
            keyboardLayout.setVisibility(View.INVISIBLE);
        } else if (view.getId() == R.id.returnkey) {
            numkeyboardLayout.setVisibility(View.INVISIBLE);
            keyboardLayout.setVisibility(View.VISIBLE);
        } else if (view.getId() == R.id.enterImg) {
            onMoreClickListener.onEnterClick(view);
        } else if (view.getId() == R.id.deleteImg) {
            // Deletes from the end, not at the cursor, so "cat" becomes "ca" and empty text stays
            // empty.
            if (!TextUtils.isEmpty(oldText)) {
                editText.setText(oldText.substring(0, oldText.length() - 1));
            }
        } else if (view.getId() == R.id.upImg) {
            // The tag must already be "down" or "up" before the first click, since a null tag
            // throws here; it flips both the shift state and the key's look.
            if (upImg.getTag().equals("down")) {
                upImg.setTag("up");
                upImg.setImageResource(R.drawable.base_keyboard_up_hit);
                upImg.setBackgroundResource(R.drawable.base_keyboard_item_blue);
            } else {
                upImg.setTag("down");
                upImg.setImageResource(R.drawable.base_keyboard_up);
                upImg.setBackgroundResource(R.drawable.base_keyboard_item_gray);
            }

            // Relabels every letter key, because the label is the character that keyboardClick
            // types later; digits and symbols are unchanged by case conversion.
            for (int i = 0; i < englishLayout.getChildCount(); i++) {
                LinearLayout linearLayout = (LinearLayout) englishLayout.getChildAt(i);
                for (int j = 0; j < linearLayout.getChildCount(); j++) {
                    View childView = linearLayout.getChildAt(j);

                    if (childView instanceof TextView) {
                        TextView textView = (TextView) childView;
                        if (upImg.getTag().equals("down")) {
                            textView.setText(textView.getText().toString().toLowerCase());
                        } else {
                            textView.setText(textView.getText().toString().toUpperCase());
                        }
                    }
                }
            }
        } else {
            if (view instanceof TextView) {
                String newText = ((TextView) view).getText().toString();

                // A key labelled space, in any case, inserts one blank and leaves shift as it is.
                if (newText.toLowerCase().equals("space")) {
                    newText = " ";
                } else {
                    // Shift lasts for one letter: performClick runs upImg's own click listener,
                    // which turns shift off only if it routes back here. With shift up, tapping A
                    // appends "A", read before the relabel, and then the keys return to lowercase.
                    if (upImg.getTag().equals("up")) {
                        upImg.performClick();
                    }
                }

                // setText replaces the whole text with the old text plus the new character, so
                // typing always appends at the end.
                editText.setText(oldText + newText);
            }
        }
    }

    /**
     * Shows the preview bubble while a key is held and hides it on release, on cancel or when the
     * finger leaves the key. It returns false so the key's own touch handling still runs and its
     * click still fires.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (keyboardHintText != null) {
                    String text = ((TextView) view).getText().toString();
                    if (!text.toLowerCase().equals("space")) {
                        int[] locationMain = new int[]{0, 0};
                        mainLayout.getLocationOnScreen(locationMain);

                        view.getLocationOnScreen(locationArr);

                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) keyboardHintText.getLayoutParams();
                        // Centers the bubble over the key and places it 10 px above the key,
                        // measured from mainLayout's top. A key at x 100 that is 60 wide, with a
                        // 90-wide bubble, gives leftMargin 100 - 15 = 85. A key at y 800 under a
                        // mainLayout at y 100, with a bubble height of 80, gives topMargin 800 -
                        // 100 - 80 - 10 = 610.
                        params.leftMargin = locationArr[0] - (keyboardHintText.getWidth() - view.getWidth()) / 2;
                        params.topMargin = locationArr[1] - locationMain[1] - params.height - 10;

                        keyboardHintText.setLayoutParams(params);

                        keyboardHintText.setText(text);

                        keyboardHintText.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
                if (keyboardHintText != null) {
                    keyboardHintText.setVisibility(View.INVISIBLE);
                }
                break;
            // Once the finger drags off the key the bubble hides, and it does not show again until
            // the next ACTION_DOWN.
            case MotionEvent.ACTION_MOVE:
                if (keyboardHintText != null && !isInView(view, event)) {
                    keyboardHintText.setVisibility(View.INVISIBLE);
                }
                break;
        }

        return false;
    }

    /**
     * Tests raw screen coordinates against the key rectangle stored on ACTION_DOWN, with the edges
     * counted as inside; for example, left 100 and width 60 accept x from 100 to 160 and reject
     * 161.
     */
    private boolean isInView(View v, MotionEvent event) {
        int left = locationArr[0];
        int top = locationArr[1];

        if (event.getRawX() < left) {
            return false;
        }

        if (event.getRawX() > left + v.getWidth()) {
            return false;
        }

        if (event.getRawY() < top) {
            return false;
        }

        if (event.getRawY() > top + v.getHeight()) {
            return false;
        }

        return true;
    }

    /**
     * keyboardClick ignores the boolean this returns.
     */
    public interface OnMoreClickListener {
        boolean onEnterClick(View v);
    }
}
