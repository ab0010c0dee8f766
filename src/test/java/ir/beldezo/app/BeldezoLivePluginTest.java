/*
 * Checks BeldezoLive against the backend stub serving a temporary folder. On a fresh install the
 * updater reports itself enabled and at native API 3 with no sequences. check finds nothing until
 * a manifest is published, and refuses an envelope signed with LiveUpdaterTest's own keys rather
 * than the app's. apply and ready then report that nothing was applied and the current sequence is
 * still 0.
 */
package ir.beldezo.app;

import static ir.beldezo.app.App.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ir.beldezo.stubs.Backend;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeldezoLivePluginTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void reportsStatusAndRefusesWhatItsOwnKeyDidNotSign() throws Exception {
    File data = folder.newFolder();
    try (Backend backend = App.backend(data)) {
      App app = App.launch();
      JSONObject status = app.ok("BeldezoLive", "status", null);
      assertTrue(status.getBoolean("enabled"));
      assertEquals(3, status.getInt("nativeApi"));
      // Sums the current, pending and trial sequence numbers and expects zero before any update
      // exists.
      assertEquals(0, status.getLong("currentSeq") + status.getLong("pendingSeq") + status.getLong("trialSeq"));

      // The stub's data folder has no live/android file yet, so check finds no update.
      assertEquals("none", app.ok("BeldezoLive", "check", json("base", backend.base)).getString("status"));
      String manifest = LiveUpdaterTest.manifest(5, new JSONArray(), LiveUpdaterTest.file("index.html", 10));
      // Publishes a sequence-5 manifest inside an envelope signed with the test's keys, written
      // where the stub serves the android update.
      App.write(new File(data, "live/android"), LiveUpdaterTest.envelope(LiveUpdaterTest.keys(), manifest));
      // The envelope parses but its signature is not the app's, so check reports it invalid.
      assertEquals("invalid", app.ok("BeldezoLive", "check", json("base", backend.base)).getString("status"));
      // A plain http base is refused before any request is made.
      assertEquals("bad base", app.error("BeldezoLive", "check", json("base", "http://localhost:1")));

      // An apply after only an invalid check answers -1, meaning nothing was staged.
      assertEquals(-1, app.ok("BeldezoLive", "apply", null).getLong("applied"));
      assertEquals(0, app.ok("BeldezoLive", "ready", null).getLong("currentSeq"));
    }
  }
}
