/*
 * Uploads content Uris to a server and gives back, for each file, a JSON object holding the
 * server's id and the file name. uploadFiles makes one deferred Single per Uri. On subscription
 * each Single runs uploadFile, which resolves a name, streams the content as the multipart part
 * "files" in a blocking OkHttp POST, and reads the first "id" from the JSON array reply.
 * Single.merge followed by buffer gathers the results into one list, in the order the uploads
 * finish. The first failure ends the stream with that error. The blocking call runs on whichever
 * thread subscribes.
 */
package cn.renvodor.v6app.yfwebview;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 一个小工具, 把手机文件上传到服务器, 返回文件在服务器上的 id 和文件名
 */
class FileUploader {

    private final String uploadUrl;
    private final Context context;

    /**
     * One client is shared by every upload from this uploader.
     */
    private final OkHttpClient client = new OkHttpClient();


    FileUploader(Context context, String baseUrl) {
        this.context = context;
        // baseUrl is joined as is, so it must end with its own path separator for fileupload to
        // become a path segment.
        this.uploadUrl = baseUrl + "fileupload?uploadtype=html5&thumbnail=1&path=appUpload&cropcenter=true";
    }


    /**
     * inputStream 转换成 RequestBody
     */
    private static class InputStreamBody extends RequestBody {

        private final InputStream stream;

        public InputStreamBody(InputStream stream) {
            this.stream = stream;
        }

        /**
         * A null type leaves the part without its own Content-Type header.
         */
        @Override public MediaType contentType() {
            return null;
        }

        /**
         * Copies the stream to its end, so the body can be written only once; uploadFile closes
         * the stream after the call returns.
         */
        @Override public void writeTo(BufferedSink sink) throws IOException {
            sink.writeAll(Okio.source(stream));
        }
    }


    /**
     * 获取文件名
     */
    private static String getFileName(ContentResolver resolver, Uri uri) {
        // Asks the provider for its row; a null cursor or an empty result goes straight to the
        // generated name.
        try (Cursor cursor = resolver.query(uri, null, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                // An empty display name falls through to a generated name.
                if (!Strings.isNullOrEmpty(displayName)) {
                    return displayName;
                }
            }
        }

        // 使用 UUID 随机生成一个文件名
        String mimeType = resolver.getType(uri);
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String extension = mime.getExtensionFromMimeType(mimeType);
        return UUID.randomUUID().toString() + "." + extension;
    }


    /**
     * 上传一个文件, 上传完成后通过 emitter 返回文件在服务器上的信息
     */
    private void uploadFile(ContentResolver resolver, Uri uri, SingleEmitter<JSONObject> emitter) throws Exception {
        String fileName = getFileName(resolver, uri);
        try (InputStream stream = resolver.openInputStream(uri)) {

            // 生成 POST 请求的 body 参数
            MultipartBody uploadBody = new MultipartBody.Builder()
            .addFormDataPart("files", fileName, new InputStreamBody(stream))
            .build();
            Request request = new Request.Builder().url(uploadUrl).post(uploadBody).build();

            // execute() blocks until the reply arrives; try-with-resources closes the response and
            // then the input stream.
            try (Response response = client.newCall(request).execute()) {
                // 解析服务器的返回值, 获取上传的文件在服务器上的 ID
                ResponseBody body = response.body();
                if (body == null) {
                    emitter.onError(new IllegalStateException("上传文件失败: 服务器没有返回任何信息"));
                    return;
                }

                String responseBody = body.string();
                // The reply must be a top-level JSON array; anything else throws JSONException,
                // which Single.create passes to the subscriber as an error.
                JSONArray idArray = new JSONArray(responseBody);
                if (idArray.length() <= 0) {
                    emitter.onError(new IllegalStateException("上传文件失败, 服务没有返回文件信息"));
                    return;
                }
                // Only the first element's id is used, read as a string, even if the array holds
                // more.
                String id = idArray.getJSONObject(0).getString("id");

                JSONObject result = new JSONObject();
                result.put("id", id);
                result.put("fileName", fileName);
                emitter.onSuccess(result);
            }
        }
    }


    private Single<JSONObject> createUploadObservable(ContentResolver resolver, Uri uri) {
        // Nothing runs until subscription, and each subscription uploads the file again.
        return Single.create(emitter -> uploadFile(resolver, uri, emitter));
    }


    Observable<List<JSONObject>> uploadFiles(List<Uri> files) {
        ContentResolver resolver = context.getContentResolver();

        List<Single<JSONObject>> observables = Lists.newArrayList();
        for (Uri file : files) {
            observables.add(createUploadObservable(resolver, file));
        }

        // The buffer holds one result per Uri passed in, so an empty list gives 0.
        return Single.merge(observables)
        .buffer(observables.size())
        .toObservable();
    }
}
