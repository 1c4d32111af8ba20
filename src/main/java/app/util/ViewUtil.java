/*
 * Makes touches outside text fields hide the soft keyboard. setupHideKeyboard walks a view tree
 * recursively and attaches touch listeners. For an EditText it first asks getClickListener, which
 * reads the view's private click listener by reflection and picks the field layout by API level.
 */
package app.util;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.lang.reflect.Field;

public class ViewUtil {


    /**
     * Returns null when no listener is found or reflection fails. Failures are logged under the
     * Reflection tag.
     */
    public static View.OnClickListener getClickListener(View view) {

        View.OnClickListener listener = null;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            listener = getClickListenerModern(view);
        } else {
            listener = getClickListenerLegacy(view);
        }

        return listener;
    }


    private static View.OnClickListener getClickListenerLegacy(View view) {

        View.OnClickListener clickListener = null;

        try {

            String sField = null;
            Field field = null;
            Object instance = null;

            Class<?> viewClass = Class.forName("android.view.View"); // Android SDK view

            sField = "mOnClickListener"; // Legacy OnClickListener field

            // Before API 14 the listener is a field on View itself and is read in one step.
            field = viewClass.getDeclaredField(sField);
            instance = view;

            clickListener = (View.OnClickListener) field.get(instance);

        } catch (NoSuchFieldException e) {
            Log.e("Reflection", "No Such Field.");
        } catch (IllegalAccessException e) {
            Log.e("Reflection", "Illegal Access.");
        } catch (ClassNotFoundException e) {
            Log.e("Reflection", "Class Not Found.");
        }

        return clickListener;
    }

    private static View.OnClickListener getClickListenerModern(View view) {

        View.OnClickListener clickListener = null;

        try {

            String sField = null;
            Field field = null;
            Object instance = null;

            Class<?> viewClass = Class.forName("android.view.View"); // Android SDK view

            // From API 14 the click listener lives in a ListenerInfo object held by the view.
            // Getting it takes two reflective reads: first that object, then its field.
            sField = "mListenerInfo"; // Level >= 14 (ICE_CREAM_SANDWICH) ListenerInfo
            field = viewClass.getDeclaredField(sField);

            if (field != null) {

                field.setAccessible(true);
                // instance can stay null here, in which case the second read is skipped and null
                // is returned.
                instance = field.get(view);
            }

            Class<?> listenerInfoClass = Class.forName("android.view.View$ListenerInfo");

            sField = "mOnClickListener"; // Level >= 14 (ICE_CREAM_SANDWICH) ListenerInfo instance
            field = listenerInfoClass.getDeclaredField(sField);

            if (field != null && instance != null) {
                clickListener = (View.OnClickListener) field.get(instance);
            }

        } catch (NoSuchFieldException e) {
            Log.e("Reflection", "No Such Field.");
        } catch (IllegalAccessException e) {
            Log.e("Reflection", "Illegal Access.");
        } catch (ClassNotFoundException e) {
            Log.e("Reflection", "Class Not Found.");
        }

        return clickListener;
    }


    public static void hideKeyboard(Activity activity) {

        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

        //check if no view has focus:
        View view = activity.getCurrentFocus();

        if (view != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Call this on a root view after its children exist. Every visited view except a plain
     * EditText gets a new touch listener, which replaces any it had, since a view holds only one.
     */
    public static void setupHideKeyboard(final Activity activity, View view) {

        if (view instanceof EditText) {

            View.OnClickListener listener = getClickListener(view);

            // Plain EditText is skipped; only one with a click listener hides the keyboard
            if (listener != null) {

                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        hideKeyboard(activity);
                        // Returning false leaves the touch unconsumed, so the view still handles
                        // it as usual, for example by focusing or clicking.
                        return false;
                    }

                });
            }
        }

        //Set up touch listener for non-text box views to hide keyboard.
        else {

            // Non-text views, including each ViewGroup itself, get this listener, so a touch on
            // any background area hides the keyboard.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    hideKeyboard(activity);
                    return false;
                }

            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            // Recursion covers the whole tree, so nested EditTexts are judged by the same click
            // listener rule.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);

                setupHideKeyboard(activity, innerView);
            }
        }
    }


} // class
