/*
 * Shows the signed-in account's profile summary and routes taps to account details, an update
 * check, and the service and privacy pages. Views are bound and click listeners registered once in
 * onCreateView. onStart then fills the views from AppConfig.getAccount() each time the fragment
 * starts. onClick dispatches by view ID.
 */
package com.telteza.yushu.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.telteza.yushu.AccountInfoActivity;
import com.telteza.yushu.R;
import com.telteza.yushu.config.AppConfig;
import com.telteza.yushu.database.Account;
import com.telteza.yushu.service.WebActivity;
import com.telteza.yushu.xupdate.XUpdateServiceParser;
import com.xuexiang.xupdate.XUpdate;

public class AccountsFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "AccountsFragment";

    private View accountInfo;
    private View updateVersion;
    private TextView service;
    private TextView privacy;

    private ImageView avatar;
    private TextView penName;
    private TextView linoNo;
    private TextView university;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_accounts, container, false);

        accountInfo = view.findViewById(R.id.account_info);
        avatar = view.findViewById(R.id.head_avatar);
        penName = view.findViewById(R.id.pen_name);
        linoNo = view.findViewById(R.id.lino_no);
        university = view.findViewById(R.id.school_name);
        updateVersion = view.findViewById(R.id.update_version);
        service = view.findViewById(R.id.service);
        privacy = view.findViewById(R.id.privacy);

        // The fragment itself handles all four clicks, so onClick needs a case for each of these
        // IDs.
        accountInfo.setOnClickListener(this);
        updateVersion.setOnClickListener(this);
        service.setOnClickListener(this);
        privacy.setOnClickListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshed in onStart rather than onCreateView, so returning from another screen re-reads
        // the current account.
        Account account = AppConfig.getAccount();
        if (account != null) {
            penName.setText(account.getPenName());
            linoNo.setText("灵诺号: " + account.getLinoNo());
            university.setText("学校: " + account.getUniversity());
            // CenterCrop runs before the 25-pixel rounded corners, so the corners are cut from the
            // already cropped image.
            RoundedCorners roundedCorners = new RoundedCorners(25);
            // Both caches are bypassed so that an avatar replaced at the same server path is
            // downloaded again instead of being shown stale.
            RequestOptions options = new RequestOptions().transforms(new CenterCrop(), roundedCorners)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true);
            Glide
                    .with(this)
                    .load("http://api.app.example" + account.getAvatar())
                    .apply(options)
                    .into(avatar);
        } else {
            // With no account loaded, the labels keep their prefixes but show empty values, and
            // the name slot shows a network-error notice.
            penName.setText("网络异常...");
            linoNo.setText("灵诺号: ");
            university.setText("学校: ");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.account_info:
                startActivity(new Intent(getActivity(), AccountInfoActivity.class));
                break;
            case R.id.update_version:
                checkVersion();
                break;
            case R.id.service:
                // Passes the page address to WebActivity under the "url" extra.
                Intent service = new Intent(getActivity(), WebActivity.class);
                service.putExtra("url", "http://web.app.example/agreement/service.html");
                startActivity(service);
                break;
            case R.id.privacy:
                Intent privacy = new Intent(getActivity(), WebActivity.class);
                privacy.putExtra("url", "http://web.app.example/agreement/privacy.html");
                startActivity(privacy);
                break;
            default:
                break;
        }
    }

    private void checkVersion() {
        // XUpdate fetches version data from this endpoint and hands the response to
        // XUpdateServiceParser.
        XUpdate.newBuild(getContext())
                .updateUrl("http://api.app.example/version")
                .updateParser(new XUpdateServiceParser())
                .update();
    }
}
