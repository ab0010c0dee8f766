package ir.beldezo.stubs;

import android.content.Context;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.getcapacitor.Bridge;

import ir.beldezo.app.MainActivity;

import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs the app in its host, Android under Robolectric. It gives what a device would
 * have, launches MainActivity from a launcher intent and prints the plugins that the bridge
 * registered. Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() {
    Context context = RuntimeEnvironment.getApplication();
    Device.prepare();
    // On a device, androidx.startup initialises WorkManager from the merged manifest.
    WorkManager.initialize(context, new Configuration.Builder().build());
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
      .setClassName(context, MainActivity.class.getName());
    ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, launcher).setup();
    Bridge bridge = app.get().getBridge();
    Map<String, ?> plugins = ReflectionHelpers.getField(bridge, "plugins");
    System.out.println("MainActivity started; the bridge registered " + plugins.size() + " plugins:");
    for (String name : new TreeSet<>(plugins.keySet())) System.out.println("  " + name);
  }
}
