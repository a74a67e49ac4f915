package com.valratro.alansdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * This class holds the configuration the SDK needs to run.
 * @see Builder
 */
public class AlanConfig implements Cloneable {
    private String server;
    private String projectId;
    private String dialogId;
    private String authJson;

    public String getProjectId() {
        return projectId;
    }

    public String getDialogId() {
        return dialogId;
    }

    public String getDataObject() {
        return authJson;
    }

    public String getServer() {
        // default server is wss://studio.alan.app
        return (server == null || server.isEmpty()) ? "wss://studio.alan.app" : server;
    }

    public void setAuthJson(String dataObject) {
        // This changes the instance it is called on, including one returned by build().
        this.authJson = dataObject;
    }

    /**
     * Return new {@link Builder} instance.
     */
    public static Builder builder() {
        // Builder is an inner class, so each builder writes into its own new AlanConfig. Configs
        // already built are copies and do not see later setter calls.
        return new AlanConfig().new Builder();
    }

    /**
     * This is builder class. {@link AlanConfig} uses it to support fluent builder design pattern.
     */
    public class Builder {
        private Builder() {
        }

        /**
         * Sets server URL, adding the "wss://" prefix when it is missing. By default, the Alan Platform is used.
         */
        public Builder setServer(@NonNull String server) {
            if (!server.startsWith("wss://")) {
                server = "wss://" + server;
            }
            AlanConfig.this.server = server;
            return this;
        }

        /**
         * Sets project id to configure Alan project.
         * @return configured {@link Builder} instance
         */
        public Builder setProjectId(@NonNull String projectId) {
            AlanConfig.this.projectId = projectId;
            return this;
        }

        /**
         * Sets the dialog id of a previously saved dialog.
         * @return configured {@link Builder} instance
         */
        public Builder setDialogId(@Nullable String dialogId) {
            AlanConfig.this.dialogId = dialogId;
            return this;
        }

        /**
         * To send additional data about user (for example, authentication token).
         * @return configured {@link Builder} instance
         */
        public Builder setDataObject(String authJson) {
            AlanConfig.this.authJson = authJson;
            return this;
        }
        /**
         * To send additional data about user (for example, authentication token).
         * @return configured {@link Builder} instance
         */
        public Builder setDataObject(JSONObject authObject) {
            // The object is stored as its JSON text. A null authObject throws here.
            AlanConfig.this.authJson = authObject.toString();
            return this;
        }

        /**
         * Creates a copy of the configured {@link AlanConfig} instance.
         */
        public AlanConfig build() {
            try {
                // Returns a separate instance, so later changes made through this builder do not
                // reach it.
                return (AlanConfig) AlanConfig.this.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }

    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // The copy is built with new rather than super.clone(). All fields are Strings, so copying
        // the references is enough.
        AlanConfig alanConfig = new AlanConfig();
        alanConfig.server = this.server;
        alanConfig.projectId = this.projectId;
        alanConfig.dialogId = this.dialogId;
        alanConfig.authJson = this.authJson;
        return alanConfig;
    }
}
