/*
 * Sends commands and data to a nearby connected Wear node through the Play services Wearable API,
 * and asks which nodes advertise a phone_app capability. The constructor starts connecting the
 * client and launches a thread that looks up a nearby node. Every send first passes through
 * verifyConnection, which retries that lookup in the background and skips the message while no
 * node is known. Node lookups and sends block on await(), so each runs on its own new thread, and
 * the found node is shared with them through a volatile field.
 */
package eu.melbevia.classtime;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.List;

public class WearCommunication {

    interface PhoneAppCheckCallback {
        void onResult(boolean isCapable);
    }

    /**
     * Written by lookup threads and read by send threads, hence volatile; it stays null until a
     * nearby node is found and is never cleared afterwards.
     */
    volatile Node wearNode = null;
    GoogleApiClient googleApiClient;

    WearCommunication(final Context context) {
        //Set up Google API Client
        googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(
                        new GoogleApiClient.ConnectionCallbacks() {
                            // Left empty: the node lookup is started from the constructor and
                            // verifyConnection, not from this callback.
                            @Override
                            public void onConnected(Bundle connectionHint) {}

                            @Override
                            public void onConnectionSuspended(int cause) {
                                Log.v("MELBEVIA_LOG", "GoogleApiClient onConnectionSuspended: "+Integer.toString(cause));
                            }
                        }
                )
                .addOnConnectionFailedListener(
                        new GoogleApiClient.OnConnectionFailedListener() {
                            @Override
                            public void onConnectionFailed(ConnectionResult result) {
                                Log.v("MELBEVIA_LOG", "GoogleApiClient onConnectionFailed: "+result);
                            }
                        }
                )
                .addApi(Wearable.API)
                .build();

        // connect() returns without waiting, and the lookup below blocks on await(), so it runs on
        // a separate thread.
        googleApiClient.connect();

        final Thread connectThread  = new Thread(connectRunnable);
        connectThread.start();

    }

    /**
     * Field initializers run before the constructor body, so this is already set when the
     * constructor starts its thread.
     */
    private Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            connectToNode();
        }
    };

    private void connectToNode() {
        NodeApi.GetConnectedNodesResult connectedNodesResult = Wearable.NodeApi.getConnectedNodes(googleApiClient).await();
        if (connectedNodesResult.getNodes().size() > 0) {
            List<Node> nodes = connectedNodesResult.getNodes();
            // Takes the first node reporting isNearby; if none is nearby, wearNode keeps its
            // earlier value.
            for (Node node : nodes) {
                if (node.isNearby()) {
                    wearNode = node;
                    Log.v("MELBEVIA_LOG","WearCommunication connected and ready"+nodes);
                    break;
                }
            }
        }
    }

    //Returns true if connected
    public boolean verifyConnection() {
        // Each false result starts another lookup thread, so repeated calls can run several at
        // once, and this call still returns false even if that lookup then succeeds.
        if (wearNode == null) {
            Log.v("MELBEVIA_LOG","Wear communication was needed but connection is not established. Retrying connection.");
            Thread connectThread  = new Thread(connectRunnable);
            connectThread.start();
            return false;
        } else {
            return true;
        }
    }

    public void changeTimetable() {
        // Sent with an empty payload, so the path alone carries the command.
        sendMessage("/changeTimetable", new byte[0]);
    }

    public void sendTimetable(String timetableJSON) {
        // getBytes() uses the platform default charset, which is UTF-8 on Android.
        sendMessage("/timetable-data", timetableJSON.getBytes());
    }

    public void sendPreferences(String preferencesJSON) {
        sendMessage("/preferences", preferencesJSON.getBytes());
    }

    public void sendWatchfacePreferences(String watchfacePreferencesJSON) {
        sendMessage("/watchface-preferences", watchfacePreferencesJSON.getBytes());
    }

    public void sendChangedDayTab(int position) {
        // The position is sent as decimal text, e.g. position 2 becomes the single byte for "2".
        sendMessage("/changed-day-tab", Integer.toString(position).getBytes());
    }

    public void startWearMainActivity() {
        sendMessage("/start/MainActivity", new byte[0]);
    }

    private void sendMessage(final String path, final byte[] data) {
        if (verifyConnection()) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Sent on a worker thread because await() blocks
                    final MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(googleApiClient, wearNode.getId(), path, data).await();
                    // Both outcomes are only logged; a failed send is not retried and the caller
                    // is not told.
                    if (result.getStatus().isSuccess()) {
                        Log.v("MELBEVIA_LOG", "Sent " + path + " to Host: " + result.getStatus() + ", node name: " + wearNode.getDisplayName());
                    } else {
                        Log.e("MELBEVIA_LOG", "Failed to send " + path + " to Host: " + result.getStatus());
                    }
                }
            });

            thread.start();
        }
    }

    /**
     * Unlike sendMessage, this needs no known node and does not block: the callback later receives
     * the answer.
     */
    public void checkIfPhoneHasApp(final PhoneAppCheckCallback phoneAppCheckCallback) {
        Wearable.CapabilityApi.getCapability(googleApiClient, "phone_app", CapabilityApi.FILTER_ALL).setResultCallback(new ResultCallback<CapabilityApi.GetCapabilityResult>() {
            @Override
            public void onResult(CapabilityApi.GetCapabilityResult getCapabilityResult) {
                // True only when the query succeeded and at least one node advertises phone_app;
                // FILTER_ALL counts nodes whether or not they are reachable now.
                boolean isCapable = false;
                if (getCapabilityResult.getStatus().isSuccess()) {
                    if (getCapabilityResult.getCapability().getNodes().size() > 0) {
                        isCapable = true;
                    }
                }
                phoneAppCheckCallback.onResult(isCapable);
            }
        });
    }
}
