package ir.beldezo.stubs;

import android.content.Context;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.getcapacitor.Bridge;

import ir.beldezo.app.MainActivity;

import java.io.File;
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
 * have, starts the backend stand-in (data from stubs/data) and trusts it, launches MainActivity
 * from a launcher intent and prints the plugins that the bridge registered.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  static final String SESSION = "5e55101d".repeat(8);

  @Test
  public void start() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Device.prepare();
    Backend backend = Backend.start(0, new File("stubs/data"), SESSION);
    backend.trust();
    System.out.println("Backend stand-in at " + backend.base);
    // On a device, androidx.startup initialises WorkManager from the merged manifest.
    WorkManager.initialize(context, new Configuration.Builder().build());
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
      .setClassName(context, MainActivity.class.getName());
    ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, launcher).setup();
    Bridge bridge = app.get().getBridge();
    Map<String, ?> plugins = ReflectionHelpers.getField(bridge, "plugins");
    System.out.println("MainActivity started; the bridge registered " + plugins.size() + " plugins:");
    for (String name : new TreeSet<>(plugins.keySet())) System.out.println("  " + name);
    backend.close();
  }
}
