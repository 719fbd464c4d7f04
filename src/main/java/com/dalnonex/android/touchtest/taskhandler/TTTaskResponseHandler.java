package com.dalnonex.android.touchtest.taskhandler;

import com.dalnonex.android.touchtest.TTLog;

import java.util.Collection;
import java.util.Map;

/**
 * Each session posts through its own controller client, built from that session's token and URL.
 */
public class TTTaskResponseHandler {

    private TTControllerClient client;

    public TTTaskResponseHandler(Map<String, String> sessionDict) {
        String token = sessionDict.get("CoordinatorToken");
        String url = sessionDict.get("CloudTestURL");
        
        // The token is masked so it never reaches the log.
        TTLog.log("Token: ***");
        TTLog.log("URL: " + url);
        
        this.client = new TTControllerClient(url, token);
    }

    public void sendTaskResponse(Collection<Map<String, Object>> taskResponses, String sessionID) throws Exception {
        this.client.putTaskResponses(taskResponses, sessionID);
    }
}
