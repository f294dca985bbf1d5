/*
 * Copies the platform's notification title and text colors and sizes onto custom RemoteViews. On
 * first use it builds a standard notification with placeholder texts, inflates its content view,
 * and walks the view tree to find the two TextViews showing those texts. Their colors and sizes
 * are cached in static fields. If detection fails, fixed black 18 and 14 defaults are cached
 * instead, so detection runs at most once per process.
 */
package app.backup;

import android.app.Notification;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

public final class NotificationStyleDetector {
    private static final String tag = NotificationStyleDetector.class.getName();

    private static boolean styleDetected = false;
    private static int titleColor, textColor;
    private static float titleSize, textSize;

    public static void applyTextColors(final RemoteViews views, final int titleViewId, final int textViewId, final Context context) {
        if (!styleDetected) {
            // Build a test notification, apply it, and try to retrieve the title and text view objects.
            try {
                final Notification testNotification = SystemProperties.buildNotification(R.drawable.notification_icon, null, System.currentTimeMillis(), context, "_My_Title_", "_My_Text_", null, true);
                final ViewGroup testViewGroup = new LinearLayout(context);
                final ViewGroup testNotificationView = (ViewGroup)testNotification.contentView.apply(context, testViewGroup);

                final TextViewPair textViewPair = new TextViewPair();

                if (findTextViews(testNotificationView, textViewPair)) {
                    if (!(textViewPair.titleView != null && textViewPair.textView != null))
                        throw new RuntimeException();

                    final DisplayMetrics metrics = context.getResources().getDisplayMetrics();

                    titleColor = textViewPair.titleView.getTextColors().getDefaultColor();
                    textColor = textViewPair.textView.getTextColors().getDefaultColor();

                    // getTextSize returns pixels; dividing by scaledDensity gives sp. For example,
                    // 27 px at scaledDensity 1.5 gives 18.
                    titleSize = textViewPair.titleView.getTextSize() / metrics.scaledDensity;
                    textSize = textViewPair.textView.getTextSize() / metrics.scaledDensity;

                    styleDetected = true;
                }
                else {
                    Log.w(tag, "Failed to detect the notification style.");
                }

                testViewGroup.removeAllViews();
            }
            catch (final Throwable e) {
                // Any Throwable, including errors from inflating the test view, is logged and
                // leads to the defaults below.
                Log.e(tag, "An exception occurred during notification style detection.", e);
            }

            // styleDetected is set in both paths, so a failed detection is not retried.
            if (!styleDetected) {
                // Set some sane defaults.
                titleColor = 0xff000000;
                textColor = 0xff000000;
                titleSize = 18f;
                textSize = 14f;
                styleDetected = true;
            }
        }

        views.setTextColor(titleViewId, titleColor);
        views.setTextColor(textViewId, textColor);

        // setFloat invokes TextView.setTextSize(float) by reflection, which treats the value as
        // sp.
        views.setFloat(titleViewId, "setTextSize", titleSize);
        views.setFloat(textViewId, "setTextSize", textSize);
    }

    /**
     * Depth-first search that records views by their exact placeholder text and returns true as
     * soon as both are found. The pair is shared across recursive calls, so a title found in one
     * branch and the text in another still count.
     */
    private static boolean findTextViews(final ViewGroup viewGroup, final TextViewPair pairToPopulate) {
        for (int i = 0, count = viewGroup.getChildCount(); i < count; i++) {
            final View view = viewGroup.getChildAt(i);

            if (view instanceof TextView) {
                final TextView textView = (TextView)view;
                final String text = textView.getText().toString();

                if ("_My_Title_".equals(text)) {
                    pairToPopulate.titleView = textView;
                }
                else if ("_My_Text_".equals(text)) {
                    pairToPopulate.textView = textView;
                }

                if (pairToPopulate.titleView != null && pairToPopulate.textView != null)
                    return true;
            }
            else if (view instanceof ViewGroup) {
                if (findTextViews((ViewGroup)view, pairToPopulate))
                    return true;
            }
        }

        return false;
    }

    static final class TextViewPair {
        public TextView titleView = null;
        public TextView textView = null;

        private TextViewPair() {
        }
    }
}
