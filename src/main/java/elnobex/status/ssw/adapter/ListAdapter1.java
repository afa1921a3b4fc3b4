/*
 * Binds a list of category maps to RecyclerView rows. Each row shows the map's "name" value as
 * text, and a thumbnail that Glide loads from a url built from pathurl and that same name.
 */
package elnobex.status.ssw.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import elnobex.status.ssw.R;
import elnobex.status.ssw.TextViewWithFont;

import java.util.ArrayList;
import java.util.HashMap;

public class ListAdapter1 extends RecyclerView.Adapter<ListAdapter1.Myviewholder> {

    /**
     * Each map needs a "name" key, since both the label and the image url come from it.
     */
    ArrayList<HashMap<String, String>> catlist;
    Context context;
    /**
     * Base address the category image path is appended to as plain text, so it has to end with a
     * separator.
     */
    String pathurl;


    public ListAdapter1(Context context, ArrayList<HashMap<String, String>> catlist, String pathurl) {
        this.context = context;
        this.catlist = catlist;
        this.pathurl = pathurl;

    }

    public class Myviewholder extends RecyclerView.ViewHolder {
        public TextViewWithFont text;
        public ImageView img;


        public Myviewholder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.text);
            img = itemView.findViewById(R.id.img);

        }
    }


    @Override
    public Myviewholder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_view_text1, parent, false);

        return new Myviewholder(itemView);
    }

    @Override
    public void onBindViewHolder(Myviewholder holder, final int position) {
        // Any exception while binding, such as a missing map, is swallowed and the row is left as
        // it was.
        try {
            // The row's label is its category name.
            holder.text.setText(catlist.get(position).get("name"));

            String url2 = pathurl + "1cat_img/" + catlist.get(position).get("name") + ".jpg";

             Glide.with(context)
                    .load(url2)
                    .into(holder.img);


        } catch (Exception e) {
        }
    }

    @Override
    public int getItemCount() {
        // The adapter keeps the list given to the constructor, so later changes to it appear only
        // after a notify call.
        return catlist.size();
    }


}
