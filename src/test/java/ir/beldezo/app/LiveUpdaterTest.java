/*
 * Tests LiveUpdater's handling of signed update manifests: checking the signature, parsing the
 * file list and deciding what to do with an install. The helpers build manifests the way a
 * publisher does: JSON with a seq, a revoke list and sorted file entries. The manifest is signed
 * with a freshly generated EC key and wrapped in an envelope. Parse failures are checked through
 * the message of the IllegalArgumentException, so the refusal reason strings are part of what the
 * tests pin down.
 */
package ir.beldezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class LiveUpdaterTest {
  /**
   * Every file entry carries this same 64-character value in its hash slot; the parse checks below
   * depend on path, order and size, not on hash contents.
   */
  static final String SHA = "ab".repeat(32);

  /**
   * A file entry is a three-element array in the order path, hash, size, as parse reads it.
   */
  static JSONArray file(String path, long size) {
    return new JSONArray().put(path).put(SHA).put(size);
  }

  /**
   * Entries are added in the order given, so the order tests control ordering simply through the
   * argument order.
   */
  static String manifest(long seq, JSONArray revoke, JSONArray... files) throws Exception {
    JSONArray list = new JSONArray();
    for (JSONArray entry : files) list.put(entry);
    return new JSONObject().put("format", 1).put("platform", "android").put("seq", seq).put("commit", "c".repeat(40))
      .put("minNativeApi", 1).put("revoke", revoke).put("files", list).toString();
  }

  /** A signed envelope as a publisher makes it, with the given key pair. */
  static String envelope(KeyPair keys, String manifest) throws Exception {
    Signature signer = Signature.getInstance("SHA256withECDSA");
    signer.initSign(keys.getPrivate());
    signer.update(manifest.getBytes(StandardCharsets.UTF_8));
    return new JSONObject().put("format", 1).put("manifest", manifest)
      .put("signature", Base64.getEncoder().encodeToString(signer.sign())).toString();
  }

  /**
   * Generates a new 256-bit EC pair for each call, so no test depends on the build's own key.
   */
  static KeyPair keys() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(256);
    return generator.generateKeyPair();
  }

  /**
   * The fail call throws AssertionError, which the catch does not intercept, so an accepted
   * manifest fails the test; a refused one must carry exactly the expected message.
   */
  static void refused(String reason, String manifest) throws Exception {
    try {
      LiveUpdater.parse(manifest);
      fail("accepted: " + manifest);
    } catch (IllegalArgumentException expected) {
      assertEquals(reason, expected.getMessage());
    }
  }

  @Test
  public void verifiesTheSignatureOverTheManifestAsReceived() throws Exception {
    KeyPair keys = keys();
    String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    String manifest = manifest(5, new JSONArray(), file("index.html", 10));
    JSONObject signed = new JSONObject(envelope(keys, manifest));
    assertTrue(LiveUpdater.verify(publicKey, manifest, signed.getString("signature")));
    // Changing one field after signing, seq 5 to 6, must break the signature.
    assertFalse(LiveUpdater.verify(publicKey, manifest.replace("\"seq\":5", "\"seq\":6"), signed.getString("signature")));
    // The build's own key did not make this signature, so checking against it fails.
    assertFalse(LiveUpdater.verify(BuildConfig.BELDEZO_LIVE_KEY, manifest, signed.getString("signature")));
  }

  @Test
  public void parseRefusesUnsafeOrMalformedFileLists() throws Exception {
    LiveUpdater.Manifest parsed = LiveUpdater.parse(manifest(5, new JSONArray(), file("app.js", 3), file("index.html", 10)));
    assertEquals(5, parsed.seq);
    assertEquals(2, parsed.files.size());
    // Both a parent-directory step and an absolute path are refused with "path", even when a valid
    // index.html is also listed.
    refused("path", manifest(5, new JSONArray(), file("../index.html", 1), file("index.html", 1)));
    refused("path", manifest(5, new JSONArray(), file("/etc/index.html", 1), file("index.html", 1)));
    // Paths must be strictly ascending: "index.html" before "app.js" is out of order, and a
    // repeated path is refused with the same reason.
    refused("order", manifest(5, new JSONArray(), file("index.html", 1), file("app.js", 1)));
    refused("order", manifest(5, new JSONArray(), file("index.html", 1), file("index.html", 1)));
    // One byte over MAX_FILE_BYTES is enough to refuse.
    refused("size", manifest(5, new JSONArray(), file("index.html", LiveUpdater.MAX_FILE_BYTES + 1)));
    // A list without index.html is refused with that name as the reason.
    refused("index.html", manifest(5, new JSONArray(), file("app.js", 1)));
  }

  @Test
  public void decideRevertsRevokedInstallsAndUpdatesOnlyToNewerSeqs() throws Exception {
    Set<Long> none = Collections.emptySet();
    LiveUpdater.Manifest revoking = LiveUpdater.parse(manifest(9, new JSONArray().put(7), file("index.html", 1)));
    // A manifest whose revoke list contains 7 gives REVERT when the third argument is 7.
    assertEquals(LiveUpdater.Action.REVERT, LiveUpdater.decide(revoking, 4, 7, 3, none));
    LiveUpdater.Manifest nine = LiveUpdater.parse(manifest(9, new JSONArray(), file("index.html", 1)));
    // With nothing revoked, NONE when the third argument already equals the manifest seq of 9,
    // NONE when 9 is in the set passed last, and UPDATE only when 7 is older and 9 is not in that
    // set.
    assertEquals(LiveUpdater.Action.NONE, LiveUpdater.decide(nine, 4, 9, 3, none));
    assertEquals(LiveUpdater.Action.NONE, LiveUpdater.decide(nine, 4, 7, 3, Collections.singleton(9L)));
    assertEquals(LiveUpdater.Action.UPDATE, LiveUpdater.decide(nine, 4, 7, 3, none));
  }
}
