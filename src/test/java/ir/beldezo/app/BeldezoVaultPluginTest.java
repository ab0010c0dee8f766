/*
 * Checks BeldezoVault: values stored by set come back from get and from the static read, while the
 * preference file "beldezo_vault" never holds the plain text. Bad keys and values that are too
 * long are refused. A stored entry that cannot be decrypted reads as null, and get also deletes
 * such an entry while read leaves it.
 */
package ir.beldezo.app;

import static ir.beldezo.app.App.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeldezoVaultPluginTest {
  @Test
  public void keepsSecretsEncryptedUnderTheKeystoreKey() throws Exception {
    App app = App.launch();
    SharedPreferences stored = App.context().getSharedPreferences("beldezo_vault", Context.MODE_PRIVATE);
    app.ok("BeldezoVault", "set", json("key", "session", "value", "secret-value"));
    assertEquals("secret-value", app.ok("BeldezoVault", "get", json("key", "session")).getString("value"));
    // The static read returns the same plain value that get returns.
    assertEquals("secret-value", BeldezoVaultPlugin.read(App.context(), "session"));
    // The stored string does not contain the plain value.
    assertFalse(stored.getString("session", "").contains("secret-value"));

    app.ok("BeldezoVault", "remove", json("key", "session"));
    // After remove, get answers with a null value rather than an error.
    assertTrue(app.ok("BeldezoVault", "get", json("key", "session")).isNull("value"));
  }

  @Test
  public void rejectsBadInputAndDropsWhatCannotBeDecrypted() throws Exception {
    App app = App.launch();
    // An upper-case key is refused.
    assertEquals("invalid key", app.error("BeldezoVault", "set", json("key", "Session", "value", "x")));
    // 4097 characters is over the value limit.
    assertEquals("invalid value", app.error("BeldezoVault", "set", json("key", "session", "value", "x".repeat(4097))));

    SharedPreferences stored = App.context().getSharedPreferences("beldezo_vault", Context.MODE_PRIVATE);
    // Plants a stored value that does not decrypt under the app's key, using commit so it is on
    // disk before the reads.
    stored.edit().putString("session", "AAAAAAAAAAAAAAAA:AAAAAAAAAAAAAAAAAAAAAA==").commit();
    assertNull(BeldezoVaultPlugin.read(App.context(), "session"));
    // The static read gives null but leaves the entry in place.
    assertTrue(stored.contains("session"));
    assertTrue(app.ok("BeldezoVault", "get", json("key", "session")).isNull("value"));
    // A get through the plugin removes the entry it could not decrypt.
    assertFalse(stored.contains("session"));
  }
}
