/*
 * An XWalkView subclass that sets up the browser, with a JavaScript bridge named SmartApp, a fixed
 * user agent, DOM storage and no zoom, and lets a page upload a photo. When the page opens a file
 * chooser, the callback is kept in mUploadMessage and a bottom sheet offers camera or gallery. The
 * choice starts an intent, wrapped in an Agent, through AgentActivity on the Activity given to
 * setActivity. getResult then takes the request code and data, prepares the image, answers the
 * callback once and clears it. setActivity must be called before a sheet item is chosen.
 */
package com.talvalia.android.agriculture.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.talvalia.android.agriculture.AgricultureApp;
import com.talvalia.android.agriculture.R;
import com.talvalia.android.agriculture.WebAppInterface;
import com.talvalia.android.agriculture.agent.Agent;
import com.talvalia.android.agriculture.agent.AgentActivity;
import com.talvalia.android.agriculture.ui.bottomsheet.BottomSheet;
import com.talvalia.android.agriculture.ui.bottomsheet.BottomSheetListener;
import com.talvalia.android.agriculture.utils.FileUtils;

import java.io.File;

import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class WebViewBox extends XWalkView {
    /**
     * Activity used to start AgentActivity and to query picked images; it stays null until
     * setActivity is called.
     */
    private Activity mCtx;
    private static final int REQ_CAMERA = 2;
    private static final int REQ_CHOOSE = 3;
    /**
     * Set when a sheet item is picked so that onSheetDismissed leaves the callback for getResult;
     * getResult resets it.
     */
    private boolean clickUpload = false;
    private static String _DIR_ = "/agriculture/";
    /**
     * Target of the compressed copy; it is empty until a sheet item is first chosen, then points
     * to compress.jpg in the app folder.
     */
    private String compressPath = "";
    /**
     * Path the camera is asked to write to; getResult checks that this file exists.
     */
    private String imagePaths;
    private Uri cameraUri;
    private UIClientListener mListener;

    /**
     * Built with the application context and this view, and exposed to page scripts as SmartApp in
     * the constructor.
     */
    public WebAppInterface SmartApp = new WebAppInterface(AgricultureApp.mContext, this);

    public interface UIClientListener {
        void onStartPage(XWalkView view, String url);

        void onFinishPage(XWalkView view, String url, XWalkUIClient.LoadStatus status);
    }

    /**
     * Passes load start and stop to mListener when one is set, and catches file chooser requests
     * from pages.
     */
    private class UIClient extends XWalkUIClient {

        public UIClient(XWalkView view) {
            super(view);
        }

        @Override
        public void onPageLoadStarted(XWalkView view, String url) {
            super.onPageLoadStarted(view, url);
            if (mListener != null) {
                mListener.onStartPage(view, url);
            }
        }

        @Override
        public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
            super.onPageLoadStopped(view, url, status);
            if (mListener != null) {
                mListener.onFinishPage(view, url, status);
            }
        }

        @Override
        public void openFileChooser(XWalkView view, ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            super.openFileChooser(view, uploadMsg, acceptType, capture);
            // While a callback is pending, further chooser requests are not stored and open no
            // sheet.
            if (mUploadMessage == null) {
                mUploadMessage = uploadMsg;
                selectImage();
            }
        }
    }

    public WebViewBox(Context context, AttributeSet attrs) {
        // The given context is unused and the view is built on AgricultureApp.mContext, so
        // activities are started through mCtx instead.
        super(AgricultureApp.mContext, attrs);

        addJavascriptInterface(SmartApp, "SmartApp");

        // Replaces the default user agent for every page this view loads.
        String ua = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.133 Safari/537.36/537.36012345667534435567544468866789101112131415161718192021222324252627282930313233343536373839404142434445464748495051525354555657585960616263646566676869707172737475767778798081828384858687888990919293949596979899100101102103104105106107108109110111112113114115116117118119120121122123124125126127128129130131132133134135136137138139140141142143144145146147148149150151152153154155156157158159160161162163164165166167168169170171172173174175176177178179180181182183184185186187188189190191192193194195196197198199";
        setUserAgentString(ua);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setUIClient(new UIClient(this));
        getSettings().setDomStorageEnabled(true);
        getSettings().setDatabaseEnabled(true);
        getSettings().setSupportZoom(false);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    public void setActivity(Activity ctx) {
        mCtx = ctx;
    }

    public Activity getActivity() {
        return mCtx;
    }

    public void setUIClientListener(UIClientListener l) {
        mListener = l;
    }

    /**
     * Returns true only when external storage is MEDIA_MOUNTED; otherwise it shows a short toast
     * and returns false.
     */
    public final boolean checkSDcard() {
        final boolean mounted = Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);
        if (!mounted) {
            Toast.makeText(getContext(), "请插入手机存储卡再使用本功能",
                    Toast.LENGTH_SHORT).show();
        }
        return mounted;
    }

    ValueCallback<Uri> mUploadMessage;
    public final static int FILECHOOSER_RESULTCODE = 1;

    protected final void selectImage() {
        // With no storage, no sheet is shown.
        if (!checkSDcard())
            return;
        new BottomSheet.Builder(getContext()).setSheet(R.menu.photo_sheet).setListener(new BottomSheetListener() {
            @Override
            public void onSheetShown() {
            }

            @Override
            public void onSheetItemSelected(MenuItem item) {
                // Set before the activity starts, so that a dismissal after a selection does not
                // answer the callback with null.
                clickUpload = true;
                if (item.getItemId() == R.id.cameraOption) {
                    openCamera();
                }
                if (item.getItemId() == R.id.galleryOption) {
                    chosePic();
                }

                // 压缩后的图片固定保存为目标文件夹下的 compress.jpg
                compressPath = Environment.getExternalStorageDirectory().getPath() + _DIR_;
                // 如果目录不中存在，创建这个目录
                new File(compressPath).mkdirs();
                compressPath += File.separator + "compress.jpg";
            }

            @Override
            public void onSheetDismissed(int which) {
                // Closing the sheet without picking answers null, so the page's chooser is
                // released and mUploadMessage is free for the next openFileChooser.
                if (WebViewBox.this.mUploadMessage != null && !clickUpload) {
                    WebViewBox.this.mUploadMessage.onReceiveValue(null);
                    WebViewBox.this.mUploadMessage = null;
                }
            }
        }).show();
    }

    private void openCamera() {
        // 照片的命名，目标文件夹下，以当前时间数字串为名称，即可确保每张照片名称不相同。
        imagePaths = Environment.getExternalStorageDirectory().getPath() + _DIR_ + System.currentTimeMillis() + ".jpg";
        // 创建一个以当前时间为名称的文件
        File tempFile = new File(imagePaths);

        // A fresh time-based name normally does not exist yet, so its folder is created; an
        // existing file is deleted so the camera writes a new one.
        if (!tempFile.exists()) {
            tempFile.getParentFile().mkdirs();
        } else {
            tempFile.delete();
        }
        cameraUri = Uri.fromFile(tempFile);
        // 创建Intent，用于启动手机的照相机拍照程序
        Intent innerIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full image to this file, so getResult checks the file instead of
        // the returned intent.
        innerIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        Agent agent = new Agent(innerIntent, REQ_CAMERA, false);
        Intent intent = new Intent(mCtx, AgentActivity.class);
        intent.putExtra("extra_agent", agent);
        mCtx.startActivity(intent);
    }

    /**
     * Registers the captured photo in MediaStore and writes a compressed copy to compressPath; the
     * page still gets cameraUri, the uncompressed file.
     */
    private void afterOpenCamera() {
        File f = new File(imagePaths);
        addImageGallery(f);
        FileUtils.compressFile(f.getPath(), compressPath);
    }

    private void addImageGallery(File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Inserts a row with the file path and JPEG type so the photo shows in the device's image
        // listings.
        getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private void chosePic() {
        // Removes any earlier compressed copy before a new picture is chosen.
        FileUtils.delFile(compressPath);
        Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        innerIntent.setType("image/*");
        Agent agent = new Agent(innerIntent, REQ_CHOOSE, false);
        Intent intent = new Intent(mCtx, AgentActivity.class);
        intent.putExtra("extra_agent", agent);
        mCtx.startActivity(intent);
    }

    /**
     * Looks up the file path of the picked content Uri and returns a file Uri of its compressed
     * copy. Only paths ending in .png, .PNG, .jpg or .JPG qualify: for example, "/x/a.jpeg" yields
     * null, which the page receives as no file.
     */
    private Uri afterChosePic(Intent data) {
        Uri uri = null;
        final String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = mCtx.managedQuery(data.getData(), filePathColumn, null, null, null);
        if (cursor != null) {
            // a document provider may give no file path column: then there is no path, as for a null one
            int column_index = cursor.getColumnIndex(filePathColumn[0]);
            // Only the first row is read.
            cursor.moveToFirst();
            String path = column_index < 0 ? null : cursor.getString(column_index);
            if (path != null) {
                if (path.endsWith(".png") || path.endsWith(".PNG") || path.endsWith(".jpg")
                        || path.endsWith(".JPG")) {
                    File newFile = FileUtils.compressFile(path, compressPath);
                    uri = Uri.fromFile(newFile);
                }
            }
        }
        return uri;
    }

    /**
     * Turns a returned activity result into the answer for the pending chooser callback; with no
     * callback pending it does nothing.
     */
    public void getResult(int requestCode, int resultCode, Intent data) {
        clickUpload = false;
        if (mUploadMessage == null)
            return;
        // A gallery result without data, as on cancel, answers null.
        if (data == null && requestCode == REQ_CHOOSE) {
            mUploadMessage.onReceiveValue(null);
            mUploadMessage = null;
            return;
        }
        Uri uri = null;
        if (requestCode == REQ_CAMERA) {
            // No file at imagePaths means no photo was taken, so the page gets null.
            if (!new File(imagePaths).exists()) {
                mUploadMessage.onReceiveValue(null);
                mUploadMessage = null;
                return;
            }
            afterOpenCamera();
            uri = cameraUri;

        } else if (requestCode == REQ_CHOOSE) {
            // Any other request code leaves uri null, which is passed on as is.
            uri = afterChosePic(data);
        }
        // The callback is cleared on every path that answers it, so the next openFileChooser can
        // store a new one.
        mUploadMessage.onReceiveValue(uri);
        mUploadMessage = null;
    }
}
