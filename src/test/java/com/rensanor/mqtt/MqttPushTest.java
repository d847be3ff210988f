/*
 * Tests the Flutter push plug-in end to end under Robolectric against an in-process moquette
 * broker on 127.0.0.1. setUp starts the broker with an interceptor that records every connect,
 * subscribe and publish as a string in events. It also builds MainActivity and puts a handler in
 * place of Dart that records the plug-in's calls to Dart in dart. Tests drive the plug-in through
 * call on the "mqttsdkplugin" channel, and register starts MqttService from the intent the plug-in
 * sent. publish injects platform messages from a separate Paho client, and await pumps the main
 * looper while polling, because client and broker run on other threads.
 */
package com.rensanor.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.belribex.app.MainActivity;
import com.rensanor.mqtt.sdk.ClientProxy;
import com.rensanor.mqtt.sdk.auth.PlatformSign;
import com.rensanor.mqtt.service.MqttJobService;
import com.rensanor.mqtt.service.MqttService;
import com.rensanor.mqttsdkplugin.MqttsdkpluginPlugin;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The push plug-in against a real MQTT broker (moquette, in-process on 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
public class MqttPushTest {
    /**
     * The %d takes broker.getPort(). These values come back in the assertions: the client id is
     * built from appId, accountId, terminalType, terminalNumber and terminalBrand, and language
     * zh_CN decides which message detail is shown.
     */
    private static final String REGISTER = "{\"appInfo\":{\"appId\":\"app1\",\"appSecret\":\"s3cret\",\"accountId\":\"acc1\","
            + "\"broker\":\"tcp://127.0.0.1:%d\",\"language\":\"zh_CN\"},"
            + "\"deviceInfo\":{\"terminalNumber\":\"T001\",\"terminalType\":1,\"terminalBrand\":\"brandX\"}}";

    private Server broker;
    /**
     * These are copy-on-write lists because the interceptor appends from broker threads and the
     * handler appends from the looper while the test thread reads.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<String> dart = new CopyOnWriteArrayList<>();
    private DartExecutor executor;
    /**
     * This is a field because the anonymous Result cannot assign a local. call returns whatever
     * the Result set before executor.call returned.
     */
    private Object reply;

    @Before
    public void setUp() throws Exception {
        Properties props = new Properties();
        props.setProperty("host", "127.0.0.1");
        // Port 0 lets the broker take a free port, and the tests then read it with
        // broker.getPort().
        props.setProperty("port", "0");
        props.setProperty("persistence_enabled", "false");
        props.setProperty("telemetry_enabled", "false");
        props.setProperty("allow_anonymous", "true");
        broker = new Server();
        broker.startServer(new MemoryConfig(props), Collections.singletonList(new AbstractInterceptHandler() {
            public String getID() { return "test"; }
            public void onSessionLoopError(Throwable error) { }
            public void onConnect(InterceptConnectMessage m) {
                // A connect is recorded as "connect <clientId> <username> <password>". A missing
                // password is printed as "null".
                events.add("connect " + m.getClientID() + " " + m.getUsername() + " "
                        + (m.getPassword() == null ? null : new String(m.getPassword())));
            }
            public void onSubscribe(InterceptSubscribeMessage m) { events.add("subscribe " + m.getTopicFilter()); }
            public void onPublish(InterceptPublishMessage m) {
                // The payload is decoded as UTF-8 so assertions can match JSON substrings such as
                // "\"messageId\":\"m7\"".
                events.add("publish " + m.getTopicName() + " " + m.getPayload().toString(StandardCharsets.UTF_8));
            }
        }));
        // setup() takes the activity through its lifecycle. The plug-in's channel is reached
        // through this activity's Flutter engine.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        executor = main.getFlutterEngine().getDartExecutor();
        // This handler stands in for Dart. It records each call as "<method> <arguments>" and
        // answers every call, filtered ones included, with success(null).
        executor.setDartHandler((channel, call, result) -> {
            // onDeliveryComplete is dropped because it comes with every publish the client makes.
            // Without this filter the announce and ack publishes would break the dart.isEmpty
            // assertions.
            if (!call.method.equals("onDeliveryComplete")) { // each publish the client makes
                dart.add(call.method + " " + call.arguments);
            }
            result.success(null);
        });
    }

    @After
    public void tearDown() throws Exception {
        // ClientProxy.currentClient is static. It is null or unconnected in tests that never
        // register, so the disconnect is guarded.
        if (ClientProxy.currentClient != null && ClientProxy.currentClient.isConnected()) {
            ClientProxy.currentClient.disconnect();
        }
        broker.stopServer();
    }

    /** Sends a Dart call on the plug-in's channel; returns the reply. */
    private Object call(String method, Object arguments) {
        // Resetting the reply keeps an earlier call's reply from being returned when this call
        // gets no answer in time.
        reply = "no reply";
        executor.call("mqttsdkplugin", method, arguments, new MethodChannel.Result() {
            public void success(Object result) { reply = result; }
            // An error reply yields only its code.
            public void error(String code, String message, Object details) { reply = code; }
            public void notImplemented() { reply = "notImplemented"; }
        });
        return reply;
    }

    /** Runs the main looper until the condition holds (the client and broker work on their own threads). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The loop polls for at most 200 rounds of 50 ms, about 10 s. Each round first runs the
        // work posted to the main looper, such as notifications and Dart calls.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // One last idle and check, so the assertion fails if the condition never held within the
        // limit.
        ShadowLooper.idleMainLooper();
        assertTrue(condition.getAsBoolean());
    }

    private boolean has(String prefix) {
        // This is a prefix match: has("publish YEZI/TERMINAL_PUSH") holds for any payload on that
        // topic.
        return events.stream().anyMatch(e -> e.startsWith(prefix));
    }

    /** registerNotification, then the service the plug-in started runs as Android would run it. */
    private void register() throws Exception {
        call("registerNotification", String.format(REGISTER, broker.getPort()));
        // Robolectric only records the service start. The test takes that intent and runs the
        // service itself with it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The start command is sent with flags 0 and startId 1.
        Robolectric.buildService(MqttService.class, started).create().startCommand(0, 1);
        // register returns once the terminal announcement is published. Subscriptions may still be
        // arriving, which is why the first test still awaits one.
        await(() -> has("publish YEZI/TERMINAL_PUSH"));
    }

    private void publish(String json) throws Exception {
        // The JSON is URL-encoded, with URLEncoder turning a space into '+'. For example, "a b" in
        // the url arrives back as "a b" in notificationOpen, so the plug-in must decode it.
        publishRaw(URLEncoder.encode(json, "UTF-8"));
    }

    private void publishRaw(String payload) throws Exception {
        // "platform" is a second client id, so it does not collide with the plug-in's session, and
        // MemoryPersistence writes no files.
        MqttClient server = new MqttClient("tcp://127.0.0.1:" + broker.getPort(), "platform", new MemoryPersistence());
        server.connect();
        // The message is sent with QoS 1 and is not retained. Only current subscribers receive it,
        // so register must come first.
        server.publish("APP/app1", payload.getBytes(StandardCharsets.UTF_8), 1, false);
        server.disconnect();
    }

    private List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    /** Connect with the built client id, the appId as user and the PlatformSign password; subscribe; announce. */
    @Test
    public void registerConnectsSubscribesAndAnnouncesTheTerminal() throws Exception {
        register();
        // The expected client id joins the five registration values with "#yz#". The username is
        // the appId, and the expected password comes from the same PlatformSign.access.
        assertTrue(events.contains("connect app1#yz#acc1#yz#1#yz#T001#yz#brandX app1 " + PlatformSign.access("app1", "s3cret")));
        await(() -> has("subscribe APP/app1/TERMINAL/T001"));
        assertTrue(events.contains("subscribe APP/app1"));
        assertTrue(events.contains("subscribe APP/app1/ACCOUNT/acc1"));
        String profile = events.stream().filter(e -> e.startsWith("publish YEZI/TERMINAL_PUSH ")).findFirst().get();
        // Substring checks make the test independent of key order and of any other fields in the
        // profile.
        assertTrue(profile, profile.contains("\"terminalNumber\":\"T001\"") && profile.contains("\"accountId\":\"acc1\"")
                && profile.contains("\"terminalBrand\":\"brandX\"") && profile.contains("\"terminalType\":1"));
    }

    /** A pushed message is shown in the chosen language, reaches Dart, is acknowledged; a tap opens it. */
    @Test
    public void messageBecomesNotificationAndTapSendsNotificationOpen() throws Exception {
        register();
        // English is listed first, so a Chinese notification proves the detail is picked by the
        // registered language, not by position.
        publish("{\"messageId\":\"m7\",\"url\":\"https://example.org/a b\",\"openType\":\"1\",\"messageDetailList\":["
                + "{\"language\":\"en_US\",\"title\":\"Hello\",\"content\":\"Body\"},"
                + "{\"language\":\"zh_CN\",\"title\":\"你好\",\"content\":\"正文\"}]}");
        await(() -> has("publish YEZI/ACK_PUSH"));
        await(() -> notifications().size() == 1);
        Notification shown = notifications().get(0);
        assertEquals("你好", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("正文", shown.extras.getString(Notification.EXTRA_TEXT));
        // The arguments appear as a map's toString, hence matches like "title=你好" and
        // "messageId=m7".
        assertTrue(dart.toString(), dart.get(0).startsWith("onReceiveNotification ")
                && dart.get(0).contains("title=你好") && dart.get(0).contains("messageId=m7"));
        String ack = events.stream().filter(e -> e.startsWith("publish YEZI/ACK_PUSH ")).findFirst().get();
        assertTrue(ack, ack.contains("\"messageId\":\"m7\"") && ack.contains("\"accountId\":\"acc1\"")
                && ack.contains("\"terminalNumber\":\"T001\""));

        // Firing the notification's PendingIntent should make the plug-in send notificationOpen
        // with the decoded url.
        shown.contentIntent.send();
        await(() -> dart.contains("notificationOpen {url=https://example.org/a b}"));
    }

    /** checkConnect answers the connection state, also before registration; setLanguage replies. */
    @Test
    public void checkConnectAnswersConnected() throws Exception {
        // Clearing the static pushProxy makes checkConnect see no push connection, as before any
        // registration.
        MqttService.pushProxy = null;
        // The reply is a map whose "connect" entry is false.
        assertEquals(false, ((Map<?, ?>) call("checkConnect", null)).get("connect"));
        assertEquals(null, call("setLanguage", "en_US"));
        // setLanguage replies null and stores the language in the plug-in's static field.
        assertEquals("en_US", MqttsdkpluginPlugin.language);
        register();
        Map<?, ?> answer = (Map<?, ?>) call("checkConnect", null);
        assertEquals(true, answer.get("connect"));
    }

    /** The password below API 26 (android.util.Base64) is the same as on newer devices. */
    @Test
    public void platformSignIsTheSameBelowApi26() throws Exception {
        String sign = PlatformSign.access("app1", "s3cret");
        int sdk = Build.VERSION.SDK_INT;
        // The final static SDK_INT is overwritten by reflection to 25, below 26, where
        // java.util.Base64 appeared. It is restored in finally so later tests see the configured
        // level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            assertEquals(sign, PlatformSign.access("app1", "s3cret"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /** Keep-alive: a stopped job schedules the next one, and the service's destroy leaves it scheduled. */
    @Test
    public void stoppedKeepAliveJobStaysRescheduled() {
        ServiceController<MqttJobService> controller = Robolectric.buildService(MqttJobService.class).create();
        MqttJobService.startForeground(controller.get());
        // onStopJob is called with null job parameters.
        controller.get().onStopJob(null);
        controller.destroy();
        JobScheduler jobs = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Exactly one pending job means stopping did not add a duplicate and destroy did not
        // cancel it.
        assertEquals(1, jobs.getAllPendingJobs().size());
    }

    /** A payload that is no URL-encoded JSON is acknowledged without a messageId, not forwarded, and the client stays connected. */
    @Test
    public void unreadablePayloadIsAcknowledgedAndConnectionStays() throws Exception {
        register();
        // "%zz" is not valid percent-encoding, so URL-decoding it fails.
        publishRaw("%zz");
        // The prefix requires the ack's JSON to begin with accountId. The m7 ack also carries a
        // messageId.
        await(() -> has("publish YEZI/ACK_PUSH {\"accountId\":\"acc1\""));
        // An absence cannot be awaited, so the test waits a fixed time and drains the looper
        // before the negative assertions.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertTrue(ClientProxy.currentClient.isConnected());
        assertTrue(dart.toString(), dart.isEmpty());
    }

    /** A message without a detail list is acknowledged but neither forwarded to Dart nor shown. */
    @Test
    public void messageWithoutDetailListIsNeitherForwardedNorShown() throws Exception {
        register();
        // This message has no messageDetailList.
        publish("{\"messageId\":\"m8\",\"url\":\"https://example.org\"}");
        await(() -> has("publish YEZI/ACK_PUSH"));
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // No notification may be posted even though the message was acknowledged.
        assertEquals(0, notifications().size());
        assertTrue(dart.toString(), dart.isEmpty());
    }
}
