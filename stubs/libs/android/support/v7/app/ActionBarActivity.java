/*
 * Stand-in for ActionBarActivity of the appcompat-v7 support library: the served appcompat-v7
 * no longer holds it. An activity on the support-v4 FragmentActivity (getSupportFragmentManager)
 * that shows the platform action bar of its theme.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {
}
