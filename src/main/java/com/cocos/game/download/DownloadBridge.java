/*
 * Connects the game's script layer to the native download manager for APK files, using JSON
 * strings in both directions. Each public entry point parses its arguments, checks storage or
 * install permissions where needed, forwards the work to the DownloadManager singleton, and
 * replies through sendCallback under a fixed event name. Asynchronous state changes reach the
 * script side through the DownloadCallback registered in mount. Two flows can pause for a system
 * dialog: they park their arguments in static fields, and the host must pass the matching request
 * code to onRequestPermissionsResult or onActivityResult to resume them.
 */
package com.cocos.game.download;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.cocos.game.AppActivity;
import com.cocos.game.JsbBridge;

import java.io.File;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadBridge {

    /**
     * Set once by mount; every other method dereferences it, so mount must run before any other
     * entry point.
     */
    private static AppActivity mActivity;
    /**
     * Makes mount idempotent, so the callback is registered and the manager initialised only on
     * the first call.
     */
    private static boolean isMounted = false;

    /**
     * Holds the raw start arguments while a storage-permission prompt is showing; the permission
     * and activity result handlers replay or reject it and then clear it.
     */
    private static String pendingDownloadParams = null;

    /**
     * Rejects a second openOrInstall while an earlier one is still in its 2-second window, such as
     * a double tap.
     */
    private static boolean isProcessingInstall = false;

    /**
     * These request codes have to match the codes the host passes back to the result handlers
     * below. They share numbers with some ErrorCode values but are not related to them.
     */
    private static final int REQUEST_CODE_STORAGE = 1001;
    private static final int REQUEST_CODE_MANAGE_STORAGE = 1002;
    private static final int REQUEST_CODE_INSTALL = 1003;

    /**
     * Values sent in the "errorCode" field of every reply; SUCCESS (0) is the only code that means
     * the request was accepted.
     */
    public class ErrorCode {
        public static final int SUCCESS = 0;
        public static final int ERROR_URL_EMPTY = 1001;
        public static final int ERROR_PERMISSION_DENIED = 1002;
        public static final int ERROR_PERMISSION_DENIED_FOREVER = 1003;
        public static final int ERROR_NETWORK = 1004;
        public static final int ERROR_DISK_FULL = 1005;
        public static final int ERROR_FILE_DELETED = 1006;
        public static final int ERROR_APP_UNINSTALLED = 1007;
        public static final int ERROR_INSTALL_FAILED = 1008;
    }


    /**
     * Later calls return at once, so the activity and callback from the first call stay in effect.
     */
    public static void mount(AppActivity activity) {
        if (isMounted) return;
        mActivity = activity;
        // Set before init, so that the tasks init restarts report their states too.
        DownloadManager.getInstance().setCallback(new DownloadCallback() {
            @Override
            public void onStateChange(DownloadRecord record) {
                try {
                    JSONObject params = new JSONObject();
                    params.put("download_url", record.url);
                    params.put("state", mapStateToCocos(record));
                    params.put("progress", record.getProgress());
                    params.put("packageName", record.packageName);
                    params.put("errorCode", record.errorCode);
                    params.put("errorMsg", record.errorMsg);
                    sendCallback("DownloadApp_StateCallBack", params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        DownloadManager.getInstance().init(activity);
        isMounted = true;
    }

    /**
     * getString throws if "download_url" is missing, and the catch reports that as ERROR_NETWORK
     * with an empty URL. Below API 23 no permission check is made and the download starts at once.
     */
    public static void start(String params) {
        try {
            JSONObject json = new JSONObject(params);
            String url = json.getString("download_url");

            if (url == null || url.isEmpty()) {
                sendErrorResponse("DownloadApp_StartCallBack", url, ErrorCode.ERROR_URL_EMPTY, "下载地址为空");
                return;
            }

            // On API 30 and later, all-files access is requested only once per install; this flag
            // persists in SharedPreferences. Once it is set, later calls without access fail with
            // ERROR_PERMISSION_DENIED_FOREVER and do not open settings again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (!Environment.isExternalStorageManager()) {
                    SharedPreferences prefs = mActivity.getSharedPreferences("download_prefs", Context.MODE_PRIVATE);
                    boolean hasRequested = prefs.getBoolean("requested_manage_storage", false);
                    
                    if (!hasRequested) {
                        prefs.edit().putBoolean("requested_manage_storage", true).apply();
                        pendingDownloadParams = params;
                        requestManageStoragePermission();
                        return;
                    } else {
                        sendErrorResponse("DownloadApp_StartCallBack", url, ErrorCode.ERROR_PERMISSION_DENIED_FOREVER, "存储权限被拒绝，请前往设置 > 应用 > 所有文件访问权限中手动开启");
                        return;
                    }
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!hasStoragePermission()) {
                    // shouldShowRequestPermissionRationale returns false both before the first
                    // request and after a permanent denial. The "first_storage_request" flag tells
                    // these two cases apart.
                    boolean shouldShowRationale = mActivity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (!shouldShowRationale) {
                        SharedPreferences prefs = mActivity.getSharedPreferences("download_prefs", Context.MODE_PRIVATE);
                        boolean firstRequest = prefs.getBoolean("first_storage_request", true);
                        
                        if (!firstRequest) {
                            sendErrorResponse("DownloadApp_StartCallBack", url, ErrorCode.ERROR_PERMISSION_DENIED_FOREVER, "存储权限被永久拒绝，请前往设置中手动开启");
                            return;
                        } else {
                            prefs.edit().putBoolean("first_storage_request", false).apply();
                        }
                    }
                    // The result arrives later in onRequestPermissionsResult, which replays these
                    // params.
                    pendingDownloadParams = params;
                    requestStoragePermission();
                    return;
                }
            }

            // Reached only when the needed storage permission is already held.
            startDownloadInternal(params);

        } catch (Exception e) {
            sendErrorResponse("DownloadApp_StartCallBack", "", ErrorCode.ERROR_NETWORK, "启动失败: " + e.getMessage());
        }
    }

    /**
     * Also called by the permission result handlers to replay a parked request. It re-parses the
     * JSON, so it depends only on the string it is given.
     */
    private static void startDownloadInternal(String params) {
        try {
            JSONObject json = new JSONObject(params);
            String url = json.getString("download_url");
            // Example: {"download_url":"…","name":"foo"} gives "foo.apk"; when "name" is missing
            // the file is "app.apk".
            String fileName = json.optString("name", "app") + ".apk";

            JSONObject managerParams = new JSONObject();
            managerParams.put("url", url);
            managerParams.put("fileName", fileName);
            
            DownloadManager.getInstance().start(managerParams.toString());
            
            // Success means only that the task was handed to the manager; progress and failures
            // arrive later through the state callback.
            sendSuccessResponse("DownloadApp_StartCallBack", url);
        } catch (Exception e) {
            sendErrorResponse("DownloadApp_StartCallBack", "", ErrorCode.ERROR_NETWORK, "启动失败: " + e.getMessage());
        }
    }

    /**
     * Maps "download_url" to the manager's "url" key. The reply confirms that the request was
     * forwarded, not that the task exists.
     */
    public static void pause(String params) {
        try {
            JSONObject json = new JSONObject(params);
            String url = json.getString("download_url");

            JSONObject managerParams = new JSONObject();
            managerParams.put("url", url);
            DownloadManager.getInstance().pause(managerParams.toString());
            
            sendSuccessResponse("DownloadApp_PauseCallBack", url);
        } catch (Exception e) {
            sendErrorResponse("DownloadApp_PauseCallBack", "", ErrorCode.ERROR_NETWORK, "暂停失败: " + e.getMessage());
        }
    }

    /**
     * Mirrors pause but calls the manager's resume; the resulting state is reported through the
     * state callback.
     */
    public static void resume(String params) {
        try {
            JSONObject json = new JSONObject(params);
            String url = json.getString("download_url");

            JSONObject managerParams = new JSONObject();
            managerParams.put("url", url);
            DownloadManager.getInstance().resume(managerParams.toString());
            
            sendSuccessResponse("DownloadApp_ResumeCallBack", url);
        } catch (Exception e) {
            sendErrorResponse("DownloadApp_ResumeCallBack", "", ErrorCode.ERROR_NETWORK, "恢复失败: " + e.getMessage());
        }
    }

    /**
     * Answers the whole list in one DownloadApp_QueryBatchCallBack event, keeping the input order.
     */
    public static void queryBatch(String params) {
        try {
            JSONObject json = new JSONObject(params);
            JSONArray listArray = json.getJSONArray("list");
            
            Collection<DownloadRecord> allTasks = DownloadManager.getInstance().getAllTasks();
            JSONArray resultList = new JSONArray();
            
            for (int i = 0; i < listArray.length(); i++) {
                JSONObject item = listArray.getJSONObject(i);
                String url = item.getString("download_url");
                
                DownloadRecord record = findRecordByUrl(allTasks, url);
                // Copies the input item so that any extra fields the caller sent are echoed back
                // next to the computed ones.
                JSONObject resultItem = new JSONObject(item.toString());

                // A URL the manager does not know is reported as a fresh "Begin" with progress 0
                // and no file or package.
                if (record == null) {
                    resultItem.put("state", "Begin");
                    resultItem.put("progress", 0);
                    resultItem.put("packageName", "");
                    resultItem.put("isInstalled", false);
                    resultItem.put("fileExists", false);
                } else {
                    resultItem.put("state", mapStateToCocos(record));
                    resultItem.put("progress", record.getProgress());
                    resultItem.put("packageName", record.packageName != null ? record.packageName : "");

                    boolean isInstalled = false;
                    boolean fileExists = false;

                    // The file and install checks run only for finished downloads; every other
                    // state reports both flags as false.
                    if ("success".equals(record.state)) {
                        if (record.filePath != null && !record.filePath.isEmpty()) {
                            File file = new File(record.filePath);
                            fileExists = file.exists();
                        }
                        if (record.packageName != null && !record.packageName.isEmpty()) {
                            isInstalled = ApkParser.isAppInstalled(mActivity, record.packageName);
                        }
                    }
                    resultItem.put("fileExists", fileExists);
                    resultItem.put("isInstalled", isInstalled);
                }
                resultList.put(resultItem);
            }
            
            JSONObject response = new JSONObject();
            response.put("errorCode", ErrorCode.SUCCESS);
            response.put("errorMsg", "");
            response.put("list", resultList);
            
            sendCallback("DownloadApp_QueryBatchCallBack", response);
        } catch (Exception e) {
            sendErrorResponse("DownloadApp_QueryBatchCallBack", "", ErrorCode.ERROR_NETWORK, "查询失败: " + e.getMessage());
        }
    }

    /**
     * An app that is already installed is opened; otherwise the downloaded APK is installed, first
     * asking for install-from-unknown-sources permission when needed.
     */
    public static void openOrInstall(String params) {
        try {
            // Every call, rejected ones included, schedules a reset in the finally block. Example:
            // first call at 0 s, a second at 1 s is rejected, and the guard clears at 2 s.
            if (isProcessingInstall) {
                JSONObject json = new JSONObject(params);
                String url = json.getString("download_url");
                sendErrorResponse("DownloadApp_OpenOrInstallCallBack", url, ErrorCode.ERROR_INSTALL_FAILED, "操作进行中，请稍候");
                return;
            }

            JSONObject json = new JSONObject(params);
            String url = json.getString("download_url");

            DownloadRecord record = findRecordByUrl(DownloadManager.getInstance().getAllTasks(), url);

            // A missing record and an unfinished one both get ERROR_FILE_DELETED.
            if (record == null || !"success".equals(record.state)) {
                sendErrorResponse("DownloadApp_OpenOrInstallCallBack", url, ErrorCode.ERROR_FILE_DELETED, "下载未完成");
                return;
            }

            // Launching takes priority over installing when the package is present, so an APK that
            // has been installed is never installed again.
            if (record.packageName != null && !record.packageName.isEmpty() && ApkParser.isAppInstalled(mActivity, record.packageName)) {
                if (openApp(record.packageName)) {
                    sendSuccessResponse("DownloadApp_OpenOrInstallCallBack", url);
                } else {
                    sendErrorResponse("DownloadApp_OpenOrInstallCallBack", url, ErrorCode.ERROR_INSTALL_FAILED, "打开应用失败");
                }
                return;
            }

            if (record.filePath != null && !record.filePath.isEmpty()) {
                File file = new File(record.filePath);

                if (!file.exists()) {
                    sendErrorResponse("DownloadApp_OpenOrInstallCallBack", url, ErrorCode.ERROR_FILE_DELETED, "文件已被删除");
                    return;
                }

                isProcessingInstall = true;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The file path and URL are parked for onActivityResult, which runs the
                    // install once the user returns from settings.
                    if (!mActivity.getPackageManager().canRequestPackageInstalls()) {
                        pendingInstallPath = file.getAbsolutePath();
                        pendingInstallUrl = url;
                        requestInstallPermission();
                        return;
                    }
                }

                // Success only means the installer screen was opened; the outcome of the install
                // is not observed here.
                boolean success = installApk(file);
                if (success) {
                    sendSuccessResponse("DownloadApp_OpenOrInstallCallBack", url);
                } else {
                    sendErrorResponse("DownloadApp_OpenOrInstallCallBack", url, ErrorCode.ERROR_INSTALL_FAILED, "安装失败，请检查文件是否损坏");
                }
            } else {
                sendErrorResponse("DownloadApp_OpenOrInstallCallBack", url, ErrorCode.ERROR_FILE_DELETED, "文件路径为空");
            }

        } catch (Exception e) {
            sendErrorResponse("DownloadApp_OpenOrInstallCallBack", "", ErrorCode.ERROR_INSTALL_FAILED, "操作失败: " + e.getMessage());
        } finally {
            // Release the in-progress guard after a short delay on every path
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    isProcessingInstall = false;
                }
            }, 2000);
        }
    }

    /**
     * Returns false only when building or starting the intent throws.
     */
    private static boolean installApk(File file) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From API 24, file URIs cannot be given to other apps, so the APK is shared
                // through a content URI with a one-off read grant. The authority must match the
                // FileProvider declared as packageName + ".fileprovider".
                Uri contentUri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }

            mActivity.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Translates manager states into the names the script side uses; any state not listed maps to
     * "Begin".
     */
    private static String mapStateToCocos(DownloadRecord record) {
        switch (record.state) {
            case "downloading": return "Downloading";
            case "paused": return "Pause";
            case "success": return "Downloaded";
            case "failed": return "Failed";
            case "resuming": return "Resuming";
            default: return "Begin";
        }
    }

    /**
     * Linear scan that returns the first exact URL match, or null when either argument is null or
     * nothing matches.
     */
    private static DownloadRecord findRecordByUrl(Collection<DownloadRecord> tasks, String url) {
        if (tasks == null || url == null) return null;
        for (DownloadRecord task : tasks) {
            if (url.equals(task.url)) {
                return task;
            }
        }
        return null;
    }

    /**
     * Always true below API 23, where permissions are granted at install time.
     */
    private static boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private static void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mActivity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE);
        }
    }

    /**
     * Opens the per-app all-files-access screen; if that intent fails, it falls back to the
     * general list screen. Both report back with REQUEST_CODE_MANAGE_STORAGE.
     */
    private static void requestManageStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
                mActivity.startActivityForResult(intent, REQUEST_CODE_MANAGE_STORAGE);
            } catch (Exception e) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                mActivity.startActivityForResult(intent, REQUEST_CODE_MANAGE_STORAGE);
            }
        }
    }

    /**
     * Set only while waiting for the install-permission screen; cleared in onActivityResult once
     * it has been handled.
     */
    private static String pendingInstallPath = null;
    private static String pendingInstallUrl = null;

    /**
     * A failure to open settings is only logged, leaving the pending path set and no reply sent.
     */
    private static void requestInstallPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
                mActivity.startActivityForResult(intent, REQUEST_CODE_INSTALL);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false when the package has no launcher activity or starting it throws.
     */
    private static boolean openApp(String packageName) {
        try {
            Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mActivity.startActivity(intent);
                return true;
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stamps the event name into the given object, so callers' JSON is mutated. All replies leave
     * through this single native bridge call.
     */
    private static void sendCallback(String eventName, JSONObject params) {
        try {
            params.put("eventName", eventName);

            JsbBridge.downloadStateCallback(params.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void sendErrorResponse(String eventName, String url, int errorCode, String errorMsg) {
        try {
            JSONObject response = new JSONObject();
            response.put("errorCode", errorCode);
            response.put("errorMsg", errorMsg);
            response.put("download_url", url);
            sendCallback(eventName, response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same shape as an error reply, with code 0 and an empty message.
     */
    private static void sendSuccessResponse(String eventName, String url) {
        try {
            JSONObject response = new JSONObject();
            response.put("errorCode", ErrorCode.SUCCESS);
            response.put("errorMsg", "");
            response.put("download_url", url);
            sendCallback(eventName, response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only REQUEST_CODE_STORAGE is handled, and other codes are ignored. A grant replays the
     * parked start request; a denial reports it as permanent or not, using the rationale check.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingDownloadParams != null) {
                    startDownloadInternal(pendingDownloadParams);
                    pendingDownloadParams = null;
                }
            } else {
                try {
                    JSONObject json = new JSONObject(pendingDownloadParams);
                    String url = json.getString("download_url");
                    
                    // If no rationale is shown right after a denial, the user chose not to be
                    // asked again, so the error is the "forever" one.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !mActivity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        sendErrorResponse("DownloadApp_StartCallBack", url, ErrorCode.ERROR_PERMISSION_DENIED_FOREVER, "存储权限被永久拒绝，请前往设置中手动开启");
                    } else {
                        sendErrorResponse("DownloadApp_StartCallBack", url, ErrorCode.ERROR_PERMISSION_DENIED, "用户拒绝了存储权限");
                    }
                    pendingDownloadParams = null;
                } catch (Exception e) {
                    sendErrorResponse("DownloadApp_StartCallBack", "", ErrorCode.ERROR_PERMISSION_DENIED, "用户拒绝了存储权限");
                }
            }
        }
    }

    /**
     * Handles the return from the two settings screens opened by requestManageStoragePermission
     * and requestInstallPermission, then clears the matching pending state.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_MANAGE_STORAGE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    if (pendingDownloadParams != null) {
                        startDownloadInternal(pendingDownloadParams);
                    } else {
                        // Nothing was parked, so there is no start request to answer.
                        return;
                    }
                } else {
                    try {
                        JSONObject json = new JSONObject(pendingDownloadParams);
                        String url = json.getString("download_url");
                        sendErrorResponse("DownloadApp_StartCallBack", url, ErrorCode.ERROR_PERMISSION_DENIED_FOREVER, "存储权限被拒绝，请前往设置 > 应用 > 所有文件访问权限中手动开启");
                    } catch (Exception e) {
                        sendErrorResponse("DownloadApp_StartCallBack", "", ErrorCode.ERROR_PERMISSION_DENIED_FOREVER, "存储权限被拒绝");
                    }
                }
                // Runs after both outcomes, so a parked request is replayed or rejected only once.
                pendingDownloadParams = null;
            }
        } else if (requestCode == REQUEST_CODE_INSTALL) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (mActivity.getPackageManager().canRequestPackageInstalls()) {
                    if (pendingInstallPath != null) {
                        boolean success = installApk(new File(pendingInstallPath));
                        if (success) {
                            sendSuccessResponse("DownloadApp_OpenOrInstallCallBack", pendingInstallUrl);
                        } else {
                            sendErrorResponse("DownloadApp_OpenOrInstallCallBack", pendingInstallUrl, ErrorCode.ERROR_INSTALL_FAILED, "安装失败，请检查文件是否损坏");
                        }
                    } else {
                        return;
                    }
                } else {
                    // The user left the settings screen without granting install permission; the
                    // parked request is answered with an error.
                    sendErrorResponse("DownloadApp_OpenOrInstallCallBack", pendingInstallUrl, ErrorCode.ERROR_INSTALL_FAILED, "安装权限被拒绝，请前往设置中手动开启");
                }
                pendingInstallPath = null;
                pendingInstallUrl = null;
            }
        }
    }

}
