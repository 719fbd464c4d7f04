package com.dalnonex.android.touchtest.taskhandler;

import com.dalnonex.android.touchtest.TTLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * One per session. It takes queued tasks in batches, passes them to the handler, and posts all of
 * a batch's responses in one call.
 */
public class TTTaskHandlerThread implements Runnable {
    
    // TaskQueue
    private Queue<Task> taskQueue;
    private final Object queueLock;
    private TTTaskHandler handler;
    private TTTaskResponseHandler responseHandler;
    private Map<String, String> sessionDict;
    
    public TTTaskHandlerThread(TTTaskHandler taskHandler, Map<String, String> sessionDict) {
        taskQueue = new LinkedList<Task>();
        queueLock = new Object();
        
        this.handler = taskHandler;
        this.sessionDict = sessionDict;
        this.responseHandler = new TTTaskResponseHandler(this.sessionDict);
    }
    
    public TTTaskHandler getTaskHandler() {
        return this.handler;
    }
    
    public void addTaskToQueue(Task task) {
        synchronized (queueLock) {
            taskQueue.add(task);
            TTLog.log("Adding a new task...");
            // Wakes the single consumer blocked in getAllTasks.
            queueLock.notify();
        }
    }
    
    /**
     * Blocks while the queue is empty. It then drains everything queued, in arrival order, so
     * tasks added during processing wait for the next batch.
     */
    public Task[] getAllTasks() throws InterruptedException {
        synchronized (queueLock) {
            
            // Wait for a task
            if (taskQueue.isEmpty()) {
                TTLog.log("Waiting for a new task...");
                queueLock.wait();
            }
            
            TTLog.log("Getting new tasks to execute...");
            
            // Get all tasks, then clear queue
            Task[] allTasks = taskQueue.toArray(new Task[taskQueue.size()]);
            taskQueue.clear();
            return allTasks;
        }
    }

    @Override
    public void run() {
        String sessionID = this.sessionDict.get("SessionID");

        TTLog.log("Starting poll loop for tasks in Queue.");

        TTShutdownEvent shutdownEvent = TTShutdownEvent.getSharedManager();

        // Once set, stays set for the rest of the loop
        boolean terminate = false;

        // Check if system is shutting down
        while (!shutdownEvent.isSystemShuttingDown()) {
            try {
                Task[] allTasks = getAllTasks();
                // Responses are kept in the same order as the tasks in the batch.
                Collection taskResponses = new ArrayList();

                if (allTasks.length > 0) {

                    for (Task task : allTasks) {

                        String taskName = task.getName();
                        long taskID = task.getID();

                        TTLog.log("Got " + taskName + " task (ID: " + taskID + ")");

                        Map response = null;

                        // Parse any tasks received
                        if ("terminate".equals(taskName)) {
                            // A terminate task still gets a response, with null data. Later tasks
                            // in the same batch are handled normally.
                            terminate = true;
                        } else {
                            response = this.handler.handleTask(taskName, task);
                        }

                        Map dictionary = new HashMap();
                        dictionary.put("data", response);
                        // Each entry has the form {data: handler result or null, taskID}.
                        dictionary.put("taskID", task.getID());
                        taskResponses.add(dictionary);
                    }

                    // Post back our response
                    this.responseHandler.sendTaskResponse(taskResponses, sessionID);

                    // Termination runs only after the batch's responses are posted, so the
                    // controller receives the terminate acknowledgement first.
                    if (terminate) {
                        TTLog.log("Session terminated.");
                        this.handler.handleTerminate();
                    }
                }
            } catch (Exception ex) {
                TTLog.log("Task processing error.", ex);
                // Any failure, including a failed response post, terminates the handler. The loop
                // still runs until the shutdown flag is set.
                this.handler.handleTerminate();
            }
        }
    }
}
