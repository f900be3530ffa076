package com.cylezo.jenkins;

import com.cylezo.server.CyleZoServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import hudson.util.Secret;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The jobs through SignatureVerification and CyleZoAPI, against the relay stand-in. */
public class SignatureVerificationTest {

    private CyleZoServer relay;
    private CyleZoAPI api;

    @Before
    public void startRelay() throws IOException {
        relay = new CyleZoServer(0, "key", "s3cret", Path.of("stubs/relay.json"));
        api = new CyleZoAPI("http://localhost:" + relay.port(), "key", Secret.fromString("s3cret"));
    }

    @After
    public void stopRelay() {
        relay.stop();
    }

    private CyleZoAPI.Bucket bucket(String name) throws IOException {
        return api.listBuckets().stream().filter(b -> b.name.equals(name)).findFirst().get();
    }

    private JsonObject function(String name) {
        for (JsonElement f : relay.state().getAsJsonArray("functions")) {
            if (f.getAsJsonObject().get("name").getAsString().equals(name)) {
                return f.getAsJsonObject();
            }
        }
        throw new AssertionError("no function " + name);
    }

    @Test
    public void enableCreatesAttachesAndThenUpdatesOneFunction() throws IOException {
        SignatureVerification.enable(api, bucket("builds"), "github", Secret.fromString("one"));
        JsonObject created = function("jenkins-github-signature-check-builds");
        assertEquals("js", created.get("driver").getAsString());
        assertEquals(SignatureVerification.functionSource("github"),
                created.get("source").getAsString());
        assertEquals("one", created.getAsJsonObject("config").get("WEBHOOK_SECRET").getAsString());
        for (CyleZoAPI.Input input : bucket("builds").inputs) {
            assertEquals(created.get("id").getAsString(), input.functionId);
        }

        SignatureVerification.enable(api, bucket("builds"), "github", Secret.fromString("two"));
        assertEquals(2, relay.state().getAsJsonArray("functions").size());
        JsonObject updated = function("jenkins-github-signature-check-builds");
        assertEquals(created.get("id"), updated.get("id"));
        assertEquals("two", updated.getAsJsonObject("config").get("WEBHOOK_SECRET").getAsString());
    }

    @Test
    public void enableRefusalsLeaveTheRelayUnchanged() throws IOException {
        JsonObject before = relay.state();
        Secret secret = Secret.fromString("one");
        assertThrows(IOException.class,
                () -> SignatureVerification.enable(api, bucket("builds"), "slack", secret));
        assertThrows(IOException.class,
                () -> SignatureVerification.enable(api, bucket("empty"), "github", secret));
        assertThrows(IOException.class,
                () -> SignatureVerification.enable(api, bucket("deploys"), "gitlab", secret));
        assertEquals(before, relay.state());
    }

    @Test
    public void disableDetachesOnlyTheGeneratedFunction() throws IOException {
        SignatureVerification.enable(api, bucket("builds"), "gitea", Secret.fromString("one"));
        assertEquals(List.of("github-hooks", "gitea-hooks"),
                SignatureVerification.disable(api, bucket("builds")));
        for (CyleZoAPI.Input input : bucket("builds").inputs) {
            assertEquals("", input.functionId);
        }
        assertEquals(List.of(), SignatureVerification.disable(api, bucket("deploys")));
        assertEquals("fn-own", bucket("deploys").inputs.get(0).functionId);
    }

    @Test
    public void cutFunctionNamesStayManagedAndDistinct() {
        String name = SignatureVerification.functionName("bitbucket", "a-bucket-name-longer-than-16");
        assertEquals(50, name.length());
        assertTrue(SignatureVerification.isManagedFunctionName(name));
        assertNotEquals(name,
                SignatureVerification.functionName("bitbucket", "a-bucket-name-longer-than-17"));
    }
}
