/*
 * Collects the path of every file under a folder, relative to the root given at construction, and
 * skips directories with the transfer suffix through the base class.
 */
package com.elverel.tdfs.filestore.crawlers;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

public class FolderManifestVisitor extends DirectoryVisitor
{
    private List<String> m_fileList = new ArrayList<>();

    public FolderManifestVisitor(String root)
    {
        super(root);
        m_fileList = new ArrayList<>();
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
            throws IOException
    {
        // Cuts off the root prefix: root "/fs/x" and file "/fs/x/a/b.dat" give "/a/b.dat".
        m_fileList.add(file.toString().substring(m_root.length()));
        return super.visitFile(file, attrs);
    }

    @Override
    public FileVisitResult visitFileFailed(Path file, IOException exc)
    {
        // Stop the walk if a file cannot be visited.
        return FileVisitResult.TERMINATE;
    }

    @Override
    public List<String> getVisitedList()
    {
        // Returns this class's list, because the base class list is never filled here.
        return m_fileList;
    }
}
