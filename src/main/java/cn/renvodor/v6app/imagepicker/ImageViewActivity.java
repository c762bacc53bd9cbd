/*
 * Shows a full-screen, horizontally paged viewer over image URLs taken from the intent's "urls"
 * and "currentIndex" extras. onCreate lets the window extend under the system bars and pushes the
 * toolbar below the status bar. It then initializes BigImageViewer with a Glide loader before
 * building the pager, so no item loads before a loader exists. onDestroy cancels loads still
 * running.
 */
package cn.renvodor.v6app.imagepicker;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

import cn.com.jxjtjt.jtApp.R;

import com.github.piasy.biv.BigImageViewer;

import java.util.ArrayList;

public class ImageViewActivity extends AppCompatActivity {
    private void initRecyclerView() {
        final Intent intent = getIntent();
        // The caller must pass "urls"; without it this is null and the adapter's first size call
        // throws.
        final ArrayList<String> urls = intent.getStringArrayListExtra("urls");
        final int currentIndex = intent.getIntExtra("currentIndex", 0);

        final RecyclerView rv = findViewById(R.id.recycler);

        LinearLayoutManager lm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        // Set before the adapter exists: the layout manager keeps it as a pending position and
        // applies it at the first layout, opening on that image, or on the first when the extra is
        // absent.
        lm.scrollToPosition(currentIndex);
        rv.setLayoutManager(lm);

        final ImageAdapter adapter = new ImageAdapter(urls);
        rv.setAdapter(adapter);

        // Snapping settles each fling on exactly one item, so the list behaves as a pager.
        final PagerSnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(rv);
    }

    private int getStatusBarHeight() {
        final Resources res = this.getResources();
        final int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");

        // A missing platform dimen gives 0, and the toolbar then gets no top margin.
        return resourceId > 0 ? res.getDimensionPixelSize(resourceId) : 0;
    }

    private void enableLayoutNoLimits() {
        // Lets the window extend under the status bar, which is why setupToolbar adds a top margin
        // of its height. With a 72 px bar, the toolbar starts 72 px down.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    private void setupToolbar() {
        final Toolbar toolbar = this.findViewById(R.id.toolbar);

        final int statusBarHeight = getStatusBarHeight();
        final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
        mlp.setMargins(0, statusBarHeight, 0, 0);

        this.setSupportActionBar(toolbar);

        final ActionBar actionBar = this.getSupportActionBar();

        if (null == actionBar) {
            return;
        }

        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_image_view);

        this.enableLayoutNoLimits();
        this.setupToolbar();

        // Sets up the image loader before any image is shown
        BigImageViewer.initialize(com.github.piasy.biv.loader.glide.GlideImageLoader.with(this));

        this.initRecyclerView();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        BigImageViewer.imageLoader().cancelAll();
    }
}
