/*
 * Stand-in for the Matisse picker library (com.zhihu.matisse), which no registry serves: the
 * picker screen. It lists the device's images of the chosen types from MediaStore in a grid of
 * thumbnails loaded through the given ImageEngine, lets the user pick up to maxSelectable (numbered
 * when countable) or take a camera shot, and returns the picked uris in the order picked.
 */
package com.zhihu.matisse.ui;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.SelectionCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MatisseActivity extends AppCompatActivity {
    private static final int CAPTURE = 1;
    private final List<Uri> images = new ArrayList<>();
    private final ArrayList<Uri> picked = new ArrayList<>();
    private SelectionCreator spec;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private Button apply;
    private Uri captureUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        spec = SelectionCreator.current;
        setRequestedOrientation(spec.orientation);
        queryImages();

        LinearLayout bar = new LinearLayout(this);
        // The camera button sits in a bar above the grid, unlike Matisse, which shows capture as
        // the first cell of the grid.
        if (spec.capture) {
            Button camera = new Button(this);
            camera.setText("拍照");
            camera.setOnClickListener(v -> capture());
            bar.addView(camera);
        }
        apply = new Button(this);
        apply.setId(android.R.id.button1);
        apply.setOnClickListener(v -> finishWith(picked));
        bar.addView(apply);

        int size = getResources().getDisplayMetrics().widthPixels / 3;
        // Only one grid of every matching image is shown, with no album to choose, unlike Matisse,
        // which lets the user switch albums.
        adapter = new Adapter(size);
        RecyclerView grid = new RecyclerView(this);
        grid.setId(android.R.id.list);
        grid.setLayoutManager(new GridLayoutManager(this, 3));
        grid.setAdapter(adapter);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar);
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        update();
    }

    /** The images of the chosen types, newest first. */
    private void queryImages() {
        List<String> names = new ArrayList<>();
        for (MimeType type : spec.mimeTypes) {
            Collections.addAll(names, type.names);
        }
        Uri media = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try (Cursor c = getContentResolver().query(media, new String[]{"_id", "mime_type"},
                "mime_type IN (" + TextUtils.join(",", Collections.nCopies(names.size(), "?")) + ")", names.toArray(new String[0]), "date_added DESC, _id DESC")) {
            while (c != null && c.moveToNext()) {
                images.add(ContentUris.withAppendedId(media, c.getLong(0)));
            }
        }
    }

    private void toggle(Uri uri) {
        if (!picked.remove(uri)) {
            if (picked.size() >= spec.maxSelectable) {
                Toast.makeText(this, "最多只能选择" + spec.maxSelectable + "张", Toast.LENGTH_SHORT).show();
                return;
            }
            picked.add(uri);
        }
        adapter.notifyDataSetChanged();
        update();
    }

    private void update() {
        apply.setText("确定(" + picked.size() + "/" + spec.maxSelectable + ")");
        apply.setEnabled(!picked.isEmpty());
    }

    private void capture() {
        File dir = spec.captureStrategy.isPublic
                ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                : getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        captureUri = FileProvider.getUriForFile(this, spec.captureStrategy.authority, file);
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CAPTURE && resultCode == RESULT_OK) {
            finishWith(new ArrayList<>(Collections.singletonList(captureUri)));
        }
    }

    private void finishWith(ArrayList<Uri> uris) {
        // The result holds only the uris, unlike Matisse, which also puts a list of file paths
        // under EXTRA_RESULT_SELECTION_PATH.
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(Matisse.EXTRA_RESULT_SELECTION, uris));
        finish();
    }

    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int size;

        Adapter(int size) {
            this.size = size;
        }

        @Override
        public int getItemCount() {
            return images.size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            FrameLayout cell = new FrameLayout(MatisseActivity.this);
            cell.setLayoutParams(new RecyclerView.LayoutParams(size, size));
            ImageView image = new ImageView(MatisseActivity.this);
            cell.addView(image, new FrameLayout.LayoutParams(size, size));
            TextView mark = new TextView(MatisseActivity.this);
            mark.setTextColor(Color.WHITE);
            mark.setBackgroundColor(0x803F51B5);
            cell.addView(mark, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
            return new RecyclerView.ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Uri uri = images.get(position);
            FrameLayout cell = (FrameLayout) holder.itemView;
            spec.imageEngine.loadThumbnail(MatisseActivity.this, (int) (size * spec.thumbnailScale),
                    new ColorDrawable(Color.LTGRAY), (ImageView) cell.getChildAt(0), uri);
            int n = picked.indexOf(uri);
            ((TextView) cell.getChildAt(1)).setText(n < 0 ? "" : spec.countable ? " " + (n + 1) + " " : " ✓ ");
            // A tap anywhere on the cell toggles its pick, with no preview screen, unlike Matisse,
            // where a tap on the thumbnail opens a preview and the check mark picks.
            cell.setOnClickListener(v -> toggle(uri));
        }
    }
}
