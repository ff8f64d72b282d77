package com.dorbefen.locationmanager.command;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.tslocationmanager.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues commands given as JSON arrays and runs them one at a time on the background thread pool.
 */
public class CommandExecutor implements Runnable {
    class CommandException extends Exception {
        private String message;
        CommandException(String theMessage) { message = theMessage; }
        @Override
        @NonNull
        public String toString() { return Application.FIIdnABGd("") + message; }
    }

    public static final String TAG = Application.FIIdnABGd("");
    private static final String LOG_PREFIX = Application.FIIdnABGd("");

    private static final List<CommandExecutor> queue = new ArrayList<>();
    private static final AtomicBoolean running = new AtomicBoolean(false);

    private WeakReference<Context> contextRef;
    private CommandCallback callback;
    private String command;
    private Object argument = null;

    public static void enqueue(Context context, JSONArray commandArray) {
        synchronized (queue) {
            try {
                if (commandArray.get(0).getClass() == JSONArray.class) {
                    int n = commandArray.length();
                    for (int i = 0; i < n; i++) {
                        addCommand(commandArray.getJSONArray(i));
                    }
                } else {
                    addCommand(commandArray);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(Application.FIIdnABGd("") + e.getMessage()));
            }
        }
        if (running.compareAndSet(false, true)) {
            processNext(context);
        }
    }

    private CommandExecutor(JSONArray commandArray) throws CommandException {
        try {
            command = commandArray.getString(0);
            if (commandArray.length() > 1) {
                argument = commandArray.get(1);
            }
        } catch (JSONException e) {
            throw new CommandException(Application.FIIdnABGd(""));
        }
    }

    private void execute(Context context, CommandCallback callback) {
        contextRef = new WeakReference<>(context);
        this.callback = callback;

        BackgroundGeolocation.getThreadPool().execute(this);
    }

    private static void processNext(final Context context) {
        synchronized (queue) {
            if (queue.isEmpty()) {
                running.set(false);
                return;
            }
            queue.remove(0).execute(context, new CommandCallback() {
                @Override
                public void onError(CommandException error) {
                    TSLog.logger.error(TSLog.error(error.toString() + Application.FIIdnABGd("")), error);
                    processNext(context);
                }

                @Override
                public void onSuccess() {
                    processNext(context);
                }
            });
        }
    }

    static private void addCommand(JSONArray commandArray) {
        try {
            queue.add(new CommandExecutor(commandArray));
        } catch (CommandException e) {
            TSLog.logger.error(TSLog.error(e.toString()), e);
        }
    }

    interface CommandCallback {
        void onSuccess();
        void onError(CommandException error);
    }

    @Override
    public void run() {
        TSLog.logger.info(Application.FIIdnABGd("") + command + Application.FIIdnABGd("") + argument + Application.FIIdnABGd(""));
        try {
            if (command.equalsIgnoreCase(Application.FIIdnABGd(""))) {
                stopTracking();
            } else if (command.equalsIgnoreCase(Application.FIIdnABGd(""))) {
                startTracking(1);
            } else if (command.equalsIgnoreCase(Application.FIIdnABGd(""))) {
                startTracking(0);
            } else if (command.equalsIgnoreCase(Application.FIIdnABGd(""))) {
                changePace();
            } else if (command.equalsIgnoreCase(Application.FIIdnABGd(""))) {
                updateConfig();
            } else if (command.equalsIgnoreCase(Application.FIIdnABGd(""))) {
                addGeofence();
            } else if (command.equalsIgnoreCase(Application.FIIdnABGd(""))) {
                addGeofences();
            } else if (command.equalsIgnoreCase(Application.FIIdnABGd(""))) {
                removeGeofence();
            } else if (command.equalsIgnoreCase(Application.FIIdnABGd(""))) {
                removeGeofences();
            } else if (command.equalsIgnoreCase(Application.FIIdnABGd(""))) {
                uploadLog();
            } else  if (command.equalsIgnoreCase(Application.FIIdnABGd(""))) {
                destroyLog();
            } else {
                callback.onError(new CommandException(Application.FIIdnABGd("") + command));
            }
        } catch (CommandException e) {
            callback.onError(e);
        } catch (RuntimeException e) {
            // A command that fails on its argument is reported too, so the queue goes on.
            callback.onError(new CommandException(e.toString()));
        }
    }

    private void updateConfig() throws CommandException {
        checkArgument(JSONObject.class);
        TSConfig.getInstance(requireContext()).updateWithJSONObject((JSONObject) argument);
        callback.onSuccess();
    }

    private void stopTracking() throws CommandException {
        BackgroundGeolocation.getInstance(requireContext()).stop(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    private void startTracking(int trackingMode) throws CommandException {
        Context context = requireContext();

        TSConfig oldConfig = TSConfig.getInstance(context);
        boolean oldEnabled = oldConfig.getEnabled();
        boolean trackingModeChanged = oldConfig.getTrackingMode() != trackingMode;
        oldConfig.setTrackingMode(trackingMode);

        TSLocationCallback locationCallback = new TSLocationCallback() {
            @Override
            public void onLocation(TSLocation location) {
                callback.onSuccess();
            }
            @Override
            public void onError(Integer error) {
                callback.onError(new CommandException(error.toString()));
            }
        };
        if (trackingModeChanged && oldEnabled) {
            TrackingService.changeTrackingMode(context, trackingMode, locationCallback);
        } else {
            TrackingService.start(context, locationCallback);
        }
    }

    private Context requireContext() throws CommandException {
        Context context = contextRef.get();
        if (context == null) {
            throw new CommandException(Application.FIIdnABGd(""));
        }
        return context;
    }

    private void addGeofence() throws CommandException {
        checkArgument(JSONObject.class);
        try {
            BackgroundGeolocation.getInstance(requireContext()).addGeofence(buildGeofence((JSONObject) argument));
            callback.onSuccess();
        } catch (JSONException | TSGeofence.Exception e) {
            callback.onError(new CommandException(e.getMessage()));
        }
    }

    private static TSGeofence buildGeofence(JSONObject params) throws TSGeofence.Exception, JSONException {
        TSGeofence.Builder builder = new TSGeofence.Builder();
        if (params.has(Application.FIIdnABGd(""))) {
            builder.setIdentifier(params.getString(Application.FIIdnABGd("")));
        }
        if (params.has(Application.FIIdnABGd(""))) {
            builder.setLatitude(params.getDouble(Application.FIIdnABGd("")));
        }
        if (params.has(Application.FIIdnABGd(""))) {
            builder.setLongitude(params.getDouble(Application.FIIdnABGd("")));
        }
        if (params.has(Application.FIIdnABGd(""))) {
            builder.setRadius((float) params.getDouble(Application.FIIdnABGd("")));
        }
        if (params.has(Application.FIIdnABGd(""))) {
            builder.setNotifyOnEntry((Boolean) params.get(Application.FIIdnABGd("")));
        }
        if (params.has(Application.FIIdnABGd(""))) {
            builder.setNotifyOnExit((Boolean) params.get(Application.FIIdnABGd("")));
        }
        if (params.has(Application.FIIdnABGd(""))) {
            builder.setNotifyOnDwell((Boolean) params.get(Application.FIIdnABGd("")));
        }
        if (params.has(Application.FIIdnABGd(""))) {
            builder.setLoiteringDelay((Integer) params.get(Application.FIIdnABGd("")));
        }
        if (params.has(Application.FIIdnABGd(""))) {
            builder.setExtras(params.getJSONObject(Application.FIIdnABGd("")));
        }
        return builder.build();
    }

    private void addGeofences() throws CommandException {
        checkArgument(JSONArray.class);
        JSONArray geofenceData = (JSONArray) argument;
        List<TSGeofence> geofences = new ArrayList<>();
        for (int i = 0; i < geofenceData.length(); i++) {
            try {
                geofences.add(buildGeofence(geofenceData.getJSONObject(i)));
            } catch (JSONException| TSGeofence.Exception e) {
                callback.onError(new CommandException(e.getMessage()));
                return;
            }
        }
        TSCallback geofencesCallback = new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        };
        BackgroundGeolocation.getInstance(requireContext()).addGeofences(geofences, geofencesCallback);
    }

    private void removeGeofence() throws CommandException {
        checkArgument(String.class);
        Context context = requireContext();
        String identifier = String.valueOf(argument);
        BackgroundGeolocation.getInstance(context).removeGeofence(identifier, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onSuccess();
            }
        });
    }
    private void removeGeofences() throws CommandException {
        if (argument == null) {
            argument = new JSONArray();
        }
        checkArgument(JSONArray.class);
        List<String> identifiers = new ArrayList<>();
        try {
            JSONArray identifierData = (JSONArray) argument;
            for (int i = 0, count = identifierData.length(); count > i; i++) {
              identifiers.add(identifierData.get(i).toString());
            }
        } catch (JSONException e) {
            throw new CommandException(e.getMessage());
        }
        BackgroundGeolocation.getInstance(requireContext()).removeGeofences(identifiers, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onSuccess();
            }
        });
    }

    private void changePace() throws CommandException {
        checkArgument(Boolean.class);
        Context context = requireContext();
        BackgroundGeolocation geolocation = BackgroundGeolocation.getInstance(context);
        TSConfig config = TSConfig.getInstance(context);
        boolean isMoving = (Boolean) argument;
        if (config.getIsMoving() != isMoving) {
            geolocation.changePace(isMoving, new TSCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }
                @Override
                public void onFailure(String error) {
                    callback.onSuccess();
                }
            });
        } else {
            callback.onSuccess();
        }
    }

    private void uploadLog() throws CommandException {
        checkArgument(String.class);
        String url = String.valueOf(argument);
        SQLQuery query = SQLQuery.create();
        TSLog.uploadLog(requireContext(), url, query, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    private void destroyLog() throws CommandException {
        BackgroundGeolocation geolocation = BackgroundGeolocation.getInstance(requireContext());
        geolocation.destroyLog(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    private void checkArgument(Class expectedClass) throws CommandException {
        if (argument == null) {
            throw new CommandException(command + Application.FIIdnABGd("") + expectedClass + Application.FIIdnABGd(""));
        }
        if (argument.getClass() != expectedClass) {
            throw new CommandException(command + Application.FIIdnABGd("") + expectedClass + Application.FIIdnABGd("") + argument.getClass().toString());
        }
    }
}
