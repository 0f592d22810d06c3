/*
 * Runs a TCP server on port 5000 for the gate controller, hands at most one client to a reader
 * thread, and turns each JSON line it sends into an in-app broadcast. init starts ServerThread,
 * which accepts sockets and passes them to serveClient; a CommunicationThread then reads lines
 * until the client sends Disconnect, the stream ends, or 10 seconds pass without a line.
 * Connection changes go through socketsConnectionHandler, which sets isGateConnected, publishes
 * the state on RxBus and starts KeepAliveService on connect. The static tempClientSocket holds the
 * last accepted client so sendMessage can write to it from anywhere.
 */
package com.garnolio.icommunityqrcode.sockets;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.garnolio.icommunityqrcode.rx.RxBus;
import com.garnolio.icommunityqrcode.utility.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class SocketsManager implements ISocketsManager {

    private static final int SERVER_PORT = 5000;
    private static final String CLIENT_CONNECTED = "Client Connected";
    private static final String CLIENT_DISCONNECTED = "Disconnect";
    private static final String MESSAGE_RECEIVED_INTENT = "QRCodeScanned Intent";
    /**
     * Holds the first instance only; later getInstance calls return it and ignore their context.
     */
    private static ISocketsManager mInstance = null;
    private final Context context;
    private ServerSocket serverSocket;
    private Thread serverThread = null;
    private volatile Thread clientCommunicationThread;
    /**
     * Static so the static sendMessage can reach it; set by each CommunicationThread constructor
     * and closed in destroyCurrentThread.
     */
    private static Socket tempClientSocket;
    private Handler handler;


    public static boolean isGateConnected = false;


    private SocketsManager(Context context) {
        this.context = context;
    }

    public static ISocketsManager getInstance(Context context) {
        // To ensure only one instance is created
        if (mInstance == null) {
            mInstance = new SocketsManager(context);

        }
        return mInstance;
    }

    @Override
    public void init() {
        // Guarded so repeated init calls from one thread start the server thread once.
        if (serverThread == null) {
            serverThread = new Thread(new ServerThread());
            serverThread.start();
        }
    }

    /**
     * Send message to the client
     */
    public static void sendMessage(String message) {
        try {
            // With no client yet the message is dropped without notice.
            if (tempClientSocket != null) {
                // Each message gets its own thread so callers, such as the keep-alive task posted
                // to the main thread, never do socket I/O themselves; the order of messages sent
                // close together is not fixed.
                new Thread(() -> {
                        PrintWriter out = null;
                        try {
                            // Auto-flush is on, so println sends the line at once; the writer is
                            // left open because closing it would close the socket.
                            out = new PrintWriter(new BufferedWriter(
                                    new OutputStreamWriter(tempClientSocket.getOutputStream())), true);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    if (out != null) {
                        out.println(message);
                    }


                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handle client/server communication X server message
     */
    private void socketsConnectionHandler(SocketHandlerEnum socketHandlerEnum, String message) {


        switch (socketHandlerEnum) {

            case CLIENT_CONNECTED:
                if(serverSocket.isClosed()){
                    try {
                       serverSocket.accept();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                RxBus.publish(true);
                isGateConnected = true;
                context.startService(new Intent(context, KeepAliveService.class));
                Log.d("SERVER_NOTIFY", "CLIENT CONNECTED");
                break;
            case CLIENT_DISCONNECTED:
                RxBus.publish(false);
                isGateConnected = false;
                Log.d("SERVER_NOTIFY", "CLIENT DISCONNECTED");
                destroyCurrentThread();
break;
            case ERROR_CLIENT_COMMUNICATION:
                Log.d("SERVER_ERROR", "CLIENT COMMUNICATION ERROR");
                break;
            case ERROR_STARTING_SERVER:
                Log.d("SERVER_ERROR", "ERROR STARTING SERVERS");
                break;
            case ERROR_CONNECTING_TO_CLIENT:
                Log.d("SERVER_ERROR", "CLIENT CONNECTION ERROR");

                break;
            case CLIENT_MESSAGE:
                Log.d("SERVER_NOTIFY", "MESSAGE RECEIVED");

                try {
                    // Errors from parsing or broadcasting are swallowed so the read loop goes on.
                    scannerData(message);
                } catch (Exception e) {

                }
                break;
            // Reached when a read yields "null"; it has no break and falls into default, which
            // does nothing more.
            case ERROR_CONNECTION_TIME_OUT:
                RxBus.publish(false);
                isGateConnected = false;
                destroyCurrentThread();
            default:
                break;
        }
    }

    private void scannerData(String message) {
        // End of stream arrives here as "null" because the read loop wraps readLine in
        // String.valueOf, so this is where a closed connection is torn down.
        if (message.equals("null")) {
            socketsConnectionHandler(SocketHandlerEnum.ERROR_CONNECTION_TIME_OUT, "");
            return;
        }
        // Lines that are not JSON are dropped without notice.
        if(!Utils.isJsonContent(message)){

            return;
        }

        Intent intent = new Intent(MESSAGE_RECEIVED_INTENT);
        intent.putExtra("sockets scanned data", message);
        intent.setAction("com.garnolio.icommunityqrcode.SCANNER.INTENT");
        // The extra key matches the one QRCodeScannedBroadCaseReceiver reads; setPackage limits
        // delivery to this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);

    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares class names against every running service the activity manager reports.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Blocks the calling thread, which is the old communication thread when reached from
     * destroyCurrentThread, until another client connects, then serves it.
     */
    private void reOpenClientThread() {
        if (clientCommunicationThread == null) {
            if(serverSocket.isClosed()){
                try {
                    serverSocket.accept();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                serveClient(serverSocket.accept());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Serves one controller at a time: a socket that comes while one is served is closed.
     */
    private synchronized void serveClient(Socket socket) throws IOException {
        // Synchronized together with the null check so ServerThread and reOpenClientThread can't
        // both start a reader.
        if (clientCommunicationThread != null) {
            socket.close();
            return;
        }
        CommunicationThread commThread = new CommunicationThread(socket);
        clientCommunicationThread = new Thread(commThread);
        clientCommunicationThread.start();
    }

    private void destroyCurrentThread() {
        if (clientCommunicationThread != null) {
            // When called from the communication thread itself, this only sets its interrupt flag,
            // so its loop ends after this method returns.
            clientCommunicationThread.interrupt();
            try {
                tempClientSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Cleared before reopening so serveClient accepts the next socket.
            clientCommunicationThread = null;
            reOpenClientThread();
        }
    }

    class ServerThread implements Runnable {

        public void run() {
            Socket socket;
            try {
                serverSocket = new ServerSocket(SERVER_PORT);
            } catch (IOException e) {
                e.printStackTrace();
                socketsConnectionHandler(SocketHandlerEnum.ERROR_STARTING_SERVER, e.getMessage());
            }
            if (serverSocket != null) {
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        socket = serverSocket.accept();
                        serveClient(socket);
                    } catch (IOException e) {
                        e.printStackTrace();
                        socketsConnectionHandler(SocketHandlerEnum.ERROR_CLIENT_COMMUNICATION, e.getMessage());
                    }
                }
            }

        }
    }

    class CommunicationThread implements Runnable {

        private Socket clientSocket;

        private BufferedReader input;

        private CommunicationThread(Socket clientSocket) {
            this.clientSocket = clientSocket;
            tempClientSocket = clientSocket;

            try {
                // 10000 ms without a full line raises SocketTimeoutException in run, which is
                // handled as a disconnect.
                this.clientSocket.setSoTimeout(10000);

            } catch (SocketException e) {
                e.printStackTrace();
            }

            try {

                this.input = new BufferedReader(new InputStreamReader(this.clientSocket.getInputStream()));
            } catch (IOException e) {
                e.printStackTrace();
                socketsConnectionHandler(SocketHandlerEnum.ERROR_CONNECTING_TO_CLIENT, e.getMessage());
            }

            // Runs in the constructor, so connect handling happens on whichever thread called
            // serveClient, before the reader thread starts.
            socketsConnectionHandler(SocketHandlerEnum.CLIENT_CONNECTED, CLIENT_CONNECTED);
        }

        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // String.valueOf turns an end-of-stream null into the text "null", which goes
                    // on as a client message to scannerData.
                    String read = String.valueOf(input.readLine());
                    if (null == read || CLIENT_DISCONNECTED.contentEquals(read)) {
                        Thread.interrupted();
                        socketsConnectionHandler(SocketHandlerEnum.CLIENT_DISCONNECTED, read);
                        break;
                    } else {
                        socketsConnectionHandler(SocketHandlerEnum.CLIENT_MESSAGE, read);
                    }
                } catch (SocketTimeoutException e) {
                    // After a timeout the loop continues; destroyCurrentThread sets this thread's
                    // interrupt flag, so the next check ends the loop once a new client has been
                    // taken.
                    socketsConnectionHandler(SocketHandlerEnum.CLIENT_DISCONNECTED, "");
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        }

    }
}
