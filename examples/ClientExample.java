/*
 * Runs one round trip against the file store through the FileStoreService bean of a Spring
 * context. It uploads a temporary text file as a new folder of type "extracts", waits until each
 * readable host lists that folder, then downloads the folder into a fresh temporary directory,
 * printing each file as it is written. The folder id carries the current time in milliseconds, so
 * each run makes a new folder.
 */
import com.elverel.tdfs.client.FileStoreHostConnectionInfo;
import com.elverel.tdfs.client.FileStoreService;
import com.elverel.tdfs.utils.Pair;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Uploads a file, lists the folder ids of each host, and downloads the folder back.
 * Usage: ClientExample [client properties file]
 */
public class ClientExample {
    public static void main(String[] args) throws Exception {
        // The configuration path goes into a system property before the context is built, so
        // anything that reads it while the beans start can find it.
        System.setProperty("tdfs.client.config", args.length > 0 ? args[0] : "src/main/resources/client.properties");
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("client-context.xml")) {
            FileStoreService fileStore = context.getBean(FileStoreService.class);

            File file = Files.createTempFile("example", ".txt").toFile();
            Files.writeString(file.toPath(), "Hello from the TDFS client example\n");
            String folderId = "example-" + System.currentTimeMillis();
            fileStore.uploadFile(folderId, file, "extracts");
            System.out.println("Uploaded " + file + " as folder " + folderId);

            // The other host fetches the folder within a few seconds.
            for (FileStoreHostConnectionInfo host : fileStore.getReadableHosts()) {
                // Polls at most 30 times, a second apart; if the folder never shows up, the loop
                // just ends and the listing below prints whatever the host has.
                for (int wait = 0; wait < 30 && !hasFolder(fileStore.getFolderIds(host.getHostName(), "extracts"), folderId); wait++) {
                    Thread.sleep(1000);
                }
                for (Pair<String, Date> folder : fileStore.getFolderIds(host.getHostName(), "extracts")) {
                    System.out.println(host + " has folder " + folder.getFirst() + " (modified " + folder.getSecond() + ")");
                }
            }

            File target = Files.createTempDirectory("download").toFile();
            // onFileWritten declares no checked exceptions, so the IOException that readString may
            // throw is wrapped in a RuntimeException.
            fileStore.downloadFolder(folderId, "extracts", target, written -> {
                try {
                    System.out.print("Downloaded " + written + ": " + Files.readString(written.toPath()));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        }
    }

    /**
     * True when the first element of any pair, the folder id, equals the given id.
     */
    private static boolean hasFolder(List<Pair<String, Date>> folders, String folderId) {
        return folders.stream().anyMatch(folder -> folder.getFirst().equals(folderId));
    }
}
