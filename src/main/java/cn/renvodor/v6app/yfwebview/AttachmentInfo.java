/*
 * Holds one attachment's identifiers and its absolute download and preview URLs, built from a
 * string map supplied by the page.
 */
package cn.renvodor.v6app.yfwebview;

import java.util.Map;

class AttachmentInfo {
    final String fileId;
    final String fileName;
    final String fileType;
    final String downloadUrl;
    final String previewUrl;

    private AttachmentInfo(String fileId, String fileName, String fileType, String downloadUrl, String previewUrl) {
        this.fileId = fileId;
        this.fileName = fileName;
        this.fileType = fileType;
        this.downloadUrl = downloadUrl;
        this.previewUrl = previewUrl;
    }

    static AttachmentInfo fromMap(String baseUrl, Map<String, String> attachment) {
        String fileId = attachment.get("fileId");
        String fileName = attachment.get("fileName");
        String fileType = attachment.get("fileType");
        String downloadStream = attachment.get("downloadStream");
        String previewStream = attachment.get("previewStream");

        String downloadUrl = baseUrl + downloadStream;
        String previewUrl = baseUrl + previewStream;

        return new AttachmentInfo(fileId, fileName, fileType, downloadUrl, previewUrl);
    }
}
