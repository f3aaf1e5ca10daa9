package com.elverel.tdfs.filestore;

import com.elverel.tdfs.thrift.interfaces.filestore.FileTransferManagerService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * FileStore service thrift processor.
 * this class, along with my FileStoreServiceHandler, provides thrift message handling for the filestore.
 */
@Component
public class FileStoreServiceProcessor extends FileTransferManagerService.Processor<FileTransferManagerService.Iface> {

    @Autowired
    public FileStoreServiceProcessor(FileTransferManagerService.Iface handler) {
        super(handler);
    }
}
