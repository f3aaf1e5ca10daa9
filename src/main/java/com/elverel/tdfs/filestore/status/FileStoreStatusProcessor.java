package com.elverel.tdfs.filestore.status;

import com.elverel.tdfs.filestore.status.endpoint.FileStoreStatusService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Thrift processor for FileStoreStatusService calls. The class is marked Component
 * so that Spring can load this class and inject its handler.
 */
@Component
public class FileStoreStatusProcessor extends FileStoreStatusService.Processor<FileStoreStatusService.Iface> {

  /**
   * Spring injects the FileStoreStatusService.Iface bean, which FileStoreStatusServiceHandler
   * provides, as the handler for every call.
   */
  @Autowired
  public FileStoreStatusProcessor(FileStoreStatusService.Iface iface) {
    super(iface);
  }
}
