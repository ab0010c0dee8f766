/*
 * Checks a signed live update of the web bundle in plain Java. verify tests a SHA256withECDSA
 * signature over the exact manifest text against an X.509-encoded public key, using the strict
 * base64 decoder for key and signature. parse turns the manifest JSON into a Manifest and throws
 * on any structural deviation. decide weighs the result against the packaged and running sequence
 * numbers, the native API level and a set of rejected sequences to choose UPDATE, REVERT or NONE.
 * sha256 and hex produce lowercase digests in the same form as FileEntry.sha256.
 */
package ir.beldezo.app;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * بررسی مانیفست امضاشدهٔ ارتقای زندهٔ پوسته — خالص و بدون Android.
 */
final class LiveUpdater {

  private LiveUpdater() {}

  /**
   * Limits are 15 MiB per file, 60 MiB for all files, 4000 entries and 300 characters per path.
   */
  static final long MAX_FILE_BYTES = 15L * 1024 * 1024;
  static final long MAX_TOTAL_BYTES = 60L * 1024 * 1024;
  static final int MAX_FILES = 4000;
  static final int MAX_PATH = 300;

  /**
   * Spaces are allowed inside a segment; pathOk rejects leading or trailing spaces in each segment
   * separately.
   */
  private static final Pattern SAFE_PATH = Pattern.compile("^[A-Za-z0-9._~@()\\[\\]+=,\\- /]+$");
  /**
   * Lowercase only, matching what hex() produces through Character.forDigit.
   */
  private static final Pattern HEX64 = Pattern.compile("^[0-9a-f]{64}$");
  private static final Pattern COMMIT = Pattern.compile("^[0-9a-f]{40}$");

  /**
   * One manifest entry in the form [path, sha256, size].
   */
  static final class FileEntry {
    final String path;
    final String sha256;
    final long size;
    FileEntry(String path, String sha256, long size) {
      this.path = path;
      this.sha256 = sha256;
      this.size = size;
    }
  }

  /**
   * Mutable holder that only parse fills in.
   */
  static final class Manifest {
    int minNativeApi;
    long seq;
    String commit;
    List<FileEntry> files = new ArrayList<>();
    List<Long> revoke = new ArrayList<>();
  }

  /** مسیر: نسبی، با نویسه‌های امن، بدون جزء خالی، «.» یا «..». */
  static boolean pathOk(String path) {
    if (path == null || path.isEmpty() || path.length() > MAX_PATH) return false;
    if (!SAFE_PATH.matcher(path).matches()) return false;
    // Rejects absolute paths, a trailing slash and empty segments such as "a//b".
    if (path.startsWith("/") || path.endsWith("/") || path.contains("//")) return false;
    // The -1 limit keeps trailing empty parts; "a/../b" fails on "..", and "a/ b" fails the trim
    // check.
    for (String part : path.split("/", -1)) {
      if (part.isEmpty() || part.equals(".") || part.equals("..")) return false;
      if (!part.trim().equals(part)) return false;
    }
    return true;
  }

  /**
   * امضای ECDSA روی رشتهٔ مانیفست با کلید عمومی. هر ناهنجاری «ناموفق» برمی‌گرداند.
   */
  static boolean verify(String publicKeyB64, String manifestLine, String signatureB64) {
    try {
      // With no key configured, every signature fails without attempting a decode.
      if (publicKeyB64 == null || publicKeyB64.isEmpty()) return false;
      byte[] key = base64(publicKeyB64);
      PublicKey pub = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(key));
      Signature sig = Signature.getInstance("SHA256withECDSA");
      sig.initVerify(pub);
      // The signature covers the exact UTF-8 bytes, so any change in spacing or key order
      // invalidates it.
      sig.update(manifestLine.getBytes(StandardCharsets.UTF_8));
      return sig.verify(base64(signatureB64));
    } catch (Exception e) {
      // Malformed base64, a bad key or an unsupported algorithm all become a plain false.
      return false;
    }
  }

  /**
   * تجزیهٔ مانیفست. هر انحراف ساختاری = خطا.
   */
  static Manifest parse(String json) throws Exception {
    JSONObject m = new JSONObject(json);
    // getInt and getString throw when a key is missing, so absent fields also fail parsing.
    if (m.getInt("format") != 1) throw new IllegalArgumentException("format");
    if (!"android".equals(m.getString("platform"))) throw new IllegalArgumentException("platform");

    Manifest out = new Manifest();
    out.seq = m.getLong("seq");
    // A positive seq lets decide treat 0 or less as meaning that no live bundle is running.
    if (out.seq <= 0) throw new IllegalArgumentException("seq");
    out.commit = m.getString("commit");
    if (!COMMIT.matcher(out.commit).matches()) throw new IllegalArgumentException("commit");
    out.minNativeApi = m.getInt("minNativeApi");
    if (out.minNativeApi < 1) throw new IllegalArgumentException("minNativeApi");

    JSONArray revoke = m.getJSONArray("revoke");
    // At most 200 revoked sequence numbers, each positive.
    if (revoke.length() > 200) throw new IllegalArgumentException("revoke");
    for (int i = 0; i < revoke.length(); i++) {
      long r = revoke.getLong(i);
      if (r <= 0) throw new IllegalArgumentException("revoke");
      out.revoke.add(r);
    }

    JSONArray files = m.getJSONArray("files");
    // Between 1 and 4000 entries.
    if (files.length() == 0 || files.length() > MAX_FILES) throw new IllegalArgumentException("files");
    long total = 0;
    String last = "";
    boolean indexFound = false;
    for (int i = 0; i < files.length(); i++) {
      JSONArray e = files.getJSONArray(i);
      if (e.length() != 3) throw new IllegalArgumentException("file entry");
      String path = e.getString(0);
      String sha = e.getString(1);
      long size = e.getLong(2);
      if (!pathOk(path)) throw new IllegalArgumentException("path");
      if (!HEX64.matcher(sha).matches()) throw new IllegalArgumentException("sha256");
      if (size < 0 || size > MAX_FILE_BYTES) throw new IllegalArgumentException("size");
      // ترتیب قطعی و بدون تکرار.
      if (path.compareTo(last) <= 0) throw new IllegalArgumentException("order");
      last = path;
      // Cannot overflow: 4000 files of at most 15 MiB each stay far below the long range.
      total += size;
      if (path.equals("index.html")) indexFound = true;
      out.files.add(new FileEntry(path, sha, size));
    }
    // The total is checked only after every entry has passed its own checks.
    if (total > MAX_TOTAL_BYTES) throw new IllegalArgumentException("total size");
    // بدون index.html هیچ پوسته‌ای بالا نمی‌آید.
    if (!indexFound) throw new IllegalArgumentException("index.html");
    return out;
  }

  enum Action { UPDATE, REVERT, NONE }

  /**
   * تصمیم. پس‌گرد پیش از هر چیز دیگر: اگر انتشاری که در حال اجراست لغو شده باشد.
   */
  static Action decide(Manifest m, long packagedSeq, long runningSeq, int nativeApi,
      Set<Long> rejected) {
    // A runningSeq of 0 or less means no live bundle is running, so no revert.
    if (runningSeq > 0 && m.revoke.contains(runningSeq)) return Action.REVERT;
    // انتشار لغوشده یا ردشده نصب نمی‌شود.
    if (m.revoke.contains(m.seq) || rejected.contains(m.seq)) return Action.NONE;
    // Example: packaged 7, running 9: a seq of 9 gives NONE, 10 gives UPDATE.
    if (m.seq <= Math.max(packagedSeq, runningSeq)) return Action.NONE;
    // Example: a manifest needing native API 4 on a shell reporting 3 gives NONE.
    if (m.minNativeApi > nativeApi) return Action.NONE;
    return Action.UPDATE;
  }

  static String sha256(byte[] bytes) throws Exception {
    // Gives 64 lowercase hex characters, the form HEX64 requires in manifest entries.
    return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
  }

  static String hex(byte[] b) {
    StringBuilder s = new StringBuilder(b.length * 2);
    // High nibble first; the 0xf mask drops sign extension, so byte -1 (0xff) becomes "ff".
    for (byte x : b) s.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
    return s.toString();
  }

  /** رمزگشای سخت‌گیر: نویسهٔ ناشناخته = خطا، اصلاح یا حدس در کار نیست. */
  static byte[] base64(String s) {
    // Whitespace is removed first, so line-wrapped input still decodes.
    s = s.replaceAll("\\s", "");
    // Unpadded input fails here, because it cannot be a multiple of four characters.
    if (s.length() % 4 != 0) throw new IllegalArgumentException("base64");
    int pad = s.endsWith("==") ? 2 : s.endsWith("=") ? 1 : 0;
    // Example: 8 characters ending in "==" give 2*3-2 = 4 bytes.
    byte[] out = new byte[(s.length() / 4) * 3 - pad];
    int n = 0;
    for (int i = 0; i < s.length(); i += 4) {
      int v = 0;
      for (int j = 0; j < 4; j++) {
        char c = s.charAt(i + j);
        int x;
        if (c >= 'A' && c <= 'Z') x = c - 'A';
        else if (c >= 'a' && c <= 'z') x = c - 'a' + 26;
        else if (c >= '0' && c <= '9') x = c - '0' + 52;
        else if (c == '+') x = 62;
        else if (c == '/') x = 63;
        else if (c == '=') x = 0;
        else throw new IllegalArgumentException("base64");
        // Four 6-bit values build one 24-bit group, read out below as three bytes.
        v = (v << 6) | x;
      }
      // The bounds checks drop the bytes that padding stands for in the last group.
      if (n < out.length) out[n++] = (byte) (v >> 16);
      if (n < out.length) out[n++] = (byte) (v >> 8);
      if (n < out.length) out[n++] = (byte) v;
    }
    return out;
  }
}
