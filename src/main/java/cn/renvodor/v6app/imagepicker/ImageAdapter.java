/*
 * Pages a list of image URLs through zoomable BigImageView items. Each holder keeps the URL it was
 * bound to. When an item leaves the window, its decoded image is recycled to free memory. When it
 * comes back, hasNoImage detects that, and the image is shown again from the stored URL. All
 * holders share one Glide-based view factory.
 */
package cn.renvodor.v6app.imagepicker;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.jxjtjt.jtApp.R;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.github.piasy.biv.indicator.progresspie.ProgressPieIndicator;
import com.github.piasy.biv.view.BigImageView;
import com.github.piasy.biv.view.GlideImageViewFactory;
import com.github.piasy.biv.view.ImageViewFactory;

import java.util.List;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {
    private final List<String> urls;

    private final ImageViewFactory imageViewFactory = new GlideImageViewFactory();

    @Override
    public void onViewAttachedToWindow(@NonNull ImageViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // True after recycleImage ran on detach, so a reattached page reloads, while a page that
        // kept its image is left alone.
        if (holder.hasNoImage()) {
            holder.reloadImage();
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull ImageViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.recycleImage();
    }

    /**
     * The list is kept by reference, not copied. getItemCount and onBindViewHolder read it on each
     * call, so it must not be null.
     */
    public ImageAdapter(List<String> urls) {
        this.urls = urls;
    }

    @Override
    public int getItemCount() {
        return this.urls.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ImageAdapter.ImageViewHolder holder, int position) {
        holder.bindUrl(this.urls.get(position));
    }

    @NonNull
    @Override
    public ImageAdapter.ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view itself; the parent is
        // still passed so the item's layout params are resolved against it.
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recycler_view, parent, false);

        return new ImageAdapter.ImageViewHolder(itemView);
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {
        private BigImageView imageView;
        private String imageUrl;

        ImageViewHolder(View itemView) {
            super(itemView);

            this.imageView = itemView.findViewById(R.id.itemImage);
            this.imageView.setProgressIndicator(new ProgressPieIndicator());
            this.imageView.setTapToRetry(true);
            this.imageView.setImageViewFactory(imageViewFactory);
        }

        void bindUrl(String imageUrl) {
            this.imageUrl = imageUrl;

            this.imageView.showImage(Uri.parse(imageUrl));
        }

        void recycleImage() {
            SubsamplingScaleImageView ssiv = this.imageView.getSSIV();
            if (null != ssiv) {
                ssiv.recycle();
            }
        }

        boolean hasNoImage() {
            SubsamplingScaleImageView ssiv = this.imageView.getSSIV();
            // A missing SSIV counts as empty, as does one whose bitmap was recycled.
            return null == ssiv || !ssiv.hasImage();
        }

        void reloadImage() {
            this.imageView.showImage(Uri.parse(this.imageUrl));
        }
    }
}
