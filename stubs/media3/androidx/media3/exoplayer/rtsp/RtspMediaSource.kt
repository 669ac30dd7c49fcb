/*
 * Stand-in for media3's RTSP module (androidx.media3:media3-exoplayer-rtsp), which no registry
 * here serves. DefaultMediaSourceFactory loads this Factory by name for rtsp:// items. Its source
 * prepares but never publishes a timeline: the player stays BUFFERING, without an error, and
 * shows no video.
 */
package androidx.media3.exoplayer.rtsp

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.Allocator
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

class RtspMediaSource private constructor(private val mediaItem: MediaItem) : BaseMediaSource() {

    class Factory : MediaSource.Factory {
        override fun setDrmSessionManagerProvider(provider: DrmSessionManagerProvider): MediaSource.Factory = this
        override fun setLoadErrorHandlingPolicy(policy: LoadErrorHandlingPolicy): MediaSource.Factory = this
        override fun getSupportedTypes(): IntArray = intArrayOf(C.CONTENT_TYPE_RTSP)
        override fun createMediaSource(mediaItem: MediaItem): MediaSource = RtspMediaSource(mediaItem)
    }

    override fun getMediaItem(): MediaItem = mediaItem
    override fun prepareSourceInternal(mediaTransferListener: TransferListener?) {}
    override fun releaseSourceInternal() {}
    override fun maybeThrowSourceInfoRefreshError() {}
    override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod =
        throw UnsupportedOperationException("RTSP stand-in plays nothing")
    override fun releasePeriod(mediaPeriod: MediaPeriod) {}
}
