/*
 * Job completion listener for publications made on behalf of a STOMP session. A nonzero
 * publication status counts as failure. The listener builds the matching exception from status,
 * subject and message, logs a warning, tries to send that text to the STOMP client as an ERROR
 * frame, and then makes the session's connection fail fatally. A status of zero does nothing.
 */
package progress.message.broker.stomp.agent;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import progress.message.broker.stomp.proto.StompErrorMessage;
import progress.message.client.EGeneralException;
import progress.message.zclient.IJobCompletionListener;
import progress.message.zclient.ISubject;
import progress.message.zclient.Job;
import progress.message.zclient.Publication;
import progress.message.zclient.Subject;
import progress.message.broker.Config;

/**
 * Kills the STOMP client's connection on publish error.
 */
public class StompPublicationListener implements IJobCompletionListener {
  private final StompAgentSession m_session;

  public StompPublicationListener(StompAgentSession session) {
    m_session = session;
  }

  // If publish failed, report the error and close the STOMP client connection.
  @Override
  public void onJobComplete(Job job) {
    // Only Publication jobs are expected here; any other Job type would throw ClassCastException.
    Publication pub = (Publication) job;
    if (pub.getStatus() != 0) {
      ISubject sub = new Subject(pub.getSubject());
      EGeneralException ex = Publication.buildException(pub.getStatus(), sub, pub.getMessage());
      String msg = "Failed to publish STOMP message, error = " + ex.toString();
      BrokerComponent.getComponentContext().logMessage(msg, ex, Config.WARNING);

      // Try to send ERROR message to the STOMP client.
      StompErrorMessage errMessage = new StompErrorMessage();
      errMessage.setContent(msg.getBytes(StandardCharsets.UTF_8));
      try {
        m_session.getConnection().send(errMessage);
      } catch (IOException sendMessageEx) {
        String msg2 = "Failed to send ERROR message, error = " + sendMessageEx.toString();
        BrokerComponent.getComponentContext().logMessage(msg2, ex, Config.WARNING);
      }
      // Schedule STOMP connection close in a separate thread.
      ExecutorService executor = Executors.newSingleThreadExecutor();
      // fatalError runs on a new single-thread executor, so this callback returns without waiting
      // for the close, and shutdown lets that thread end after its one task.
      executor.execute(new Runnable() {
        @Override
        public void run() {
          m_session.getConnection().fatalError();
        }
      });
      executor.shutdown();
    }
  }

}
