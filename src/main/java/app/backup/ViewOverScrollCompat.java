/*
 * Returns the view's over-scroll mode by calling View.getOverScrollMode directly.
 */
package app.backup;

import android.view.View;

class ViewOverScrollCompat {
    public static int getOverScrollMode(View v) {
    	
        return v.getOverScrollMode();
        
    }

}
