package com.elverel.tdfs.filestore.crawlers;

import com.elverel.tdfs.common.FileStorePath;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.LocalFolderInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Helper class for gathering filestore meta data.
 */
@Component
public final class FileStoreCrawler
{
    /**
     * Bytes per gibibyte, held as a double so the logged size keeps its fraction. For example,
     * 3221225472 bytes is logged as 3.0.
     */
    private static final double S_GB = 1 << 30;

    private final IFileStoreSettings m_fileStoreSettings;

    private final FileStorePath m_fileStorePath;

    private String m_folderInfoLog;

    @Autowired
    public FileStoreCrawler(IFileStoreSettings fileStoreSettings, FileStorePath fileStorePath)
    {
        m_fileStoreSettings = fileStoreSettings;
        m_fileStorePath = fileStorePath;
    }

    /**
     * Returns information about all valid folders on disk
     *
     * @param fileType
     * @return a list of LocalFolderInfo
     */
    public List<LocalFolderInfo> getAllFolderData(String fileType)
    {
        Path typeRoot = m_fileStorePath.getFileTypeRootPath(fileType);

        // The visitor is rooted at the filestore root while the walk starts at the type root, so
        // folder depths count from the filestore root.
        FolderDataDirectoryVisitor visitor = new FolderDataDirectoryVisitor(
                m_fileStoreSettings.getFileStoreRoot());

        // A missing type root yields an empty list instead of an error.
        if (Files.exists(typeRoot, LinkOption.NOFOLLOW_LINKS))
        {
            try
            {
                Files.walkFileTree(typeRoot, visitor);
            }
            catch (IOException e)
            {
                // An I/O failure anywhere in the walk surfaces as an unchecked exception.
                throw new RuntimeException(e);
            }
        }

        return visitor.getFoldersData();
    }

    public LocalFolderInfo getFolderInfo(FolderInfo folderInfo)
    {
        Path folderPath = Paths.get(m_fileStorePath.getFinalFolderPath(folderInfo));

        if(Files.exists(folderPath, LinkOption.NOFOLLOW_LINKS))
        {
            try
            {
                // The last modified time on a directory is updated whenever a file is added,
                // removed or deleted from within.
                long lastModifiedTime = Files.getLastModifiedTime(folderPath, LinkOption.NOFOLLOW_LINKS).toMillis();

                // A lot of sub-directory and individual file lookups in this path while
                // traversing the whole folder structure is expensive. Instead, cache the
                // entire folder structure and look up the last modified times from the
                // structure for each file and folder.
                try (Stream<Path> stream = Files.walk(folderPath))
                {
                    // Files.walk includes folderPath itself, so the result is the newest
                    // modification time among the folder and everything under it.
                    List<Path> contents = stream.collect(Collectors.toList());
                    for(Path child : contents)
                    {
                        long childLmt = Files.getLastModifiedTime(child, LinkOption.NOFOLLOW_LINKS).toMillis();
                        lastModifiedTime = Math.max(lastModifiedTime, childLmt);
                    }
                }

                return new LocalFolderInfo(folderInfo.getFolderId(), lastModifiedTime);
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }

        // A folder that is not on disk yields a default-constructed LocalFolderInfo.
        return new LocalFolderInfo();
    }

    /**
     * Returns information about a folder's contents, List containing all the files in the folder
     */
    public List<String> getAllFilesInFolder(FolderInfo folderInfo) throws Exception
    {
        String folderPath = m_fileStorePath.getFinalFolderPath(folderInfo);

        // Paths are reported relative to folderPath. A file that cannot be visited stops the walk,
        // and the partial list is returned without error.
        FolderManifestVisitor visitor = new FolderManifestVisitor(folderPath);

        if(Files.exists(Paths.get(folderPath), LinkOption.NOFOLLOW_LINKS))
        {
            Files.walkFileTree(Paths.get(folderPath), visitor);
        }

        return visitor.getVisitedList();
    }

    /**
     * Return all the folder uuid that are incomplete i.e., transfer failed but the folder was left
     * on the host filesystem
     */
    public Collection<String> getAllFailedTransferringFolders(String fileType) throws Exception
    {
        Path typeRoot = m_fileStorePath.getFileTypeRootPath(fileType);

        // Transfer folders modified after now minus the hold-off interval count as still in
        // progress and are not reported.
        FailedTransfersVisitor visitor = new FailedTransfersVisitor(
                m_fileStoreSettings.getFileStoreRoot(),
                System.currentTimeMillis() - m_fileStoreSettings
                        .getFailedTransfersHoldOffIntervalMilliSeconds());

        if (Files.exists(typeRoot, LinkOption.NOFOLLOW_LINKS))
        {
            Files.walkFileTree(typeRoot, visitor);
        }

        return visitor.getFailedTransferringFolders();
    }

    /**
     * Return the uuid of all empty folders for possible cleansing
     */
    public Collection<String> getAllEmptyFolders(String fileType) throws Exception
    {
        Path typeRoot = m_fileStorePath.getFileTypeRootPath(fileType);

        EmptyFoldersVisitor visitor = new EmptyFoldersVisitor(
                m_fileStoreSettings.getFileStoreRoot(),
                System.currentTimeMillis() - m_fileStoreSettings
                        .getEmptyFoldersHoldOffIntervalMilliSeconds());

        if (Files.exists(typeRoot, LinkOption.NOFOLLOW_LINKS))
        {
            Files.walkFileTree(typeRoot, visitor);
        }

        // Overwritten on every call. getFolderInfoLogString returns null until this method has run
        // once.
        m_folderInfoLog = String.format("Folder info for file type: %s - files count: '%d' "
                        + "folders count: '%d' folder size [in GB]: '%f'", fileType,
                visitor.getFilesCount(),visitor.getFoldersCount(), visitor.getFolderSize() / S_GB);

        return visitor.getEmptyFolders();
    }

    public String getFolderInfoLogString()
    {
        return m_folderInfoLog;
    }
}
