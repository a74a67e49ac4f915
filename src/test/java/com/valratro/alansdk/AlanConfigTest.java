package com.valratro.alansdk;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class AlanConfigTest {

    @Test
    public void builderAddsPrefixAndBuildsCopies() throws Exception {
        AlanConfig.Builder builder = AlanConfig.builder().setServer("voice.test").setProjectId("p").setDialogId("d")
                .setDataObject(new JSONObject().put("token", "t"));
        AlanConfig config = builder.build();
        // Changed after the first build, to show that config keeps its own copy of the values.
        builder.setProjectId("q").setServer("wss://other.test");

        assertEquals("wss://voice.test", config.getServer());
        assertEquals("p", config.getProjectId());
        assertEquals("d", config.getDialogId());
        assertEquals("{\"token\":\"t\"}", config.getDataObject());
        assertEquals("wss://other.test", builder.build().getServer());
        assertEquals("wss://studio.alan.app", AlanConfig.builder().build().getServer());
    }
}
