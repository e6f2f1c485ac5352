package com.zenrevio.playerService;

/* What RadioService tells the screens. It may call from any thread. */
public interface RadioListener {
    void onRadioLoading();

    void onRadioConnected();

    void onRadioStarted();

    void onRadioStopped();

    void onMetaDataReceived(String key, String value);

    void onError();
}
