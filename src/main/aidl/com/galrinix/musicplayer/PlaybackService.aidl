package com.galrinix.musicplayer;

// What PlaybackController asks of the playing service (MusicService).
interface PlaybackService {
    void open(in long[] list, int position);
    void enqueue(in long[] list, boolean next);
    void openFile(String path);
    void play();
    void pause();
    void stop();
    void next();
    void prev(boolean force);
    boolean isPlaying();
    long position();
    long duration();
    void seek(long pos);
    long getAudioId();
    long getAlbumId();
    String getTrackName();
    String getArtistName();
    long[] getQueue();
    int getQueuePosition();
    void setQueuePosition(int index);
    void moveQueueItem(int from, int to);
    int removeTrack(long id);
    void clearQueue();
    int getShuffleMode();
    void setShuffleMode(int mode);
    int getRepeatMode();
    void setRepeatMode(int mode);
    int getAudioSessionId();
    void setSpeed(float speed);
    void setLockScreenEnabled(boolean enabled);
    void setSleepTimer(long ms);
    void cancelSleepTimer();
    void refresh();
}
