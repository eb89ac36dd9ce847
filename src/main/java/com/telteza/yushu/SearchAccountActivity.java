/*
 * Turns typed text into a person or group lookup. A TextWatcher shows both the find-person and
 * find-group rows for all-digit input, only the group row for any other non-empty text, and
 * neither row when the field is empty. Tapping a row opens PersonalInfoActivity or
 * GroupInfoActivity with the text as "opposite_id" and layout type 1, then closes the search
 * screen.
 */
package com.telteza.yushu;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SearchAccountActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText searchText;

    private TextView finishBtn;
    private View searchFriend;
    private View searchGroup;
    private TextView friendId;
    private TextView groupId;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_account);

        // 状态栏使用深色图标
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        searchText = findViewById(R.id.edit_text_search);

        finishBtn = findViewById(R.id.finish_btn);
        friendId = findViewById(R.id.friends_id);
        groupId = findViewById(R.id.group_id);
        searchFriend = findViewById(R.id.search_friend);
        searchGroup = findViewById(R.id.search_group);

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads the field itself rather than the Editable argument; both hold the same
                // text after the change.
                String keyword = searchText.getText().toString();
                // Clearing the field hides both rows, so a stale keyword cannot be tapped.
                if (keyword.equals("")) {
                    searchFriend.setVisibility(View.GONE);
                    searchGroup.setVisibility(View.GONE);
                } else {
                    // matches tests the whole string against ASCII digits only. For example,
                    // "12345" shows both rows, while "ab12" or "１２" shows only the group row.
                    if (keyword.matches("[0-9]*")) { // 判断是否全是数字
                        searchFriend.setVisibility(View.VISIBLE);
                        searchGroup.setVisibility(View.VISIBLE);
                        friendId.setText("找人: " + keyword);
                        groupId.setText("找群: " + keyword);
                    } else {
                        searchFriend.setVisibility(View.GONE);
                        searchGroup.setVisibility(View.VISIBLE);
                        groupId.setText("找群: " + keyword);
                    }
                }
            }
        });

        finishBtn.setOnClickListener(this);
        searchFriend.setOnClickListener(this);
        searchGroup.setOnClickListener(this);

    }

    /**
     * 处理 Button 的点击事件
     */
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.finish_btn:
                finish();
                break;
            case R.id.search_friend:
                intent = new Intent(SearchAccountActivity.this, PersonalInfoActivity.class);
                // The raw text is passed untrimmed. Layout type 1 offers the add button unless the
                // number is already a stored friend.
                intent.putExtra("opposite_id", searchText.getText().toString());
                intent.putExtra("layout_type", 1);
                startActivity(intent);
                // Finishing means Back from the profile or group page skips past the search
                // screen.
                finish();
                break;
            case R.id.search_group:
                intent = new Intent(SearchAccountActivity.this, GroupInfoActivity.class);
                intent.putExtra("opposite_id", searchText.getText().toString());
                // Group lookups use the same extra keys and add layout as person lookups.
                intent.putExtra("layout_type", 1);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }


}
