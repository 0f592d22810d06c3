package com.garnolio.icommunityqrcode.sockets;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.garnolio.icommunityqrcode.bluetooth.GatePassManager;

import java.util.Timer;
import java.util.TimerTask;

public class KeepAliveService extends Service {
    public static final int KEEP_ALIVE_INTERVAL = 3000;  //interval between two keep-alive messages in milliseconds
    private Handler mHandler = new Handler();   //posts the work back to the thread that created the service
    private Timer mTimer = null;    //timer handling
    int count=0;
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
    @Override
    public void onCreate() {
        if (mTimer != null) // Cancel if already existed
            mTimer.cancel();
        else
            mTimer = new Timer();   //recreate new
        mTimer.scheduleAtFixedRate(new SendKeepAliveService(), 0, KEEP_ALIVE_INTERVAL);   //Schedule task
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        mTimer.cancel();    //For Cancel Timer
    }
    //Timer task that sends a keep-alive signal to the gate
    class SendKeepAliveService extends TimerTask {
        @Override
        public void run() {
            mHandler.post(new Runnable() {
                public void run() {
                    SocketsManager.sendMessage(new GatePassManager().sendSignalToGate("keep-alive"));
                    //sent every KEEP_ALIVE_INTERVAL milliseconds
                }
            });
        }
    }
}
