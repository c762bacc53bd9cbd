package cn.renvodor.v6app.yfwebview;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import d.c.b.a.m;
import d.c.b.b.i_2;

import f.b.f_2;
import f.b.n;

import i.a0;
import i.c0;
import i.f0;
import i.g0;
import i.h0;
import i.i0;

import j.d_2;
import j.l;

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

    private final c0 client = new c0();


    FileUploader(Context context, String baseUrl) {
        this.context = context;
        this.uploadUrl = baseUrl + "fileupload?uploadtype=html5&thumbnail=1&path=appUpload&cropcenter=true";
    }


    /**
     * inputStream 转换成 RequestBody
     */
    private static class InputStreamBody extends g0 {

        private final InputStream stream;

        public InputStreamBody(InputStream stream) {
            this.stream = stream;
        }

        @Override public a0 contentType() {
            return null;
        }

        @Override public void writeTo(d_2 sink) throws IOException {
            sink.h(l.g(stream));
        }
    }


    /**
     * 获取文件名
     */
    private static String getFileName(ContentResolver resolver, Uri uri) {
        // Try-with-resources closes the cursor on the early return as well, and it accepts a null
        // cursor.
        try (Cursor cursor = resolver.query(uri, null, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                // A display name rejected by m.a falls through to a generated name.
                if (!m.a(displayName)) {
                    return displayName;
                }
            }
        }

        // 使用 UUID 随机生成一个文件名
        String mimeType = resolver.getType(uri);
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        // For example, "image/jpeg" maps to "jpg", which gives "<uuid>.jpg".
        String extension = mime.getExtensionFromMimeType(mimeType);
        return UUID.randomUUID().toString() + "." + extension;
    }


    /**
     * 上传一个文件, 上传完成后通过 emitter 返回文件在服务器上的信息
     */
    private void uploadFile(ContentResolver resolver, Uri uri, n emitter) throws Exception {
        // The name is resolved first, so the query cursor is closed before the file stream is
        // opened.
        String fileName = getFileName(resolver, uri);
        try (InputStream stream = resolver.openInputStream(uri)) {

            // 生成 POST 请求的 body 参数
            i.b0 uploadBody = new i.b0.a_2()
            .a("files", fileName, new InputStreamBody(stream))
            .c();
            f0 request = new f0.a_2().l(uploadUrl).j(uploadBody).b();

            // The response is closed on every path, including the early returns below.
            try (h0 response = client.a(request).D()) {
                // 解析服务器的返回值, 获取上传的文件在服务器上的 ID
                i0 body = response.j();
                if (body == null) {
                    emitter.a(new IllegalStateException("上传文件失败: 服务器没有返回任何信息"));
                    return;
                }

                String responseBody = body.string();
                JSONArray idArray = new JSONArray(responseBody);
                // An empty array is reported through the emitter rather than letting
                // getJSONObject(0) throw.
                if (idArray.length() <= 0) {
                    emitter.a(new IllegalStateException("上传文件失败, 服务没有返回文件信息"));
                    return;
                }
                // Only the first entry is read, because each request carries one file.
                String id = idArray.getJSONObject(0).getString("id");

                JSONObject result = new JSONObject();
                result.put("id", id);
                result.put("fileName", fileName);
                emitter.onSuccess(result);
            }
        }
    }


    private f.b.m<JSONObject> createUploadObservable(ContentResolver resolver, Uri uri) {
        return f.b.m.d(emitter -> uploadFile(resolver, uri, emitter));
    }


    f_2<List<JSONObject>> uploadFiles(List<Uri> files) {
        ContentResolver resolver = context.getContentResolver();

        List<f.b.m<JSONObject>> observables = i_2.f();
        for (Uri file : files) {
            observables.add(createUploadObservable(resolver, file));
        }

        // This equals the number of Uris passed in, so an empty list gives 0.
        int ints = observables.size();
        return f.b.m.e(observables)
        .f(ints)
        .j();
    }
}
