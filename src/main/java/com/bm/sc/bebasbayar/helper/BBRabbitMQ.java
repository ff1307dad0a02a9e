/*
 * Wraps a RabbitMQ connection and one channel for receiving and sending JSON notifications, and
 * reports each outcome to a RabbitEvent listener. Callers set the uri and listener and call
 * connect, then set the exchange, route and headers before calling subscribe or publish, because
 * those methods read these fields and the channel that connect creates. Incoming deliveries reach
 * the listener as Bundles built by SubscribeHandler. QRProcess runs the whole sequence on a
 * background thread: connect, subscribe, then publish one message on a second route.
 */
package com.bm.sc.bebasbayar.helper;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.bm.sc.bebasbayar.setting.ApiConfig;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.format.Mapper;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class BBRabbitMQ {
  private Connection connection;
  private Channel channel;

  private String uri;
  private String exchange;
  private String route;
  /**
   * subscribe and publish share this map, so each call uses whichever headers were set last.
   */
  private Map<String, Object> headers = new HashMap<>();

  private RabbitEvent eventListener;

  public void setEventListener(RabbitEvent eventListener) {
    this.eventListener = eventListener;
  }

  public boolean connect() {
    try {
      ConnectionFactory factory = new ConnectionFactory();
      // Lets the client library reconnect by itself after a network loss.
      factory.setAutomaticRecoveryEnabled(true);
      // the uri may carry credentials, so only log it in loggable builds
      if (ApiConfig.isLoggable()) Log.e("RABBIT", "url: " + uri);
      factory.setUri(uri);
      this.connection = factory.newConnection();
      this.channel = this.connection.createChannel();

      // The listener hears about the connection only after the channel exists, so a failure to
      // create the channel goes to onFailedConnect instead.
      Compat.Objects_requireNonNull(eventListener).onConnectionCreated(this.connection);

      return true;
    } catch (Exception e) {
      // Without a listener, a connection that was opened is closed here; with a listener, any
      // cleanup is left to onFailedConnect.
      if (eventListener != null) eventListener.onFailedConnect(e);
      else if (this.connection != null) close();
    }
    return false;
  }

  /**
   * Consumer arguments for subscribe: x-message-ttl is 1000 * 60 = 60000 ms, x-expires is 1000 *
   * 100 = 100000 ms, and the queue name ends with the device id.
   */
  public static Map<String, Object> defaultSubscribeHeader(String deviceId) {
    Map<String, Object> headers = new HashMap<>();
    headers.put("content-type", "application/json");
    headers.put("x-queue-name", "queue-qrcode-services-notif-" + deviceId);
    headers.put("persistent", true);
    headers.put("durable", true);
    headers.put("auto-delete", false);
    headers.put("x-message-ttl", 1000 * 60);
    headers.put("x-expires", 1000 * 100);

    return headers;
  }

  /**
   * Message headers for publish; tujuan carries the recipient.
   */
  public static Map<String, Object> defaultPublishHeader(String recipient) {
    Map<String, Object> headers = new HashMap<>();
    headers.put("content-type", "application/json");
    headers.put("tujuan", recipient);
    return headers;
  }

  public void subscribe(String exchange, String route) {
    this.exchange = exchange;
    this.route = route;

    subscribe();
  }


  /**
   * Declares the exchange as a durable direct exchange and creates a server-named queue. It binds
   * that queue with the current route to the exchange named exchange plus "-notif", not to the one
   * it just declared. Deliveries are auto-acknowledged and handed to the listener.
   */
  public boolean subscribe() {
    try {
      channel.exchangeDeclare(exchange, "direct", true);
      String queueName = channel.queueDeclare().getQueue();

      channel.queueBind(queueName, exchange + "-notif", route);
      // Here the headers are passed as consumer arguments, not as message headers.
      channel.basicConsume(queueName, true, headers, new SubscribeHandler(channel, eventListener));

      if (ApiConfig.isLoggable()) {
        Log.e("RABBIT", "subscribed to " + exchange + " route: " + route + " queue name: " + queueName);
        Log.e("RABBIT", "headers: " + Mapper.mapToJSON(headers).toString());
      }

      Compat.Objects_requireNonNull(eventListener).onSubscribed();
      return true;
    } catch (Exception ex) {
      ex.printStackTrace();

      Compat.Objects_requireNonNull(eventListener).onSubscribeFailed(ex);
    }
    return false;
  }

  /**
   * A failure to cancel is ignored, so callers get no error.
   */
  public void unsubscribe(String consumerTag) {
    try {
      channel.basicCancel(consumerTag);
    } catch (IOException e) {
      //ignore
    }
  }

  public void publish(String message, Map<String, Object> headers) {
    setHeaders(headers);
    publish(message);
  }

  /**
   * Declares the exchange and a new queue bound to the current route before sending, so the
   * message always has at least this queue as a destination.
   */
  public void publish(String message) {
    try {
      channel.exchangeDeclare(exchange, "direct", true);
      String queueName = channel.queueDeclare().getQueue();

      channel.queueBind(queueName, exchange, route);
      // The body is encoded with the platform default charset, while SubscribeHandler decodes it
      // as UTF-8.
      channel.basicPublish(exchange, route,
        new AMQP.BasicProperties().builder().headers(headers).build(), message.getBytes());

      if (ApiConfig.isLoggable()) {
        Log.e("RABBIT", "published to " + exchange + " route: " + route + " queue name: " +
          queueName + " message: " + message);
        Log.e("RABBIT", "headers " + Mapper.mapToJSON(headers).toString());
      }

      Compat.Objects_requireNonNull(eventListener).onPublished();
    } catch (Exception ex) {
      if (ApiConfig.isLoggable()) Log.e("RABBIT", ex.getMessage());

      Compat.Objects_requireNonNull(eventListener).onPublishFailed(ex);
    }
  }

  public void close() {
    try {
      this.connection.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public void setConnection(Connection connection) {
    this.connection = connection;
  }

  public void setUri(String uri) {
    this.uri = uri;
  }

  public void setExchange(String exchange) {
    this.exchange = exchange;
  }

  public void setRoute(String route) {
    this.route = route;
  }

  /**
   * A null map is ignored, and the previous headers stay in use.
   */
  public void setHeaders(Map<String, Object> headers) {
    if (headers != null) {
      this.headers = headers;
    }
  }

  public interface RabbitEvent {
    void onConnectionCreated(Connection conn);

    void onFailedConnect(Exception e);

    void onSubscribed();

    void onSubscribeFailed(Exception e);

    void onPublished();

    void onPublishFailed(Exception e);

    void onReceiveMsg(Bundle data);
  }

  public static class SubscribeHandler extends DefaultConsumer {
    private RabbitEvent callback;

    public static final String HEADER = "header";
    public static final String BODY = "body";

    SubscribeHandler(Channel channel, RabbitEvent callback) {
      super(channel);
      this.callback = callback;
    }

    @Override
    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] data) throws IOException {
      String body = new String(data, "UTF-8");

      if (ApiConfig.isLoggable()) {
        Log.e("RABBIT", envelope.getExchange() + "-" + envelope.getRoutingKey() + " received: " + body);
      }

      // The listener receives a Bundle with the message headers as a JSON string under HEADER and
      // the raw text under BODY.
      if (this.callback != null) {
        Bundle b = new Bundle();
        b.putString(HEADER, Mapper.mapToJSON(properties.getHeaders()).toString());
        b.putString(BODY, body);

        this.callback.onReceiveMsg(b);
      }
    }
  }

  public static class QRProcess extends AsyncTask<String, Void, Void> {
    private Map<String, Object> subscribeHeaders;
    private Map<String, Object> publishHeaders;
    private String publishMessage = "";
    /**
     * Stays TRANSFER unless setPublishRoute is called.
     */
    private String publishRoute = "TRANSFER";
    /**
     * Held weakly so the task does not keep the listener alive; setEventListener must be called
     * before execute.
     */
    private WeakReference<RabbitEvent> eventListener;

    @Override
    protected Void doInBackground(String... params) {
      // params must hold the uri, the exchange and the subscribe route, in that order.
      String uri = params[0];
      String xchange = params[1];
      String route = params[2];

      RabbitEvent ev = eventListener.get();

      BBRabbitMQ rabbit = new BBRabbitMQ();
      rabbit.setEventListener(ev);
      rabbit.setUri(uri);

      if (rabbit.connect()) {
        rabbit.setExchange(xchange);
        rabbit.setRoute(route);
        if (subscribeHeaders != null) rabbit.setHeaders(subscribeHeaders);
        // Publishing happens only after a successful subscribe, on the same exchange but with the
        // publish route and headers.
        if (rabbit.subscribe()) {
          if (publishHeaders != null) rabbit.setHeaders(publishHeaders);
          rabbit.setRoute(publishRoute);
          rabbit.publish(publishMessage);
        }
      }

      return null;
    }

    public void setSubscribeHeaders(Map<String, Object> subscribeHeaders) {
      this.subscribeHeaders = subscribeHeaders;
    }

    public void setPublishHeaders(Map<String, Object> publishHeaders) {
      this.publishHeaders = publishHeaders;
    }

    public void setPublishMessage(String publishMessage) {
      this.publishMessage = publishMessage;
    }

    public void setEventListener(RabbitEvent eventListener) {
      this.eventListener = new WeakReference<>(eventListener);
    }

    public void setPublishRoute(String publishRoute) {
      this.publishRoute = publishRoute;
    }
  }
}
