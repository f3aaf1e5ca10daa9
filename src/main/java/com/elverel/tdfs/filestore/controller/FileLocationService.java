package com.elverel.tdfs.filestore.controller;

import com.elverel.tdfs.common.FileStoreHostInfo;
import com.elverel.tdfs.common.HostLocator;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;
import com.elverel.tdfs.thrift.interfaces.filestore.FileStoreNodeInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Dispatches folder status changes and determines which hosts a folder can be fetched from.
 */
@Component
public class FileLocationService
{
    private final FolderStatusChangeHandler m_folderStatusChangeHandler;
    private final PropagationDataManager m_propagationDataManager;
    private final HostLocator m_hostLocator;
    private final IFileStoreSettings m_fileStoreSettings;

    @Autowired
    public FileLocationService(FolderStatusChangeHandler folderStatusChangeHandler, HostLocator hostLocator,
        PropagationDataManager propagationDataManager, IFileStoreSettings fileStoreSettings)
    {
        m_folderStatusChangeHandler = folderStatusChangeHandler;
        m_hostLocator = hostLocator;
        m_propagationDataManager = propagationDataManager;
        m_fileStoreSettings = fileStoreSettings;
    }

    /**
     * Filestore node will give status update on a folder.
     */
    public void changeFolderStatus(final FolderInfo folderInfo, final FolderStatus status,
        final FileStoreNodeInfo callingHost) throws Throwable
    {
        // Statuses other than these four are ignored without error.
        switch (status)
        {
        // These represent two kinds of creates. One is the create when the
        // folder is created on the file,
        // another is if the folder is already known to the system and is just
        // being re-created locally e.g. on sync process.
        case CreatedOnHost:
            m_folderStatusChangeHandler.changeStatusToCreated(folderInfo, callingHost, true);
            break;
        case CreatedInSystem:
            m_folderStatusChangeHandler.changeStatusToCreated(folderInfo, callingHost, false);
            break;
        case Stable:
            m_folderStatusChangeHandler.changeStatusToStable(folderInfo, callingHost);
            break;
        case Transferring:
            m_folderStatusChangeHandler.updateStatusToTransferring(folderInfo, callingHost);
            break;
        default:
            break;
        }
    }

    /**
     * Get a list of nodes to fetch folder from
     */
    public List<FileStoreNodeInfo> getNodesToGetFolderFrom(FolderInfo folderInfo) throws Exception
    {

        // Result order is known holders first, as returned, then other active hosts. Example:
        // holders [B], active [A (this host), B, C] gives [B, C].
        List<FileStoreNodeInfo> hostsWithFolder = m_propagationDataManager.getHostsWithFolder(folderInfo);

        List<FileStoreHostInfo> activeHosts = m_hostLocator.getHostList();
        List<FileStoreNodeInfo> hostsToGetFolderFrom =
            new ArrayList<FileStoreNodeInfo>(activeHosts != null ? activeHosts.size() : 0);

        // With no active host list the result is empty even when holders are known.
        if (activeHosts != null)
        {
            // Move the hosts that actually can send to the front of the list.
            if (hostsWithFolder != null)
            {
                // Host names are matched exactly here, while the comparison with this host below
                // ignores case.
                Map<String, Boolean> hostsWithFolderLookup = new HashMap<String, Boolean>(hostsWithFolder.size());
                for (FileStoreNodeInfo host : hostsWithFolder)
                {
                    hostsWithFolderLookup.put(host.getFileStoreHostName(), true);
                }

                // Holders are added as returned, without checking them against the active list or
                // this host's name.
                for (FileStoreNodeInfo host : hostsWithFolder)
                {
                    hostsToGetFolderFrom.add(host);
                }

                // Add the rest of the hosts that are not in list of known hosts.
                // Add only those that have different host name that itself.
                for (FileStoreHostInfo fs : activeHosts)
                {
                    if (!hostsWithFolderLookup.containsKey(fs.getHostName())
                        && !fs.getHostName().equalsIgnoreCase(m_fileStoreSettings.getFileStoreHostName()))
                    {
                        hostsToGetFolderFrom.add(fs.getFileStoreNodeInfo());
                    }
                }
            }
            else
            {
                // If we dont have a list of hosts that own the folder currently, add all
                // active as candidates, except current host.
                for (FileStoreHostInfo fs : activeHosts)
                {
                    // An empty, non-null holder list takes the branch above and gives the same
                    // result as this one: all active hosts except this one.
                    if (!fs.getHostName().equalsIgnoreCase(m_fileStoreSettings.getFileStoreHostName()))
                    {
                        hostsToGetFolderFrom.add(fs.getFileStoreNodeInfo());
                    }
                }
            }
        }

        // Never null; may be empty.
        return hostsToGetFolderFrom;
    }
}
