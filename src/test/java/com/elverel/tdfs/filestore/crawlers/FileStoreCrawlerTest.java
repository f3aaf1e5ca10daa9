/*
 * Builds a temporary filestore root by hand, with final folders, transfer folders and a stray
 * file, and checks what FileStoreCrawler reports for each of its four queries on the extracts
 * type. Both hold-offs are 60 seconds, so entries aged to one hour count as old and freshly made
 * ones as new.
 */
package com.elverel.tdfs.filestore.crawlers;

import static org.junit.Assert.assertEquals;

import com.elverel.tdfs.common.FileStorePath;
import com.elverel.tdfs.common.FileStoreSettings;
import com.elverel.tdfs.filestore.TestCluster;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.LocalFolderInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * The crawlers see folders only at depth 3 below the root and leave transfers to the failed
 * transfers crawl.
 */
public class FileStoreCrawlerTest {
    /**
     * One hour ago, well past both 60-second hold-offs.
     */
    private static final long OLD = System.currentTimeMillis() - 3_600_000;

    @Test
    public void crawlsFoldersAtDepthThreeAndTellsTransfersApart() throws Exception {
        Path root = Files.createTempDirectory("tdfs-crawl");
        FileStoreSettings settings = new FileStoreSettings(TestCluster.appConfig("filestore.root=" + root + "/",
                "holdoff.failedTransfersMs=60000", "holdoff.emptyFoldersMs=60000"));
        FileStorePath paths = new FileStorePath(settings);
        FileStoreCrawler crawler = new FileStoreCrawler(settings, paths);

        Path folder = folder(paths.getFinalFolderPath(new FolderInfo("extracts", "stored")));
        // The file sits one level deep; the next lines expect it listed relative to the folder
        // with a leading slash, "/nested/file.txt".
        Files.createDirectories(folder.resolve("nested"));
        Files.writeString(folder.resolve("nested/file.txt"), "x");
        Path staleTransfer = folder(paths.getTransferringFolderPath(new FolderInfo("extracts", "stale")));
        Files.writeString(staleTransfer.resolve("part"), "x");
        // Both the part file and its folder are aged, so the whole transfer counts as stale.
        staleTransfer.resolve("part").toFile().setLastModified(OLD);
        staleTransfer.toFile().setLastModified(OLD);
        Path activeTransfer = folder(paths.getTransferringFolderPath(new FolderInfo("extracts", "active")));
        Files.writeString(activeTransfer.resolve("part"), "x");
        // Only the folder is aged while its part file is new; the last assertion shows this
        // transfer is not reported as failed.
        activeTransfer.toFile().setLastModified(OLD);
        folder(paths.getFinalFolderPath(new FolderInfo("extracts", "empty-old"))).toFile().setLastModified(OLD);
        folder(paths.getFinalFolderPath(new FolderInfo("extracts", "empty-new")));
        folder(paths.getTransferringFolderPath(new FolderInfo("extracts", "empty-transfer"))).toFile().setLastModified(OLD);
        // A file directly under the type's root sits above folder depth and appears in no result.
        Files.writeString(paths.getFileTypeRootPath("extracts").resolve("stray.txt"), "recent, in no transfer");

        List<LocalFolderInfo> folders = crawler.getAllFolderData("extracts");
        // Only final folders appear here; none of the three transfer folders do, and empty-new is
        // listed even though it is new.
        assertEquals(Set.of("stored", "empty-old", "empty-new"), folders.stream().map(LocalFolderInfo::getFolderId).collect(Collectors.toSet()));
        assertEquals(List.of("/nested/file.txt"), crawler.getAllFilesInFolder(new FolderInfo("extracts", "stored")));
        // empty-new is younger than the hold-off, so only the aged empty folder is reported.
        assertEquals(Set.of("empty-old"), Set.copyOf(crawler.getAllEmptyFolders("extracts")));
        // Both aged transfers are reported, the empty one included; active is left out because of
        // its new part file.
        assertEquals(Set.of("stale", "empty-transfer"), Set.copyOf(crawler.getAllFailedTransferringFolders("extracts")));
    }

    private static Path folder(String path) throws Exception {
        return Files.createDirectories(Paths.get(path));
    }
}
