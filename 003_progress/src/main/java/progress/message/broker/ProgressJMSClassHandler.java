/*
 * Answers a request naming a class by replying with that class file's bytes, looked up as a
 * resource of the system class loader. A name such as a.b.C becomes the resource path a/b/C.class.
 * The bytes are copied into the reply 256 at a time, and a name with no such resource gets an
 * empty reply. An IOException while reading or replying is swallowed and no further reply is
 * attempted.
 */
package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Session;

public class ProgressJMSClassHandler extends MessageHandler
                                     implements IMessageHandler
{
  public ProgressJMSClassHandler(String subject)
  throws EGeneralException
  {
    super(null);
    
    replaceHandler(this);
    
    bind(subject);
  }
  
  public final void handleMessage(Session session, Envelope envelope)
  {
    Message reply = new Message();
    
    try
    {
      String className = envelope.getMessage().readUTF();
      InputStream is;
      
      className = className.replace('.', '/') + ".class";
      
      is = ClassLoader.getSystemResourceAsStream(className);
      
      if (is != null)
      {
        byte[] buf = new byte[256];
        int count;
        
        while((count = is.read(buf)) != -1)
        {
          reply.write(buf, 0, count);
        }
      }
      
      session.reply(reply, envelope);
    }
    catch(java.io.IOException e)
    { }
  }
}
