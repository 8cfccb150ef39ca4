/*
 * Shows picture groups, held as a list of rows, either in a paged viewer (portrait, or rotated for
 * landscape) or in a row-based grid with multi-select and delete. On resume the presenter loads
 * the pictures and calls showPicturesAll. That stores mFiles and reapplies the current mode
 * through setViewMode, which rebinds the adapters and sets the share, edit and check flags that
 * onCreateOptionsMenu reads when the menu is invalidated. Picture clicks return through
 * onPictureClicked and switch modes together with the hosting OperationActivity, which also runs
 * every delete confirmation. mCurrentPicturePosition is a flat index across all rows; getFileIndex
 * and getCurrentFilePath convert between it and a row and offset.
 */
package cn.daltetro.sce.presentation.ui.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.converter.DoubleLevelToOneLevelConverter;
import cn.daltetro.sce.presentation.model.PictureStatus;
import cn.daltetro.sce.presentation.presenters.GalleryPresenter;
import cn.daltetro.sce.presentation.presenters.impl.GalleryPresenterImpl;
import cn.daltetro.sce.presentation.ui.activities.HistoryPictureActivity;
import cn.daltetro.sce.presentation.ui.activities.OperationActivity;
import cn.daltetro.sce.presentation.ui.adapters.GalleryAdapter;
import cn.daltetro.sce.presentation.ui.adapters.PicturesAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryFragment extends Fragment implements GalleryPresenter.View {

    public static GalleryFragment newInstance() {
        return new GalleryFragment();
    }

    private GalleryPresenter mGalleryPresenter;
    private RecyclerView mPictureGrid;
    private ViewPager mPicturePager;
    private PicturesAdapter mPicturesAdapter;
    private GalleryAdapter mGalleryAdapter;
    private RelativeLayout mRlEdit;
    private TextView mCheckAll;
    private ImageView mDelete;
    /**
     * Rows of pictures as the presenter and grid see them; the pager gets the same pictures
     * flattened into one list.
     */
    private List<List<PictureStatus>> mFiles;
    private List<PictureStatus> mStatus;
    /**
     * isShare shows the share item (set only in landscape); isEdit marks grid mode; isChecking
     * marks the grid's selection bar as open; isChoose marks select-all as active, so delete hands
     * over the whole list.
     */
    private boolean isShare;
    private boolean isEdit;
    private boolean isChecking;
    private boolean isChoose;
    /**
     * Flat index into all rows, kept in step with the pager's selected page and used for share and
     * single delete.
     */
    private int mCurrentPicturePosition;
    private ViewMode mCurrentViewMode = ViewMode.PICTURES_IN_PORTRAIT;
    /**
     * The mode to return to when a landscape picture is clicked.
     */
    private ViewMode mOldViewMode = ViewMode.PICTURES_IN_PORTRAIT;
    /**
     * Select-all state: 1 after selecting all, -1 after clearing, 0 at start; setPictureStatus can
     * store any value the grid adapter sends.
     */
    int checkAll = 0;

    /**
     * Touches views and adapters created in onCreateView, so it must be called after that has run.
     */
    public void setViewMode(ViewMode viewMode) {
        switch (viewMode) {
            case PICTURES_IN_PORTRAIT:
                //给分享和编辑赋值
                isShare = false;
                isEdit = false;
                isChecking = false;
                mRlEdit.setVisibility(View.GONE);
                // Portrait pages use rotation 0 and landscape pages use 90; apart from this, the
                // two branches rebuild the pager the same way.
                mPicturesAdapter.setRotate(0);
                mPictureGrid.setVisibility(View.GONE);
                mPicturePager.setVisibility(View.VISIBLE);
                // The pager adapter is refilled from flattened rows and set again so the pages are
                // rebuilt, and only after that is the saved position restored.
                mPicturesAdapter.update(DoubleLevelToOneLevelConverter.flatList(mFiles));
                mPicturePager.setAdapter(mPicturesAdapter);
                // The menu items are hidden whenever the pager adapter reports that it is
                // displaying a cover.
                if (mPicturesAdapter.isDisplayingCover()) {
                    setMenuVisibility(false);
                } else {
                    setMenuVisibility(true);
                }
                mPicturePager.setCurrentItem(mCurrentPicturePosition);
                if (getActivity() != null) {
                    getActivity().supportInvalidateOptionsMenu();
                }
                break;
            case PICTURES_IN_LANDSCAPE:
                //给分享和编辑赋值
                isShare = true;
                isEdit = false;
                mRlEdit.setVisibility(View.GONE);
                mPicturesAdapter.setRotate(90);
                mPictureGrid.setVisibility(View.GONE);
                mPicturePager.setVisibility(View.VISIBLE);
                mPicturesAdapter.update(DoubleLevelToOneLevelConverter.flatList(mFiles));
                mPicturePager.setAdapter(mPicturesAdapter);
                if (mPicturesAdapter.isDisplayingCover()) {
                    setMenuVisibility(false);
                } else {
                    setMenuVisibility(true);
                }
                mPicturePager.setCurrentItem(mCurrentPicturePosition);
                if (getActivity() != null) {
                    getActivity().supportInvalidateOptionsMenu();
                }
                break;
            case PICTURES_IN_GRID:
                //给分享和编辑赋值
                isShare = false;
                isEdit = true;
                setMenuVisibility(true);
                mPictureGrid.setVisibility(View.VISIBLE);
                mPicturePager.setVisibility(View.GONE);
                // Rebuilt with false and 0, the same arguments the edit toggle passes when
                // selection is switched off.
                mGalleryAdapter.update(mFiles, false, 0);
                mPictureGrid.setAdapter(mGalleryAdapter);
                if (getActivity() != null) {
                    getActivity().supportInvalidateOptionsMenu();
                }
                break;
            default:
                break;
        }
        // Stored last so that onPictureClicked and later reapplications see the new mode.
        mCurrentViewMode = viewMode;
    }

    /**
     * Refreshes the grid with its check-mode argument on and select-all state 0.
     */
    public void updateAdapter() {
        mGalleryAdapter.update(mFiles, true, 0);
    }

    public ViewMode getCurrentViewMode() {
        return this.mCurrentViewMode;
    }

    public ViewMode getLastViewMode() {
        return this.mOldViewMode;
    }

    @Override
    public void showPicturesAll(List<List<PictureStatus>> files) {
        mFiles = files;//获取所有设备里面的照片路径
        // The first picture of the first row becomes the device icon, which requires that row to
        // be non-empty. With no rows, the icon is cleared and both the activity and the fragment
        // fall back to portrait.
        if (files.size() != 0) {
            ClientApp.getInstance().setDeviceIcon(ClientApp.getInstance().getCurrentSN(), files.get(0).get(0).getFile());
            setViewMode(mCurrentViewMode);
        } else {
            ClientApp.getInstance().setDeviceIcon(ClientApp.getInstance().getCurrentSN(), null);
            if ((OperationActivity) getActivity() != null) {
                ((OperationActivity) getActivity()).switchView(ViewMode.PICTURES_IN_PORTRAIT);
            }
            setViewMode(ViewMode.PICTURES_IN_PORTRAIT);
        }

    }

    @Override
    public void onPictureClicked(int row, int position, String fileName) {
        // Portrait goes to landscape and remembers portrait; landscape goes back to the remembered
        // mode; grid goes to landscape at the clicked picture's flat index, without calling
        // switchView on the activity.
        switch (mCurrentViewMode) {
            case PICTURES_IN_PORTRAIT:
                //显示横格照片
                mOldViewMode = mCurrentViewMode;
                ((OperationActivity) getActivity()).switchView(ViewMode.PICTURES_IN_LANDSCAPE);
                setViewMode(ViewMode.PICTURES_IN_LANDSCAPE);
                getActivity().supportInvalidateOptionsMenu();
                break;
            case PICTURES_IN_LANDSCAPE:
                //返回之前的视图
                ((OperationActivity) getActivity()).switchView(mOldViewMode);
                setViewMode(mOldViewMode);
                getActivity().supportInvalidateOptionsMenu();
                break;
            case PICTURES_IN_GRID:
                mOldViewMode = mCurrentViewMode;
                // For example, with row sizes 3 and 5, a click on row 1, position 1 gives 3 + 1 =
                // 4.
                mCurrentPicturePosition = getFileIndex(row, position);
                setViewMode(ViewMode.PICTURES_IN_LANDSCAPE);
                getActivity().supportInvalidateOptionsMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Adds the sizes of all rows before the given row, then the position within that row;
     * getCurrentFilePath does the reverse.
     */
    private int getFileIndex(int row, int position) {
        int index = 0;
        for (int i = 0; i < row; i++) {
            index = index + mFiles.get(i).size();
        }
        index = index + position;
        return index;
    }

    @Override
    public void setPictureStatus(List<PictureStatus> status, int checkstatus, int position) {
        // The label shows its first text when the state is 0 or 1 and its second text otherwise,
        // and the adapter's updated row replaces the stored row at that index.
        checkAll = checkstatus;
        // A single change ends the select-all, so only the chosen are deleted.
        isChoose = false;
        if (checkAll == 0 || checkAll == 1) {
            mCheckAll.setText("全选");
        } else {
            mCheckAll.setText("反选");
        }
        mFiles.set(position, status);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);

        mPictureGrid = (RecyclerView) view.findViewById(R.id.gallery);
        mPicturePager = (ViewPager) view.findViewById(R.id.picture_pager);
        mRlEdit = (RelativeLayout) view.findViewById(R.id.ll_edit);
        mCheckAll = (TextView) view.findViewById(R.id.tv_check_all);
        mDelete = (ImageView) view.findViewById(R.id.tv_delete);

        // The same fragment is passed twice, both as the hosting fragment and as the click target.
        mPicturesAdapter = new PicturesAdapter(this, this);
        mGalleryAdapter = new GalleryAdapter(this, getContext());

        mPictureGrid.setLayoutManager(new LinearLayoutManager(getContext()));
        mPictureGrid.setAdapter(mGalleryAdapter);
        mPicturePager.setAdapter(mPicturesAdapter);


        mPicturePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Keeps the flat index on the visible page, so share and delete act on the picture
                // being shown.
                mCurrentPicturePosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mCheckAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This toggles select-all. From 0 or -1 it selects all (state 1, isChoose true);
                // from any other value it clears (state -1). The grid is then redrawn in check
                // mode with the new state.
                if (checkAll != 0 && checkAll != -1) {
                    mCheckAll.setText("全选");
                    checkAll = -1;
                    isChoose = false;
                } else {
                    mCheckAll.setText("反选");
                    checkAll = 1;
                    isChoose = true;
                }
                mGalleryAdapter.update(mFiles, true, checkAll);
            }
        });
        mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With select-all active, all of mFiles is passed to the activity's delete-all
                // confirmation.
                if (isChoose) {
                    for (int i = 0; i < mFiles.size(); i++) {
                        ((OperationActivity) getActivity()).confirmDeleteAllPicture(mFiles);
                    }
                } else {
                    // Otherwise every row is scanned for a chosen picture; if none is found, the
                    // activity shows an alert instead of a confirmation.
                    boolean choose = false;
                    for (int i = 0; i < mFiles.size(); i++) {
                        for (int j = 0; j < mFiles.get(i).size(); j++)
                            if (mFiles.get(i).get(j).isChoose()) {
                                choose = true;
                            }
                    }
                    if (choose) {
                        ((OperationActivity) getActivity()).confirmToDeleteMorePicture(mFiles);
                    } else {
                        ((OperationActivity) getActivity()).showAlertMsg("请先选择照片！");
                    }
                }

            }
        });
        // Created after the views and adapters exist, because its callbacks update them.
        mGalleryPresenter = new GalleryPresenterImpl(this);
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads the pictures, which ends in showPicturesAll.
        mGalleryPresenter.resume();
    }

    /**
     * Jumps back to the first picture before reloading.
     */
    public void welcomNewPicture() {
        mCurrentPicturePosition = 0;
        mGalleryPresenter.resume();
    }

    /**
     * 这里用于更新图片
     */
    public void updatePictures() {
        // After a picture deleted in the pager, the pager shows the picture before it.
        if (!isEdit && mCurrentPicturePosition > 0) {
            mCurrentPicturePosition = mCurrentPicturePosition - 1;
        }
        // After the reload is requested, selection mode is closed and the edit bar is hidden.
        mGalleryPresenter.resume();
        isChecking = false;
        mRlEdit.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbindDrawables(getView());
    }

    /**
     * Walks the view tree, detaching each background drawable's callback and emptying each
     * ViewGroup. AdapterViews are not emptied, because removeAllViews is unsupported on them.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_gallery, menu);
        // Share is offered only when isShare is set, which happens only in landscape.
        if (isShare) {
            menu.findItem(R.id.menu_item_share)
                    .setVisible(true);
        } else {
            menu.findItem(R.id.menu_item_share)
                    .setVisible(false);
        }
        // The album screen is reached from the grid.
        menu.findItem(R.id.menu_item_album).setVisible(isEdit);
        // In the grid, the delete item's title switches between the two texts according to
        // isChecking; outside the grid it keeps its trash-can icon.
        if (isEdit) {
            if (isChecking) {
                menu.findItem(R.id.menu_item_delete)
                        .setTitle("取消");
            } else {
                menu.findItem(R.id.menu_item_delete)
                        .setTitle("编辑");
            }
        } else {
            menu.findItem(R.id.menu_item_delete)
                    .setIcon(R.drawable.ic_trash_can);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_share: {
                normalShare();
                break;
            }
            case R.id.menu_item_album:
                startActivity(new Intent(getActivity(), HistoryPictureActivity.class));
                break;
            // In the grid this toggles selection mode, and leaving it clears every chosen mark
            // through initFiles. Elsewhere it asks the activity to confirm deleting only the
            // current picture.
            case R.id.menu_item_delete: {
                if (isEdit) {
                    if (isChecking) {
                        isChecking = false;
                        mRlEdit.setVisibility(View.GONE);
                        initFiles();
                    } else {
                        isChecking = true;
                        mRlEdit.setVisibility(View.VISIBLE);
                    }
                    getActivity().supportInvalidateOptionsMenu();
                    mGalleryAdapter.update(mFiles, isChecking, 0);
                } else {
                    List<PictureStatus> files = getCurrentFilePath();
                    // The returned copy is marked chosen before it goes to the activity.
                    files.get(0).setChoose(true);
                    ((OperationActivity) getActivity()).confirmToDeletePicture(files);
                }
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void initFiles() {
        for (List<PictureStatus> fileList : mFiles) {
            for (PictureStatus filename : fileList) {
                filename.setChoose(false);
            }
        }
    }

    private void normalShare() {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(getCurrentFilePath().get(0).getFile())));
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.menu_item_share)));
    }

    /**
     * Returns a one-element list holding a new PictureStatus with the current picture's path. For
     * example, with row sizes 3 and 5 and position 4, row 0 is skipped (skip = 1), giving row 1,
     * index 1. The position must be below the total picture count, or get() runs past the last
     * row.
     */
    private List<PictureStatus> getCurrentFilePath() {
        // A fresh PictureStatus holding only the path is returned, so changes to it do not touch
        // mFiles.
        List<PictureStatus> files = new ArrayList<>();
        int position = 0;
        int skip = mCurrentPicturePosition;
        PictureStatus current = new PictureStatus();
        // find the row holding the current picture and its offset in that row
        for (int i = 0; skip >= mFiles.get(i).size(); i++) {
            skip -= mFiles.get(i).size();
            position++;
        }
        current.setChoose(false);
        current.setFile(mFiles.get(position).get(skip).getFile());
        files.add(current);
        return files;
    }

    /**
     * setViewMode has no branch for LIVE_VIDEO_IN_FULLSCREEN; passing it only records it as the
     * current mode.
     */
    public enum ViewMode {
        PICTURES_IN_GRID,
        PICTURES_IN_PORTRAIT,
        PICTURES_IN_LANDSCAPE,
        LIVE_VIDEO_IN_FULLSCREEN,
    }
}
