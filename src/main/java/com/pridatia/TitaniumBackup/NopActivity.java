/*
 * Closes itself during onCreate, so launching it shows no screen.
 */
package com.pridatia.TitaniumBackup;

import android.app.Activity;
import android.os.Bundle;

public class NopActivity extends Activity
{
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        finish();
    }
}
