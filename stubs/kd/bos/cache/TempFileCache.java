// Host stand-in: the temporary file service. A file saved here is written under the host's file
// folder (java.io.tmpdir/host-files); its url is that file's path.
package kd.bos.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

import host.Host;

public class TempFileCache {
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        try {
            File file = new File(new File(FileUtils.getTempDirectory(), "host-files"),
                System.nanoTime() + File.separator + name);
            FileUtils.copyInputStreamToFile(in, file);
            Host.emit("file", file.getPath(), "bytes", file.length());
            return file.getPath();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
