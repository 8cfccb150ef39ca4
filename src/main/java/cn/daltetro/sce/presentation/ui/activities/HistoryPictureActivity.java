/*
 * Local photo album for ClientApp's current serial number: it lists saved pictures in a
 * three-column grid, shows one enlarged, and shares or deletes them. onStart runs
 * GetAllFilesInteractorImpl for picture files, and onFilesRetrieved flattens the grouped result
 * into mFiles and refreshes the adapter. The screen's mode lives in flags read and written by the
 * menu and click handlers: isEdit shows the edit bar, isChoose means select-all, and isBigPicture
 * means the enlarged view is up, with path naming its file. Taps and ticks arrive through
 * onPictureClicked and setPictureStatus, and after every deletion the list is reloaded from
 * storage.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.daltetro.common.utils.LocalStorageDirectory;
import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.domain.interactors.GetAllFilesInteractor;
import cn.daltetro.sce.domain.interactors.impl.GetAllFilesInteractorImpl;
import cn.daltetro.sce.presentation.model.PictureStatus;
import cn.daltetro.sce.presentation.presenters.GalleryPresenter;
import cn.daltetro.sce.presentation.ui.adapters.HistoryPictureAdapter;
import cn.daltetro.sce.presentation.ui.adapters.PanelPagerAdapter;
import cn.daltetro.sce.presentation.ui.customviews.CustomGridLayoutManager;
import cn.daltetro.sce.presentation.ui.customviews.RotateTransformation;
import cn.daltetro.sce.presentation.ui.customviews.ToolBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地相册
 */
public class HistoryPictureActivity extends BaseActivity implements GetAllFilesInteractor.Callback, GalleryPresenter.View {
    private RelativeLayout mRlEdit;
    private TextView mCheckAll;
    private ImageView mDelete;
    /**
     * Kept from onCreateOptionsMenu; every handler that calls findItem on it assumes the menu has
     * already been created.
     */
    private Menu mMenu;
    private boolean isEdit;
    private boolean isBigPicture;
    private ImageView mBigView;
    private String path;
    /**
     * True while select-all is on; the delete button then removes every file in mFiles rather than
     * only the ticked ones.
     */
    private boolean isChoose;
    /**
     * Flattened list of every picture from the last load, rebuilt on each onFilesRetrieved.
     */
    private List<PictureStatus> mFiles;
    /**
     * Latest tick state reported through setPictureStatus; the delete-selected path reads it.
     */
    private List<PictureStatus> mStatus;
    RecyclerView pictureList;
    HistoryPictureAdapter historyPictureAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_history_picture);
        ToolBar bar = (ToolBar) findViewById(R.id.picture_title);
        bar.setTitle(getResources().getStringArray(R.array.operation_acti_panel_one)[PanelPagerAdapter.INDEX_HISTORY_PHOTOS]);
        bar.setNavigationIcon(R.drawable.ic_back_arrow);
        setSupportActionBar(bar);
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toolbar back first leaves the enlarged picture, restoring the grid's menu state;
                // only from the grid does it leave the screen.
                if (isBigPicture) {
                    isBigPicture = false;
                    mMenu.findItem(R.id.menu_item_share).setVisible(false);
                    mMenu.findItem(R.id.menu_item_delete).setTitle("编辑");
                    supportInvalidateOptionsMenu();
                    mBigView.setVisibility(View.GONE);
                    pictureList.setVisibility(View.VISIBLE);
                } else {
                    onBackPressed();
                }
            }
        });
        mRlEdit = (RelativeLayout) findViewById(R.id.ll_edit);
        mBigView = (ImageView) findViewById(R.id.iv_big_picture);
        mCheckAll = (TextView) findViewById(R.id.tv_check_all);
        mDelete = (ImageView) findViewById(R.id.tv_delete);
        pictureList = (RecyclerView) findViewById(R.id.history_picture_list);
        historyPictureAdapter = new HistoryPictureAdapter(HistoryPictureActivity.this, this);
        pictureList.setAdapter(historyPictureAdapter);
        mCheckAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles select-all and passes it to the adapter with the current edit state; the
                // label swaps between 全选 and 反选.
                if (isChoose) {
                    isChoose = false;
                    historyPictureAdapter.update(mFiles, isEdit, isChoose, 0);
                    mCheckAll.setText("全选");
                } else {
                    isChoose = true;
                    historyPictureAdapter.update(mFiles, isEdit, isChoose, 0);
                    mCheckAll.setText("反选");
                }
            }
        });
        mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With select-all on, every file in mFiles is deleted; otherwise only those ticked
                // in mStatus are deleted.
                if (isChoose) {
                    confirmDeleteAllPicture();
                } else {
                    confirmToDeletePicture();
                }
            }
        });

        ClientApp.getInstance().addActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloading in onStart picks up pictures added or removed while the screen was hidden.
        getAllPictures();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with the onPause call so the analytics session covers exactly the time this screen
        // is in front.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


    /**
     * Rebuilt on every supportInvalidateOptionsMenu, so the delete item's title follows isEdit and
     * share is hidden again each time.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.mMenu = menu;
        getMenuInflater().inflate(R.menu.fragment_gallery, menu);
        if (isEdit) {
            menu.findItem(R.id.menu_item_delete).setTitle("取消");
        }else {
            menu.findItem(R.id.menu_item_delete).setTitle("编辑");
        }
        menu.findItem(R.id.menu_item_share).setVisible(false);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_delete:
                // In the enlarged view, this item deletes the shown file after confirmation,
                // returns to the grid and reloads. In the grid, it toggles edit mode and clears
                // ticks by passing false for select-all.
                if (isBigPicture) {
                    showConfirmDialog(R.string.common_confirm_dialog_title, R.string.operation_acti_confirm_delete_this_picture, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            File file = new File(path);
                            file.delete();
                            dismissDialog();
                            isBigPicture = false;
                            mMenu.findItem(R.id.menu_item_share).setVisible(false);
                            mMenu.findItem(R.id.menu_item_delete).setTitle("编辑");
                            supportInvalidateOptionsMenu();
                            mBigView.setVisibility(View.GONE);
                            pictureList.setVisibility(View.VISIBLE);
                            getAllPictures();
                        }
                    });
                } else {
                    if (isEdit) {
                        isEdit = false;
                        mRlEdit.setVisibility(View.GONE);
                    }else {
                        isEdit = true;
                        mRlEdit.setVisibility(View.VISIBLE);
                    }
                    historyPictureAdapter.update(mFiles, isEdit, false, 0);
                    supportInvalidateOptionsMenu();
                }
                break;
            case R.id.menu_item_share:
                normalShare();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void getAllPictures() {
        // Results come back through onFilesRetrieved, since this activity is passed as the
        // interactor's callback.
        new GetAllFilesInteractorImpl(ClientApp.getInstance().getCurrentSN(), LocalStorageDirectory.FileType.PICTURE, this).execute();
    }

    @Override
    public void showPicturesAll(List<List<PictureStatus>> files) {

    }

    @Override
    public void onPictureClicked(int row, int position, final String path) {
        this.path = path;
        isBigPicture = true;
        mMenu.findItem(R.id.menu_item_share).setVisible(true);
        mMenu.findItem(R.id.menu_item_delete).setIcon(R.drawable.ic_trash_can);
        pictureList.setVisibility(View.GONE);
        mBigView.setVisibility(View.VISIBLE);
        Glide.with(this)
                .load(path)
                .centerCrop()
                .transform(new BitmapTransformation[]{new RotateTransformation(HistoryPictureActivity.this, 90f)})
                .crossFade()
                .into(mBigView);
        mBigView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isBigPicture = false;
                mMenu.findItem(R.id.menu_item_share).setVisible(false);
                mMenu.findItem(R.id.menu_item_delete).setTitle("编辑");
                supportInvalidateOptionsMenu();
                mBigView.setVisibility(View.GONE);
                pictureList.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void setPictureStatus(List<PictureStatus> status, int checkAll, int page) {
        this.mStatus = status;
        // A picture unticked after "全选" ends the select-all, so only the chosen are deleted.
        for (PictureStatus picture : status) {
            // Example: with select-all on and three reported items, one of them unticked, the AND
            // goes true, true, false. isChoose then ends false and stays false for later items,
            // while an empty list leaves it unchanged.
            isChoose &= picture.isChoose();
        }
        if (!isChoose) {
            Log.e("setPictureStatus", "select-all ended");
            mCheckAll.setText("全选");
        }
    }

    @Override
    public void onFilesRetrieved(List<List<PictureStatus>> files) {
        mFiles = new ArrayList<>();
        // Groups are concatenated in order, e.g. groups of 4 and 2 give six entries, and that
        // count goes to the three-column layout manager.
        for (List<PictureStatus> statuses:files) {
            mFiles.addAll(statuses);
        }
        pictureList.setLayoutManager(new CustomGridLayoutManager(this, 3,mFiles.size()));
        // Ticks are cleared on every reload, including the one after a deletion.
        historyPictureAdapter.update(mFiles, isEdit, false, 0);
    }

    private void normalShare() {
        // Shares the picture at path, the one shown enlarged, through a system chooser, using a
        // file URI built from that path.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.menu_item_share)));
    }

    //删除选中
    public void confirmToDeletePicture() {
        // Deletes each file whose mStatus entry is ticked, then reloads; a file that cannot be
        // deleted simply appears again after the reload.
        showConfirmDialog(R.string.common_confirm_dialog_title, R.string.operation_acti_confirm_delete_this_picture, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < mStatus.size(); i++) {
                    if (mStatus.get(i).isChoose()) {
                        File file = new File(mStatus.get(i).getFile());
                        file.delete();
                    }
                }
                dismissDialog();
                getAllPictures();
            }
        });
    }
    //全部删除
    public void confirmDeleteAllPicture() {
        // Deletes every file in the last loaded list regardless of ticks, then reloads, which
        // leaves the grid empty unless a deletion failed or new files arrived.
        showConfirmDialog(R.string.common_confirm_dialog_title, R.string.operation_acti_confirm_delete_this_picture, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < mFiles.size(); i++) {
                    File file = new File(mFiles.get(i).getFile());
                    file.delete();
                }
                dismissDialog();
                getAllPictures();
            }
        });
    }
}
