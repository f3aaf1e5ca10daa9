/*
 * Walks a file type's tree below the file store root and treats directories at depth 3 as folders.
 * Empty depth-3 folders last modified before the cutoff time are collected by name for cleansing.
 * Other depth-3 folders are added to the folder, file and byte counts. Shallower directories are
 * only counted and descended into. Directories with the transfer suffix are skipped through the
 * base class check, so they are neither counted nor listed.
 */
package com.elverel.tdfs.filestore.crawlers;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.Stack;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmptyFoldersVisitor extends DirectoryVisitor
{
    private static final Logger S_LOGGER = LoggerFactory.getLogger(EmptyFoldersVisitor.class);

    private Stack<String> m_emptyFolderStack;

    private String m_root;

    /**
     * Epoch milliseconds: an empty folder modified after this time is left alone and is not
     * counted.
     */
    private long m_cutOffTime;

    private long m_filesCount;

    private long m_foldersCount;

    private long m_folderSize;

    public EmptyFoldersVisitor(String root, long cutOffTime)
    {
        super(root);
        m_emptyFolderStack = new Stack<>();
        m_filesCount = 0L;
        m_foldersCount = -1L; // -1 because we want to start from the root node's children. Level 0 with just one node, root
        m_folderSize = 0L;
        m_root = root;
        m_cutOffTime = cutOffTime;
    }

    public long getFilesCount()
    {
        return m_filesCount;
    }

    public long getFoldersCount()
    {
        return m_foldersCount;
    }

    public long getFolderSize()
    {
        return m_folderSize;
    }

    @Override
    public FileVisitResult preVisitDirectory(Path directory,
            BasicFileAttributes attrs) throws IOException
    {
        if (super.preVisitDirectory(directory, attrs) == FileVisitResult.SKIP_SUBTREE)
        {
            return FileVisitResult.SKIP_SUBTREE;
        }

        // Depth comes from the separators after the root prefix. With root "/fs", the path
        // "/fs/a/b/c/d" becomes "/a/b/c/d", which has four separators, so its depth is 3.
        String currentRelativePath = directory.toString().substring(m_root.length());
        int folderDepth = getFolderDepth(currentRelativePath);

        // Do not process files or folders in folders other than third level.
        if (folderDepth < 3)
        {
            m_foldersCount++;
            return FileVisitResult.CONTINUE;
        }

        // We only consider folders at the third level
        if (folderDepth == 3 && isEmptyFolder(directory))
        {
            // Ignore directories that were modified recently
            if (FileUtils.isFileNewer(directory.toFile(), m_cutOffTime))
            {
                // A recent empty folder is neither listed nor counted.
                return FileVisitResult.SKIP_SUBTREE;
            }
            // Only the last path component is kept, not the full path.
            m_emptyFolderStack.push(directory.getFileName().toString());
        }
        else
        {
            // Reached for non-empty depth-3 folders, for empty ones whose listing failed, and for
            // any directory deeper than level 3.
            updateWithFolderInfo(directory);
        }
        // Every directory at level 3 or deeper ends its branch here, so files beneath it are seen
        // only through updateWithFolderInfo.
        return FileVisitResult.SKIP_SUBTREE;
    }

    @Override
    public FileVisitResult visitFile(Path filePath, BasicFileAttributes attrs)
            throws IOException
    {
        // Nothing to do here
        return FileVisitResult.CONTINUE;
    }

    public Collection<String> getEmptyFolders()
    {
        // Returns the live stack, in push order.
        return m_emptyFolderStack;
    }

    /**
     * The root node's children are at level 0
     */
    @Override
    protected int getFolderDepth(String folderPath)
    {
        return StringUtils.countMatches(folderPath, File.separator) - 1;
    }

    protected boolean isEmptyFolder(Path path)
    {
        // Starts as false, so a non-directory or a listing that throws counts as non-empty.
        boolean isEmpty = false;
        if (Files.isDirectory(path))
        {
            try (Stream<Path> entries = Files.list(path))
            {
                isEmpty = !entries.findFirst().isPresent();
            }
            catch (Exception ex)
            {
                S_LOGGER.warn("Failed to check if folder is empty. ", ex);
            }
        }
        return isEmpty;
    }

    private void updateWithFolderInfo(Path directory) throws IOException
    {
        m_foldersCount++;
        // Files.walk also yields directories, so only regular files are counted. Two walks are
        // made, one for the count and one for the total bytes. An IOException from either walk
        // propagates out of the tree walk.
        try (Stream<Path> files = Files.walk(directory))
        {
            m_filesCount += files.filter(path -> Files.isRegularFile(path)).count();
        }
        try (Stream<Path> files = Files.walk(directory))
        {
            m_folderSize += files.filter(path -> Files.isRegularFile(path)).mapToLong(p -> p.toFile().length()).sum();
        }
    }
}
