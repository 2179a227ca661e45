// Stand-in for androidx.viewbinding:viewbinding, which no reachable registry serves: only what ActivityMainBinding calls.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
  View getRoot();
}
