// Stand-in for Matisse (com.zhihu.matisse.ui.MatisseActivity): the picker screen. Lists the
// device's images and/or videos from MediaStore in a grid, lets the user tick up to the allowed
// number (images and videos are not mixed) and returns their absolute paths on 完成.
package com.zhihu.matisse.ui;

import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.telteza.yushu.R;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.engine.ImageEngine;

import java.util.ArrayList;
import java.util.List;

public class MatisseActivity extends AppCompatActivity {

    private static final String TAG = "MatisseActivity";

    public static final String EXTRA_IMAGES = "matisse_images";
    public static final String EXTRA_VIDEOS = "matisse_videos";
    public static final String EXTRA_COUNTABLE = "matisse_countable";
    public static final String EXTRA_MAX_SELECTABLE = "matisse_max_selectable";
    public static final String EXTRA_MAX_IMAGE = "matisse_max_image";
    public static final String EXTRA_MAX_VIDEO = "matisse_max_video";
    public static final String EXTRA_ORIENTATION = "matisse_orientation";
    public static final String EXTRA_THUMBNAIL_SCALE = "matisse_thumbnail_scale";
    public static final String EXTRA_THEME = "matisse_theme";

    private static final int COLUMNS = 3;

    /** Loader of the thumbnails, set by SelectionCreator.forResult (it cannot go in the Intent). */
    public static ImageEngine imageEngine;

    private final List<Item> items = new ArrayList<>();
    private final List<Item> selected = new ArrayList<>();
    private boolean countable;
    private int maxSelectable;
    private int maxImage;
    private int maxVideo;
    private int thumbnailSize;
    private Drawable placeholder;
    private BaseAdapter adapter;
    private TextView done;

    private static class Item {
        final Uri uri;
        final String path;
        final boolean video;

        Item(Uri uri, String path, boolean video) {
            this.uri = uri;
            this.path = path;
            this.video = video;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        setTheme(intent.getIntExtra(EXTRA_THEME, R.style.Matisse_Dracula));
        super.onCreate(savedInstanceState);
        int orientation = intent.getIntExtra(EXTRA_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        if (orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            setRequestedOrientation(orientation);
        }
        setContentView(R.layout.matisse_activity);

        boolean images = intent.getBooleanExtra(EXTRA_IMAGES, true);
        boolean videos = intent.getBooleanExtra(EXTRA_VIDEOS, false);
        countable = intent.getBooleanExtra(EXTRA_COUNTABLE, false);
        maxSelectable = intent.getIntExtra(EXTRA_MAX_SELECTABLE, 1);
        maxImage = intent.getIntExtra(EXTRA_MAX_IMAGE, 0);
        maxVideo = intent.getIntExtra(EXTRA_MAX_VIDEO, 0);
        float scale = intent.getFloatExtra(EXTRA_THUMBNAIL_SCALE, 0.5f);
        int cellSize = getResources().getDisplayMetrics().widthPixels / COLUMNS;
        thumbnailSize = Math.max(1, (int) (cellSize * scale));
        placeholder = new ColorDrawable(getResources().getColor(R.color.matisse_dracula_placeholder));

        this.<TextView>findViewById(R.id.matisse_title)
                .setText(images && videos ? "图片和视频" : videos ? "选择视频" : "选择图片");
        findViewById(R.id.matisse_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        done = findViewById(R.id.matisse_done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelection();
            }
        });

        // Images and then videos go into one grid. Matisse itself groups media by album and lets
        // the user switch albums from a list.
        if (images) {
            query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false);
        }
        if (videos) {
            query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true);
        }
        findViewById(R.id.matisse_empty).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);

        GridView grid = findViewById(R.id.matisse_grid);
        adapter = new ItemAdapter(cellSize);
        grid.setAdapter(adapter);
        // A tap anywhere on a cell toggles its selection here. In Matisse, by default, a tap on
        // the thumbnail opens the preview screen and only the check box selects.
        grid.setOnItemClickListener((parent, view, position, id) -> toggle(items.get(position)));
        updateDone();
    }

    /** Adds the media of one MediaStore table, newest first. */
    private void query(Uri table, boolean video) {
        String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA};
        try (Cursor cursor = getContentResolver().query(table, projection, null, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            if (cursor == null) {
                return;
            }
            int idColumn = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
            int dataColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            while (cursor.moveToNext()) {
                String path = dataColumn < 0 ? null : cursor.getString(dataColumn);
                if (path == null || path.isEmpty()) {
                    continue;
                }
                long id = idColumn < 0 ? 0 : cursor.getLong(idColumn);
                items.add(new Item(ContentUris.withAppendedId(table, id), path, video));
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "query " + table + " failed", e);
        }
    }

    private void toggle(Item item) {
        if (!selected.remove(item)) {
            if (!selected.isEmpty() && selected.get(0).video != item.video) {
                Toast.makeText(this, "不能同时选择图片和视频", Toast.LENGTH_SHORT).show();
                return;
            }
            int limit = maxImage > 0 || maxVideo > 0 ? (item.video ? maxVideo : maxImage) : maxSelectable;
            if (limit <= 0) {
                Toast.makeText(this, item.video ? "不能选择视频" : "不能选择图片", Toast.LENGTH_SHORT).show();
                return;
            }
            if (limit == 1) {
                selected.clear();
            } else if (selected.size() >= limit) {
                Toast.makeText(this, "最多只能选择" + limit + "个", Toast.LENGTH_SHORT).show();
                return;
            }
            selected.add(item);
        }
        adapter.notifyDataSetChanged();
        updateDone();
    }

    private void updateDone() {
        done.setEnabled(!selected.isEmpty());
        done.setText(selected.isEmpty() ? "完成" : "完成(" + selected.size() + ")");
    }

    private void returnSelection() {
        if (selected.isEmpty()) {
            return;
        }
        ArrayList<String> paths = new ArrayList<>();
        for (Item item : selected) {
            paths.add(item.path);
        }
        Intent data = new Intent();
        // Only the path list is returned here. Matisse also puts the selected content URIs under
        // its EXTRA_RESULT_SELECTION extra, which Matisse.obtainResult reads.
        data.putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH, paths);
        setResult(RESULT_OK, data);
        finish();
    }

    private class ItemAdapter extends BaseAdapter {
        private final int cellSize;

        ItemAdapter(int cellSize) {
            this.cellSize = cellSize;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.matisse_item, parent, false);
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellSize));
            }
            Item item = items.get(position);
            ImageView thumb = view.findViewById(R.id.matisse_thumb);
            TextView check = view.findViewById(R.id.matisse_check);
            view.findViewById(R.id.matisse_video).setVisibility(item.video ? View.VISIBLE : View.GONE);
            int index = selected.indexOf(item);
            if (index >= 0) {
                check.setText(countable ? String.valueOf(index + 1) : "✓");
                check.setBackgroundColor(getResources().getColor(R.color.matisse_dracula_accent));
            } else {
                check.setText("");
                check.setBackgroundColor(0x66000000);
            }
            // With no engine set, each cell keeps the plain placeholder. Matisse itself falls back
            // to its Glide-based engine when none is given.
            if (imageEngine != null) {
                imageEngine.loadThumbnail(MatisseActivity.this, thumbnailSize, placeholder, thumb, item.uri);
            } else {
                thumb.setImageDrawable(placeholder);
            }
            return view;
        }
    }
}
