// File transfer service between filestore nodes and their clients.
namespace java com.elverel.tdfs.thrift.interfaces.filestore

enum NodeState {
  ReadWrite,
  ReadOnly,
  DecommissioningReadOnly,
  DecommissionedReadOnly,
  DecommissionFailedReadOnly
}

enum FolderStatus {
  CreatedOnHost,
  CreatedInSystem,
  Transferring,
  Stable
}

struct FolderInfo {
  1: string fileType,
  2: string folderId
}

struct FileInfo {
  1: FolderInfo folderInfo,
  // file name relative to the folder
  2: string fileName
}

struct FileStoreNodeInfo {
  1: string fileStoreHostName,
  2: i32 port
}

struct FolderTransferInfo {
  1: FolderInfo folderInfo,
  2: list<FileStoreNodeInfo> fromHosts
}

struct LocalFolderInfo {
  1: string folderId,
  2: i64 lastModifiedTimestamp
}

struct RemoteFileChunk {
  1: FileInfo fileInfo,
  2: i64 locationInFile,
  3: i32 bytesInBuffer,
  4: binary dataBuffer,
  5: i64 bytesLeft
}

exception FolderIdAlreadyTransferredException {
  1: string message
}

service FileTransferManagerService {
  RemoteFileChunk receiveFileChunkFromServer(1: FileInfo fileInfo, 2: i64 locationInFile, 3: i32 maxBytesToReturn),
  void sendFileChunk(1: RemoteFileChunk fileChunk) throws (1: FolderIdAlreadyTransferredException alreadyTransferred),
  list<LocalFolderInfo> listAllLocalFolders(1: string fileType),
  LocalFolderInfo getFolderInfo(1: FolderInfo folderInfo),
  string getLocalFolderPath(1: FolderInfo folderInfo),
  string getLocalFilePath(1: FileInfo fileInfo),
  void getScheduledFolders(1: string fileType),
  list<FileInfo> getFolderManifest(1: FolderInfo folderInfo),
  void finishTransferringFolder(1: FolderInfo folderInfo, 2: bool onHost),
  string cloneFolder(1: FolderInfo folderInfo, 2: list<string> fileList, 3: string newFolderId),
  i32 forceSync(1: list<string> folderList, 2: string fileType),
  i64 getFileStoreTimestamp(),
  void setNodeState(1: NodeState state),
  NodeState getNodeState(),
  void holdOffReaps(1: i32 secondsToHoldOff),
  void youShouldGetTheseFolders(1: list<FolderTransferInfo> interestingFolders)
}
