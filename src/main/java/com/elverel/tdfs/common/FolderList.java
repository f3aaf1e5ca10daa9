package com.elverel.tdfs.common;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of folder ids sent to the filestore nodes. The file holds, one per line: the stored file
 * type, the start time of the list, the list type, the number of records, then one folder id a
 * line. The jobs read the first two lines directly.
 */
public class FolderList {
    private final String m_storedFileType;
    private final long m_startTime;
    private final ListType m_listType;
    private final long m_numberOfRecords;
    private final List<String> m_folderNames;

    public FolderList(String storedFileType, long startTime, ListType listType, long numberOfRecords, List<String> folderNames) {
        m_storedFileType = storedFileType;
        m_startTime = startTime;
        m_listType = listType;
        m_numberOfRecords = numberOfRecords;
        m_folderNames = new ArrayList<>(folderNames);
    }

    public FolderList(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file, Charset.defaultCharset());
        if (lines.size() < 4) {
            throw new IOException("Folder list file " + file + " has no header");
        }
        m_storedFileType = lines.get(0);
        m_startTime = Long.parseLong(lines.get(1).trim());
        m_listType = ListType.valueOf(lines.get(2).trim());
        m_numberOfRecords = Long.parseLong(lines.get(3).trim());
        m_folderNames = new ArrayList<>(lines.subList(4, lines.size()));
    }

    public void writeToFile(Path file) throws IOException {
        List<String> lines = new ArrayList<>();
        lines.add(m_storedFileType);
        lines.add(Long.toString(m_startTime));
        lines.add(m_listType.name());
        lines.add(Long.toString(m_numberOfRecords));
        lines.addAll(m_folderNames);
        Files.write(file, lines, Charset.defaultCharset());
    }

    public List<String> getFolderNames() {
        return m_folderNames;
    }

    public long getNumberOfRecords() {
        return m_numberOfRecords;
    }

    public long getStartTime() {
        return m_startTime;
    }

    public ListType getListType() {
        return m_listType;
    }
}
