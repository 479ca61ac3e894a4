/*
 * Stand-in for Play asset delivery written for this project. There is no Play Store here: the
 * packs are served from a folder on this machine named by the system property "assetpacks.dir",
 * which holds one folder per pack with the pack's asset files (e.g.
 * <dir>/en_mini_animal_FreeContentOnDemand/cards/zebra.jpg). A fetch "downloads" a pack by
 * reporting its progress and copying it into the app's files, over Wi-Fi or, once the user has
 * allowed it, over mobile data; without a network it fails with NETWORK_ERROR.
 */
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Each fetch posts one load per pack to the main looper, so the file copying runs on the UI thread
 * rather than in the background as in the Play library, and each getInstance call makes a new
 * manager with its own listeners and mobile-data flag. A load reports DOWNLOADING once per file,
 * then TRANSFERRING, then COMPLETED or FAILED. Files are first copied into a partial folder and
 * then renamed into place, so getPackLocation only finds a pack once every file has been copied.
 * Off Wi-Fi, a pack stays at WAITING_FOR_WIFI until the dialog's Download button is pressed.
 */
public final class AssetPackManagerFactory {
    public static final String PACKS_DIR_PROPERTY = "assetpacks.dir";

    private AssetPackManagerFactory() {
    }

    public static AssetPackManager getInstance(Context context) {
        return new FolderAssetPackManager(context.getApplicationContext());
    }

    private static class FolderAssetPackManager implements AssetPackManager {
        private final Context context;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final List<AssetPackStateUpdateListener> listeners = new ArrayList<>();
        private boolean mobileDataAllowed = false;

        FolderAssetPackManager(Context context) {
            this.context = context;
        }

        @Override
        public void registerListener(AssetPackStateUpdateListener listener) {
            listeners.add(listener);
        }

        @Override
        public AssetPackLocation getPackLocation(String packName) {
            File assets = installedAssets(packName);
            return assets.isDirectory() ? new AssetPackLocation(assets.getAbsolutePath()) : null;
        }

        private File installedAssets(String packName) {
            return new File(context.getFilesDir(), "assetpacks/" + packName + "/assets");
        }

        @Override
        public Task<Void> fetch(List<String> packNames) {
            for (String pack : packNames) {
                handler.post(() -> load(pack));
            }
            // The returned task is already complete, with null, before any pack has been loaded,
            // so progress arrives only through the listeners, unlike the Play library, whose fetch
            // task completes with the packs' states.
            return Tasks.forResult(null);
        }

        private void load(String pack) {
            if (getPackLocation(pack) != null) {
                report(pack, AssetPackStatus.COMPLETED, 0, 0);
                return;
            }
            String dir = System.getProperty(PACKS_DIR_PROPERTY);
            File source = dir == null ? null : new File(dir, pack);
            if (source == null || !source.isDirectory()) {
                report(pack, AssetPackStatus.FAILED, AssetPackErrorCode.PACK_UNAVAILABLE, 0);
                return;
            }
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = manager.getActiveNetworkInfo();
            if (network == null || !network.isConnected()) {
                report(pack, AssetPackStatus.FAILED, AssetPackErrorCode.NETWORK_ERROR, 0);
                return;
            }
            if (network.getType() != ConnectivityManager.TYPE_WIFI && !mobileDataAllowed) {
                report(pack, AssetPackStatus.WAITING_FOR_WIFI, 0, 0);
                return;
            }
            List<File> files = new ArrayList<>();
            collect(source, files);
            long total = 0;
            for (File file : files) {
                total += file.length();
            }
            // One progress step per file, then the transfer into the app's files.
            long downloaded = 0;
            for (File file : files) {
                downloaded += file.length();
                report(pack, AssetPackStatus.DOWNLOADING, downloaded, total);
            }
            report(pack, AssetPackStatus.TRANSFERRING, total, total);
            File target = installedAssets(pack);
            File partial = new File(target.getParentFile(), "partial");
            try {
                for (File file : files) {
                    File copy = new File(partial, source.toPath().relativize(file.toPath()).toString());
                    copy.getParentFile().mkdirs();
                    Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                if (!partial.renameTo(target)) {
                    throw new IOException("Cannot install " + pack);
                }
            } catch (IOException e) {
                report(pack, AssetPackStatus.FAILED, AssetPackErrorCode.PACK_UNAVAILABLE, 0);
                return;
            }
            report(pack, AssetPackStatus.COMPLETED, total, total);
        }

        private static void collect(File dir, List<File> files) {
            File[] children = dir.listFiles();
            if (children == null) {
                return;
            }
            for (File child : children) {
                if (child.isDirectory()) {
                    collect(child, files);
                } else {
                    files.add(child);
                }
            }
        }

        private void report(String pack, int status, long bytes, long total) {
            int errorCode = status == AssetPackStatus.FAILED ? (int) bytes : AssetPackErrorCode.NO_ERROR;
            AssetPackState state = new AssetPackState(pack, status, errorCode,
                    status == AssetPackStatus.FAILED ? 0 : bytes, total);
            for (AssetPackStateUpdateListener listener : new ArrayList<>(listeners)) {
                listener.onStateUpdate(state);
            }
        }

        @Override
        public Task<Integer> showCellularDataConfirmation(Activity activity) {
            TaskCompletionSource<Integer> result = new TaskCompletionSource<>();
            new AlertDialog.Builder(activity)
                    .setMessage("Download the app's content over mobile data?")
                    .setPositiveButton("Download", (dialog, which) -> {
                        mobileDataAllowed = true;
                        result.trySetResult(Activity.RESULT_OK);
                    })
                    .setNegativeButton("Wait for Wi-Fi", (dialog, which) -> result.trySetResult(Activity.RESULT_CANCELED))
                    .setOnCancelListener(dialog -> result.trySetResult(Activity.RESULT_CANCELED))
                    .show();
            return result.getTask();
        }
    }
}
