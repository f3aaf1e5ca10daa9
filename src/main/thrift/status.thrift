// Status service of a filestore node.
namespace java com.elverel.tdfs.filestore.status.endpoint

struct GlobalSyncStatus {
  1: i64 syncTimestamp,
  2: i32 totalFolders,
  3: i32 foldersSynced,
  4: i32 foldersFailed
}

enum FileStoreNodeState {
  STATUS_NOT_AVAILABLE,
  ACTIVE,
  ACTIVE_SYNCING,
  DECOMMISSIONING_READ_ONLY,
  DECOMMISSIONED_READ_ONLY,
  DECOMMISSION_FAILED_READ_ONLY
}

struct FileStoreStatus {
  1: FileStoreNodeState state,
  2: GlobalSyncStatus syncStatus,
  3: i32 transfersPending,
  4: i32 pid
}

service FileStoreStatusService {
  FileStoreStatus getStatus()
}
