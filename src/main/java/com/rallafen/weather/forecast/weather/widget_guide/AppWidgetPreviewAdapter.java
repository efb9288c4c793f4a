/*
 * Supplies the grid of widget previews. Each row shows a preview's name, its widget image and its
 * background image, and a tap on the card calls back to the listener. The list and the listener
 * come from the constructor and are read on every bind, so the list must not change without
 * notifying the adapter. Images load through Glide, and any exception raised while building or
 * starting a request is logged rather than thrown, so it does not break the bind.
 */
package com.rallafen.weather.forecast.weather.widget_guide;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.rallafen.weather.forecast.weather.base.WidgetViewHolder;
import com.realtimeforecast.weather.R;
import com.utility.DebugLog;

import com.bumptech.glide.Priority;

import java.util.List;

public class AppWidgetPreviewAdapter extends RecyclerView.Adapter<WidgetViewHolder> {
    private Context context;
    /**
     * The list is held by reference, not copied. Item count and binds read it directly.
     */
    private List<WidgetPreviewItem> previews;
    private PreviewClickListener listener;

    public AppWidgetPreviewAdapter(Context context, List<WidgetPreviewItem> previews, PreviewClickListener listener) {
        this.context = context;
        this.previews = previews;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(WidgetViewHolder holder, int position) {
        holder.bind(position);
    }

    /**
     * The same resource doubles as the placeholder, so it shows at once while Glide decodes it.
     * dontAnimate stops a fade between the two.
     */
    public void loadPreview(Context context, int resource, ImageView imageView) {
        try {
            com.bumptech.glide.RequestBuilder<?> request = com.bumptech.glide.Glide.with(context).load(resource);
            request.dontAnimate();
            request.placeholder(resource);
            request.priority(Priority.IMMEDIATE);
            request.into(imageView);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public WidgetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the adapter's stored context and attachToRoot false, because RecyclerView
        // adds the view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.itm_a_widgets, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return previews.size();
    }

    public interface PreviewClickListener {
        void onPreviewClick();
    }

    public class ViewHolder extends WidgetViewHolder {
        @BindView(R.id.rtimecard_view)
        CardView cardView;
        @BindView(R.id.rtimeiv_background_preview)
        AppCompatImageView ivBackgroundPreview;
        @BindView(R.id.rtimeiv_widget_preview)
        AppCompatImageView ivWidgetPreview;
        @BindView(R.id.rtimetv_widget_name)
        TextView tvWidgetName;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        @Override
        protected void clear() {
            // Nothing to reset for this holder
        }

        @Override
        public void bind(int position) {
            super.bind(position);
            WidgetPreviewItem preview = previews.get(position);
            tvWidgetName.setText(preview.name);
            loadPreview(context, preview.previewRes, ivWidgetPreview);
            loadPreview(context, preview.backgroundRes, ivBackgroundPreview);
            // A fresh listener is set on each bind. It checks for null at click time because the
            // adapter may have been given no listener.
            cardView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onPreviewClick();
                }
            });
        }
    }
}
