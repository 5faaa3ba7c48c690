package org.garnomex.c.uUtils;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.garnomex.c.jack.Jack;
import org.garnomex.c.jack.TaskManager;

/**
 * Posts form fields to a URL in the background and reports to the sender of the request. Its reports
 * have this manager as sender: type 1 when the request starts, 4 when the answer arrives, 3 when done
 * (the response body in the text) and 2 when it failed (the reason in the text).
 */
public class InternetAccessManager {

  private final Jack jack;
  private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

  public InternetAccessManager(Jack jack) {
    this.jack = jack;
  }

  /**
   * Join the URL and its form fields to one string, e.g. "http://h/x.php?c=a&p=b", the values URL-encoded.
   * 
   * @param url    the URL to post to
   * @param fields the fields, each "name=value"
   * @return the URL plus the fields, the title of the request for sendRequest
   */
  public static String formatURLplus(String url, String... fields) {
    StringBuilder sb = new StringBuilder(url);
    char separator = '?';
    for (String field : fields) {
      int eq = field.indexOf('=');
      String name = (eq < 0) ? field : field.substring(0, eq);
      String value = (eq < 0) ? "" : field.substring(eq + 1);
      sb.append(separator).append(name).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
      separator = '&';
    }
    return sb.toString();
  }

  /**
   * Post the fields of request.title (made by formatURLplus) to its URL in the background. The reports
   * go to request.sender, which must be a TaskManager.RequestDispatcherIF.
   */
  public void sendRequest(TaskManager.RequestMessage request) {
    final TaskManager.RequestDispatcherIF callback = (TaskManager.RequestDispatcherIF) request.sender;
    int q = request.title.indexOf('?');
    String url = (q < 0) ? request.title : request.title.substring(0, q);
    String form = (q < 0) ? "" : request.title.substring(q + 1);
    HttpRequest post;
    try {
      post = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60))
          .header("Content-Type", "application/x-www-form-urlencoded")
          .POST(HttpRequest.BodyPublishers.ofString(form)).build();
    } catch (IllegalArgumentException e) {
      callback.sendRequest(new TaskManager.RequestMessage("", "Invalid URL: " + url, 2, 0., this));
      return;
    }
    callback.sendRequest(new TaskManager.RequestMessage("", "Posting to " + url, 1, 0., this));
    client.sendAsync(post, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).whenComplete((response, error) -> {
      if (error != null) {
        callback.sendRequest(new TaskManager.RequestMessage("", "Request to " + url + " failed: " + error, 2, 0., this));
      } else if (response.statusCode() / 100 != 2) {
        callback.sendRequest(new TaskManager.RequestMessage("", "Request to " + url + " failed: HTTP "
            + response.statusCode(), 2, 0., this));
      } else {
        callback.sendRequest(new TaskManager.RequestMessage("", "Received " + response.body().length()
            + " characters from " + url, 4, 1., this));
        callback.sendRequest(new TaskManager.RequestMessage("", response.body(), 3, 1., this));
      }
    });
  }
}
