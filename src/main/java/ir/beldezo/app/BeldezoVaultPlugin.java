/*
 * Keeps small string values encrypted with an AES-GCM key held in the Android Keystore. Each value
 * is stored in the beldezo_vault preferences as the base64 IV and the base64 ciphertext joined by
 * a colon. set, get and remove serve the web app after name validates the key. The static read
 * lets other native code decrypt the same entries, and key creates the keystore key on first use.
 */
package ir.beldezo.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@CapacitorPlugin(name = "BeldezoVault")
public class BeldezoVaultPlugin extends Plugin {
  /**
   * One lowercase letter, then up to 39 lowercase letters or hyphens: "auth-token" passes, while
   * "Token1" or an empty key does not.
   */
  private static final String KEY_PATTERN = "^[a-z][a-z-]{0,39}$";
  private static final String ALIAS = "beldezo-vault-key";

  private SharedPreferences prefs() {
    return getContext().getSharedPreferences("beldezo_vault", Context.MODE_PRIVATE);
  }

  /**
   * Returns null for a missing entry or for any decryption failure; unlike get, it leaves the
   * stored entry in place.
   */
  static String read(Context context, String key) {
    String stored = context.getSharedPreferences("beldezo_vault", Context.MODE_PRIVATE).getString(key, null);
    if (stored == null) return null;
    try {
      String[] parts = stored.split(":", 2);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // The IV is the part before the first colon; an entry without a colon throws on parts[1] and
      // returns null.
      cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
      return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
    } catch (Exception ignored) {
      return null;
    }
  }

  private static SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    // Reuses the key under ALIAS. Only when it is absent is a new 256-bit key generated, and
    // values encrypted with an earlier key can then no longer be decrypted.
    if (store.containsAlias(ALIAS)) return ((KeyStore.SecretKeyEntry) store.getEntry(ALIAS, null)).getSecretKey();
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setKeySize(256)
      .build());
    return generator.generateKey();
  }

  private String name(PluginCall call) {
    String key = call.getString("key");
    // Rejects the call itself, so callers must return at once on null instead of resolving.
    if (key == null || !key.matches(KEY_PATTERN)) {
      call.reject("invalid key");
      return null;
    }
    return key;
  }

  @PluginMethod
  public void set(PluginCall call) {
    String key = name(call);
    String value = call.getString("value");
    if (key == null) return;
    // Values over 4096 characters are refused before any encryption.
    if (value == null || value.length() > 4096) {
      call.reject("invalid value");
      return;
    }
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // No IV is passed, so the cipher picks a fresh one for each write; getIV reads it back for
      // storage.
      cipher.init(Cipher.ENCRYPT_MODE, key());
      byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
      String stored = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
        + ":" + Base64.encodeToString(encrypted, Base64.NO_WRAP);
      prefs().edit().putString(key, stored).commit();
      call.resolve();
    } catch (Exception error) {
      call.reject("secure storage unavailable", error);
    }
  }

  @PluginMethod
  public void get(PluginCall call) {
    String key = name(call);
    if (key == null) return;
    JSObject out = new JSObject();
    String stored = prefs().getString(key, null);
    if (stored == null) {
      out.put("value", JSObject.NULL);
      call.resolve(out);
      return;
    }
    try {
      String[] parts = stored.split(":", 2);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
      out.put("value", new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8));
    } catch (Exception error) {
      // An entry that cannot be decrypted is deleted and reported as absent, so an unusable entry
      // becomes a missing value rather than a repeated error.
      prefs().edit().remove(key).commit();
      out.put("value", JSObject.NULL);
    }
    call.resolve(out);
  }

  @PluginMethod
  public void remove(PluginCall call) {
    String key = name(call);
    if (key == null) return;
    prefs().edit().remove(key).commit();
    call.resolve();
  }
}
