package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39301$16 implements Downloader.DownloadListener
{
    final Audio39301    audio;
    final AudioItem     item;

    Audio39301$16(Audio39301 paramAudio, AudioItem paramAudioItem) { audio = paramAudio; item = paramAudioItem; }

    @Override
    public final void onComplete(DownloadResult result)                 { Audio39301.access$2900(audio, item, result); }

    @Override
    public final void onFailure(String path, int errorCode)
    {
        // Only codes -3 and -1 record the path. Other failure codes are ignored here.
        if (errorCode == -3 || errorCode == -1)
            audio.lastBad7Html = path;
    }
}
