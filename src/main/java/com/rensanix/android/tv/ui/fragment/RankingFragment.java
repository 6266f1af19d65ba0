/*
 * Loads a ranking list over HTTP on a background thread and shows it as a grid of VodItem cells
 * under a title. The host comes from the Hawk key rank_url, falling back to DEFAULT_RANK_URL; the
 * request path and Referer are fixed. Each entry in the response's data array becomes a VodItem,
 * and a tap opens CollectActivity with that title. Results reach the views through App.post, and
 * only while the fragment is still added.
 */
package com.rensanix.android.tv.ui.fragment;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.orhanobut.hawk.Hawk;
import com.rensanix.android.tv.App;
import com.rensanix.android.tv.Product;
import com.rensanix.android.tv.R;
import com.rensanix.android.tv.ui.activity.CollectActivity;
import com.rensanix.android.tv.ui.adapter.VodAdapter;
import com.rensanix.android.tv.ui.base.BaseFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Headers;
import okhttp3.Response;

import unnamed.DeviceProfile;
import unnamed.Dimens;
import unnamed.HttpRequests;
import unnamed.VodItem;

/** The ranking list of the ranking host (Hawk rank_url); a tap searches that title. */
public class RankingFragment extends BaseFragment {

    /**
     * Ends with a slash because initView appends the path directly, so any stored rank_url needs
     * the same trailing slash.
     */
    public static final String DEFAULT_RANK_URL = "https://api.web.360kan.com/v1/";

    private TextView mTitle;
    private VodAdapter mAdapter;

    @Override
    protected ViewBinding getBinding(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        mTitle = new TextView(inflater.getContext());
        mTitle.setTextColor(inflater.getContext().getColor(R.color.white));
        mTitle.setTextSize(18);
        mTitle.setPadding(Dimens.dp(16), Dimens.dp(8), Dimens.dp(16), Dimens.dp(8));
        mTitle.setText("排行榜");
        root.addView(mTitle);
        RecyclerView list = new RecyclerView(inflater.getContext());
        int type = DeviceProfile.getLayoutType();
        // The column count and the cell size passed to the adapter are both chosen by Product from
        // the same device layout type.
        list.setLayoutManager(new GridLayoutManager(inflater.getContext(), Product.getColumn(inflater.getContext(), type)));
        mAdapter = new VodAdapter(new VodAdapter.OnClickListener() {
            @Override
            public void onItemClick(VodItem item) {
                CollectActivity.start(requireActivity(), item.getTitle());
            }

            @Override
            public boolean onLongClick(VodItem item) {
                return false;
            }
        }, type, Product.getSpec(inflater.getContext(), type));
        list.setAdapter(mAdapter);
        root.addView(list);
        // getRoot is ViewBinding's only method, so a lambda returning the built root serves as the
        // binding.
        return () -> root;
    }

    @Override
    protected void initView() {
        // With no stored value, the request goes to the default host followed by rank?cat=1.
        String url = Hawk.get("rank_url", DEFAULT_RANK_URL) + "rank?cat=1";
        App.execute(() -> {
            List<VodItem> items = new ArrayList<>();
            // try-with-resources closes the response even when reading or parsing throws.
            try (Response response = HttpRequests.newCall(url, Headers.of("Referer", "https://www.360kan.com/rank/generals")).execute()) {
                JSONArray data = new JSONObject(response.body().string()).getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject object = data.getJSONObject(i);
                    VodItem item = new VodItem();
                    // A missing field yields an empty string instead of an exception, so one
                    // incomplete entry does not end the loop.
                    item.setId(object.optString("ent_id", ""));
                    item.setTitle(object.optString("title", ""));
                    item.setCover(object.optString("cover", ""));
                    item.setRemark(object.optString("comment", ""));
                    items.add(item);
                }
            } catch (Exception ignored) {
            }
            App.post(() -> {
                // The request can finish after the fragment is gone, and this check keeps the
                // callback from touching a detached page's views.
                if (!isAdded()) return;
                mTitle.setText(items.isEmpty() ? "排行榜加载失败" : "排行榜");
                mAdapter.clear();
                mAdapter.addAll(items);
                mAdapter.notifyDataSetChanged();
            });
        });
    }
}
