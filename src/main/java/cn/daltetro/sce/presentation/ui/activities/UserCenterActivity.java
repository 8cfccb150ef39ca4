/*
 * Shows the user's account screen: user name, app version and a profile picture, with rows leading
 * to password change, shop, share and about pages. Tapping the picture opens a content picker.
 * onActivityResult turns the returned Uri into a file path through getImagePath, and displayImage
 * shows the image and saves the path in the "HeadImagePath" preferences, which initView reads on
 * the next launch. The menu's save item acts as logout. logout deletes the user's devices, clears
 * credentials and session state, closes the RTC connection and returns to FirstActivity.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.daltetro.common.utils.Utils;
import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.domain.repository.DeviceRepository;
import cn.daltetro.sce.presentation.model.Device;
import cn.daltetro.sce.presentation.presenters.UserCenterPresenter;
import cn.daltetro.sce.presentation.presenters.UserCenterPresenterImpl;
import cn.daltetro.sce.presentation.ui.customviews.ToolBar;
import cn.daltetro.sce.rtc.RTCServerConnector;
import cn.daltetro.sce.storage.DeviceRepositoryImpl;

import com.mic.etoast2.EToast2;

import fit.Fit;

import java.util.List;

public class UserCenterActivity extends BaseActivity implements View.OnClickListener, UserCenterPresenter.View, DeviceRepository.View {

    /**
     * Request code for the picker started by openAlbum; its result is used only when RESULT_OK.
     */
    public static final int SELECT_PHOTO = 2;
    /**
     * Request code whose result goes straight to handleImageBeforeKitKat, without a result-code
     * check.
     */
    public static final int RESULT_REQUEST_CODE = 3;
    private ImageView mHead;
    private LinearLayout mChangePassword, mShopping, mShare,mApp;
    private TextView mName, mVersion;
    private UserCenterPresenter mUserCenterPresenter;
    private Menu mMenu;
    /**
     * Local device store; logout deletes the current user's devices through it.
     */
    private DeviceRepository repository;

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate ( savedInstanceState );
        getWindow ( ).setFlags ( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        // Removes StrictMode thread checks on this thread above GINGERBREAD, so main-thread disk
        // work such as the bitmap decode in initView is not flagged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder ( )
                    .permitAll ( ).build ( );
            StrictMode.setThreadPolicy ( policy );
        }
        setContentView ( R.layout.activity_user_center );
        // The presenter and the repository both get this activity as their view.
        mUserCenterPresenter = new UserCenterPresenterImpl ( this, this );
        repository = new DeviceRepositoryImpl(this);
        initView ( );
    }

    private void initView () {
        ToolBar toolBar = (ToolBar) findViewById ( R.id.toolbar );
        toolBar.setNavigationIcon ( R.drawable.ic_back_arrow );
        setSupportActionBar ( toolBar );
        toolBar.setTitle ( R.string.user_center );
        toolBar.setNavigationOnClickListener ( new View.OnClickListener ( ) {
            @Override
            public void onClick ( View v ) {
                onBackPressed ( );
            }
        } );

        mChangePassword = (LinearLayout) findViewById ( R.id.ll_change_password );
        mShopping = (LinearLayout) findViewById ( R.id.ll_shopping );
        mShare = (LinearLayout) findViewById ( R.id.ll_share );
        mHead = (ImageView) findViewById ( R.id.iv_head );
        mName = (TextView) findViewById ( R.id.tv_user_name );
        mVersion = (TextView) findViewById ( R.id.tv_app_version );

        mApp = (LinearLayout)findViewById(R.id.ll_app); //关于App
        mName.setText ( ClientApp.getInstance ( ).getUserName ( ) );
        mVersion.setText ( "当前版本号：" + Utils.getAppVersion ( ClientApp.getInstance ( ).getApplicationContext ( ) ) );
        // Path saved by displayImage; the empty default means no picture was chosen, so the
        // layout's own image stays.
        SharedPreferences preferences = getSharedPreferences ( "HeadImagePath", MODE_PRIVATE );
        String head = preferences.getString ( "headPath", "" );
        if (head != null && !head.equals ( "" )) {
            Bitmap bitmap = BitmapFactory.decodeFile ( head );
            mHead.setImageBitmap ( bitmap );
        }
        mChangePassword.setOnClickListener ( this );
        mShopping.setOnClickListener ( this );
        mShare.setOnClickListener ( this );
        mHead.setOnClickListener ( this );
        mApp.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu ( Menu menu ) {
        super.onCreateOptionsMenu ( menu );
        mMenu = menu;
        // Reuses the add-device menu and retitles its save action as logout, so action_save here
        // means logout.
        getMenuInflater ( ).inflate ( R.menu.activity_add_device, menu );
        mMenu.findItem ( R.id.action_save ).setTitle ( "注销" );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected ( MenuItem item ) {
        int id = item.getItemId ( );
        if (id == R.id.action_save) {
            logout ( );
        }
        return super.onOptionsItemSelected ( item );
    }

    @Override
    public void onClick ( View v ) {
        // The four rows and the picture share this listener and are told apart by view id.
        switch (v.getId ( )) {
            case R.id.ll_change_password:
                Intent changePassWordIntent = new Intent ( this, ChangePasswordActivity.class );
                startActivity ( changePassWordIntent );
                break;
            case R.id.ll_shopping:
                Intent shopIntent = new Intent ( this, ShoppingActivity.class );
                startActivity ( shopIntent );
                break;
            case R.id.ll_share:
                Intent intent = new Intent ( Intent.ACTION_SEND );
                intent.setType ( "text/plain" );
                intent.putExtra ( Intent.EXTRA_TEXT, "http://www.device-vendor.example/content/?85.html" );
                // Needed for the chooser to share a fixed link as plain text through the system.
                intent.setFlags ( Intent.FLAG_ACTIVITY_NEW_TASK );
                startActivity ( Intent.createChooser ( intent, getResources ( ).getString ( R.string.menu_item_share ) ) );
                break;

            case R.id.iv_head:
                openAlbum (  );
                break;
            case R.id.ll_app:
                Intent aboutIntent = new Intent(this,AboutProductActivity.class);
                aboutIntent.putExtra("url","http://www.device-vendor.example/content/?85.html");
                startActivity(aboutIntent);
            break;
        }
    }

    /**
     * Devices are looked up by user name, so this must run before the name is cleared. Then the
     * in-memory and "config" credentials are blanked, the device SN and session are cleared, RTC
     * is closed and stored Device records are cleared through Fit. Finally FirstActivity replaces
     * this screen.
     */
    private void logout () {
        //注销的时候删除出本账号下的所有设备
        List<String> strings = repository.getDeviceByMobile(ClientApp.getInstance().getUserName());
        // A null list means no stored devices for this user, so nothing is deleted.
        if (null!=strings){
            for (String sn:strings){
                repository.delete(sn);
            }
        }

        ClientApp.getInstance ( ).setUserName ( null );
        ClientApp.getInstance ( ).setPassWord ( null );
        SharedPreferences sp = getSharedPreferences ( "config", MODE_PRIVATE );
        SharedPreferences.Editor editor = sp.edit ( );
        editor.putString ( "username", "" );
        editor.putString ( "password", "" );
        // commit writes synchronously, so the blanked credentials are stored before the screen
        // changes.
        editor.commit ( );
        ClientApp.getInstance ( ).setCurrentSN ( null );
        ClientApp.getInstance ( ).setSessionId ( null );
        RTCServerConnector.getInstance ( this ).close ( );
        Fit.clear ( ClientApp.getInstance ( ).getApplicationContext ( ), Device.class );
        startActivity ( new Intent ( this, FirstActivity.class ) );
        this.finish ( );
    }

    private void openAlbum () {
        Intent intent = new Intent ( Intent.ACTION_GET_CONTENT );
        intent.setType ( "image/*" );
        // The chosen image comes back through onActivityResult under SELECT_PHOTO.
        startActivityForResult ( intent, SELECT_PHOTO );
    }

    @Override
    protected void onActivityResult ( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult ( requestCode, resultCode, data );
        switch (requestCode) {
            case SELECT_PHOTO:
                if (resultCode == RESULT_OK) {
                    // Only SDK levels strictly above KITKAT take the document-aware path; KitKat
                    // and older query the Uri directly.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                        handleImgeOnKitKat ( data );
                    } else {
                        handleImageBeforeKitKat ( data );
                    }
                }
                break;
            case RESULT_REQUEST_CODE:
                handleImageBeforeKitKat ( data );
                break;

        }
    }

    /**
     * Resolves the Uri by querying it directly for its DATA column.
     */
    private void handleImageBeforeKitKat ( Intent data ) {
        Uri uri = data.getData ( );
        String imagePath = getImagePath ( uri, null );
        displayImage ( imagePath );
    }

    /**
     * Turns the picked Uri into a file path. For media documents the id is queried in MediaStore
     * images, and for downloads documents it is appended to the public downloads Uri. Other
     * document Uris are handled by scheme, and non-document content Uris are queried directly. Any
     * other Uri leaves the path null, which displayImage reports with a toast.
     */
    private void handleImgeOnKitKat ( Intent data ) {
        String imagePath = null;
        Uri uri = data.getData ( );
        Log.e ( "uri=====", DocumentsContract.isDocumentUri ( this, uri ) + "" );
        if (DocumentsContract.isDocumentUri ( this, uri )) {
            String docId = DocumentsContract.getDocumentId ( uri );

            if ("com.android.providers.media.documents".equals ( uri.getAuthority ( ) )) {
                // Media document ids carry a type prefix before a colon, e.g. "image:42" yields
                // "42", which then goes into the _ID selection.
                String id = docId.split ( ":" ) [1];
                String selection = MediaStore.Images.Media._ID + "=" + id;
                imagePath = getImagePath ( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection );
            } else if ("com.android.providers.downloads.documents".equals ( uri.getAuthority ( ) )) {
                // Only a numeric download ID gives a path here; any other ID leaves it null.
                try {
                    Uri downloadUri = ContentUris.withAppendedId ( Uri.parse ( "content://downloads/public_downloads" ), Long.valueOf ( docId ) );
                    imagePath = getImagePath ( downloadUri, null );
                } catch (NumberFormatException e) {
                    e.printStackTrace ( );
                }
            } else if ("content".equalsIgnoreCase ( uri.getScheme ( ) )) {
                imagePath = getImagePath ( uri, null );
            } else if ("file".equalsIgnoreCase ( uri.getScheme ( ) )) {
                // A file Uri already holds the path, so no query is needed.
                imagePath = uri.getPath ( );
            }
        } else {
            if ("content".equalsIgnoreCase ( uri.getScheme ( ) )) {
                imagePath = getImagePath ( uri, null );
            }
        }
        displayImage ( imagePath );
        Log.e ( "imagePath===", "" + imagePath );
    }

    /**
     * A non-null path is decoded, shown and saved so initView can restore it on the next launch; a
     * null path shows a failure toast instead.
     */
    private void displayImage ( String imagePath ) {
        if (imagePath != null) {
            Bitmap bitmap = BitmapFactory.decodeFile ( imagePath );
            mHead.setImageBitmap ( bitmap );

            //保存图片路径
            SharedPreferences preferences = getSharedPreferences ( "HeadImagePath", MODE_PRIVATE );
            SharedPreferences.Editor editor = preferences.edit ( );
            editor.putString ( "headPath", imagePath );
            editor.commit ( );

        } else {
            EToast2.makeText ( ClientApp.getInstance ( ).getApplicationContext ( ), "获取图片失败！", 2000 ).show ( );
        }
    }

    /**
     * Returns the DATA column of the first row matching the selection. It returns null when there
     * is no cursor, no row or no such column, and closes the cursor before returning.
     */
    private String getImagePath ( Uri uri, String selection ) {
        String path = null;
        Cursor cursor = getContentResolver ( ).query ( uri, null, selection, null, null );

        if (cursor != null) {
            // A provider without the DATA column gives no path.
            int column = cursor.getColumnIndex ( MediaStore.Images.Media.DATA );
            if (cursor.moveToFirst ( ) && column != -1) {
                path = cursor.getString ( column );
            }
            cursor.close ( );
        }
        return path;
    }
}
