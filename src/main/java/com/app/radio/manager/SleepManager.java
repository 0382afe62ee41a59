/*
 * Counts down a sleep timer in whole minutes and pauses playback when it runs out, reporting to a
 * listener that must be set before start. start replaces any running timer and ticks once a minute
 * on a background Timer thread, so callbacks arrive off the caller's thread.
 */
package com.app.radio.manager;

import com.app.radio.enums.PlayerStatus;

import java.util.Timer;
import java.util.TimerTask;

public class SleepManager {

    public interface SleepManagerInterface {
        void onMinuteChange(int min);
        void onFinished(boolean playChannel);
    }

    private static SleepManager sleepManager = null;

    private Timer sleepTimer;
    private Integer fullTime = 0;
    private Integer elapsedTime = 0;
    private SleepManagerInterface sleepManagerInterface;

    /**
     * Pauses only while playing or in progress, then finishes and reports false.
     */
    private void onTimerFinished() {
        if (PlayerManager.INSTANCE.playerStatus() == PlayerStatus.IN_PLAY || PlayerManager.INSTANCE.playerStatus() == PlayerStatus.IN_PROGRESS) {
            PlayerManager.INSTANCE.pausePlay();
        }
        this.finish(false);
    }

    public static SleepManager sharedInstance() {
        if (sleepManager == null) {
            sleepManager = new SleepManager();
        }
        return sleepManager;
    }

    /**
     * Each tick reports what is left and counts a minute; with start(3), ticks at minutes 0, 1 and
     * 2 report 3, 2 and 1, and the tick at minute 3 finds 0 and finishes.
     */
    private void sleepCounter() {
        if (fullTime - elapsedTime <= 0) {
            this.onTimerFinished();
        } else {
            sleepManagerInterface.onMinuteChange(fullTime - elapsedTime);
            elapsedTime += 1;
        }

    }

    public void finish(boolean playChannel) {
        this.finishSleepTimer();
        sleepManagerInterface.onFinished(playChannel);
    }

    /**
     * Resetting both counters makes the getters read 0 once no timer runs.
     */
    public void finishSleepTimer() {
        fullTime = elapsedTime = 0;
        if (sleepTimer != null) {
            sleepTimer.cancel();
            sleepTimer = null;
        }
    }

    public Integer getElapsedTime() {
        return elapsedTime;
    }

    public Integer getFullTime() {
        return fullTime;
    }

    public void setSleepManagerInterface(SleepManagerInterface sleepManagerInterface) {
        this.sleepManagerInterface = sleepManagerInterface;
    }

    public void start(Integer minuteCount) {
        this.finishSleepTimer();
        fullTime = minuteCount;
        sleepTimer = new Timer();
        // Ticks once a minute, starting immediately
        sleepTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sleepCounter();
            }
        }, 0, 60000);
    }
}
