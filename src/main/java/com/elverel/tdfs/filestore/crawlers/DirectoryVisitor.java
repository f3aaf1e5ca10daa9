package com.elverel.tdfs.filestore.crawlers;

import com.elverel.tdfs.common.FileStorePath;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Base visitor for the filestore crawlers. Subclasses call its preVisitDirectory first so transfer
 * folders are left out of every crawl.
 */
public class DirectoryVisitor extends SimpleFileVisitor<Path>
{
    private List<String> m_fileList = new ArrayList<>();

    protected String m_root;

    public DirectoryVisitor(String root)
    {
        m_root = root;
    }

    /**
     * The suffix is matched on the whole path string, so a transfer folder at any depth is skipped
     * with everything under it.
     */
    @Override
    public FileVisitResult preVisitDirectory(Path directory,
            BasicFileAttributes attrs) throws IOException
    {
        // Do not process files or folders belonging to transfers.
        if (directory.toString().endsWith(FileStorePath.TRANSFERRING_SUFFIX))
        {
            return FileVisitResult.SKIP_SUBTREE;
        }
        return FileVisitResult.CONTINUE;
    }

    public List<String> getVisitedList()
    {
        return m_fileList;
    }

    /**
     * The visitor can take anything as root path so the depth of all the contained directories
     * can be different. We need this function to know the relative depth of each directory.
     */
    protected int getFolderDepth(String folderPath)
    {
        // Example with '/' as separator: root "/fs" and directory "/fs/t/a/b/id" give the relative
        // path "/t/a/b/id". It has four separators, so the depth is 3. A root that ends in a
        // separator makes every depth one lower.
        return StringUtils.countMatches(folderPath, File.separator) - 1;
    }
}
