/*
 * Keeps an owner's voice clips on disk, as one clip JSON file and one audio file per id under the
 * app's files folder, and lets the plugin side add, list, read, compare-and-set and remove them.
 * Every public method takes the single static LOCK, and the private helpers run inside it. list
 * and matches call back into other locked methods, which works because Java monitors are
 * reentrant. All writes go through write, which renames a synced temporary file into place. The
 * clip JSON's "status" field is the only part of the content the store reads, and it reads it only
 * for compare-and-set.
 */
package ir.beldezo.app;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * The on-device queue of voice clips: per owner, one clip JSON and one audio file per id under
 * files/beldezo-voice/<owner>/. Every method holds one lock, so the plugin thread and the worker
 * thread never see half a change.
 */
final class VoiceStore {
  /** The most clips one owner may hold; add refuses the next with "full". */
  static final int MAX_CLIPS = 30;
  /**
   * One lock for all owners and ids, so an add's count check and its writes cannot interleave with
   * another thread's add or remove.
   */
  private static final Object LOCK = new Object();

  private VoiceStore() {}

  /**
   * The owner string becomes a folder name as given, so callers must pass only names that are safe
   * as one path segment.
   */
  private static File dir(Context context, String owner) {
    return new File(new File(context.getFilesDir(), "beldezo-voice"), owner);
  }

  private static File clipFile(Context context, String owner, String id) {
    return new File(dir(context, owner), id + ".json");
  }

  private static File audioFile(Context context, String owner, String id) {
    return new File(dir(context, owner), id + ".audio");
  }

  /** Stores the clip and its audio; an id already stored is replaced and does not count twice. */
  static void add(Context context, String owner, String id, String clip, byte[] audio) throws IOException {
    synchronized (LOCK) {
      File clipFile = clipFile(context, owner, id);
      // A new id is refused once the owner already has MAX_CLIPS clip files. With 30 stored,
      // adding id 31 throws "full", but re-adding one of the 30 skips the count because its clip
      // file exists. The count calls list, so every clip file is read.
      if (!clipFile.isFile() && list(context, owner).size() >= MAX_CLIPS) throw new IllegalStateException("full");
      File folder = dir(context, owner);
      // mkdirs returning false while the folder now exists is not an error, since isDirectory is
      // checked first.
      if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("mkdir");
      // The audio goes first, so a listed clip always has its audio.
      write(audioFile(context, owner, id), audio);
      // The clip JSON is written last, so a failure on the audio write leaves no listed clip
      // without audio.
      write(clipFile, clip.getBytes(StandardCharsets.UTF_8));
    }
  }

  /** The owner's clip JSON strings, in id order. */
  static List<String> list(Context context, String owner) {
    synchronized (LOCK) {
      List<String> clips = new ArrayList<>();
      // Only ".json" names count, so ".audio" and leftover ".tmp" files are neither listed nor
      // counted toward MAX_CLIPS.
      File[] files = dir(context, owner).listFiles((folder, name) -> name.endsWith(".json"));
      // listFiles gives null when the owner's folder does not exist yet, which means an empty
      // list.
      if (files == null) return clips;
      // File ordering compares paths, and the folder is shared, so this sorts by id text, and ids
      // of one fixed width sort as their numbers do.
      Arrays.sort(files);
      for (File file : files) {
        byte[] data = readBytes(file);
        // A file that vanishes or fails mid-read is skipped rather than failing the whole list.
        if (data != null) clips.add(new String(data, StandardCharsets.UTF_8));
      }
      return clips;
    }
  }

  /**
   * Gives the parsed clip, or null when the file is missing, unreadable or not valid JSON.
   */
  static JSONObject read(Context context, String owner, String id) {
    synchronized (LOCK) {
      byte[] data = readBytes(clipFile(context, owner, id));
      if (data == null) return null;
      try {
        return new JSONObject(new String(data, StandardCharsets.UTF_8));
      } catch (Exception unreadable) {
        return null;
      }
    }
  }

  /**
   * Gives the raw audio bytes, or null when there is no audio file for that id.
   */
  static byte[] audio(Context context, String owner, String id) {
    synchronized (LOCK) {
      return readBytes(audioFile(context, owner, id));
    }
  }

  /**
   * Compare-and-set: writes only when the clip exists and, where expected statuses are given,
   * its stored status is one of them.
   */
  static boolean put(Context context, String owner, String id, String clip, String... expected) throws IOException {
    synchronized (LOCK) {
      // A missing or unparsable clip never matches, so put cannot create a clip. Only add can.
      if (!matches(context, owner, id, expected)) return false;
      write(clipFile(context, owner, id), clip.getBytes(StandardCharsets.UTF_8));
      return true;
    }
  }

  /**
   * Same compare-and-set as put, but it writes the new audio before the clip, so a matching clip
   * never points at older audio once its new JSON is visible.
   */
  static boolean replaceAudio(Context context, String owner, String id, String clip, byte[] audio, String[] expected)
      throws IOException {
    synchronized (LOCK) {
      if (!matches(context, owner, id, expected)) return false;
      write(audioFile(context, owner, id), audio);
      write(clipFile(context, owner, id), clip.getBytes(StandardCharsets.UTF_8));
      return true;
    }
  }

  /**
   * Both delete results are ignored, so removing an id that was never stored, or is half gone,
   * does nothing and does not throw.
   */
  static void remove(Context context, String owner, String id) {
    synchronized (LOCK) {
      clipFile(context, owner, id).delete();
      audioFile(context, owner, id).delete();
    }
  }

  /**
   * Runs under the caller's lock, and read takes the same lock again.
   */
  private static boolean matches(Context context, String owner, String id, String[] expected) {
    JSONObject stored = read(context, owner, id);
    if (stored == null) return false;
    // With no expected statuses, the clip only has to exist.
    if (expected == null || expected.length == 0) return true;
    // optString gives an empty string when "status" is missing, so such a clip matches only if an
    // empty string is among the expected values.
    return Arrays.asList(expected).contains(stored.optString("status"));
  }

  /** Written beside the target and renamed over it, so a reader never sees a partial file. */
  private static void write(File file, byte[] data) throws IOException {
    // The temporary file sits beside the target, in the same folder, so the rename never moves
    // data between folders.
    File partial = new File(file.getPath() + ".tmp");
    try (FileOutputStream out = new FileOutputStream(partial)) {
      out.write(data);
      // Flushes the bytes to storage before the rename, so a crash after the rename cannot leave
      // the target empty or short.
      out.getFD().sync();
    }
    // If the rename fails, the old target stays as it was, and the ".tmp" file is left behind
    // until the next write to that name replaces it.
    if (!partial.renameTo(file)) throw new IOException("rename");
  }

  private static byte[] readBytes(File file) {
    if (!file.isFile()) return null;
    try (InputStream in = new FileInputStream(file)) {
      // The buffer is sized from the length on disk. A file that shrinks while being read reaches
      // end of stream early and gives null.
      byte[] data = new byte[(int) file.length()];
      int read = 0;
      while (read < data.length) {
        int count = in.read(data, read, data.length - read);
        // A negative count means the stream ended before the expected length, so a short file
        // reads as missing rather than as truncated data.
        if (count < 0) return null;
        read += count;
      }
      return data;
    } catch (IOException unreadable) {
      return null;
    }
  }
}
