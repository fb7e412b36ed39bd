/*
 * Tests the audio and video source wrappers against Robolectric's media shadows. Tracks and
 * metadata are registered under a DataSource key for each way a source can be named: a raw
 * resource, an asset Uri, or a Uri with request headers. Each source is then expected to select
 * its first track of the wanted kind, report its source type and read metadata. The last test
 * covers the codec list and the compat wrappers that hand out a codec's buffers by index.
 */
package ly.img.android.pesdk.backend.decoder

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import ly.img.android.IMGLY
import ly.img.android.R
import ly.img.android.pesdk.backend.decoder.media.InputBufferCompat
import ly.img.android.pesdk.backend.decoder.media.MediaCodecListCompat
import ly.img.android.pesdk.backend.decoder.media.OutputBufferCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MediaSourceTest {
    private lateinit var context: Context
    /**
     * This is the asset form that isAssetUri checks for, and the sources are expected to open
     * test_media.mp4 from the assets.
     */
    private val assetUri = Uri.parse("file:///android_asset/test_media.mp4")

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        IMGLY.appContext = context
        // A resource or an asset is named by where it starts in the package.
        DataSource.setFileDescriptorTransform { _, offset -> "package@$offset" }
    }

    /**
     * Builds the key that the shadows match on from a descriptor, its start offset and its length.
     * With the transform from setUp, opening the same resource twice yields equal keys.
     */
    private fun dataSourceOf(fd: AssetFileDescriptor) = DataSource.toDataSource(fd.fileDescriptor, fd.startOffset, fd.length)

    /** A video track, then a mono audio track at 22050 Hz. */
    private fun addVideoAndAudio(dataSource: DataSource) {
        // Order matters: the video track gets index 0 and the audio track index 1.
        ShadowMediaExtractor.addTrack(dataSource, MediaFormat.createVideoFormat("video/avc", 320, 240), ByteArray(4))
        ShadowMediaExtractor.addTrack(dataSource, MediaFormat.createAudioFormat("audio/mp4a-latm", 22050, 1), ByteArray(4))
    }

    @Test
    fun audioSourcesSelectTheirFirstAudioTrackAndMakeAnAudioTrackForIt() {
        // Each source kind is registered under the key its AudioSource is expected to build, so
        // all three see the same two tracks.
        val resourceData = dataSourceOf(context.resources.openRawResourceFd(R.raw.test_media))
        addVideoAndAudio(resourceData)
        addVideoAndAudio(dataSourceOf(context.assets.openFd("test_media.mp4")))
        val uri = Uri.parse("https://example.invalid/sound.m4a")
        addVideoAndAudio(DataSource.toDataSource(context, uri))

        val sources = listOf(AudioSource.create(R.raw.test_media), AudioSource.create(assetUri), AudioSource.create(uri, mapOf("Token" to "1")))

        assertEquals(listOf(AudioSource.SOURCE_TYPE.RESOURCE, AudioSource.SOURCE_TYPE.ASSET, AudioSource.SOURCE_TYPE.URI), sources.map { it.sourceType })
        for (source in sources) {
            // Index 1 is the audio track, selected on the extractor and reported by the source.
            assertEquals(1, source.mediaExtractor.sampleTrackIndex)
            assertEquals(1, source.audioTrackIndex)
        }
        val source = sources[0]
        assertEquals(22050, source.sampleRate)
        val audioTrack = source.audioTrack
        assertEquals(22050, audioTrack.sampleRate)
        assertEquals(AudioFormat.CHANNEL_OUT_MONO, audioTrack.channelConfiguration)
        // The AudioTrack is expected to be cached until it is released, then rebuilt. Its 22050 Hz
        // mono setup comes from the registered format.
        assertSame(audioTrack, source.audioTrack)
        audioTrack.release()
        assertNotSame(audioTrack, source.audioTrack)
    }

    @Test
    fun anAudioSourceWithoutAnAudioTrackFails() {
        val uri = Uri.parse("file:///videos/silent.mp4")
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, uri), MediaFormat.createVideoFormat("video/avc", 320, 240), ByteArray(4))

        val source = AudioSource.create(uri)

        // With only a video track present, nothing is selected, both indices are -1, and reading
        // the sample rate throws.
        assertEquals(-1, source.mediaExtractor.sampleTrackIndex)
        assertEquals(-1, source.audioTrackIndex)
        assertThrows(RuntimeException::class.java) { source.sampleRate }
    }

    @Test
    fun videoSourcesSelectTheirFirstVideoTrackAndReadMetadata() {
        // The resource's tracks: audio, video, audio.
        ShadowMediaExtractor.addTrack(dataSourceOf(context.resources.openRawResourceFd(R.raw.test_media)), MediaFormat.createAudioFormat("audio/mp4a-latm", 22050, 1), ByteArray(4))
        // Tracks added to an existing key are appended, so the resource now holds audio, video,
        // audio and its first video track is index 1. The asset's first video track is index 0.
        addVideoAndAudio(dataSourceOf(context.resources.openRawResourceFd(R.raw.test_media)))
        addVideoAndAudio(dataSourceOf(context.assets.openFd("test_media.mp4")))
        val http = Uri.parse("http://example.invalid/clip.mp4")
        val file = Uri.parse("file:///videos/clip.mp4")
        // Metadata is keyed by the Uri string with the same headers the source is created with, or
        // by context and Uri for a file.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(http.toString(), mapOf("Token" to "1")), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000")
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, file), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")

        assertEquals(1, VideoSource.create(R.raw.test_media).mediaExtractor.sampleTrackIndex)
        val asset = VideoSource.create(assetUri)
        assertEquals(0, asset.mediaExtractor.sampleTrackIndex)
        assertEquals(0, asset.videoTrackIndex)
        assertEquals("1000", VideoSource.create(http, mapOf("Token" to "1")).metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
        assertEquals("2000", VideoSource.create(file).metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
    }

    @Test
    fun codecsAreListedAndTheirBuffersHandedOutByIndex() {
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createAudioFormat("audio/raw", 22050, 1)).build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.listed").setCapabilities(capabilities).build())
        // Searches all indices rather than assuming a position for the added codec.
        assertTrue((0 until MediaCodecListCompat.codecCount).any { MediaCodecListCompat[it].name == "test.listed" })

        // A decoder with 16-byte input and output buffers whose function copies each input to the
        // output unchanged.
        ShadowMediaCodec.addDecoder("test.copy", ShadowMediaCodec.CodecConfig(16, 16) { input, output -> output.put(input) })
        val codec = MediaCodec.createByCodecName("test.copy")
        codec.configure(MediaFormat.createAudioFormat("audio/raw", 22050, 1), null, null, 0)
        codec.start()
        val inputs = InputBufferCompat(codec)
        val outputs = OutputBufferCompat(codec)

        val inputIndex = codec.dequeueInputBuffer(0)
        // Writes three bytes into the dequeued input buffer and queues them with size 3.
        inputs[inputIndex]!!.put(byteArrayOf(7, 8, 9))
        codec.queueInputBuffer(inputIndex, 0, 3, 0, 0)
        val info = MediaCodec.BufferInfo()
        var outputIndex = codec.dequeueOutputBuffer(info, 0)
        // A negative index is one of MediaCodec's info codes rather than a buffer, so
        // outputs.refresh() runs before each retry until a real index comes back.
        while (outputIndex < 0) {
            outputs.refresh()
            outputIndex = codec.dequeueOutputBuffer(info, 0)
        }

        // The copy codec passed the three bytes through, so byte 1 is 8; a negative index gives
        // null rather than throwing.
        assertEquals(3, info.size)
        assertEquals(8.toByte(), outputs[outputIndex]!!.get(1))
        assertNull(inputs[-1])
    }
}
