/*
 * Builds the main settings page in code. It has a heading, two rows that switch MainActivity to
 * pages 3 and 4, and text fields for a proxy and a DoH address with a save button. Saving stores
 * both values in NetConfig first and then applies them to the shared OkHttp client. If applying
 * fails, the stored values remain and the error message is shown.
 */
package com.rensanix.android.tv.ui.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.github.catvod.bean.Doh;
import com.github.catvod.net.OkHttp;
import com.google.gson.JsonObject;
import com.rensanix.android.tv.R;
import com.rensanix.android.tv.ui.activity.MainActivity;
import com.rensanix.android.tv.ui.base.BaseFragment;

import unnamed.Dimens;
import unnamed.NetConfig;
import unnamed.NotificationHelper;

/** Rows to the player and custom pages, and the proxy and DoH of the shared OkHttp client. */
public class SettingFragment extends BaseFragment {

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    /**
     * SettingCustomFragment and SettingPlayerFragment also use this for their headings, so style
     * changes here reach both pages.
     */
    static TextView row(Context context, String text) {
        TextView row = new TextView(context);
        row.setText(text);
        row.setTextColor(context.getColor(R.color.white));
        row.setTextSize(16);
        row.setPadding(Dimens.dp(16), Dimens.dp(14), Dimens.dp(16), Dimens.dp(14));
        return row;
    }

    @Override
    protected ViewBinding getBinding(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(row(context, "设置"));
        TextView player = row(context, "播放设置 >");
        // The cast requires the host to be a MainActivity; 3 and 4 are its page indexes for these
        // two rows.
        player.setOnClickListener(v -> ((MainActivity) requireActivity()).change(3));
        root.addView(player);
        TextView custom = row(context, "自定义设置 >");
        custom.setOnClickListener(v -> ((MainActivity) requireActivity()).change(4));
        root.addView(custom);
        EditText proxy = new EditText(context);
        proxy.setHint("代理，如 http://127.0.0.1:1080");
        proxy.setText(NetConfig.getProxy());
        root.addView(proxy);
        EditText doh = new EditText(context);
        doh.setHint("DoH 地址，如 https://dns.example/dns-query");
        // The stored DoH value is a JSON object, and only its url field is shown for editing.
        doh.setText(Doh.objectFrom(NetConfig.getDoh()).getUrl());
        root.addView(doh);
        Button save = new Button(context);
        save.setText("保存");
        save.setOnClickListener(v -> {
            JsonObject json = new JsonObject();
            // Wraps the typed address as an object with a url property, the same JSON form that
            // Doh.objectFrom reads back.
            json.addProperty("url", doh.getText().toString().trim());
            NetConfig.setProxy(proxy.getText().toString().trim());
            NetConfig.setDoh(json.toString());
            try {
                // Values are read back from NetConfig rather than from the fields, so the client
                // gets exactly what was stored.
                OkHttp.get().setProxy(NetConfig.getProxy());
                OkHttp.get().setDoh(Doh.objectFrom(NetConfig.getDoh()));
                NotificationHelper.show("已保存");
            } catch (Exception e) {
                NotificationHelper.show("设置无效: " + e.getMessage());
            }
        });
        root.addView(save);
        return () -> root;
    }
}
