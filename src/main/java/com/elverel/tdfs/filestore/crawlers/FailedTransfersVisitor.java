package com.elverel.tdfs.filestore.crawlers;

import com.elverel.tdfs.common.FileStorePath;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.Stack;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Visit all active files in the given directory and sub-directories
 * and determine whether there are any stale folders with the "_TDFSTRNSFR" suffix.
 */
public class FailedTransfersVisitor extends SimpleFileVisitor<Path>
{
    private Stack<String> m_staleTransferringFolderStack;

    private String m_root;

    private long m_cutOffTime;

    public FailedTransfersVisitor(String root, long cutOffTime)
    {
        m_staleTransferringFolderStack = new Stack<>();
        m_root = root;
        m_cutOffTime = cutOffTime;
    }

    @Override
    public FileVisitResult preVisitDirectory(Path directory,
            BasicFileAttributes attrs) throws IOException
    {
        // Depth is measured from the root given to the constructor, not from where the walk
        // starts. The arithmetic is the same as in DirectoryVisitor.getFolderDepth.
        String currentRelativePath = directory.toString().substring(m_root.length());
        int folderDepth = getFolderDepth(currentRelativePath);

        // Do not process files or folders in folders other than third level.
        if (folderDepth < 3)
        {
            return FileVisitResult.CONTINUE;
        }

        // We only consider folders at the third level and only if they end with the
        // _TDFSTRNSFR suffix.
        if (folderDepth == 3 && directory.toString()
                .endsWith(FileStorePath.TRANSFERRING_SUFFIX))
        {
            // If the failed transfer is too recent, we are still holding off
            // its cleansing.
            if (FileUtils.isFileNewer(directory.toFile(), m_cutOffTime))
            {
                return FileVisitResult.SKIP_SUBTREE;
            }

            // "_TDFSTRNSFR" suffix is appended to the dataset uuid being transferred to indicate
            // that the dataset is incomplete.
            String directoryName = directory.getFileName().toString();
            // Example: "abc_TDFSTRNSFR" is reported as "abc".
            m_staleTransferringFolderStack.push(directoryName.substring(0,
                    directoryName.length() - FileStorePath.TRANSFERRING_SUFFIX.length()));

            // SimpleFileVisitor returns CONTINUE, so the files directly inside the transfer folder
            // reach visitFile. Its subdirectories are at depth 4 and are skipped.
            return super.preVisitDirectory(directory, attrs);
        }
        // Depth-3 folders without the suffix are never entered.
        return FileVisitResult.SKIP_SUBTREE;
    }

    @Override
    public FileVisitResult visitFile(Path filePath, BasicFileAttributes attrs)
            throws IOException
    {
        // Only a file directly inside the transfer folder last pushed can keep that folder; files
        // in the folders above the third level belong to no transfer.
        boolean inPushedTransfer = !m_staleTransferringFolderStack.isEmpty() && filePath.getParent().getFileName().toString()
                .equals(m_staleTransferringFolderStack.peek() + FileStorePath.TRANSFERRING_SUFFIX);
        // As the failed transfer threshold will be in minutes, this file cannot be under a failed transfer dataset.
        if (inPushedTransfer && FileUtils.isFileNewer(filePath.toFile(), m_cutOffTime))
        {
            // Removing the failed transfer folder from the stack for fast-forward to next folder
            m_staleTransferringFolderStack.pop();
            // One recent file is enough to keep the folder. SKIP_SIBLINGS stops checking the
            // remaining entries in the same directory.
            return FileVisitResult.SKIP_SIBLINGS;
        }

        return FileVisitResult.CONTINUE;
    }

    public Collection<String> getFailedTransferringFolders()
    {
        return m_staleTransferringFolderStack;
    }

    /**
     * The root node is already considered and it's children are at level 0
     */
    protected int getFolderDepth(String folderPath)
    {
        return StringUtils.countMatches(folderPath, File.separator) - 1;
    }
}
