/*
 * Launches whichever activity the manifest resolves for the launcher intent in this package, then
 * prints what it shows. The output is the header title, each tab's content description with its
 * lit state, and the first URL the portal loaded. It asserts nothing, and fails only if the launch
 * or the expected view layout fails.
 */
package in.weldano.operator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start under Robolectric, its host: launches the MAIN/LAUNCHER activity and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class OperatorLaunch {
    @Test public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first matching activity; get(0) throws when the manifest declares none.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // The launcher intent is given the resolved component, so the activity starts with it as
        // on a real launch.
        Activity activity = Robolectric.buildActivity(type, launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Header: " + ((TextView) ((ViewGroup) root.getChildAt(0)).getChildAt(1)).getText());
        // The tab bar is the layout root's last child; only its own children are printed.
        ViewGroup tabBar = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            View tab = tabBar.getChildAt(i);
            System.out.println("Tab: " + tab.getContentDescription() + (tab.isSelected() ? " (lit)" : ""));
        }
        System.out.println("Portal: " + shadowOf((WebView) activity.findViewById(R.id.portal)).getLastLoadedUrl());
    }
}
