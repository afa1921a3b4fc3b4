/*
 * Shows one RecyclerView row per ImageStatus, loading its url into an image view with Glide. A
 * progress bar is shown at each bind and hidden by whichever Glide callback fires, on success or
 * on failure. The list is held by reference, so its size at each getItemCount call sets the row
 * count.
 */
package elnobex.status.ssw.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import elnobex.status.ssw.R;

import java.util.List;

public class ListAdapter2 extends RecyclerView.Adapter<ListAdapter2.Myviewholder> {

    List<ImageStatus> spots;
    Context context;


    public ListAdapter2(Context context, List<ImageStatus> spots) {
        this.context = context;
        this.spots = spots;

    }

    public class Myviewholder extends RecyclerView.ViewHolder {
        public ImageView img;
        public ProgressBar progressBar;


        public Myviewholder(View itemView) {
            super(itemView);

            img = itemView.findViewById(R.id.img);
            progressBar = itemView.findViewById(R.id.progressBar);

        }
    }


    @Override
    public Myviewholder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_view_text2, parent, false);

        return new Myviewholder(itemView);
    }

    @Override
    public void onBindViewHolder(final Myviewholder holder, int position) {
        try {
            String url2 = spots.get(position).url;
            // Made visible again at each bind, because a recycled row may have hidden it on an
            // earlier load.
            holder.progressBar.setVisibility(View.VISIBLE);
            Glide.with(context)
                    .load(url2).listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            holder.progressBar.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            holder.progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(holder.img);




        } catch (Exception e) {
        }
    }

    @Override
    public int getItemCount() {
        return spots.size();
    }


}
