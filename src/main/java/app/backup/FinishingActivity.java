/*
 * Activity that finishes itself in onCreate, so starting it shows no screen and returns at once.
 */
package app.backup;

import android.app.Activity;
import android.os.Bundle;

public class FinishingActivity
extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		finish();
	}
}
