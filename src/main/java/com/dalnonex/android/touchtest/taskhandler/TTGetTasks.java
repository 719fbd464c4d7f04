package com.dalnonex.android.touchtest.taskhandler;

import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestCache;
import com.dalnonex.android.touchtest.automation.TTAutomationTaskHandler;
import com.dalnonex.android.touchtest.monitoring.TTMonitoringTaskHandler;
import com.dalnonex.android.touchtest.recording.TTRecordingTaskHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Polls the controller for tasks on behalf of every session and routes each task to its session's
 * queue. It is built from the launch settings: SessionID, Task, TaskID, CoordinatorToken,
 * CloudTestURL and optionally MonitorSessionID.
 */
public class TTGetTasks implements Runnable {
    private Map<String, String> settings;
    public static final String TASK_TYPE_RECORDING = "Recording";
    public static final String TASK_TYPE_AUTOMATION = "Automation";
    public static final String TASK_TYPE_MONITORING = "Monitor";
    /**
     * Overwritten by every startSession call, so it holds only the handler of the most recently
     * started session.
     */
    private TTTaskHandler taskHandler;

    public TTGetTasks(Map<String, String> map) {
        this.settings = map;
    }

    // Adds a new session with ID
    // - param sessionID the session ID that has to be created.
    // - returns true if the session for the given ID has been successfully created, false otherwise.
    private boolean startSession(final String sessionID, final String sessionType) throws Exception {
        // Each session works on its own copy, so putting SessionID here leaves the launch settings
        // and other sessions' dictionaries unchanged.
        Map<String, String> sessionDict = copySettings(this.settings);
        sessionDict.put("SessionID", sessionID);

        // Pick the task handler for the session type.
        if (TTGetTasks.TASK_TYPE_RECORDING.equalsIgnoreCase(sessionType)) {
            taskHandler = new TTRecordingTaskHandler(sessionDict);
        } else if (TTGetTasks.TASK_TYPE_AUTOMATION.equalsIgnoreCase(sessionType)) {
            taskHandler = new TTAutomationTaskHandler(sessionDict);
        } else if (TTGetTasks.TASK_TYPE_MONITORING.equalsIgnoreCase(sessionType)) {
            taskHandler = new TTMonitoringTaskHandler(sessionDict);
        } else {
            TTLog.log("Received sessionInitiation task for an invalid session: " + sessionType);
            return false;
        }

        // Register the session and start its task queue thread
        TTSessionDictionary sharedManager = TTSessionDictionary.getSharedManager();
        TTTaskHandlerThread taskHandlerThread = new TTTaskHandlerThread(taskHandler, sessionDict);
        // The thread is registered before it starts, so the poll loop can route tasks to it right
        // away. Reusing an ID replaces the entry here but does not stop the earlier thread.
        sharedManager.setObjectForKey(taskHandlerThread, sessionID);
        new Thread(taskHandlerThread).start();
        return true;
    }

    @Override
    public void run() {
        String coordinatorToken = this.settings.get("CoordinatorToken");
        String sessionID = this.settings.get("SessionID");
        String taskID = this.settings.get("TaskID");
        String monitorSessionID = this.settings.get("MonitorSessionID");
        String cloudTestURL = this.settings.get("CloudTestURL");
        TTShutdownEvent ttShutdownEvent = TTShutdownEvent.getSharedManager();

        TTControllerClient ttControllerClient = new TTControllerClient(cloudTestURL, coordinatorToken);
        TTSessionDictionary sharedManager = TTSessionDictionary.getSharedManager();

        // Start the first session on which the controller application was launched.
        try {
            // The launch session must start. An unknown task type shuts the whole system down.
            if (!startSession(sessionID, this.settings.get("Task"))) {
                TTLog.log("Unable to start the new session of type " + this.settings.get("Task"));
                ttShutdownEvent.setSystemShuttingDown(true);
                return;
            }
        } catch (Exception ex) {
            TTLog.log("Error initiating session in TTGetTasks.", ex);
            return;
        }

        // Send back initiate task response to identify sessionID and taskID
        TTLog.log("Sending response for session initiate task (ID: " + taskID + ")");
        // Long.valueOf runs here outside any try, so a TaskID that is null or not a decimal long
        // ends run with an exception.
        Collection dynamicIDResponse = buildTaskIdResponse(taskID);
        try {
            ttControllerClient.putTaskResponses(dynamicIDResponse, sessionID);
        } catch (Exception ex) {
            TTLog.log("Error while sending back response for Initiate Session Task.", ex);
        }

        // Start monitoring session
        if (monitorSessionID != null) {
            try {

                if (!startSession(monitorSessionID, TTGetTasks.TASK_TYPE_MONITORING)) {
                    TTLog.log("Unable to start the new monitoring session.");
                    ttShutdownEvent.setSystemShuttingDown(true);
                    return;
                }
            } catch (Exception ex) {
                TTLog.log("Error initiating monitoring session in TTGetTasks.", ex);
                return;
            }

            // Init Session attributes for monitor
            try {
                // This runs after startSession, so the lookup on the next line finds the monitor's
                // thread.
                String sessionAttributes = ttControllerClient.getSessionAttributes(monitorSessionID);
                TTSessionDictionary.getSharedManager().getObjectForKey(monitorSessionID).getTaskHandler().initWithSessionAttributes(sessionAttributes);
            } catch (Exception ex) {
                TTLog.log("Unable to get Session Attributes for Monitoring Task Handler.", ex);
            }

        }

        // The token is masked so it never reaches the log.
        TTLog.log("Starting poll loop (sessionID: " + sessionID + ", token=***) for URL " + cloudTestURL);

        // Check if system is shutting down
        while (!ttShutdownEvent.isSystemShuttingDown()) {

            // Parse if tasks are coming from the shutdown session
            if (sharedManager.getObjectForKey(sessionID) == null) {
                // Use the first session in order to get response from the agent controller.
                if (sharedManager.getCount() > 0) {
                    // HashMap key order is unspecified, so which remaining session becomes the
                    // polling session is arbitrary.
                    String[] allKeys = sharedManager.getAllKeys();
                    sessionID = allKeys[0];
                } else {
                    return;
                }
            }

            try {
                // Tasks for all sessions come back through the polling session, and each task
                // carries its own session ID for routing.
                Collection tasks = ttControllerClient.getTasks(sessionID);
                if (tasks != null) {
                    if (tasks.size() > 0) {
                        TTLog.log("Got " + tasks.size() + " task(s).");
                    }
                    // Parse any tasks received
                    if (tasks.size() > 0) {
                        // Iterate array
                        Iterator tIterator = tasks.iterator();
                        while (tIterator.hasNext()) {

                            Task task = (Task) tIterator.next();
                            String taskName = task.getName();
                            long newTaskID = task.getID();
                            String taskSessionID = task.getSessionID();

                            TTLog.log("Got " + taskName + " task (ID: " + newTaskID + ")");

                            if ("initiate".equalsIgnoreCase(taskName)) {
                                // Do not allow twice initiation with the same id
                                if (sharedManager.getObjectForKey(taskSessionID) != null) {
                                    // A repeated initiate for a registered session is dropped and
                                    // gets no response.
                                    continue;
                                }

                                String taskType = (String) task.getData();
                                TTLog.log("Received sessionInitiation task for session " + taskSessionID + " of type: " + taskType);

                                // The response goes out under the polling session's ID, not the
                                // new one. An unknown type gets no response.
                                if (startSession(taskSessionID, taskType)) {
                                    Collection taskResponse = buildTaskIdResponse(String.valueOf(newTaskID));
                                    try {
                                        ttControllerClient.putTaskResponses(taskResponse, sessionID);
                                    } catch (Exception ex) {
                                        TTLog.log("Error in TTGetTasks.", ex);
                                    }
                                }

                                continue;
                            }

                            // Handle the Automation for opening a new Browser/App
                            if ("openApp".equals(taskName)) {
                                // Setting the flag first makes this loop and every queue thread
                                // stop after their current pass. The state is handed to the new
                                // launch through the URL below.
                                TTShutdownEvent.getSharedManager().setSystemShuttingDown(true);

                                Map<String, String> params = (Map<String, String>) ((Map<String, Object>) task.getData()).get("params");

                                String url = params.get("url");
                                // The values are appended unencoded. For example, "x?a=1" with
                                // session s1 and task 7 becomes
                                // "x?a=1&SessionID=s1&Task=Automation&TaskID=7&CoordinatorToken=...&CloudTestURL=...".
                                url = url + "&SessionID=" + sessionID + "&Task=Automation&TaskID=" + task.getID() + "&CoordinatorToken=" + coordinatorToken + "&CloudTestURL=" + cloudTestURL;
                                if (monitorSessionID != null) {
                                    url = url + "&MonitorSessionID=" + monitorSessionID;
                                }
                                // This is true only for "true" in any case. A missing or other
                                // value means the process keeps running.
                                boolean shouldExit = Boolean.parseBoolean(params.get("exit"));

                                TTLog.log("Launching URL " + url);
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                // Launches that share the same application ID let the browser
                                // reuse one window.
                                intent.putExtra(Browser.EXTRA_APPLICATION_ID, "com.android.browser");

                                TouchTestCache.getInstance().getActivity().startActivity(intent);

                                if (shouldExit) {
                                    System.exit(0);
                                }
                            }

                            // Add a task to the target TaskQueue
                            if (sharedManager.getObjectForKey(taskSessionID) == null) {
                                continue;
                            }

                            TTLog.log("Putting task " + taskName + " for sessionID " + taskSessionID + " in Queue.");
                            sharedManager.getObjectForKey(taskSessionID).addTaskToQueue(task);
                        }
                    }
                }
            } catch (Exception ex) {
                TTLog.log("Task processing error.", ex);
                // The session terminated is the one being polled, which is not necessarily the
                // session whose task failed.
                TTTaskHandlerThread failedSession = sharedManager.getObjectForKey(sessionID);
                if (failedSession != null)
                    failedSession.getTaskHandler().handleTerminate();
            }
        }

    }

    /**
     * Wraps one ID as a single-element list. For example, "42" becomes [{"taskID": 42L}]. A
     * non-numeric ID throws NumberFormatException.
     */
    private Collection<Map<String, Object>> buildTaskIdResponse(String taskId) {
        Map<String, Object> dictionary = new HashMap<String, Object>();
        dictionary.put("taskID", Long.valueOf(taskId));
        Collection<Map<String, Object>> taskResponse = new ArrayList<Map<String, Object>>();
        taskResponse.add(dictionary);
        return taskResponse;
    }

    /**
     * This is a shallow copy, which is enough because keys and values are immutable strings.
     */
    private Map<String, String> copySettings(Map<String, String> settings) {
        Map<String, String> copySettings = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : settings.entrySet()) {
            copySettings.put(entry.getKey(), entry.getValue());
        }
        return copySettings;
    }
}
