package com.elverel.tdfs.filestore.status;

import com.elverel.tdfs.filestore.status.endpoint.FileStoreStatus;

import org.apache.thrift.TException;

/**
 * An open connection to the status service of a filestore node.
 */
public interface IClientStatusConnection extends AutoCloseable {
    FileStoreStatus getFileStoreStatus() throws TException;

    @Override
    void close();
}
