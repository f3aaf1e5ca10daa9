/*
 * Runs client operations against file store hosts, and each remote call goes through timedExecute
 * on its own one-off executor thread. Most host-specific methods open a FileStoreServiceProvider
 * in try-with-resources, run a single call, and close the provider before returning. Single files
 * and folder-id list files are staged in temporary directories and then sent through uploadFolder,
 * which walks the writable host list. Downloads go to FileDownloader with no target host. A
 * failure inside a call comes back as a RuntimeException wrapping the real cause, and several
 * methods unwrap specific causes from it.
 */
package com.elverel.tdfs.client;

import com.google.common.net.HostAndPort;
import com.elverel.tdfs.common.FileStoreHostInfo;
import com.elverel.tdfs.common.FileStorePath;
import com.elverel.tdfs.common.FolderList;
import com.elverel.tdfs.common.HostLocator;
import com.elverel.tdfs.common.ListType;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;
import com.elverel.tdfs.filestore.status.endpoint.FileStoreNodeState;
import com.elverel.tdfs.filestore.status.IClientStatusConnection;
import com.elverel.tdfs.filestore.status.StatusClient;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderIdAlreadyTransferredException;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.LocalFolderInfo;
import com.elverel.tdfs.utils.Pair;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/*
 * Client-side interface to the File Store Service. Each call is run against a file store host
 * with the configured client timeout; uploads fall back to the next writable host on failure.
 */
@Component
public class FileStoreService implements IFileStoreService
{
    static final Logger LOGGER = LoggerFactory.getLogger(FileStoreService.class);

    /**
     * Supplies the client timeout used by every timedExecute call and the status port used by
     * getState, and is handed to every provider.
     */
    final IFileStoreSettings m_fileStoreSettings;
    final HostLocator m_hostLocator;
    final FileStorePath m_fileStorePath;
    final FileStoreServiceHelper m_fileStoreServiceHelper;
    final FileDownloader m_fileDownloader;
    /**
     * Handed to each FileStoreServiceProvider this class creates; the class itself makes no other
     * use of it.
     */
    private final FileStoreClientPool m_clientPool;

    /**
     * Only stores the injected collaborators, so any provider or executor is created later, inside
     * each call.
     */
    @Autowired
    public FileStoreService(IFileStoreSettings fileStoreSettings,
                            HostLocator hostLocator,
                            FileStorePath fileStorePath,
                            FileStoreServiceHelper fileStoreServiceHelper,
                            FileDownloader fileDownloader,
                            FileStoreClientPool clientPool)
    {
        m_fileStoreSettings = fileStoreSettings;
        m_hostLocator = hostLocator;
        m_fileStorePath = fileStorePath;
        m_fileStoreServiceHelper = fileStoreServiceHelper;
        m_fileDownloader = fileDownloader;
        m_clientPool = clientPool;
    }

    @Override
    public int forceSync(
            final List<String> folders,
            final String storedFileType,
            final String host)
            throws Exception
    {
        LOGGER.debug("Started force syncing host " + host + ", storedFileType: " + storedFileType);
        int failureCount = 0;

        // The provider is closed when the block exits, including after a timeout, while the
        // abandoned task may still be interrupting.
        try (final FileStoreServiceProvider fssp = new FileStoreServiceProvider(host, m_fileStoreSettings, m_hostLocator, m_fileStorePath, m_clientPool))
        {
            // expectReturnValue is true, so a null count raises a RuntimeException rather than
            // failing when unboxed to int.
            failureCount = (int) timedExecute(
                    () -> fssp.forceSync(folders, storedFileType),
                    "forceSync",
                    true,
                    fssp.getHostAndPort());
        }
        // Reached only when the sync finishes within the timeout; a timeout or failure leaves the
        // method before this log line.
        LOGGER.info("Finished force syncing host " + host + ", failures: " + failureCount);

        return failureCount;
    }

    @Override
    public boolean isReady()
    {
        return m_hostLocator.isReady();
    }

    @Override
    public FileStoreNodeState getState(final String host)
        throws Exception
    {
        // Scans the located hosts with exact, case-sensitive equals, and the first matching host
        // name wins.
        List<FileStoreHostInfo> hostInfos = m_hostLocator.getHostList();
        FileStoreHostInfo target = null;
        for (FileStoreHostInfo hostInfo : hostInfos)
        {
            if (hostInfo.getHostName().equals(host))
            {
                target = hostInfo;
                break;
            }
        }
        if (target == null)
        {
            // An unknown host fails here, before any connection is opened.
            throw new IllegalArgumentException("host " + host + " not found");
        }
        // The status endpoint is reached through StatusClient on the configured status port, not
        // through a FileStoreServiceProvider or the client pool. The connection closes when the
        // block exits, including after a timeout.
        try(IClientStatusConnection conn = StatusClient.connect(target.getHostName(), m_fileStoreSettings.getFileStoreStatusPort()))
        {
            // The HostAndPort argument only labels log messages, and a null state is reported as a
            // failure.
            return (FileStoreNodeState) timedExecute(
                    () -> conn.getFileStoreStatus().getState(),
                    "getState",
                    true,
                    HostAndPort.fromParts(target.getHostName(), m_fileStoreSettings.getFileStoreStatusPort()));
        }
    }

    @Override
    public void holdOffReapForNSeconds(final String host, final int seconds)
        throws Exception
    {
        try (final FileStoreServiceProvider fssp = new FileStoreServiceProvider(host, m_fileStoreSettings, m_hostLocator, m_fileStorePath, m_clientPool))
        {
            // A void operation wrapped to return null, so expectReturnValue is false.
            timedExecute(() -> { fssp.holdOffReapForNSeconds(seconds); return null; },
                        "holdOffReapForNSeconds",
                        false,
                        fssp.getHostAndPort());
        }
    }

    @Override
    public boolean isDecommissioned(final String host)
        throws Exception
    {
        try (final FileStoreServiceProvider fssp = new FileStoreServiceProvider(host, m_fileStoreSettings, m_hostLocator, m_fileStorePath, m_clientPool))
        {
            // A null answer raises a RuntimeException instead of a NullPointerException on the
            // cast to boolean.
            return (boolean) timedExecute(() -> fssp.isDecommissioned(), "isDecommissioned", true , fssp.getHostAndPort());
        }
    }

    @Override
    public boolean isWritable(final String host)
        throws Exception
    {
        // Stays false unless the host answers, so every failure path below reports the host as not
        // writable.
        boolean writable = false;

        try (final FileStoreServiceProvider fssp = new FileStoreServiceProvider(host, m_fileStoreSettings, m_hostLocator, m_fileStorePath, m_clientPool))
        {
            // A timeout, cancellation or interrupt also reaches the catch blocks below and yields
            // false. On an interrupt, timedExecute has already restored the thread's interrupt
            // flag.
            writable = (boolean) timedExecute(() -> fssp.isWritable(), "isWritable", true , fssp.getHostAndPort());
        }
        catch(NoActiveHostException ex)
        {
            // This case is logged at debug, while any other failure is logged at warn.
            LOGGER.debug("NoActiveHostException for host '{}' from filestore client. Returning false", host, ex);
        }
        catch(Exception ex)
        {
            LOGGER.warn("Exception from filestore client when calling isWritable.  Returning false", ex);
        }
        return writable;
    }

    @Override
    public void resetDecommissioningState(final String host)
        throws Exception
    {
        try (final FileStoreServiceProvider fssp =  new FileStoreServiceProvider(host, m_fileStoreSettings, m_hostLocator, m_fileStorePath, m_clientPool))
        {
            // Same void-call pattern as holdOffReapForNSeconds: failures propagate to the caller
            // and nothing is returned.
            timedExecute(() -> { fssp.resetDecommissioningState(); return null; },
                    "resetDecommissioningState",
                    false,
                    fssp.getHostAndPort());
        }
    }

    @Override
    public void prepareForDecommissioning(final String host)
        throws Exception
    {
        try (final FileStoreServiceProvider fssp =  new FileStoreServiceProvider(host, m_fileStoreSettings, m_hostLocator, m_fileStorePath, m_clientPool))
        {
            // Failures and timeouts are not caught here and propagate as timedExecute raises them.
            timedExecute(() -> { fssp.prepareForDecommissioning(); return null; },
                    "prepareForDecommissioning",
                    false,
                    fssp.getHostAndPort());
        }
    }

    @Override
    public void decommission(final String host)
        throws Exception
    {
        try (final FileStoreServiceProvider fssp =  new FileStoreServiceProvider(host, m_fileStoreSettings, m_hostLocator, m_fileStorePath, m_clientPool))
        {
            // As with the other decommissioning calls, the provider is closed even when the call
            // times out.
            timedExecute(() -> { fssp.decommission(); return null; },
                    "decommission",
                    false,
                    fssp.getHostAndPort());
        }
    }

    @Override
    public void uploadFile(String fileId, File file, String fileType) throws Exception
    {
        LOGGER.debug("uploadFile fileId={} file={} filetype={}", fileId, file, fileType);

        // The temporary directory is named with fileType as its prefix. The file is copied into a
        // subdirectory named after fileId, so uploadFolder sends a folder whose name is the file
        // id.
        final Path tmpDir = Files.createTempDirectory(fileType);
        final Path targetDir = tmpDir.resolve(fileId);
        try
        {
            // copyFileToDirectory creates targetDir if it does not exist, so no explicit mkdir is
            // needed.
            FileUtils.copyFileToDirectory(file, targetDir.toFile());
            uploadFolder(targetDir.toString(), fileType);
        }
        finally
        {
            // Removes the whole temporary tree whether the upload succeeded or threw, and
            // deleteQuietly swallows any error during cleanup.
            FileUtils.deleteQuietly(tmpDir.toFile());
        }
    }

    @Override
    public void downloadFolder(
            final String folderId,
            final String fileType,
            final File folderToWrite,
            final IFileStoreOperationCallback reporter)
            throws Exception
    {
        LOGGER.debug("downloadFolder folderId={} fileType={}, folderToWrite={}", folderId, fileType, folderToWrite);
        try
        {
            // With no single host, the timeout and failure logs show "unknown:0". The client
            // timeout bounds the entire download, not each file.
            timedExecute(() -> {
                m_fileDownloader.downloadFolder(folderId, fileType, folderToWrite.toString(), reporter);
                return null;
            }, "downloadFolder", false);
        }
        catch (RuntimeException ex)
        {
            // Unwraps a FileNotFoundException raised inside the download so callers can catch it
            // directly rather than as the RuntimeException cause from timedExecute. Other failures
            // propagate unchanged.
            if (ex.getCause() instanceof FileNotFoundException)
            {
                // Only the message of the original exception is carried over to the new
                // FileNotFoundException, not its stack trace.
                throw new FileNotFoundException(ex.getCause().getMessage());
            }
            throw ex;
        }
    }

    @Override
    public void downloadFilesFromFolder(
            final String folderId,
            final String fileType,
            final File folderToWrite,
            final List<String> filesToDownload,
            final IFileStoreOperationCallback reporter)
            throws Exception
    {
        LOGGER.debug("downloadFilesFromFolder folderId={} fileType={}, folderToWrite={}", folderId, fileType, folderToWrite);
        try
        {
            // The call only differs from downloadFolder in passing the list of files to fetch, and
            // it shares the same timeout over the whole transfer.
            timedExecute(() -> {
                m_fileDownloader.downloadFilesFromFolder(folderId, fileType, folderToWrite.toString(), filesToDownload, reporter);
                return null;
            }, "downloadFilesFromFolder", false);
        }
        catch (RuntimeException ex)
        {
            // Same unwrapping as downloadFolder: a missing folder surfaces as
            // FileNotFoundException.
            if (ex.getCause() instanceof FileNotFoundException)
            {
                throw new FileNotFoundException(ex.getCause().getMessage());
            }
            throw ex;
        }
    }

    /**
     * Hosts are tried in the order getAllWritableHosts() returns them, and the method returns
     * after the first successful upload. A failure building the provider, a timeout or any other
     * failure but an interrupt moves on to the next host. An empty host list fails at once with
     * NoActiveHostException.
     */
    @Override
    public void uploadFolder(final String folderName, final String fileType)
        throws Exception
    {
        LOGGER.debug("uploadFolder folderName={} fileType={}", folderName, fileType);

        //Try each writable hosts for folder transfer
        //Retry on failure and fail out when writable hosts list has been exhausted
        final List<FileStoreHostConnectionInfo> writableHosts = m_fileStoreServiceHelper.getAllWritableHosts();

        if (writableHosts.isEmpty())
        {
            throw new NoActiveHostException("No active file store hosts found");
        }

        for (FileStoreHostConnectionInfo info : writableHosts)
        {
            final String hostName = info.getHostName();
            try
            {
                // The nested try closes the provider before the return below, or before the outer
                // catch blocks run, so a failed host's provider is released before the next host
                // is tried.
                try (final FileStoreServiceProvider fssp = new FileStoreServiceProvider(hostName, m_fileStoreSettings, m_hostLocator, m_fileStorePath, m_clientPool))
                {
                    timedExecute(() -> {fssp.uploadFolder(folderName, fileType); return null;}, "uploadFolder", false, fssp.getHostAndPort());
                    LOGGER.info("Uploaded " + fileType + " folder '" + folderName + "' to File Store on host " + hostName);
                }
                return;
            }
            catch(RuntimeException ex)
            {
                // An already-transferred folder id would fail the same way on every host, so this
                // is unwrapped and rethrown instead of trying the next host.
                if (ex.getCause() instanceof FolderIdAlreadyTransferredException)
                {
                    // Only the message is kept; the original exception from the host is not
                    // attached.
                    throw new FolderIdAlreadyTransferredException(ex.getCause().getMessage());
                }

                // A CancellationException is a RuntimeException with no cause, so it also lands
                // here and the loop moves on to the next host.
                LOGGER.info("Failed to upload " + fileType + " folder '" + folderName + "' to File Store on host " + hostName, ex);
            }
            catch (InterruptedException ex)
            {
                // The caller cancelled the upload: no other host is tried.
                throw ex;
            }
            catch (Exception ex)
            {
                // Catches checked failures such as a TimeoutException from timedExecute or a
                // failure opening the provider, and the loop then moves on to the next host.
                LOGGER.info("Failed to upload " + fileType + " folder '" + folderName + "' to File Store on host " + hostName, ex);
            }
        }

        //Failed to upload folder after iterating through all writable hosts
        throw new Exception("Failed to upload " + fileType + " folder '" + folderName + "' to File Store: no more writable hosts");
    }

    @Override
    public void uploadFileToReconcileWithExternalSource(
            List<String> folders,
            String storedFileType,
            long startTime)
            throws Exception
    {
        LOGGER.debug("uploadFileToReconcileWithExternalSource storedFileType={} startTime={}", storedFileType, startTime);

        // A reconcile list is always sent as FULL, while delete lists are always PARTIAL. Fetch
        // lists take the caller's listType.
        uploadListFile(FileStoreServiceProvider.getToReconcileWithExternalSourceType(), folders, storedFileType, startTime, ListType.FULL);
    }

    @Override
    public void uploadFileWithFolderIdsToFetch(
            List<String> folders,
            String storedFileType,
            long startTime,
            ListType listType)
            throws Exception
    {
        LOGGER.debug("uploadFileWithFolderIdsToFetch storedFileType={} startTime={} listType={}", storedFileType, startTime, listType);

        // The list type given by the caller is passed through unchanged, unlike the reconcile and
        // delete variants.
        uploadListFile(FileStoreServiceProvider.getToFetchFolderIdsType(), folders, storedFileType, startTime, listType);
    }

    @Override
    public void uploadFileWithFolderIdsToDelete(
            List<String> folders,
            String storedFileType,
            long startTime)
            throws Exception
    {
        LOGGER.debug("uploadFileWithFolderIdsToDelete storedFileType={} startTime={}", storedFileType, startTime);

        uploadListFile(FileStoreServiceProvider.getToDeleteFolderIdsType(), folders, storedFileType, startTime, ListType.PARTIAL);
    }

    @Override
    public List<Pair<String, Date>> getFolderIds(
            final String hostName,
            final String fileType) throws Exception
    {
        LOGGER.debug("getFolderIds hostName={} fileType={}", hostName, fileType);

        List<Pair<String, Date>> results = null;

        try (final FileStoreServiceProvider fssp = new FileStoreServiceProvider(hostName, m_fileStoreSettings, m_hostLocator, m_fileStorePath, m_clientPool))
        {
            // Calls listAllLocalFolders directly on the provider's client, and a null list is
            // reported as a failure by timedExecute.
            List<LocalFolderInfo> folders = (List<LocalFolderInfo>) timedExecute(
                    () -> fssp.getClient().listAllLocalFolders(fileType),
                    "getFolderIds",
                    true,
                    fssp.getHostAndPort());
            if (folders != null)
            {
                // Each folder becomes a pair of its id and a Date built from its last-modified
                // timestamp, which is read as milliseconds since the epoch.
                results = folders.stream()
                        .map(folder -> new Pair<>(
                                folder.getFolderId(),
                                new Date(folder.getLastModifiedTimestamp())))
                        .collect(Collectors.toList());
            }
        }

        // Callers get a non-null list, and the empty case is the shared immutable
        // Collections.emptyList().
        return results == null ? Collections.emptyList() : results;
    }

    @Override
    public Pair<String, Date> getFolderInfo(String hostName, String fileType, String folderId) throws Exception
    {
        LOGGER.debug("getFolderInfo hostName={} fileType={}, folderId={}", hostName, fileType, folderId);

        Pair<String, Date> result = null;

        try (final FileStoreServiceProvider fssp = new FileStoreServiceProvider(hostName, m_fileStoreSettings, m_hostLocator, m_fileStorePath, m_clientPool))
        {
            // The host is asked about one folder, identified by fileType and folderId together.
            LocalFolderInfo folder = (LocalFolderInfo) timedExecute(
                    () -> fssp.getClient().getFolderInfo(new FolderInfo(fileType, folderId)),
                    "getFolderInfo",
                    true,
                    fssp.getHostAndPort());
            // The isSet checks are Thrift field-presence tests. A reply missing either the folder
            // id or the timestamp makes the method return null rather than a partial pair.
            if ((folder != null) && folder.isSetFolderId() && folder.isSetLastModifiedTimestamp())
            {
                result = new Pair<>(folder.getFolderId(), new Date(folder.getLastModifiedTimestamp()));
            }
        }

        return result;
    }

    @Override
    public String getFolderForInjection(String folderId, String fileType) throws Exception
    {
        LOGGER.debug("getFolderForInjection fileType={}, folderId={}", fileType, folderId);
        // Computes a local path only, so no host is contacted and no timeout applies.
        return m_fileStorePath.getFinalFolderPath(new FolderInfo(fileType, folderId));
    }

    @Override
    public void finishInjection(final String folderId, final String fileType) throws Exception
    {
        LOGGER.debug("finishInjection fileType={}, folderId={}", fileType, folderId);
        // No host is named here. fssp.getHostAndPort() is used only to tag timeout and failure log
        // messages with whichever host the provider is bound to.
        try (final FileStoreServiceProvider fssp = new FileStoreServiceProvider(false, m_fileStoreSettings, m_hostLocator, m_fileStorePath, m_clientPool))
        {
            // A void call, so a null result is accepted, while failures propagate as
            // RuntimeException, TimeoutException or InterruptedException.
            timedExecute(() -> {fssp.finishFolderInjection(folderId, fileType); return null;}, "finishInjection", false, fssp.getHostAndPort());
        }
    }

    @Override
    public long getFileStoreTimestamp() throws Exception
    {
        // expectReturnValue=true makes a null timestamp an error instead of a NullPointerException
        // when unboxing to long.
        try (final FileStoreServiceProvider fssp = new FileStoreServiceProvider(false, m_fileStoreSettings, m_hostLocator, m_fileStorePath, m_clientPool))
        {
            return (long) timedExecute(
                    () -> fssp.getFileStoreTimestamp(),
                    "getFileStoreTimestamp",
                    true,
                    fssp.getHostAndPort());
        }
    }

    @Override
    public List<FileStoreHostConnectionInfo> getReadableHosts() throws Exception
    {
        // Delegates to the helper with no timeout or host contact here.
        return m_fileStoreServiceHelper.getAllReadableHosts();
    }

    @Override
    public void uploadListFile(
            String fileType,
            List<String> folders,
            String storedFileType,
            long startTime,
            ListType listType)
            throws Exception
    {
        LOGGER.debug("uploadListFile fileType={}, storedFileType={} startTime={}, listType={}", fileType, storedFileType, startTime, listType);

        // The temporary directory is uploaded as the folder, so its generated name, which starts
        // with fileType, becomes the uploaded folder name.
        final Path tmpdir = Files.createTempDirectory(fileType);
        // The list file gets fileType as its prefix and ".tmp" as its suffix inside that
        // directory, making it the only file in the uploaded folder.
        final Path tmpfile = Files.createTempFile(tmpdir, fileType, ".tmp");
        try
        {
            // The folder count is written alongside the list, so folders must be non-null.
            new FolderList(storedFileType, startTime, listType, folders.size(), folders).writeToFile(tmpfile);
            uploadFolder(tmpdir.toString(), fileType);
        }
        finally
        {
            // The file is deleted before its directory because deleteIfExists throws on a
            // non-empty directory. Cleanup runs even when the upload fails.
            Files.deleteIfExists(tmpfile);
            Files.deleteIfExists(tmpdir);
        }
    }

    /**
     * Returns the string produced by the clone on the host. A null result is reported as a
     * failure, and fileList must be non-null because its size is logged first.
     */
    public String cloneFolder(
            final String folderId,
            final String fileType,
            final List<String> fileList,
            final String newFolderId) throws Exception
    {
        // fileList.size() runs before any host is contacted, so a null list fails here with a
        // NullPointerException.
        LOGGER.debug("cloneFolder  fileId={} file={} filetype={} listCount={}, newFolderId={}", folderId, fileType, fileList.size(), newFolderId);
        // The provider is built with false instead of a host name, and the host in the logs is
        // whatever the provider reports.
        try (final FileStoreServiceProvider fssp = new FileStoreServiceProvider(false, m_fileStoreSettings, m_hostLocator, m_fileStorePath, m_clientPool))
        {
            return (String) timedExecute(
                    () -> fssp.cloneFolder(folderId, fileType, fileList, newFolderId),
                    "cloneFolder",
                    true,
                    fssp.getHostAndPort());
        }
    }

    /**
     * For calls with no single target host, "unknown:0" is logged in place of the host.
     */
    private Object timedExecute(Callable<Object> callable, String methodName, boolean expectReturnValue)
            throws Exception
    {
        // Port 0 lies inside the range HostAndPort accepts, so this placeholder never fails to
        // build.
        HostAndPort hostAndPort = HostAndPort.fromParts("unknown", 0);
        return timedExecute(callable, methodName, expectReturnValue, hostAndPort);
    }

    /**
     * Runs the call on a fresh single-thread executor so it can be abandoned after
     * getClientTimeoutInMilliSec(). A timeout or cancellation is rethrown unchanged as a checked
     * exception. A failure inside the call is rethrown as a RuntimeException whose cause is the
     * original exception, which is why callers inspect getCause(). If the waiting thread is
     * interrupted, the interrupt flag is restored and the InterruptedException is rethrown.
     */
    private Object timedExecute(Callable<Object> callable, String methodName, boolean expectReturnValue, HostAndPort hostAndPort)
            throws Exception
    {
        // A new executor is made on each call, so a task that is abandoned after a timeout cannot
        // block later calls.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Object> future = executor.submit(callable);
        Object result = null;

        try
        {
            // With a timeout of, for example, 30000 ms, a call still running after 30 seconds
            // throws TimeoutException here. The task keeps running until shutdownNow interrupts
            // it.
            result = future.get(m_fileStoreSettings.getClientTimeoutInMilliSec(), TimeUnit.MILLISECONDS);
        }
        catch(TimeoutException ex)
        {
            LOGGER.error("Method:{} to File Store on host:{} timeout", methodName, hostAndPort, ex);
            throw ex;
        }
        catch(CancellationException ex)
        {
            LOGGER.error("Method:{} to File Store on host:{} cancelled", methodName, hostAndPort, ex);
            throw ex;
        }
        catch(ExecutionException ex)
        {
            LOGGER.error("Method:{} to File Store on host:{} failed", methodName, hostAndPort, ex);
            // Only the cause is kept, so callers look at getCause() to find the exception raised
            // inside the call.
            throw new RuntimeException(ex.getCause());
        }
        catch(InterruptedException ex)
        {
            Thread.currentThread().interrupt();
            throw ex;
        }
        finally
        {
            // shutdownNow interrupts the task if it is still running after a timeout or interrupt,
            // and it lets the one-off thread end on every path.
            executor.shutdownNow();
        }

        // Void operations pass expectReturnValue=false, so their null result is not treated as an
        // error.
        if (expectReturnValue && (result == null))
        {
            // Runs only after a normal get(), because every exceptional path has already rethrown.
            // A value-returning call that yields null is reported as a RuntimeException, which
            // callers see just as they see a failure inside the call.
            LOGGER.error("Method:{} to File Store on host:{} failed (return value is null)", methodName, hostAndPort);
            throw new RuntimeException("Method:" + methodName + " to File Store on host:" + hostAndPort + "failed (return value is null)");
        }

        // Returned as Object, and each caller casts it to the type its operation produces.
        return result;
    }
}
