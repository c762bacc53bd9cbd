package cn.renvodor.v6app.plugin;

/**
 * The attachment behind a download that YfFileOperator started or a file that it opens.
 */
class DownloadRef {
    final String fileId;
    final String fileName;

    DownloadRef(String fileId, String fileName) {
        this.fileId = fileId;
        this.fileName = fileName;
    }
}
