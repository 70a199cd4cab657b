package pl.renbelio.lublinlrot.utils

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log

/**
 * One MediaPlayer streaming an address at a time, used from the main thread. MediaPlayer throws
 * when asked for its position or duration before it is prepared, so the prepared state is kept
 * here and those reads give 0 until then.
 */
object PlayAudioManager {
    private const val TAG = "PlayAudioManager"
    private const val STEP_MS = 10_000

    private var mediaPlayer: MediaPlayer? = null
    private var currentId: Int? = null
    private var prepared = false
    private var startWhenPrepared = false

    /** Set when a track plays to its end; the reader resets its display and clears it. */
    @Volatile
    var resetAll: Boolean = false

    /** Resumes the player of the same id, or starts streaming url in a new one. */
    fun play(context: Context, url: String, id: Int) {
        val current = mediaPlayer
        if (current != null && currentId == id) {
            if (!prepared) {
                startWhenPrepared = true
                return
            }
            try {
                if (!current.isPlaying) current.start()
                return
            } catch (e: IllegalStateException) {
                Log.e(TAG, "resume failed, starting again", e)
            }
        }
        killMediaPlayer()

        val player = MediaPlayer()
        mediaPlayer = player
        currentId = id
        prepared = false
        startWhenPrepared = true
        try {
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
        } catch (e: Exception) {
            Log.e(TAG, "audio attributes not set", e)
        }
        try {
            player.setDataSource(url)
            player.setOnPreparedListener { mp ->
                if (mp === mediaPlayer) {
                    prepared = true
                    if (startWhenPrepared) mp.start()
                }
            }
            player.setOnCompletionListener { mp ->
                if (mp === mediaPlayer) {
                    resetAll = true
                    // The next play streams the track again from the start.
                    killMediaPlayer()
                }
            }
            player.setOnErrorListener { mp, what, extra ->
                Log.e(TAG, "playback error $what/$extra")
                if (mp === mediaPlayer) killMediaPlayer()
                true
            }
            player.prepareAsync()
        } catch (e: Exception) {
            Log.e(TAG, "cannot play $url", e)
            killMediaPlayer()
        }
    }

    fun isPlay(): Boolean {
        val player = mediaPlayer ?: return false
        return prepared && try {
            player.isPlaying
        } catch (e: IllegalStateException) {
            false
        }
    }

    fun pause() {
        startWhenPrepared = false
        val player = mediaPlayer ?: return
        if (!prepared) return
        try {
            if (player.isPlaying) player.pause()
        } catch (e: IllegalStateException) {
            Log.e(TAG, "pause failed", e)
        }
    }

    /** Stops and releases the player; calling it again does nothing. */
    fun killMediaPlayer() {
        val player = mediaPlayer ?: return
        val wasPrepared = prepared
        mediaPlayer = null
        currentId = null
        prepared = false
        startWhenPrepared = false
        try {
            if (wasPrepared) player.stop()
        } catch (e: IllegalStateException) {
            Log.e(TAG, "stop failed", e)
        }
        try {
            player.release()
        } catch (e: Exception) {
            Log.e(TAG, "release failed", e)
        }
    }

    fun fastForward() {
        seekTo(getPosition() + STEP_MS)
    }

    fun fastRewind() {
        seekTo(getPosition() - STEP_MS)
    }

    /** Moves to ms, kept inside the track. */
    fun seekTo(ms: Int) {
        val player = mediaPlayer ?: return
        if (!prepared) return
        val length = getTrackLength()
        val target = if (length > 0) ms.coerceIn(0, length) else ms.coerceAtLeast(0)
        try {
            player.seekTo(target)
        } catch (e: IllegalStateException) {
            Log.e(TAG, "seek failed", e)
        }
    }

    /** Track length in ms; 0 without a prepared player. */
    fun getTrackLength(): Int = read { it.duration }

    /** Playback position in ms; 0 without a prepared player. */
    fun getPosition(): Int = read { it.currentPosition }

    private fun read(value: (MediaPlayer) -> Int): Int {
        val player = mediaPlayer ?: return 0
        if (!prepared) return 0
        return try {
            value(player).coerceAtLeast(0)
        } catch (e: IllegalStateException) {
            0
        }
    }
}
