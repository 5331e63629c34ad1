/*
 * Stand-in for the support library's activity base class that MainActivity extends, which no
 * served package holds: a plain android.app.Activity with no members of its own.
 */
package android.support.v7.a;

import android.app.Activity;

public class d extends Activity {
}
