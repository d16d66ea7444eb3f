/*
 * Callbacks the UI invokes so the accessory service broadcasts commands to connected peers; the
 * Commands constant names become the message ids.
 */
package com.selmeza.liedetector.service;

import com.selmeza.liedetector.ui.ResultActivity;

import java.util.List;

public interface AccessoryProviderServiceObserver {
    enum Commands
    {
        startCommand,
        stopCommand,
        pauseCommand,
        newQuestionCommand,
        resultCommand,
        exitCommand
    }

    void onStartPressed();
    void onStopPressed();
    void onPausePressed();
    void onNewQuestion(int question);
    void onResult(List<ResultActivity.Result> list);
    void onExit();
}
