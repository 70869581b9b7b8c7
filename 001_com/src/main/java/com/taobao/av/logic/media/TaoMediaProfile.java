package com.taobao.av.logic.media;

import android.media.AudioFormat;

/**
 *<p>音视频编码配置类</p>
 */
public class TaoMediaProfile {
    // 音视频流录制参数
    public int videoSource; // <视频源
    public int audioSource; // <音频源
    public int duration; // <录制时长

    public int quality; // <可选的质量值
    public int fileFormat; // <输出文件的格式

    // 视频输出参数
    public int videoCodec; // <视频编解码器
    public int videoBitRate; // <视频编解码码率
    public int videoFrameRate; // <视频桢率
    public int videoFrameWidth; // <视频帧宽度
    public int videoFrameHeight; // <视频帧高度

    // 音频输出参数
    public int audioCodec; // <音频编解码器
    public int audioBitRate; // <音频编解码码率
    public int audioSampleRate; // <音频的采样率
    public int audioChannels; // <输出音频的声道数
    public int audioFormat; // <音频格式

    /**
     * Defaults: a 640x480 frame at 20 fps and 384000 bit/s, with mono 16-bit PCM audio at 44100
     * Hz. audioChannels holds an AudioFormat channel mask, not a count.
     */
    public TaoMediaProfile() {
        videoSource = 1; // <视频源
        audioSource = 1; // <音频源
        duration = 0; // <录制时长

        quality = 0; // <可选的质量值
        fileFormat = 2; // <输出文件的格式

        // 视频输出参数
        videoCodec = 2; // <视频编解码器
        videoBitRate = 384000; // <视频编解码码率
        videoFrameRate = 20; // <视频桢率
        videoFrameWidth = 640; // <视频帧宽度
        videoFrameHeight = 480; // <视频帧高度

        // 音频输出参数
        audioCodec = 3; // <音频编解码器
        audioBitRate = 0; // <音频编解码码率
        audioSampleRate = 44100; // <音频的采样率
        audioChannels = AudioFormat.CHANNEL_IN_MONO; // <输出音频的声道数
        audioFormat = AudioFormat.ENCODING_PCM_16BIT; // <音频格式
    }

    /**
     * Positional: width comes before height, and audioChannels must be a channel mask that
     * getAudioChannelCount accepts.
     */
    public TaoMediaProfile(int videoSource, int audioSource, int duration, int quality, int fileFormat,
            int videoCodec, int videoBitRate, int videoFrameRate, int videoWidth, int videoHeight,
            int audioCodec, int audioBitRate, int audioSampleRate, int audioChannels, int audioFormat) {
        this.videoSource = videoSource;
        this.audioSource = audioSource;
        this.duration = duration;
        this.quality = quality;
        this.fileFormat = fileFormat;

        this.videoCodec = videoCodec;
        this.videoBitRate = videoBitRate;
        this.videoFrameRate = videoFrameRate;
        this.videoFrameWidth = videoWidth;
        this.videoFrameHeight = videoHeight;

        this.audioCodec = audioCodec;
        this.audioBitRate = audioBitRate;
        this.audioSampleRate = audioSampleRate;
        this.audioChannels = audioChannels;
        this.audioFormat = audioFormat;
    }

    /**
     * Gets the bits per sample for the audio encoding format
     *
     */
    public int getEncodeBitsPerSample() {
        // Every format other than ENCODING_PCM_8BIT, unset values included, reports 16.
        if (audioFormat == AudioFormat.ENCODING_PCM_8BIT) {
            return 8;
        }

        // Default to 16
        return 16;
    }

    /**
     * Gets the number of audio channel for the audio input configuration
     *
     */
    public int getAudioChannelCount() {
        // Maps a channel mask to a count. Any value not listed throws IllegalArgumentException,
        // which reaches callers of TaoMuxEncoder.createOutputFile.
        switch (audioChannels) {
        case 3:
        case AudioFormat.CHANNEL_IN_STEREO:
        case 48:
            return 2;
        case AudioFormat.CHANNEL_IN_DEFAULT:
        case 2:
        case AudioFormat.CHANNEL_IN_MONO:
            return 1;
        default:
            throw new IllegalArgumentException("Unsupported channel configuration.");
        }
    }
}
