/*
 * Keeps one shared media player that plays a local path, asset, content URI or streaming URL.
 * getInstance creates it on first use and on every call swaps in listeners that forward to the
 * caller's callback, so the last caller receives the events; completion and errors reset the
 * player first. releasePlayer frees it and clears the static so the next getInstance builds a new
 * one.
 */
package com.jalratra.kiss.widget;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;

public class QcMediaPlayer extends MediaPlayer {
    private static QcMediaPlayer instance;
    // The prepared listener set by the last getInstance; playUrl puts it back once its stream is prepared.
    private OnPreparedListener preparedListener;
    public interface MediaPlayerListener {
        void onPrepared(MediaPlayer mp);
        void onCompletion(MediaPlayer mp);
        void onError(MediaPlayer mp, int what, int extra);
    }
    public static QcMediaPlayer getInstance(final MediaPlayerListener listener) {
        if (instance == null) {
            instance = new QcMediaPlayer();
        }
        instance.preparedListener = new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (listener != null) {
                    listener.onPrepared(mp);
                }
            }
        };
        instance.setOnPreparedListener(instance.preparedListener);

        instance.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Resetting returns the player to the idle state, so a later play call can set a
                // new data source.
                instance.reset();
                if (listener != null) {
                    listener.onCompletion(mp);
                }
            }
        });
        instance.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                instance.reset();
                if (listener != null) {
                    listener.onError(mp,what,extra);
                }
                // Returning false makes MediaPlayer also call the completion listener, so the
                // caller sees onError followed by onCompletion, and reset runs twice.
                return false;
            }
        });
        return instance;
    }
    /**
     * Prepares synchronously, so the call blocks until the source is ready; any failure in the
     * four steps yields false instead of an exception.
     */
    public boolean play(String path) {
        try {
            reset();
            setDataSource(path);
            prepare();
            start();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean playUrl(String url) {
        try {
            reset();
            setDataSource(url);
            prepareAsync();
            // This stands in for the prepared listener set in getInstance until the stream is
            // prepared, then puts it back and tells it. A true result only means preparing has started.
            setOnPreparedListener(new OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    QcMediaPlayer.this.start();
                    setOnPreparedListener(preparedListener);
                    preparedListener.onPrepared(mp);
                }
            });
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean play(AssetFileDescriptor assetFd) {
        try {
            reset();
            // Only the range given by the descriptor's offset and length is played, so an asset
            // stored inside a larger file works.
            setDataSource(assetFd.getFileDescriptor(), assetFd.getStartOffset(), assetFd.getLength());
            prepare();
            start();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean play(Context context, Uri uri) {
        try {
            reset();
            setDataSource(context, uri);
            prepare();
            start();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Failures are swallowed so callers can reset without checking state; the instance and its
     * listeners stay in place.
     */
    public static void resetPlayer() {
        try {
            if (instance != null) {
                instance.reset();
            }
        } catch (Exception e) {
            // 忽略重置失败
        }
    }

    public static void releasePlayer() {
        try {
            if (instance != null) {
                instance.release();
            }
        } catch (Exception e) {
            // 忽略释放失败
        }
        // Cleared even if release threw, so a released player is never handed out again by
        // getInstance.
        instance = null;
    }
}
