/*
 * Bridges the app and connected Samsung Accessory peers by accepting every incoming connection,
 * keeping live sockets in a map keyed by a per-service counter, and sending app events to all of
 * them as JSON. Incoming pulse, accelerometer and start-application messages are passed on to the
 * application's main activity observer. The constructor initialises the accessory SDK and then
 * registers an observer with the application, and that observer's callbacks are what call
 * sendData. The connection map is shared by the SDK callbacks, sendData and closeConnection, and
 * the service's own monitor guards it.
 */
package com.selmeza.liedetector.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.selmeza.liedetector.app.LieDetector;
import com.selmeza.liedetector.app.Utils;
import com.selmeza.liedetector.ui.MainActivity;
import com.selmeza.liedetector.ui.MainActivityObserver;
import com.selmeza.liedetector.ui.ResultActivity;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgentV2;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;
import com.samsung.android.sdk.accessoryfiletransfer.SAFileTransfer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AccessoryProviderService extends SAAgentV2 {
    private static final String logTag = "AccessoryProviderSrv";
    /**
     * Channel id used for every outgoing send.
     */
    private static final int accessoryChanneld = 7667;
    /**
     * Live connections keyed by connectionId. It stays null until the first successful connection,
     * and sendData and closeConnection treat null the same as empty.
     */
    private HashMap<Integer, AccessoryProviderServiceConnection> connectionMap = null;
    private SAFileTransfer fileTransfer;
    /**
     * Pre-incremented before use, so the first connection gets id 1 and ids keep rising for the
     * service's lifetime.
     */
    private int lastConnectionId = 0;

    /**
     * Initialisation failures are only printed, so the agent is still built and registered with
     * the application even when the accessory SDK is unsupported. The cast assumes the application
     * class is LieDetector.
     */
    public AccessoryProviderService(Context context) {
        super("AccessoryProviderService", context, AccessoryProviderServiceConnection.class);
        SA accessory = new SA();
        try {
            accessory.initialize(context);
        } catch (SsdkUnsupportedException e) {
            e.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        setLieDetector((LieDetector) getApplicationContext());
    }

    @Override
    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        int size = peerAgent.getMaxAllowedDataSize();
        Log.i(logTag, "onServiceConnectionRequested: " + peerAgent + " max payload: " + size);
        Utils.debugToast(getApplicationContext(), "Connection request");
        acceptServiceConnectionRequest(peerAgent);
    }

    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] saPeerAgents, int i) {
        Log.i(logTag, "onServiceConnectionRequested: " + saPeerAgents + ", " + i);
        Utils.debugToast(getApplicationContext(), "Peer find");
    }

    @Override
    @SuppressLint("UseSparseArrays")
    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
        Log.i(logTag, "onServiceConnectionResponse: " + socket + ", " + result);
        Utils.debugToast(getApplicationContext(), "Connection response: " + result);
        // 0: connection succeeded
        if (result == 0) {
            if (socket != null) {
                Log.e(logTag, "Connection success");
                AccessoryProviderServiceConnection connection =  (AccessoryProviderServiceConnection) socket;
                // Under the lock that sendData holds, so the map never changes while it is read.
                synchronized (this) {
                    if (connectionMap == null) {
                        connectionMap = new HashMap<>();
                    }
                    // Each connection gets the next number, so no two live connections share a key.
                    connection.connectionId = ++lastConnectionId;
                    connectionMap.put(connection.connectionId, connection);
                }

                LieDetector app = (LieDetector) getApplicationContext();
                if(app != null && app.getMainActivityObserver() != null)
                {
                    app.getMainActivityObserver().onConnectionCreated();
                }


                Log.i(logTag, "Connection to: " + connection.getConnectedPeerAgent().getAccessory().getProductId());
                Log.i(logTag, "Connection count: " + connectionMap.size());
            }
            else {
                Log.e(logTag, "Connection is null");
            }
        }
        // 1029: connection already exists
        else if (result == CONNECTION_ALREADY_EXIST) {
            Log.e(logTag, "Connection already exists");
        }
        else {
            Log.e(logTag, "Connection error: " + result);
        }

    }

    @Override
    protected void onPeerAgentsUpdated(SAPeerAgent[] saPeerAgents, int i) {
        Log.i(logTag, "onPeerAgentUpdated: " + i);
        Utils.debugToast(getApplicationContext(), "Agent updated: " + i);
    }

    /**
     * Silently drops data when nothing is connected. Otherwise it starts one thread per
     * connection, so a slow peer does not block the caller or the other sends. For example, with
     * two peers connected, two threads each send the same array on channel 7667. A failed send is
     * only printed, and the connection stays in the map.
     */
    private synchronized void sendData(final byte[] data)
    {
        if(connectionMap == null || connectionMap.size() == 0)
        {
            return;
        }

        Log.i(logTag, "sendData, size: " + data.length);
        Utils.debugToast(getApplicationContext(), "Send data: " + data.length);
        // Iterates over a snapshot of the keys rather than the live key set.
        for (Integer key : new ArrayList<>(connectionMap.keySet())) {
            final AccessoryProviderServiceConnection accesoryConnection = connectionMap.get(key);
            Log.i(logTag, "Send to: " + accesoryConnection.getConnectedPeerAgent().getAccessory().getProductId());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        accesoryConnection.send(accessoryChanneld, data);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Closes each socket and then empties the map, leaving it non-null for reuse. lastConnectionId
     * is not reset, so later connections keep getting new ids.
     */
    public synchronized void closeConnection() {
        if(connectionMap == null || connectionMap.size() == 0)
        {
            return;
        }

        for (Integer key : new ArrayList<>(connectionMap.keySet())) {
            AccessoryProviderServiceConnection accesoryConnection = connectionMap.get(key);
            accesoryConnection.close();
        }

        connectionMap.clear();
    }

    /**
     * Gson shape for the result message, where id holds the command name and data holds the result
     * list. The other commands use AccessoryData instead.
     */
    public class ResultData {
        public String id;
        public List<ResultActivity.Result> data;
    }

    public class AccessoryProviderServiceConnection extends SASocket {
        /**
         * Set when the connection is registered. It is 0 before that, which never matches a map
         * key because ids start at 1.
         */
        private int connectionId;
        public AccessoryProviderServiceConnection() {
            super(AccessoryProviderServiceConnection.class.getName());
        }

        @Override
        public void onError(int channelId, String errorString, int error) {
            Log.e(logTag, "onError: " + errorString + "  " + error);
        }

        @Override
        public void onReceive(int channelId, byte[] bytes) {
            Log.i(logTag, "onReceive");

            AccessoryProviderServiceConnection connection;
            synchronized (AccessoryProviderService.this) {
                // A socket that was never registered, or was removed when its connection was lost,
                // finds no entry here, and its message is dropped.
                connection = connectionMap.get(connectionId);
            }
            if(connection == null) {
                Log.e(logTag, "Error, cannot get connection");
                return;
            }


            AccessoryData accessoryData;
            try
            {
                // Bytes are decoded with the platform default charset, and any exception during
                // parsing drops the message.
                accessoryData = new AccessoryData(new String(bytes));
            }
            catch (Exception e) {
                e.printStackTrace();
                return;
            }

            AccessoryData.Data data = accessoryData.getData();

            // Message ids are matched against the enum constant names of
            // MainActivityObserver.Commands.
            if(data.getId().compareTo(MainActivityObserver.Commands.pulseCommand.toString()) == 0) {
                String[] coordinates = data.getData().split(",");
                // The payload is "rate,srr"; for example, "72.5,0.8" gives rate 72.5 and srr 0.8.
                // Any other field count is ignored, and a non-numeric field drops the whole
                // update.
                if (coordinates.length == 2) {
                    try {
                        float rate = Float.valueOf(coordinates[0]);
                        float srr = Float.valueOf(coordinates[1]);


                        LieDetector app = (LieDetector) getApplicationContext();
                        if(app != null && app.getMainActivityObserver() != null)
                        {
                            app.getMainActivityObserver().onPulseChanged(rate, srr);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            else if(data.getId().compareTo(MainActivityObserver.Commands.presureCommand.toString()) == 0) {
                // Pressure data is ignored
            }
            else if(data.getId().compareTo(MainActivityObserver.Commands.accelerometerCommand.toString()) == 0) {
                // Six slots that default to zero. Fields past the sixth are ignored, and missing
                // or unparsable fields stay 0, so "1.0,2.0,x" yields [1.0, 2.0, 0, 0, 0, 0].
                float[] accelerometerValues = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};

                String[] coordinates = data.getData().split(",");

                int count = Math.min(coordinates.length, accelerometerValues.length);
                for (int i = 0; i < count; i++) {
                    try {
                        accelerometerValues[i] = Float.valueOf(coordinates[i]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


                LieDetector app = (LieDetector) getApplicationContext();
                if (app != null && app.getMainActivityObserver() != null) {
                    app.getMainActivityObserver().onAccelerometerChanged(accelerometerValues);
                }
            }
            else if (data.getId().compareTo(MainActivityObserver.Commands.startApplicationCommand.toString()) == 0) {
                Log.i(logTag, "Start application");

                // With no current activity, or one that is neither MainActivity nor
                // ResultActivity, a new MainActivity is launched. When MainActivity or
                // ResultActivity is current, the existing task is brought to the front instead.
                String className = LieDetector.getCurrentActivity();
                Log.i(logTag, "Current activity: " + className);

                if (className == null) {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a
                    // non-activity context.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(intent);
                }
                else if (className.compareTo(MainActivity.class.getName()) == 0) {
                    moveToFront();
                }
                else if (className.compareTo(ResultActivity.class.getName()) == 0) {
                    moveToFront();
                }
                else {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(intent);
                }
            }
        }

        @Override
        protected void onServiceConnectionLost(int reason) {
            Log.e(logTag, "onServiceConnectionLost: " + this + ", error: " + reason);
            if (connectionMap != null) {
                synchronized (AccessoryProviderService.this) {
                    connectionMap.remove(connectionId);
                }
                Log.i(logTag, "Connection removed: " + getConnectedPeerAgent().getAccessory().getProductId());
                Log.i(logTag, "Connection count: " + connectionMap.size());

                LieDetector app = (LieDetector) getApplicationContext();
                if(app != null && app.getMainActivityObserver() != null)
                {
                    app.getMainActivityObserver().onConnectionLost(reason);
                }
            }
        }
    }

    /**
     * Scans the running tasks and moves to the front, together with home, every task whose base
     * activity string contains the package name. If several tasks match, the last one moved ends
     * up frontmost. From API 21 getRunningTasks returns only the caller's own tasks.
     */
    private void moveToFront() {
        Context context = getApplicationContext();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);

        for (int i = 0; i < tasks.size(); i++) {
            Log.i(logTag, "Application executed : " + tasks.get(i).baseActivity.toShortString() + "\t\t ID: " + tasks.get(i).id );
            if(tasks.get(i).baseActivity.toShortString().indexOf("com.selmeza.liedetector") > -1){
                am.moveTaskToFront(tasks.get(i).id, ActivityManager.MOVE_TASK_WITH_HOME);
            }
        }
    }

    /**
     * A null application is ignored. Otherwise the anonymous observer turns each UI event into a
     * message and broadcasts it through sendData. Inside it, Commands refers to
     * AccessoryProviderServiceObserver.Commands.
     */
    public void setLieDetector(LieDetector liedetector) {
        if(liedetector == null)
        {
            return;
        }

        liedetector.setAccessoryProviderServiceObserver(new AccessoryProviderServiceObserver() {
            @Override
            public void onStartPressed() {
                Log.i(logTag, "onStartPressed");
                AccessoryData data = new AccessoryData(Commands.startCommand.toString(), "0", "");
                String json = data.toJson();
                sendData(json.getBytes());
                Log.i(logTag, "Json: " + json);
            }

            @Override
            public void onStopPressed() {
                Log.i(logTag, "onStopPressed");
                AccessoryData data = new AccessoryData(Commands.stopCommand.toString(), "0", "");
                String json = data.toJson();
                sendData(json.getBytes());
                Log.i(logTag, "Json: " + json);
            }

            @Override
            public void onPausePressed() {
                Log.i(logTag, "onPausePressed");
                AccessoryData data = new AccessoryData(Commands.pauseCommand.toString(), "0", "");
                String json = data.toJson();
                sendData(json.getBytes());
                Log.i(logTag, "Json: " + json);
            }

            @Override
            public void onNewQuestion(int index) {
                Log.i(logTag, "onNewQuestion");
                // The question index travels as a decimal string in the payload field.
                AccessoryData data = new AccessoryData(Commands.newQuestionCommand.toString(), "0", String.valueOf(index));
                String json = data.toJson();
                sendData(json.getBytes());
                Log.i(logTag, "Json: " + json);
            }

            @Override
            public void onResult(List<ResultActivity.Result> list) {
                Log.i(logTag, "onResult");

                ResultData data = new ResultData();
                data.id = Commands.resultCommand.toString();
                data.data = list;

                // If serialisation fails, json stays null and nothing is sent.
                Gson gson = new Gson();
                String json = null;
                try {
                    json = gson.toJson(data);
                }
                catch (Exception e){
                    e.printStackTrace();
                }

                Log.i(logTag, "Json: " + json);
                if(json!= null) {
                    sendData(json.getBytes());
                }
            }

            @Override
            public void onExit() {
                Log.i(logTag, "onExit");
                AccessoryData data = new AccessoryData(Commands.exitCommand.toString(), "0", "");
                String json = data.toJson();
                sendData(json.getBytes());
            }

            public void onClosed() {

            }
        });
    }
}
