/*
 * Command-line demo that reads broker, user, password, queue and topic options, then runs one
 * queue round trip and one topic publish/subscribe round trip against a message broker. main
 * checks the arguments and ends the process with status 1 on any argument error, on help, or when
 * the user or password is missing. Only when both are given does it call doMessaging, which sets
 * up queue and then topic connection factories with the Login class as login SPI plus the given
 * user and password. A JMSException from doMessaging is printed, and the success line is then not
 * written.
 */
package com.bradetec.pso.pass.client;

import com.bradetec.pso.pass.client.loginspi.Login;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import progress.message.jclient.QueueConnectionFactory;
import progress.message.jclient.TopicConnectionFactory;

/**
 * You can supply the following parameters:
 * -b broker.name:port
 * -u user name
 * -p password
 * -q queue
 * -t topic
 */
public final class SampleClient {

   /**
    * Timeout in milliseconds for every receive call; a receive that gets nothing in that time
    * returns null, and the code ignores the result either way.
    */
   private static final int RECEIVE_TIMEOUT = 1000;

   private static final String DEFAULT_BROKER_NAME = "localhost:2507";
   private static final String DEFAULT_QUEUE = "SampleQ1";
   private static final String DEFAULT_TOPIC = "Topic";

	  /**
	   * Constructor
	   */
	  private SampleClient() {
	  }

	  /**
	   * @param _args the command line options, see printUsage.
	   */
	  public static void main(final String[] _args) {
      try {
         // An empty command line can never succeed, because -u and -p are required, so it gets the
         // usage text at once.
         if ( _args.length == 0 ) {
            printUsage();
            System.exit(1);
         }

         String broker = DEFAULT_BROKER_NAME;
         String username = null;
         String password = null;
         String queue = DEFAULT_QUEUE;
         String topic = DEFAULT_TOPIC;

         // Each value option takes the next token by pre-incrementing i, so the loop skips it; for
         // "-u bob -p x", i=0 sets username to "bob", ++i makes it 1, and the loop goes on at 2.
         for ( int i = 0; i < _args.length; i++ ) {
            final String arg = _args[i];
            if ( !arg.startsWith("-") ) {
               System.err.println("error: unexpected argument - " + arg);
               printUsage();
               System.exit(1);
            }
            else if ( arg.equals("-b") ) {
               // A value counts as missing when the option is the last token or the next token
               // starts with "-", so a value that itself begins with a dash is rejected.
               if ( i == _args.length - 1 || _args[i + 1].startsWith("-") ) {
                  System.err.println("error: missing broker name:port");
                  System.exit(1);
               }
               broker = _args[++i];
            }
            else if ( arg.equals("-u") ) {
               if ( i == _args.length - 1 || _args[i + 1].startsWith("-") ) {
                  System.err.println("error: missing user name");
                  System.exit(1);
               }
               username = _args[++i];
            }
            else if ( arg.equals("-p") ) {
               if ( i == _args.length - 1 || _args[i + 1].startsWith("-") ) {
                  System.err.println("error: missing password");
                  System.exit(1);
               }
               password = _args[++i];
            }
            else if ( arg.equals("-q") ) {
               if ( i == _args.length - 1 || _args[i + 1].startsWith("-") ) {
                  System.err.println("error: missing queue parameter");
                  System.exit(1);
               }
               queue = _args[++i];
            }
            else if ( arg.equals("-t") ) {
               if ( i == _args.length - 1 || _args[i + 1].startsWith("-") ) {
                  System.err.println("error: missing topic parameter");
                  System.exit(1);
               }
               topic = _args[++i];
            }
            else if ( arg.equals("-h") ) {
               // -h prints help but exits with the same status 1 as the errors.
               printUsage();
               System.exit(1);
            }
            else {
               System.err.println("Unknown parameter: " + arg);
               printUsage();
               System.exit(1);
            }
         }

         // The required options are checked only after the whole loop, so options may come in any
         // order.
         if ( null == username ) {
            System.err.println("error: user name must be supplied");
            printUsage();
            System.exit(1);
         }

         if ( null == password ) {
            System.err.println("error: password must be supplied");
            printUsage();
            System.exit(1);
         }

         doMessaging(broker, username, password, queue, topic);

         System.out.println("Everything okay.");
      } catch(JMSException e) {
         e.printStackTrace();
      } 
	  }

   /**
    * Runs the queue part to the end and closes its connection before it opens the topic
    * connection; any JMSException stops the rest and goes to the caller.
    */
   private static void doMessaging(final String _broker, final String _user, final String _pwd, final String _queue, final String _topic) throws JMSException {
      QueueConnectionFactory qFactory = new QueueConnectionFactory();
      qFactory.setConnectionURLs(_broker);
      // The login SPI is given as a class name string, together with the default user and password
      // taken from the command line.
      qFactory.setLoginSPI(Login.class.getName());
      qFactory.setDefaultUser(_user);
      qFactory.setDefaultPassword(_pwd);
      QueueConnection qConn = qFactory.createQueueConnection();
      // Started before the receiver exists; in JMS a stopped connection delivers no messages to
      // receive.
      qConn.start();
      // Non-transacted with auto-acknowledge, so the send takes effect at once and a received
      // message is acknowledged by the receive itself.
      QueueSession qSess = qConn.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
      Queue queue = qSess.createQueue(_queue);
      QueueSender sender = qSess.createSender(queue);
      TextMessage msg = qSess.createTextMessage();
      msg.setText("Hallo Queues.");
      sender.send(msg);
      sender.close();
      QueueReceiver receiver = qSess.createReceiver(queue);
      // Takes back the message just sent, or another waiting message, within the timeout; the
      // result is not checked.
      receiver.receive(RECEIVE_TIMEOUT);
      receiver.close();
      qSess.close();
      qConn.close();

      TopicConnectionFactory tFactory = new TopicConnectionFactory();
      tFactory.setConnectionURLs(_broker);
      tFactory.setLoginSPI(Login.class.getName());
      tFactory.setDefaultUser(_user);
      tFactory.setDefaultPassword(_pwd);
      TopicConnection tConn = tFactory.createTopicConnection();
      TopicSession tSess = tConn.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
      TextMessage tMsg = tSess.createTextMessage();
      tMsg.setText("Hallo Topics");
      Topic topic = tSess.createTopic(_topic);

      // The session is cast to the vendor type to reach its createDurableSubscriber overload with
      // an extra long argument; the subscription is named "client" and exists before anything is
      // published.
      TopicSubscriber tDurableSub = ((progress.message.jclient.TopicSession)tSess).createDurableSubscriber(topic, "client", 60000L);
      TopicPublisher tPublisher = tSess.createPublisher(topic);
      // Delivery starts only after subscriber and publisher exist; this first receive can return a
      // message still held for the "client" subscription, or times out.
      tConn.start();
      tDurableSub.receive(RECEIVE_TIMEOUT);
      tPublisher.publish(tMsg);
      // This receive expects the message published just before; the second publish that follows is
      // not read in this run.
      tDurableSub.receive(RECEIVE_TIMEOUT);
      tPublisher.publish(tMsg);
      tSess.close();
      tConn.close();
   }

   private static void printUsage() {
      // 425 is only the starting capacity; the buffer grows if the text is longer, and the text
      // goes to standard error.
      StringBuffer use = new StringBuffer(425);
      use.append("usage: java SampleClient (options) ...\n\n");
      use.append("options:\n");
      use.append("  -b name:port Specify name:port of broker.\n");
      use.append("               Default broker: " + DEFAULT_BROKER_NAME + "\n");
      use.append("  -u name      Specify unique user name. (Required)\n");
      use.append("  -p password  Specify password for user. (Required)\n");
      use.append("  -q queue     Specify queue for messaging.\n");
      use.append("               Default queue: " + DEFAULT_QUEUE + "\n");
      use.append("  -t topic     Specify topic for messaging.\n");
      use.append("               Default topic: " + DEFAULT_TOPIC + "\n");
      use.append("  -h           This help screen.\n");

      System.err.println(use);
   }
}
