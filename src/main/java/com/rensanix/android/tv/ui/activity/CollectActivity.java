/*
 * Shows the search for a keyword as a title and a cover grid built in code. The column count and
 * cover size come from Product for the device's layout type. The site view model runs the search,
 * and each result it posts replaces the grid's contents and sets the title to found or not found.
 * Tapping a cover opens its video page with the site key, id, title and cover; long press is left
 * unhandled.
 */
package com.rensanix.android.tv.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rensanix.android.tv.Product;
import com.rensanix.android.tv.R;
import com.rensanix.android.tv.ui.adapter.VodAdapter;

import unnamed.DeviceProfile;
import unnamed.Dimens;
import unnamed.SiteViewModel;
import unnamed.VodItem;

/** Searches every site for the keyword; a result opens its video page. */
public class CollectActivity extends AppCompatActivity {

    public static void start(Activity activity, String keyword) {
        // The keyword travels in the keyword extra, which onCreate() reads back.
        activity.startActivity(new Intent(activity, CollectActivity.class).putExtra("keyword", keyword));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String keyword = getIntent().getStringExtra("keyword");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setTextColor(getColor(R.color.white));
        title.setTextSize(18);
        title.setPadding(Dimens.dp(16), Dimens.dp(8), Dimens.dp(16), Dimens.dp(8));
        title.setText("正在搜索: " + keyword);
        root.addView(title);
        RecyclerView list = new RecyclerView(this);
        // One layout type feeds both the column count and the cover size so covers fit the grid,
        // for example 3 columns on a phone, or 8 on a 1280dp wide screen.
        int type = DeviceProfile.getLayoutType();
        list.setLayoutManager(new GridLayoutManager(this, Product.getColumn(this, type)));
        VodAdapter adapter = new VodAdapter(new VodAdapter.OnClickListener() {
            @Override
            public void onItemClick(VodItem item) {
                VideoActivity.start(CollectActivity.this, item.getSite().getKey(), item.getId(), item.getTitle(), item.getCover());
            }

            @Override
            public boolean onLongClick(VodItem item) {
                // Returning false leaves the long press unconsumed.
                return false;
            }
        }, type, Product.getSpec(this, type));
        list.setAdapter(adapter);
        root.addView(list);
        setContentView(root);
        SiteViewModel model = new ViewModelProvider(this).get(SiteViewModel.class);
        model.liveData.observe(this, result -> {
            // Replaces the "searching" text set above once a result arrives.
            title.setText(result.getList().isEmpty() ? "没有找到: " + keyword : "搜索: " + keyword);
            // Each result replaces the list rather than appending, so a repeated post shows no
            // duplicates.
            adapter.clear();
            adapter.addAll(result.getList());
            adapter.notifyDataSetChanged();
        });
        // Started last, after the observer is attached.
        model.search(keyword);
    }
}
