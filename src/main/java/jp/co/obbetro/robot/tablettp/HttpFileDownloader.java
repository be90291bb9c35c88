/*
 * Downloads a URL into a file named after the last segment of its path inside a destination
 * directory, running each download on one executor owned by the instance, so successive calls run
 * in order. The outcome goes to the optional callback on the executor thread: onDownloaded with
 * the file path, or onFailed with the IOException.
 */
package jp.co.obbetro.robot.tablettp;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpFileDownloader {

    public interface Callback {
        void onDownloaded(final Path file);
        void onFailed(final Exception e);
    }

    ExecutorService executor = Executors.newSingleThreadExecutor();
    public HttpFileDownloader() {}

    public void download(URL url, Path destination, Context context, Callback callback) {
        Runnable runnable =  new Runnable() {
            @Override
            public void run() {
                // Example: a URL path "/files/a.bin" gives destination/a.bin.
                Path outfile = destination.resolve(Paths.get(url.getPath()).getFileName());

                try {
                    // An existing file is kept by createNewFile, and the stream then truncates it.
                    outfile.toFile().createNewFile();
                    FileOutputStream fos = new FileOutputStream(outfile.toFile());
                    FileChannel fileChannel = fos.getChannel();

                    URLConnection connection = url.openConnection();
                    connection.setReadTimeout(30000); // 30sec
                    connection.setConnectTimeout(30000);
                    connection.connect();
                    ReadableByteChannel readableByteChannel = Channels.newChannel(connection.getInputStream());
                    // Copies from position 0 until the blocking source reaches end of stream.
                    fileChannel.transferFrom(readableByteChannel, 0, Long.MAX_VALUE);
                    readableByteChannel.close();
                    fileChannel.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    if (callback != null) {
                        callback.onFailed(ex);
                    }
                    return;
                }

                if (callback != null) {
                    callback.onDownloaded(outfile);
                }
            }
        };

        executor.submit(runnable);
    }
}
