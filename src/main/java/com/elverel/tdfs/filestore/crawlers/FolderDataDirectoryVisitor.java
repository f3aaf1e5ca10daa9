package com.elverel.tdfs.filestore.crawlers;

import com.elverel.tdfs.thrift.interfaces.filestore.LocalFolderInfo;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Records the id and newest modification time of each folder at depth 3. Transfer folders are
 * skipped through the base class.
 */
public class FolderDataDirectoryVisitor extends DirectoryVisitor
{
    private final List<LocalFolderInfo> m_folderList;

    public FolderDataDirectoryVisitor(String root)
    {
        super(root);
        m_folderList = new ArrayList<>();
    }

    @Override
    public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attrs)
            throws IOException
    {
        if (super.preVisitDirectory(directory, attrs) == FileVisitResult.SKIP_SUBTREE)
        {
            return FileVisitResult.SKIP_SUBTREE;
        }

        String curRelativePath = directory.toString().substring(m_root.length());
        int depth = getFolderDepth(curRelativePath);

        // Folder info is only gathered at the third level.
        if (depth < 3)
        {
            return FileVisitResult.CONTINUE;
        }

        // The folder id is the directory's own name. For example, "/fs/t/a/b/id" gives "id".
        String folderId = directory.getName(directory.getNameCount() - 1).toString();

        // The last modified time on a directory is updated whenever a file is added,
        // removed or deleted from within.
        long lastModifiedTime = Files.getLastModifiedTime(directory, LinkOption.NOFOLLOW_LINKS).toMillis();

        // A lot of sub-directory and individual file lookups in this path while
        // traversing the whole folder structure is expensive. Instead, cache the
        // entire folder structure and look up the last modified times from the
        // structure for each file and folder.
        try (Stream<Path> stream = Files.walk(directory))
        {
            List<Path> contents = stream.collect(Collectors.toList());
            for (Path child : contents)
            {
                long childLmt = Files.getLastModifiedTime(child, LinkOption.NOFOLLOW_LINKS).toMillis();
                lastModifiedTime = Math.max(lastModifiedTime, childLmt);
            }
        }

        m_folderList.add(new LocalFolderInfo(folderId, lastModifiedTime));
        // The walk above already covers everything below a recorded folder, so the visitor does
        // not descend into it.
        return FileVisitResult.SKIP_SUBTREE;
    }

    public List<LocalFolderInfo> getFoldersData()
    {
        return m_folderList;
    }
}
