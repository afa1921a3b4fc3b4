/*
 * Builds three lists from resource string arrays and binds them to views in the layout. Category
 * names go to one RecyclerView, and image paths with pathurl in front go both to a second
 * RecyclerView and to a ListView of cards. The same ImageStatus objects are handed to the image
 * list and to the card adapter.
 */
package elnobex.status.ssw;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import elnobex.status.ssw.adapter.ImageCardAdapter;
import elnobex.status.ssw.adapter.ImageStatus;
import elnobex.status.ssw.adapter.ListAdapter1;
import elnobex.status.ssw.adapter.ListAdapter2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the category list, the image list and the image cards, all read from resources.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Joined to each image path by plain concatenation, with no separator added, so an entry
        // img/a1.jpg becomes pathurl followed directly by img/a1.jpg.
        String pathurl = getString(R.string.pathurl);

        ArrayList<HashMap<String, String>> catlist = new ArrayList<>();
        for (String name : getResources().getStringArray(R.array.categories)) {
            HashMap<String, String> map = new HashMap<>();
            // Each category is a one-entry map under the key name; ListAdapter1 also gets pathurl
            // so it can build the category image URL.
            map.put("name", name);
            catlist.add(map);
        }
        ArrayList<ImageStatus> spots = new ArrayList<>();
        for (String path : getResources().getStringArray(R.array.images)) {
            spots.add(new ImageStatus(pathurl + path));
        }

        RecyclerView categories = findViewById(R.id.categories);
        categories.setLayoutManager(new LinearLayoutManager(this));
        categories.setAdapter(new ListAdapter1(this, catlist, pathurl));

        RecyclerView images = findViewById(R.id.images);
        images.setLayoutManager(new LinearLayoutManager(this));
        images.setAdapter(new ListAdapter2(this, spots));

        // The activity fills both constructor parameters.
        ImageCardAdapter cardAdapter = new ImageCardAdapter(this, this);
        cardAdapter.addAll(spots);
        ((ListView) findViewById(R.id.cards)).setAdapter(cardAdapter);
    }
}
