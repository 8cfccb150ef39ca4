/*
 * Lists the recorded videos stored for the current device serial number in grouped rows, and lets
 * the user enter an edit mode, select some or all of them, and delete those files from local
 * storage. onStart loads the list through GetAllFilesInteractorImpl, whose callback
 * onFilesRetrieved replaces files and pushes it to the adapter. While editing, setPictureStatus
 * writes each changed row group back into files. The shared flags checkAll and isChoose decide
 * which delete dialog the delete button opens, and both delete paths reload the list afterwards.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import cn.daltetro.sce.presentation.ui.adapters.HistoryVideosAdapter;
import cn.daltetro.sce.presentation.ui.adapters.PanelPagerAdapter;
import cn.daltetro.sce.presentation.ui.customviews.ToolBar;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HistoryVideosActivity extends BaseActivity implements GetAllFilesInteractor.Callback, GalleryPresenter.View{
    private RecyclerView mVideosList;
    private HistoryVideosAdapter mVideosAdapter;
    /**
     * This is empty until the first onFilesRetrieved and is replaced as a whole on every reload.
     * The outer index is the row group that setPictureStatus receives as position.
     */
    private List<List<PictureStatus>> files = new ArrayList<>();
    private Menu mMenu;
    /**
     * True while the bottom edit bar is visible; it is passed to the adapter on every update and
     * picks the delete menu item's title.
     */
    private boolean isEdit;
    private RelativeLayout mRlEdit;
    private TextView mCheckAll;
    private ImageView mDelete;
    /**
     * Set by the select-all toggle and cleared by any single change in setPictureStatus; while
     * true, the delete button removes every listed file without looking at each item's choose
     * flag.
     */
    private boolean isChoose;
    private boolean isShare;
    /**
     * 是否全选标志，-1表示未选中；0表示无变化；1表示选中
     */
    private int checkAll = 0;
    private List<PictureStatus> mStatus;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this window is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_history_videos);
        ToolBar toolbar = (ToolBar) findViewById(R.id.in_title);
        // The title is read from the panel string array at the history-videos index, so it matches
        // that panel's label.
        toolbar.setTitle(getResources().getStringArray(R.array.operation_acti_panel_one)[PanelPagerAdapter.INDEX_HISTORY_VIDEOS]);
        toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mVideosList = (RecyclerView) findViewById(R.id.history_videos_list);
        mRlEdit = (RelativeLayout) findViewById(R.id.ll_edit);
        mCheckAll = (TextView) findViewById(R.id.tv_check_all);
        mDelete = (ImageView) findViewById(R.id.tv_delete);
        mVideosList.setLayoutManager(new LinearLayoutManager(this));
        mVideosAdapter = new HistoryVideosAdapter(this, this);


        mVideosList.setAdapter(mVideosAdapter);
        mCheckAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle goes from 0 or -1 to 1, and from 1 to -1. For example, the first tap
                // sets checkAll to 1 and isChoose to true, and a second tap sets -1 and false. The
                // label shows the other action.
                if (checkAll== 0 || checkAll == -1) {
                    mCheckAll.setText("反选");
                    checkAll = 1;
                    isChoose = true;
                }else {
                    mCheckAll.setText("全选");
                    checkAll = -1;
                    isChoose = false;
                }
                // The adapter gets the new flag together with the unchanged files and edit state.
                mVideosAdapter.update(files, isEdit, checkAll);
            }
        });
        mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The select-all path skips the empty check below.
                if (isChoose) {
                    confirmDeleteAllVideo();
                    return;
                }

                // files is empty before the first load. With a non-empty list but nothing chosen,
                // the confirm dialog still opens and then deletes nothing.
                if (files == null || files.size() == 0) {
                    showAlertMsg("请先选择视频！");
                    return;
                }
                confirmToDeleteVideo();
            }
        });
        ClientApp.getInstance().addActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so coming back from the player or another screen reloads the list
        // with a new interactor.
        getAllVideos();
    }
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        mMenu = menu;
        getMenuInflater().inflate(R.menu.fragment_gallery, menu);
        // supportInvalidateOptionsMenu in onOptionsItemSelected rebuilds the menu, so this title
        // flips each time edit mode is toggled.
        if (isEdit)
            menu.findItem(R.id.menu_item_delete).setTitle("取消");
        else
            menu.findItem(R.id.menu_item_delete).setTitle("编辑");
        menu.findItem(R.id.menu_item_share).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
                case R.id.menu_item_delete:
                    // Entering edit mode clears every item's choose flag, so selections from an
                    // earlier session are not deleted. Leaving edit mode only hides the bar and
                    // does not reset checkAll, isChoose or the label.
                    if (
                            isEdit) {
                        isEdit = false;
                        mRlEdit.setVisibility(View.GONE);
                    }else {
                        isEdit = true;
                        mRlEdit.setVisibility(View.VISIBLE);
                        Iterator<List<PictureStatus>> iterator = files.iterator();
                        while (iterator.hasNext()) {
                            Iterator<PictureStatus> statusIterator = iterator.next().iterator();
                            while (statusIterator.hasNext()) {
                                PictureStatus pictureStatus = statusIterator.next();
                                pictureStatus.setChoose(false);
                            }
                        }
                    }
                    // Passing 0 tells the adapter that the select-all state has not changed.
                    mVideosAdapter.update(files, isEdit, 0);
                    supportInvalidateOptionsMenu();
                    break;
            }
        return super.onOptionsItemSelected(item);
    }

    private void getAllVideos() {
        // Queries RECORD_VIDEO files for the current serial number; the result comes back through
        // onFilesRetrieved because this activity is the callback.
        GetAllFilesInteractor interactor = new GetAllFilesInteractorImpl(ClientApp.getInstance().getCurrentSN(), LocalStorageDirectory.FileType.RECORD_VIDEO, this);
        interactor.execute();
    }

    @Override
    public void onFilesRetrieved(List<List<PictureStatus>> files) {
        // setPictureStatus later calls set on this list, so the retrieved list must accept element
        // replacement.
        this.files = files;
        // Passing 0 keeps a reload from applying any select-all state.
        mVideosAdapter.update(this.files, isEdit, 0);
    }

    @Override
    public void showPicturesAll(List<List<PictureStatus>> files) {

    }

    @Override
    public void onPictureClicked(int row, int position, String path) {
        // Opens the player with the tapped file's path; row and position are not used.
        startActivity(VideoPlayerActivity.getIntent(this, path));
    }

    @Override
    public void setPictureStatus(List<PictureStatus> status, int checkAll, int position) {
        // The label follows the flag reported by the adapter: 0 or 1 shows select-all, and -1
        // shows the inverse.
        this.checkAll = checkAll;
        // A single change ends the select-all, so only the chosen are deleted.
        isChoose = false;
        if (checkAll == 0 || checkAll == 1)
            mCheckAll.setText("全选");
        else
            mCheckAll.setText("反选");
        // position must be a valid index into files; the whole row group is replaced by the
        // adapter's list.
        files.set(position, status);
    }

    public void confirmToDeleteVideo() {
        showConfirmDialog(
                R.string.common_confirm_dialog_title,
                R.string.operation_acti_confirm_delete_this_video,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Walks every group and item, and deletes only those whose choose flag is
                        // set. The result of File.delete is ignored, so a file that fails to
                        // delete comes back on the reload.
                        for (int i = 0; i < files.size(); i++) {
                            for (int j = 0; j < files.get(i).size(); j++) {
                                if (files.get(i).get(j).isChoose()) {
                                    File deleteFile = new File(files.get(i).get(j).getFile());
                                    deleteFile.delete();
                                }
                            }
                        }
                        dismissDialog();
                        // Reloading replaces files, which drops the deleted entries and their
                        // flags.
                        getAllVideos();
                    }
                }
        );

    }

    public void confirmDeleteAllVideo() {
        showConfirmDialog(
                R.string.common_confirm_dialog_title,
                R.string.operation_acti_confirm_delete_this_video,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        for (int i = 0; i < files.size(); i++) {
                            for (int j = 0; j < files.get(i).size(); j++) {
                                // Deletes every listed file regardless of its choose flag.
                                File deleteFile = new File(files.get(i).get(j).getFile());
                                deleteFile.delete();
                            }
                        }
                        dismissDialog();
                        getAllVideos();
                        // Only this path leaves edit mode. After a selective delete the screen
                        // stays in edit mode. The select-all ends with the files it deleted.
                        isEdit = false;
                        isChoose = false;
                        checkAll = 0;
                        mCheckAll.setText("全选");
                        // Rebuilds the menu so that, with isEdit now false, the item shows the
                        // edit title again.
                        invalidateOptionsMenu();
                        mRlEdit.setVisibility(View.GONE);
                    }
                }
        );
    }


}
