/*
 * Plain holder filled from a scanned QR code and turned into an AlanConfig.
 */
package com.valratro.alansdk.alanbase;

import com.valratro.alansdk.AlanConfig;

/**
 * Parameters read from a scanned QR code: a server and project, or a link to a video JSON.
 */
public class SdkParams {
    public String server;
    public String projectId;
    public String videoJson;

    public AlanConfig toConfig() {
        AlanConfig.Builder builder = AlanConfig.builder().setProjectId(projectId);
        // A null server is not passed on, so the builder keeps its default server. videoJson never
        // goes into the config.
        if (server != null) {
            builder.setServer(server);
        }
        return builder.build();
    }
}
