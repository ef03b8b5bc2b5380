package com.prireto.sc3.rtstack;

import java.util.TimerTask;

public class BaseRTSessionController$1 extends TimerTask {

    public final BaseRTSessionController controller;

    public BaseRTSessionController$1(BaseRTSessionController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        synchronized (this.controller.timerLock) {
            if (this.controller.bridge != null) {
                this.controller.bridge.startTicking();
            }
            return;
        }
    }
}
