package jp.co.obbetro.robot.tablettp;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Copies a user-selected zip into local storage and extracts it on a background thread. The
 * boolean result is then handed to the CallBackTask on the main thread.
 */
public class ZipUtil {

  /**
   * Must be a MainActivity, because updateProgressState casts it to post progress.
   */
  private final Context appContext;
  private DocumentFile sdDocFile = null;
  private File packageDir = null;
  private File targetZip = null;
  private int totalFileCnt = 0;
  private int unzipFileCnt = 0;
  private int beforeRate = 0;
  private CallBackTask callbacktask;

  /**
   * @param context Set from the instance managed by the system
   */
  public ZipUtil(Context context) {
    appContext = context;
  }

  /**
   * @param zip Zip file selected by the user
   * @param dir Directory to extract into
   */
  public void execute(DocumentFile zip, File dir) {
    sdDocFile = zip;
    packageDir = dir;
    // Each call gets its own single-thread executor, so the copy and extraction never run on the
    // caller's thread. Its thread ends once the task is done.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.submit(new AsyncRunnable());
    executor.shutdown();
  }

  private class AsyncRunnable implements Runnable {
    private boolean result;
    /**
     * Bound to the main looper so onPostExecute runs on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void run() {
      try {
        result = doInBackground();
      } catch (RuntimeException e) {
        // zt-zip reports a damaged archive this way; the local copy goes as on the other failures
        e.printStackTrace();
        result = false;
        delLocalZipFile();
      }
      handler.post(() -> onPostExecute(result));
    }
  }

  /**
   * Copies the selected zip file locally and extracts it into the package directory.
   */
  public boolean doInBackground() {
    boolean result = false;

    // Only a target directory whose name contains "updateRom" takes this path. The zip goes to the
    // app's external files dir, the target is emptied first, and progress is reported.
    if (packageDir.getName().contains("updateRom")) {
      File internalDir = new File(String.valueOf(appContext.getExternalFilesDir(null)));

      // Copy the zip file to external storage for unzipping
      result = copyFileToLocal(sdDocFile, internalDir);

      // Delete the contents of the extraction directory
      updateProgressState(1);
      // The outcome of emptying the directory is only logged; extraction proceeds either way.
      Log.i("[InstallZipFile]"," software install rom deleted result : " + deleteDirToLocal(packageDir));
      updateProgressState(2);

      if (result) {
        try {
          // The hash is logged only when update logging is active. A hashing error is printed and
          // does not stop extraction.
          if (CommonUtil.updateLogging != null) {
            FileInputStream fis = new FileInputStream(targetZip);
            String data = DigestUtils.sha256Hex(fis);
            fis.close();
            CommonUtil.updateLogging.writeLog("TP EVENT Started unzipping. name:" + targetZip.getName() + " data:" + data + " size:" + targetZip.length() + "byte");
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
        ZipFile zipf = null;
        try {
          zipf = new ZipFile(targetZip);
        } catch (IOException e) {
          e.printStackTrace();
          delLocalZipFile();
          return false;
        }
        // A first pass counts the entries, directory entries included, so each extracted entry can
        // be turned into a percentage.
        Enumeration<? extends ZipEntry> entries = zipf.entries();
        while (entries.hasMoreElements()) {
          ++totalFileCnt;
          entries.nextElement();
        }
        try {
          zipf.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
        // Report progress from 2 to 100 in proportion to the extracted entries
        org.zeroturnaround.zip.ZipUtil.unpack(targetZip, packageDir, name -> {
          // Maps entries onto 2..100, since 1 and 2 were already sent. Example with 50 entries:
          // entry 1 gives floor(1/50*98)+2 = 3, and entry 50 gives 98+2 = 100.
          int rate = (int) (Math.floor((double) ++unzipFileCnt / totalFileCnt * 98.0) + 2.0);
          // Posts only when the integer rate changes, so small steps don't flood the UI thread.
          if (rate != beforeRate) {
            updateProgressState(rate);
          }
          return name;
        });
      }
    } else {
      // Other directories receive the zip copy directly and are extracted in place, without
      // progress.
      result = copyFileToLocal(sdDocFile, packageDir);
      if (result) {
        org.zeroturnaround.zip.ZipUtil.unpack(targetZip, packageDir);
      }
    }
    // The local copy is removed on both paths, even when the copy failed.
    delLocalZipFile();

    // True means the copy succeeded.
    return result;
  }


  /**
   * Unzip to any specified directory
   * 
   * @param srcZipFilePath Absolute path of the original zip file
   * @param descDirPath Absolute path of the unzip target directory
   * @throws IOException
   */
  public static void unzip(Path srcZipFilePath, Path descDirPath) throws IOException {
    // Static and independent of instance state.
    ZipInputStream zis = null;
    FileOutputStream fos = null;
    try {
      descDirPath.toFile().mkdirs();
      Path destDir = descDirPath.toAbsolutePath().normalize();

      FileInputStream fis = new FileInputStream(srcZipFilePath.toFile());
      BufferedInputStream bis = new BufferedInputStream(fis);
      zis = new ZipInputStream(bis);
      ZipEntry zipEntry = null;

      while ((zipEntry = zis.getNextEntry()) != null) {
        // After normalization, an entry such as "../x" resolves outside destDir. It is rejected,
        // and entries already written stay on disk.
        Path entryPath = destDir.resolve(zipEntry.getName()).normalize();
        if (!entryPath.startsWith(destDir)) {
          throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
        }
        // A folder entry only makes its folder; a file's folder is made before the file
        if (zipEntry.isDirectory()) {
          entryPath.toFile().mkdirs();
          continue;
        }
        entryPath.toFile().getParentFile().mkdirs();
        fos = new FileOutputStream(entryPath.toFile());
        int len = 0;
        byte[] buff = new byte[4096];
        while ((len = zis.read(buff)) != -1) {
          fos.write(buff, 0, len);
        }
        fos.close();
      }
    } catch (IOException e) {
      // Logged and rethrown, so the caller still sees the failure.
      e.printStackTrace();
      throw e;
    } finally {
      if (fos != null) fos.close();
      if (zis != null) zis.close();
    }
  }

  /**
   * setOnCallBack must have been called before execute.
   */
  void onPostExecute(boolean result) {
    callbacktask.CallBack(result);
  }

  void setOnCallBack(CallBackTask _cb) {
    callbacktask = _cb;
  }

  /**
   * The default only logs the result; callers subclass it to react.
   */
  public static class CallBackTask {
    public void CallBack(Boolean result) {
      Log.i("[InstallZipFile]", "Callback result=(" + result + ")");
    }
  }

  /**
   * Copies the document file into the given local directory.
   * 
   * @param srcFile Document file to copy
   * @param descDir Local destination directory
   */
  public boolean copyFileToLocal(DocumentFile srcFile, File descDir) {
    Uri srcDocUri = srcFile.getUri();
    String srcFileName = srcFile.getName();
    // The copy keeps the document's name inside descDir. Any existing file of that name is deleted
    // first, so the copy starts empty.
    targetZip = new File(descDir + "/" + srcFileName);
    delLocalZipFile();

    try {
      // A failure here is only logged; the write below decides the result.
      if (targetZip.createNewFile()) {
        Log.i("Created", "Zip file successfully");
      }
    } catch (IOException | SecurityException e) {
      e.printStackTrace();
    }

    // Wrapped as a file Uri so the same content-resolver copy works for both ends.
    DocumentFile destDocFile = DocumentFile.fromFile(targetZip);
    Uri destUri = destDocFile.getUri();

    return writeFileStream(srcDocUri, destUri);
  }

  /**
   * @param srcUri URI of the original zip file
   * @param descUri URI of the local copy
   */
  private boolean writeFileStream(Uri srcUri, Uri descUri) {
    // Returns true only when the whole stream was copied and flushed. Any exception yields false.
    boolean result = false;
    InputStream is = null;
    OutputStream os = null;
    BufferedInputStream bis = null;
    BufferedOutputStream bos = null;

    try {
      is = appContext.getContentResolver().openInputStream(srcUri);
      os = appContext.getContentResolver().openOutputStream(descUri);
      bis = new BufferedInputStream(is);
      bos = new BufferedOutputStream(os);

      byte[] buffer = new byte[16 * 1024];
      int read;
      while ((read = bis.read(buffer)) != -1) {
        bos.write(buffer, 0, read);
      }
      // Required because the raw stream os is closed before its buffered wrapper below. Without
      // this flush, the last buffered bytes would never reach the file.
      bos.flush();
      result = true;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        if (is != null) is.close();
        if (os != null) os.close();
        if (bis != null) bis.close();
        if (bos != null) bos.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    return result;
  }

  /**
   * Deletes the local copy of the zip file.
   */
  private void delLocalZipFile() {
    // targetZip must already be set by copyFileToLocal.
    if (targetZip.exists()) {
      if (targetZip.delete()) {
        Log.i("Deleted ", "successfully");
      }
    }
  }

  /**
   * Recursively deletes the contents of the directory.
   * 
   * @param dir Directory to delete
   */
  private boolean deleteDirToLocal(File dir) {
    // Returns false when the directory cannot be listed. The results of deleting children are not
    // checked.
    if (dir.exists()) {
      File[] files = dir.listFiles();
      if (files == null) {
        return false;
      }
      for (File file : files) {
        if (file.isDirectory()) {
          deleteDirToLocal(file);
        } else {
          if (file.delete()) {
            Log.i("Deleted ", "successfully");
          }
        }
      }
    }
    // Keep the root extraction directory itself
    if (packageDir.getAbsolutePath().equals(dir.getAbsolutePath())) {
      return true;
    } else {
      return dir.delete();
    }
  }

  private void updateProgressState(int progress) {
    // Stores the last posted rate for the change check during extraction.
    beforeRate = progress;
    new Handler(Looper.getMainLooper()).post(() -> {
      ((MainActivity) appContext).updateProgressUnzip(progress);
    });
  }

}
