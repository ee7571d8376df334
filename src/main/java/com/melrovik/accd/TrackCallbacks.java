package com.melrovik.accd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The steps the nine track activities share: the list of their playlist's tracks, the download of
 * a tapped track through the audio cache and the dialogs that show its tag.
 */
final class TrackCallbacks {

    /**
     * Takes the outcome of one download: the cached file, or a message with code -1 (download
     * error) or -2 (cancelled, the message is the URI).
     */
    interface TrackListener {
        void onResult(TrackResult result);
        void onError(String message, int code);
    }

    /**
     * Shows a ListView of the titles of the tracks of the playlist that getter gives once
     * loadedAction is broadcast. A tap on a track downloads it and passes the outcome to the
     * listener that factory makes for it.
     */
    static void listTracks(final Activity activity, String loadedAction, final Supplier<Playlist> getter,
            final Function<AudioItem, TrackListener> factory) {
        final ListView list = new ListView(activity);
        list.setId(android.R.id.list);
        activity.setContentView(list);
        IntentFilter filter = new IntentFilter(loadedAction);
        filter.addCategory("android.intent.category.DEFAULT");
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
                final List<AudioItem> tracks = getter.get().tracks;
                List<String> titles = new ArrayList<>();
                for (AudioItem item : tracks) {
                    titles.add(item.title);
                }
                list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, titles));
                list.setOnItemClickListener((parent, view, position, id) -> {
                    AudioItem item = tracks.get(position);
                    download(activity, item.path, factory.apply(item));
                });
            }
        }, filter);
    }

    /**
     * Asks AudioCacheService to download uri and passes the outcome for that uri to listener,
     * unless the activity that asked is destroyed by then, then stops listening.
     */
    static void download(Context context, final String uri, final TrackListener listener) {
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        IntentFilter filter = new IntentFilter("com.melrovik.accd.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.melrovik.accd.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.melrovik.accd.FileDownloader.broadcast.ERROR");
        filter.addAction("com.melrovik.accd.FileDownloader.broadcast.CANCELLED");
        filter.addCategory("android.intent.category.DEFAULT");
        manager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (!uri.equals(intent.getStringExtra("com.melrovik.accd.extra.FROM_URI"))) {
                    return; // another track's download
                }
                manager.unregisterReceiver(this);
                if (context instanceof Activity && ((Activity) context).isDestroyed()) {
                    return; // the user left the activity
                }
                String action = intent.getAction();
                if (action.equals("com.melrovik.accd.FileDownloader.broadcast.ERROR")) {
                    listener.onError(intent.getStringExtra("com.melrovik.accd.extra.ERROR_MESSAGE"), -1);
                } else if (action.equals("com.melrovik.accd.FileDownloader.broadcast.CANCELLED")) {
                    listener.onError(uri, -2);
                } else {
                    listener.onResult(new TrackResult(intent.getStringExtra("com.melrovik.accd.extra.TO_PATH")));
                }
            }
        }, filter);
        Intent intent = new Intent("com.melrovik.accd.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
        intent.putExtra("com.melrovik.accd.extra.FROM_URI", uri);
        context.startService(intent);
    }

    /** The text of dialog 2: the info fields that are not empty, one a line. */
    static String infoText(String... fields) {
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            if (field != null && field.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        return text.toString();
    }

    /** Builds dialog 2, the track info with the given text, or dialog 3, shown while the tag is read. */
    static Dialog createDialog(Activity activity, int id, String text) {
        if (id == 2) {
            return new AlertDialog.Builder(activity).setMessage(text).create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(activity);
            dialog.setMessage(activity.getString(R.string.getting_track_info));
            return dialog;
        }
        return null;
    }
}
